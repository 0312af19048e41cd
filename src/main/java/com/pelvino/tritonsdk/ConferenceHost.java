/*
 * Keeps a cache of recent instant messages in one table of an SQLCipher database and hands rows
 * back as ImMessage objects. One shared instance is made by init and read through getInstance.
 * setUsername prepares the table and sets the owner stamped on new rows. Rows come in through
 * syncMessages, which calls insertRecord once per message, and through saveAndTrim, which also
 * cuts each conversation down to the newest getCacheLimit rows. Reads go through
 * loadRecentRecords, getRecord and the count methods, and rows become objects in readRows. Most
 * queries add a username clause only while filterByUsername is set, and updateFilterFlag sets it;
 * setStopped lets a running loadRecentRecords give up between steps.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import com.pelvino.tritonsdk.MocaMessageUtils.ImMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Most methods that touch the database are synchronized on the instance, so queries and writes
 * from different threads run one at a time; getImIdsByConversation, setStopped and
 * getLastUpdateTime are not synchronized.
 */
public final class ConferenceHost {
    /**
     * Used as the prefix of the tag that readRows passes to MocaMessageUtils.prepareMessage.
     */
    public static final String TAG = "o";
    private static final String tableName = SqlStatements.RECENT_IM_TABLE_NAME;
    /**
     * Static and filled on the first isSpecialMessage call, so every later call reuses the same
     * prefixes built from the client id at that moment.
     */
    private static final List<String> blockedPrefixes = new ArrayList<>();
    private static ConferenceHost instance;
    private final SQLiteDatabase database;
    /**
     * Read between the steps of loadRecentRecords and getConversationIds; setStopped writes it
     * without taking the lock, so a running load can see the change and stop early.
     */
    private boolean stopped;
    /**
     * Empty until setUsername runs; insertRecord stamps it on every row, and filtered queries bind
     * it as the username value.
     */
    private String username = "";
    /**
     * Stays -1 until the first recorded write; deleteByImIds, the insert in saveAndTrim,
     * replaceText, deleteWhere and syncMessages (only when it inserts at least one row) set it to
     * the current epoch milliseconds.
     */
    private long lastUpdateTime = -1;
    /**
     * Starts true, so queries match on username until updateFilterFlag finds that only one user's
     * rows exist.
     */
    private boolean filterByUsername = true;
    private final List<String> pendingGroupIds;
    private final List<String> pendingPrivateIds;
    /**
     * A row counts as one-to-one when its gid is NULL or empty; groupCondition is the exact
     * opposite, and together they split every row into one of the two sets.
     */
    private final String p2pCondition = "(gid IS NULL OR gid = '')";
    private final String groupCondition = "(gid IS NOT NULL AND gid != '')";

    private ConferenceHost(SQLiteDatabase db) {
        this.stopped = false;
        this.pendingGroupIds = new ArrayList<>();
        this.pendingPrivateIds = new ArrayList<>();
        this.database = db;
    }

    /**
     * Number of rows saveAndTrim keeps for each conversation, newest first.
     */
    public static int getCacheLimit() {
        return 10;
    }

