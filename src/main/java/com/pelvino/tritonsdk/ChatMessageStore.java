/*
 * Stores and reads status entries for one signed-in user in a single SQLCipher table, and builds
 * every SQL statement as a string with quoted literals. init creates one process-wide instance,
 * and getInstance fetches it. switchUser must run before queries, because reads, inserts and
 * updates use the username it sets, and that username starts empty. MessageColumn names the table
 * columns and marks which ones are DbUtils-encoded on write and decoded on read. insertItem and
 * updateItem write entries, while findBySid and findMuted turn cursor rows into MyStatusEntry
 * objects through readItems.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public final class ChatMessageStore {
    public static final String TAG = "j";
    /**
     * The shared store stays null until init runs, so getInstance returns null before then.
     */
    private static ChatMessageStore instance = null;

    private final SQLiteDatabase database;
    /**
     * Owner filter for reads, inserts and updates; it stays empty until switchUser sets it.
     */
    private String username = "";

    private static final String tableName = SqlStatements.MYSTATUS_TABLE_NAME;

    private ChatMessageStore(SQLiteDatabase database) {
        this.database = database;
    }

    public static ChatMessageStore getInstance() {
        return instance;
    }

    /**
     * Each constant maps to a column name through getName. updateItem expects ContentValues keys
     * that are the constant names, such as ViewCount rather than viewcount, because it resolves
     * them with valueOf.
     */
    public enum MessageColumn {
        Username("username"),
        Sid("sid"),
        rUsername("rusername"),
        Caption("caption"),
        Text("text"),
        Filepath("filepath"),
        Filename("filename"),
        Filesize("filesize"),
        Type("type"),
        Url("url"),
        Status("status"),
        Time("time"),
        Ttl("ttl"),
        ExpireAt("expireat"),
        IsViewed("isviewed"),
        MuteStartAt("mutestartat"),
        MuteEndAt("muteendat"),
        ViewCount("viewcount"),
        LikeCount("likecount"),
        DisLikeCount("dislikecount"),
        IsDeleted("isdeleted"),
        Extra1("extra1"),
        Extra2("extra2"),
        ;

       private final String name;
       public static boolean isEncrypted(MessageColumn columnName) { //是否需要加密
            return needsEncryption(columnName);
    	   }
    	   
       /**
        * Seven columns are stored encoded: the text and path ones, url and both extras. The rest,
        * including sid, rusername and ttl, are stored as plain escaped text or numbers.
        */
       private static boolean needsEncryption(MessageColumn columnName) {
            switch (columnName) {
                case Caption:
                case Text:
                case Filepath:
	            case Filename:
	            case Url:
                case Extra1:
                case Extra2:
	                return true;
	            default:
	                return false;
	        }
        }

        private MessageColumn(String _name) {
            name = _name;
        }

        public String getName() {
            return name;
        }
    }

	/**
	 * Turns every cursor row into an entry. It returns null, not an empty list, when the cursor is
	 * null or has no rows, and the caller keeps ownership of the cursor and closes it.
	 */
	private synchronized List<MocaMessageUtils.MyStatusEntry> readItems(final Cursor c) {
        List<MocaMessageUtils.MyStatusEntry> items = null;
        if (c == null || c.getCount() == 0) {
            return items;
        }
        if (!c.moveToFirst()) {
            return items;
        }

        items = new ArrayList<>();
        MocaMessageUtils.MyStatusEntry item = null;

        String str;
        int index = -1;
        MessageColumn columnName;
        do {
        	item = new MocaMessageUtils.MyStatusEntry();
	        MessageColumn[] columnNames = MessageColumn.values();
	        int i;
            // 23 equals the number of MessageColumn constants, so every constant is tried; a
            // column absent from the result set gives index -1 and is skipped.
            for (i = 0; i < 23; i++) {
                columnName = columnNames[i];
                index = c.getColumnIndex(columnName.getName());
                if (index == -1) {
                    continue;
                }
	            str = c.getString(index);
                // Encoded columns are decoded before the switch, so the entry fields receive plain
                // text.
                if (MessageColumn.isEncrypted(columnName))
                	str = DbUtils.decodeValue(str);
                
                // The column-to-field pairing mirrors insertItem: for example, caption fills
                // mediaUrl, filesize fills viewedAt and ttl fills sender, so both methods must
                // change together. Username has no case and is dropped.
                switch (columnName) {
                    case Sid:
                        item.ownerId = str;
                        break;
                    case rUsername:
                        item.statusMessage = str;
                        break;
                    case Caption:
                        item.mediaUrl = str;
                        break;
                    case Text:
                        item.mediaPath = str;
                        break;
                    case Filepath:
                    	item.caption = str;
                        break;
                    case Filename:
                    	item.thumbnailUrl = str;
                        break;
                    case Filesize:
                        item.viewedAt = TritonUtil.parseLong(str, -1L);
                        break;
                    case Type:
                    	item.setType(TritonUtil.parseInt(str, -1));
                        break;
                    case Url:
                        item.reference = str;
                        break;
                    case Status:
                    	item.setDirection(TritonUtil.parseInt(str, -1));
                        break;
                    case Time:
                        item.createdAt = DbUtils.parseTimestamp(str, -1L);
                        break;
                    case Ttl:
                    	item.sender = str;
                        break;
                    case ExpireAt:
                    	item.expiresAt = DbUtils.parseTimestamp(str, -1L);
                        break;
                    case IsViewed:
                    	// Only the stored text 1 counts as true; insertItem writes 1 or 0 for this
                    	// flag and for isdeleted.
                    	item.isRead = str.equalsIgnoreCase("1") ? true : false;
                        break;
                    case IsDeleted:
                    	item.isPrivate = str.equalsIgnoreCase("1") ? true : false;
                        break;
                    case MuteStartAt:
                    	item.updatedAt = DbUtils.parseTimestamp(str, -1L);
                        break;
                    case MuteEndAt:
                    	item.deletedAt = DbUtils.parseTimestamp(str, -1L);
                        break;
                    case ViewCount:
                    	item.viewCount = TritonUtil.parseInt(str, 0);
                        break;
                    case LikeCount:
                    	item.likeCount = TritonUtil.parseInt(str, 0);
                        break;
                    case DisLikeCount:
                    	item.commentCount = TritonUtil.parseInt(str, 0);
                        break;
                    case Extra1:
                    	item.locationName = str;
                        break;
                    case Extra2:
                    	item.locationId = str;
                        break;
                    default:
                        break;
                }
            }

            items.add(item);
        } while (c.moveToNext());

        return items;
    }

    /**
     * Only the first call creates the store; later calls keep the first database and ignore their
     * argument.
     */
    public static synchronized void init(SQLiteDatabase database) {
        if (instance == null) {
            instance = new ChatMessageStore(database);
        }
    }
    
    /**
     * Builds one UPDATE with an assignment per key for the row that has this sid and the current
     * username; an empty ContentValues does nothing.
     */
    public synchronized void updateItem(final ContentValues values, final String sid) {
        Set<String> keys = values.keySet();
        if (keys.size() == 0) {
            return;
        }

        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append(tableName).append(" SET ");
        MessageColumn columnName;
        for (String name : keys) {
            // valueOf throws IllegalArgumentException for a key that is not a constant name.
            columnName = MessageColumn.valueOf(name);
            String value = values.getAsString(name);
            switch (columnName) {
	            case Status:
	            case ViewCount:
	            case LikeCount:
	            case DisLikeCount:
	            	// Counter and status columns are written unquoted, from the parsed integer.
	            	sql.append(columnName.getName()).append("=");
                    sql.append(TritonUtil.parseInt(value, -1));
                    break;
                case IsViewed:
                case IsDeleted:
                	sql.append(columnName.getName()).append("=");
                    sql.append(TritonUtil.parseBool(value, false));
                    break;
                case Filesize:
                	sql.append(columnName.getName()).append("=");
                    sql.append(TritonUtil.parseLong(value, -1L));
                    break;
                case Time:
                case ExpireAt:
                case MuteStartAt:
                case MuteEndAt:
                    // Time columns read the value as a Long and store the formatted timestamp in
                    // quotes.
                    value = DbUtils.formatTimestamp(values.getAsLong(name));
                    sql.append(columnName.getName()).append("='").append(value).append("'");
                    break;
                default:
                	// Remaining columns are encoded when isEncrypted says so and then
                	// quote-escaped, so a Text value is stored in encoded form, while an rUsername
                	// value of it's becomes 'it''s'.
                	value = MessageColumn.isEncrypted(columnName)? DbUtils.encodeValue(value) : value;
                    sql.append(columnName.getName()).append("='").append(escapeSql(value)).append("'");
                    break;
            }

            sql.append(", ");
        }

        // Each assignment ends with a comma and a space, and the two deleteCharAt calls strip the
        // final pair, so SET status=2, becomes SET status=2.
        if (sql.length() >= 2) {
            sql.deleteCharAt(sql.length() - 1);
            sql.deleteCharAt(sql.length() - 1);
        }

        sql.append(" WHERE ").append(MessageColumn.Username.getName()).append("='").append(escapeSql(username)).append("' AND ").append(MessageColumn.Sid.getName()).append("='").append(escapeSql(sid)).append("'");
        database.execSQL(sql.toString());
    }
    
    public synchronized void switchUser(final String username) {
        // Runs DbUtils.upgradeVersion for the table with version 1 before the table statement
        // executes.
        DbUtils.upgradeVersion(database, tableName, 1);

        // From here on, every query and insert works on this user's rows.
        this.username = username;

        String sql = SqlStatements.MYSTATUS_TABLE_SQL;
        database.execSQL(sql);
    }

    /**
     * Inserts the entry for the current user; entries without sid or rusername are skipped.
     */
    public synchronized boolean insertItem(final MocaMessageUtils.MyStatusEntry item) {
        // ownerId fills sid and statusMessage fills rusername; a false return means no SQL ran.
        if (TextUtils.isEmpty(item.ownerId) || TextUtils.isEmpty(item.statusMessage)) {
            return false;
        }

        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ").append(tableName).append("(");
        // This column order must match the value order below, 23 columns in all.
        sql.append("username, sid, rusername, caption, text, filepath, filename, filesize, type, url, status, time, ttl, expireat, ");
       	sql.append("isviewed, mutestartat, muteendat, viewcount, likecount, dislikecount, isdeleted, extra1, extra2");
        sql.append(")");

        sql.append(" values(");
        sql.append("'").append(escapeSql(username)).append("', ");
        sql.append("'").append(escapeSql(item.ownerId)).append("', ");
        sql.append("'").append(escapeSql(item.statusMessage)).append("', ");
        sql.append("'").append(DbUtils.encodeValue(item.mediaUrl)).append("', ");
        sql.append("'").append(DbUtils.encodeValue(item.mediaPath)).append("', ");
        sql.append("'").append(DbUtils.encodeValue(item.caption)).append("', ");
        sql.append("'").append(DbUtils.encodeValue(item.thumbnailUrl)).append("', ");
        sql.append("'").append(item.viewedAt).append("', ");
        // type and direction are stored as enum ordinals, so reordering those enums changes how
        // stored rows read back through setType and setDirection.
        sql.append("'").append(item.type.ordinal()).append("', ");
        sql.append("'").append(DbUtils.encodeValue(item.reference)).append("', ");
        sql.append("'").append(item.direction.ordinal()).append("', ");
        sql.append("'").append(DbUtils.formatTimestamp(item.createdAt)).append("', ");
        sql.append("'").append(escapeSql(item.sender)).append("', ");
        // Optional timestamps go through formatTimestampOrDefault with an empty-string default,
        // while createdAt always goes through formatTimestamp.
        sql.append("'").append(DbUtils.formatTimestampOrDefault(item.expiresAt, "")).append("', ");
        sql.append("'").append(item.isRead ? 1 : 0).append("', ");
        sql.append("'").append(DbUtils.formatTimestampOrDefault(item.updatedAt, "")).append("', ");
        sql.append("'").append(DbUtils.formatTimestampOrDefault(item.deletedAt, "")).append("', ");
        sql.append("'").append(item.viewCount).append("', ");
        sql.append("'").append(item.likeCount).append("', ");
        sql.append("'").append(item.commentCount).append("', ");
        sql.append("'").append(item.isPrivate ? 1 : 0).append("', ");
        sql.append("'").append(DbUtils.encodeValue(item.locationName)).append("', ");
        sql.append("'").append(DbUtils.encodeValue(item.locationId)).append("' ");
        sql.append(")");

        database.execSQL(sql.toString());
        return true;
    }

    /**
     * Returns the first matching row for the current user, or null for an empty sid or when
     * nothing matches.
     */
    public synchronized MocaMessageUtils.MyStatusEntry findBySid(String sid) {
        if (TextUtils.isEmpty(sid)) {
            return null;
        }
        String sql = "SELECT * FROM " + tableName
                + " WHERE " +  MessageColumn.Username.getName() + "='" + escapeSql(username) + "' AND "
                + MessageColumn.Sid.getName() + " ='" + escapeSql(sid) + "'";

        Cursor c = database.rawQuery(sql, null);
        List<MocaMessageUtils.MyStatusEntry> items = readItems(c);

	    // The cursor is closed after readItems has copied every row, so the returned entries
	    // outlive it.
	    CallRegistry.closeCursor(c);
        if (items == null || items.size() == 0) {
            return null;
        }

        return items.get(0);
    }
    
    /**
     * The LIKE pattern matches sids that start with mute followed by at least one more character,
     * since _ matches any single character. It returns null when nothing matches.
     */
    public synchronized List<MocaMessageUtils.MyStatusEntry> findMuted() {
        String sql = "SELECT * FROM " + tableName + " WHERE "
                + MessageColumn.Username.getName() + "='" + escapeSql(username) + "' AND " 
                + MessageColumn.Sid.getName() + " LIKE 'mute_%'";

        Cursor c = database.rawQuery(sql, null);
        List<MocaMessageUtils.MyStatusEntry> items = readItems(c);

        CallRegistry.closeCursor(c);
        return items;
    }
    
    public synchronized void deleteBySid(String sid) {
        // There is no username filter, so rows with this sid are removed for every user.
        String sql = "DELETE FROM " + tableName + " WHERE " + MessageColumn.Sid.getName() + "='" + escapeSql(sid) + "'";
        database.execSQL(sql);
    }
    
    public synchronized void deleteByUsername(String username) {
        // Uses the parameter, which shadows the field, so rows of any user can be removed, not
        // only those of the current one.
        String sql = "DELETE FROM " + tableName + " WHERE " + MessageColumn.Username.getName() + "='" + escapeSql(username) + "'";
        database.execSQL(sql);
    }

    // Doubles single quotes so the value can sit inside a quoted SQL literal.
    private static String escapeSql(String value) {
        // A null value becomes the four-letter text null, and it's becomes it''s.
        return String.valueOf(value).replace("'", "''");
    }
}
