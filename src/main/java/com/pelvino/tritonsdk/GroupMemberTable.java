/*
 * Stores and queries group membership rows in one table of the encrypted database, one row per
 * member of a group, each tagged with the local user who owns it. A single shared instance is
 * built by init around the database handle; setUser then creates the table if needed and records
 * currentUser, the owner name used in queries. Most reads, updates and deletes add a username=?
 * clause only while filterByUser is true, and updateMultiUserFlag sets that flag from how many
 * distinct owners the table holds. Rows are turned into GroupRecord objects by readMembers, which
 * decodes the display name that insertMember and updateMember encode.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import com.pelvino.tritonsdk.MocaMessageUtils.GroupRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * This is a group member table that stores information about members in a group.<br>
 * A references to this instance can be obtained at any time.<br>
 */
public final class GroupMemberTable {

    /**
     * The constant TAG.
     */
    public static final String TAG = "e";

    /**
     * Table name comes from the shared SQL definitions, so the create statement run in setUser and
     * every query here address the same table.
     */
    private static final String TABLE_NAME = SqlStatements.GROUP_CONTACT_TABLE_NAME;
    /**
     * Stays null until init is first called, so getInstance returns null before that.
     */
    private static GroupMemberTable instance = null;
    private final SQLiteDatabase database;
    /**
     * Owner value written into the username column on insert and bound as the last argument of
     * filtered queries; empty until setUser runs, so filtered calls before then match only rows
     * with an empty owner.
     */
    private String currentUser = "";
    /**
     * Starts true, so queries filter by owner until updateMultiUserFlag finds only a single owner
     * in the table.
     */
    private boolean filterByUser = true;

    private GroupMemberTable(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */

    public static GroupMemberTable getInstance() {
        // Not synchronized and performs no creation; callers must have called init first or they
        // get null.
        return instance;
    }

    /**
     * Init.
     *
     * @param database the database
     */
    public static synchronized void init(SQLiteDatabase database) {
        // Only the first call creates the instance; later calls, even with a different database
        // handle, keep the handle given the first time.
        if (instance == null) {
            instance = new GroupMemberTable(database);
        }
    }

    /**
     * Set user.
     *
     * @param username the user's name
     */
    public synchronized void setUser(String username) {
        // Records the table version and creates the table if needed before the instance is used
        // for the new user.
        DbUtils.upgradeVersion(database, TABLE_NAME, 1);
        // Set after the version step and before the create statement, so every later call binds
        // this owner.
        currentUser = username;

        database.execSQL(SqlStatements.GROUP_CONTACT_TABLE_SQL);
    }
    /**
     * Reads the member records from a cursor.
     *
     */
    private synchronized List<GroupRecord> readMembers(Cursor cursor) {
        // A null cursor or one with no rows yields an empty list rather than null, which getMember
        // relies on when it checks size.
        ArrayList<GroupRecord> result = new ArrayList<GroupRecord>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                GroupRecord record = new GroupRecord();

                // Every enum column is looked up by name, so a SELECT of only some columns still
                // works; absent columns leave the record's defaults in place.
                for (MemberColumn column : MemberColumn.values()) {
                    int i = cursor.getColumnIndex(MemberColumn.getColumnName(column));
                    if (i == -1) {
                        continue; // cursor select query prob not selected this columnName
                    }

                    switch (column) {
                        case GId:
                            record.groupId = cursor.getString(i);
                            break;

                        case RUsername:
                            record.groupName = cursor.getString(i);
                            break;

                        case RDisplayName: {	//decode here before setting the value so the value can stand alone for anybody's else use
                            record.ownerId = cursor.getString(i);
                            record.ownerId = DbUtils.decodeValue(record.ownerId);
                            break;
                        }

                        case Role:
                            record.role = cursor.getInt(i);
                            break;

                        case TransactionId:
                            record.name = cursor.getString(i);
                            break;

                        case HistoryOn:
                            // The stored flag is read as true only for the value 1, matching the 1
                            // or 0 that insertMember, updateMember and setHistoryOn write.
                            record.isDeleted = (cursor.getInt(i) == 1);
                            break;

                        case State:
                            record.state = cursor.getInt(i);
                            break;

                        default:
                            break;
                    }
                }

                // One record is added per cursor row, in the order the query returned them.
                result.add(record);
            } while (cursor.moveToNext());
        }

