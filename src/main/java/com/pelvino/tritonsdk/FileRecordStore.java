/*
 * Persists file share records in one table of an SQLCipher database and reads them back as
 * MocaMessageUtils.ShareRecord objects. init creates the single instance, getInstance returns it,
 * and each instance method is synchronized on that store. insert writes a record under the current
 * username. The FileColumn enum maps record fields to column names and marks the four columns that
 * pass through DbUtils encoding, and readRecords turns any result cursor back into records. The
 * username field and the multipleUsers flag, set by setUsername and checkMultipleUsers, decide
 * whether most queries, updates and deletes add a username filter.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
  * Stores file share records in a table of the encrypted database, optionally separated by username.
  */
public final class FileRecordStore {

    public static final String TAG = "i";

    /**
     * Every statement in this class targets this one table, whose schema comes from
     * SqlStatements.MEDIA_TABLE_SQL.
     */
    private static final String tableName = SqlStatements.MEDIA_TABLE_NAME;

    /**
     * The singleton instance of this class.
     */
    private static FileRecordStore instance = null;

    /**
     * Supplied once through init and used for every statement; the store never opens or closes it.
     */
    private final SQLiteDatabase database;

    /**
     * Empty until setUsername runs, so records inserted earlier are stored under an empty username
     * and only match filters for that value.
     */
    private String username = "";

    /**
     * Starts true, so until checkMultipleUsers clears it, every username-scoped statement filters
     * by the current username.
     */
    private boolean multipleUsers = true;

    /**
     * The constant names are what update expects as ContentValues keys (through valueOf), while
     * the lowercase strings are the real SQL column names used everywhere else.
     */
    public enum FileColumn {
        Username("username"),
        FileId("fileid"),
        rUsername("rusername"),
        GId("gid"),
        DisplayName("displayname"),
        IsUpload("isupload"),
        FilePath("filepath"),
        FileName("filename"),
        FileSize("filesize"),
        FileType("filetype"),
        Url("url"),
        SlideCount("slidecount"),
        Status("status"),
        Time("time"),
        IsDeleted("isdeleted"),
        Ttl("ttl"),
        ExpireAt("expireat"),
        Extra1("extra1"), // reserve
        Extra2("extra2"); // reserve

        private final String name;

        private String getName() {
            return name;
        }

        FileColumn(String name) {
            this.name = name;
        }

        public static String getColumnName(FileColumn type) {
            return type.getName();
        }

        public static boolean isEncoded(FileColumn type) {
            return needsEncoding(type);
        }

        /**
         * These four columns are written through DbUtils.encodeValue in insert and update and
         * decoded in readRecords; insert encodes the same four explicitly, so a column added here
         * also needs encoding there.
         */
        private static boolean needsEncoding(FileColumn col) {
            switch (col) {
                case DisplayName:
                case FilePath:
                case FileName:
                case Url:
                    return true;
            }
            return false;
        }
    }

    /**
     * @return the singleton instance of this class
     */
    public static FileRecordStore getInstance() {
        // Returns null until init has been called.
        return instance;
    }

    /**
     * Reads all of the records from the cursor and returns them in a List, or null if there are none.
     */
    private synchronized List<MocaMessageUtils.ShareRecord> readRecords(Cursor cursor) {
        // An empty result gives null rather than an empty list, so callers such as getById must
        // check for null.
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }

        boolean hasResults = cursor.moveToFirst();

        if (!hasResults) {
            return null;
        }

        List<MocaMessageUtils.ShareRecord> records = new ArrayList<MocaMessageUtils.ShareRecord>();

