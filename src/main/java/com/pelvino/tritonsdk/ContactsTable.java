/*
 * Stores contact rows in one SQLCipher table behind a single shared instance that init creates and
 * getInstance returns. Reads go through rawQuery and then readContacts, which maps each cursor row
 * onto a UserRecord. Writes build UPDATE, DELETE or insert statements from ContactColumn names.
 * Columns that ContactColumn.isEncrypted marks go through DbUtils.encodeValue on the way in and
 * DbUtils.decodeValue on the way out, so every writer and reader of such a column must apply the
 * same step. Instance methods other than setLastContactsSyncTime synchronize on the instance.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.text.StringUtils;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public final class ContactsTable {
	
	public static final String tableName = "a";
	private static ContactsTable instance;
	
	private final SQLiteDatabase database;
	/**
	 * Every statement in this class targets this table name.
	 */
	private static final String table = SqlStatements.ACCOUNT_TABLE_NAME;
	
	private ContactsTable(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Returns null until init has run once.
	 */
	public static ContactsTable getInstance() {
		return instance;
	}
	
	/**
	 * Turns every row of the cursor into a UserRecord. It returns null, not an empty list, when
	 * the cursor is null or has no rows. For each row it walks all ContactColumn values and skips
	 * those the cursor lacks, so it works for SELECT * and for narrower projections. Columns
	 * without a case below, such as Mobile or Latitude, are read but dropped. The caller still
	 * owns the cursor and must close it.
	 */
	private synchronized List<MocaMessageUtils.UserRecord> readContacts(Cursor cursor) {
    	
        if (cursor == null || cursor.getCount() == 0) {
    		return null;
    	}
    	
    	// A cursor that can't move to its first row is treated the same as an empty one.
    	if (! cursor.moveToFirst()) {
    		return null;
    	}
    	
    	List<MocaMessageUtils.UserRecord> list = new ArrayList<MocaMessageUtils.UserRecord>();
    	
    	try {
        	do {
        		MocaMessageUtils.UserRecord contact = new MocaMessageUtils.UserRecord();
        		String stringValue;
            	
            	for (ContactColumn column : ContactColumn.values()) {
            		int indexOfColumn = cursor.getColumnIndex(ContactColumn.columnName(column));
            		if (indexOfColumn == -1) {
            			continue;
            		}
            		
            		// Integer columns are read directly below.
            		switch (column) {
            		case HideContacts: case ReadReceipts: case State:
            			stringValue = "";
            			break;
            		default:
            			stringValue = cursor.getString(indexOfColumn);
            			// Text columns come back as stored; values in encrypted columns are
            			// decoded before they reach the record.
            			if (ContactColumn.isEncrypted(column)) {
            				stringValue = DbUtils.decodeValue(stringValue);
            			}
            			break;
            		}
            			
            		switch (column) {
            		case DeviceToken:
            			contact.token = stringValue;
            			break;
            		case Username:
            			contact.username = stringValue;
            			break;
            		case Password:
            			contact.password = stringValue;
            			break;
            		case UDID:
            			contact.udid = stringValue;
            			break;
            		case DisplayName:
            			contact.displayName = stringValue;
            			break;
            		case Picture:
            			contact.picture = stringValue;
            			break;
            		case Email:
            			contact.email = stringValue;
            			break;
            		case DeviceName:
            			contact.deviceName = stringValue;
                        break;
            		case StatusMsg:
            			// The statusmsg column is kept in the record's avatarName field.
            			contact.avatarName = stringValue;
            			break;
            		case LastContactsSyncTime:
            			// The stored text is parsed back into a time, with -1 as the fallback
            			// value.
            			contact.lastContactsSyncTime = DbUtils.parseTimestamp(stringValue, -1L);
                        break;
            		case Presence:
            			// Presence is stored as encoded text by addContact; once decoded it is
            			// mapped back to a presence value, with Offline as the fallback.
            			contact.presence = MOCA_USER_PRESENCE.getPresence(
            					stringValue, MOCA_USER_PRESENCE.Offline);
            			break;
            		case Time:
            			contact.lastSeenAt = DbUtils.parseTimestamp(stringValue, -1L);
            			break;
            		case State:
            			contact.setState(cursor.getInt(indexOfColumn));
            			break;
            		case ReadReceipts:
            			contact.readReceipts = (cursor.getInt(indexOfColumn) != 0);
            			break;
            		case HideContacts:
            			// The hidecontacts column feeds hasSynced; any nonzero integer counts as
            			// true.
            			contact.hasSynced = (cursor.getInt(indexOfColumn) != 0);
            			break;
            		default:
                        break;
            		}
            	}
            	
            	list.add(contact);
        	} while (cursor.moveToNext());
    	} catch (Exception ex) {
		}
    	
        // If any read throws, the loop stops and the records collected so far are still returned.
        return list;
    }
	
	/**
	 * Only the first call creates the instance; later calls are ignored, even with a different
	 * database. The method synchronizes on the class, so two concurrent first calls can't both
	 * create one.
	 */
	public static synchronized void init(SQLiteDatabase database) {
		if (instance == null) {
			instance = new ContactsTable(database);
		}
	}

    /**
     * Looks up a row by the plain username, which works because the username column is not
     * encrypted. If several rows match, only the first one is used. The cursor is closed before
     * the result is taken from the list.
     */
    public synchronized MocaMessageUtils.UserRecord getContact(String username) {
    	
    	// Check if the username is valid.
    	if (TextUtils.isEmpty(username)) {
    		return null;
    	}
    	
    	String query = "SELECT * FROM " + table + " WHERE " + ContactColumn.columnName(ContactColumn.Username) + "=?";
    	
    	Cursor cursor = database.rawQuery(query, new String[]{username});
    	List<MocaMessageUtils.UserRecord> contacts = readContacts(cursor);
    	CallRegistry.closeCursor(cursor);
    	
    	return (contacts == null || contacts.size() == 0) ? null : contacts.get(0);
    }
	
	/**
	 * Reads the token from the row whose username column equals the profile's user id as text. The
	 * value is decoded because DeviceToken is an encrypted column. Returns null when no row
	 * matches.
	 */
	public synchronized String getDeviceToken(MocaCommon.UserProfile userProfile) {
    	String query = "SELECT " + ContactColumn.columnName(ContactColumn.DeviceToken) + " FROM " + table 
    			+ " WHERE " + ContactColumn.columnName(ContactColumn.Username) + "=?";
    	
    	Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(userProfile.getUserId())});
    	String value = null;
    	
    	if (cursor != null && cursor.getCount() != 0) {
    		if (cursor.moveToFirst()) {
    			value = DbUtils.decodeValue(cursor.getString(0));
    		}
    	}
    	
    	CallRegistry.closeCursor(cursor);
    	
    	return value;
    }
    
    /**
     * Returns all rows sorted by the given column: newest first for Time, ascending for any other
     * column. Returns null when the table is empty. The ORDER BY text only ever comes from the
     * enum's column names.
     */
    public synchronized List<MocaMessageUtils.UserRecord> getContactsOrderedBy(ContactColumn column) {
    	
    	String query = "SELECT * FROM " + table;
		query += " ORDER BY " + ContactColumn.columnName(column);
		query += (column == ContactColumn.Time) ? " DESC" : " ASC";  
		    	
    	Cursor cursor = database.rawQuery(query, null);
    	List<MocaMessageUtils.UserRecord> list = readContacts(cursor);
    	CallRegistry.closeCursor(cursor);
    	
        return list;
    }
    
    /**
     * Builds a single UPDATE from the values' keys. Keys must be ContactColumn constant names such
     * as "Email", not column names such as "email"; an unknown key makes valueOf throw and the
     * whole update is skipped. Booleans, State and the timestamp columns are written into the SQL
     * text; every other value is bound with ?, after encoding if its column is encrypted. With an
     * empty username no WHERE clause is added, so every row is updated.
     */
    public synchronized void updateContact(ContentValues contentValues, String username) {
    	
    	// Check for a valid content values.
    	if (contentValues == null || contentValues.size() == 0) {
    		return;
    	}
    	
    	Set<String> keys = contentValues.keySet();
    	List<Object> bindArgs = new ArrayList<Object>();
    	
        StringBuilder query = new StringBuilder();
        query.append("UPDATE ").append(table).append(" SET ");
        
        try {
        	// Example: keys State=2 and Email="x" give UPDATE ... SET state=2, email=? WHERE
        	// username=? with bind args [encoded "x", username]. Placeholders and bindArgs are
        	// appended in the same pass, so their order matches whatever order the key set yields.
        	for (final String key : keys) {
            	ContactColumn column = ContactColumn.valueOf(key);
            	
            	switch (column) {
            	// Stored as 0 or 1, which readContacts reads back by testing for nonzero.
            	case HideContacts: case ReadReceipts:
            		query.append(ContactColumn.columnName(column)).append("=")
            			.append(contentValues.getAsBoolean(key) ? 1 : 0);
            		break;
            	case State:
            		query.append(ContactColumn.columnName(column)).append("=")
            			.append(contentValues.getAsInteger(key));
            		break;
            	// Timestamps are formatted and quoted inline rather than bound.
            	case LastContactsSyncTime: case LastImsSyncTime: case LastPictsSyncTime: case Time:
            		query.append(ContactColumn.columnName(column)).append("='")
            			.append(DbUtils.formatTimestamp(contentValues.getAsLong(key))).append("'");
            		break;
            	default:
            		String stringValue = contentValues.getAsString(key);
            		if (ContactColumn.isEncrypted(column)) {
            			stringValue = DbUtils.encodeValue(stringValue);
            		}
            		
            		query.append(ContactColumn.columnName(column)).append("=?");
            		bindArgs.add(String.valueOf(stringValue));
            		break;
            	}
            	
            	query.append(", ");
    	    }
            
            // Drop the trailing ", ".
            if (query.length() >= 2) {
            	query = query.deleteCharAt(query.length() - 1);
            	query = query.deleteCharAt(query.length() - 1);
            }
            
            if (!TextUtils.isEmpty(username)) {
            	query.append(" WHERE ").append(ContactColumn.columnName(ContactColumn.Username)).append("=?");
            	bindArgs.add(username);
            }
            
            database.execSQL(query.toString(), bindArgs.toArray());
		} catch (Exception ex) {
		}
    }
    
    /**
     * Encodes the token before writing, so the decode in getDeviceToken returns the same string.
     * The row is chosen by the profile's user id, as in getDeviceToken.
     */
    public synchronized void setDeviceToken(MocaCommon.UserProfile userProfile, String deviceToken) {
    	
    	String deviceTokenEnc = DbUtils.encodeValue(deviceToken);
    	
    	String query = "UPDATE " + table + " SET " + ContactColumn.columnName(ContactColumn.DeviceToken) + "=?"
    			+ " WHERE " + ContactColumn.columnName(ContactColumn.Username) + "=?";
		
		database.execSQL(query, new Object[]{String.valueOf(deviceTokenEnc), String.valueOf(userProfile.getUserId())});
    }
    
    /**
     * Quotes the formatted time inline, with an empty string as the default that
     * formatTimestampOrDefault falls back to.
     */
    public void setLastContactsSyncTime(String username, final long lastSyncTime) {
    	String query = StringUtils.newStringBuilder("UPDATE ").append(table)
    			.append(" SET ").append(ContactColumn.columnName(ContactColumn.LastContactsSyncTime)).append("='")
    			.append(DbUtils.formatTimestampOrDefault(lastSyncTime, "")).append("' WHERE ")
    			.append(ContactColumn.columnName(ContactColumn.Username)).append("=?").toString();
		
		database.execSQL(query, new Object[]{String.valueOf(username)});
    }
    
    /**
     * Inserts a new row only when getContact finds none for the username; for a duplicate it
     * returns false. Calling getContact here is allowed because the instance lock is reentrant.
     * Encrypted columns are encoded before each put, while Username and UDID stay plain, matching
     * isEncrypted.
     */
    public synchronized boolean addContact(MocaMessageUtils.UserRecord contact) {
    	
    	MocaMessageUtils.UserRecord existingContact = getContact(contact.username);
    	
    	if (existingContact != null) {
    		return false;
    	}
    	
    	// One clock reading fills time, firstloginat and lastloginat, so all three start out
    	// equal.
    	long currentTime = System.currentTimeMillis();
    	ContentValues contentValues = new ContentValues();
    	
        contentValues.put(ContactColumn.columnName(ContactColumn.Username), contact.username);
        contentValues.put(ContactColumn.columnName(ContactColumn.Password), DbUtils.encodeValue(contact.password));
        contentValues.put(ContactColumn.columnName(ContactColumn.UDID), contact.udid);
        contentValues.put(ContactColumn.columnName(ContactColumn.DisplayName), DbUtils.encodeValue(contact.displayName));
        contentValues.put(ContactColumn.columnName(ContactColumn.Presence), DbUtils.encodeValue(contact.presence + ""));
        contentValues.put(ContactColumn.columnName(ContactColumn.StatusMsg), DbUtils.encodeValue(contact.avatarName));
        contentValues.put(ContactColumn.columnName(ContactColumn.Picture), DbUtils.encodeValue(contact.picture));
        contentValues.put(ContactColumn.columnName(ContactColumn.Email), DbUtils.encodeValue(contact.email));
        contentValues.put(ContactColumn.columnName(ContactColumn.DeviceName), DbUtils.encodeValue(contact.deviceName));
        contentValues.put(ContactColumn.columnName(ContactColumn.State), contact.state.ordinal());
        // When formatTimestampOrDefault falls back, "-1" is stored, matching the -1 fallback
        // readContacts uses when parsing.
        contentValues.put(ContactColumn.columnName(ContactColumn.LastContactsSyncTime), 
        		DbUtils.formatTimestampOrDefault(contact.lastContactsSyncTime, "-1"));
        contentValues.put(ContactColumn.columnName(ContactColumn.Time), DbUtils.formatTimestamp(currentTime));
        contentValues.put(ContactColumn.columnName(ContactColumn.ReadReceipts), contact.readReceipts ? 1 : 0);
        contentValues.put(ContactColumn.columnName(ContactColumn.HideContacts), contact.hasSynced ? 1 : 0);
        contentValues.put(ContactColumn.columnName(ContactColumn.FirstLoginAt), DbUtils.formatTimestamp(currentTime));
        contentValues.put(ContactColumn.columnName(ContactColumn.LastLoginAt), DbUtils.formatTimestamp(currentTime));
        // Device token is encrypted here, matching setDeviceToken and getDeviceToken.
        contentValues.put(ContactColumn.columnName(ContactColumn.DeviceToken), DbUtils.encodeValue(contact.token));
        
        // insertOrThrow raises on failure instead of returning -1, so insert errors reach the
        // caller.
        return database.insertOrThrow(table, "", contentValues) != -1;
    }
    
    /**
     * Calls DbUtils.upgradeVersion for this table with version 1 before running the CREATE
     * statement; keep that order if either step changes.
     */
    public synchronized void createTable() {
    	
        DbUtils.upgradeVersion(database, table,1);
        
        //Contacts table create
        String contactsCreate = SqlStatements.ACCOUNT_TABLE_SQL;
        database.execSQL(contactsCreate);
    }
    
	/**
	 * Deletes every row whose username matches; when no row matches, nothing happens and no error
	 * is raised.
	 */
	public synchronized void deleteContact(String username) {
    	String query = "DELETE FROM " + table + " WHERE " + ContactColumn.columnName(ContactColumn.Username) + "=?";
    	
		database.execSQL(query, new Object[]{String.valueOf(username)});
    }
	
    /**
     * Maps each logical column to its SQL name. updateContact relies on the constant names, and
     * readContacts iterates values() in declaration order.
     */
    public enum ContactColumn {

        Username("username"),
        Password("password"),
        UDID("udid"),
        DisplayName("displayname"),
        Presence("presence"),
        StatusMsg("statusmsg"),
        Picture("picture"),
        Email("email"),
        Mobile("mobile"),
        DID("did"),
        Extn("extn"),
        DeviceName("devicename"),
        State("state"),
        LastContactsSyncTime("lastcontactssynctime"),
        LastImsSyncTime("lastimssynctime"),
        LastPictsSyncTime("lastpicsynctime"),
        Time("time"),
        ReadReceipts("readreceipts"),
        HideContacts("hidecontacts"),
        FirstLoginAt("firstloginat"),
        LastLoginAt("lastloginat"),
        Latitude("latitude"),
        Longitude("longitude"),
        Extra1("extra1"),
        Extra2("extra2"),
        DeviceToken("devicetoken");

        private final String name;

        private ContactColumn(final String name) {
            this.name = name;
        }

        private final String getName() {
            return this.name;
        }

        public static String columnName(final ContactColumn column) {
            return column.getName();
        }

        /**
         * Lists the columns that hold DbUtils-encoded values: Password, DisplayName, Presence,
         * StatusMsg, Picture, Email, Mobile, DeviceName, DeviceToken, Extra1 and Extra2. Changing
         * this list changes how values already stored are read back.
         */
        public static boolean isEncrypted(final ContactColumn column) {
            return isEncryptedColumn(column);
        }

        private static boolean isEncryptedColumn(final ContactColumn column) {
            try {
                switch (column) {
	                case Password: case DisplayName: case Presence: 
	                case StatusMsg: case Picture: case Email: 
	                case Mobile: case DeviceName:case DeviceToken: 
	                case Extra1: case Extra2:
	                    return true;
	                default:
                }
            } catch (Exception ne) {

            }
            return false;
        }
    }
}
