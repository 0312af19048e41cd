/*
 * Receives raw event strings through Callback, numbers them with a shared counter and posts each
 * one to a Handler. On the Handler thread, MessageDispatchTask reads the tag at the head of the
 * string into a ServerCommand and passes it on to dispatchFcmInfo. The private handlers turn
 * parsed key/value maps into listener callbacks. dispatchSessionState routes by "sessionstate",
 * dispatchServerNotify routes by ServerCommand, and updatePicture queues picture downloads through
 * FileTransferManager. The presenters and pendingSlides maps, both keyed by call id, carry
 * presentation state from one event to the next. The same Handler also runs the delayed deletions
 * that scheduleAutoDelete posts.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import com.pelvino.tritonsdk.ContactRecord;
import com.pelvino.tritonsdk.ImMessage;
import com.pelvino.tritonsdk.ShareRecord;
import com.pelvino.tritonsdk.UserRecord;
import java.util.HashMap;

/**
 * Implements MocaJavaCB to receive native callbacks and MocaFtListener for file-transfer events.
 * Static accessors below expose the session, presenters, listener and handler to code that has
 * only an instance.
 */
public final class MocaImplCB extends MocaJavaCB implements MocaFtListener {
    private static final String logTag;
    /**
     * Static, so one count is shared by every instance. Callback increments it before the empty
     * check, so ids are also used up by empty events.
     */
    private static int fcmCounter = 0;

    private final boolean enabled;

    private final MocaImpl session;
    /**
     * Maps a call id to the last non-empty "presenter" value. It is read when a participant joins,
     * to relay who is presenting.
     */
    private final HashMap<String, String> presenters;
    /**
     * Maps a call id to the last positive "movetoslide" value, kept as the original string.
     */
    private final HashMap<String, String> pendingSlides;
    private final OnMocaListener listener;
    /**
     * Created without a Looper argument, so it binds to the thread that constructs this object.
     * Dispatch tasks and auto-delete timers all run on that thread.
     */
    private final Handler handler = new Handler();
    private final HashMap<String, TypingStatusTask> typingTasks = new HashMap<>();