        do {
            int index = -1;
            MocaMessageUtils.ShareRecord record = new MocaMessageUtils.ShareRecord();

            // Each row is built by looking up every enum column in the cursor; a column missing
            // from the result (index -1) leaves that record field at its default.
            for (FileColumn type : FileColumn.values()) {
                index = cursor.getColumnIndex(FileColumn.getColumnName(type));

                if (index != -1) {
                    String value = cursor.getString(index);
                    if (FileColumn.isEncoded(type)) {
                        // Decoding happens before the switch, so the fields below receive the
                        // plain values.
                        value = DbUtils.decodeValue(value);
                    }

                    switch (type) {
                        case Username:
                            // The owner username is only used for filtering and is not copied into
                            // the record.
                            break;
                        case FileId:
                            record.fileId = value;
                            break;
                        case rUsername:
                            record.remoteUser = value;
                            break;
                        case GId:
                            record.groupId = value;
                            break;
                        case DisplayName:
                            record.displayName = value;
                            break;
                        case IsUpload:
                            // A value that cannot be parsed is passed to parseBool with true as
                            // its fallback.
                            record.isUpload = TritonUtil.parseBool(value, true);
                            break;
                        case FilePath:
                            record.filePath = value;
                            break;
                        case FileName:
                            record.fileName = value;
                            break;
                        case FileSize:
                            // -1 is the fallback handed to parseLong, so an empty or malformed
                            // size is reported through that value.
                            record.size = TritonUtil.parseLong(value, -1);
                            break;
                        case FileType:
                            // The stored int is the ordinal written by insert, turned back into a
                            // share type by setShareType.
                            record.setShareType( TritonUtil.parseInt(value, -1));
                            break;
                        case Url:
                            record.url = value;
                            break;
                        case SlideCount:
                            // SlideCount is read as a native short from the cursor rather than
                            // parsed from the string, matching insert(), which stores
                            // record.slideCount; values outside the short range would be truncated here.
                            record.slideCount = cursor.getShort(index);
                            break;
                        case Status:
                            record.setTransferState( TritonUtil.parseInt(value, -1));
                            break;
                        case Time:
                            // The column holds a formatted timestamp string from
                            // DbUtils.formatTimestamp, so it is parsed back with DbUtils rather
                            // than as a number.
                            record.time = DbUtils.parseTimestamp(value, -1);
                            break;
                        case IsDeleted:
                            record.isDeleted = TritonUtil.parseBool(value, true);
                            break;
                        case Ttl:
                            record.ttl = value;
                            break;
                        case ExpireAt:
                            record.expireAt = DbUtils.parseTimestamp(value, -1);
                            break;
                    }
                }
            }

            records.add(record);
        } while (cursor.moveToNext());

