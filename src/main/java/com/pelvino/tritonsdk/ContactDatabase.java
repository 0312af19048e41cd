/*
 * Keeps an address book of contacts in one SQLCipher-encrypted table, where each row is keyed by
 * an owning account (username) and a contact id (rusername), so several local accounts can share
 * the table. init creates the single shared instance and getInstance returns it. setUsername sets
 * the owner name used by the filters and runs the table statements, so it comes before queries
 * that rely on that owner. When filterByUser is set, which refreshMultiUserFlag decides, the
 * per-contact queries and updates add "username=?" bound to that owner. Columns listed by
 * ContactColumn.isEncoded go through DbUtils.encodeValue on write and decodeValue on read, and
 * readContacts turns any result cursor into ContactRecord objects, so the lookup methods differ
 * mainly in their WHERE clauses.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelvino.tritonsdk.MocaMessageUtils.ContactRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

public final class ContactDatabase {
	private final static String tableName =  SqlStatements.ADDRESS_BOOK_TABLE_NAME;
	/**
	 * Owner account for filtered queries and the Username value written by insertContact; it stays
	 * empty until setUsername runs.
	 */
	private String username = "";
	private final SQLiteDatabase database;
	private final boolean scoped;
	// restricts queries to the current username when several users share the table
	private boolean filterByUser = true;
	/**
	 * Set once by init; getInstance returns null until then.
	 */
	private static ContactDatabase instance = null;
	public final static String TAG = "b";

	/**
	 * Maps each logical column to its SQL name. updateContact resolves ContentValues keys with
	 * valueOf, so those keys must be the constant names (e.g. "Blocked"), not the SQL names (e.g.
	 * "blocked").
	 */
	public static enum ContactColumn {
		Username("username"),
		RUsername ("rusername"),
		RName ("rdisplayname"),
		Type ("type"),
		Presence ("presence"),
		StatusMsg ("statusmsg"),
		Mobile("mobile"),
		DID("did"),
		Extn("extn"),
		Picture ("picture"),
		DownloadPath ("downloadpath"),
		Email ("email"),
        State ("state"),
		Disabled ("disabled"),
		Blocked ("blocked"),
		Deleted ("deleted"),
		Lastseen ("lastseen"),
		IsServerContact ("isservercontact"),
		IsMuted ("ismuted"),
		IAB("iab"), //I am Blocked
		Extra1("extra1"),
		Extra2("extra2");

		private final String name;
		private String getColumnName() { return name; }
		ContactColumn(String value) { name = value; }

		/**
		 * Columns answering true are stored in DbUtils-encoded form; all the others, including
		 * RUsername, DID, Extn, Lastseen, State and the flag columns, are stored and read as they
		 * are.
		 */
		public final static boolean isEncoded(ContactColumn column) {
			switch (column) {
			case RName:
			case Type:
			case Presence:
			case StatusMsg:
			case Email:
			case Picture:
			case DownloadPath:
			case Extra1:
			case Extra2:
				return true;

			default:
				return false;
			}
		}

		public final static String columnName(ContactColumn column) {
			return column.getColumnName();
		}
	}

	public final static ContactDatabase getInstance() {
		return instance;
	}

	private ContactDatabase(SQLiteDatabase database) {
		this.scoped = false;
		this.database = database;
	}

	/**
	 * Returns the decoded value of one column for a contact, or defaultVal when the user is empty,
	 * no row matches, or the stored value decodes to null. Every value is passed through
	 * DbUtils.decodeValue, so use this only for encoded columns.
	 */
	private String queryColumn(String userName, String columnName, String defaultVal) {
		synchronized(this) {
			String retValue = null;
			if(TextUtils.isEmpty(userName)) {
				return defaultVal;
			}

			// columnName is concatenated into the SQL text, so callers pass only names taken from
			// ContactColumn; the contact id and owner are bound as parameters.
			StringBuilder clause = new StringBuilder("SELECT " + columnName + " FROM " + tableName + " WHERE " + "rusername=?");

			String[] args = null;
			if(filterByUser) {
				clause.append(" AND username=?");
				args = new String[] {userName, this.username};
			} else {
				args = new String[] {userName};
			}

			clause.append(" LIMIT 1");

			Cursor cursor = database.rawQuery(clause.toString(), args);


			if (cursor != null) {
				if (cursor.moveToFirst()) {
					retValue = DbUtils.decodeValue(cursor.getString(0));
				}
				cursor.close();
			}

			if(retValue == null) {
				return defaultVal;
			} else {
				return retValue;
			}
		}
	}

	/**
	 * Returns the owner's rows, or every row in the table when filtering is off, so results may
	 * then mix contacts of several accounts.
	 */
	public synchronized List<ContactRecord> getContacts() {
		List<ContactRecord> retVal = null;

		net.sqlcipher.Cursor cursor = null;
		if(filterByUser) {
			cursor = database.rawQuery("SELECT * FROM " + tableName + " WHERE username=?", new String[]{this.username});
		} else {
			cursor = database.rawQuery("SELECT * FROM " + tableName, null);
		}

		retVal = readContacts(cursor);
		CallRegistry.closeCursor(cursor);

		return retVal;
	}

	/**
	 * For each row, every enum column is looked up by name in the cursor and skipped when absent,
	 * so narrow SELECTs such as the "iab, disabled" one in isUnavailable fill only those fields
	 * and leave the rest at ContactRecord's defaults. A null or empty cursor gives an empty list,
	 * never null.
	 */
	private synchronized List<ContactRecord> readContacts(net.sqlcipher.Cursor cursor) {
		List<ContactRecord> lstRecords = new ArrayList<ContactRecord>();
		if((cursor == null) || (cursor.getCount() == 0)) {
			return lstRecords;
		}

		if(!cursor.moveToFirst()) {
			return lstRecords;
		}

		do {

			ContactRecord record = new ContactRecord();

			for (ContactColumn column : ContactColumn.values()) {

				int colIdx = cursor.getColumnIndex(ContactColumn.columnName(column));

				String value = "";

				if(colIdx == -1) {
					continue;
				}

				// Each present column is first read as text; flag and State columns are then read
				// again as integers in the switch below.
				value = cursor.getString(colIdx);

				if(ContactColumn.isEncoded(column)) {
					value = DbUtils.decodeValue(value);
				}

				switch(column) {
				case RName:
					record.displayName = value;
					break;
				case Type:
					record.type = value;
					break;
				case Presence:
					record.presence = value;
					break;
				case StatusMsg:
					record.statusMsg = value;
					break;
				case Email:
					record.email = value;
					break;
				case Picture:
					record.photoUri = value;
					break;
				case DownloadPath:
					record.downloadPath = value;
					break;
				case Disabled:
					// Any nonzero stored integer counts as true, not just 1.
					record.isDisabled = cursor.getInt(colIdx) == 0 ? false : true;
					break;
				case Blocked:
					record.isBlocked = cursor.getInt(colIdx) == 0 ? false : true;
					break;
				case Deleted:
					record.isDeleted = cursor.getInt(colIdx) == 0 ? false : true;
					break;
				case IAB:
					record.iAmBlocked = cursor.getInt(colIdx) == 0 ? false : true;
					break;
				case IsServerContact:
					record.isServerContact = cursor.getInt(colIdx) == 0 ? false : true;
					break;
				case IsMuted:
					record.isMuted = cursor.getInt(colIdx) == 0 ? false : true;

					break;

                case State:
                    // State holds the int that insertContact writes from
                    // registrationState.ordinal(), and setState turns it back.
                    record.setState(cursor.getInt(colIdx));
                    break;
				case Lastseen:
					// Lastseen holds the text written by DbUtils.formatTimestamp; -1L is handed to
					// parseTimestamp as the fallback.
					record.lastSeenAt = DbUtils.parseTimestamp(value, -1L);
					break;

				case RUsername:
					// The contact id column lands in mobileNo, the same field saveContact and
					// insertContact use as the key; Username, Mobile, Extra1 and Extra2 reach the
					// default branch and are not copied.
					record.mobileNo = value;
					break;


				case DID :
					record.did = value;
					break;

				case Extn : 
					record.extn = value;
					break;

				default:
					break;
				}
			}
			lstRecords.add(record);
		}while(cursor.moveToNext());

		return lstRecords;
	}

	/**
	 * The flag is bound as the string "1" or "0"; e.g. isBlocked=true with filtering on gives args
	 * {"1", owner}.
	 */
	public synchronized List<ContactRecord> getContactsByBlocked(boolean isBlocked) {
		String sql = "SELECT * FROM " + tableName + " WHERE " + ContactColumn.columnName(ContactColumn.Blocked) + "=?";;
        net.sqlcipher.Cursor cursor = null;
        String[] args = null;
        if(filterByUser) {
            sql = sql + " AND username=?";
            args = new String[] {(isBlocked == true ? 1 : 0) + "", this.username};
        } else {
            args = new String[] {(isBlocked == true ? 1 : 0) + ""};
        }
        cursor = database.rawQuery(sql, args);

        List<ContactRecord> retVal = readContacts(cursor);
        CallRegistry.closeCursor(cursor);

        return retVal;
    }

	/**
	 * Returns the first matching row or null; an empty id returns null without querying.
	 */
	public synchronized ContactRecord getContact(String ruser) {
		if(TextUtils.isEmpty(ruser)) {
			return null;
		}

		net.sqlcipher.Cursor cursor = null;

		if(filterByUser) {
			cursor = database.rawQuery("SELECT * FROM " + tableName + " WHERE " + " rusername=? AND " + ContactColumn.columnName(ContactColumn.Username) + "=? LIMIT 1",
					new String[]{ruser, this.username});
		} else {
			cursor = database.rawQuery("SELECT * FROM " + tableName + " WHERE rusername=? LIMIT 1",
					new String[]{ruser});
		}

		List<ContactRecord> retVal = readContacts(cursor);
		CallRegistry.closeCursor(cursor);

		if(retVal.size() != 0) {
			return retVal.get(0);
		}

		return null;
	}

	/**
	 * Counts only rows of the current owner, whatever filterByUser holds; deleteUser and
	 * deleteContact use this before and after their DELETE to decide success.
	 */
	public synchronized int countContacts() {
		int retVal = 0;

		net.sqlcipher.Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + tableName + " WHERE username=?", new String[]{this.username});

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				retVal = cursor.getInt(0);
			}
			cursor.close();
		}

		return retVal;
	}

	/**
	 * Removes every row owned by the given account, then reports true only if the current owner's
	 * count dropped, so rows removed under another name leave both counts equal and give false.
	 */
	public synchronized boolean deleteUser(String user) {
		StringBuilder clause = new StringBuilder();

		clause.append("DELETE FROM ");
		clause.append(tableName);
		clause.append(" WHERE ");
		clause.append("username=?");

		int contactCount = countContacts();
		database.execSQL(clause.toString(), new Object[]{user});

		int newContactCount = countContacts();

		return (contactCount > newContactCount);

	}

	public synchronized void release() {
	}

	/**
	 * DbUtils.upgradeVersion runs with version 1 before the address-book statement from
	 * SqlStatements, and the owner name is set between the two.
	 */
	public synchronized void setUsername(String username) {
		DbUtils.upgradeVersion(database, tableName, 1);

		StringBuilder createDefaultContacts = new StringBuilder();

		this.username = username;
		createDefaultContacts.append(SqlStatements.ADDRESS_BOOK_TABLE_SQL);

		database.execSQL(createDefaultContacts.toString());
	}


	/**
	 * Only the first call creates the instance; later calls, even with a different database, are
	 * ignored.
	 */
	public static synchronized void init(final SQLiteDatabase storage) {
		if(instance == null) {
			instance = new ContactDatabase(storage);
		}
	}

	public synchronized void clearState() {
	}

	/**
	 * COUNT(1) always yields one row, so the result rests on whether that count is above zero; an
	 * empty id returns false without querying.
	 */
	public synchronized boolean hasContact(String ruser) {
		if(TextUtils.isEmpty(ruser)) {
			return false;
		}

		Cursor cursor = null;
		if(filterByUser) {
			cursor = database.rawQuery("SELECT COUNT(1) FROM " + tableName + " WHERE rusername=? AND " + ContactColumn.columnName(ContactColumn.Username) + "=? LIMIT 1",
					new String[]{ruser, this.username});
		} else {
			cursor = database.rawQuery("SELECT COUNT(1) FROM " + tableName + " WHERE rusername=? LIMIT 1",
					new String[]{ruser});
		}

		boolean retVal = false;

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				retVal = cursor.getInt(0) > 0;
			}
			cursor.close();
		}

		return retVal;
	}

	/**
	 * When type is above 0 and the decoded stored path equals the new one, nothing is written and
	 * false is returned; a missing row reads as null through queryColumn. Any other case runs the
	 * UPDATE and returns true even if no row matched.
	 */
	public synchronized boolean setDownloadPath(int type, String ruser, String path) {
		if ((type > 0) && (!TritonUtil.isNotEqual(queryColumn(ruser, ContactColumn.columnName(ContactColumn.DownloadPath), null), path))) {
			return false;
		}

		StringBuilder clause = new StringBuilder();
		List<Object> args = new ArrayList<Object>();

		clause.append("UPDATE ");
		clause.append(tableName);
		clause.append(" SET ");
		clause.append(ContactColumn.columnName(ContactColumn.DownloadPath));
		clause.append("=?");
		args.add(DbUtils.encodeValue(path));

		clause.append(" WHERE ");
		clause.append("rusername=?");
		args.add(ruser);

		if(filterByUser) {
			clause.append(" AND ");
			clause.append(ContactColumn.columnName(ContactColumn.Username));
			clause.append("=?");
			args.add(this.username);
		}

		database.execSQL(clause.toString(), args.toArray());

		return true;
	}
	
	
	/**
	 * Builds one UPDATE from the map in keySet order; a key that is not a ContactColumn constant
	 * name makes valueOf throw IllegalArgumentException. Flag, State and Lastseen values are put
	 * into the SQL text as literals, while the rest are bound in order. E.g. {Blocked:true,
	 * RName:"X"} with filtering on gives "SET blocked=1, rdisplayname=? WHERE rusername=? AND
	 * username=?" with args [encoded "X", ruser, owner].
	 */
	public synchronized boolean updateContact(ContentValues cValues, String ruser) {
		if((cValues == null) || (cValues.size() == 0)) {
			return false;
		}

		if(TextUtils.isEmpty(ruser)) {
			return false;
		}

		Set<String> keys = cValues.keySet();

		StringBuilder clause = new StringBuilder();
		List<Object> args = new ArrayList<Object>();

		clause.append("UPDATE ");
		clause.append(tableName);
		clause.append(" SET ");

		for(String key : keys) {
			ContactColumn column = ContactColumn.valueOf(key);

			switch(column) {
			case Disabled:
			case Blocked:
			case Deleted:
			case IAB:
			case IsServerContact:
			case IsMuted:

				clause.append(ContactColumn.columnName(column));
				clause.append("=");
				clause.append(cValues.getAsBoolean(key) ? 1 : 0);

				// cValues is rewritten in place with the stored form, so after the call the
				// caller's map holds 1/0 flags, formatted timestamps and encoded text instead of
				// the values passed in.
				cValues.put(key, cValues.getAsBoolean(key) ? 1 : 0);
				break;
			case Lastseen:
				clause.append(ContactColumn.columnName(column));
				clause.append("='");
				clause.append(DbUtils.formatTimestamp(cValues.getAsLong(key)));
				clause.append("'");
				cValues.put(key, DbUtils.formatTimestamp(cValues.getAsLong(key)));
				break;
		// The integer is inlined as given and, unlike the other cases, not written back into
		// cValues.
		case State:

			clause.append(ContactColumn.columnName(column));
				clause.append("=");
				clause.append(cValues.getAsInteger(key));

				break;
			default:
				String value = cValues.getAsString(key);

				if(ContactColumn.isEncoded(column)) {
					value = DbUtils.encodeValue(value);
					cValues.put(key, value);
				}

				clause.append(ContactColumn.columnName(column));
				clause.append("=?");
				args.add(value);
			}

			clause.append(", ");
		}

		// The loop appends ", " after every assignment, and the map is known non-empty here, so
		// the last two characters are always that trailing separator.
		if(clause.length() >= 2) {
			clause.deleteCharAt(clause.length() - 1);
			clause.deleteCharAt(clause.length() - 1);
		}

		clause.append(" WHERE ");
		clause.append(ContactColumn.columnName(ContactColumn.RUsername));
		clause.append("=?");
		args.add(ruser);

		if(filterByUser) {
			clause.append(" AND ");
			clause.append(ContactColumn.columnName(ContactColumn.Username));
			clause.append("=?");
			args.add(this.username);
		}

		database.execSQL(clause.toString(), args.toArray());

		return true;
	}

	/**
	 * Upserts by mobileNo: an existing row keeps its stored Blocked and IAB flags and receives
	 * only record.diffContentValues(contact) through updateContact, which returns false when that
	 * map is null or empty; otherwise the contact is inserted without force.
	 */
	public synchronized boolean saveContact(MOCA_CONTACT contact) {
        ContactRecord record = getContact(contact.mobileNo);

        if(record != null) {
            //if same user, keep the stored block status
            contact.isBlocked = record.isBlocked;
            contact.iAmBlocked = record.iAmBlocked;
            return updateContact(record.diffContentValues(contact), contact.mobileNo);
        }

        return insertContact(false, new ContactRecord(contact));
	}

	/**
	 * Requires a non-empty mobileNo; with force false an existing contact makes this return false,
	 * while force true skips that lookup. Flags go in as ContentValues booleans, and insertOrThrow
	 * reports SQL failures as exceptions.
	 */
	public synchronized boolean insertContact(boolean force, ContactRecord contact) {
        if(TextUtils.isEmpty(contact.mobileNo)) {
            return false;
        }

        if(!force && hasContact(contact.mobileNo)) {
            return false;
        }


        ContentValues values = new ContentValues();

        values.put(ContactColumn.columnName(ContactColumn.Username), this.username);
        values.put(ContactColumn.columnName(ContactColumn.RUsername), contact.mobileNo);
        values.put(ContactColumn.columnName(ContactColumn.RName), DbUtils.encodeValue(contact.displayName));
        values.put(ContactColumn.columnName(ContactColumn.Type), DbUtils.encodeValue(contact.type));
        values.put(ContactColumn.columnName(ContactColumn.Presence), DbUtils.encodeValue(contact.presence));
        values.put(ContactColumn.columnName(ContactColumn.StatusMsg), DbUtils.encodeValue(contact.statusMsg));
        values.put(ContactColumn.columnName(ContactColumn.DID), contact.did);
        values.put(ContactColumn.columnName(ContactColumn.Extn), contact.extn);
        values.put(ContactColumn.columnName(ContactColumn.Picture), DbUtils.encodeValue(contact.photoUri));
        values.put(ContactColumn.columnName(ContactColumn.DownloadPath), DbUtils.encodeValue(contact.downloadPath));
        values.put(ContactColumn.columnName(ContactColumn.Email), DbUtils.encodeValue(contact.email));
        // Stored as the enum ordinal, which readContacts passes back to setState.
        values.put(ContactColumn.columnName(ContactColumn.State), contact.registrationState.ordinal());
        values.put(ContactColumn.columnName(ContactColumn.Disabled), contact.isDisabled);
        values.put(ContactColumn.columnName(ContactColumn.Blocked), contact.isBlocked);
        values.put(ContactColumn.columnName(ContactColumn.Deleted), contact.isDeleted);
        // Stored as formatted text, which readContacts parses with DbUtils.parseTimestamp.
        values.put(ContactColumn.columnName(ContactColumn.Lastseen), DbUtils.formatTimestamp(contact.lastSeenAt));
        values.put(ContactColumn.columnName(ContactColumn.IsServerContact), contact.isServerContact);
        values.put(ContactColumn.columnName(ContactColumn.IsMuted), contact.isMuted);
        values.put(ContactColumn.columnName(ContactColumn.IAB), contact.iAmBlocked);

        long result = database.insertOrThrow(tableName, "", values);

        return (result != -1);
    }


	/**
	 * Success is judged like deleteUser: true only when the current owner's row count drops after
	 * the DELETE.
	 */
	public synchronized boolean deleteContact(String contact) {
		StringBuilder clause = new StringBuilder();
		List<Object> args = new ArrayList<Object>();

		clause.append("DELETE FROM ");
		clause.append(tableName);
		clause.append(" WHERE ");
		clause.append("rusername=?");
		args.add(contact);

		if(filterByUser) {
			clause.append(" AND ");
			clause.append(ContactColumn.columnName(ContactColumn.Username));
			clause.append("=?");
			args.add(this.username);
		}

		clause.append(" LIMIT 1");

		int contactCount = countContacts();
		database.execSQL(clause.toString(), args.toArray());

		int newContactCount = countContacts();

		return (contactCount > newContactCount);
	}

	/**
	 * An empty id is returned as is, the local account's own id returns its display name, and any
	 * other id returns the stored name, or the id itself when no row or value is found.
	 */
	public synchronized String getDisplayName(String ruser) {
		if(TextUtils.isEmpty(ruser)) {
			return ruser;
		}

		if(MocaImpl.isSelf(ruser)) {
			return MocaImpl.account.displayName;
		}

		return queryColumn(ruser, ContactColumn.columnName(ContactColumn.RName), ruser);
	}

	/**
	 * Adds one placeholder per id, so three ids give "rusername IN (?, ?, ?)" with args [presence,
	 * a, b, c] plus the owner when filtered; presence is added first because its placeholder comes
	 * first in the SQL. An empty list returns without touching the database.
	 */
	public synchronized void updatePresence(List<String> ruserList, String presence) {
		if(ruserList.size() == 0) {
			return;
		}

		List<Object> args = new ArrayList<Object>();
		args.add(presence);

		StringBuilder userClause = new StringBuilder();
		for(String ruser : ruserList) {
			if(userClause.length() != 0) {
				userClause.append(", ");
			}
			userClause.append("?");
			args.add(ruser);
		}

		// The presence value is bound as given, without DbUtils.encodeValue, unlike insertContact and
		// updateContact, which encode Presence.
		StringBuilder clause = new StringBuilder("UPDATE " + tableName + " SET " + ContactColumn.columnName(ContactColumn.Presence) + "=?" + " WHERE " + "rusername IN (" + userClause + ")");

		if(filterByUser) {
			clause.append(" AND ");
			clause.append(ContactColumn.columnName(ContactColumn.Username));
			clause.append("=?");
			args.add(this.username);
		}

		database.execSQL(clause.toString(), args.toArray());
	}

	public synchronized boolean isUnavailable(String ruser) {
		if(TextUtils.isEmpty(ruser)) {
			return false;
		}

		net.sqlcipher.Cursor cursor = null;

		if(filterByUser) {
			cursor = database.rawQuery("SELECT iab, disabled FROM " + tableName + " WHERE rusername=? AND " + ContactColumn.columnName(ContactColumn.Username) + "=? LIMIT 1",
					new String[]{ruser, this.username});
		} else {
			cursor = database.rawQuery("SELECT iab, disabled FROM " + tableName + " WHERE rusername=? LIMIT 1",
					new String[]{ruser});
		}

		List<ContactRecord> records = readContacts(cursor);
		CallRegistry.closeCursor(cursor);


		if(records.size() != 0) {
			ContactRecord contact = records.get(0);

			return (contact.iAmBlocked || contact.isDisabled);
		}

		return false;
	}

	/**
	 * The flag is inlined as the text literal '1' or '0', so args hold only the ids followed by
	 * the owner when filtered.
	 */
	public synchronized void setDeleted(List<String> ruserList, boolean deleted) {
		if(ruserList.size() == 0) {
			return;
		}

		List<Object> args = new ArrayList<Object>();

		StringBuilder userClause = new StringBuilder();
		for(String ruser : ruserList) {
			if(userClause.length() != 0) {
				userClause.append(", ");
			}
			userClause.append("?");
			args.add(ruser);
		}

		StringBuilder clause = new StringBuilder("UPDATE " + tableName + " SET " + ContactColumn.columnName(ContactColumn.Deleted) + "='" + (deleted ? 1 : 0) + "'");

		clause.append(" WHERE ");
		clause.append("rusername IN (");
		clause.append(userClause);
		clause.append(")");


		if(filterByUser) {
			clause.append(" AND ");
			clause.append(ContactColumn.columnName(ContactColumn.Username));
			clause.append("=?");
			args.add(this.username);
		}

		database.execSQL(clause.toString(), args.toArray());
	}

	/**
	 * Returns, for each listed contact found in the table, the path it should now have whenever
	 * that differs from the decoded stored path; ids with no row are left out. E.g. {a:"f1"} with
	 * stored "f0" gives {a:"f1"}; if a is blocked its target becomes "" and gives {a:""}, and if
	 * the stored path is already "" a is left out.
	 */
	public HashMap<String, String> filterDownloadPaths(HashMap<String, String> ruserMap, boolean flag) {
		
		HashMap<String, String> filteredMap = new HashMap<String, String>();
		
		if(ruserMap.size() == 0) {
			return filteredMap;
		}
		
		List<String> args = new ArrayList<String>();

		StringBuilder userClause = new StringBuilder();
		for(String ruser : ruserMap.keySet()) {
			if(userClause.length() != 0) {
				userClause.append(", ");
			}
			userClause.append("?");
			args.add(ruser);
		}
	
		StringBuilder clause = new StringBuilder("SELECT rusername, downloadpath, blocked, deleted, disabled, iab FROM " + tableName ); 
			               
		clause.append(" WHERE ");
		clause.append("rusername IN (");
		clause.append(userClause);
		clause.append(")");
		
		if(filterByUser) {
			clause.append(" AND ");
			clause.append("username=?");
			args.add(this.username);
		}
		
		Cursor cursor = database.rawQuery(clause.toString(), args.toArray(new String[0]));
			
		if(cursor != null) {
			cursor.getCount();
			if(cursor.moveToFirst()) {
				do {
					String ruser = cursor.getString(0);
					String value = cursor.getString(1);
					
					String fileUri = ruserMap.get(ruser);
					
					value = DbUtils.decodeValue(value);
					
					// blocked, deleted, disabled or blocked-by contacts get their path cleared
					if(cursor.getInt(2) == 1 || cursor.getInt(3) == 1 || cursor.getInt(4) == 1 || cursor.getInt(5) == 1) {
						fileUri = "";
					}

					if(TritonUtil.isNotEqual(value, fileUri)) {
						filteredMap.put(ruser, fileUri);
					}
					
				}while(cursor.moveToNext());
			}

			cursor.close();
		}
		
		return filteredMap;
	}
	
	/**
	 * Collects the distinct owners in the table plus the given user and turns filtering on only
	 * when that makes more than one. E.g. stored {u1} with user u2 gives two names and turns it
	 * on, while an empty table with user u1 gives one and turns it off; a null cursor leaves the
	 * flag unchanged.
	 */
	public synchronized void refreshMultiUserFlag(String user) {
		Cursor cursor = database.rawQuery("SELECT DISTINCT username FROM " + tableName, null);

		List<String> userList = new ArrayList<String>();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					userList.add(cursor.getString(0));
				}while(cursor.moveToNext());
			}
			cursor.close();

			if(!userList.contains(user)) {
				userList.add(user);
			}

			this.filterByUser = (userList.size() > 1);
		}
	}

	/**
	 * When filtering is off no WHERE clause is added and an empty argument array is passed.
	 */
	public synchronized void resetPresence() {
		// Resets every contact's presence in this user's rows, or in all rows when filtering is
		// off; the literal is stored in the same encoded form that DbUtils.decodeValue reads back.
		StringBuilder clause = new StringBuilder("UPDATE " + tableName + " SET " + ContactColumn.columnName(ContactColumn.Presence) + "='T2ZmbGluZQ=='");
		List<Object> args = new ArrayList<Object>();

		if(filterByUser) {
			clause.append(" WHERE ");
			clause.append(ContactColumn.columnName(ContactColumn.Username));
			clause.append("=?");
			args.add(this.username);
		}

		database.execSQL(clause.toString(), args.toArray());
	}

}
