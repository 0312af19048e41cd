/*
 * Turns server replies into stored messages, contacts and group members, and into listener
 * callbacks for a messaging session. handleSyncResponse switches on the server command: it unpacks
 * compressed XML when given, parses it into per-session or per-group message lists or a contact
 * list, inserts unknown items, and writes only the changed columns of known ones. Along the way it
 * reports progress to the OnMocaListener and, for most commands, ends by asking the MocaImpl
 * session to schedule more work. The inner Runnable classes hold data for work done later: two
 * pass a command and payload to dispatchFcmInfo, and one reports a change in typing state.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public final class MocaImplCB extends MocaJavaCB implements MocaFtListener
{
    private static final String logTag;
    private final OnMocaListener listener;
    private final MocaImpl session;
    private final HashMap<String, String> pendingSlides;
    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates this object and posted runnables run on that thread; Handler() throws if that thread
     * has no Looper.
     */
    private final Handler handler = new Handler();
    private final HashMap<String, TypingStatusTask> typingTasks = new HashMap<String, TypingStatusTask>();

    /**
     * Holds a call id, command and payload so the dispatch can run later as a Runnable.
     */
    public class DelayedEventTask implements Runnable
    {
        private final int callId;
        private final MocaCommon.ServerCommand command;
        private final String payload;

        @Override
        public String toString() {
            return "";
        }

        /**
         * Private, so only code inside MocaImplCB can create it.
         */
        private DelayedEventTask(int callId, MocaCommon.ServerCommand command, String payload) {
            this.callId = callId;
            this.command = command;
            this.payload = payload;
        }

        @Override
        public void run()
        {
            // Passes null as the FCM info, unlike MessageDispatchTask, which forwards the info it
            // was given.
            dispatchFcmInfo(MocaImplCB.this, this.callId, this.command, this.payload, null);
        }
    }

    /**
     * Reports one typing on or off change for a peer, either in a group or one-to-one.
     */
    public class TypingStatusTask implements Runnable
    {
        private final String peerId;
        private final String groupId;
        private final boolean typing;

        public TypingStatusTask(String peerId, String groupId, boolean typing)
        {
            this.peerId = peerId;
            this.groupId = groupId;
            this.typing = typing;
        }

        @Override
        public void run()
        {
            // The key is peerId and groupId joined with no separator, so peer 12 in group 3 gives
            // 123. This entry is removed from the map given by getTypingTasks before the listener
            // is called.
            getTypingTasks(MocaImplCB.this).remove(this.peerId + this.groupId);

            // A non-empty groupId means group typing and is always reported; one-to-one typing is
            // reported only when isContactBlockedFor returns false for the peer.
            if (!TextUtils.isEmpty(this.groupId))
            {
                getListener(MocaImplCB.this).onReceiveIMGroupTypingStatus(this.typing, this.groupId, this.peerId);
            }
            else if (!isContactBlockedFor(MocaImplCB.this, this.peerId))
            {
                getListener(MocaImplCB.this).onReceiveIMTypingStatus(this.typing, this.peerId);
            }
        }
    }

    /**
     * Finds the server command from the opening tag of a raw message and dispatches the message
     * with its FCM info.
     */
    public class MessageDispatchTask implements Runnable {
        private final int messageId;
        private final String message;
        private final MOCA_FCM_INFO fcmInfo;

        public MessageDispatchTask(int messageId, String message, MOCA_FCM_INFO fcmInfo)
        {
            this.messageId = messageId;
            this.message = message;
            this.fcmInfo = fcmInfo;
        }

        @Override
        public void run() {
            // Any exception here, such as one from a null message, ends the task without
            // dispatching and without a report.
            try
            {
                // Only the first 40 characters are searched, so the opening tag must end within
                // them.
                String messageSlice = this.message.substring(0, Math.min(this.message.length(), 40));
                // Keeps everything up to and including the first >, so "<ims><im>..." gives
                // "<ims>". If no > falls in the slice, indexOf gives -1 and the tag is empty.
                String tag = messageSlice.substring(0, messageSlice.indexOf(">") + 1);
                MocaCommon.ServerCommand command = MocaCommon.ServerCommand.fromTag(tag);

                // Messages whose tag maps to NONE are dropped without dispatching.
                if (command == MocaCommon.ServerCommand.NONE)
                {
                    return;
                }

                dispatchFcmInfo(MocaImplCB.this, this.messageId, command, this.message, this.fcmInfo);
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Applies one sync reply. Each case parses message, or data fields for INITCOMPLETED, merges
     * the result into local storage, reports progress under one progress id, and in most cases
     * schedules further session work.
     */
    public void handleSyncResponse(int callId, MocaCommon.ServerCommand command, boolean status, String message, HashMap<String, String> data)
    {
        // The progress id joins the command type and the call id with an underscore, so type T
        // with callId 12 gives T_12. Every progress report in this call uses it.
        final String progressId = command.getType() + "_" + callId;
        String reqId;

        switch (command) {
            case INITCOMPLETED: {
                String httpType = data.get("httptype");

                // Only httptype initcompleted counts as finished: it schedules with true after 500
                // ms and reports done. Any other value schedules with false.
                if ("initcompleted".equals(httpType)) {
                    this.session.scheduleDeferred(true, 500);
                    this.listener.onProgressStatus(progressId, "initcompleted", 0, 0, true);

                    // When cachedKey.isOn is false, a contacts-presence request is queued and both
                    // user and group pictures are set. Otherwise only the user picture is set.
                    if (!MocaImpl.account.cachedKey.isOn) {
                        RequestObject phoneRequest = RequestBuilder.buildRequest(RequestType.GET_CONTACTS_PRESENCE_REST);
                        RequestQueue p = RequestQueue.getInstance();
                        p.enqueue(phoneRequest);
                        MocaMessages.setUserPicture("", true);
                        MocaMessages.setGroupPicture("", true);
                    } else {
                        MocaMessages.setUserPicture("", true);
                    }
                } else {
                    this.session.scheduleDeferred(false, 500);
                }
                break;
            }
            case GET_IMS: {
                String requestId = data.get("action");
                String compressed = data.get("compressed");

                // A non-empty compressed field replaces the message body. The decompressed text is
                // wrapped in ims tags so the parser sees the same root element as an uncompressed
                // reply.
                if ((compressed != null) && (compressed.length() != 0)) {
                    long t1 = System.currentTimeMillis();
                    int ss = compressed.length();
                    String decompressed = TritonUtil.decompressText(compressed);
                    String newMessage = "<ims>" + decompressed + "</ims>";
                    message = newMessage;
                }
                HashMap<String, List<MOCA_IM>> ims = MocaXmlParser.parseImList(command, message, null);
                // Only the action value fullsync, in any case, turns on deletion of stale cached
                // messages below.
                boolean isOldIms = TritonUtil.lowerCaseOrEmpty(requestId).equals("fullsync");

                Set<String> keys = ims.keySet();
                for (String key : keys) {
                    List<MOCA_IM> imList = ims.get(key);
                    if (imList != null) {
                        imList.size();
                    }
                }
                // Map keys are session ids with a one-character prefix; substring(1) below strips
                // it to get the contact passed to the DAO.
                for (String sessionId : keys) {
                    List<MOCA_IM> imList = (List<MOCA_IM>) ims.get(sessionId);

                    if (imList == null) {
                        continue;
                    }
                    int size = imList.size();

                    if (size == 0) {
                        continue;
                    }
                    // Only ids of messages whose own sessionId matches the key are used to look up
                    // cached copies.
                    List<String> imIds = new ArrayList<String>();
                    for (MOCA_IM im : imList) {
                        if (sessionId.equals(im.sessionId())) {
                            imIds.add(im.imId);
                        }
                    }

                    List<MocaMessageUtils.ImMessage> cachedIms = MessageDao.getInstance().loadByIds("all", imIds.toArray(new String[0]));

                    // On a full sync, a cached message is deleted unless the same id is also among
                    // the contact's local messages. If loadByContact returns null, every cached
                    // message is marked for deletion.
                    if (isOldIms) {
                        List<String> deleteImIds = new ArrayList<String>();
                        List<String> deleteSessionIds = new ArrayList<String>();

                        List<MocaMessageUtils.ImMessage> localIms = MessageDao.getInstance().loadByContact(sessionId.substring(1), -1);

                        for (MocaMessageUtils.ImMessage e : cachedIms) {
                            boolean keep = false;

                            if (localIms != null) {
                                for (MocaMessageUtils.ImMessage l : localIms) {
                                    if (e.imId.equals(l.imId)) {
                                        keep = true;
                                        break;
                                    }
                                }

                                if (keep)
                                    continue;
                            }
                            deleteImIds.add(e.imId);
                        }

                        // The session id is queued for deletion only when more messages are
                        // deleted than ids were looked up.
                        if (imIds.size() < deleteImIds.size()) {
                            deleteSessionIds.add(sessionId);
                        }
                        MessageDao.getInstance().deleteByIds(deleteImIds, null, null, deleteSessionIds);
                    }

                    int cachedCount = cachedIms.size();
                    int fetchCount = imList.size();

                    // Lists of more than 10 messages are wrapped in setDatabaseKey("im") before
                    // the loop and setDatabaseName("im") after it. Shorter lists call neither.
                    if (fetchCount > 10) {
                        EncryptedDatabase.setDatabaseKey("im");
                    }
                    // Starts at the fetched count and drops by one for each cached message that is
                    // only updated, so 12 fetched with 5 cached sends 7. Skipped messages with an
                    // empty id stay counted.
                    int chunkCount = fetchCount;

                    for (int i = 0; i < fetchCount; i++) {
                        // Progress is reported at indexes 1, 251, 501 and so on, showing i+1. For
                        // 600 messages that is 2/600, 252/600, 502/600, then the final 600/600
                        // marked done.
                        if (i % 250 == 1) {
                            this.listener.onProgressStatus(progressId, "ims_" + sessionId.substring(1), i + 1, fetchCount, false);
                        }
                        MOCA_IM im = imList.get(i);

                        // Messages without an id can't be matched or stored, so they are skipped.
                        if (TextUtils.isEmpty(im.imId)) {
                            continue;
                        }
                        MocaMessageUtils.ImMessage cachedIm = null;

                        if (cachedCount > 0) {
                            for (int j = 0; j < cachedIms.size(); j++) {
                                MocaMessageUtils.ImMessage l = (MocaMessageUtils.ImMessage) cachedIms.get(j);

                                if (l.imId.equals(im.imId)) {
                                    cachedIm = l;
                                    break;
                                }
                            }
                        }

                        // A message not found in the cache is processed as new and always saved to
                        // history, labelled with its position, such as 3/12.
                        if (cachedIm == null) {
                            boolean alwaysSaveHistory = true;
                            processImMessage(command, alwaysSaveHistory, sessionId, im, i + "/" + fetchCount, false);
                        }
                        else {
                            // A Read state on a received cached message is kept. It goes to
                            // localStatus, and also to status unless the account hides read
                            // status, so a refetch can't mark it unread again.
                            if (cachedIm.isReceived) {
                                MOCA_DIRECTION_STATUS status2 = cachedIm.localStatus;

                                if (status2 == MOCA_DIRECTION_STATUS.Read) {
                                    im.localStatus = MOCA_DIRECTION_STATUS.Read;
                                    if (!MocaImpl.account.hideReadStatus) {
                                        im.status = MOCA_DIRECTION_STATUS.Read;
                                    }
                                }
                            }
                            MocaMessageUtils.prepareMessage(logTag + "=>GET_IMS", true, im);

                            // Only the columns that differ between the cached record and the
                            // fetched message are written.
                            ContentValues values = cachedIm.diffContentValues(im);
                            MessageDao.getInstance().updateRecord(values, im.imId, false);
                            chunkCount--;
                        }
                    }

                    if (fetchCount > 10) {
                        EncryptedDatabase.setDatabaseName("im");
                    }
                    MessageDao.getInstance().sendContactUpdate(chunkCount, sessionId.substring(1), null);
                    this.listener.onProgressStatus(progressId, "ims_" + sessionId.substring(1), fetchCount, fetchCount, true);
                }

                // Runs once after every session is merged, with a 5000 ms delay.
                this.session.scheduleDeferred(false, 5000);
                break;
            }
            case GROUP_IMS: {
                // Without a groupid there is nothing to merge, and the case ends without
                // scheduling anything.
                reqId = data.get("groupid");
                if (TextUtils.isEmpty(reqId)) {
                    break;
                }
                String requestId = data.get("action");
                String compressed = data.get("compressed");

                if ((compressed != null) && (compressed.length() != 0)) {
                    long t1 = System.currentTimeMillis();
                    int ss = compressed.length();
                    String decompressed = TritonUtil.decompressText(compressed);
                    String newMessage = "<groupims>" + decompressed + "</groupims>";
                    message = newMessage;
                }

                // The group id is passed to the parser so each parsed message is tied to that
                // group.
                HashMap<String, List<MOCA_IM>> ims = MocaXmlParser.parseImList(command, message, reqId);

                for (String key : ims.keySet()) {
                    List<MOCA_IM> imList = ims.get(key);

                    if (imList == null) {
                        continue;
                    }

                    int fetchCount = imList.size();
                    // Messages are sorted by time before indexing, so the cache-limit window below
                    // covers the newest ones.
                    ListSorters.sortMessagesByTime(imList);

                    // All cached messages of the group are loaded once per key; matched entries
                    // are removed from this list as they are found.
                    List<MocaMessageUtils.ImMessage> cachedIms = MessageDao.getInstance().loadByGroupId(reqId, -1);

                    int cachedCount = cachedIms.size();
                    // Only indexes above startDiff get the true flag. With 120 fetched and a cache
                    // limit of 100, startDiff is 20, so indexes 21 to 119 get it.
                    int startDiff = fetchCount - MessageStore2.getCacheLimit();

                    for (int i = 0; i < imList.size(); i++) {
                        if (i % 250 == 1) {
                            this.listener.onProgressStatus(progressId, "groupims_" + reqId, i + 1, imList.size(), false);
                        }
                        MOCA_IM im = (MOCA_IM) imList.get(i);

                        MocaMessageUtils.ImMessage cachedIm = null;

                        if (cachedCount > 0) {

                            for (MocaMessageUtils.ImMessage e : cachedIms) {
                                // The match is removed and the loop breaks at once, so the list
                                // isn't walked after it changes. A repeated id in the fetch then
                                // counts as new the second time.
                                if (e.imId.equals(im.imId)) {
                                    cachedIm = e;
                                    cachedIms.remove(e);
                                    break;
                                }
                            }

                        }

                        if (cachedIm == null) {
                            // cachedCount was taken before any removal, so history is always saved
                            // for new messages only when the group had no cached messages at all.
                            boolean alwaysSaveHistory = cachedCount <= 0;

                            // The key is passed as the session id, and the label has the form g
                            // followed by group id, colon and index, such as g55:4/120.
                            processImMessage(command, alwaysSaveHistory, key, im, "g" + reqId + ":" + i + "/" + fetchCount, startDiff < i);
                        } else {
                            MocaMessageUtils.prepareMessage(logTag + "=>GROUP_IMS", true, im);

                            if (cachedIm.isReceived) {
                                MOCA_DIRECTION_STATUS cachedStatus = cachedIm.localStatus;

                                if (cachedStatus == MOCA_DIRECTION_STATUS.Read) {
                                    im.localStatus = MOCA_DIRECTION_STATUS.Read;
                                    if (!MocaImpl.account.hideReadStatus) {
                                        im.status = MOCA_DIRECTION_STATUS.Read;
                                    }
                                }
                            }

                            ContentValues values = cachedIm.diffContentValues(im);
                            MessageDao.getInstance().updateRecord(values, im.imId, startDiff < i);
                        }
                    } {
                        // Marks this key's progress as done after its last message.
                        this.listener.onProgressStatus(progressId, "groupims_" + reqId, imList.size(), imList.size(), true);
                    }
                }

                String requestIdStr = TritonUtil.safeString(data.get("requestid"));
                // The history callback fires only when requestid contains historyon followed by
                // the group id, such as historyon55 for group 55.
                if(requestIdStr.contains("history"+"on" + reqId)) {
                    // Copied into a final local so the anonymous Runnable can read it; the post
                    // makes the listener run on the handler's thread.
                    final String groupIdCopy=reqId;
                    handler.post(new Runnable(){
                        public void run()
                        {
                            getListener(MocaImplCB.this).onReceivedGroupHistory("list",
                                    "",
                                    groupIdCopy);
                        }
                    });
                }
                // Same 5000 ms deferred scheduling as GET_IMS, reached whenever a groupid was
                // present.
                session.scheduleDeferred(false, 5000);

                break;
            }
            case GROUP_IMS_ALL: {
                List<MOCA_IM> imList;
                HashMap<String, List<MOCA_IM>> ims = new HashMap<String, List<MOCA_IM>>();

                long t1 = System.currentTimeMillis();
                int totalImCount = 0;
                // entries come in pairs: group id followed by its <groupims> body
                List<String> outer = MocaXmlParser.extractGroupIms(MocaCommon.ServerCommand.GROUP_IMS, message);

                // Reads the list two items at a time, so it needs an even length: index x is the
                // group id and x+1 its body.
                for (int x = 0; x < outer.size(); x += 2) {
                    String tag = (String) outer.get(x);
                    String bodyString = (String) outer.get(x + 1);

                    // A pair is used only when the id is non-empty and the body starts with a
                    // groupims element and holds at least one groupim.
                    if ((bodyString != null) && (bodyString.startsWith("<groupims>")) &&
                            (!TextUtils.isEmpty(tag)) &&
                            (bodyString.contains("<groupim>"))) {
                        HashMap<String, List<MOCA_IM>> current = MocaXmlParser.parseImList(command, bodyString, tag);

                        for (String id : current.keySet()) {
                            imList = current.get(id);

                            if (imList == null) {
                                continue;
                            }
                            int proposedCount = imList.size();

                            if (proposedCount == 0) {
                                continue;
                            }
                            if (proposedCount > 1) {
                                ListSorters.sortMessagesByTime(imList);
                            }
                            // Lists are stored under the group id from the pair, and totalImCount
                            // sums every stored list for the overall progress.
                            ims.put(tag, imList);
                            totalImCount += imList.size();
                        }
                    }
                }

                // As in GET_IMS, an action of fullsync switches the history rule used for new
                // messages.
                boolean isOldIms = TritonUtil.lowerCaseOrEmpty((String) data.get("action"))

                        .equals("fullsync");

                int currentIndex = 0;

                // Second pass: each group is merged against its own cached messages, which were
                // loaded once per group.
                for (String id : ims.keySet()) {

                    imList = (List<MOCA_IM>) ims.get(id);
                    // Lists in ims are never null here, since only non-empty lists were stored; -1
                    // would skip the loop.
                    int imSize = (imList != null) ? imList.size() : -1;

                    List<MocaMessageUtils.ImMessage> cachedIms = MessageDao.getInstance().loadByGroupId(id, -1);

                    int cachedCount = cachedIms.size();

                    // Same newest-window rule as GROUP_IMS, taken per group with its own size.
                    int startDiff = imSize - MessageStore2.getCacheLimit();
                    for (int i = 0; i < imSize; i++) {

                        // currentIndex runs across all groups, so progress is counted against
                        // totalImCount. The test uses the value before the increment, so index 1
                        // reports 2.
                        if (currentIndex++ % 250 == 1) {
                            this.listener.onProgressStatus(progressId, "groupims_" + id, currentIndex, totalImCount, false);
                        }
                        MOCA_IM im = (MOCA_IM) imList.get(i);
                        boolean alwaysSaveHistory = true;


                        MocaMessageUtils.ImMessage cachedIm = null;

                        if (cachedCount > 0) {

                            for (MocaMessageUtils.ImMessage e : cachedIms) {
                                if (e.imId.equals(im.imId)) {
                                    cachedIm = e;
                                    cachedIms.remove(e);
                                    break;
                                }
                            }

                        }
                        if (cachedIm == null) {
                            // A new received message already marked Read locally shows Read as its
                            // status too, unless the account hides read status.
                            if (im.isReceived) {
                                if (im.localStatus == MOCA_DIRECTION_STATUS.Read && !MocaImpl.account.hideReadStatus) {
                                    im.status = MOCA_DIRECTION_STATUS.Read;
                                }
                            }
                            // History is always saved only for groups with no cached messages, or
                            // on a full sync for groups with at most one.
                            alwaysSaveHistory = cachedCount <= 0;
                            if (isOldIms) {
                                alwaysSaveHistory = (cachedCount <= 1);
                            }
                            // The session key is g followed by the group id, matching the
                            // one-letter prefix used by the other message cases.
                            processImMessage(command, alwaysSaveHistory, "g" + id, im, "g" + id + ":" + i + "/" + imSize, startDiff < i);
                        } else {
                            MocaMessageUtils.prepareMessage(logTag + "=>GROUP_IMS", true, im);

                            if (cachedIm.isReceived) {
                                MOCA_DIRECTION_STATUS cachedStatus = cachedIm.localStatus;

                                if (cachedStatus == MOCA_DIRECTION_STATUS.Read) {
                                    im.localStatus = MOCA_DIRECTION_STATUS.Read;
                                    if (!MocaImpl.account.hideReadStatus) {
                                        im.status = MOCA_DIRECTION_STATUS.Read;
                                    }
                                }
                            }

                            ContentValues values = cachedIm.diffContentValues(im);
                            // Cached messages here are written with update, not updateRecord, so
                            // no window flag is passed.
                            MessageDao.getInstance().update(values, im.imId);
                        }
                    }
                    // Reports the running total after each group without marking it done; only the
                    // groupims_all report below is final.
                    this.listener.onProgressStatus(progressId, "groupims_" + id, currentIndex, totalImCount, false);
                }

                this.listener.onProgressStatus(progressId, "groupims_all", totalImCount, totalImCount, true);
                break;
            }
            case GET_CONTACTS:{
                        // Contacts are merged one by one when the contact table already has rows.
                        // An empty table is instead reloaded in one batch.
                        List<MOCA_CONTACT> contacts = MocaXmlParser.parseContacts(command, message);

                        if (ContactDatabase.getInstance().countContacts() > 0) {
                            for (int x = 0; x < contacts.size(); x++) {

                                MOCA_CONTACT contact = (MOCA_CONTACT) contacts.get(x);

                                // Contacts for which isGroupMember returns true are skipped in the
                                // merge.
                                if (MocaImpl.isGroupMember(contact.mobileNo)) {
                                    continue;
                                }
                                // A non-empty altName marks a group membership entry, with altName
                                // as the group id and mobileNo as the member.
                                if (!TextUtils.isEmpty(contact.altName)) {

                                    List<MocaMessageUtils.GroupRecord> localGroupMemberList = GroupMemberTable.getInstance().getMembers(contact.altName);

                                    boolean insertMember = false;
                                    boolean updateRole = false;

                                    // A member is inserted when the group has no stored members or
                                    // lacks this number. A found member is updated only when the
                                    // stored role differs from the groupRole ordinal.
                                    if (localGroupMemberList.size() == 0) {
                                        insertMember = true;
                                    } else {
                                        boolean memberFound = false;
                                        for (MocaMessageUtils.GroupRecord localGroupMember : localGroupMemberList) {
                                            if (localGroupMember.memberNo.equals(contact.mobileNo)) {
                                                memberFound = true;

                                                if (localGroupMember.role != contact.groupRole.ordinal()) {
                                                    updateRole = true;
                                                }
                                                break;
                                            }
                                        }

                                        if (!memberFound) {
                                            insertMember = true;
                                        }
                                    }

                                    if (insertMember) {
                                        MocaMessageUtils.GroupRecord groupRecord = new MocaMessageUtils.GroupRecord();
                                        groupRecord.groupId = contact.altName;
                                        groupRecord.memberNo = contact.mobileNo;
                                        groupRecord.role = contact.groupRole.ordinal();
                                        GroupMemberTable.getInstance().insertMember(groupRecord);
                                    } else if (updateRole) {
                                        ContentValues groupRecord = new ContentValues();
                                        groupRecord.put(GroupMemberTable.MemberColumn.Role.name(), Integer.valueOf(contact.groupRole.ordinal()));
                                        GroupMemberTable.getInstance().updateMember(groupRecord, contact.altName, contact.mobileNo);
                                    }

                                } else {
                                    MocaMessageUtils.ContactRecord cachedContactRecord = ContactDatabase.getInstance().getContact(contact.mobileNo);

                                    if (cachedContactRecord != null) {

                                        // An empty download path in the reply keeps the cached
                                        // one, so the diff doesn't clear it.
                                        if (TextUtils.isEmpty(contact.downloadPath)) {
                                            contact.downloadPath = cachedContactRecord.downloadPath;
                                        }

                                        // The record is written only when at least one column
                                        // differs.
                                        ContentValues values = cachedContactRecord.diffContentValues(contact);

                                        if (values.size() != 0) {
                                            ContactDatabase.getInstance().updateContact(values, contact.mobileNo);
                                        }
                                    } else {
                                        cachedContactRecord = new MocaMessageUtils.ContactRecord(contact);
                                        ContactDatabase.getInstance().saveRecord(false, cachedContactRecord);
                                    }

                                    // Muting only goes one way: a muted contact whose settings are
                                    // unmuted is set to mute for one year. An unmuted contact
                                    // never clears an existing mute.
                                    if (contact.isMuted) {
                                        MocaSettings.MOCA_NOTIFICATIONS notifications = this.session.getNotificationsByContactNo(cachedContactRecord.mobileNo);

                                        if (contact.isMuted != notifications.isMuteOn()) {
                                            notifications.setMute(true);
                                            notifications.setMuteType(MocaSettings.MOCA_NOTIFICATION_MUTE_TYPE.FOR_1_YEAR);
                                            this.session.updateNotifications(notifications);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Empty-table path: clearState comes before the batch saves and
                            // release after them. Every contact is saved as a contact here, with
                            // no group-member or altName checks.
                            ContactDatabase.getInstance().clearState();

                            for (int x = 0; x < contacts.size(); x++) {
                                MOCA_CONTACT contact = (MOCA_CONTACT) contacts.get(x);
                                MocaMessageUtils.ContactRecord newContact = new MocaMessageUtils.ContactRecord(contact);
                                ContactDatabase.getInstance().saveRecord(true, newContact);
                            }

                            ContactDatabase.getInstance().release();

                            // The mute settings are applied in a second pass, after the batch save
                            // has been released.
                            for (int x = 0; x < contacts.size(); x++) {
                                MOCA_CONTACT contact = (MOCA_CONTACT) contacts.get(x);
                                if (contact.isMuted) {
                                    MocaSettings.MOCA_NOTIFICATIONS notifications = this.session.getNotificationsByContactNo(contact.mobileNo);

                                    if (contact.isMuted != notifications.isMuteOn()) {
                                        notifications.setMute(true);
                                        notifications.setMuteType(MocaSettings.MOCA_NOTIFICATION_MUTE_TYPE.FOR_1_YEAR);
                                        this.session.updateNotifications(notifications);
                                    }
                                }
                            }
                        }

                        // Unlike the message cases, this case ends with scheduleRetry, with true
                        // and a 500 ms delay.
                        this.session.scheduleRetry(true, 500);
                        break;
                    }
        }
    }

}