    /**
     * The state is lowercased before matching. A state that matches no case does nothing. The
     * cache flag is only forwarded to handleConference and to listener callbacks.
     */
    private void dispatchSessionState(boolean cache, HashMap<String, String> map, MOCA_FCM_INFO fcmInfo) {
        String state = TritonUtil.lowerCaseOrEmpty(map.get("sessionstate"));
        switch (state) {
            case "lowbandwidth": {
                // This local shadows the session field, so the MocaImpl field is reached below as
                // this.session.
                CallSession session = SessionManager.findSession(map.get("callid"));
                String network  = map.get("network");
                // Only outgoing calls that carry a network value are handled. The type is stored
                // for any value, but video quality is lowered only for "2g" or "3g". For example,
                // "4g" is recorded and quality is left unchanged.
                if (session != null && !session.isIncoming() && network != null) {
                    session.networkType = network;
                    if (network.equals("2g") || network.equals("3g")) {
                        this.session.setCallVideoQuality(true, session, false);
                    }
                }
                break;
            }
            case "conferencereject":
                handleConference(cache, "reject", map, fcmInfo);
                break;
            case "conferencetimeout":
                // If touser is non-empty and isGroupMember is false for it, the map is rewritten
                // so touser becomes username with action "timeout", and it is reported as
                // "partytimeout". Otherwise a plain "timeout" is reported only when isGroupMember
                // is false for username.
                String participantId = map.get("touser");
                if (!TextUtils.isEmpty(participantId) && !MocaImpl.isGroupMember(participantId)) {
                    map.remove("touser");
                    map.put("username", participantId);
                    map.put("action", "timeout");
                    handleConference(cache, "partytimeout", map, fcmInfo);
                } else if (!MocaImpl.isGroupMember(map.get("username"))) {
                    handleConference(cache, "timeout", map, fcmInfo);
                }
                break;
            case "exitgroup":
                // Acts only when isGroupMember holds for fromuser, passing true and -1L to
                // handleExitedGroup.
                if (MocaImpl.isGroupMember(map.get("fromuser"))) {
                    handleExitedGroup(map.get("groupid"), true, -1L);
                }
                break;
            case "removegroup":
                if (MocaImpl.isGroupMember(map.get("fromuser"))) {
                    String groupId = map.get("groupid");
                    session.deleteGroup2(groupId, true);
                }
                break;
            case "groupimdelete":
                String groupId = map.get("groupid");
                // Returns rather than breaks. The effect is the same, since nothing follows the
                // switch.
                if (TextUtils.isEmpty(groupId)) return;

                String imId = map.get("imid");
                ImMessage im = MessageDao.getInstance().findByImId(imId);
                if (im == null) return;

                // For media messages the file record stored under the same imId is deleted before
                // the message is marked.
                if (im.isMediaType()) {
                    FileRecordStore.getInstance().deleteById(imId);
                }
                MessageDao.getInstance().updateDeleted(imId, false);

                listener.onReceivedGroupDeleteIM(cache, groupId, imId);
                break;
            case "presentationcontrol":
                String callId = map.get("callid");
                String userId = map.get("fromuser");
                // The share record is looked up by call id. Without it, none of the presentation
                // keys below are reported.
                ShareRecord record = FileRecordStore.getInstance().getById(callId);
                if (record == null) break;

                String slideNumber;
                String presenterId;
                String grantControl;
                String revokeControl;

                // One map may carry several keys. The slide and presenter keys are each handled on
                // their own. After them, grant, revoke, end and join are tried in that order, and
                // only the first that applies is used.
                if (!TextUtils.isEmpty((slideNumber = map.get("movetoslide")))) {
                    int slide = TritonUtil.parseInt(slideNumber, -1);
                    // The fallback of -1 means a non-numeric value or 0 is ignored. For example,
                    // "3" is stored and reported as slide 3.
                    if (slide > 0) {
                        pendingSlides.put(callId, slideNumber);
                        listener.onPresentationMoveToSlide(record.subject, record.url, callId, slide);
                    }
                }

                if (map.containsKey("presenter")
                        && !TextUtils.isEmpty(presenterId = map.get("presenter"))) {
                    presenters.put(callId, presenterId);
                    listener.onPresenterNotify(record.subject, record.url, callId, presenterId);
                }

                grantControl = TritonUtil.lowerCaseOrEmpty(map.get("grantcontrol"));
                // A request, accept or reject grant is reported only for a non-empty sender that
                // is not a group member. When a grant value matches but the sender is filtered
                // out, revoke, end and join are still skipped, because that break leaves the outer
                // switch.
                switch (grantControl) {
                    case "request":
                    case "accept":
                    case "reject":
                        if (MocaImpl.isGroupMember(userId) || TextUtils.isEmpty(userId)) {
                            break;
                        }
                        listener.onPresentationGrantControl(record.subject, record.url, callId, userId, grantControl);
                        break;
                    default:
                        revokeControl = TritonUtil.lowerCaseOrEmpty(map.get("revokecontrol"));
                        switch (revokeControl) {
                            case "request":
                            case "accept":
                            case "reject":
                                if (MocaImpl.isGroupMember(userId) || TextUtils.isEmpty(userId)) {
                                    break;
                                }
                                listener.onPresentationRevokeControl(record.subject, record.url, callId, userId, revokeControl);
                                break;
                            default:
                                String status;
                                // A non-empty "end" value is reported as the status itself.
                                // Failing that, the mere presence of a "join" key reports "join".
                                if (!TextUtils.isEmpty(status = TritonUtil.lowerCaseOrEmpty(map.get("end")))) {
                                    listener.onPresentationStatus(record.subject, record.url, callId, userId, status);
                                } else if (map.containsKey("join")) {
                                    listener.onPresentationStatus(record.subject, record.url, callId, userId, "join");
                                    presenterId = presenters.get(callId);
                                    // When a participant joins and a presenter is known, a Notify
                                    // relay is sent as "user||presenter||slide". The slide
                                    // defaults to 1 when none is pending. For example, joiner u2
                                    // with presenter u1 and no slide sends "u2||u1||1".
                                    if (!MocaImpl.isGroupMember(userId) && !TextUtils.isEmpty(presenterId)) {
                                        int slide = TritonUtil.parseInt(pendingSlides.get(callId), 1);
                                        MocaMessages.sendRelay(record, MocaCommon.FloorControlEvent.Notify, userId +
                                                "||" + presenterId + "||" + slide);
                                    }
                                }
                        }
                }
                break;
            case "uifeature":
                String featureId = map.get("id");
                userId = map.get("fromuser");
                // Falls back to frommobile when fromuser is empty.
                if (TextUtils.isEmpty(userId)) userId = map.get("frommobile");
                String message = map.get("payload");
                listener.onReceivedUiFeatureMsg(cache, featureId, userId, message);
                break;
        }
    }

