/*
 * Stand-in for SQLCipher's hook interface (its native library doesn't load on this host).
 * SQLiteDatabase of this package calls preKey and postKey around opening the file.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
