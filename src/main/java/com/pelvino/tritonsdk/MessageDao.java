/*
 * Stores chat messages in one table of a SQLCipher database and gives the rest of the SDK a single
 * shared instance, created once by init and fetched with getInstance. Reads build SQL by hand, run
 * it through rawQuery and turn each cursor row into an ImMessage in readRecordsFiltered, which can
 * also drop rows that fail a text search. When filterByUsername is set, nearly every query and
 * write is limited to the current username. Most writes then pass their SQL text, where clause or
 * values to ConferenceHost so the change is repeated there. The cancelled flag, set from outside,
 * cuts long reads short between rows and between conversations.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Pair;

import app.text.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Every public method except getDistinctIds, setCancelled and sendContactUpdate is synchronized on
 * the one instance, so those calls run one at a time and share the username, filterByUsername and
 * pairs fields without interleaving.
 */
public final class MessageDao {

    private static final String tableName = SqlStatements.IM_TABLE_NAME;
    public static final String TAG = "h";
    /**
     * Shared by every instance; readRecordsFiltered adds one to it on each call, whether or not
     * the cursor has rows.
     */
    private static int queryCount = 0;
    /**
     * Stays null until init runs, so getInstance returns null to any caller that comes earlier.
     */
    private static MessageDao instance;
    private final SQLiteDatabase database;
    /**
     * Static and filled only once, on the first isSpecialMessage call, from the client id as it
     * stood then; later calls reuse the same entries.
     */
    private static final List<String> specialPrefixes = new ArrayList<>();
    /**
     * Empty until setUsername runs. It is used as a bound argument, or as an escaped quoted
     * literal, in every query that filters by user.
     */
    private String username = "";
    /**
     * When true, queries and writes add a username condition. getUsernames can reset it, turning
     * it on only when more than one username is known.
     */
    private boolean filterByUsername = true;
    /**
     * A row counts as a one-to-one message when its gid is null or empty, and as a group message
     * otherwise; the two clauses split the table along that line.
     */
    private final String noGroupClause = "(gid IS NULL OR gid = '')";
    private final String groupClause = "(gid IS NOT NULL AND gid != '')";
    private final boolean groupedFlag = false;
    private final List<Pair<MessageColumn, Integer>> pairs = new ArrayList();
    /**
     * Read between rows and between conversations. It stays set until setCancelled(false) is
     * called, so one cancel also affects every later read.
     */
    private boolean cancelled = false;

    /**
     * Returns the instance stored by the first init call, or null if init has not run yet.
     */
    public static MessageDao getInstance() {
        return instance;
    }

    private MessageDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Builds a full SELECT for one conversation into queryBuilder and adds the matching bound
     * values to queryParams. It returns 1 for a contact, 2 for a group, or -1 when gGroup names
     * neither. On -1 the builder holds half-built SQL that the caller must throw away. taskId is
     * not read here.
     */
    private int appendQueryFilters(String taskId, int pad, long startTime, int limit, long endTime, String gGroup, String contactId, String mediaFilter, MocaMessageUtils.ImMessage reference, StringBuilder queryBuilder, List<String> queryParams) {
        queryBuilder.append("SELECT * FROM ").append(tableName).append(" WHERE ");
        // The username placeholder comes first in the SQL, so its value has to be added to
        // queryParams before contactId to keep the values in placeholder order.
        if (filterByUsername) {
            queryBuilder.append(MessageColumn.columnName(MessageColumn.Username)).append("=? AND ");
            queryParams.add(username);
        }
        // Added before the branch, because the contact and group clauses each use exactly one
        // placeholder for this value. On the -1 path the list already holds it.
        queryParams.add(contactId);
        int ret;
        // The "contact" check comes first, so a gGroup string that contains both words is treated
        // as a contact conversation.
        if (gGroup.contains("contact")) {
            ret = 1;
            queryBuilder.append(MessageColumn.columnName(MessageColumn.RUsername)).append("=?").append(" AND ").append(noGroupClause);
        } else {
            if (!gGroup.contains("group")) {
                return -1;
            }
            ret = 2;
            queryBuilder.append(MessageColumn.columnName(MessageColumn.GId)).append("=?");
        }
        // A value of -1 switches off a bound. Both bounds are inclusive and are written into the
        // SQL as quoted formatted timestamps, not as bound values.
        if (startTime != -1L) {
            queryBuilder.append(" AND time>='").append(DbUtils.formatTimestamp(startTime)).append("'");
        }
        if (endTime != -1L) {
            queryBuilder.append(" AND time<='").append(DbUtils.formatTimestamp(endTime)).append("'");
        }
        // Runs after the conversation value has been added, so any type value it adds lands in the
        // right placeholder position.
        appendTypeFilter(mediaFilter, queryBuilder, queryParams);
        // Without a reference message this is plain paging from the newest row: ORDER BY time
        // DESC, then LIMIT only when limit is positive, then OFFSET only when pad is also
        // positive.
        if (reference == null) {
            queryBuilder.append(" ORDER BY time DESC");
            if (limit <= 0) {
                return ret;
            }
            // For example, limit 20 and pad 40 end as "ORDER BY time DESC LIMIT 20 OFFSET 40",
            // which gives the 41st to 60th newest rows.
            queryBuilder.append(" LIMIT ").append(limit);
            if (pad <= 0) {
                return ret;
            }
            queryBuilder.append(" OFFSET ");
        } else {
            // With a reference message, the sign of limit picks the side. A positive value takes
            // rows at or before the reference time, newest first. Zero or a negative value takes
            // rows at or after it, oldest first.
            String encodedRef = DbUtils.formatTimestamp(reference.time);
            if (limit > 0) {
                StringUtils.appendFourToBuilder(queryBuilder, " AND time<='", encodedRef, "'", " ORDER BY time DESC");
            } else {
                StringUtils.appendFourToBuilder(queryBuilder, " AND time>='", encodedRef, "'", " ORDER BY time ASC");
            }
            // pad is reused as the row count here, so any pad from the caller is ignored. For
            // example, limit -25 gives "LIMIT 25", and limit 0 gives "LIMIT 0", which returns no
            // rows.
            pad = Math.abs(limit);
            queryBuilder.append(" LIMIT ");
        }
        // Adds either the OFFSET value from the plain branch or the absolute limit from the
        // reference branch, so both branches end on a number.
        queryBuilder.append(pad);
        return ret;
    }

    /**
     * Reads every row of the cursor with no text filter after clearing pairs. The caller still
     * owns the cursor and has to close it.
     */
    private synchronized List<MocaMessageUtils.ImMessage> readRecords(String taskId, Cursor cursor) {
        pairs.clear();
        return this.readRecordsFiltered(taskId, cursor, null, -1);
    }