    public static boolean isContactBlockedFor(MocaImplCB instance, String userId) {
        return instance.isContactBlocked(userId);
    }

    /**
     * Returns false for an empty id, for an id where isGroupMember is true, and for an unknown
     * contact.
     */
    private boolean isContactBlocked(String userId) {
        boolean online = false;
        if (!TextUtils.isEmpty(userId) && !MocaImpl.isGroupMember(userId)) {
            ContactRecord contact = ContactDatabase.getInstance().getContact(userId);
            // True only for a contact other than this user whose record has isBlocked set.
            if (contact != null && contact.isBlocked) {
                online = true;
            }
        }
        return online;
    }

    /**
     * Returns true when the command is one of the cases handled here, and false for any other
     * command, leaving the map untouched.
     */
    private boolean dispatchServerNotify(String key, MocaCommon.ServerCommand command, HashMap<String, String> map) {
        switch (command) {
            case setblueallow:
            case setblueblock:
            case setbluereset:
                // The flag is added to the incoming map under the command's type. It is also put
                // into a separate map that carries only the flag and username, and both maps go to
                // handleServerNotification.
                map.put(command.getType(), "true");
                HashMap<String, String> extra = new HashMap<>();
                extra.put(command.getType(), "true");
                extra.put("username", map.get("username"));
                handleServerNotification(command, key, map, extra, null);
                break;
            case contactadd:
                MOCA_CONTACT contact = MOCA_CONTACT.fromMap(map);
                listener.onContact(contact, "added");
                break;
            case snrattachvcomidacallext:
                String extension = map.get("extension");
                listener.onServerNotify("extension", "attach", extension);
                break;
            case snrdetachvcomidacallext:
                // Detach events carry an empty value, where attach events carry the extension or
                // DID from the map.
                listener.onServerNotify("extension", "detach", "");
                break;
            case snrattachvcomidacalldid:
                String did = map.get("did");
                listener.onServerNotify("did", "attach", did);
                break;
            case snrdetachvcomidacalldid:
                listener.onServerNotify("did", "detach", "");
                break;
            case snrvmenable:
                listener.onServerNotify("voicemail", "enabled", "");
                break;
            case snrvmdisable:
                listener.onServerNotify("voicemail", "disabled", "");
                break;
            case snrcrenable:
                listener.onServerNotify("recording", "enabled", "");
                break;
            case snrcrdisable:
                listener.onServerNotify("recording", "disabled", "");
                break;
            case snrgrenable:
                listener.onServerNotify("location", "enabled", "");
                break;
            case snrgrdisable:
                listener.onServerNotify("location", "disabled", "");
                break;
            case snradddialplan:
                // Add and delete both parse the plan from the same map. Only the action string
                // differs.
                MocaSettings.SpecialDialPlan plan = MocaSettings.SpecialDialPlan.parse(map);
                listener.onSpecialDialPlan("added", plan);
                break;
            case snrdeletedialplan:
                plan = MocaSettings.SpecialDialPlan.parse(map);
                listener.onSpecialDialPlan("deleted", plan);
                break;
            default:
                return false;
        }
        return true;
    }

