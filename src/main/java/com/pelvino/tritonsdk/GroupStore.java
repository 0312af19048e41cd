/*
 * Keeps per-user group records in an SQLCipher table behind a process-wide singleton that init
 * creates and getInstance returns. setUsername sets the user that scopes most queries and updates,
 * and creates the table. Name, status message and picture pass through DbUtils encoding on the way
 * in and decoding on the way out. Reads go through readEntries, which turns a cursor into
 * GroupContactRecord objects. Inserts are skipped when a record with the same group id already
 * exists for the current user. Every public method is synchronized on the instance.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public final class GroupStore
{

	private static final String tableName = SqlStatements.GROUP_TABLE_NAME;
	/**
	 * Holds the user whose rows every query, update and per-group delete is limited to; only
	 * deleteByUsername ignores it.
	 */
	private String currentUsername = "";
	private SQLiteDatabase database;
	/**
	 * Stays null until init runs, so getInstance returns null before then.
	 */
	private static GroupStore instance;
	public static final String TAG = "f";

	public static GroupStore getInstance()
	{
		return instance;
	}

	public static synchronized void init(SQLiteDatabase db)
	{

		// Only the first call builds the instance; later calls ignore the database they pass in.
		if (instance == null)
		{
			instance = new GroupStore(db);
		}
	}

	/**
	 * Each constant carries its SQL column name. updateValues looks columns up by constant name
	 * (PicUrl), while insert and the queries use the column name ("picture").
	 */
	public enum GroupColumn
	{

		Username( "username" ),
		Owner( "owner" ),
		GId( "gid" ),
		Name( "name" ),
	  StatusMsg( "statusmsg" ),
    PicUrl( "picture" ),
		IsEnabled( "isenabled" ),
		IsDeleted( "isdeleted" ),
				CreatedAt( "createdat" );

		private final String name;

		private GroupColumn( String name )
		{
			this.name = name;
		}

		private String columnName()
		{
			return name;
		}

		public static String columnNameOf(GroupColumn column) {
			return column.columnName();
		}

		public static boolean isEncoded(GroupColumn column) {
			return isEncodedColumn(column);
		}

		/**
		 * Name, StatusMsg and PicUrl are the encoded columns, written through DbUtils.encodeValue
		 * and read through decodeValue; all others are stored as given.
		 */
		private static boolean isEncodedColumn(GroupColumn column) {
			switch (column) {
				case StatusMsg:
				case Name:
				case PicUrl:
					return true;
				default:
					return false;
			}
		}

	}

	private GroupStore(SQLiteDatabase db)
	{
		database = db;
	}

	/**
	 * Returns null rather than an empty list when the cursor is null, has no rows or cannot move
	 * to its first row. The caller still owns the cursor and closes it.
	 */
	private synchronized List<MocaMessageUtils.GroupContactRecord> readEntries(Cursor cursor)
	{

		if (cursor == null || cursor.getCount() == 0) {
			return null;
		}

		if (!cursor.moveToFirst()) {
			return null;
		}

		ArrayList<MocaMessageUtils.GroupContactRecord> result = new ArrayList<MocaMessageUtils.GroupContactRecord>();

		do
		{
			MocaMessageUtils.GroupContactRecord record = new MocaMessageUtils.GroupContactRecord();

			for (GroupColumn column : GroupColumn.values())
			{
				// A column absent from the result set is skipped, and that record field keeps its
				// default.
				int colIndex = cursor.getColumnIndex(GroupColumn.columnNameOf(column));
				if (colIndex == -1) {
					continue;
				}

				String value = cursor.getString(colIndex);

				if (GroupColumn.isEncoded(column)) {
					value = DbUtils.decodeValue(value);
				}

				// Username is not copied into the record. StatusMsg fills photoUri and PicUrl
				// fills notes; insert writes those same fields back to those same columns.
				switch (column)
				{
					case Owner:
						record.mobileNo = value;
						break;
					case GId:
						record.groupId = value;
						break;
					case Name:
						record.groupName = value;
						break;
					case StatusMsg:
						record.photoUri = value;
						break;
          case PicUrl:
            record.notes = value;
						break;
					case IsEnabled:
						// A value that cannot be parsed falls back to false. For CreatedAt below,
						// the fallback is -1.
						record.isEnabled = TritonUtil.parseBool(value, false);
						break;
					case IsDeleted:
						record.isDeleted = TritonUtil.parseBool(value, false);
						break;
					case CreatedAt:
						record.createdAt = DbUtils.parseTimestamp(value, -1L);
						break;
					default:
						break;
				}

			}

			result.add(record);

		}
		while (cursor.moveToNext());

		return result;
	}

	/**
	 * Example: keys {Name, IsEnabled="true"} build "UPDATE <table> SET name=?, isenabled=1 WHERE
	 * gid=? AND username=?" with args [encoded name, gid, currentUsername]. The args are added in
	 * the same loop that writes the placeholders, so their order matches whatever order keySet
	 * gives.
	 */
	public synchronized void updateValues(ContentValues values, String gid) {

		// keys are GroupColumn constant names, not the column names
		Set<String> validColumnNames = values.keySet();
		if (validColumnNames.size() == 0) {
			return;
		}

		List<Object> bindArgs = new ArrayList<Object>();

		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("UPDATE ");
		queryBuilder.append(tableName);
		queryBuilder.append(" SET ");

		for (String validColumnName : validColumnNames) {
			// valueOf throws IllegalArgumentException for a key that is not a constant name, such
			// as the column name "picture".
			GroupColumn column = GroupColumn.valueOf(validColumnName);
			String value = values.getAsString(validColumnName);
			switch (column) {
				default:
					if (GroupColumn.isEncoded(column)) {
						value = DbUtils.encodeValue(value);
					}
					queryBuilder.append(GroupColumn.columnNameOf(column)).append("=?");
					bindArgs.add(value);
					break;
				case IsEnabled:
				case IsDeleted:
					// Boolean flags are written into the SQL as the literal 1 or 0, so they add no
					// bind argument.
					boolean bvalue = TritonUtil.parseBool(value, false);
					queryBuilder.append(GroupColumn.columnNameOf(column)).append("=").append(bvalue ? 1 : 0);
					break;
				case CreatedAt:
					// CreatedAt is read as a long and stored in the text form that
					// DbUtils.formatTimestamp produces, matching what insert writes.
					long ts = values.getAsLong(validColumnName);
					queryBuilder.append(GroupColumn.columnNameOf(column)).append("=?");
					bindArgs.add(DbUtils.formatTimestamp(ts));
					break;
			}
			queryBuilder.append(", ");
		}

		// Each loop pass ends with ", ", so the final comma and space are removed before the WHERE
		// clause.
		if (queryBuilder.length() >= 2) {
			queryBuilder.deleteCharAt(queryBuilder.length() - 1);
			queryBuilder.deleteCharAt(queryBuilder.length() - 1);
		}

		queryBuilder
				.append(" WHERE ")
				.append(GroupColumn.columnNameOf(GroupColumn.GId))
				.append("=?")
				.append(" AND ")
				.append(GroupColumn.columnNameOf(GroupColumn.Username))
				.append("=?");
		// gid and currentUsername go last because the WHERE placeholders come after every SET
		// placeholder.
		bindArgs.add(gid);
		bindArgs.add(currentUsername);

		database.execSQL(queryBuilder.toString(), bindArgs.toArray());
	}

	public synchronized void setUsername(String username)
	{
		// DbUtils.upgradeVersion runs on this table before the CREATE statement.
		DbUtils.upgradeVersion(database, tableName, 1);
		currentUsername = username;
		database.execSQL(SqlStatements.GROUP_TABLE_SQL);
	}

  /**
   * Returns true only when a record exists and its stored picture (held in notes) differs from
   * pictureURL. A missing group or an unchanged value writes nothing and returns false.
   */
  public synchronized boolean updatePicUrl(final String groupId, final String pictureURL) {

    boolean updated = false;

    MocaMessageUtils.GroupContactRecord record = findByGid(groupId);
    if (null != record) {
      String currentPictureURL = record.notes;
      if (TritonUtil.isNotEqual(currentPictureURL, pictureURL)) {
        ContentValues updatedValues = new ContentValues();
        // The key is the constant name, not the column name, because updateValues resolves keys
        // with valueOf.
        updatedValues.put(GroupColumn.PicUrl.name(), pictureURL);
        updateValues(updatedValues, groupId);
        updated = true;
      }
    }
    return updated;
  }

	/**
	 * Sets the enabled flag only on the current user's row for this group. No row changes if none
	 * matches.
	 */
	public synchronized void setEnabled(String groupId, boolean isEnabled)
	{

		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder
				.append("UPDATE ")
				.append(tableName)
				.append(" SET ")
				.append(GroupColumn.columnNameOf(GroupColumn.IsEnabled))
				.append("=")
				.append(isEnabled ? 1 : 0)
				.append(" WHERE ")
				.append(GroupColumn.columnNameOf(GroupColumn.GId))
				.append("=?")
				.append(" AND ")
				.append(GroupColumn.columnNameOf(GroupColumn.Username))
				.append("=?");

		String updateQuery = queryBuilder.toString();

		database.execSQL(updateQuery, new Object[] { groupId, currentUsername });

	}

	/**
	 * Returns false without writing when findByGid already finds this group id for the current
	 * user. The stored username always comes from currentUsername, never from the record.
	 */
	public synchronized boolean insert(MocaMessageUtils.GroupContactRecord record)
	{
		MocaMessageUtils.GroupContactRecord findRecord = findByGid(record.groupId);
		if (null != findRecord) {
			return false;
		}

		boolean isSuccess = false;
		ContentValues values = new ContentValues();

		// Unlike updateValues, the keys here are SQL column names, as insertOrThrow requires.
		values.put(GroupColumn.columnNameOf(GroupColumn.Username), currentUsername);
		values.put(GroupColumn.columnNameOf(GroupColumn.Owner), record.mobileNo);
		values.put(GroupColumn.columnNameOf(GroupColumn.GId), record.groupId);

		values.put(GroupColumn.columnNameOf(GroupColumn.Name), DbUtils.encodeValue(record.groupName));
		values.put(GroupColumn.columnNameOf(GroupColumn.StatusMsg), DbUtils.encodeValue(record.photoUri));
    values.put(GroupColumn.columnNameOf(GroupColumn.PicUrl), DbUtils.encodeValue(record.notes));

		values.put(GroupColumn.columnNameOf(GroupColumn.IsEnabled), record.isEnabled ? 1 : 0);
		values.put(GroupColumn.columnNameOf(GroupColumn.IsDeleted), record.isDeleted ? 1 : 0);
		values.put(GroupColumn.columnNameOf(GroupColumn.CreatedAt), DbUtils.formatTimestamp(record.createdAt));

		// insertOrThrow throws on a database error rather than returning a failure code.
		long result = database.insertOrThrow(tableName, "", values);

		if (result != -1L)
		{
			isSuccess = true;
		}

		return isSuccess;
	}

	/**
	 * Counts only the current user's rows; returns 0 when the cursor is null or empty.
	 */
	public synchronized int countEntries()
	{

		String selectQuery = "SELECT COUNT(*) FROM "
				+ tableName
				+ " WHERE "
				+ GroupColumn.columnNameOf(GroupColumn.Username)
				+ "=?";

		Cursor cursor = database.rawQuery(selectQuery, new String[] { currentUsername });

		int result = 0;

		if (cursor != null && cursor.getCount() != 0)
		{
			if (cursor.moveToFirst())
			{
				result = cursor.getInt(0);
			}
		}

		CallRegistry.closeCursor(cursor);

		return result;
	}

	/**
	 * Physically removes the row, unlike setDeleted, which only flips a flag.
	 */
	public synchronized void deleteByGid(String gid)
	{

		String selectQuery = "DELETE FROM "
				+ tableName
				+ " WHERE "
				+ GroupColumn.columnNameOf(GroupColumn.GId)
				+ "=?";

		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append(selectQuery);

		queryBuilder
				.append(" AND ")
				.append(GroupColumn.columnNameOf(GroupColumn.Username))
				.append("=?");

		String myQuery = queryBuilder.toString();

		database.execSQL(myQuery, new Object[] { gid, currentUsername });

	}

	/**
	 * Marks the row deleted or restores it; the row stays in the table and readEntries still
	 * returns it.
	 */
	public synchronized void setDeleted(String groupId, boolean isDeleted)
	{

		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder
				.append("UPDATE ")
				.append(tableName)
				.append(" SET ")
				.append(GroupColumn.columnNameOf(GroupColumn.IsDeleted))
				.append("=")
				.append(isDeleted ? 1 : 0)
				.append(" WHERE ")
				.append(GroupColumn.columnNameOf(GroupColumn.GId))
				.append("=?")
				.append(" AND ")
				.append(GroupColumn.columnNameOf(GroupColumn.Username))
				.append("=?");

		String updateQuery = queryBuilder.toString();

		database.execSQL(updateQuery, new Object[] { groupId, currentUsername });

	}

	/**
	 * Returns null for an empty id, a blank id or no match; otherwise returns the current user's
	 * record for that group.
	 */
	public synchronized MocaMessageUtils.GroupContactRecord findByGid(String gid) {
		if (TextUtils.isEmpty(gid)) {
			return null;
		}

		// Blank ids are rejected before querying.
		if (DeviceUtils.isBlank(gid)) {
			return null;
		}

		String selectQuery = "SELECT * "
				+ " FROM "
				+ tableName
				+ " WHERE "
				+ GroupColumn.columnNameOf(GroupColumn.Username) + "=? AND " + GroupColumn.columnNameOf(GroupColumn.GId) + " =?";

		Cursor cursor = database.rawQuery(selectQuery, new String[] { currentUsername, gid });

		List<MocaMessageUtils.GroupContactRecord> results = readEntries(cursor);

		// The cursor is closed after readEntries has copied all rows out of it.
		CallRegistry.closeCursor(cursor);

		if (results == null || results.size() == 0) {
			return null;
		}

		// At most one row is expected per user and gid; if there are more, the first row the
		// cursor returns wins.
		return results.get(0);
	}

	/**
	 * Returns null, not an empty list, when the current user has no groups.
	 */
	public synchronized List<MocaMessageUtils.GroupContactRecord> getAll()
	{

		String selectQuery = "SELECT * FROM "
				+ tableName
				+ " WHERE "
				+ GroupColumn.columnNameOf(GroupColumn.Username)
				+ "=?";

		Cursor cursor = database.rawQuery(selectQuery, new String[] { currentUsername });

		List<MocaMessageUtils.GroupContactRecord> results = readEntries(cursor);

		CallRegistry.closeCursor(cursor);

		return results;
	}

	/**
	 * Deletes every group row of the named user, whatever currentUsername holds.
	 */
	public synchronized void deleteByUsername(String Username)
	{

		String selectQuery = "DELETE FROM "
				+ tableName
				+ " WHERE "
				+ GroupColumn.columnNameOf(GroupColumn.Username)
				+ "=?";

		database.execSQL(selectQuery, new Object[] { Username });

	}

}
