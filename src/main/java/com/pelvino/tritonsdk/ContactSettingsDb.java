/*
 * Stores and reads per-user notification settings rows in an SQLCipher table through one shared
 * instance that init creates and getInstance returns. setUsername must run before the other
 * instance methods: it creates the table and sets the username that every query, update and insert
 * filters on or writes into rows. Until then that username is the empty string. Reads go from
 * findSettings through rawQuery into readSettings, which uses the SettingColumn enum to map each
 * result column onto a NotificationSettings object. Writes go through insert, which builds
 * ContentValues keyed by column names, or through update, which builds an UPDATE statement from
 * ContentValues keyed by enum constant names.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Singleton class to perform db-related operations on the contact settings table.
 */

public final class ContactSettingsDb {
    public static final String TAG = ContactSettingsDb.class.getSimpleName();

    /**
     * Stays null until init runs, so getInstance returns null before that.
     */
    private static ContactSettingsDb instance;

    // reference to the underlying sqllite db
    private final SQLiteDatabase database;

    /**
     * The same table is created by NOTIFICATION_TABLE_SQL in setUsername, so the two must describe
     * one table.
     */
    private static final String tableName = SqlStatements.NOTIFICATION_TABLE_NAME;

    /**
     * Every read, update and insert filters on or writes this value, so rows written before
     * setUsername carry the empty username.
     */
    private String username = "";