        return result;

    }

    /** Updates member info */
    public synchronized void updateMember(ContentValues cv, String gid, String rusername) {
        // An empty ContentValues would produce an UPDATE with no SET items, so the method returns
        // without touching the database, as it does when either key is empty.
        if (cv == null || cv.size() == 0 || TextUtils.isEmpty(gid) || TextUtils.isEmpty(rusername)) {
            return;
        }
        Set<String> set = cv.keySet();

        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ");
        sql.append(TABLE_NAME);
        sql.append(" SET ");

        Iterator<String> iterator = set.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();

            // Keys must be the enum constant names, such as "Role" or "RDisplayName", not the
            // column names; valueOf throws IllegalArgumentException for any other key.
            MemberColumn column = MemberColumn.valueOf(key);
            switch (column) {
                case Role:
                case State:
                    sql.append(MemberColumn.getColumnName(column));
                    sql.append("=");
                    // Integer columns are written unquoted into the SQL text, for example role=2.
                    sql.append(cv.getAsInteger(key));
                    break;
                case HistoryOn:
                    sql.append(MemberColumn.getColumnName(column));
                    sql.append("=");
                    // The boolean is written as 1 or 0 so reads through readMembers compare it
                    // with 1.
                    boolean val = cv.getAsBoolean(key);
                    sql.append(val ? 1 : 0);
                    break;

                default: {
                    String value = cv.getAsString(key);
                    // Only the display name is encoded, the same way insertMember stores it, so
                    // readMembers can decode either source.
                    if (MemberColumn.isEncrypted(column)) {
                        value = DbUtils.encodeValue(value);
                    }
                    // escape quotes inside the SQL string literal
                    if (value != null) {
                        // Doubling each quote keeps the literal intact, for example O'Brien
                        // becomes O''Brien inside rusername='O''Brien'.
                        value = value.replace("'", "''");
                    }
                    sql.append(MemberColumn.getColumnName(column));
                    sql.append("='");
                    sql.append(value);
                    sql.append("'");
                    break;
                }
            }

            sql.append(", ");
        }

        // remove the trailing ", "
        if (sql.length() >= 2) {
            // Each SET item is followed by ", ", so the last two characters removed are always
            // that separator. With Role=2 and State=1 the text becomes UPDATE table SET role=2,
            // state=1 before the WHERE part is added.
            sql.deleteCharAt(sql.length() -1);
            sql.deleteCharAt(sql.length() -1);
        }

        sql.append(" WHERE ");
        sql.append(MemberColumn.getColumnName(MemberColumn.GId));
        sql.append("=? AND ");
        sql.append(MemberColumn.getColumnName(MemberColumn.RUsername));
        sql.append("=?");

        if (filterByUser) {
            sql.append(" AND ");
            sql.append(MemberColumn.getColumnName(MemberColumn.Username));
            sql.append("=?");
        }

        // The argument array must match the placeholders: three when the owner clause was added,
        // two otherwise.
        String[] params = filterByUser ? new String[] { gid, rusername, currentUser }
                : new String[] { gid, rusername };
        database.execSQL(sql.toString(), params);
    }

    /**
     * Insert member row.
     *
     * @param record the record
     * @return true, if the row was inserted
     */
    public synchronized boolean insertMember(GroupRecord record) {
        // fall back to the remote username as display name
        if (TextUtils.isEmpty(record.ownerId))
            record.ownerId = record.groupName;

        // The username column is taken from currentUser, not from the record, so the row belongs
        // to whichever user setUser last set.
        ContentValues cv = new ContentValues();
        cv.put(MemberColumn.getColumnName(MemberColumn.Username), currentUser);
        cv.put(MemberColumn.getColumnName(MemberColumn.GId), record.groupId);
        cv.put(MemberColumn.getColumnName(MemberColumn.RUsername), record.groupName);
        // The display name is stored encoded; when it was empty the remote username assigned just
        // above is what gets encoded.
        String encoded = DbUtils.encodeValue(record.ownerId);
        cv.put(MemberColumn.getColumnName(MemberColumn.RDisplayName), encoded);
        cv.put(MemberColumn.getColumnName(MemberColumn.Role), record.role);
        cv.put(MemberColumn.getColumnName(MemberColumn.HistoryOn), record.isDeleted ? 1 : 0);
        cv.put(MemberColumn.getColumnName(MemberColumn.State), record.state);
        cv.put(MemberColumn.getColumnName(MemberColumn.TransactionId), record.name);

        // insertOrThrow reports a failed insert as a SQLException rather than only through the
        // return value, so callers must handle both.
        long result = database.insertOrThrow(TABLE_NAME, "", cv);
        return (result != -1);
    }

    /**
     * Delete member.
     *
     * @param groupId  the group id
     * @param remoteUsername the remote username
     * @return true of the deletion was successful, false otherwise
     */
    public synchronized boolean deleteMember(String groupId, String remoteUsername) {
        // Empty keys return false without a query, the same value as when no row matched.
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(remoteUsername)) return false;
        boolean result = false;

        String whereClause = MemberColumn.getColumnName(MemberColumn.GId) + "=? AND "
                + MemberColumn.getColumnName(MemberColumn.RUsername) + "=?";
        if (filterByUser) {
            whereClause += " AND " + MemberColumn.getColumnName(MemberColumn.Username) + "=?";
        }

        String[] whereArgs = filterByUser ? new String[] { groupId, remoteUsername, currentUser }
                : new String[] { groupId, remoteUsername };
        // Success means at least one row matched; without the owner filter, matching rows of every
        // owner are removed.
        int rowsDeleted = database.delete(TABLE_NAME, whereClause, whereArgs);
        result = (rowsDeleted > 0);
        return result;
    }

    /**
     * Set history on.
     *
     * @param groupId  the group id
     * @param rusername the rusername
     */
    public synchronized void setHistoryOn(String groupId, String rusername) {
        StringBuilder sql = new StringBuilder();
        // Only the history flag is changed; every other column of the matching member stays as it
        // was.
        sql.append("UPDATE " + TABLE_NAME + " SET ");
        // designate this member as: chat history available
        sql.append(MemberColumn.getColumnName(MemberColumn.HistoryOn));
        sql.append("=1");
        sql.append(" WHERE ");
        sql.append(MemberColumn.getColumnName(MemberColumn.GId));
        sql.append("=? AND ");
        sql.append(MemberColumn.getColumnName(MemberColumn.RUsername));
        sql.append("=?");

        if (filterByUser) {
            sql.append(" AND ");
            sql.append(MemberColumn.getColumnName(MemberColumn.Username));
            sql.append("=?");
        }

        String[] params = filterByUser ? new String[] { groupId, rusername, currentUser }
                : new String[] { groupId, rusername };
        database.execSQL(sql.toString(), params);
    }

    /**
     * Gets members by transaction id.
     *
     * @param groupId the group id
     * @param transactionId the transaction id
     * @return the members
     */
    public synchronized List<GroupRecord> getMembersByTransaction(String groupId, String transactionId) {
        StringBuilder sql = new StringBuilder();
        // Selects every column so readMembers can fill all record fields from each matching row.
        sql.append("SELECT * FROM " + TABLE_NAME + " WHERE ");
        sql.append(MemberColumn.getColumnName(MemberColumn.GId));
        sql.append("=? AND ");
        sql.append(MemberColumn.getColumnName(MemberColumn.TransactionId));
        sql.append("=?");

        if (filterByUser) {
            sql.append(" AND ");
            sql.append(MemberColumn.getColumnName(MemberColumn.Username));
            sql.append("=?");
        }

        String[] params = filterByUser ? new String[] { groupId, transactionId, currentUser }
                : new String[] { groupId, transactionId };
        // The cursor is read fully into a list and closed here, so callers never hold an open
        // cursor.
        Cursor cursor = database.rawQuery(sql.toString(), params);
        List<GroupRecord> result = readMembers(cursor);
        CallRegistry.closeCursor(cursor);
        return result;
    }

    /**
     * Delete group.
     * @param groupId the group id
     */
    public synchronized void deleteGroup(String groupId) {
        // The owner clause is appended inline, so with filtering on the WHERE text is gid=? AND
        // username=? and the array below carries two values.
        String whereClause = MemberColumn.getColumnName(MemberColumn.GId) + "=?"
                + (filterByUser ? (" AND " + MemberColumn.getColumnName(MemberColumn.Username) + "=?") : "");

        String[] whereArgs = filterByUser ? new String[] { groupId, currentUser }
                : new String[] { groupId };
        database.delete(TABLE_NAME, whereClause, whereArgs);
    }

    /**
     * Gets member.
     *
     * @param groupId  the group id
     * @param remoteUsername the remote username
     * @return the member
     */
    public synchronized GroupRecord getMember(String groupId, String remoteUsername) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM " + TABLE_NAME + " WHERE ");
        sql.append(MemberColumn.getColumnName(MemberColumn.GId));
        sql.append("=? AND ");
        sql.append(MemberColumn.getColumnName(MemberColumn.RUsername));
        sql.append("=?");

        if (filterByUser) {
            sql.append(" AND ");
            sql.append(MemberColumn.getColumnName(MemberColumn.Username));
            sql.append("=?");
        }

        // At most one row is read even when duplicate member rows exist.
        sql.append(" LIMIT 1");

        String[] params = filterByUser ? new String[] { groupId, remoteUsername, currentUser }
                : new String[] { groupId, remoteUsername };
        Cursor cursor = database.rawQuery(sql.toString(), params);
        List<GroupRecord> members = readMembers(cursor);
        CallRegistry.closeCursor(cursor);
        // Null means no matching member; otherwise the first returned row is used.
        return members.size() == 0 ? null : members.get(0);
    }

    /**
     * Gets the remote usernames of the group's members.
     *
     * @param groupId the group id
     * @return the list of remote usernames
     */
    public synchronized List<String> getRemoteUsernames(String groupId) {
        StringBuilder sql = new StringBuilder();
        // Only the rusername column is selected, so index 0 of each row is that value.
        sql.append("SELECT rusername FROM " + TABLE_NAME + " WHERE ");
        sql.append(MemberColumn.getColumnName(MemberColumn.GId));
        sql.append("=?");
        if (filterByUser) {
            sql.append(" AND ");
            sql.append(MemberColumn.getColumnName(MemberColumn.Username));
            sql.append("=?");
        }

        String[] params = filterByUser ? new String[] { groupId, currentUser } : new String[] { groupId };
        Cursor cursor = database.rawQuery(sql.toString(), params);
        List<String> result = new ArrayList<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String rusername = cursor.getString(0);
                    result.add(rusername);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return result;
    }

    /**
     * List of group members whose chat history is on.
     */
    public synchronized List<String> getHistoryUsernames(String groupId) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT rusername FROM " + TABLE_NAME + " WHERE ");
        sql.append(MemberColumn.getColumnName(MemberColumn.GId));
        sql.append("=? AND ");
        sql.append(MemberColumn.getColumnName(MemberColumn.HistoryOn));
        sql.append("=1");

        if (filterByUser) {
            sql.append(" AND ");
            sql.append(MemberColumn.getColumnName(MemberColumn.Username));
            sql.append("=?");
        }

        // The history condition is written as a literal 1, so only group and owner are bound as
        // arguments.
        String[] params = filterByUser ? new String[] { groupId, currentUser } : new String[] { groupId };
        Cursor cursor = database.rawQuery(sql.toString(), params);
        List<String> usernames = new ArrayList<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    usernames.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            // Closed inside the null check, so a null cursor still yields an empty list.
            CallRegistry.closeCursor(cursor);
        }
        return usernames;
    }

    /**
     * Gets members.
     *
     * @param groupId the group id
     * @return the members
     */
    public synchronized List<GroupRecord> getMembers(String groupId) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM " + TABLE_NAME + " WHERE ");
        sql.append(MemberColumn.getColumnName(MemberColumn.GId));
        sql.append("=?");

        if (filterByUser) {
            sql.append(" AND ");
            sql.append(MemberColumn.getColumnName(MemberColumn.Username));
            sql.append("=?");
        }

        String[] params = filterByUser ? new String[] { groupId, currentUser }
                : new String[] { groupId };
        Cursor cursor = database.rawQuery(sql.toString(), params);

        List<GroupRecord> members = readMembers(cursor);
        CallRegistry.closeCursor(cursor);
        return members;
    }

    /**
     * Does this group have an owner or moderator member
     *
     * @param groupId the group id
     * @param checkModerator whether a moderator also counts
     * @return true, if such a member was found
     */
    public synchronized boolean hasRole(String groupId, boolean checkModerator) {
        // Reuses the owner filter of getMembers, so only this user's rows are examined.
        List<GroupRecord> members = getMembers(groupId);
        if (members.size() == 0) {
            return false;
        }
        for (GroupRecord record : members) {
            // groupName holds the rusername column here, so the check looks for the local user's
            // own membership row.
            if (MocaImpl.isSelf(record.groupName)) {
                int role = record.role;
                // Role 0 always counts; role 1 counts only when checkModerator is true. A self row
                // with role 2 never matches, so the loop continues and ends with false.
                if (role == 0) { // owner
                    return true;
                }
                else if (checkModerator && role == 1) { // moderator
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gets group ids for user.
     *
     * @param remoteUsername the remote username
     * @return the group ids for user
     */
    public synchronized List<String> getGroupIdsForUser(String remoteUsername) {
        StringBuilder sql = new StringBuilder();
        // Selects gid values for every group in which the given remote username is a member.
        sql.append("SELECT gid FROM " + TABLE_NAME + " WHERE ");
        sql.append(MemberColumn.getColumnName(MemberColumn.RUsername));
        sql.append("=?");

        if (filterByUser) {
            sql.append(" AND ");
            sql.append(MemberColumn.getColumnName(MemberColumn.Username));
            sql.append("=?");
        }

        String[] params = filterByUser ? new String[] { remoteUsername, currentUser }
                : new String[] { remoteUsername };
        Cursor cursor = database.rawQuery(sql.toString(), params);
        List<String> result = new ArrayList<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String gid = cursor.getString(0);
                    result.add(gid);
                } while (cursor.moveToNext());
            }
            CallRegistry.closeCursor(cursor);
        }
        return result;
    }

    /**
     * Called by CallRegistry:deleteUserData in order to delete user data
     * Delete user.
     *
     * @param remoteUsername the remote username
     */
    public synchronized void deleteUser(String remoteUsername) {
        // Matches on the owner column and ignores filterByUser, so every row stored under that
        // name is removed.
        String whereClause = MemberColumn.getColumnName(MemberColumn.Username) + "=?";
        String[] whereArgs = new String[] { remoteUsername };
        database.delete(TABLE_NAME, whereClause, whereArgs);
    }

    /**
     * Update multi user flag.
     *
     * @param username the username
     */
    public synchronized void updateMultiUserFlag(String username) {
        // Reads each distinct owner name stored in the table to decide whether owner filtering is
        // needed.
        Cursor cursor = database.rawQuery("SELECT DISTINCT " + MemberColumn.Username.getName()
                + " FROM " + TABLE_NAME, null);

        List<String> usernames = new ArrayList<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(0);
                    usernames.add(name);
                } while (cursor.moveToNext());
            }

            cursor.close();

            // The new user is counted even before any of its rows exist, so switching to a second
            // user turns filtering on.
            if (!usernames.contains(username)) {
                usernames.add(username);
            }

            // With rows only for alice and username alice the list has one name and filtering
            // turns off; with username bob it has two and filtering stays on. A null cursor leaves
            // the flag unchanged.
            filterByUser = usernames.size() > 1;
        }
    }

    /**
     * Type of information that is written in the table
     */
    public enum MemberColumn {
        /**
         * Constant names are the keys updateMember expects in ContentValues; the string argument
         * is the actual column name in SQL.
         */
        Username("username"),
        GId("gid"),
        RUsername("rusername"),
        RDisplayName("rdisplayname"),
        Role("role"),
        HistoryOn("historyon"),
        State("state"),
        TransactionId("tid");
        private final String name;

        MemberColumn(String columnName) {
            this.name = columnName;
        }

        private String getName() {
            return this.name;
        }

        /**
         * Gets column name.
         *
         * @param column the column of this enum
         * @return the column name
         */
        public static String getColumnName(MemberColumn column) {
            return column.getName();
        }

        /**
         * Checks if is encrypted.
         *
         * @param column the column
         * @return true, if is encrypted
         */
        public static boolean isEncrypted(MemberColumn column) {
            // True only for RDisplayName; this is the one column encoded on write and decoded in
            // readMembers.
            return isDisplayName(column);
        }

        private static boolean isDisplayName(MemberColumn column) {
            return column == RDisplayName;
        }
    }
}