    public static MocaImpl getSessionManager(MocaImplCB instance) {
        return instance.session;
    }

    public static HashMap getPresenters(MocaImplCB instance) {
        return instance.presenters;
    }

    private void ignoreEvent(boolean cache, String eventName) {
    }

    /**
     * With cache true, the map describes a group picture keyed by groupid. Otherwise it describes
     * a contact's picture or the user's own. The method returns true when a download is queued or
     * a picture is cleared.
     */
    private boolean updatePicture(boolean cache, HashMap<String, String> map) {
        if (cache) {
            String groupId = map.get("groupid");
            if (TextUtils.isEmpty(groupId)) return false;

            // picdata is base64-decoded into a URL. An empty result aborts.
            String picData = TritonUtil.base64DecodeString(map.get("picdata"));
            if (TextUtils.isEmpty(picData)) return false;

            // When the account is enabled and the URL lacks restBaseUrl, a baseUrl+"rest/" or
            // baseUrl+"rest2/" prefix is swapped for restBaseUrl. For example, baseUrl+"rest/p"
            // becomes restBaseUrl+"p".
            if (MocaImpl.account.enabled && !picData.contains(MocaImpl.account.restBaseUrl)) {
                picData = picData.replace(new StringBuilder().append(MocaImpl.account.baseUrl).append("rest/").toString(),
                        MocaImpl.account.restBaseUrl)
                        .replace(new StringBuilder().append(MocaImpl.account.baseUrl).append("rest2/").toString(),
                                MocaImpl.account.restBaseUrl);
            }

            // The download's session id is the text between "filename=" and "&custompic". When
            // that is absent, it is built from base64 of "cp"+id plus the current milliseconds.
            String uniqueId = TritonUtil.substringBetween(picData, "filename=",
                    "&custompic");

            // The group's URL is stored before the download is queued. If storing fails, nothing
            // is queued.
            if (!GroupStore.getInstance().updatePicUrl(groupId, picData)) {
                return false;
            }

            if (TextUtils.isEmpty(uniqueId)) {
                uniqueId = TritonUtil.base64EncodeText("cp" + groupId, true) + System.currentTimeMillis();
            }

            String imagePath = SdkFileUtils.buildGroupPicPath(groupId, false);

            // The item is set up as a download whose label carries the picture URL and whose state
            // starts at "uploadurlfound".
            MediaItem mediaItem = new MediaItem("download", imagePath);
            mediaItem.customPicture = true;
            mediaItem.setSessionId(uniqueId);
            mediaItem.setFileName(imagePath);
            mediaItem.setThumbnailUrlAndKey(groupId, groupId);
            mediaItem.setTransferDirection("download");
            mediaItem.setSourceName("none");
            mediaItem.setLabel(picData);
            mediaItem.setRemoteId(null);
            mediaItem.setState("uploadurlfound");

            // The transfer handler is started before the item is queued.
            startFtHandler();

            // Only an item the queue accepts is registered with SessionManager.
            if (FileTransferManager.enqueue(mediaItem)) {
                SessionManager.putEntry(mediaItem);
                return true;
            } else {
                return false;
            }
        }

        // contactusername takes precedence, and username is the fallback.
        String userName = map.get("contactusername");
        if (TextUtils.isEmpty(userName)) {
            userName = map.get("username");
        }
        if (TextUtils.isEmpty(userName)) return false;
        MOCA_CONTACT contact = session.findContact(false, userName);
        // Pictures of contacts that are blocked, disabled or blocking this user are ignored. An
        // unknown contact (null) still proceeds.
        if (contact != null && (contact.iAmBlocked || contact.isBlocked ||
                contact.isDisabled)) return false;

        String picData = TritonUtil.base64DecodeString(map.get("picdata"));
        // Empty picdata means the picture was removed. For the user's own picture, the file is
        // deleted, serverUrl is cleared and the Picture column is blanked. For a contact, the
        // download path is cleared and the file is deleted. The result is true even when
        // setDownloadPath fails.
        if (TextUtils.isEmpty(picData)) {
            if (MocaImpl.isGroupMember(userName)) {
                String staticPath = SdkFileUtils.buildCustomPicsPath(true);
                SdkFileUtils.deleteFile(staticPath);
                MocaImpl.account.serverUrl = null;
                ContentValues values = new ContentValues();
                values.put(ContactsTable.ContactColumn.Picture.name(), "");
                ContactsTable.getInstance().updateContact(values, MocaImpl.account.getUserId());
                listener.onProfilePictureChanged(true, staticPath);
            } else {
                if (ContactDatabase.getInstance().setDownloadPath(1, userName, "")) {
                    SdkFileUtils.deleteFile(SdkFileUtils.buildCustomPicPath(userName, true));
                    listener.onReceivedContactPicture(userName, null);
                }
            }
            return true;
        }
        if (MocaImpl.account.enabled && !picData.contains(MocaImpl.account.restBaseUrl)) {
            picData = picData.replace(new StringBuilder().append(MocaImpl.account.baseUrl).append("rest/").toString(),
                    MocaImpl.account.restBaseUrl)
                    .replace(new StringBuilder().append(MocaImpl.account.baseUrl).append("rest2/").toString(),
                            MocaImpl.account.restBaseUrl);
        }

        String uniqueId = TritonUtil.substringBetween(picData, "filename=",
                "&custompic");

        String imagePath;
        if (MocaImpl.isGroupMember(userName)) {
            // serverUrl is refreshed from the user's stored record. If that path is already a
            // readable local file, it is reported without a download.
            UserRecord ownRecord = ContactsTable.getInstance().getContact(MocaImpl.account.getUserId());
            if (ownRecord != null) MocaImpl.account.serverUrl = ownRecord.picture;
            if (SdkFileUtils.isReadableFile(MocaImpl.account.serverUrl)) {
                listener.onProfilePictureChanged(true, MocaImpl.account.serverUrl);
                return true;
            }

            if (TextUtils.isEmpty(uniqueId)) {
                uniqueId = TritonUtil.base64EncodeText("cp" + userName, true) + System.currentTimeMillis();
            }
            imagePath = SdkFileUtils.buildCustomPicsPath(false);
        } else {
            // The contact's URL is saved first. If that fails, the method returns false before
            // anything is queued.
            if (!ContactDatabase.getInstance().setDownloadPath(1, userName, picData)) {
                return false;
            }

            if (TextUtils.isEmpty(uniqueId)) {
                uniqueId = TritonUtil.base64EncodeText("cp" + userName, true) + System.currentTimeMillis();
            }

            imagePath = SdkFileUtils.buildCustomPicPath(userName, false);
        }

        MediaItem mediaItem = new MediaItem("download", imagePath);
        mediaItem.customPicture = true;
        mediaItem.setSessionId(uniqueId);
        mediaItem.setFileName(imagePath);
        mediaItem.setUrlAndKey(userName, userName);
        mediaItem.setTransferDirection("download");
        mediaItem.setSourceName("none");
        mediaItem.setLabel(picData);
        mediaItem.setRemoteId(null);
        mediaItem.setState("uploadurlfound");

        startFtHandler();

        if (FileTransferManager.enqueue(mediaItem)) {
            SessionManager.putEntry(mediaItem);
            return true;
        } else {
            return false;
        }
    }

