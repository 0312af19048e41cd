/*
 * Turns engine callbacks into OnMocaListener calls, database writes and outgoing messages.
 * Conference participant updates are parsed from attribute maps and applied to the matching
 * CallSession before the listener hears of them. File transfer events are posted to a Handler and
 * handled in two phases: listener notices first, then FileRecordStore and MessageDao rows and
 * upload announcements. Call timeouts, typing updates and push payloads run as Runnables on the
 * same Handler; the timeout and typing tasks are kept in maps by key and drop their own entry when
 * they run. startFtHandler registers this object as the file transfer listener.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import com.pelvino.tritonsdk.MyStatusEntry;
import common.util.text.strings.StringUtils;
import java.util.HashMap;

public final class MocaImplCB extends MocaJavaCB implements MocaFtListener {

    private static final String TAG;

    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * builds this object, and all posted tasks run there one after another.
     */
    private final Handler handler = new Handler();

    /**
     * Pending typing notices keyed by peerId + groupId; TypingStatusTask removes its own entry
     * when it runs.
     */
    private final HashMap<String, TypingStatusTask> typingTasks = new HashMap<>();

    /**
     * At most one pending timeout per call id, because setConnectingCallTimeout only schedules
     * when no entry exists.
     */
    private final HashMap<String, CallTimeoutTask> callTimeouts;

    private final HashMap<String, String> pendingSlides;

    private final OnMocaListener listener;
    private final MocaImpl session;
    /**
     * Static, so every instance shares it; the prefix increment in postFcm makes the first id 1.
     */
    private static int fcmCounter;

    /**
     * Applies one participant update for a conference session, in this order: role change, lecture
     * mode, stream codecs, participant state, a listener report, then screen-share or video view
     * handling. Unknown session ids are ignored.
     */
    public void handleParticipant(String sessionId, HashMap<String, String> params) {
        CallSession session = SessionManager.findSession(sessionId);

        if(session == null) {
            return;
        }

        // The user and state are each read from params through findFirstValue with two candidate
        // keys.
        String user = findFirstValue(params, "participant", "user");
        String state = findFirstValue(params, "sessionstatus", "status");

        String role = params.get("role");
        // A role with no status is a role change only: the user becomes the fallback id and
        // nothing else in the method runs.
        if(!TextUtils.isEmpty(role) && TextUtils.isEmpty(state)) {
            session.setFallbackId(user);
            listener.onConferenceChangeRole(true, sessionId, user);
            return;
        }
        else if(state != null) {
            // Lecture mode is found by substring, and "on" is also a substring test, so any state
            // containing both is reported as on.
            if(state.contains("lecturemode")) {
                boolean on = state.contains("on");
                listener.onConferenceLectureMode(true, sessionId, on ? "on" : "off");
                return;
            }
        }

        String type = params.get("session");
        boolean sharing = false;
        // Only app or screen shares that carry a "sharer" key count as sharing; their type gains a
        // suffix, e.g. "screenshare" becomes "screenshare:sharer".
        if(!TextUtils.isEmpty(type) && ("appshare".equals(type) || "screenshare".equals(type))) {
            if(params.containsKey("sharer")) {
                sharing = true;
                type = StringUtils.concat(type, ":sharer");
            }
        }

        // Only the three leave states make a participant inactive; a null state leaves active
        // true.
        boolean active = !("left".equals(state) || "leave".equals(state) || "end".equals(state));

        // An id with an underscore carries a stream id in its second segment, e.g. "conf_42_a"
        // gives streamId "42".
        if(sessionId.contains("_")) {
            String[] parts = sessionId.split("_");
            String streamId = parts[1];

            session.updateStreamCodecs(streamId, active, user, null);
        }
        // Started adds the participant, stopped updates it, a leave state removes it; any other
        // state changes nothing here.
        if("sessionstarted".equals(state)) {
            session.setParticipant(true, user, type);
        }
        else if("sessionstopped".equals(state)) {
            session.updateParticipant(user, type);
        }
        else if(!active) {
            session.setParticipant(false, user, type);
        }

        // Reached by every update that passed the role and lecture-mode checks.
        listener.onConferenceParticipantStatus("", sessionId, type, state, user);

        boolean started = "sessionstarted".equals(state);

        // A share event returns here, so the video view logic below never runs for it; a share
        // that did not start also drops the sharer, clears the "ss" media type and switches the
        // view to "vad".
        if(sharing) {
            listener.onConferenceSharingNotify(sessionId, user, started ? "on" : "off");

            if(!started) {
                MocaMessages.sendConferenceAction(sessionId, "dropas", user);
                session.setMediaType(false, "ss");
                MocaMessages.changeView(sessionId, "vad");
            }

            return;
        }

        // When video starts and the session has video, the view is reset first if a video source
        // exists, then set to "vad".
        if(started && "video".equals(type)) {
            if(session.hasVideo()) {
                if(session.getVideoSource() != null) {
                    MocaMessages.changeView(sessionId, "reset");
                }
                MocaMessages.changeView(sessionId, "vad");
            }
        }
    }

    @Override
    public void onMocaFtStatus(final MediaItem item, final long bytesOrDuration, final long total) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(item.customPicture) {
                        return;
                    }

                    getListener(MocaImplCB.this).onFileTransferStatus(item.getThumbnailUrl(), item.getUrl(), item.getSessionId(),
                        item.getFilePath(), bytesOrDuration, total, item.getCategory());
                }
                catch(Exception e) {
                }
            }
        });
    }

    @Override
    public void onMocaFtStatus(final MediaItem item, final boolean complete, final MocaCommon.TransferStatus status, final String error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(item.customPicture) {
                        // Custom pictures are handled only here: finished uploads and downloads,
                        // and failed uploads; they never reach the record phase.
                        if(complete && item.isCompleted()) {
                            if(item.isUpload()) {
                                String caption = item.getFileName();

                                // The duration field serves as the timestamp for this upload, with
                                // the current time used when it is zero or negative.
                                long ts = item.getDuration();

                                if(ts <= 0) {
                                    ts = System.currentTimeMillis();
                                }

                                MOCA_STATUS_CODE status2;

                                // An item with a thumbnail URL is announced as a group picture,
                                // any other as a file upload.
                                if(item.hasThumbnail()) {
                                    status2 = MocaMessages.uploadPicInGroup(item.getSessionId(),
                                        item.getThumbnailUrl(true),
                                        caption,
                                        item.getFileSize());
                                }
                                else {
                                    status2 = MocaMessages.uploadFile(false, item.getSessionId(),
                                        item.getUrl(true), caption,
                                        item.getFileSize(), "",
                                        ts, "");
                                }


                                // If the announcement does not return OK, no picture change is
                                // reported.
                                if(status2 != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                    return;
                                }

                                if(item.hasThumbnail()) {
                                    getListener(MocaImplCB.this).onGroupPictureChanged(true, item.getThumbnailUrl(), item.getFilePath());
                                }
                                else if(MocaImpl.isGroupMember(item.getUrl())) {
                                    MocaImpl.account.picture = item.getFilePath();

                                    ContentValues cv = new ContentValues();
                                    cv.put(ContactsTable.ContactColumn.Picture.name(), item.getFilePath());
                                    ContactsTable.getInstance().updateContact(cv, MocaImpl.account.getUserId());

                                    getListener(MocaImplCB.this).onProfilePictureChanged(true, item.getFilePath());
                                }
                            }
                            else if(item.isDownload()) {
                                // Downloads follow the same choice as uploads, with a third case
                                // for another contact's picture that needs no table update.
                                ContentValues cv = new ContentValues();

                                if(item.hasThumbnail()) {
                                    getListener(MocaImplCB.this).onGroupPictureChanged(true, item.getThumbnailUrl(), item.getFilePath());
                                }
                                else if(MocaImpl.isGroupMember(item.getUrl())) {
                                    MocaImpl.account.picture = item.getFilePath();
                                    cv.put(ContactsTable.ContactColumn.Picture.name(), item.getFilePath());
                                    ContactsTable.getInstance().updateContact(cv, MocaImpl.account.getUserId());

                                    getListener(MocaImplCB.this).onProfilePictureChanged(true, item.getFilePath());
                                }
                                else {
                                    getListener(MocaImplCB.this).onReceivedContactPicture(item.getUrl(), item.getFilePath());
                                }
                            }
                        }
                        else if(!complete && item.isUpload()) {
                            if(item.hasThumbnail()) {
                                getListener(MocaImplCB.this).onGroupPictureChanged(false, item.getThumbnailUrl(), item.getFilePath());
                            }
                            else if(MocaImpl.isGroupMember(item.getUrl())) {
                                getListener(MocaImplCB.this).onProfilePictureChanged(false, item.getFilePath());
                            }
                        }
                        return;
                    }
                    else {
                        // Status items report the transfer status with progress -1.
                        if(item.myStatus) {
                            getListener(MocaImplCB.this).onFileStatus(item.getThumbnailUrl(), item.getUrl(),
                                item.getSessionId(), item.getFilePath(),
                                "" + String.valueOf(status), -1, item.getCategory());
                        }
                        else {
                            // Progress stays -1 unless the item is a doc share, which reports its
                            // retry count on upload and its progress on download.
                            int progress = -1;

                            if(item.isDocShare()) {
                                if(item.isUpload()) {
                                    progress = item.getRetryCount();
                                }
                                else {
                                    progress = item.getProgress();
                                }
                            }

                            // A finished doc share download is reported as a presentation share
                            // instead of a file status; a locked one also reports the presenter
                            // stored for its session id.
                            if(item.isDocShare() && item.isCompleted() && item.isDownload()) {
                                getListener(MocaImplCB.this).onReceivedPresentationShare(item.getUrl(),
                                        item.getThumbnailUrl(),
                                        item.getSessionId(),
                                            item.getProgress(),
                                            item.getRetryCount(),
                                            item.getDataBytes());

                                if(item.isLocked()) {
                                    String p = (String) getPresenters(MocaImplCB.this).get(item.getSessionId());

                                    getListener(MocaImplCB.this).onPresenterNotify(item.getUrl(), item.getThumbnailUrl(),
                                            item.getSessionId(), p);
                                }
                            }
                            else {
                                getListener(MocaImplCB.this).onFileStatus(item.getThumbnailUrl(), item.getUrl(),
                                        item.getSessionId(), item.getFilePath(),
                                        "" + String.valueOf(status), progress, item.getCategory());
                            }

                            // Thumbnails and voicemail greetings return after this block and so
                            // skip the record phase; a failed one first adds a pending dial entry
                            // for its session.
                            if(item.isThumbnail() || item.vmGreeting) {
                                if(!complete) {
                                    getSessionManager(MocaImplCB.this).addPendingDial(item.getSessionId(), true);
                                }

                                SessionManager.removeEntry("thumb|vmgreeeting", item.getSessionId(), item.isThumbnail());

                                // Only a finished greeting upload turns the voicemail greeting on.
                                if(item.vmGreeting && item.isUpload() && item.isCompleted()) {
                                    getListener(MocaImplCB.this).onServerNotify("voicemail", "greeting", "on");
                                }
                                return;
                            }
                        }
                    }
                }
                catch(Exception e) {

                }

                try {
                    // Collects the columns to write; it stays empty for a complete callback whose
                    // item is not finished, so no record is written then.
                    ContentValues cv = new ContentValues();

                    String path = null;

                    // Completed uploads set path and status and then take exactly one of three
                    // routes: status item, locked share, or plain upload announcement.
                    if(complete) {
                        if(item.isUpload()) {
                            if(item.isCompleted()) {
                                path = item.getFilePath();

                                // 4 is the stored value of TransferStatus.Complete
                                cv.put(FileRecordStore.FileColumn.Status.name(), 4);

                                if(item.myStatus) {
                                    // Without a stored status entry for the session the status
                                    // item is left as it is; with one, its direction becomes
                                    // Sending or UiFailed by the result of setMyStatus.
                                    MyStatusEntry ms = ChatMessageStore.getInstance().findBySid(item.getSessionId());

                                    if(ms != null) {
                                        // The info block carries session id, status type ordinal,
                                        // file name, file size and remote id, e.g.
                                        // <info><sid>s1</sid><type>2</type><fn>a.jpg</fn><fs>100</fs><url>r9</url></info>.
                                        String xml = "<info><sid>" + item.getSessionId() +
                                                "</sid><type>" + ms.type.ordinal() + "</type><fn>" +
                                                item.getFileName() + "</fn><fs>" + item.getFileSize()
                                                + "</fs><url>" + item.getRemoteId() + "</url></info>";

                                        MOCA_STATUS_CODE statusCode = MocaMessages.setMyStatus(item.getSessionId(), ms.type, xml,
                                                ms.mediaUrl);

                                        ms.direction = statusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK ?
                                                MOCA_DIRECTION_STATUS.Sending : MOCA_DIRECTION_STATUS.UiFailed;
                                    }
                                }
                                else if(item.isLocked()) {
                                    MocaMessages.sendFileShareControl(item.isDocShare() ? MocaCommon.ShareEventType.DocShareSend : MocaCommon.ShareEventType.FileShareSend,
                                            item, null);

                                    String accountId = MocaImpl.account.getUserId();

                                    getPresenters(MocaImplCB.this).put(item.getSessionId(), accountId);
                                    getListener(MocaImplCB.this).onPresenterNotify(MocaImpl.account.getUserId(),
                                            item.getThumbnailUrl(), item.getSessionId(), accountId);
                                }
                                else {
                                    String body;

                                    // The message body is the compressed unique id only when
                                    // ftWithMsg is set and an id exists; otherwise it is empty.
                                    if(getSessionManager(MocaImplCB.this).ftWithMsg && !TextUtils.isEmpty(item.getUniqueId())) {
                                        body = TritonUtil.compressOrDecompress(true, item.getUniqueId());
                                    }
                                    else {
                                        body = "";
                                    }

                                    // The first argument to uploadFile and uploadDocs matches
                                    // which URL is sent: true with the thumbnail URL, false with
                                    // the item URL; doc shares also send retry count and share
                                    // URL.
                                    if(item.hasThumbnail()) {
                                        if(!item.isDocShare()) {
                                            MocaMessages.uploadFile(true, item.getSessionId(), item.getThumbnailUrl(true), item.getFileName(),
                                                    item.getFileSize(), item.getCaption(), item.getDuration(), body);
                                        }
                                        else {
                                            MocaMessages.uploadDocs(true, item.getSessionId(), item.getThumbnailUrl(true), item.getFileName(),
                                                    item.getFileSize(), item.getCaption(), item.getRetryCount(), item.getDocShareUrl(), item.getDuration(), body);
                                        }
                                    }
                                    else {
                                        if(!item.isDocShare()) {
                                            MocaMessages.uploadFile(false, item.getSessionId(), item.getUrl(true), item.getFileName(),
                                                    item.getFileSize(), item.getCaption(), item.getDuration(), body);
                                        }
                                        else {
                                            MocaMessages.uploadDocs(false, item.getSessionId(), item.getUrl(true), item.getFileName(),
                                                    item.getFileSize(), item.getCaption(), item.getRetryCount(), item.getDocShareUrl(), item.getDuration(), body);
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            // finalizeFile runs before the path and media type are read, so the
                            // stored values are those it leaves on the item.
                            if(item.isCompleted()) {
                                item.finalizeFile();

                                cv.put(FileRecordStore.FileColumn.FilePath.name(), item.getFilePath());
                                cv.put(FileRecordStore.FileColumn.FileType.name(), item.getMediaType().ordinal());
                                // 4 is the stored value of TransferStatus.Complete
                                cv.put(FileRecordStore.FileColumn.Status.name(), 4);

                                path = item.getFilePath();
                            }
                        }
                    }
                    else {
                        // 7 is the stored value of TransferStatus.Failed
                        cv.put(FileRecordStore.FileColumn.Status.name(), 7);
                    }

                    String imId = item.getSessionId();

                    // An existing file record is updated; a session id with no record is not
                    // inserted.
                    if(cv.size() != 0) {
                        if(FileRecordStore.getInstance().getById(imId) != null) {
                            FileRecordStore.getInstance().update(cv, imId);
                        }

                        // Only a failed transfer of a non-status item with a message row reaches
                        // here; an error text containing "cancel" in any case marks the message
                        // cancelled.
                        if(!item.myStatus && MessageDao.getInstance().findByImId(imId) != null && !complete) {
                            if(error.toLowerCase().contains("cancel")) {
                                cv = new ContentValues();

                                // 7 is the stored value of MOCA_DIRECTION_STATUS.UiCancelled
                                cv.put(MessageDao.MessageColumn.Status.name(), 7);
                                MessageDao.getInstance().update(cv, imId);
                            }

                            // A non-empty thumbnail URL selects the group failure report,
                            // otherwise the one-to-one report with the item URL.
                            String id = item.getThumbnailUrl();

                            if(!TextUtils.isEmpty(id)) {
                                getListener(MocaImplCB.this).onSentGroupIM("fail", id, imId);
                            }
                            else {
                                getListener(MocaImplCB.this).onSentIM("false", item.getUrl(), imId);
                            }
                        }
                    }

                    // Entries stay when the callback says complete but the item is not finished;
                    // failures and finished items are cleared.
                    if(!complete || item.isCompleted()) {
                        SessionManager.removeEntry("ending", item.getSessionId(), item.isThumbnail());
                        SessionManager.removeResendFile(imId);
                    }

                    // A status update is dispatched only when a finished path exists and the item
                    // is not locked.
                    if(!TextUtils.isEmpty(path) && !item.isLocked()) {
                        dispatchStatusUpdate(MocaImplCB.this, imId, path);
                    }
                }
                catch(Exception e) {

                }
            }
        });
    }

    /**
     * Builds a received live-conference IM from the attribute map, with a random id when none is
     * given and the message text decompressed; type "private" goes to the private IM listener, any
     * other type to the breakout listener with the "breakout" attribute.
     */
    public void onReceivedPrivateIM(String type, String roomId, HashMap<String, String> attr) {
        String messageId = attr.get("id");

        if(TextUtils.isEmpty(messageId)) {
            messageId = TritonUtil.randomId();
        }

        String msg = TritonUtil.compressOrDecompress(false, attr.get("msg"));

        MOCA_IM im = new MOCA_IM(messageId, roomId, attr.get("user"), msg);
        im.localStatus = im.status = MOCA_DIRECTION_STATUS.Received;
        im.isReceived = true;
        im.isLiveConf = true;
        im.time = System.currentTimeMillis();

        if("private".equals(type)) {
            listener.onReceivedPrivateIM(roomId, im.imId, im);
        }
        else {
            String breakout = attr.get("breakout");

            listener.onBreakoutPrivateIm("", roomId, breakout, im);
        }
    }

    /**
     * Numbers each payload from the shared counter and defers its processing to
     * MessageDispatchTask on the handler, so payloads are handled in posting order.
     */
    public void postFcm(String data, MOCA_FCM_INFO info) {
        int messageId = ++fcmCounter;
        handler.post(new MessageDispatchTask(messageId, data, info));
    }

    /**
     * Cancels and forgets a pending timeout; an id with no entry does nothing.
     */
    public void removeIncomingCallTimeout(String callId) {
        CallTimeoutTask task = callTimeouts.remove(callId);
        if(task != null) {
            handler.removeCallbacks(task);
        }
    }

    /**
     * Schedules a 30000 ms (30 s) timeout unless one is already pending for the id, so repeated
     * calls neither extend the timer nor change its group flag.
     */
    public void setConnectingCallTimeout(String callId, boolean group) {

        CallTimeoutTask task = callTimeouts.get(callId);
        if(task == null) {
            task = new CallTimeoutTask(callId, group);
            callTimeouts.put(callId, task);
            handler.postDelayed(task, 30000);
        }
    }

    /**
     * Rebuilds the account's sync request list, then removes and enqueues only its first entry;
     * the others stay in syncRequests.
     */
    public void splitAndGetGetAllContacts(boolean init, HashMap<String, String> attrs) {
        MocaImpl.account.syncRequests.clear();

        // Types are taken in enum declaration order. MyInfo and CheckEmail are skipped,
        // AllContacts is kept only when init is true, SyncContacts only when it is false, and any
        // other type is kept.
        for(MocaSettings.MocaInitUrlType type : MocaSettings.MocaInitUrlType.values()) {
            switch(type) {
                case MyInfo:
                case CheckEmail:
                    continue;
                case AllContacts:
                    if(!init) {
                        continue;
                    }
                    break;
                case SyncContacts:
                    if(init) {
                        continue;
                    }
                default:
                    break;
            }

            // SyncContacts is stored as AllContacts, so both modes send the AllContacts subtype.
            if(type == MocaSettings.MocaInitUrlType.SyncContacts) {
                type = MocaSettings.MocaInitUrlType.AllContacts;
            }

            String subType = type.getDisplay();
            // Every request uses the same URL, the server URL followed by "sync.php"; only the
            // subtype differs.
            String url = StringUtils.appendAll(new StringBuilder(), MocaImpl.account.serverUrl, "sync.php");

            MocaImpl.account.syncRequests.add(new Pair<>(subType, url));
        }

        if(MocaImpl.account.syncRequests.size() != 0) {
            Pair<String, String> pair = MocaImpl.account.syncRequests.remove(0);
            String sub = pair.first;
            String url = pair.second;

            if(!TextUtils.isEmpty(pair.second)) {
                // init picks the request kind, full fetch or sync, for the same URL and subtype.
                ConferenceInfo info = RequestBuilder.buildRequest(init ? RequestType.GET_ALL_CONTACTS : RequestType.SYNC_ALL_CONTACTS,
                        url, pair.first);

                ((HashMap) info.attributes).put("subtype", sub);

                // The last sync time is set only when the queue accepts the request and the
                // subtype is a contacts one.
                if(RequestQueue.getInstance().enqueue(info)) {
                    if(sub.equals(MocaSettings.MocaInitUrlType.AllContacts.getDisplay())
                    || sub.equals(MocaSettings.MocaInitUrlType.SyncContacts.getDisplay())) {
                        MocaImpl.account.lastContactSync = System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * Starts the transfer manager, then registers this object so both onMocaFtStatus overloads
     * receive its events.
     */
    public void startFtHandler() {
        FileTransferManager.start();
        FileTransferManager.setListener(this);
    }

    /**
     * Sends a stored command and payload to dispatchFcmInfo when run, with no push info attached.
     */
    public class DelayedEventTask implements Runnable {
        private final int callId;
        private final MocaCommon.ServerCommand command;
        private final String payload;

        private DelayedEventTask(int callId, MocaCommon.ServerCommand command, String payload) {
            this.callId = callId;
            this.command = command;
            this.payload = payload;
        }

        @Override
        public void run() {
            dispatchFcmInfo(MocaImplCB.this, callId, command, payload, null);
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Runs when a call has neither connected nor ended within the timeout and picks the outcome
     * from the session state.
     */
    public class CallTimeoutTask implements Runnable {

        private final String callId;
        private final boolean conference;

        public CallTimeoutTask(String callId, boolean conference) {
            this.callId = callId;
            this.conference = conference;
        }

        @Override
        public void run() {
            // Clearing the entry first lets setConnectingCallTimeout schedule a new task for a
            // retry below.
            removeIncomingCallTimeout(callId);

            CallSession session = SessionManager.findSession(callId);

            if(session == null) {
                return;
            }

            // A call still in transfer is ended after its group role is reset.
            if(session.matchesTransferType("MTRXTRANSFERRING")) {
                getSessionManager(MocaImplCB.this).changeGroupRole2(callId, "");
                getListener(MocaImplCB.this).onReceivedCallEnd(session.getSessionId(), "");
            }
            else if(session.isFinished()) {
                // A finished call gets one more timeout while a reconnect can be consumed; the new
                // task is scheduled with group set to false.
                if(session.consumeReconnect()) {
                    getListener(MocaImplCB.this).onReceivedCallRetrying(callId, "retry");
                    setConnectingCallTimeout(callId, false);
                }
                else {
                    if(conference) {
                        getSessionManager(MocaImplCB.this).conferenceEnd(session.getSessionId());
                    }
                    else {
                        getSessionManager(MocaImplCB.this).callEnd(session.getSessionId());
                    }

                    getListener(MocaImplCB.this).onReceivedCallEnd(session.getSessionId(), "");
                }
            }
            else if(session.isRequested() && !session.isActive()) {
                // A requested call that never became active is retried while a retry can be
                // consumed, otherwise rejected and ended with reason "Noanswer".
                if(session.consumeRetry()) {
                    getListener(MocaImplCB.this).onReceivedCallRetrying(callId, "reconnect");
                    setConnectingCallTimeout(callId, false);
                }
                else {
                    if(conference) {
                        getSessionManager(MocaImplCB.this).rejectConference(callId, true, "Noanswer");
                    }
                    else {
                        getSessionManager(MocaImplCB.this).rejectCall(callId, true, "Noanswer");
                    }
                    getListener(MocaImplCB.this).onReceivedCallEnd(session.getSessionId(), "Noanswer");
                }
            }
        }
    }

    /**
     * Delivers one typing notice when run, as a group notice when groupId is non-empty and a
     * one-to-one notice otherwise.
     */
    public class TypingStatusTask implements Runnable {

        private final String peerId;
        private final String groupId;
        private final boolean typing;

        public TypingStatusTask(String peerId, String groupId, boolean typing) {
            this.peerId = peerId;
            this.groupId = groupId;
            this.typing = typing;
        }

        @Override
        public void run() {
            // The key is peerId followed by groupId, e.g. "bob" with group "g7" gives "bobg7", and
            // "bob" with an empty group gives "bob".
            getTypingTasks(MocaImplCB.this).remove(peerId + groupId);

            if(!TextUtils.isEmpty(groupId)) {
                getListener(MocaImplCB.this).onReceiveIMGroupTypingStatus(typing, groupId, peerId);
            }
            else {
                // One-to-one typing is only reported when isContactBlockedFor returns false for the
                // peer.
                if(!isContactBlockedFor(MocaImplCB.this, peerId)) {
                    getListener(MocaImplCB.this).onReceiveIMTypingStatus(typing, peerId);
                }
            }
        }
    }

    /**
     * Decodes one push payload, numbered by postFcm, and hands it to dispatchFcmInfo with its push
     * info.
     */
    public class MessageDispatchTask implements Runnable {

        private final int messageId;
        private final String message;
        private final MOCA_FCM_INFO fcmInfo;

        public MessageDispatchTask(int messageId, String message, MOCA_FCM_INFO fcmInfo) {
            this.messageId = messageId;
            this.message = message;
            this.fcmInfo = fcmInfo;
        }

        @Override
        public void run() {
            try {
                // The tag is read from the first 40 characters up to and including the first '>',
                // e.g. "<call id=5>..." gives "<call id=5>"; with no '>' among them the tag is
                // empty.
                String message = this.message.substring(0, Math.min(this.message.length(), 40));
                message = message.substring(0, message.indexOf(">") + 1);

                MocaCommon.ServerCommand command = MocaCommon.ServerCommand.fromTag(message);

                // Payloads whose tag matches no command are dropped.
                if(command == MocaCommon.ServerCommand.NONE) {
                    return;
                }

                dispatchFcmInfo(MocaImplCB.this, messageId, command, this.message, fcmInfo);
            }
            catch(Exception e) {

            }
        }
    }
}