    /**
     * Turns cursor rows into ImMessage objects in cursor order. It always returns a list, which is
     * empty for a null or empty cursor, and it never closes the cursor. ret is passed through by
     * callers but is not used in this body.
     */
    private synchronized List<MocaMessageUtils.ImMessage> readRecordsFiltered(String taskId, Cursor cursor, String mediaFilter, int ret) {
        ++queryCount;
        List<MocaMessageUtils.ImMessage> records = new ArrayList<>();
        if (cursor == null || cursor.getCount() == 0) {
            return records;
        }
        if (!cursor.moveToFirst()) {
            return records;
        }
        // A non-empty mediaFilter is lowercased once with the default locale, so the contains
        // check below ignores case.
        boolean hasFilter = !TextUtils.isEmpty(mediaFilter);
        if (hasFilter) {
            mediaFilter = mediaFilter.toLowerCase(Locale.getDefault());
        }
        // Each enum column is looked up by name on every row. Columns the query did not select,
        // such as those left out of the "subset" list in loadByIds, are skipped and keep the
        // ImMessage defaults.
        MessageColumn[] cols = MessageColumn.values();
        do {
            MocaMessageUtils.ImMessage imMessage = new MocaMessageUtils.ImMessage();
            for (MessageColumn col : cols) {
                int index = cursor.getColumnIndex(MessageColumn.columnName(col));
                if (index == -1) {
                    continue;
                }
                // Read for every column found, but only used by the cases that store text.
                String columnValue = cursor.getString(index);
                switch (col) {
                    // The flag columns hold integers, and any nonzero value reads as true.
                    case IsReceived:
                        imMessage.isReceived = cursor.getInt(index) != 0;
                        break;
                    case IsEdited:
                        imMessage.isEdited = cursor.getInt(index) != 0;
                        break;
                    case IsStarred:
                        imMessage.isStarred = cursor.getInt(index) != 0;
                        break;
                    // The isdeleted column is stored in isHidden, and sendTopUp skips messages
                    // with that field set.
                    case IsDeleted:
                        imMessage.isHidden = cursor.getInt(index) != 0;
                        break;
                    case Mark4Delete:
                        imMessage.isMarkedDeleted = cursor.getInt(index) != 0;
                        break;
                    case IsCompressed:
                        imMessage.isCompressed = cursor.getInt(index) != 0;
                        break;
                    case Type:
                        imMessage.setType(cursor.getInt(index));
                        break;
                    // insertRecord and updateRecord store this column through DbUtils.encodeValue,
                    // so it is decoded here into the plain text.
                    case Message:
                        imMessage.message = DbUtils.decodeValue(columnValue);
                        break;
                    case LocalStatus:
                        imMessage.setStatus(true, cursor.getInt(index));
                        break;
                    case Status:
                        imMessage.setStatus(false, cursor.getInt(index));
                        break;
                    case ReadTime:
                        // Timestamps are stored as formatted strings. A missing or unreadable
                        // value becomes -1.
                        imMessage.readTime = DbUtils.parseTimestamp(columnValue, -1L);
                        break;
                    case Time:
                        imMessage.time = DbUtils.parseTimestamp(columnValue, -1L);
                        break;
                    case LastEditTime:
                        imMessage.lastEditTime = DbUtils.parseTimestamp(columnValue, -1L);
                        break;
                    case ExpireAt:
                        imMessage.expireAt = DbUtils.parseTimestamp(columnValue, -1L);
                        break;
                    case RUsername:
                        imMessage.mobileno = columnValue;
                        break;
                    // isGroup is derived from gid, so it matches the noGroupClause and groupClause
                    // split used in the queries.
                    case GId:
                        imMessage.gid = columnValue;
                        imMessage.isGroup = !TextUtils.isEmpty(imMessage.gid);
                        break;
                    case ImId:
                        imMessage.imId = columnValue;
                        break;
                    case Ttl:
                        imMessage.ttl = columnValue;
                        break;
                    case ReviewStatus:
                        imMessage.setReviewStatus(cursor.getInt(index));
                        break;
                    case ReviewBy:
                        imMessage.reviewBy = columnValue;
                        break;
                    case TrackId:
                        imMessage.trackId = columnValue;
                        break;
                    // Username, Extra1 and Extra2 are not copied into the message.
                    default:
                        break;
                }
            }
            // With a search text, media-type messages are always dropped. Compressed ones are
            // prepared first. A row is then kept if it is still compressed, is a special message,
            // or contains the text. For example, with filter "hi", a plain text "Hi there" is kept
            // and "bye" is dropped.
            if (hasFilter) {
                if (imMessage.isMediaType()) {
                    // In a do-while, continue jumps to the loop condition, so the cancel check and
                    // moveToNext still run for skipped rows.
                    continue;
                }
                if (imMessage.isCompressed) {
                    MocaMessageUtils.prepareMessage(TAG + "=>getRows", true, imMessage);
                }
                // isSpecialMessage and toLowerCase are both called on message, so a row that
                // reaches this check needs a non-null message.
                if (!imMessage.isCompressed && !this.isSpecialMessage(imMessage.message) && !imMessage.message.toLowerCase(Locale.getDefault()).contains(mediaFilter)) {
                    continue;
                }
            }

            records.add(imMessage);
        } while (!cancelled && cursor.moveToNext());

        return records;
    }

    /**
     * Pushes the newest cached rows of a contact or group to ConferenceHost. When expectedCount is
     * 0 or less and the store already holds 5 or more messages for that conversation, nothing is
     * sent. With no phone or group, each imIds entry is handled as its own conversation.
     */
    private void sendTopUp(int expectedCount, String phone, String groupId, List<String> imIds, int countLoaded) {
        List<MocaMessageUtils.ImMessage> messages = null;
        if (!TextUtils.isEmpty(phone)) {
            if (expectedCount <= 0) {
                // The count goes through ConferenceHost, not this table. The first argument is a
                // prefix followed by the current millisecond time. With expectedCount of 0 or
                // less, a conversation that already has 5 or more messages there gets no push.
                int size = ConferenceHost.getInstance().countMessages(StringUtils.newStringBuilder("ctck").append(System.currentTimeMillis()).toString(), "contact", phone);
                if (size >= 5) {
                    return;
                }
            }
            // Loads at most ConferenceHost.getCacheLimit() of the newest local rows for the
            // contact.
            messages = this.loadByContact(phone, ConferenceHost.getCacheLimit());
        } else if (!TextUtils.isEmpty(groupId)) {
            if (expectedCount <= 0) {
                int size = ConferenceHost.getInstance().countMessages(StringUtils.newStringBuilder("gtck").append(System.currentTimeMillis()).toString(), "group", groupId);
                if (size >= 5) {
                    return;
                }
            }
            messages = this.loadByGroupId(groupId, ConferenceHost.getCacheLimit());
        } else if (imIds != null && imIds.size() != 0) {
            // Each entry is prefixed with 'g' for a group id, any other character for a contact.
            String id1 = null, id2 = null;
            // Each entry is split into a contact or a group and handled by a recursive call. That
            // call passes imIds as null, so the recursion goes only one level deep. The first
            // character is always removed: "g42" becomes group "42" and "c555" becomes contact
            // "555".
            for (String s : imIds) {
                if (s.charAt(0) == 'g') {
                    id1 = null;
                    id2 = s.substring(1);
                } else {
                    id1 = s.substring(1);
                    id2 = null;
                }
                this.sendTopUp(expectedCount, id1, id2, null, countLoaded);
            }
            // Returns after the loop because the recursive calls have already pushed each
            // conversation, and messages is still null at this point.
            return;
        }
        // Nothing is pushed when no id was given or the conversation has no local rows.
        if (messages == null || messages.size() == 0) {
            return;
        }
        ArrayList<MOCA_IM> logs = new ArrayList<>();
        for (MocaMessageUtils.ImMessage cm : messages) {
            // Hidden rows, meaning isdeleted in the table, are left out of the push.
            if (cm.isHidden) {
                continue;
            }
            logs.add(new MOCA_IM(cm, true));
        }
        // The conversation key uses the same prefix form as the imIds entries: "c" plus the phone,
        // or "g" plus the group id.
        ConferenceHost.getInstance().syncMessages("topup", !TextUtils.isEmpty(phone) ? StringUtils.concatTwo("c", phone) : StringUtils.concatTwo("g", groupId), logs);
    }

    /**
     * A non-empty mediaFilter limits the query to text-type rows, which readRecordsFiltered then
     * searches. Every caller in this class passes a list, so the value is bound as a parameter. A
     * null list would write the ordinal into the SQL as a quoted literal.
     */
    private void appendTypeFilter(String mediaFilter, StringBuilder queryBuilder, List<String> paramCollector) {
        if (!TextUtils.isEmpty(mediaFilter)) {
            queryBuilder.append(" AND ").append(MessageColumn.Type.getName());

            if (paramCollector != null) {
                queryBuilder.append("=?");
                paramCollector.add(String.valueOf(MOCA_IM_TYPE.Text.ordinal()));
            } else {
                queryBuilder.append("='").append(MOCA_IM_TYPE.Text.ordinal()).append("'");
            }
        }
    }