    public static OnMocaListener getListener(MocaImplCB instance) {
        return instance.listener;
    }

    /**
     * Acts only when guest mode is off and notifications are on. Because it clears
     * notificationsEnabled, a repeat call does nothing until that flag is set again.
     */
    private void resetGuestSession() {
        if (!MocaImpl.account.guestSettings.isOn && MocaImpl.account.notificationsEnabled) {
            MocaImpl.account.notificationsEnabled = false;
            MocaImpl.account.enabled = false;

            ContactDatabase.getInstance().resetPresence();
        }
    }

    /**
     * onSDKConnected(false) fires only while networkState.connected is false. The network status
     * and the error, with code -1, are always reported.
     */
    private void onConnectionFailure(String errorDesc) {
        MocaImpl.account.enabled = false;
        MocaImpl.networkState.disconnected = true;
        if (!MocaImpl.networkState.connected) {
            listener.onSDKConnected(false, session.getLoginUsers());
        }

        listener.onNetworkStatus(false, errorDesc);
        listener.onErrorOccurred("connection",
                -1, "failure : " + errorDesc);
    }

    /**
     * The incoming-call timeout is removed first, then the native call is ended and the video is
     * released, and only then is the listener told. reason must be non-null, since equals is
     * called on it.
     */
    private void onCallEnded(String callId, String reason) {
        removeIncomingCallTimeout(callId);

        MocaImpl.sdkInterface.CallEnd(callId, "", "");
        session.releaseVideoSession(callId);

        if (reason.equals("switchdevice")) {
            MocaImpl.logSdkEvent("Switch device completed");
        } else if (reason.equals("transferred")) {
            MocaImpl.logSdkEvent("Call transferred");
        }

        listener.onReceivedCallEnd(callId, reason);
    }

