/*
 * Stores per-owner status detail rows (a sid, another user's name, a type, a time and two encoded
 * free-text fields) in one SQLCipher table and reads them back grouped by sid. A single shared
 * instance is created by init and fetched with getInstance. setUsername must run before use: it
 * prepares the table and sets the owner, which every insert, update and query binds into the
 * username column. Writes encode the extra columns and format the time, and toMap reverses both
 * when reading a cursor. All instance methods are synchronized on the one instance.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public final class StatusDatabase {

    public static final String TAG = "k";

    private final SQLiteDatabase database;
    /**
     * Stays null until init runs, so getInstance returns null before then.
     */
    private static StatusDatabase instance;

    private static final String tableName = SqlStatements.MYSTATUS_MORE_INFO_TABLE_NAME;

    /**
     * Starts empty, so queries and updates made before setUsername only match rows whose username
     * is the empty string.
     */
    private String owner = "";

    /**
     * Each constant holds the SQL column name; update looks constants up by their Java names, such
     * as "Extra1", not by the column text.
     */
    public enum ColumnName
    {
        Username("username"),
        Sid("sid"),
        rUsername("rusername"),
        Type("type"),
        Time("time"),
        Extra1("extra1"),
        Extra2("extra2"),
        ;

        private final String name ;

        private ColumnName(String str)

        {
            this.name = str;
        }

        private String getName(){ return name;}

        public static String getColumnName(ColumnName columnName)
        {
            return columnName.getName();
        }

        public static boolean isEncrypted(ColumnName columnName) {
            return checkEncrypted(columnName);
        }

        // Only the free-text extra columns are stored encrypted.
        private static boolean checkEncrypted(final ColumnName columnName) {
            switch (columnName) {

                case Extra1:
                case Extra2:
                    return true;
                case Username:
                case Sid:
                case rUsername:
                case Type:
                case Time:
                default:
                    return false;
            }
        }
    }

    private StatusDatabase(SQLiteDatabase database)
    {
        this.database = database;
    }

    public static StatusDatabase getInstance()
    {
        return instance;
    }

    /**
     * Returns null for a null, empty or unpositionable cursor, never an empty map. Otherwise each
     * row becomes one MyStatusMoreInfo, filed under its ownerId, so rows sharing a sid end up in
     * one list in cursor order.
     */
    private synchronized HashMap<String, List<MocaMessageUtils.MyStatusMoreInfo>> toMap(Cursor cursor){
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        if (!cursor.moveToFirst()){
            return null;
        }
        HashMap<String, List<MocaMessageUtils.MyStatusMoreInfo>>  resultList = new HashMap<String, List<MocaMessageUtils.MyStatusMoreInfo>>();
        do{
            MocaMessageUtils.MyStatusMoreInfo moreInfo = new MocaMessageUtils.MyStatusMoreInfo();
            // Columns missing from the result set are skipped, leaving that field at its default.
            ColumnName cname[] = ColumnName.values();
            for (int i = 0; i < cname.length; i++){
                int index;
                index = cursor.getColumnIndex(ColumnName.getColumnName(cname[i]));
                if (index == -1){
                    continue;
                }
                String value = cursor.getString(index);
                // Only Extra1 and Extra2 are decoded, matching what insert and update encode.
                if (ColumnName.isEncrypted(cname[i])) {
                    value = DbUtils.decodeValue(value);
                }
                switch (cname[i]) {
                    default:
                    case Username:
                        break;
                    case Sid:
                        moreInfo.ownerId = value;
                        break;
                    case rUsername:
                        moreInfo.name = value;
                        break;
                    case Type:
                        // Type was written as an ordinal string; unparsable text falls back to -1.
                        moreInfo.setType(TritonUtil.parseInt(value, -1));
                        break;
                    case Time:
                        moreInfo.timestamp = DbUtils.parseTimestamp(value, -1);
                        break;
                    case Extra1:
                        moreInfo.text = value;
                        break;
                    case Extra2:
                        moreInfo.url = value;
                        break;
                }
            }

            // Removing the list and putting it back under the same key is an append; a first row
            // for a sid starts a new list.
            List<MocaMessageUtils.MyStatusMoreInfo> list = resultList.remove(moreInfo.ownerId);
            if (list == null) {
                list = new ArrayList<MocaMessageUtils.MyStatusMoreInfo>();
            }
            list.add(moreInfo);
            resultList.put(moreInfo.ownerId, list);
        }while (cursor.moveToNext());

        return resultList;
    }

    /**
     * Only the first database passed is kept; later calls are ignored.
     */
    public static synchronized void init(SQLiteDatabase db)
    {
        if (instance == null) {
            instance = new StatusDatabase(db);
        }
    }

    /**
     * Returns null for an empty sid or when nothing matches. A null type means no type filter, and
     * so does any type not named in the switch.
     */
    public synchronized HashMap<String, List<MocaMessageUtils.MyStatusMoreInfo>> queryBySidAndType(final String sid, MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE type) {
        if (TextUtils.isEmpty(sid)){
            return null;
        }

        String queryStatus = "SELECT * FROM " + tableName + " WHERE " + ColumnName.getColumnName(ColumnName.Username) +
                "=? AND " +
                ColumnName.getColumnName(ColumnName.Sid) + " =?";

        if (type != null) {
            switch (type) {
                case View:
                case Like:
                // The type is compared as the quoted ordinal, the same string form insert writes,
                // for example type='1' for a constant with ordinal 1.
                case Dislike: {
                    queryStatus += " AND " + ColumnName.getColumnName(ColumnName.Type) + "='" +  type.ordinal() + "'";
                }
                    break;
                // The parentheses keep the OR inside the filter; without them, rows of the other
                // type would match regardless of owner and sid.
                case LikeOrDislike: {
                    queryStatus += " AND (" + ColumnName.getColumnName(ColumnName.Type) + "='" +  MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.Like.ordinal() + "'";
                    queryStatus += " OR " + ColumnName.getColumnName(ColumnName.Type) + "='" +  MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.Dislike.ordinal() + "')";
                }
                    break;
            }
        }

        // Bind order must follow the two placeholders: owner for username, then sid.
        Cursor cursor = database.rawQuery(queryStatus, new String[]{owner, sid});
        HashMap<String, List<MocaMessageUtils.MyStatusMoreInfo>>  resultList = toMap(cursor);

        // The map is fully built before the cursor is closed, so no data depends on the open
        // cursor.
        CallRegistry.closeCursor(cursor);
        return resultList;
    }
    /**
     * Changes only rows of the current owner with this sid; an empty values set issues no SQL.
     */
    public synchronized void update(final ContentValues values, final String sid) {
        final Set<String> keys = values.keySet();

        if (keys.size() == 0) {
            return;
        }

        StringBuilder statement = new StringBuilder();
        final List<Object> bindArgs = new ArrayList<Object>();

        statement.append("UPDATE ");
        statement.append(tableName);
        statement.append(" SET ");

        for (String key : keys) {
            // Each key must be a ColumnName constant name, otherwise valueOf throws
            // IllegalArgumentException.
            ColumnName columnName = ColumnName.valueOf(key);
            String value = values.getAsString(key);
            StringBuilder statement2 = statement;
            // Time must be stored as a long, which is then formatted the same way insert formats
            // it.
            if (columnName == ColumnName.Time) {
                statement2.append(ColumnName.getColumnName(columnName));
                statement2.append("=?");
                bindArgs.add(DbUtils.formatTimestamp(values.getAsLong(key)));
            }else {
                if (ColumnName.isEncrypted(columnName)) {
                    value = DbUtils.encodeValue(value);
                }
                statement2.append(ColumnName.getColumnName(columnName));
                statement2.append("=?");
                bindArgs.add(value);
            }
            // Every column gets a trailing ", ". Example: keys Extra1 and Time build "SET
            // extra1=?, time=?, " before trimming, with args [encoded text, formatted time].
            statement.append(", ");
        }
        // With at least one key this always holds, and the two deletions strip the final comma and
        // space.
        if (statement.length() >= 2) {
            statement.deleteCharAt(statement.length() - 1);
            statement.deleteCharAt(statement.length() - 1);
        }

        statement.append(" WHERE ")
                .append(ColumnName.getColumnName(ColumnName.Username))
                .append("=? AND ")
                .append(ColumnName.getColumnName(ColumnName.Sid))
                .append("=?");
        // Owner and sid are appended last because the WHERE placeholders follow every SET
        // placeholder.
        bindArgs.add(owner);
        bindArgs.add(sid);


        this.database.execSQL(statement.toString(), bindArgs.toArray());

    }

    /**
     * Must be called before inserts or queries, since it both prepares the table and sets the
     * owner they bind to.
     */
    public synchronized void setUsername(final String username) {
        // The table version is recorded and the table created if missing before the new owner
        // is used.
        DbUtils.upgradeVersion(this.database, tableName, 1);

        owner = username;
        database.execSQL(SqlStatements.MYSTATUS_MORE_INFO_TABLE_SQL);
    }

    /**
     * Stores the row under the current owner. It returns true whenever execSQL returns, because a
     * failed statement surfaces as an exception rather than false.
     */
    public synchronized  boolean insert(final MocaMessageUtils.MyStatusMoreInfo moreInfo) {
        final String TAB_NAME = tableName;
        final String loginUsername = owner;
        final String LOGIN_USER_NAME = loginUsername;
        final String ownerId = moreInfo.ownerId;
        final String OWNERID = ownerId;
        final String rusername = moreInfo.name;
        final String RUSERNAME = rusername;

        // The type is stored as its ordinal string, which queryBySidAndType and toMap rely on.
        final String TYPE = String.valueOf(moreInfo.type.ordinal());
        final String TIME = DbUtils.formatTimestamp(moreInfo.timestamp);
        // Text and url are encoded here and decoded in toMap.
        final String extra1 = DbUtils.encodeValue(moreInfo.text);
        final String EXTRA1 = extra1;

        final String extra2 = DbUtils.encodeValue(moreInfo.url);
        final String EXTRA2 = extra2;

        this.database.execSQL("INSERT INTO " + TAB_NAME + "(username, sid, rusername, type, time, extra1, extra2) values(?, ?, ?, ?, ?, ?, ? )",
                new Object[]{
                        LOGIN_USER_NAME,
                        OWNERID,
                        RUSERNAME,
                        TYPE,
                        TIME,
                        EXTRA1,
                        EXTRA2});

        return true;
    }

    /**
     * Like queryBySidAndType with no type filter: null for an empty sid or no rows, otherwise rows
     * for the current owner grouped by sid.
     */
    public synchronized  HashMap<String, List<MocaMessageUtils.MyStatusMoreInfo>> queryBySid(final String sid) {
        if (TextUtils.isEmpty(sid)){
            return null;
        }

        final String queryStatus = "SELECT * FROM " + tableName + " WHERE " + ColumnName.getColumnName(ColumnName.Username) +
                "=? AND " +
                ColumnName.getColumnName(ColumnName.Sid) + " =?";
        Cursor cursor = database.rawQuery(queryStatus, new String[]{owner, sid});
        HashMap<String, List<MocaMessageUtils.MyStatusMoreInfo>>  resultList= toMap(cursor);
        CallRegistry.closeCursor(cursor);

        return resultList;
    }

    /**
     * Matches on sid alone, so rows with this sid are removed for every owner, not just the
     * current one.
     */
    public synchronized void deleteBySid(final String sid) {
        String deleteStatus = "DELETE FROM " + tableName + " WHERE " + ColumnName.getColumnName(ColumnName.Sid) + "=?";
        database.execSQL(deleteStatus, new Object[]{sid});
    }

    /**
     * Removes all rows stored under the given username, whatever their sid.
     */
    public synchronized void deleteByUsername(final String username) {
        String deleteStatus = "DELETE FROM " + tableName + " WHERE " + ColumnName.getColumnName(ColumnName.Username) + "=?";
        database.execSQL(deleteStatus, new Object[]{username});
    }
}