    // Doubles single quotes so the value can sit inside a quoted SQL literal.
    private static String escapeSql(String value) {
        // String.valueOf turns a null value into the text "null", so a null id becomes the literal
        // 'null' in the SQL.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Only the first call creates the instance. Later calls, even with another database, leave it
     * as it is.
     */
    public static synchronized void init(SQLiteDatabase database) {
        if (instance == null) {
            instance = new MessageDao(database);
        }
    }

    /**
     * Returns true when the XML parser sees one of the listed summary types, or when the raw text
     * starts with one of the app-specific bracket prefixes.
     */
    private boolean isSpecialMessage(String msg) {
        MocaCommon.MessageSummary summary = MocaXmlParser.parseImMessage(msg);
        if (summary != null) {
            switch (summary.type) {
                case ContactShare:
                case Forward:
                case LocationShare:
                case CopyQuote:
                case Emoticon:
                case Reply:
                case Sticker:
                    return true;
                default:
                    break;
            }
        }
        // The prefixes are built from the lowercased MocaImpl.clientId the first time this runs.
        // Because the list is static, every later call uses that first client id.
        List<String> lt = specialPrefixes;
        if (lt.size() == 0) {
            String groupId = MocaImpl.clientId.toLowerCase(Locale.getDefault());
            lt.add("[" + groupId + "_app_stickers]");
            lt.add("[" + groupId + "_app_contact]");
            lt.add("[" + groupId + "_app_location]");
            lt.add("[" + groupId + "_app_copy_quote]");
            lt.add("[" + groupId + "_app_forward]");
            lt.add("[" + groupId + "_app_mystatus_reply]");
            lt.add("[" + groupId + "_app_reply]");
        }

        // The comparison is case-sensitive. Only the client id was lowercased when the prefixes
        // were built, not the message.
        for (String prefix : lt) {
            if (msg.startsWith(prefix)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts rows of one conversation that are neither marked for deletion nor deleted. Values are
     * written into the SQL through escapeSql rather than bound, and taskId is not read.
     */
    public synchronized int countMessages(String taskId, String gGroup, String contactId) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT COUNT(*) FROM ").append(tableName).append(" WHERE ");

        boolean hasCondition = false;
        if (filterByUsername) {
            queryBuilder.append(MessageColumn.columnName(MessageColumn.Username)).append("='").append(escapeSql(username)).append("'");
            hasCondition = true;
        }

        // Only one of starmsg, mediamsg and textmsg applies, checked in that order. For example,
        // "mediamsg_group" counts non-text rows of the group given in contactId.
        if (gGroup.contains("starmsg")) {
            queryBuilder.append(hasCondition ? " AND " : "").append(MessageColumn.columnName(MessageColumn.IsStarred)).append("=1");
            hasCondition = true;
        } else if (gGroup.contains("mediamsg")) {
            queryBuilder.append(hasCondition ? " AND " : "")
                    .append(MessageColumn.columnName(MessageColumn.Type)).append("<>'").append(MOCA_IM_TYPE.Text.ordinal()).append("'");
            hasCondition = true;
        } else if (gGroup.contains("textmsg")) {
            queryBuilder.append(hasCondition ? " AND " : "")
                    .append(MessageColumn.columnName(MessageColumn.Type)).append("='").append(MOCA_IM_TYPE.Text.ordinal()).append("'");
            hasCondition = true;
        }

        // An example result: with the username filter on, gGroup "starmsg_contact" and contact
        // 555, the query is username='u' AND isstarred=1 AND rusername='555' AND (gid IS NULL OR
        // gid = '') AND mark4delete=0 AND isdeleted=0.
        if (gGroup.contains("contact")) {
            queryBuilder.append(hasCondition ? " AND " : "")
                    .append(MessageColumn.columnName(MessageColumn.RUsername)).append("='").append(escapeSql(contactId)).append("'")
                    .append(" AND ").append(noGroupClause);
        } else if (gGroup.contains("group")) {
            queryBuilder.append(hasCondition ? " AND " : "")
                    .append(MessageColumn.columnName(MessageColumn.GId)).append("='").append(escapeSql(contactId)).append("'");
        }

        queryBuilder.append(" AND ").append(MessageColumn.columnName(MessageColumn.Mark4Delete)).append("=0");
        queryBuilder.append(" AND ").append(MessageColumn.columnName(MessageColumn.IsDeleted)).append("=0");

        Cursor cursor = database.rawQuery(queryBuilder.toString(), null);

        // Stays 0 when the cursor is null or has no first row.
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }

        return count;
    }

    /**
     * Counts messages received in one conversation whose local status is still Received, meaning
     * not yet marked read. A gId is matched against gid for groups and against rusername for
     * contacts.
     */
    public synchronized int countUnread(boolean isGroup, String gId, int type) {
        StringBuilder queryBuilder = new StringBuilder("SELECT COUNT(1) FROM " + tableName + " WHERE ");

        if (filterByUsername) {
            queryBuilder.append(MessageColumn.columnName(MessageColumn.Username)).append("=? AND ");
        }

        queryBuilder.append(MessageColumn.columnName(MessageColumn.IsReceived)).append("=? AND ");
        queryBuilder.append(MessageColumn.columnName(MessageColumn.LocalStatus)).append("=? AND ");

        if (isGroup) {
            queryBuilder.append(MessageColumn.columnName(MessageColumn.GId)).append("=?");
        } else {
            queryBuilder.append(MessageColumn.columnName(MessageColumn.RUsername)).append("=? AND ").append(noGroupClause);
        }

        // A positive type adds a LIMIT clause to the COUNT query.
        if (type > 0) {
            queryBuilder.append(" LIMIT ").append(type);
        }

        String[] args;
        // Arguments follow placeholder order: username when filtering, then isreceived "1", then
        // the Received ordinal, then the conversation id.
        if (filterByUsername) {
            args = new String[]{username, "1", String.valueOf(MOCA_DIRECTION_STATUS.Received.ordinal()), gId};
        } else {
            args = new String[]{"1", String.valueOf(MOCA_DIRECTION_STATUS.Received.ordinal()), gId};
        }

        int count = 0;
        Cursor cursor = database.rawQuery(queryBuilder.toString(), args);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }

        return count;
    }

    /**
     * taskId is the contact id and phone is the row limit. It returns null for an empty id, and
     * otherwise a list of the contact's one-to-one messages.
     */
    public synchronized List<MocaMessageUtils.ImMessage> loadByContact(String taskId, int phone) {
        if (TextUtils.isEmpty(taskId)) {
            return null;
        }

        String query = "SELECT * FROM " + tableName + " WHERE ";
        String[] args;

        if (filterByUsername) {
            query += MessageColumn.columnName(MessageColumn.Username) + "=? AND "
                    + MessageColumn.columnName(MessageColumn.RUsername) + "=?";
            args = new String[]{username, taskId};
        } else {
            query += MessageColumn.columnName(MessageColumn.RUsername) + "=?";
            args = new String[]{taskId};
        }

        query += " AND " + noGroupClause;

        // ORDER BY is added only together with a positive limit, so without a limit the rows come
        // back in whatever order SQLite gives.
        if (phone > 0) {
            query += " ORDER BY time DESC";
            query += " LIMIT " + phone;
        }

        Cursor cursor = database.rawQuery(query, args);
        List<MocaMessageUtils.ImMessage> records = this.readRecords("", cursor);
        CallRegistry.closeCursor(cursor);
        return records;
    }

    /**
     * Returns a window of one conversation centred on the message offsetImId, in oldest-first
     * order. It returns null when that message or gGroup cannot be resolved. mediaFilter is passed
     * as null to both queries, so no text search applies.
     */
    public synchronized List<MocaMessageUtils.ImMessage> loadAroundContact(String taskId, int pad, int limit, String gGroup, String contactId, String offsetImId) {
        // A limit below 1 becomes 50, so each half asks for 25 rows.
        if (limit < 1) {
            limit = 50;
        }

        // findByImId returns null for an empty id, so past this check offsetImId is known to be
        // non-empty.
        MocaMessageUtils.ImMessage reference = this.findByImId(offsetImId);

        if (reference == null) {
            return null;
        }

        StringBuilder beforeQuery = new StringBuilder();
        List<String> beforeParams = new ArrayList<>();

        // A positive half-limit selects rows at or before the reference time, newest first, and
        // the reference row is included.
        int ret = this.appendQueryFilters(taskId, -1, -1L, limit / 2, -1L, gGroup, contactId, null, reference, beforeQuery, beforeParams);

        if (ret == -1) {
            return null;
        }

        Cursor cursor = database.rawQuery(beforeQuery.toString(), beforeParams.toArray());
        List<MocaMessageUtils.ImMessage> records = this.readRecordsFiltered("", cursor, null, ret);

        CallRegistry.closeCursor(cursor);
        // Reversed so the older half reads oldest first and leads straight into the newer half.
        Collections.reverse(records);
        StringBuilder afterQuery = new StringBuilder();
        // The same list is reused for the second query's values, so it must be cleared first or
        // the old values would shift the placeholders.
        beforeParams.clear();
        // A negative half-limit selects rows at or after the reference time, oldest first, and
        // this half includes the reference row too.
        ret = this.appendQueryFilters(taskId, -1, -1L, -(limit / 2), -1L, gGroup, contactId, null, reference, afterQuery, beforeParams);

        if (ret == -1) {
            return null;
        }

        cursor = database.rawQuery(afterQuery.toString(), beforeParams.toArray());
        List<MocaMessageUtils.ImMessage> afterRecords = this.readRecordsFiltered("", cursor, null, ret);
        CallRegistry.closeCursor(cursor);
        this.pairs.clear();
        records.addAll(afterRecords);
        String lastImId = "";
        List<String> duplicateImIds = new ArrayList<>();
        // Walks backwards and removes any row whose imId equals the one just after it. This takes
        // out the reference row that both halves returned. For example, 25 + 25 rows with the
        // reference in both give 49. Only duplicates that sit next to each other are removed.
        for (int i = records.size() - 1; i >= 0; i--) {
            MocaMessageUtils.ImMessage msg = records.get(i);

            if (lastImId.equals(msg.imId)) {
                records.remove(i);
                Logger2.logInfo(TAG, "requestPaginationDataById DUPLICATE REMOVE @ " + i + " imId:" + msg.imId);
                // The collected duplicate ids are only gathered in this list; the method returns
                // records alone.
                if (!duplicateImIds.contains(msg.imId) && !offsetImId.equals(msg.imId)) {
                    duplicateImIds.add(msg.imId);
                }
            }

            lastImId = msg.imId;
        }

        return records;
    }

    /**
     * Collects the newest messages of every contact conversation, then of every group, and sorts
     * the combined list with ListSorters. A positive maxEach keeps up to that many per
     * conversation. Zero or less keeps only the single newest row of each, though the query then
     * has no LIMIT. taskId is not read.
     */
    public synchronized List<MocaMessageUtils.ImMessage> loadLatestPerContact(String taskId, int maxEach, String mediaFilter) {
        List<MocaMessageUtils.ImMessage> records = new ArrayList<>();
        // The distinct rusername values come from every row. The noGroupClause in each query then
        // limits each value to its one-to-one messages.
        List<String> identifiers = this.getDistinctIds(false);
        List<String> queryParams = new ArrayList<>();

        int totalRecords = 0;
        if (identifiers.size() != 0) {
            for (String identifier : identifiers) {
                if (TextUtils.isEmpty(identifier)) { // Skip invalid identifiers
                    continue;
                }

                // Cancellation is checked before the query, after it and after reading. Any of
                // these checks returns the rows gathered so far, without sorting.
                if (cancelled) {
                    break;
                }

                StringBuilder queryBuilder = new StringBuilder("SELECT * FROM " + tableName + " WHERE ");
                queryBuilder.append(MessageColumn.columnName(MessageColumn.RUsername)).append("=?")
                        .append(" AND ").append(noGroupClause);
                queryParams.clear();
                // Values are added in placeholder order: the contact, then any type value from
                // appendTypeFilter, then the username, which is appended last in this query.
                queryParams.add(identifier);

                appendTypeFilter(mediaFilter, queryBuilder, queryParams);

                if (filterByUsername) {
                    queryBuilder.append(" AND ").append(MessageColumn.columnName(MessageColumn.Username)).append("=?");
                    queryParams.add(username);
                }

                queryBuilder.append(" ORDER BY time DESC");

                if (maxEach > 0) {
                    queryBuilder.append(" LIMIT ").append(maxEach);
                }

                long startTime = System.currentTimeMillis();
                Cursor cursor = database.rawQuery(queryBuilder.toString(), queryParams.toArray());

                if (cancelled) {
                    CallRegistry.closeCursor(cursor);
                    break;
                }

                long queryDuration = System.currentTimeMillis() - startTime;
                startTime = System.currentTimeMillis();
                // mediaFilter is passed on here, so rows that fail the text search are removed
                // after the LIMIT. A conversation can therefore return fewer than maxEach rows, or
                // none.
                List<MocaMessageUtils.ImMessage> fetchedRecords = this.readRecordsFiltered("", cursor, mediaFilter, 1);
                long readDuration = System.currentTimeMillis() - startTime;

                CallRegistry.closeCursor(cursor);

                if (cancelled) {
                    break;
                }

                // Conversations left with no rows after filtering add nothing and are skipped.
                if (fetchedRecords.size() == 0) {
                    continue;
                }

                totalRecords += fetchedRecords.size();

                startTime = System.currentTimeMillis();
                // The query is ordered newest first, so remove(0) takes the newest row. For
                // example, maxEach 3 with 3 fetched rows adds all 3, and maxEach 0 adds only the
                // first.
                if (maxEach > 0) {
                    if (fetchedRecords.size() <= maxEach) {
                        records.addAll(fetchedRecords);
                    } else {
                        for (int i = 0; i < maxEach; i++) {
                            records.add(fetchedRecords.remove(0));
                        }
                        int remaining = fetchedRecords.size();
                    }
                } else {
                    records.add(fetchedRecords.remove(0));
                    int remaining = fetchedRecords.size();
                }

                long processDuration = System.currentTimeMillis() - startTime;
            }

            pairs.clear();
        }

        // The group ids are fetched even after a cancel, but the loop runs only when not
        // cancelled. getDistinctIds itself returns an empty list while cancelled.
        List<String> groupIds = this.getDistinctIds(true);
        if (!cancelled && groupIds.size() != 0) {
            for (String groupId : groupIds) {
                if (TextUtils.isEmpty(groupId)) { // Skip invalid group IDs
                    continue;
                }

                // Same steps as the contact loop, but the rows are matched by gid with no
                // one-to-one clause.
                StringBuilder queryBuilder = new StringBuilder("SELECT * FROM " + tableName + " WHERE ");
                queryParams.clear();
                queryBuilder.append(MessageColumn.columnName(MessageColumn.GId)).append("=?");
                queryParams.add(groupId);
                appendTypeFilter(mediaFilter, queryBuilder, queryParams);

                if (filterByUsername) {
                    queryBuilder.append(" AND ").append(MessageColumn.columnName(MessageColumn.Username)).append("=?");
                    queryParams.add(username);
                }

                queryBuilder.append(" ORDER BY time DESC");
                if (maxEach > 0) {
                    queryBuilder.append(" LIMIT ").append(maxEach);
                }

                long startTime = System.currentTimeMillis();
                if (cancelled) {
                    break;
                }

                Cursor cursor = database.rawQuery(queryBuilder.toString(), queryParams.toArray());
                if (cancelled) {
                    CallRegistry.closeCursor(cursor);
                    break;
                }

                long queryDuration = System.currentTimeMillis() - startTime;
                startTime = System.currentTimeMillis();
                List<MocaMessageUtils.ImMessage> fetchedRecords = this.readRecordsFiltered("", cursor, mediaFilter, 2);
                long readDuration = System.currentTimeMillis() - startTime;

                CallRegistry.closeCursor(cursor);

                if (cancelled) {
                    break;
                }

                if (fetchedRecords.size() == 0) {
                    continue;
                }

                totalRecords += fetchedRecords.size();

                startTime = System.currentTimeMillis();
                if (maxEach > 0) {
                    if (fetchedRecords.size() <= maxEach) {
                        records.addAll(fetchedRecords);
                    } else {
                        for (int i = 0; i < maxEach; i++) {
                            records.add(fetchedRecords.remove(0));
                        }
                        int remaining = fetchedRecords.size();
                    }
                } else {
                    records.add(fetchedRecords.remove(0));
                    int remaining = fetchedRecords.size();
                }

                long processDuration = System.currentTimeMillis() - startTime;
            }

            pairs.clear();
        }

        if (!cancelled) {
            // ListSorters.sortEntries orders the merged result across all conversations; a
            // cancelled run skips it and returns the rows unsorted.
            ListSorters.sortEntries(records, true);
        }

        return records;
    }

    /**
     * phone is the row limit. gGroup picks a contact or a group for contactId. If gGroup names
     * neither, no conversation condition is added and starred rows of every conversation are
     * returned.
     */
    public synchronized List<MocaMessageUtils.ImMessage> loadStarred(String taskId, int phone, String gGroup, String contactId, String mediaFilter) {
        List<MocaMessageUtils.ImMessage> records = new ArrayList<>();
        StringBuilder queryBuilder = new StringBuilder("SELECT * FROM " + tableName + " WHERE ");
        List<String> queryParams = new ArrayList<>();

        if (filterByUsername) {
            queryBuilder.append(MessageColumn.columnName(MessageColumn.Username)).append("=? AND ");
            queryParams.add(username);
        }

        queryBuilder.append(MessageColumn.columnName(MessageColumn.IsStarred)).append("=1");

        int ret = -1;
        if (gGroup.contains("contact")) {
            ret = 1;
            // The contact id is added after the username and before any type value, which matches
            // the placeholder order.
            queryBuilder.append(" AND ").append(MessageColumn.columnName(MessageColumn.RUsername)).append("=? AND").append(noGroupClause);
            queryParams.add(contactId);
        } else if (gGroup.contains("group")) {
            ret = 2;
            queryBuilder.append(" AND ").append(MessageColumn.columnName(MessageColumn.GId)).append("=?");
            queryParams.add(contactId);
        }

        appendTypeFilter(mediaFilter, queryBuilder, queryParams);
        queryBuilder.append(" ORDER BY time DESC");

        if (phone > 0) {
            queryBuilder.append(" LIMIT ").append(phone);
        }

        Cursor cursor = database.rawQuery(queryBuilder.toString(), queryParams.toArray());
        this.pairs.clear();
        // The text search runs after the SQL LIMIT, so fewer than phone rows can come back even
        // when more starred rows exist.
        List<MocaMessageUtils.ImMessage> allRecords = this.readRecordsFiltered("", cursor, mediaFilter, ret);
        this.pairs.clear();
        CallRegistry.closeCursor(cursor);

        if (allRecords.size() != 0) {
            // Copies at most phone rows from the front of the list, which holds the newest rows
            // because the query orders by time descending.
            if (phone > 0 && allRecords.size() > phone) {
                for (int i = 0; i < phone; i++) {
                    records.add(allRecords.remove(0));
                }
            } else {
                records.addAll(allRecords);
            }
        }

        // The final order comes from ListSorters, not from the SQL ORDER BY.
        ListSorters.sortEntries(records, true);

        return records;
    }

    /**
     * Returns every matching row of one conversation between the two inclusive times, newest
     * first. Either time can be -1 to leave that side open. It returns null when gGroup names
     * neither a contact nor a group.
     */
    public synchronized List<MocaMessageUtils.ImMessage> loadByTimeRange(String taskId, long startTime, long endTime, String gGroup, String contactId, String mediaFilter) {
        StringBuilder queryBuilder = new StringBuilder();
        List<String> queryParams = new ArrayList<>();
        int ret = this.appendQueryFilters(taskId, -1, startTime, -1, endTime, gGroup, contactId, mediaFilter, null, queryBuilder, queryParams);

        if (ret == -1) {
            return null;
        }

        Cursor cursor = database.rawQuery(queryBuilder.toString(), queryParams.toArray());
        this.pairs.clear();
        List<MocaMessageUtils.ImMessage> records = this.readRecordsFiltered("", cursor, mediaFilter, ret);
        CallRegistry.closeCursor(cursor);
        return records;
    }

    /**
     * Fetches the rows with the given imids in the order SQLite returns them. An empty or null
     * array gives an empty list. queryType "subset" selects only the id, conversation, status and
     * delete columns, so the other ImMessage fields keep their defaults.
     */
    public synchronized List<MocaMessageUtils.ImMessage> loadByIds(String queryType, String[] imIds) {
        if (imIds == null || imIds.length == 0) {
            return new ArrayList<>();
        }

        StringBuilder imIdConditions = new StringBuilder();
        // Each id is quoted and escaped; for example, ids a and b'c give 'a', 'b''c'.
        for (String imId : imIds) {
            if (imIdConditions.length() != 0) {
                imIdConditions.append(", ");
            }

            imIdConditions.append("'").append(escapeSql(imId)).append("'");
        }

        String columns;

        if (queryType.equals("subset")) {
            columns = "imid, gid, rusername, isreceived, type, localstatus, status, isdeleted, mark4delete";
        } else {
            columns = "*";
        }

        long startTime = System.currentTimeMillis();

        String query = "SELECT " + columns + " FROM " + tableName + " WHERE ";
        StringBuilder queryBuilder = new StringBuilder(query);

        queryBuilder.append(MessageColumn.columnName(MessageColumn.ImId)).append(" IN (").append(imIdConditions.toString()).append(")");

        if (filterByUsername) {
            queryBuilder.append(" AND ").append(MessageColumn.columnName(MessageColumn.Username)).append("='").append(escapeSql(username)).append("'");
        }

        Cursor cursor = database.rawQuery(queryBuilder.toString(), null);

        List<MocaMessageUtils.ImMessage> messages = this.readRecords("", cursor);
        CallRegistry.closeCursor(cursor);
        return messages;
    }

    /**
     * Returns each distinct gid (isGroup) or rusername in the table, for the current user when
     * filtering. The list can include null or empty values, such as the gid of one-to-one rows, so
     * callers skip empty entries.
     */
    public List<String> getDistinctIds(boolean isGroup) {
        List<String> distinctIds = new ArrayList<>();
        StringBuilder queryBuilder = new StringBuilder(StringUtils.newStringBuilder("SELECT DISTINCT ")
                .append(isGroup ? MessageColumn.GId.getName() : MessageColumn.RUsername.getName())
                .append(" FROM ").append(tableName).toString());

        Cursor cursor;
        long queryStartTime = System.currentTimeMillis();

        if (filterByUsername) {
            queryBuilder.append(" WHERE ").append(MessageColumn.Username.getName()).append("=?");
            cursor = database.rawQuery(queryBuilder.toString(), new String[]{username});
        } else {
            cursor = database.rawQuery(queryBuilder.toString(), null);
        }

        pairs.clear();

        if (cursor != null) {
            // When cancelled, the cursor is closed without reading and an empty list is returned.
            if (!cancelled && cursor.moveToFirst()) {
                do {
                    distinctIds.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        pairs.clear();

        return distinctIds;
    }

    /**
     * Lists every username stored in the table and adds newFilter when it is missing. With
     * filterByUsernameFlag set, user filtering is turned on only when the list then holds more
     * than one name. For example, stored {alice} with newFilter alice gives size 1 and the filter
     * goes off, while newFilter bob gives size 2 and it goes on.
     */
    public synchronized List<String> getUsernames(boolean filterByUsernameFlag, String newFilter) {
        String query = "SELECT DISTINCT " + MessageColumn.columnName(MessageColumn.Username) + " FROM " + tableName;
        Cursor cursor = database.rawQuery(query, null);
        List<String> usernames = new ArrayList<>();

        // If the query returns no cursor, newFilter is not added and filterByUsername is left
        // unchanged.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    usernames.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();

            if (!usernames.contains(newFilter)) {
                usernames.add(newFilter);
            }

            if (filterByUsernameFlag) {
                this.filterByUsername = usernames.size() > 1;
            }
        }

        return usernames;
    }

    /**
     * Returns the imids of received messages in one conversation whose local status is still
     * Received. mediaFilter "text" keeps only text-type rows, "media" keeps only the other types,
     * and any other value keeps both.
     */
    public synchronized List<String> getImIds(boolean isGroup, String mediaFilter, String identifier) {
        StringBuilder queryBuilder = new StringBuilder("SELECT imid FROM " + tableName + " WHERE ");
        String[] args;

        // Only the username and the conversation id are bound. The status and type values are
        // written into the SQL.
        if (filterByUsername) {
            queryBuilder.append(MessageColumn.columnName(MessageColumn.Username)).append("=? AND ");
            args = new String[]{username, identifier};
        } else {
            args = new String[]{identifier};
        }

        queryBuilder.append(MessageColumn.columnName(MessageColumn.IsReceived)).append("='").append(1).append("' AND ");
        queryBuilder.append(MessageColumn.columnName(MessageColumn.LocalStatus)).append("='").append(MOCA_DIRECTION_STATUS.Received.ordinal()).append("' AND ");
        if ("text".equals(mediaFilter)) {
            queryBuilder.append(MessageColumn.columnName(MessageColumn.Type)).append("='")
                    .append(MOCA_IM_TYPE.Text.ordinal()).append("' AND ");
        } else if ("media".equals(mediaFilter)) {
            queryBuilder.append(MessageColumn.columnName(MessageColumn.Type)).append("<>'")
                    .append(MOCA_IM_TYPE.Text.ordinal()).append("' AND ");
        }

        if (isGroup) {
            queryBuilder.append(MessageColumn.columnName(MessageColumn.GId)).append("=?");
        } else {
            queryBuilder.append(MessageColumn.columnName(MessageColumn.RUsername)).append("=? AND ").append(noGroupClause);
        }

        Cursor cursor = database.rawQuery(queryBuilder.toString(), args);
        List<String> imIds = new ArrayList<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    imIds.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return imIds;
    }

    /**
     * Pushes a top-up for one contact or group. Passing 0 or less as expectedCount makes sendTopUp
     * skip conversations that already have 5 or more messages in ConferenceHost.
     */
    public void sendContactUpdate(int expectedCount, String phone, String groupId) {
        this.sendTopUp(expectedCount, phone, groupId, null, -1);
    }

    /**
     * Same as updateRecord, with the change also passed to ConferenceHost.
     */
    public synchronized void update(ContentValues values, String imId) {
        this.updateRecord(values, imId, true);
    }

    /**
     * Updates one message by imId. The keys of values must be MessageColumn constant names such as
     * "IsStarred", because valueOf is used; any other key throws IllegalArgumentException. values
     * is changed in place to the stored form: flags become 1 or 0, times become formatted strings
     * and the message is encoded. Does nothing when values is null or empty.
     */
    public synchronized void updateRecord(ContentValues values, String imId, boolean updateFlag) {
        if (values == null || values.size() == 0) {
            return;
        }

        Set<String> keys = values.keySet();
        StringBuilder updateBuilder = new StringBuilder();
        updateBuilder.append("UPDATE ").append(tableName).append(" SET ");

        for (String key : keys) {
            MessageColumn column = MessageColumn.valueOf(key);
            switch (column) {
                case IsReceived:
                case IsEdited:
                case IsStarred:
                case IsDeleted:
                case Mark4Delete:
                case IsCompressed:
                    // getAsBoolean is unboxed here, so a flag key needs a non-null value that
                    // ContentValues can read as a Boolean.
                    updateBuilder.append(MessageColumn.columnName(column)).append("=").append(values.getAsBoolean(key) ? 1 : 0).append(", ");
                    values.put(key, values.getAsBoolean(key) ? 1 : 0);
                    break;
                case LocalStatus:
                case Status:
                case ReviewStatus:
                    updateBuilder.append(MessageColumn.columnName(column)).append("=").append(values.getAsInteger(key)).append(", ");
                    break;
                case Time:
                case ReadTime:
                case LastEditTime:
                case ExpireAt:
                    // For example, a Time of 1000 L is written as time='<formatted 1000>', and
                    // values then holds that same string in place of the long.
                    updateBuilder.append(MessageColumn.columnName(column)).append("='").append(DbUtils.formatTimestamp(values.getAsLong(key))).append("'").append(", ");
                    values.put(key, DbUtils.formatTimestamp(values.getAsLong(key)));
                    break;
                default:
                    String value = values.getAsString(key);
                    // Only the Message column needs this. It is encoded by DbUtils and written
                    // without escapeSql, while every other text column goes through escapeSql.
                    boolean encoded = MessageColumn.needsEscape(column);
                    if (encoded) {
                        value = DbUtils.encodeValue(value);
                        values.put(key, value);
                    }
                    updateBuilder.append(MessageColumn.columnName(column)).append("='").append(encoded ? value : escapeSql(value)).append("', ");
                    break;
            }
        }

        // Each column ends with ", ", and values is known to be non-empty, so removing the last
        // two characters always takes off that trailing separator.
        if (updateBuilder.length() >= 2) {
            updateBuilder.deleteCharAt(updateBuilder.length() - 1);
            updateBuilder.deleteCharAt(updateBuilder.length() - 1);
        }

        updateBuilder.append(" WHERE ");
        updateBuilder.append(MessageColumn.columnName(MessageColumn.ImId)).append("='").append(escapeSql(imId)).append("'");

        // Writes only the current user's row when filtering, matching the scope of the reads.
        if (filterByUsername) {
            updateBuilder.append(" AND ");
            updateBuilder.append(MessageColumn.columnName(MessageColumn.Username)).append("='").append(escapeSql(username)).append("'");
        }

        database.execSQL(updateBuilder.toString());

        if (updateFlag) {
            // The exact SQL text is handed to ConferenceHost, so the statement must be complete
            // before this point.
            ConferenceHost.getInstance().replaceText("update", tableName, updateBuilder.toString());
        }
    }

    /**
     * Updates the currently logged in username
     */
    public synchronized void setUsername(String username) {
        // Runs the table version step before executing the table statement from SqlStatements. The
        // new username is stored in between, and every later user-scoped query uses it.
        DbUtils.upgradeVersion(database, tableName, 1);
        this.username = username;

        String query = SqlStatements.IM_TABLE_SQL;
        database.execSQL(query);
    }

    /**
     * Stores the review state as its ordinal and writes reviewBy as SQL NULL when it is null,
     * otherwise as an escaped quoted literal. The finished statement is then handed to
     * ConferenceHost.
     */
    public synchronized void updateReviewStatus(String imId, MocaSettings.ReviewStatus reviewStatus, String reviewBy) {
        StringBuilder updateBuilder = new StringBuilder();
        updateBuilder.append("UPDATE ").append(tableName).append(" SET ")
                .append(MessageColumn.columnName(MessageColumn.ReviewStatus)).append("=").append(reviewStatus.ordinal())
                .append(", ").append(MessageColumn.columnName(MessageColumn.ReviewBy)).append("=").append(reviewBy == null ? "NULL" : "'" + escapeSql(reviewBy) + "'")
                .append(" WHERE ").append(MessageColumn.columnName(MessageColumn.ImId)).append("='").append(escapeSql(imId)).append("'");

        if (filterByUsername) {
            updateBuilder.append(" AND ").append(MessageColumn.columnName(MessageColumn.Username)).append("='").append(escapeSql(username)).append("'");
        }

        database.execSQL(updateBuilder.toString());

        ConferenceHost.getInstance().replaceText("reviewstatus", tableName, updateBuilder.toString());
    }

    /**
     * Deletes one message locally and in ConferenceHost, then pushes a top-up for its conversation.
     * The lookup for a missing imMessage runs after the delete, so it finds nothing once the row
     * is gone, and no top-up is sent.
     */
    public synchronized void deleteRecord(String imId, MocaMessageUtils.ImMessage imMessage) {
        String whereClause = MessageColumn.columnName(MessageColumn.ImId) + "=?";
        List<String> whereArgs = new ArrayList<>();

        whereArgs.add(imId);

        if (filterByUsername) {
            whereClause += " AND " + MessageColumn.columnName(MessageColumn.Username) + "=?";
            whereArgs.add(username);
        }

        // The row is removed with bound arguments, and ConferenceHost gets the same clause and
        // argument values. deletedCount is passed on to sendTopUp.
        int deletedCount = database.delete(tableName, whereClause, whereArgs.toArray(new String[0]));

        ConferenceHost.getInstance().deleteWhere("delete", tableName, whereClause, whereArgs.toArray(new String[0]));

        if (imMessage == null) {
            imMessage = this.findByImId(imId);
        }

        if (imMessage == null) {
            return;
        }

        // An empty gid means a one-to-one message, so the top-up goes to its contact. The -1 makes
        // sendTopUp first check whether the conversation still has at least 5 messages in
        // ConferenceHost.
        if (TextUtils.isEmpty(imMessage.gid)) {
            this.sendTopUp(-1, imMessage.mobileno, null, null, deletedCount);
        } else {
            this.sendTopUp(-1, null, imMessage.gid, null, deletedCount);
        }
    }

    /**
     * Hides messages and clears their text, for the current user only. Unlike the other writers,
     * it does not notify ConferenceHost. imIds must not be null.
     */
    public synchronized void markDeleted(String taskId, List<String> imIds) {
        if (imIds.size() == 0) {
            return;
        }

        StringBuilder imIdConditions = new StringBuilder();
        for (int i = 0; i < imIds.size(); i++) {
            if (imIdConditions.length() != 0) {
                imIdConditions.append(", ");
            }

            imIdConditions.append("'").append(escapeSql(imIds.get(i))).append("'");
        }

        StringBuilder queryBuilder = new StringBuilder();
        // Sets the deleted flag and empties the text in one statement, so later text searches no
        // longer find these rows.
        queryBuilder.append("UPDATE ").append(tableName).append(" SET ")
                .append(MessageColumn.columnName(MessageColumn.IsDeleted)).append("=1")
                .append(", ").append(MessageColumn.columnName(MessageColumn.Message)).append("=''")
                .append(" WHERE ").append(MessageColumn.columnName(MessageColumn.ImId)).append(" IN (").append(imIdConditions.toString()).append(")");

        if (filterByUsername) {
            queryBuilder.append(" AND ").append(MessageColumn.columnName(MessageColumn.Username)).append("='").append(escapeSql(username)).append("'");
        }

        database.execSQL(queryBuilder.toString());
    }

    public synchronized void setStarred(String imId, boolean isStarred) {
        StringBuilder queryBuilder = new StringBuilder();
        // Writes the flag as 1 or 0 for one imId, then hands the same statement text to
        // ConferenceHost.
        queryBuilder.append("UPDATE ").append(tableName).append(" SET ")
                .append(MessageColumn.columnName(MessageColumn.IsStarred)).append("=").append(isStarred ? 1 : 0).append(" WHERE ")
                .append(MessageColumn.columnName(MessageColumn.ImId)).append("='").append(escapeSql(imId)).append("'");

        if (filterByUsername) {
            queryBuilder.append(" AND ").append(MessageColumn.columnName(MessageColumn.Username)).append("='").append(escapeSql(username)).append("'");
        }

        database.execSQL(queryBuilder.toString());
        ConferenceHost.getInstance().replaceText("star", tableName, queryBuilder.toString());
    }

    /**
     * Deletes the listed imids, passes the SQL to ConferenceHost, and then pushes a top-up for the
     * phone, the group, or each "g"/"c" prefixed entry in receiptList. imIds must not be null.
     */
    public synchronized void deleteByIds(List<String> imIds, String phone, String groupId, List<String> receiptList) {
        if (imIds.size() == 0) {
            return;
        }

        StringBuilder imIdParams = new StringBuilder();
        for (int i = 0; i < imIds.size(); i++) {
            if (imIdParams.length() != 0) {
                imIdParams.append(", ");
            }

            imIdParams.append("'").append(escapeSql(imIds.get(i))).append("'");
        }

        // This DELETE matches on imid alone, with no username condition. The ids are quoted and
        // escaped, and they are inserted through the format argument, not the format pattern.
        String sql = String.format("DELETE FROM " + tableName + " WHERE " + MessageColumn.columnName(MessageColumn.ImId) + " IN (%s);", imIdParams.toString());

        database.execSQL(sql);

        ConferenceHost.getInstance().replaceText("deletebyids", tableName, sql);
        // The deleted count goes in as countLoaded; expectedCount -1 keeps the 5-message check in
        // sendTopUp.
        this.sendTopUp(-1, phone, groupId, receiptList, imIds.size());
    }

    /**
     * Marks the listed messages as read. Does nothing for a null or empty array.
     */
    public synchronized void markAsRead(boolean isSystem, String[] imIds) {
        if (imIds == null || imIds.length == 0) {
            return;
        }

        StringBuilder imIdsBuilder = new StringBuilder();
        for (String imId : imIds) {
            if (imIdsBuilder.length() != 0) {
                imIdsBuilder.append(", ");
            }

            imIdsBuilder.append("'").append(escapeSql(imId)).append("'");
        }

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("UPDATE ").append(tableName).append(" SET ");

        // The isSystem path always sets the local status to Read. It sets the shared status to
        // Read only when the account does not hide read status, and it never writes readTime.
        if (isSystem) {
            queryBuilder.append(MessageColumn.columnName(MessageColumn.LocalStatus))
                    .append("=").append(MOCA_DIRECTION_STATUS.Read.ordinal());

            if (!MocaImpl.account.hideReadStatus) {
                queryBuilder.append(", ").append(MessageColumn.columnName(MessageColumn.Status))
                        .append("=").append(MOCA_DIRECTION_STATUS.Read.ordinal());
            }
        } else {
            // The other path sets both statuses to Read and stamps readTime with the current time.
            queryBuilder.append(MessageColumn.columnName(MessageColumn.LocalStatus))
                    .append("=").append(MOCA_DIRECTION_STATUS.Read.ordinal())
                    .append(", ").append(MessageColumn.columnName(MessageColumn.Status))
                    .append("=").append(MOCA_DIRECTION_STATUS.Read.ordinal())
                    .append(", ").append(MessageColumn.columnName(MessageColumn.ReadTime))
                    .append("='").append(DbUtils.formatTimestamp(System.currentTimeMillis())).append("'");
        }

        queryBuilder.append(" WHERE ").append(MessageColumn.columnName(MessageColumn.ImId))
                .append(" IN (").append(imIdsBuilder.toString()).append(")");

        if (filterByUsername) {
            queryBuilder.append(" AND ").append(MessageColumn.columnName(MessageColumn.Username))
                    .append("='").append(escapeSql(username)).append("'");
        }

        database.execSQL(queryBuilder.toString());
        ConferenceHost.getInstance().replaceText("markasread", tableName, queryBuilder.toString());
    }

    /**
     * Inserts one message for the current username. It returns false when the imId is already
     * stored (unless skipExistsCheck is set), when insert reports -1, or when any exception is
     * thrown. Null mobileno, gid and ttl are replaced with "" on the caller's object itself.
     */
    public synchronized boolean insertRecord(boolean skipExistsCheck, MocaMessageUtils.ImMessage imMessage, boolean isSystem) {
        try {
            if (!skipExistsCheck && this.existsImId(imMessage.imId)) {
                return false;
            }

            if (imMessage.mobileno == null) {
                imMessage.mobileno = "";
            }

            // An empty gid keeps the row on the one-to-one side of noGroupClause.
            if (imMessage.gid == null) {
                imMessage.gid = "";
            }

            if (imMessage.ttl == null) {
                imMessage.ttl = "";
            }

            ContentValues values = new ContentValues();
            values.put(MessageColumn.columnName(MessageColumn.ImId), imMessage.imId);
            values.put(MessageColumn.columnName(MessageColumn.Username), username);
            values.put(MessageColumn.columnName(MessageColumn.GId), imMessage.gid);
            values.put(MessageColumn.columnName(MessageColumn.IsReceived), imMessage.isReceived ? 1 : 0);
            values.put(MessageColumn.columnName(MessageColumn.RUsername), imMessage.mobileno);
            values.put(MessageColumn.columnName(MessageColumn.IsCompressed), imMessage.isCompressed);
            // The text is encoded before storage, which readRecordsFiltered later reverses with
            // decodeValue.
            values.put(MessageColumn.columnName(MessageColumn.Message), DbUtils.encodeValue(imMessage.message));
            values.put(MessageColumn.columnName(MessageColumn.Type), imMessage.type.ordinal());
            values.put(MessageColumn.columnName(MessageColumn.Time), DbUtils.formatTimestamp(imMessage.time));
            values.put(MessageColumn.columnName(MessageColumn.IsEdited), imMessage.isEdited ? 1 : 0);
            // An edit time of 0 or less is stored as "", which reads back as -1.
            values.put(MessageColumn.columnName(MessageColumn.LastEditTime), imMessage.lastEditTime > 0L ? DbUtils.formatTimestamp(imMessage.lastEditTime) : "");
            values.put(MessageColumn.columnName(MessageColumn.LocalStatus), imMessage.localStatus.ordinal());
            values.put(MessageColumn.columnName(MessageColumn.Status), imMessage.status.ordinal());
            values.put(MessageColumn.columnName(MessageColumn.ReadTime), DbUtils.formatTimestamp(imMessage.readTime));
            values.put(MessageColumn.columnName(MessageColumn.IsStarred), imMessage.isStarred ? 1 : 0);
            // A new row always starts not deleted, whatever isHidden holds on the message.
            values.put(MessageColumn.columnName(MessageColumn.IsDeleted), 0);
            values.put(MessageColumn.columnName(MessageColumn.Mark4Delete), imMessage.isMarkedDeleted ? 1 : 0);
            values.put(MessageColumn.columnName(MessageColumn.ReviewStatus), imMessage.reviewStatus.ordinal());
            values.put(MessageColumn.columnName(MessageColumn.ReviewBy), imMessage.reviewBy);
            values.put(MessageColumn.columnName(MessageColumn.TrackId), imMessage.trackId);
            values.put(MessageColumn.columnName(MessageColumn.Ttl), imMessage.ttl);
            values.put(MessageColumn.columnName(MessageColumn.ExpireAt), DbUtils.formatTimestampOrDefault(imMessage.expireAt, ""));

            long result = database.insert(tableName, "", values);

            // Only system inserts hand the values and message to ConferenceHost.saveAndTrim, and
            // that happens even when the local insert failed.
            if (isSystem) {
                ConferenceHost.getInstance().saveAndTrim(imMessage.imId, values, imMessage);
            }

            return result != -1L;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Counts the current user's rows. "p2p" counts only one-to-one rows, "group" counts only group
     * rows, and any other value or null counts all of them.
     */
    public synchronized int countByType(String phone) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT COUNT(1) AS total FROM ").append(tableName);

        String[] selectionArgs = null;

        if (filterByUsername) {
            queryBuilder.append(" WHERE ").append(MessageColumn.Username.getName()).append("=?");
            selectionArgs = new String[]{username};
        }

        if (phone != null && (phone.equals("p2p") || phone.equals("group"))) {
            // Uses AND after an existing username WHERE; otherwise this clause opens the WHERE.
            queryBuilder.append(filterByUsername ? " AND " : " WHERE ")
                    .append(phone.equals("p2p") ? noGroupClause : groupClause);
        }

        long beginTime = System.currentTimeMillis();
        Cursor cursor = database.rawQuery(queryBuilder.toString(), selectionArgs);

        int result = 0;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Returns received messages whose local status is Read while the shared status is still
     * Received.
     */
    public synchronized List<MocaMessageUtils.ImMessage> loadUnreadReceived() {
        StringBuilder queryBuilder = new StringBuilder("SELECT * FROM " + tableName + " WHERE ");

        queryBuilder.append(MessageColumn.columnName(MessageColumn.IsReceived)).append("=1 AND ")
                .append(MessageColumn.columnName(MessageColumn.LocalStatus)).append("='")
                .append(MOCA_DIRECTION_STATUS.Read.ordinal()).append("' AND ")
                .append(MessageColumn.columnName(MessageColumn.Status)).append("='")
                .append(MOCA_DIRECTION_STATUS.Received.ordinal()).append("'");

        if (filterByUsername) {
            queryBuilder.append(" AND ").append(MessageColumn.columnName(MessageColumn.Username))
                    .append("='").append(escapeSql(username)).append("'");
        }

        Cursor cursor = database.rawQuery(queryBuilder.toString(), null);
        List<MocaMessageUtils.ImMessage> messages = this.readRecords("", cursor);
        CallRegistry.closeCursor(cursor);
        return messages;
    }

    /**
     * text is the group id and phone the row limit. As in loadByContact, ORDER BY time DESC is
     * added only with a positive limit.
     */
    public synchronized List<MocaMessageUtils.ImMessage> loadByGroupId(String text, int phone) {
        String query = "SELECT * FROM " + tableName + " WHERE ";
        String[] params;

        if (filterByUsername) {
            query += MessageColumn.columnName(MessageColumn.Username) + "=? AND "
                    + MessageColumn.columnName(MessageColumn.GId) + "=?";
            params = new String[]{username, text};
        } else {
            query += MessageColumn.columnName(MessageColumn.GId) + "=?";
            params = new String[]{text};
        }

        if (phone > 0) {
            query += " ORDER BY time DESC";
            query += " LIMIT " + phone;
        }

        Cursor cursor = database.rawQuery(query, params);
        List<MocaMessageUtils.ImMessage> records = this.readRecords("", cursor);
        CallRegistry.closeCursor(cursor);
        return records;
    }

    /**
     * Despite the name, gGroup picks either a contact or a group page. For example, pad 20 and
     * limit 20 return the 21st to 40th newest rows. It returns null when gGroup names neither.
     */
    public synchronized List<MocaMessageUtils.ImMessage> loadPageForGroup(String taskId, int pad, int limit, String gGroup, String contactId, String mediaFilter) {
        StringBuilder queryBuilder = new StringBuilder();
        List<String> queryParams = new ArrayList<>();

        int ret = this.appendQueryFilters(taskId, pad, -1L, limit, -1L, gGroup, contactId, mediaFilter, null, queryBuilder, queryParams);

        if (ret == -1) {
            return null;
        }

        Cursor cursor = database.rawQuery(queryBuilder.toString(), queryParams.toArray());
        this.pairs.clear();
        List<MocaMessageUtils.ImMessage> records = this.readRecordsFiltered("", cursor, mediaFilter, ret);
        CallRegistry.closeCursor(cursor);
        return records;
    }

    /**
     * isMarkedDeleted picks which flag to set: mark4delete when true, isdeleted when false. In
     * both cases the text is cleared and the local status is set to Read, then the statement goes
     * to ConferenceHost.
     */
    public synchronized void updateDeleted(String imId, boolean isMarkedDeleted) {
        String sql;
        StringBuilder queryBuilder = new StringBuilder("UPDATE " + (sql = tableName) + " SET ").append(isMarkedDeleted ? MessageColumn.Mark4Delete.getName() : MessageColumn.IsDeleted.getName()).append("=1, message=''").append(", ").append(MessageColumn.LocalStatus.getName()).append("=").append(MOCA_DIRECTION_STATUS.Read.ordinal()).append(" WHERE ").append(MessageColumn.ImId.getName()).append("='").append(escapeSql(imId)).append("'");

        if (filterByUsername) {
            queryBuilder.append(" AND ").append(MessageColumn.Username.getName()).append("='").append(escapeSql(username)).append("'");
        }
        database.execSQL(queryBuilder.toString());
        ConferenceHost.getInstance().replaceText("deleted", sql, queryBuilder.toString());
    }

    /**
     * Returns all of the user's messages, or every message when not filtering, oldest first by
     * time.
     */
    public synchronized List<MocaMessageUtils.ImMessage> loadAllOrdered() {
        Cursor cursor;
        long beginTime = System.currentTimeMillis();

        if (filterByUsername) {
            String query = "SELECT * FROM " + tableName + " WHERE " + MessageColumn.columnName(MessageColumn.Username)
                    + "=? ORDER BY " + MessageColumn.columnName(MessageColumn.Time);
            cursor = database.rawQuery(query, new String[]{username});
        } else {
            String query = "SELECT * FROM " + tableName + " ORDER BY " + MessageColumn.columnName(MessageColumn.Time);
            cursor = database.rawQuery(query, null);
        }

        List<MocaMessageUtils.ImMessage> messages = this.readRecords("", cursor);
        CallRegistry.closeCursor(cursor);
        return messages;
    }

    /**
     * Deletes every row of a group for the current user, and passes the same clause and arguments
     * to ConferenceHost.
     */
    public synchronized void deleteByGroupId(String text) {
        String whereClause = MessageColumn.columnName(MessageColumn.GId) + "=?";
        List<String> whereArgs = new ArrayList<>();

        whereArgs.add(text);

        if (filterByUsername) {
            whereClause += " AND " + MessageColumn.columnName(MessageColumn.Username) + "=?";
            whereArgs.add(username);
        }

        database.delete(tableName, whereClause, whereArgs.toArray(new String[0]));

        ConferenceHost.getInstance().deleteWhere("deletebygroupid", tableName, whereClause, whereArgs.toArray(new String[0]));
    }

    /**
     * Not synchronized, so it can run while a synchronized read holds the instance lock, and the
     * read sees the flag between rows. taskId is not read.
     */
    public void setCancelled(String taskId, boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Returns the messages that have both a non-empty ttl and a non-empty expireAt. insertRecord
     * stores "" for each when it is absent, so such rows are left out.
     */
    public synchronized List<MocaMessageUtils.ImMessage> loadWithTtl() {
        String query = "SELECT * FROM " + tableName + " WHERE ";
        String filter;
        if (filterByUsername) {
            filter = MessageColumn.columnName(MessageColumn.Username) + "='" + escapeSql(username) + "'" + " AND ";
            query += filter;
        }

        filter = MessageColumn.columnName(MessageColumn.Ttl) + " IS NOT NULL AND " + MessageColumn.columnName(MessageColumn.Ttl) + " != ''";
        query += filter;
        filter = MessageColumn.columnName(MessageColumn.ExpireAt) + " IS NOT NULL AND " + MessageColumn.columnName(MessageColumn.ExpireAt) + " != ''";
        query += " AND " + filter;
        Cursor cursor = database.rawQuery(query, null);
        List<MocaMessageUtils.ImMessage> records = this.readRecords("", cursor);
        CallRegistry.closeCursor(cursor);
        return records;
    }

    /**
     * Returns false for an empty id without querying. LIMIT 1 keeps the cursor to a single row,
     * which is enough for a yes or no.
     */
    public synchronized boolean existsImId(String imId) {
        if (TextUtils.isEmpty(imId)) {
            return false;
        }

        boolean exists = false;
        String query = "SELECT imid FROM " + tableName
                + " WHERE " + MessageColumn.columnName(MessageColumn.ImId) + "=?";

        if (filterByUsername) {
            query += " AND " + MessageColumn.columnName(MessageColumn.Username) + "=?";
        }

        query += " LIMIT 1";

        Cursor cursor = database.rawQuery(query, filterByUsername ? new String[]{imId, username} : new String[]{imId});

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                exists = true;
            }

            cursor.close();
        }

        return exists;
    }

    /**
     * Returns the first matching row, or null when the id is empty or no row matches for the
     * current user.
     */
    public synchronized MocaMessageUtils.ImMessage findByImId(String imId) {
        if (TextUtils.isEmpty(imId)) {
            return null;
        }

        String query = "SELECT * FROM " + tableName + " WHERE ";

        if (filterByUsername) {
            query += MessageColumn.columnName(MessageColumn.Username) + "=? AND ";
        }

        query += MessageColumn.columnName(MessageColumn.ImId) + "=?";
        Cursor cursor = database.rawQuery(query, filterByUsername ? new String[]{username, imId} : new String[]{imId});
        List<MocaMessageUtils.ImMessage> records = this.readRecords("", cursor);
        CallRegistry.closeCursor(cursor);

        if (records.size() != 0) {
            return records.get(0);
        }

        return null;
    }

    /**
     * Returns the outgoing messages whose shared status is Queued, Sending or UiFailed.
     */
    public synchronized List<MocaMessageUtils.ImMessage> loadPendingSend() {
        String query = "SELECT * FROM " + tableName + " WHERE ";
        if (filterByUsername) {
            query += MessageColumn.columnName(MessageColumn.Username) + "=? AND ";
        }

        query += "(" + MessageColumn.columnName(MessageColumn.Status) + " = '" + MOCA_DIRECTION_STATUS.Queued.ordinal() + "'";
        query += " OR " + MessageColumn.columnName(MessageColumn.Status) + " = '" + MOCA_DIRECTION_STATUS.Sending.ordinal() + "'";
        query += " OR " + MessageColumn.columnName(MessageColumn.Status) + " = '" + MOCA_DIRECTION_STATUS.UiFailed.ordinal() + "'";
        query += ")";
        Cursor cursor = database.rawQuery(query, filterByUsername ? new String[]{username} : null);
        List<MocaMessageUtils.ImMessage> records = this.readRecords("", cursor);
        CallRegistry.closeCursor(cursor);
        return records;
    }

    /**
     * Removes every message of the given user, without notifying ConferenceHost.
     */
    public synchronized void deleteByUsername(String username) {
        // Filters on the username argument, not on the current username field.
        database.delete(tableName, MessageColumn.columnName(MessageColumn.Username) + "=?", new String[]{username});
    }

    /**
     * Maps each constant to its lowercase column name. updateRecord looks keys up by constant
     * name, and queries use columnName. readRecordsFiltered never copies Extra1 or Extra2 into a
     * message.
     */
    public enum MessageColumn {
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

        private MessageColumn(String name) {
            this.name = name;
        }

        private String getName() {
            return this.name;
        }

        public static String columnName(MessageColumn column) {
            return column.getName();
        }

        /**
         * Only the Message column returns true. updateRecord then stores that value through
         * DbUtils.encodeValue instead of escapeSql.
         */
        public static boolean needsEscape(MessageColumn column) {
            return isMessage(column);
        }

        private static boolean isMessage(MessageColumn column) {
            return column == Message;
        }
    }
}