        return records;
    }
    
    /**
     * Initializes this class in the singleton design pattern.  Once this method has been called, the FileRecordStore can be accessed via the getInstance() method.
     *
     * @param database The database in which the records are stored
     */

    public static synchronized void init(SQLiteDatabase database) {
        // Only the first call creates the instance; later calls, even with a different database,
        // are ignored.
        if (instance == null) {
            instance = new FileRecordStore(database);
        }
    }

    /**
     * private constructor for creating singleton instances of this class.
     * @param database The database in which the records are stored
     */

    private FileRecordStore(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Keys must be FileColumn constant names such as "IsDeleted", not column names such as
     * "isdeleted"; any other key makes valueOf throw IllegalArgumentException. For example,
     * {IsDeleted: "true"} with fileId "f1" and username "u" builds UPDATE table SET isdeleted='1'
     * WHERE fileid='f1' AND username='u'.
     */
    public synchronized void update(ContentValues values, String fileId) {
        if (values == null || values.size() == 0 ) {
            return;
        }

        Set<String> keys = values.keySet();

        if (keys.size() == 0) {
            return;
        }

        StringBuilder sql = new StringBuilder();

        sql.append("UPDATE ");
        sql.append(tableName);
        sql.append(" SET ");

        for (String key : keys) {
            FileColumn type = FileColumn.valueOf(key);

            String value = values.getAsString(key);

            // Booleans are written as 1 or 0 and times are formatted the same way insert stores
            // them, so readRecords can parse both cases back.
            switch (type) {
                case IsUpload:
                case IsDeleted:
                    sql.append(FileColumn.getColumnName(type));
                    sql.append("='");
                    sql.append(TritonUtil.parseBool(value, true) ? 1 : 0);
                    sql.append("'");
                    break;
                case Time:
                case ExpireAt:
                    sql.append(FileColumn.getColumnName(type));
                    sql.append("='");
                    // This branch reads the value with getAsLong, so Time and ExpireAt must be
                    // supplied as numbers rather than formatted strings.
                    long time = values.getAsLong(key);
                    sql.append(DbUtils.formatTimestamp(time));
                    sql.append("'");
                    break;
                default:
                    // Every other value goes through sqlEscapeString, which quotes it and doubles
                    // any single quote, after encoding when the column requires it.
                    String val1 = FileColumn.isEncoded(type) ? DbUtils.encodeValue(value) : value;
                    sql.append(FileColumn.getColumnName(type));
                    sql.append("=");
                    sql.append(DatabaseUtils.sqlEscapeString(String.valueOf(val1)));
                    break;
            }

            sql.append(", ");
        }

        // drop the trailing ", "
        if (sql.length() >= 2) {
            // Each key appended ", ", so removing the last two characters leaves a valid SET list
            // before WHERE is added.
            sql.deleteCharAt(sql.length() - 1);
            sql.deleteCharAt(sql.length() - 1);
        }

        sql.append(" WHERE ");
        sql.append(FileColumn.getColumnName(FileColumn.FileId));
        sql.append("=");
        sql.append(DatabaseUtils.sqlEscapeString(String.valueOf(fileId)));

        // The username filter stops one user's update from touching another user's row that shares
        // the same file id.
        if (multipleUsers) {
            sql.append(" AND ");
            sql.append(FileColumn.getColumnName(FileColumn.Username));
            sql.append("=");
            sql.append(DatabaseUtils.sqlEscapeString(String.valueOf(username)));
        }

        String sql1 = sql.toString();
        database.execSQL(sql1);
    }
    /**
     * Sets the username associated with this FileRecordStore.  The username is stored with every inserted record and is used to
     * tell apart the records of different users.
     *
     * @param username The username of the user associated with this instance
     */
    public synchronized void setUsername(String username) {
        // The table version is recorded before the new username is set and the create runs; every
        // later query, insert and delete is scoped to this username.
        DbUtils.upgradeVersion(database, tableName, 1);

        this.username = username;

        String sql = SqlStatements.MEDIA_TABLE_SQL;

        database.execSQL(sql);
    }

    /**
     * Deletes the records with the given file ids.
     * @param list the file ids
     */
    public synchronized void deleteByIds(List<String> list) {
        // An empty list returns before any SQL is built, which avoids an invalid "IN ()" clause; a
        // null list throws NullPointerException.
        if (list.size() == 0) {
            return;
        }

        StringBuilder ids = new StringBuilder();

        for (int i = 0; i < list.size(); i++) {
            if (ids.length() != 0) {
                ids.append(", ");
            }
            // Each id is quoted separately; for example ["a", "b'c"] becomes 'a', 'b''c' inside
            // the IN list.
            ids.append(DatabaseUtils.sqlEscapeString(String.valueOf(list.get(i))));
        }

        StringBuilder sql = new StringBuilder(
                "DELETE " +
                        "FROM " + tableName +
                        " WHERE " + FileColumn.getColumnName(FileColumn.FileId) +
                        " IN (" + ids.toString() + ")");

        if (multipleUsers) {
            sql.append(" AND ");
            sql.append(FileColumn.getColumnName(FileColumn.Username));
            sql.append("=");
            sql.append(DatabaseUtils.sqlEscapeString(String.valueOf(username)));
        }

        database.execSQL(sql.toString());
    }

    public synchronized boolean insert(MocaMessageUtils.ShareRecord record) {
        ContentValues values = new ContentValues();
        // The row owner is always the store's current username, never a value taken from the
        // record.
        values.put(FileColumn.getColumnName(FileColumn.Username), username);
        values.put(FileColumn.getColumnName(FileColumn.FileId), record.fileId);
        values.put(FileColumn.getColumnName(FileColumn.rUsername), record.remoteUser);
        values.put(FileColumn.getColumnName(FileColumn.GId), record.groupId);
        values.put(FileColumn.getColumnName(FileColumn.DisplayName), DbUtils.encodeValue(record.displayName));
        values.put(FileColumn.getColumnName(FileColumn.IsUpload), record.isUpload ? 1 : 0);
        values.put(FileColumn.getColumnName(FileColumn.FilePath), DbUtils.encodeValue(record.filePath));
        values.put(FileColumn.getColumnName(FileColumn.FileName), DbUtils.encodeValue(record.fileName));
        values.put(FileColumn.getColumnName(FileColumn.FileSize), record.size);
        // shareType and scope are stored as enum ordinals, and readRecords passes them back
        // through setShareType and setTransferState as ints; reordering either enum changes the meaning of
        // stored rows. A null shareType or scope throws NullPointerException.
        values.put(FileColumn.getColumnName(FileColumn.FileType), record.shareType.ordinal());
        values.put(FileColumn.getColumnName(FileColumn.Url), DbUtils.encodeValue(record.url));
        values.put(FileColumn.getColumnName(FileColumn.SlideCount), record.slideCount);
        values.put(FileColumn.getColumnName(FileColumn.Status), record.transferState.ordinal());
        values.put(FileColumn.getColumnName(FileColumn.Time), DbUtils.formatTimestamp(record.time));
        // New records always start not deleted, whatever record.isDeleted holds, even though
        // readRecords fills isDeleted from this column.
        values.put(FileColumn.getColumnName(FileColumn.IsDeleted), 0);
        values.put(FileColumn.getColumnName(FileColumn.Ttl), record.ttl);
        // A missing expiry time is stored as an empty string, which queryExpiring treats as no
        // expiry.
        values.put(FileColumn.getColumnName(FileColumn.ExpireAt), DbUtils.formatTimestampOrDefault(record.expireAt, ""));

        // insertOrThrow raises an SQLException when the insert fails instead of quietly returning
        // -1.
        long rc = database.insertOrThrow(tableName, "", values);
        return (rc == -1 ? false : true);
    }

    /**
     * Returns all records that have a ttl and an expiry time.
     */
    public synchronized List<MocaMessageUtils.ShareRecord> queryExpiring() {
        // Rows need both a non-empty ttl and a non-empty expireat, checking for NULL as well as
        // the empty string that insert writes when there is no expiry.
        StringBuilder sql = new StringBuilder(
                "SELECT * FROM " + tableName);

        sql.append(" WHERE ");
        sql.append(FileColumn.getColumnName(FileColumn.Ttl));
        sql.append(" IS NOT NULL AND ");
        sql.append(FileColumn.getColumnName(FileColumn.Ttl));
        sql.append(" != ''");
        sql.append(" AND ");
        sql.append(FileColumn.getColumnName(FileColumn.ExpireAt));
        sql.append(" IS NOT NULL AND ");
        sql.append(FileColumn.getColumnName(FileColumn.ExpireAt));
        sql.append(" != ''");

        Cursor cursor;

        if (multipleUsers) {
            sql.append(" AND ");
            sql.append(FileColumn.getColumnName(FileColumn.Username));
            sql.append("=?");
            // The username is bound as a parameter here rather than escaped into the SQL text.
            cursor = database.rawQuery(sql.toString(), new String[] {
                    username
            });
        } else {
            cursor = database.rawQuery(sql.toString(), null);
        }

        List<MocaMessageUtils.ShareRecord> list = readRecords(cursor);
        // The cursor is closed after readRecords has copied every row, so the returned list stays
        // usable.
        CallRegistry.closeCursor(cursor);

        return list;
    }

    /**
     * Counts the distinct owners in the table plus the given username. For example, owners {"a"}
     * with username "a" gives one name and turns filtering off; with username "b" it gives two and
     * turns it on; an empty table gives one and turns it off.
     */
    public synchronized void checkMultipleUsers(String username)  {

        StringBuilder sql = new StringBuilder("SELECT DISTINCT ");
        sql.append(FileColumn.getColumnName(FileColumn.Username));
        sql.append(" FROM ");
        sql.append(tableName);

        Cursor cursor = database.rawQuery(sql.toString(), null);

        List<String> usernameList = new ArrayList<String>();

        if (cursor != null) {
            if (cursor.getCount() != 0 && cursor.moveToFirst()) {
                do {
                    // Column 0 is the only selected column, the username.
                    usernameList.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }

            if (!usernameList.contains(username)) {
                usernameList.add(username);
            }

            // If rawQuery returned null, this line is never reached and the flag keeps its earlier
            // value.
            this.multipleUsers = usernameList.size() > 1;
        }
    }

    /**
     * A soft delete: the row stays in the table with isdeleted set to 1, and readRecords then
     * reports isDeleted as true.
     */
    public synchronized void markDeleted(String id) {
        StringBuilder sql = new StringBuilder("UPDATE " + tableName +
                        " SET " + FileColumn.getColumnName(FileColumn.IsDeleted) + "=1");

        sql.append(" WHERE ");
        sql.append(FileColumn.getColumnName(FileColumn.FileId));
        sql.append("=");
        sql.append(DatabaseUtils.sqlEscapeString(String.valueOf(id)));

        if (multipleUsers) {
            sql.append(" AND ");
            sql.append(FileColumn.getColumnName(FileColumn.Username));
            sql.append("=");
            sql.append(DatabaseUtils.sqlEscapeString(String.valueOf(username)));
        }

        database.execSQL(sql.toString());
    }

    /**
     * Removes the row outright, unlike markDeleted, which only flags it.
     */
    public synchronized void deleteById(String fileId) {

        StringBuilder sql = new StringBuilder(
                "DELETE FROM " + tableName +
                        " WHERE " + FileColumn.getColumnName(FileColumn.FileId) +
                        "=" + DatabaseUtils.sqlEscapeString(String.valueOf(fileId)));

        if (multipleUsers) {
            sql.append(" AND ");
            sql.append(FileColumn.getColumnName(FileColumn.Username));
            sql.append("=");
            sql.append(DatabaseUtils.sqlEscapeString(String.valueOf(username)));
        }

        database.execSQL(sql.toString());
    }

    public synchronized MocaMessageUtils.ShareRecord getById(String id) {
        // A null or empty id returns null before any query runs.
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        Cursor cursor;

        StringBuilder sql = new StringBuilder(
               "SELECT * FROM " +
                       tableName +
                       " WHERE " +
                       FileColumn.getColumnName(FileColumn.FileId) +
                       "=?"
        );

        if (multipleUsers) {
            sql.append(" AND ");
            sql.append(FileColumn.getColumnName(FileColumn.Username));
            sql.append("=?");
            cursor = database.rawQuery(sql.toString(), new String[] {
                    id,
                    username
            });
        } else {
            cursor = database.rawQuery(sql.toString(), new String[] {
                    id
            });
        }

        List<MocaMessageUtils.ShareRecord> list = readRecords(cursor);

        CallRegistry.closeCursor(cursor);

        if (list == null || list.size() == 0) {
            return null;
        }

        // Only the first matching row is returned; any other rows with the same id are ignored.
        return list.get(0);
    }

    /**
     * The parameter hides the username field, and the filter is applied whatever multipleUsers is,
     * so this can remove the rows of any user, not just the current one.
     */
    public synchronized void deleteByUsername(String username) {

        String sql = "DELETE " +
                "FROM " + tableName +
                " WHERE " + FileColumn.getColumnName(FileColumn.Username) +
                "=" + DatabaseUtils.sqlEscapeString(String.valueOf(username));

        database.execSQL(sql);
    }
}