    private ContactSettingsDb(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Not synchronized, and returns null if init has not been called yet.
     */
    public static ContactSettingsDb getInstance() {
        return instance;
    }

    /**
     * Column definitions.
     */
    public enum SettingColumn {
        /**
         * The declaration order of these constants is the order readSettings fills fields in; each
         * string is the SQL column name.
         */
        Username("username"),
        Type("type"),
        RUsernameGid("rusernamegid"),

        // file paths
        ImFilePath("imfilepath"),
        CallFilePath("callfilepath"),
        GroupFilePath("groupfilepath"),

        ImVibrateLevel("imvibratelevel"),
        ImPopup("impopup"),

        ImNotificationColor("imnotificationcolor"),
        GroupVibrateLevel("groupvibratelevel"),
        GroupPopup("grouppopup"),

        GroupNotificationColor("groupnotificationcolor"),
        CallVibrateLevel("callvibratelevel"),
        PlaySoundsIm("playsoundsim"),

        CustomizationOn("customizationon"),
        MuteOn("muteon"),
        NotifyOn("notifyon"),

        MuteType("mutetype"),
        /**
         * MuteExpireAt is neither an int nor a path column, so readSettings reads it as text and
         * parses it as a timestamp.
         */
        MuteExpireAt("muteexpireat");

        private final String name;
        SettingColumn(String name) {
            this.name = name;
        }

        /**
         * Columns listed here are read with getInt. Username, RUsernameGid, the three path columns
         * and MuteExpireAt fall through to false and are read as strings.
         */
        private static boolean matchesIntColumn(SettingColumn column) {
            switch (column) {
                case Type:
                case ImVibrateLevel:
                case ImPopup:
                case ImNotificationColor:
                case GroupVibrateLevel:
                case GroupPopup:
                case GroupNotificationColor:
                case CallVibrateLevel:
                case PlaySoundsIm:
                case CustomizationOn:
                case MuteOn:
                case NotifyOn:
                case MuteType:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Values in these columns go through DbUtils.encodeValue on write and
         * TritonUtil.base64DecodeString on read.
         */
        private static boolean matchesPathColumn(SettingColumn column) {
            switch (column) {
                case ImFilePath:
                case CallFilePath:
                case GroupFilePath:
                    return true;
                default:
                    return false;
            }
        }

        public static boolean isIntColumn(SettingColumn column) {
            return matchesIntColumn(column);
        }
        public static boolean isPathColumn(SettingColumn column) {
            return matchesPathColumn(column);
        }

        public String getColumnName() {
            return name;
        }
    }

    /**
     * Convert a cursor into a list of NotificationSettings objects.
     *
     * Note: provided cursor does not need to be closed, The consumer is assumed to do that.
     */
    private synchronized List<MocaMessageUtils.NotificationSettings> readSettings(final Cursor cursor) {
        // An empty result yields null rather than an empty list, so callers must check for null.
        if (null == cursor || 0 == cursor.getCount()) {
            return null;
        } else if (!cursor.moveToFirst()) {
            return null;
        }
        List<MocaMessageUtils.NotificationSettings> results = new ArrayList<>();
        SettingColumn columns[] = SettingColumn.values();
        do {
            MocaMessageUtils.NotificationSettings settings = new MocaMessageUtils.NotificationSettings();
            for (int i=0; i<columns.length; ++i) {
                final SettingColumn column = columns[i];
                // getColumnIndex returns -1 when the result set lacks that column. Such columns
                // are skipped, and the field keeps whatever the NotificationSettings constructor
                // set.
                int colIndex = cursor.getColumnIndex(column.getColumnName());
                if (colIndex == -1) {
                    continue;
                }
                // These defaults are placeholders; the branch below overwrites whichever one the
                // switch will use for this column.
                int col_int = -1;
                String col_string = "";
                if (SettingColumn.isIntColumn(column)) {
                    col_int = cursor.getInt(colIndex);
                } else {
                    col_string = cursor.getString(colIndex);
                    if (SettingColumn.isPathColumn(column)) {
                        col_string = TritonUtil.base64DecodeString(col_string);
                    }
                }
                switch (column) {
                    case Username:
                        settings.key = col_string;
                        break;
                    case Type:
                        // Type is stored as the NotificationTarget ordinal, matching the ordinal
                        // that findSettings binds and insert writes.
                        settings.setTargetType(col_int);
                        break;
                    case RUsernameGid:
                        settings.sourceId = col_string;
                        break;
                    case ImFilePath:
                        settings.imFilePath = col_string;
                        break;
                    case CallFilePath:
                        settings.callFilePath = col_string;
                        break;
                    case GroupFilePath:
                        settings.groupFilePath = col_string;
                        break;
                    case ImVibrateLevel:
                        settings.imVibrateLevel = col_int;
                        break;
                    case ImPopup:
                        settings.imPopup = col_int;
                        break;
                    case ImNotificationColor:
                        settings.imNotificationColor = col_int;
                        break;
                    case GroupVibrateLevel:
                        settings.groupVibrateLevel = col_int;
                        break;
                    case GroupPopup:
                        settings.groupPopup = col_int;
                        break;
                    case GroupNotificationColor:
                        settings.groupNotificationColor = col_int;
                        break;
                    case CallVibrateLevel:
                        settings.callVibrateLevel = col_int;
                        break;
                    case PlaySoundsIm:
                        // Flag columns are stored as integers, and any non-zero value counts as
                        // true, for example 2 becomes true and 0 becomes false.
                        settings.playSoundsIm = col_int != 0;
                        break;
                    case CustomizationOn:
                        settings.customizationOn = col_int != 0;
                        break;
                    case MuteOn:
                        settings.muteOn = col_int != 0;
                        break;
                    case NotifyOn:
                        settings.notifyOn = col_int != 0;
                        break;
                    case MuteType:
                        settings.muteType = col_int;
                        break;
                    case MuteExpireAt:
                        // An unparsable or missing timestamp falls back to -1L.
                        settings.muteExpireAt = DbUtils.parseTimestamp(col_string, -1L);
                        break;
                }
            }

            // Runs only after every column has been mapped, so it sees the complete object.
            settings.clampNegativeToZero();

            results.add(settings);

        } while (cursor.moveToNext());
        return results;
    }

    /**
     * Initialize the static instance.
     */
    public static synchronized void init(SQLiteDatabase db) {
        // The first call wins, and later calls with a different database are ignored.
        if (null == instance) {
            instance = new ContactSettingsDb(db);
        }
    }

    /**
     * Retrieve the saved contact settings for a notification target type.
     *
     * @param target The type to retrieve.
     * @param otherGid The gid to match, if not empty.
     * @return The first matching contact settings, or null if none could be found.
     */
    public synchronized MocaMessageUtils.NotificationSettings findSettings(final MocaMessageUtils.NotificationTarget target, final String otherGid) {
        // The username is always the first bound argument, so only the current user's rows can
        // match.
        String targetStatement = "SELECT * FROM " + tableName + " WHERE " + SettingColumn.Username.getColumnName() + "=?";

        MocaMessageUtils.NotificationTarget queryTarget = target;
        // A null target is treated as Default rather than rejected.
        if (null == target) {
            queryTarget = MocaMessageUtils.NotificationTarget.Default;
        }
        targetStatement += " AND " + SettingColumn.Type.getColumnName() + "=?";

        String[] selectionArgs;
        // The gid filter is added only for a non-empty gid. Without it, any row of the user with
        // this type can match, and LIMIT 1 returns just one of them.
        if (!TextUtils.isEmpty(otherGid)) {
            targetStatement += " AND " + SettingColumn.RUsernameGid.getColumnName() + "=?";
            // The type is bound as the ordinal in text form, so reordering NotificationTarget
            // constants would change which stored rows match.
            selectionArgs = new String[]{username, queryTarget.ordinal() + "", otherGid};
        } else {
            selectionArgs = new String[]{username, queryTarget.ordinal() + ""};
        }
        targetStatement += " LIMIT 1";
        Cursor cursor = this.database.rawQuery(targetStatement, selectionArgs);

        List<MocaMessageUtils.NotificationSettings> results = readSettings(cursor);
        // readSettings leaves the cursor open, so it is closed here after the rows have been
        // copied into objects.
        CallRegistry.closeCursor(cursor);
        if (null == results || 0 == results.size()) {
            return null;
        }
        return results.get(0);
    }

    /**
     * Update a setting.
     *
     * @param values  The values to insert into the table.
     * @param target  The type of settings to update.
     * @param otherGid  The gid to match when the target is not Default.
     */
    public synchronized void update(final ContentValues values, final MocaMessageUtils.NotificationTarget target, final String otherGid) {
        // Returning early avoids building an UPDATE with an empty SET clause.
        if (0 == values.size()) {
            return;
        }
        Set<String> keys = values.keySet();
        List<Object> bindArgs = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ");
        sql.append(tableName);
        sql.append(" SET ");
        for (String key : keys) {
            // Keys must be enum constant names such as "MuteOn", not column names such as
            // "muteon"; valueOf throws IllegalArgumentException for any other key.
            final SettingColumn column = SettingColumn.valueOf(key);
            switch (column) {
                case MuteExpireAt:
                    sql.append(column.getColumnName());
                    sql.append("='");
                    // The formatted timestamp is written into the SQL as a quoted literal rather
                    // than as a bound argument.
                    sql.append(DbUtils.formatTimestamp(values.getAsLong(key)));
                    sql.append("'");
                    break;
                case PlaySoundsIm:
                case CustomizationOn:
                case MuteOn:
                case NotifyOn:
                    sql.append(column.getColumnName());
                    sql.append("=");
                    // Booleans become 1 or 0, which readSettings reads back with its non-zero
                    // test.
                    sql.append(values.getAsBoolean(key) ? 1 : 0);
                    break;
                default:
                    // Integer values are inlined into the SQL text. Only text columns use ?
                    // placeholders, so bindArgs grows in the same order the placeholders appear.
                    if (SettingColumn.isIntColumn(column)) {
                        sql.append(column.getColumnName());
                        sql.append("=");
                        sql.append(values.getAsInteger(key));
                    } else {
                        // path columns are stored encoded
                        String colValue = values.getAsString(key);
                        if (SettingColumn.isPathColumn(column)) {
                            colValue = DbUtils.encodeValue(colValue);
                        }
                        sql.append(column.getColumnName());
                        sql.append("=?");
                        bindArgs.add(String.valueOf(colValue));
                    }
            }
            sql.append(", ");
        }
        // Each SET item ends with ", ", so the last two characters are dropped, for example "SET
        // muteon=1, " becomes "SET muteon=1".
        if (sql.length() >= 2) {
            // delete the last comma and space
            sql.deleteCharAt(sql.length()-1);
            sql.deleteCharAt(sql.length()-1);
        }

        sql.append(" WHERE ");
        sql.append(SettingColumn.Username.getColumnName());
        sql.append("=?");
        // The username is bound after all SET arguments, matching where its placeholder appears in
        // the statement.
        bindArgs.add(String.valueOf(this.username));

        sql.append(" AND ");
        sql.append(SettingColumn.Type.getColumnName());
        sql.append("='");
        // Unlike findSettings, target is dereferenced with no null check, so a null target throws
        // a NullPointerException here.
        sql.append(target.ordinal());
        sql.append("'");

        // For Default, rows are matched by username and type alone, so every Default row of the
        // user is updated. Other targets also match the gid.
        if (target != MocaMessageUtils.NotificationTarget.Default) {
            sql.append(" AND ");
            sql.append(SettingColumn.RUsernameGid.getColumnName());
            sql.append("=?");
            bindArgs.add(String.valueOf(otherGid));
        }

        this.database.execSQL(sql.toString(), bindArgs.toArray());
    }

    /**
     * The table must exist before any other method runs, so this is meant to follow init and
     * precede every read or write. Switching users only changes which rows later calls see.
     */
    public synchronized void setUsername(String username) {
        // The table version is recorded and the table created if missing; settings of other
        // users stay.
        DbUtils.upgradeVersion(this.database, tableName, 1);
        this.username = username;
        this.database.execSQL(SqlStatements.NOTIFICATION_TABLE_SQL);
    }

    /**
     * Insert settings into the table.
     * Note: does not check if the settings with the provided key are empty.
     *
     * @param settings The settings to insert.
     * @return whether insertion was successful.
     */
    public synchronized boolean insert(final MocaMessageUtils.NotificationSettings settings) {

        // Keys here are column names, unlike update, which expects enum constant names.
        ContentValues values = new ContentValues();
        values.put(SettingColumn.Username.getColumnName(), username);
        // The ordinal is stored so that findSettings can match it by binding the same ordinal.
        values.put(SettingColumn.Type.getColumnName(), settings.targetType.ordinal());
        values.put(SettingColumn.RUsernameGid.getColumnName(), settings.sourceId);
        values.put(SettingColumn.ImFilePath.getColumnName(), DbUtils.encodeValue(settings.imFilePath));
        values.put(SettingColumn.CallFilePath.getColumnName(), DbUtils.encodeValue(settings.callFilePath));
        values.put(SettingColumn.GroupFilePath.getColumnName(), DbUtils.encodeValue(settings.groupFilePath));
        values.put(SettingColumn.ImVibrateLevel.getColumnName(), settings.imVibrateLevel);
        values.put(SettingColumn.ImPopup.getColumnName(), settings.imPopup);
        values.put(SettingColumn.ImNotificationColor.getColumnName(), settings.imNotificationColor);
        values.put(SettingColumn.GroupVibrateLevel.getColumnName(), settings.groupVibrateLevel);
        values.put(SettingColumn.GroupPopup.getColumnName(), settings.groupPopup);
        values.put(SettingColumn.GroupNotificationColor.getColumnName(), settings.groupNotificationColor);
        values.put(SettingColumn.CallVibrateLevel.getColumnName(), settings.callVibrateLevel);
        // Flags are put as booleans, and readSettings reads them back with getInt and a non-zero
        // test.
        values.put(SettingColumn.PlaySoundsIm.getColumnName(), settings.playSoundsIm);
        values.put(SettingColumn.CustomizationOn.getColumnName(), settings.customizationOn);
        values.put(SettingColumn.MuteOn.getColumnName(), settings.muteOn);
        values.put(SettingColumn.NotifyOn.getColumnName(), settings.notifyOn);
        values.put(SettingColumn.MuteType.getColumnName(), settings.muteType);
        // Written in the format that DbUtils.parseTimestamp reads back in readSettings.
        values.put(SettingColumn.MuteExpireAt.getColumnName(), DbUtils.formatTimestamp(settings.muteExpireAt));

        // insertOrThrow throws on an SQL error, so false is returned only when the call itself
        // returns -1.
        long insertionResult = this.database.insertOrThrow(tableName, "", values);
        return -1 != insertionResult;
    }

    /**
     * Clear a user's contact settings.
     *
     * @param otherRUsername The username whose settings are removed.
     */
    public synchronized void deleteUser(String otherRUsername) {
        // Removes the given username's rows for every target type and gid, and leaves the current
        // username unchanged.
        String sql = "DELETE FROM "
                + tableName
                + " WHERE "
                + SettingColumn.Username.getColumnName()
                + "=?";

        this.database.execSQL(sql, new Object[]{String.valueOf(otherRUsername)});
    }

}