    /**
     * Unparsable accountstate and aid become -1. isrecording sets both muted and busy, defaulting
     * to false. The state is set to activated before Register. The auth token is set and enabled
     * turns true just before onRestStatus reports success.
     */
    private void onRestLogin(String username, HashMap<String, String> pData) {
        MocaImpl.account.configureUrls(pData);
        // dispname is base64-decoded into email, which is re-encoded when passed to Register.
        MocaImpl.account.email = TritonUtil.base64DecodeString(pData.get("dispname"));
        MocaImpl.networkState.restLoggedIn = true;
        MocaImpl.account.notificationsEnabled = true;
        MocaImpl.account.guestSettings.isNewSignallingMsg = false;

        MocaImpl.account.guestSettings.tenantName = pData.get("tenantname");
        MocaImpl.account.guestSettings.companyName = pData.get("companyname");
        MocaImpl.account.guestSettings.personalMeetingId = pData.get("personalmeetingid");
        MocaImpl.account.guestSettings.accountState = TritonUtil.parseInt
                (pData.get("accountstate"), -1);
        MocaImpl.account.guestSettings.aid = TritonUtil.parseInt
                (pData.get("aid"), -1);
        MocaImpl.account.muted = MocaImpl.account.busy =
                TritonUtil.parseBool(pData.get("isrecording"), false);

        MocaImpl.state = MOCA_STATE.MOCA_STATE_ACTIVATED;
        MocaImpl.sdkInterface.Register(MocaImpl.account.sessionId,
                TritonUtil.base64EncodeString(MocaImpl.account.email),
                MocaImpl.account.getUserId(), "", MocaImpl.account.nickname);

        session.onLoggedIn(true);

        RequestBuilder.setAuthToken(pData.get("ctoken"));

        MocaImpl.account.enabled = true;
        listener.onRestStatus(true, "success");
    }

    public static Handler getHandler(MocaImplCB instance) {
        return instance.handler;
    }

