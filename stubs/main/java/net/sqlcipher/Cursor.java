/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (its native library doesn't load on this host):
 * an android.database.Cursor, as the SDK's stores use it. See database/SQLiteDatabase.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
