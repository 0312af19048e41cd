/*
 * Holds per-user message rows in an SQLCipher table behind a singleton that init creates once and
 * getInstance returns, null before init. setUsername upgrades and creates the table and records
 * the current user. deleteByUsername clears rows for any named user.
 */
package com.pelvino.tritonsdk;

import net.sqlcipher.database.SQLiteDatabase;

public final class MessageStore
{

	private static final String tableName = SqlStatements.IM_MORE_INFO_TABLE_NAME;
	private String currentUsername = "";
	/**
	 * Final, because the database is fixed at construction and the singleton is never rebuilt.
	 */
	private final SQLiteDatabase database;
	private static MessageStore instance;
	public static final String TAG = "g";

	public static MessageStore getInstance()
	{
		return instance;
	}

	public static synchronized void init(SQLiteDatabase db)
	{

		// Later calls keep the first instance and ignore the database they pass in.
		if (instance == null)
		{
			instance = new MessageStore(db);
		}

	}

	/**
	 * Pairs each constant with its SQL column name; columnNameOf is the only way out of the enum.
	 */
	public enum MessageColumn
	{

		Username("username"),
		ImId("imid"),
		Gid("gid"),
		rUsername("rusername"),
		Type("type"),
		Time("time"),
		Extra1("extra1"),
		Extra2("extra2");

		private final String name;

		private MessageColumn(String name)
		{
			this.name = name;
		}

		private String columnName()
		{
			return name;
		}

		public static String columnNameOf(MessageColumn directive)
		{
			return directive.columnName();
		}
	}

	private MessageStore(SQLiteDatabase db)
	{
		database = db;
	}

	/**
	 * The version upgrade runs before the CREATE statement.
	 */
	public synchronized void setUsername(String Username)
	{
		DbUtils.upgradeVersion(database, tableName, 1);
		this.currentUsername = Username;
		database.execSQL(SqlStatements.IM_MORE_INFO_TABLE_SQL);
	}

	/**
	 * Uses the username passed in, not the stored current user.
	 */
	public synchronized void deleteByUsername(String Username)
	{

		String selectQuery = "DELETE FROM "
				+ tableName
				+ " WHERE "
				+ MessageColumn.columnNameOf(MessageColumn.Username)
				+ "=?";

		database.execSQL(selectQuery, new Object[] { Username });

	}

}