    /**
     * An empty groupId selects a message, whose ttl is used. Otherwise a share record is selected,
     * whose tag is used. A non-positive or unparsable value schedules nothing. The expiry time is
     * written only if not already set, but the delay is always the full value plus 1000 ms. For
     * example, ttl "60000" stores now+60000 and deletes after 61000 ms.
     */
    private void scheduleAutoDelete(final String reference, final String groupId) {
        long expireInMs;
        if (TextUtils.isEmpty(groupId)) {
            ImMessage message = MessageDao.getInstance().findByImId(reference);
            if (message == null) return;

            expireInMs = TritonUtil.parseLong(message.ttl, -1L);
            if (expireInMs > 0) {
                if (message.expireAt < 1) {
                    message.expireAt = System.currentTimeMillis() + expireInMs;
                    ContentValues values = new ContentValues();
                    values.put(MessageDao.MessageColumn.ExpireAt.name(),
                            message.expireAt);
                    MessageDao.getInstance().update(values, reference);
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doAutoDelete(true, reference, null);
                    }
                }, expireInMs + 1000);
            }
        } else {
            // For shared files, the expiry is kept in startTime and persisted to the ExpireAt
            // column.
            ShareRecord record = FileRecordStore.getInstance().getById(reference);
            if (record == null) return;

            expireInMs = TritonUtil.parseLong(record.tag, -1L);
            if (expireInMs > 0) {
                if (record.startTime < 1) {
                    record.startTime = System.currentTimeMillis() + expireInMs;
                    ContentValues values = new ContentValues();
                    values.put(FileRecordStore.FileColumn.ExpireAt.name(),
                            record.startTime);
                    FileRecordStore.getInstance().update(values, reference);
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doAutoDelete(true, reference, groupId);
                    }
                }, expireInMs + 1000);
            }
        }
    }

    /**
     * Re-runs dispatchFcmInfo for a given id, command and payload with no FCM info. The private
     * constructor limits creation to MocaImplCB.
     */
    public class DelayedEventTask implements Runnable {
        private final int callId;
        private final MocaCommon.ServerCommand command;
        private final String payload;

        private DelayedEventTask(final int callId, final MocaCommon.ServerCommand command,
                                 final String payload) {
            this.callId = callId;
            this.command = command;
            this.payload = payload;
        }

        @Override
        public void run() {
            MocaImplCB.this.dispatchFcmInfo(this.callId, this.command, this.payload, null);
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Carries one raw event and its counter id from Callback to the Handler thread.
     */
    public class MessageDispatchTask implements Runnable {
        private final int messageId;
        private final String message;
        private final MOCA_FCM_INFO fcmInfo;

        public MessageDispatchTask(final int messageId, final String message, final MOCA_FCM_INFO fcmInfo) {
            this.messageId = messageId;
            this.message = message;
            this.fcmInfo = fcmInfo;
        }

        @Override
        public void run() {
            try {
                // The tag is taken from the first 40 characters, up to and including the first
                // '>'. For example, "<cmd>body" gives "<cmd>". With no '>' in that range, the tag
                // is empty.
                String segment = this.message
                        .substring(0, Math.min(this.message.length(), 40));
                String command = segment.substring(0, segment.indexOf(">") + 1);
                MocaCommon.ServerCommand serverCommand = MocaCommon.ServerCommand.fromTag(command);
                // Any exception is swallowed, so a failing parse or dispatch drops the event
                // silently.
                if (serverCommand == MocaCommon.ServerCommand.NONE) return;
                MocaImplCB.this.dispatchFcmInfo(this.messageId, serverCommand, this.message, this.fcmInfo);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Synchronized so counter increments and posts are serialized. The event itself is processed
     * later on the Handler thread, not on the caller's thread.
     */
    @Override
    public synchronized void Callback(String event) {
        fcmCounter++;
        if (TextUtils.isEmpty(event)) return;

        MessageDispatchTask task = new MessageDispatchTask(fcmCounter, event, null);
        handler.post(task);
    }
}