    /**
     * Steps the cursor from its first row, fills one ImMessage per row from every Column the
     * cursor holds, and may drop rows by the text test on cType. Only the cursor and cType change
     * the result. A null or empty cursor gives an empty list. The cursor is left open, so callers
     * close it.
     */
    private synchronized List<ImMessage> readRows(String tag, Cursor cursor,
                                                      String cType, int rowVersion,
                                                      List<String> excludeIds) {
        ArrayList<ImMessage> results = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            // A null lowerType turns off the whole text test below, so getRecord, which passes
            // null, gets every row.
            String lowerType = TextUtils.isEmpty(cType) ? null
                    : cType.toLowerCase(Locale.getDefault());

            ArrayList<String> collectedIds = new ArrayList<>();

            do {
                ImMessage entry = new ImMessage();
                for (Column col : Column.values()) {
                    // getColumnIndex returns -1 for a column the query did not select; that field
                    // then keeps the default set by the ImMessage constructor.
                    int colIndex = cursor.getColumnIndex(Column.columnNameOf(col));
                    if (colIndex != -1) {
                        String val = cursor.getString(colIndex);
                        switch (col) {
                            case ImId:
                                entry.imId = val;
                                break;
                            // The owner column is read but not copied into the entry.
                            case Username:
                                break;
                            case GId:
                                entry.gid = val;
                                break;
                            case IsReceived:
                                entry.isReceived = cursor.getInt(colIndex) != 0;
                                break;
                            case RUsername:
                                entry.mobileno = val;
                                break;
                            case IsCompressed:
                                entry.isCompressed = cursor.getInt(colIndex) != 0;
                                break;
                            case Message:
                                // Reverses DbUtils.encodeValue, which insertRecord applies before
                                // storing.
                                entry.message = DbUtils.decodeValue(val);
                                break;
                            case Type:
                                entry.setType(cursor.getInt(colIndex));
                                break;
                            case Time:
                                // An empty or unparsable time becomes -1; the same fallback is
                                // used for lastEditTime, readTime and expireAt.
                                entry.time = DbUtils.parseTimestamp(val, -1);
                                break;
                            case IsEdited:
                                entry.isEdited = cursor.getInt(colIndex) != 0;
                                break;
                            case LastEditTime:
                                entry.lastEditTime = DbUtils.parseTimestamp(val, -1);
                                break;
                            case LocalStatus:
                                // The true flag makes setStatus set the local status from the
                                // stored ordinal; the Status case below passes false for the other
                                // status.
                                entry.setStatus(true, cursor.getInt(colIndex));
                                break;
                            case ReadTime:
                                entry.readTime = DbUtils.parseTimestamp(val, -1);
                                break;
                            case Status:
                                entry.setStatus(false, cursor.getInt(colIndex));
                                break;
                            case IsStarred:
                                entry.isStarred = cursor.getInt(colIndex) != 0;
                                break;
                            case IsDeleted:
                                // The stored isdeleted flag fills isHidden; insertRecord always
                                // writes 0 here.
                                entry.isHidden = cursor.getInt(colIndex) != 0;
                                break;
                            case Mark4Delete:
                                entry.isMarkedDeleted = cursor.getInt(colIndex) != 0;
                                break;
                            case ReviewStatus:
                                entry.setReviewStatus(cursor.getInt(colIndex));
                                break;
                            case ReviewBy:
                                entry.reviewBy = val;
                                break;
                            case TrackId:
                                entry.trackId = val;
                                break;
                            case Ttl:
                                entry.ttl = val;
                                break;
                            case ExpireAt:
                                entry.expireAt = DbUtils.parseTimestamp(val, -1);
                                break;
                            default:
                                break;
                        }
                    }
                }

                // With a search term, media rows are dropped, and a text row stays only if it is
                // special or its lower-cased message contains the term. Example: cType "Hi" gives
                // "hi", so "Oh hi there" stays and "Bye" is dropped.
                if (!TextUtils.isEmpty(lowerType)) {
                    if (entry.isMediaType()) {
                        continue;
                    }
                    if (entry.isCompressed) {
                        // Compressed rows go through MocaMessageUtils.prepareMessage before the text
                        // test. The test below then reads the compressed flag again, so a row that
                        // is still compressed afterwards is kept without any match.
                        MocaMessageUtils.prepareMessage(TAG + "=>getRows", true, entry);
                    }
                    if (!entry.isCompressed &&
                            !isSpecialMessage(entry.message) &&
                            !entry.message.toLowerCase(Locale.getDefault()).contains(lowerType)) {
                        continue;
                    }
                }

                collectedIds.add(entry.imId);
                results.add(entry);
            } while (cursor.moveToNext());
            return results;
        }
        return results;
    }

    /**
     * Only whether cType is empty matters, not its value: any non-empty cType limits the SQL to
     * Text rows, and readRows then filters by the term. With a bind list, the Text ordinal is
     * bound as "type=?". With a null list, it is written inline as a quoted literal.
     */
    private void appendTypeFilter(String cType, StringBuilder query,
                                       List<String> bindArgs) {
        if (!TextUtils.isEmpty(cType)) {
            query.append(" AND ");
            query.append(Column.columnNameOf(Column.Type));
            if (bindArgs != null) {
                query.append("=?");
                bindArgs.add(String.valueOf(MOCA_IM_TYPE.Text.ordinal()));
            } else {
                query.append("='");
                query.append(MOCA_IM_TYPE.Text.ordinal());
                query.append("'");
            }
        }
    }

    /**
     * Builds one placeholder per id, so three ids give "imid IN (?, ?, ?)", and binds the ids in
     * order. It matches on imid alone. An empty list returns before any SQL and leaves
     * lastUpdateTime unchanged.
     */
    private synchronized void deleteByImIds(List<String> ids) {
        if (ids.size() == 0) {
            return;
        }
        StringBuilder clause = new StringBuilder();
        for (int i = 0; i < ids.size(); ++i) {
            if (clause.length() != 0) {
                clause.append(", ");
            }
            clause.append("?");
        }
        String sql = String.format(
                "DELETE FROM " + tableName + " WHERE " +
                        Column.columnNameOf(Column.ImId) + " IN (%s);",
                clause.toString());
        database.execSQL(sql, ids.toArray());
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Only the first call creates the instance; later calls keep the first database and ignore
     * their argument.
     */
    public static synchronized void init(SQLiteDatabase db) {
        if (instance == null) {
            instance = new ConferenceHost(db);
        }
    }

    /**
     * Writes one message row owned by the current username. Returns false if the imid already
     * exists (checked through existsImId, so it depends on filterByUsername) or if the insert
     * throws. Returns true only when SQLite gives back a row id.
     */
    private synchronized boolean insertRecord(ImMessage entry) {
        try {
            if (existsImId(entry.imId)) {
                return false;
            }
            // Null gid, mobileno and ttl become empty strings, so the stored row matches
            // p2pCondition's gid = '' test and the equality lookups on rusername.
            if (entry.mobileno == null) {
                entry.mobileno = "";
            }
            if (entry.gid == null) {
                entry.gid = "";
            }
            if (entry.ttl == null) {
                entry.ttl = "";
            }
            ContentValues cv = new ContentValues();
            cv.put(Column.columnNameOf(Column.ImId), entry.imId);
            cv.put(Column.columnNameOf(Column.Username), this.username);
            cv.put(Column.columnNameOf(Column.GId), entry.gid);
            cv.put(Column.columnNameOf(Column.IsReceived), entry.isReceived ? 1 : 0);
            cv.put(Column.columnNameOf(Column.RUsername), entry.mobileno);
            cv.put(Column.columnNameOf(Column.IsCompressed), entry.isCompressed);
            cv.put(Column.columnNameOf(Column.Message),
                    DbUtils.encodeValue(entry.message));
            cv.put(Column.columnNameOf(Column.Type), entry.type.ordinal());
            cv.put(Column.columnNameOf(Column.Time),
                    DbUtils.formatTimestamp(entry.time));
            cv.put(Column.columnNameOf(Column.IsEdited), entry.isEdited ? 1 : 0);
            cv.put(Column.columnNameOf(Column.LastEditTime),
                    entry.lastEditTime > 0
                            ? DbUtils.formatTimestamp(entry.lastEditTime) : "");
            cv.put(Column.columnNameOf(Column.LocalStatus),
                    entry.localStatus.ordinal());
            cv.put(Column.columnNameOf(Column.Status),
                    entry.status.ordinal());
            cv.put(Column.columnNameOf(Column.ReadTime),
                    DbUtils.formatTimestamp(entry.readTime));
            cv.put(Column.columnNameOf(Column.IsStarred), entry.isStarred ? 1 : 0);
            cv.put(Column.columnNameOf(Column.IsDeleted), 0);
            cv.put(Column.columnNameOf(Column.Mark4Delete),
                    entry.isMarkedDeleted ? 1 : 0);
            cv.put(Column.columnNameOf(Column.ReviewStatus),
                    entry.reviewStatus.ordinal());
            cv.put(Column.columnNameOf(Column.ReviewBy), entry.reviewBy);
            cv.put(Column.columnNameOf(Column.TrackId), entry.trackId);
            cv.put(Column.columnNameOf(Column.Ttl), entry.ttl);
            cv.put(Column.columnNameOf(Column.ExpireAt),
                    DbUtils.formatTimestampOrDefault(entry.expireAt, ""));

            // insertOrThrow throws on a failed insert instead of returning -1; the catch below
            // turns that into false.
            long rowId = database.insertOrThrow(tableName, "", cv);
            return rowId != -1;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns null until init has run once.
     */
    public static ConferenceHost getInstance() {
        return instance;
    }

    /**
     * Deletes the row with this imid, limited to the current username while filterByUsername is
     * set. Unlike deleteByImIds, it does not touch lastUpdateTime.
     */
    private synchronized void deleteByImId(String imId) {
        String sql = "DELETE FROM " + tableName + " WHERE ";
        ArrayList<String> bindArgs = new ArrayList<>();
        if (filterByUsername) {
            sql += Column.columnNameOf(Column.Username) + "=? AND ";
            bindArgs.add(this.username);
        }
        sql += Column.columnNameOf(Column.ImId) + "=?";
        bindArgs.add(imId);
        database.execSQL(sql, bindArgs.toArray());
    }

    /**
     * A message is special if MocaXmlParser reads it as one of the seven listed summary types, or
     * if it starts with one of the bracketed client-id prefixes. readRows keeps special messages
     * even when they do not contain the search term.
     */
    private boolean isSpecialMessage(String message) {
        MocaCommon.MessageSummary parsed = MocaXmlParser.parseImMessage(message);
        if (parsed != null) {
            switch (parsed.type) {
                case Sticker:
                case ContactShare:
                case CopyQuote:
                case LocationShare:
                case Forward:
                case Reply:
                case Emoticon:
                    return true;
                default:
                    break;
            }
        }
        List<String> prefixes = blockedPrefixes;
        // Filled only when empty. The client id is lower-cased, and startsWith below is
        // case-sensitive, so a prefix with the client id in other casing is not matched.
        if (prefixes.size() == 0) {
            String cid = MocaImpl.clientId.toLowerCase(Locale.getDefault());
            prefixes.add("[" + cid + "_app_stickers]");
            prefixes.add("[" + cid + "_app_contact]");
            prefixes.add("[" + cid + "_app_location]");
            prefixes.add("[" + cid + "_app_copy_quote]");
            prefixes.add("[" + cid + "_app_forward]");
            prefixes.add("[" + cid + "_app_mystatus_reply]");
            prefixes.add("[" + cid + "_app_reply]");
        }
        for (String prefix : prefixes) {
            if (message.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts messages received in one conversation whose local status is still the Received
     * ordinal. Group conversations match on gid; one-to-one ones match on rusername and must have
     * no gid. The id is always bound last, after any username and status values.
     */
    public synchronized int countUnread(boolean isGroup, String id, int limit) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT COUNT(1) FROM " + tableName + " WHERE ");
        ArrayList<String> bindArgs = new ArrayList<>();
        if (this.filterByUsername) {
            query.append(Column.columnNameOf(Column.Username));
            query.append("=? AND ");
            bindArgs.add(this.username);
        }
        query.append(Column.columnNameOf(Column.IsReceived));
        query.append("='1' AND ");
        query.append(Column.columnNameOf(Column.LocalStatus));
        query.append("=? AND ");
        bindArgs.add(String.valueOf(MOCA_DIRECTION_STATUS.Received.ordinal()));
        if (isGroup) {
            query.append(Column.columnNameOf(Column.GId));
            query.append("=?");
        } else {
            query.append(Column.columnNameOf(Column.RUsername));
            query.append("=? AND ");
            query.append(p2pCondition);
        }
        bindArgs.add(id);
        // The LIMIT applies to the single row COUNT returns, not to the rows being counted.
        if (limit > 0) {
            query.append(" LIMIT ");
            query.append(limit);
        }
        int count = 0;
        Cursor cursor = database.rawQuery(query.toString(), bindArgs.toArray());
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Gathers the newest rows of each one-to-one conversation, then of each group, and sorts them
     * all through ListSorters.sortEntries. Each query asks for up to limit rows; a limit of zero
     * or below keeps only the newest row of each conversation. Example: limit 2, three contacts
     * and one group give at most 8 rows. If stopped is seen, it returns what it has so far,
     * unsorted.
     */
    public synchronized List<ImMessage> loadRecentRecords(
            String tag, int limit, String cType) {
        List<ImMessage> result = new ArrayList<>();
        // DISTINCT rusername values over the whole table, including those from group rows;
        // p2pCondition in the query below makes such ids give no rows.
        List<String> senderIds = getConversationIds(false);
        ArrayList<String> bindArgs = new ArrayList<>();

        if (senderIds.size() != 0) {
            for (String sid : senderIds) {
                if (TextUtils.isEmpty(sid)) {
                    continue;
                }
                // Checked before the query, after it and after readRows, so a stop request ends
                // the loop within one conversation; a cursor opened just before the stop is closed
                // before breaking.
                if (stopped) {
                    break;
                }
                StringBuilder query = new StringBuilder();
                query.append("SELECT * FROM " + tableName + " WHERE ");
                query.append(Column.columnNameOf(Column.RUsername));
                query.append("=?");
                query.append(" AND ");
                query.append(p2pCondition);
                // One bind list is reused for every conversation, so it must be cleared before
                // each query, or old values would shift the placeholders.
                bindArgs.clear();
                bindArgs.add(sid);
                appendTypeFilter(cType, query, bindArgs);
                if (this.filterByUsername) {
                    query.append(" AND ");
                    query.append(Column.columnNameOf(Column.Username));
                    query.append("=?");
                    bindArgs.add(this.username);
                }
                // Newest first, so LIMIT and the remove(0) calls below keep the most recent rows.
                query.append(" ORDER BY time DESC");
                if (limit > 0) {
                    query.append(" LIMIT ");
                    query.append(limit);
                }
                long t0 = System.currentTimeMillis();
                Cursor c = database.rawQuery(query.toString(), bindArgs.toArray());
                if (stopped) {
                    CallRegistry.closeCursor(c);
                    break;
                }
                long t1 = System.currentTimeMillis();
                long t2 = System.currentTimeMillis();
                List<ImMessage> rows = readRows("", c, cType, 1, new ArrayList<>());
                long t3 = System.currentTimeMillis();
                CallRegistry.closeCursor(c);

                if (stopped) {
                    break;
                }
                if (rows.size() != 0) {
                    rows.size();
                    long t4 = System.currentTimeMillis();
                    // readRows may drop rows by the search term, so a conversation can add fewer
                    // than limit rows.
                    if (limit > 0) {
                        if (rows.size() <= limit) {
                            result.addAll(rows);
                        } else {
                            for (int k = 0; k < limit; ++k) {
                                result.add(rows.remove(0));
                            }
                            rows.size();
                        }
                    } else {
                        result.add(rows.remove(0));
                        rows.size();
                    }
                    long t5 = System.currentTimeMillis();
                }
            }
        }

        // The same steps for groups, keyed on gid without p2pCondition; the bind list carried over
        // from the contact loop is cleared first.
        List<String> groupIds = getConversationIds(true);
        if (stopped || groupIds.size() == 0) {
            if (!stopped) {
                ListSorters.sortEntries(result, true);
            }
            return result;
        }

        for (String gid : groupIds) {
            if (TextUtils.isEmpty(gid)) {
                continue;
            }
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM " + tableName + " WHERE ");
            bindArgs.clear();
            query.append(Column.columnNameOf(Column.GId));
            query.append("=?");
            bindArgs.add(gid);
            appendTypeFilter(cType, query, bindArgs);
            if (this.filterByUsername) {
                query.append(" AND ");
                query.append(Column.columnNameOf(Column.Username));
                query.append("=?");
                bindArgs.add(this.username);
            }
            query.append(" ORDER BY time DESC");
            if (limit > 0) {
                query.append(" LIMIT ");
                query.append(limit);
            }
            long s0 = System.currentTimeMillis();
            if (stopped) {
                break;
            }
            Cursor gc = database.rawQuery(query.toString(), bindArgs.toArray());
            if (stopped) {
                CallRegistry.closeCursor(gc);
                break;
            }
            long s1 = System.currentTimeMillis();
            long s2 = System.currentTimeMillis();
            List<ImMessage> gRows = readRows("", gc, cType, 2, null);
            long s3 = System.currentTimeMillis();
            CallRegistry.closeCursor(gc);

            if (stopped) {
                break;
            }
            if (gRows.size() != 0) {
                gRows.size();
                long s4 = System.currentTimeMillis();
                if (limit > 0) {
                    if (gRows.size() <= limit) {
                        result.addAll(gRows);
                    } else {
                        for (int k = 0; k < limit; ++k) {
                            result.add(gRows.remove(0));
                        }
                        gRows.size();
                    }
                } else {
                    result.add(gRows.remove(0));
                    gRows.size();
                }
                long s5 = System.currentTimeMillis();
            }
        }

        if (!stopped) {
            ListSorters.sortEntries(result, true);
        }
        return result;
    }

    /**
     * Returns the distinct rusername values, or distinct gid values for groups, limited to the
     * current username while filterByUsername is set. Values can be empty or null, and callers
     * skip those. If stopped is set, it returns an empty list but still closes the cursor.
     */
    public synchronized List<String> getConversationIds(boolean isGroup) {
        ArrayList<String> ids = new ArrayList<>();
        StringBuilder query = new StringBuilder();
        query.append("SELECT DISTINCT " +
                (isGroup ? Column.columnNameOf(Column.GId) : Column.columnNameOf(Column.RUsername))
                + " FROM " + tableName);
        long tStart = System.currentTimeMillis();
        Cursor cursor;
        if (this.filterByUsername) {
            query.append(" WHERE ");
            query.append(Column.columnNameOf(Column.Username));
            query.append("=?");
            cursor = database.rawQuery(query.toString(), new String[]{this.username});
        } else {
            cursor = database.rawQuery(query.toString(), null);
        }
        if (cursor != null) {
            if (!stopped && cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    do {
                        ids.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Lists the imids of received messages whose local status is still Received in one
     * conversation. cType "media" keeps only non-Text types, "text" only the Text type, and any
     * other value adds no type clause. Ordinals are written inline, and only the username and
     * conversation id are bound.
     */
    public List<String> getImIdsByConversation(boolean isGroup, String cType,
                                               String conversationId) {
        StringBuilder query = new StringBuilder("SELECT imid FROM ");
        query.append(tableName).append(" WHERE ");
        ArrayList<String> bindArgs = new ArrayList<>();
        if (this.filterByUsername) {
            query.append(Column.columnNameOf(Column.Username));
            query.append("=? AND ");
            bindArgs.add(this.username);
        }
        query.append(Column.columnNameOf(Column.IsReceived));
        query.append("='1' AND ");
        query.append(Column.columnNameOf(Column.LocalStatus));
        query.append("=");
        query.append(MOCA_DIRECTION_STATUS.Received.ordinal());
        query.append(" AND ");
        if ("media".equals(cType)) {
            query.append(Column.columnNameOf(Column.Type));
            query.append("<>");
            query.append(MOCA_IM_TYPE.Text.ordinal());
            query.append(" AND ");
        } else if ("text".equals(cType)) {
            query.append(Column.columnNameOf(Column.Type));
            query.append("=");
            query.append(MOCA_IM_TYPE.Text.ordinal());
            query.append(" AND ");
        }
        if (isGroup) {
            query.append(Column.columnNameOf(Column.GId));
            query.append("=?");
        } else {
            query.append(Column.columnNameOf(Column.RUsername));
            query.append("=? AND ");
            query.append(p2pCondition);
        }
        bindArgs.add(conversationId);
        Cursor cursor = database.rawQuery(query.toString(), bindArgs.toArray());
        ArrayList<String> result = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    result.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Runs DbUtils.upgradeVersion on the table before executing the table SQL, then stores the
     * username that later inserts and filtered queries use.
     */
    public synchronized void setUsername(String username) {
        DbUtils.upgradeVersion(database, tableName, 1);
        this.username = username;
        database.execSQL(SqlStatements.RECENT_IM_TABLE_SQL);
    }

    /**
     * If cv is given, it is inserted unless a row with the imid passed as tag already exists, in
     * which case the method returns before trimming. Then every imid of imMessage's conversation
     * is read newest first, and all but the first getCacheLimit are deleted. Any exception is
     * swallowed, so a failed insert or trim leaves no trace for the caller.
     */
    public synchronized void saveAndTrim(
            String tag, ContentValues cv, ImMessage imMessage) {
        try {
            if (cv != null) {
                if (existsImId(tag)) {
                    return;
                }
                database.insert(tableName, "", cv);
                lastUpdateTime = System.currentTimeMillis();
            }

            ArrayList<String> bindArgs = new ArrayList<>();
            StringBuilder query = new StringBuilder("SELECT imid ");
            query.append("FROM ");
            query.append(tableName);
            query.append(" WHERE ");
            if (this.filterByUsername) {
                query.append(Column.columnNameOf(Column.Username));
                query.append("=? AND ");
                bindArgs.add(this.username);
            }
            String qualifier;
            // A non-empty gid picks the group conversation; otherwise the conversation is the
            // one-to-one thread with mobileno.
            if (!TextUtils.isEmpty(imMessage.gid)) {
                query.append(Column.columnNameOf(Column.GId));
                query.append("=?");
                qualifier = imMessage.gid;
            } else {
                query.append(p2pCondition);
                query.append(" AND ");
                query.append(Column.columnNameOf(Column.RUsername));
                query.append("=?");
                qualifier = imMessage.mobileno;
            }
            bindArgs.add(qualifier);
            query.append(" ORDER BY ");
            query.append(Column.columnNameOf(Column.Time));
            query.append(" DESC");

            Cursor cursor = database.rawQuery(query.toString(), bindArgs.toArray());
            if (cursor != null) {
                ArrayList<String> idsToClear = new ArrayList<>();
                ArrayList<ImMessage> placeholder = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
                        idsToClear.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
                cursor.close();

                // keep only the newest entries of the conversation, delete the rest
                if (idsToClear.size() > getCacheLimit()) {
                    for (int k = 0; k < getCacheLimit(); ++k) {
                        idsToClear.remove(0);
                    }
                    // Example: 13 ids minus the 10 newest leave 3, deleted in one statement
                    // through deleteByImIds; 11 ids leave 1, deleted through deleteByImId with the
                    // username clause.
                    if (idsToClear.size() == 1) {
                        deleteByImId(idsToClear.get(0));
                    } else {
                        deleteByImIds(idsToClear);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The third argument is a whole SQL statement. Each occurrence of findText in it is replaced
     * by the table name, and the result is run as is, with no bound values.
     */
    public synchronized void replaceText(
            String tag, String findText, String replaceText) {
        String sql = replaceText.replace(findText, tableName);
        database.execSQL(sql);
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Passes the where clause and its values straight to SQLiteDatabase.delete on this class's
     * table, then records the update time.
     */
    public synchronized void deleteWhere(
            String tag, String tableNameArg, String where, String[] filterFields) {
        database.delete(tableName, where, filterFields);
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Converts each MOCA_IM into an ImMessage, copies its ttl, encodes the message when needed and
     * stores it through insertRecord. Messages whose imid already exists are skipped by
     * insertRecord and are not counted.
     */
    public synchronized void syncMessages(
            String tag, String ignoredUsername, List<MOCA_IM> imList) {
        List<ImMessage> recent = loadRecentRecords(
                "syncrecentims1_" + System.currentTimeMillis(), 2, null);
        int insertCount = 0;

        for (int i = 0; i < imList.size(); ++i) {
            MOCA_IM imMsg = imList.get(i);
            ImMessage rec = new ImMessage(imMsg);
            rec.ttl = imMsg.ttl;
            // Media rows and UI messages are base64-encoded before storing, so readRows and
            // DbUtils.decodeValue find the same encoding for every kind of row.
            if (rec.isMediaType() || !rec.isNotUiMessage()) {
                rec.message = TritonUtil.base64EncodeString(rec.message);
            }
            if (insertRecord(rec)) {
                ++insertCount;
            }
        }

        // lastUpdateTime moves only when at least one row was really inserted, so a batch made
        // only of duplicates leaves it unchanged.
        if (insertCount != 0) {
            lastUpdateTime = System.currentTimeMillis();
        }
    }

    public void setStopped(String tag, boolean val) {
        this.stopped = val;
    }

    /**
     * filterType is read by substring and must not be null. At most one of starmsg, mediamsg and
     * textmsg applies, in that order of priority, plus at most one of contact and group. Example
     * with username filtering on, "starmsg_contact" gives "username=? AND isstarred=1 AND
     * rusername=? AND (gid IS NULL OR gid = '')".
     */
    public synchronized int countMessages(String tag, String filterType,
                                          String conversationId) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT COUNT(*) FROM ");
        query.append(tableName);
        query.append(" WHERE ");
        ArrayList<String> bindArgs = new ArrayList<>();
        boolean clauseAdded = false;
        if (this.filterByUsername) {
            clauseAdded = true;
            query.append(Column.columnNameOf(Column.Username));
            query.append("=?");
            bindArgs.add(this.username);
        }
        // clauseAdded records whether a clause has been written yet, so " AND " is only
        // added after one.
        if (filterType.contains("starmsg")) {
            query.append(clauseAdded ? " AND " : "");
            query.append(Column.columnNameOf(Column.IsStarred));
            query.append("=1");
            clauseAdded = true;
        } else if (filterType.contains("mediamsg")) {
            query.append(clauseAdded ? " AND " : "");
            query.append(Column.columnNameOf(Column.Type));
            query.append("<>'");
            query.append(MOCA_IM_TYPE.Text.ordinal());
            query.append("'");
            clauseAdded = true;
        } else if (filterType.contains("textmsg")) {
            query.append(clauseAdded ? " AND " : "");
            query.append(Column.columnNameOf(Column.Type));
            query.append("='");
            query.append(MOCA_IM_TYPE.Text.ordinal());
            query.append("'");
            clauseAdded = true;
        }
        if (filterType.contains("contact")) {
            query.append(clauseAdded ? " AND " : "");
            query.append(Column.columnNameOf(Column.RUsername));
            query.append("=?");
            bindArgs.add(conversationId);
            query.append(" AND ");
            query.append(p2pCondition);
        } else if (filterType.contains("group")) {
            query.append(clauseAdded ? " AND " : "");
            query.append(Column.columnNameOf(Column.GId));
            query.append("=?");
            bindArgs.add(conversationId);
        } else if (!clauseAdded) {
            query.append("1=1");
        }
        int total = 0;
        Cursor cursor = database.rawQuery(query.toString(), bindArgs.toArray());
        if (cursor != null) {
            if (cursor.getCount() != 0 && cursor.moveToFirst()) {
                total = cursor.getInt(0);
            }
        }
        CallRegistry.closeCursor(cursor);
        return total;
    }

    /**
     * Sets filterByUsername to true only if the table holds rows for some user other than
     * currentUsername, which is counted even before it has rows. Example: only "alice" rows with
     * current "alice" gives false; current "bob" gives two names and true; an empty table gives
     * false. A null cursor leaves the flag unchanged.
     */
    public synchronized void updateFilterFlag(String currentUsername) {
        String sql =
                "SELECT DISTINCT " + Column.columnNameOf(Column.Username) +
                        " FROM " + tableName;
        Cursor cursor = database.rawQuery(sql, null);
        ArrayList<String> uniqueUsernames = new ArrayList<>();
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    do {
                        uniqueUsernames.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
            if (!uniqueUsernames.contains(currentUsername)) {
                uniqueUsernames.add(currentUsername);
            }
            this.filterByUsername = uniqueUsernames.size() > 1;
        }
    }

    /**
     * Counts all rows, or only one-to-one or group rows when cType is exactly "p2p" or "group".
     * Any other value, including null, counts everything. The condition is joined with AND or
     * WHERE depending on whether the username clause was already written.
     */
    public synchronized int countByType(String cType) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(1) AS total FROM ");
        sql.append(tableName);
        String[] args = null;
        if (this.filterByUsername) {
            sql.append(" WHERE ");
            sql.append(Column.columnNameOf(Column.Username));
            sql.append("=?");
            args = new String[]{this.username};
        }
        if (cType != null && (cType.equals("p2p") || cType.equals("group"))) {
            sql.append(this.filterByUsername ? " AND " : " WHERE ");
            sql.append(cType.equals("p2p")
                    ? p2pCondition : groupCondition);
        }
        long t0 = System.currentTimeMillis();
        Cursor c = database.rawQuery(sql.toString(), args);
        int result = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                result = c.getInt(0);
            }
            c.close();
        }
        return result;
    }

    /**
     * Epoch milliseconds of the last recorded write, or -1 if there has been none.
     */
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Empty or null imids return false without a query; otherwise it checks for a row with that
     * imid, limited to the current username while filterByUsername is set.
     */
    public synchronized boolean existsImId(String imId) {
        if (TextUtils.isEmpty(imId)) {
            return false;
        }
        String sql = "SELECT imid FROM " + tableName + " WHERE ";
        if (this.filterByUsername) {
            sql += Column.columnNameOf(Column.Username) + "=? AND ";
        }
        sql += Column.columnNameOf(Column.ImId) + "=? LIMIT 1";

        Cursor cursor = database.rawQuery(sql,
                this.filterByUsername
                        ? new String[]{this.username, imId}
                        : new String[]{imId});
        boolean found = false;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                found = true;
            }
            cursor.close();
        }
        return found;
    }

    /**
     * Fetches at most one row by imid, limited to the current username while filterByUsername is
     * set. readRows gets a null cType, so no text filter drops it. Returns null for an empty id or
     * when no row matches.
     */
    public synchronized ImMessage getRecord(String imId) {
        if (TextUtils.isEmpty(imId)) {
            return null;
        }
        String sql;
        String[] params;
        if (this.filterByUsername) {
            sql = "SELECT * FROM " + tableName + " WHERE " +
                    Column.columnNameOf(Column.Username) + "=? AND " +
                    Column.columnNameOf(Column.ImId) + "=? LIMIT 1";
            params = new String[]{this.username, imId};
        } else {
            sql = "SELECT * FROM " + tableName + " WHERE " +
                    Column.columnNameOf(Column.ImId) + "=? LIMIT 1";
            params = new String[]{imId};
        }
        Cursor cursor = database.rawQuery(sql, params);
        List<ImMessage> rows = readRows("", cursor, null, -1, null);
        CallRegistry.closeCursor(cursor);
        if (rows.size() != 0) {
            return rows.get(0);
        }
        return null;
    }

    /**
     * Deletes every row owned by the given username, whatever filterByUsername is, and does not
     * change lastUpdateTime.
     */
    public synchronized void deleteByUsername(String usernameArg) {
        database.delete(tableName,
                Column.columnNameOf(Column.Username) + "=?",
                new String[]{usernameArg});
    }

    /**
     * Maps each field of a stored message to its lower-case column name. readRows walks these
     * values in declaration order; Extra1 and Extra2 have no case there and are never read or
     * written by this class.
     */
    public enum Column {
        ImId("imid"),
        Username("username"),
        GId("gid"),
        IsReceived("isreceived"),
        RUsername("rusername"),
        IsCompressed("iscompressed"),
        Message("message"),
        Type("type"),
        Time("time"),
        IsEdited("isedited"),
        LastEditTime("lastedittime"),
        LocalStatus("localstatus"),
        Status("status"),
        ReadTime("readtime"),
        IsStarred("isstarred"),
        IsDeleted("isdeleted"),
        Mark4Delete("mark4delete"),
        ReviewStatus("reviewstatus"),
        ReviewBy("reviewby"),
        TrackId("trackid"),
        Ttl("ttl"),
        ExpireAt("expireat"),
        Extra1("extra1"),
        Extra2("extra2");

        private final String name;

        Column(String str) {
            this.name = str;
        }

        private String getColumnName() {
            return this.name;
        }

        /**
         * Static access to the name field, so the private getter stays hidden while every SQL
         * builder above uses this method.
         */
        public static String columnNameOf(Column col) {
            return col.getColumnName();
        }
    }
}
