package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import app.text.StringUtils;
import com.pelvino.tritonsdk.MocaMessageUtils.ContactRecord;
import com.pelvino.tritonsdk.MocaMessageUtils.GroupContactRecord;
import com.pelvino.tritonsdk.MocaMessageUtils.GroupRecord;
import com.pelvino.tritonsdk.MocaMessageUtils.ImMessage;
import com.pelvino.tritonsdk.MocaMessageUtils.MyStatusEntry;
import com.pelvino.tritonsdk.MocaMessageUtils.MyStatusMoreInfo;
import com.pelvino.tritonsdk.MocaMessageUtils.RegistrationState;
import com.pelvino.tritonsdk.MocaMessageUtils.ShareRecord;
import com.pelvino.tritonsdk.MocaMessageUtils.UserRecord;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MocaImplCB extends MocaJavaCB implements MocaFtListener {
    private static final String logTag = "MocaImplCB";
    // Picture data waiting to be uploaded, keyed by 'g' + group id or 'c' + contact username.
    private static final HashMap<String, String> pictureCache = new HashMap<>();
    /**
     * Message ids whose delete-for-me arrived before the message itself was stored.
     */
    private static final List<String> ignoredKeys = new ArrayList<>();
    private final boolean enabled = false;
    private final MocaImpl session;
    private final OnMocaListener listener;
    private final HashMap<String, CallTimeoutTask> callTimeouts = new HashMap<>();
    private final HashMap<String, String> presenters = new HashMap<>();
    private final HashMap<String, String> pendingSlides = new HashMap<>();
    private static int fcmCounter;
    private final MocaEventDispatcher conferenceHandler;
    private final Handler handler = new Handler();
    private final HashMap<String, TypingStatusTask> typingTasks = new HashMap<>();
    private DelayedEventTask pendingCommand;

    public MocaImplCB(MocaImpl session, OnMocaListener listener) {
        this.session = session;
        this.listener = listener;
        this.conferenceHandler = new MocaEventDispatcher(session, this, listener);
    }

    /**
     * Builds a local UI-info message for a group, stores it in the message store and returns it
     * wrapped for the listener. A non-positive timestamp is replaced by the current time.
     */
    private MOCA_IM createUiInfoMessage(final String messageId, final String groupId, final String text, long timestamp) {
        if (timestamp <= 0L) {
            timestamp = System.currentTimeMillis();
        }

        String id;
        // With no message id, one is derived from group and time, e.g. group "g7" at 1700 gives
        // "gidg7_1700". Two calls for the same group in the same millisecond get the same id.
        if (TextUtils.isEmpty(messageId)) {
            id = "gid" + groupId + "_" + timestamp;
        } else {
            id = messageId;
        }

        String userId = MocaImpl.account.getUserId();
        // The text is stored base64-encoded, as initTextMessage receives it.
        String encodedText = TritonUtil.base64EncodeString(text);
        ImMessage msg = new ImMessage();
        msg.initTextMessage(id, groupId, userId, encodedText, timestamp, null);
        msg.type = MOCA_IM_TYPE.UiInfo;
        // Marked Read in both status fields so the local notice never counts as unread.
        msg.localStatus = msg.status = MOCA_DIRECTION_STATUS.Read;
        MessageDao.getInstance().insertRecord(false, msg, true);
        return new MOCA_IM(msg, true);
    }

    /**
     * Maps a registration result code to a fixed text. Known codes override the given message. For
     * other codes the given message is kept, and an empty one falls back to a generic failure
     * text.
     */
    private String getRegistrationMessage(int code, String message) {
        switch (code) {
            case -9:
                message = "Invalid credentials.";
                break;
            case -8:
                message = "Invalid login type.";
                break;
            case -7:
                message = "Invalid Email.";
                break;
            case -6:
                message = "Invalide Mobile.";
                break;
            case -5:
                message = "Invalid Username.";
                break;
            case -4:
                message = "Tenant License expired.";
                break;
            case -3:
                message = "Tenant is inactive.";
                break;
            case -1:
                message = "No such Tenant exists.";
                break;
            case 0:
                message = "Authentication successful.";
                break;
            default:
                break;
        }

        if (TextUtils.isEmpty(message)) {
            message = "Registration is not successful";
        }

        return message;
    }

    /**
     * Returns the value of the first key present in the map, in argument order. A key mapped to
     * null still stops the search and yields null. Returns null when no key is present.
     */
    private String findFirstValue(HashMap<String, String> map, String... keys) {
        for (String key : keys) {
            if (map.containsKey(key)) {
                return map.get(key);
            }
        }

        return null;
    }

    public static HashMap getTypingTasks(MocaImplCB cb) {
        return cb.typingTasks;
    }

    // Cancels the delayed command, if one is scheduled.
    private void cancelPendingCommand() {
        // Read once into a local so the check, removal and clearing act on the same task.
        DelayedEventTask task = this.pendingCommand;
        if (task != null) {
            handler.removeCallbacks(task);
            this.pendingCommand = null;
        }
    }

    public class TypingStatusTask implements Runnable {
        private final String peerId;
        private final String groupId;
        private final boolean typing;

        public TypingStatusTask(String id, String gid, boolean typing) {
            this.peerId = id;
            this.groupId = gid;
            this.typing = typing;
        }

        @Override
        public void run() {
            // Key is peer id followed by group id; it must match the key the task was stored
            // under, or the entry is never removed.
            MocaImplCB.getTypingTasks(MocaImplCB.this).remove(this.peerId + this.groupId);
            if (!TextUtils.isEmpty(this.groupId)) {
                MocaImplCB.getListener(MocaImplCB.this).onReceiveIMGroupTypingStatus(this.typing, this.groupId, this.peerId);
            } else if (!isContactBlockedFor(MocaImplCB.this, this.peerId)) {
                MocaImplCB.getListener(MocaImplCB.this).onReceiveIMTypingStatus(this.typing, this.peerId);
            }

        }
    }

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
            // Runs the deferred command with the values captured at scheduling time.
            dispatchFcmInfo(MocaImplCB.this, callId, command, payload, null);
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * This is the central dispatcher for every server response. It parses the payload once, marks
     * responses that came by push (fcmInfo not null) with an "fcm" key, and uses the push time as
     * the event time when there is one. The status is compared case-insensitively, and a missing
     * status counts as not successful.
     */
    private void handleEvent(int requestCode, MocaCommon.ServerCommand kind, String response, MOCA_FCM_INFO fcmInfo) {
        final HashMap<String, String> mapResponse = MocaXmlParser.parseMap(kind, false, response);
        String status = mapResponse.get("status");
        boolean isFcm = mapResponse.containsKey("fcm");
        if (!isFcm) {
            isFcm = fcmInfo == null ? false : true;
            if (isFcm) {
                mapResponse.put("fcm", "fcm");
            }
        }
        // Without a push, the event time is the time of handling, not the time the server sent the
        // message.
        long fcmtime = fcmInfo != null ? fcmInfo.when : System.currentTimeMillis();
        status = (status == null) ? "" : status;
        String statusl = status.toLowerCase();
        boolean isSuccess = statusl.equals("success");
        switch (kind) {
            case MEDIA_READ:
            case GROUP_MEDIA_READ:
            case FILE_READ:
            case GROUP_FILE_READ:
            case GROUP_IM_READ:
            case IM_READ: {
                if (isSuccess) {
                    boolean isFile = false;
                    switch (kind) {
                        case MEDIA_READ:
                        case GROUP_MEDIA_READ:
                        case FILE_READ:
                        case GROUP_FILE_READ:
                            isFile = true;
                            break;
                        default:
                            break;
                    }
                    String frmuser = mapResponse.get("username");
                    if (TextUtils.isEmpty(frmuser)) {
                        frmuser = mapResponse.get("fromuser");
                    }

                    // Read-receipt notifications are only applied when they come from our own
                    // account, for example from another of our devices. Request-type receipts are
                    // applied whatever the sender.
                    boolean isLogin = MocaImpl.isSelf(frmuser);
                    if (!isLogin) {
                        switch (kind) {
                            case GROUP_MEDIA_READ:
                            case GROUP_FILE_READ:
                            case GROUP_IM_READ:
                                return;
                            default:
                                break;
                        }
                    }

                    // Media receipts carry the id under "fileid". They fall back to "imid" when it
                    // is missing.
                    String imid = mapResponse.get(isFile ? "fileid" : "imid");
                    if (TextUtils.isEmpty(imid)) {
                        imid = mapResponse.get("imid");
                    }
                    // A comma-separated id list is a batch receipt. All the listed messages are
                    // marked read, and the messages that qualify are reported in one callback per
                    // kind, group or one-to-one. The peer of the first qualifying message is used
                    // for the whole batch.
                    if (!TextUtils.isEmpty(imid) && imid.contains(",")) {
                        String[] imids = imid.split(",");
                        List<ImMessage> msgs = MessageDao.getInstance().loadByIds("subset", imids);
                        if (msgs.size() != 0) {
                            MessageDao.getInstance().markAsRead(false, imids);
                            List<String> readMsgIds = new ArrayList<>();
                            List<String> readGrpMsgIds = new ArrayList<>();
                            String localGuid = null;
                            for (ImMessage msg : msgs) {
                                if ((msg.isReceived || msg.localStatus != MOCA_DIRECTION_STATUS.Read)) {
                                    if (!TextUtils.isEmpty(msg.gid)) {
                                        readGrpMsgIds.add(msg.imId);
                                    } else {
                                        readMsgIds.add(msg.imId);
                                    }
                                    if (localGuid == null) {
                                        localGuid = msg.getDestinationId(false);
                                    }
                                }

                            }
                            if (readGrpMsgIds.size() != 0) {
                                listener.onReceivedGroupIMsRead(localGuid, readGrpMsgIds, isLogin);
                            }
                            if (readMsgIds.size() != 0) {
                                listener.onReceivedIMsRead(localGuid, readMsgIds, isLogin);
                            }
                        }
                        return;
                    }

                    String groupId = mapResponse.get("groupid");

                    ImMessage msg = MessageDao.getInstance().findByImId(imid);
                    if (msg != null) {
                        // A message already in Read status is not updated or reported again, which
                        // keeps repeated receipts idempotent.
                        if (msg.status == MOCA_DIRECTION_STATUS.Read) {
                            return;
                        }
                        ContentValues values = new ContentValues();
                        if (msg.localStatus != MOCA_DIRECTION_STATUS.Read) {
                            // The value 6 is written for the Read state, matching the checks
                            // against MOCA_DIRECTION_STATUS.Read above.
                            values.put(MessageDao.MessageColumn.LocalStatus.name(), 6);
                        }
                        values.put(MessageDao.MessageColumn.Status.name(), 6);
                        values.put(MessageDao.MessageColumn.ReadTime.name(), System.currentTimeMillis());
                        MessageDao.getInstance().update(values, imid);
                        if (msg.isReceived || msg.localStatus != MOCA_DIRECTION_STATUS.Read) {

                            boolean grp = !TextUtils.isEmpty(groupId);

                            if (isFile) {
                                if (grp) {
                                    listener.onReceivedGroupMediaRead(groupId, frmuser, imid, isLogin);
                                } else {
                                    listener.onReceivedMediaRead(msg.mobileno, imid, isLogin);
                                }
                            }
                            else {
                                if (grp) {
                                    listener.onReceivedGroupIMRead(groupId, frmuser, imid, isLogin);
                                }  else {
                                    listener.onReceivedIMRead(msg.mobileno, imid, isLogin);
                                }
                            }
                        }
                    }
                }
                break;
            }

            case GATEWAYS: {

                LinkedHashMap<String,String> mapsi = MocaXmlParser.selectGateway(response, -1);
                if (mapsi != null) {
                    String gw = mapsi.get("gwname");
                    String domain = mapsi.get("domain");
                    if (!TextUtils.isEmpty(domain)) {
                        MocaImpl.serverDomain = domain;
                        listener.onServerInfo(gw, domain, domain);
                    }
                }

                break;
            }

            case CERTS: {
                // Certificate work runs on a separate thread. The engine is told the result
                // through the handler, on the thread that created this object.
                new Thread() {
                    @Override
                    public void run() {
                        // When a certificate is already loaded and has not failed, the engine is
                        // told it is valid without checking it again.
                        final boolean isDirect = !TextUtils.isEmpty(MocaImpl.account.contactFilter.getExpectedName())
                                && !MocaImpl.networkState.certFailed;

                        if (isDirect) {
                            MocaImpl.sdkInterface.UpdateCertValidation(true, "");
                            return;
                        }
                        MocaImpl.account.contactFilter.clear();
                        boolean processed = MocaXmlParser.parseCert(response);
                        if (!processed) {
                            return;
                        }

                        MocaImpl.account.contactFilter.getExpectedName();

                        long certTime = MocaImpl.account.contactFilter.getLastCheckTime();
                        // The certificate is checked again only if it has never been checked (-1)
                        // or was last checked more than 60 seconds ago. 60*1000 = 60000 ms.
                        if (certTime == -1 || (System.currentTimeMillis() - certTime > 60*1000)) {
                            final boolean resetFail = MocaImpl.account.contactFilter.validate();

                            final String str = MocaImpl.account.contactFilter.getErrorMessage();
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    MocaImpl.sdkInterface.UpdateCertValidation((resetFail), str);
                                }
                            };

                            // certFailed is set before the result is posted. GREETING reads this
                            // flag and ignores connections while it is set.
                            MocaImpl.networkState.certFailed = !resetFail;
                            handler.post(runnable);

                        }


                    }
                }.start();

                break;
            }

            case CERT_VERIFY_STATUS: {
                String verifystatus = MocaXmlParser.getTagContent(response, "certverifystatus");
                boolean status1 = true;
                if (verifystatus != null &&  verifystatus.equals("failed")) {
                    status1 = false;
                }

                String str = MocaImpl.account.contactFilter.getErrorMessage();

                listener.onCertVerifyStatus(status1, str);
                if (!status1) {
                    session.updateConnection(false, false);
                    MocaImpl.state = MOCA_STATE.MOCA_STATE_CERT_ERROR;
                }
                break;
            }

            case REGISTER: {
                if (isSuccess) {
                    MocaImpl.account.resetSession();

                    handleLatestVersion(statusl, mapResponse);
                    String logintype = TritonUtil.lowerCaseOrEmpty(mapResponse.get("type"));
                    if (logintype.equals("joinmeeting")) {
                        onRestLogin(logintype, mapResponse);
                        session.scheduledMeeting.loadFromMap(mapResponse);
                        listener.onReceivedScheduleMeeting(new MOCA_SCHEDULE_MEETING(session.scheduledMeeting));
                        // The joined meeting starts once the media relay's details are in (TURN_DETAILS).
                        MocaMessages.getTurnDetails("", "");
                    }  else if (logintype.equals("login")) {
                        onRestLogin(logintype, mapResponse);
                    }

                    MocaImpl.account.registration = MocaCommon.RegistrationState.Registered;
                    session.onRegistered();

                    MocaImpl.profileDetails.set(mapResponse);

                    String str1 = mapResponse.get("clienttime");
                    // A missing client time falls back to the current time minus 250 ms. The
                    // offset is then client time minus server time. For example, a client time of
                    // 10000 and a server time of 9000 give an offset of 1000.
                    long clienttime = TritonUtil.parseUtcTimestamp(str1, -1L);
                    if (clienttime == -1) {
                        clienttime = System.currentTimeMillis() -250;
                    }
                    String str2 = mapResponse.get("servertime");
                    long servertime = TritonUtil.parseUtcTimestamp(str2, -1L);
                    if (clienttime != -1 && servertime != -1) {
                        long delay = clienttime-servertime;
                        MocaImpl.account.setServerTimeOffset(delay);
                        session.onServerTime(clienttime, servertime, delay);
                    }
                    listener.onProfileDetails(new MocaSettings.ProfileDetail(MocaImpl.profileDetails));
                } else {
                    MOCA_LOGIN_USER user = new MOCA_LOGIN_USER(MocaImpl.account);
                    String msg = TritonUtil.base64DecodeString(mapResponse.get("message"));

                    if (MocaImpl.account.guestSettings.isOn) {
                        try {
                            // A guest joining by meeting id has no store open.
                            if (ContactsTable.getInstance() != null) {
                                ContactsTable.getInstance().deleteContact(MocaImpl.account.getUserId());
                            }
                        } catch (android.database.SQLException e) {
                            // A store that can't reach its table doesn't keep the refusal from the user.
                            Logger2.logException(logTag, e);
                        }
                        session.logoutGuest();
                    }

                    // -111 is the status code used when the server sends none, or one that cannot
                    // be parsed.
                    int statusCode = TritonUtil.parseInt(mapResponse.get("statuscode"), -111);

                    listener.onLoginStatus("fail", user, statusCode, getRegistrationMessage(statusCode, msg));
                }
                break;
            }
            case PROVISIONAL_DETAILS: {
                if (isSuccess) {
                    MocaImpl.account.token = mapResponse.get("ctoken");

                    MocaImpl.account.parseRegistration(mapResponse);

                    MocaImpl.account.busy = TritonUtil.parseBool(mapResponse.get("p2precording"), false);
                    MocaImpl.account.muted = TritonUtil.parseBool(mapResponse.get("mcurecording"), false);
                    MocaImpl.account.hidden = TritonUtil.parseBool(mapResponse.get("locationservices"), false);

                    MocaImpl.networkState.registered = true;
                    MocaImpl.account.active = true;

                    MocaImpl.state = MOCA_STATE.MOCA_STATE_ACTIVATED;

                    // The server's presence is adopted only when other active sessions of this
                    // user exist (a count above 0).
                    int activeCount = TritonUtil.parseInt(mapResponse.get("selfActiveUsersCount"), -1);
                    if (activeCount > 0) {
                        String presence = TritonUtil.base64DecodeString(mapResponse.get("presence"));
                        MocaImpl.account.presence = MOCA_USER_PRESENCE.getPresence(presence, MocaImpl.account.presence);
                    }
                    session.onActivated(true);

                    String msgs = TritonUtil.base64DecodeString(mapResponse.get("clientpredefinedtexts"));
                    ArrayList<String> predefinedMessages = TritonUtil.splitCommaList(msgs);
                    listener.onPredefinedUiText(predefinedMessages);

                    MocaMessages.sendUserStats();

                    RequestBuilder.setAuthToken(mapResponse.get("atoken"));

                    // A full contact sync runs when no sync has happened yet, that is when the
                    // last sync time is below 1.
                    splitAndGetGetAllContacts(MocaImpl.account.syncedAt < 1L, null);
                } else {
                    listener.onErrorOccurred("login", -1, "Login is not successful");
                }
                break;
            }
            case UNREGISTER: {
                if (isSuccess) {
                    MocaImpl.account.unreadCount = TritonUtil.parseInt(mapResponse.get("registereddevices"), MocaImpl.account.unreadCount);
                    MocaImpl.account.setActive(false);
                    MocaImpl.account.devices.clear();
                    session.onUnregistered();
                }
                listener.onUserUnregistered(isSuccess, MocaImpl.account.getUserId());
                break;
            }

            case SET_DEVICE_TOKEN: {
                if (isSuccess) {

                    String value = ContactsTable.getInstance().getDeviceToken(MocaImpl.account);
                    if (!TextUtils.isEmpty(value)) {

                        // A token stored with the "DTADD||" marker is saved without it once the
                        // server confirms the add.
                        if (value.startsWith("DTADD||")) {
                            value = value.replace("DTADD||", "");
                        }
                        ContactsTable.getInstance().setDeviceToken(MocaImpl.account, value);
                    }

                }

                listener.onDeviceToken(isSuccess, "add");
                break;
            }

            case DELETE_DEVICE_TOKEN: {
                if (isSuccess) {

                    ContactsTable.getInstance().setDeviceToken(MocaImpl.account, "");

                }

                listener.onDeviceToken(isSuccess, "delete");
                break;
            }

            case PRIVACY: {
                if (isSuccess) {
                    // An "empty" reply means the server holds no privacy settings, so the local
                    // ones are sent up and nothing is reported.
                    if (mapResponse.containsKey("empty")) {
                        MocaMessages.setPrivacy(MocaImpl.account.privacy);
                        return;
                    } else {
                        MocaImpl.account.privacy.parse(mapResponse);
                    }
                }
                // The privacy object is passed only when the reply contains "statusmessage".
                // Otherwise null is passed, and profile info is pushed back to the server instead.
                MocaSettings.MOCA_PRIVACY privacy = mapResponse.containsKey("statusmessage") ? MocaImpl.account.privacy : null;
                listener.onReceivedPrivacyStatus(isSuccess, privacy);

                if (isSuccess && !mapResponse.containsKey("statusmessage")) {
                   session.setProfileInfo(MocaImpl.account.presence, MocaImpl.account.statusMessage);
                }

                break;
            }

            case CF_SETTINGS: {
                String setting = mapResponse.get("setting");
                setting = TextUtils.isEmpty(setting) ? MocaXmlParser.getTagContent(response, "setting") : setting;
                String exclusionList = mapResponse.get("exclusionlist");
                String forwardTo = mapResponse.get("forwardto");

                listener.onReceivedCallForwardSetting(isSuccess, setting, forwardTo, exclusionList);

                break;
            }

            case UPDATE: {
                ContentValues dValues;
                if (isSuccess) {
                    String displayName = TritonUtil.base64DecodeString(mapResponse.get("displayname"));
                    if (TextUtils.isEmpty(displayName) || MocaImpl.account.displayName.equals(displayName)) {
                        break;
                    }
                    dValues = new ContentValues();
                    dValues.put(ContactsTable.ContactColumn.DisplayName.name(), displayName);
                    ContactsTable.getInstance().updateContact(dValues, MocaImpl.account.getUserId());
                    MocaImpl.account.displayName = displayName;
                    listener.onProfileInfoChanged(MocaImpl.account.displayName, MocaImpl.account.presence, MocaImpl.account.statusMessage);
                }
                break;
            }

            case GET_MY_DISPLAY_NAME: {
                if (isSuccess && TritonUtil.lowerCaseOrEmpty(mapResponse.get("requesttype")).equals("selfdisplayname")) {
                    String displayName = TritonUtil.base64DecodeString(mapResponse.get("data"));
                    if (TextUtils.isEmpty(displayName) || MocaImpl.account.displayName.equals(displayName)) {
                        break;
                    }
                    ContentValues dValues = new ContentValues();
                    dValues.put(ContactsTable.ContactColumn.DisplayName.name(), displayName);
                    ContactsTable.getInstance().updateContact(dValues, MocaImpl.account.getUserId());
                    MocaImpl.account.displayName = displayName;
                    listener.onProfileInfoChanged(MocaImpl.account.displayName, MocaImpl.account.presence, MocaImpl.account.statusMessage);
                }
                break;
            }

            case SELF_CUSTOM_MESSAGE: {
                if (isSuccess) {
                    String msg = TritonUtil.base64DecodeString(mapResponse.get("statusmsg"));
                    if (!TextUtils.isEmpty(msg) && !MocaImpl.account.statusMessage.equals(msg)) {
                        ContentValues values = new ContentValues();
                        values.put(ContactsTable.ContactColumn.StatusMsg.name(), msg);
                        ContactsTable.getInstance().updateContact(values, MocaImpl.account.getUserId());
                        MocaImpl.account.statusMessage = msg;
                        listener.onProfileInfoChanged(MocaImpl.account.displayName, MocaImpl.account.presence, MocaImpl.account.statusMessage);
                    }
                }
                break;
            }

            case CHECK_USER: {
                if (isSuccess) {

                    String tid = TritonUtil.base64DecodeString(mapResponse.get("tid"));

                    String xobousers = mapResponse.get("xobousers");
                    if (TextUtils.isEmpty(xobousers)) {
                        xobousers = mapResponse.get("mocausers");
                    }
                    String nonxobousers = mapResponse.get("nonxobousers");

                    if (TextUtils.isEmpty(nonxobousers)) {
                        nonxobousers = mapResponse.get("nonmocausers");

                    }
                    List<String> mocaList = TritonUtil.splitCommaList(xobousers);
                    List<String> nonMocaList = TritonUtil.splitCommaList(nonxobousers);

                    // A transaction id that contains "ui-" and ":" belongs to a user check started
                    // by the UI. The part after the first ':' is the id reported back, and the
                    // shared pending-check handling is skipped.
                    if (tid.contains("ui-") && tid.contains(":")) {
                        String uid = tid.split(":")[1];
                        ContactDatabase.getInstance().setDeleted(mocaList, false);
                        ContactDatabase.getInstance().setDeleted(nonMocaList, true);
                        listener.onCheckUsers("success", uid, mocaList, nonMocaList);

                        return;
                    }
                    boolean success = true;
                    // A reply about exactly one user, while checks are pending, goes to the
                    // single-user path. The bulk handler then runs only when that path was not
                    // taken.
                    if (mocaList.size() + nonMocaList.size() == 1) {
                        if (session.pendingUserChecks.size() != 0) {
                            if (mocaList.size() == 1) {
                                session.checkUser(true, mocaList.get(0));
                                success = false;
                            } else {
                                if (nonMocaList.size() == 1) {
                                    session.checkUser(false, nonMocaList.get(0));
                                    success = false;
                                }
                            }
                        }
                    }

                    if (success) {
                        session.handleCheckUsers(mocaList, nonMocaList);
                    }

                    break;
                }
                break;
            }
            case INVITE_FRIEND: {
                String grpUser = mapResponse.get("username");
                listener.onContactInvited(isSuccess, grpUser);
                break;
            }
            case ADD_CONTACT: {
                String groupId;
                String displayName;

                String contactNumber = mapResponse.get("contactusername");
                if (TextUtils.isEmpty(contactNumber)) {
                    break;
                }
                groupId = mapResponse.get("groupid");
                displayName = mapResponse.get("displayname");

                String email = mapResponse.get("emailid");
                displayName = TritonUtil.base64DecodeString(displayName);

                boolean deleted = false;

                // Contacts are stored locally whether or not the add succeeded, and only confirmed
                // ones are flagged as server contacts. Group adds skip this store.
                if (TextUtils.isEmpty(groupId)) {
                    String presence = TritonUtil.base64DecodeString(mapResponse.get("presence"));
                    long lastseen = TritonUtil.parseUtcTimestamp(mapResponse.get("lastseen"), -1L);
                    String statusMsg = mapResponse.get("statusmsg");
                    statusMsg = TritonUtil.base64DecodeString(statusMsg);
                    String numberType = mapResponse.get("contactnumbertype");
                    MOCA_CONTACT contact = new MOCA_CONTACT();
                    contact.mobileNo = contactNumber;

                    if (!TextUtils.isEmpty(displayName)) {
                        contact.displayName = displayName;
                    } else {
                        contact.displayName = contact.mobileNo;
                    }
                    contact.email = email;
                    contact.type = numberType;
                    contact.presence = presence;
                    contact.lastSeenAt = lastseen;
                    contact.statusMsg = statusMsg;
                    contact.state = MocaCommon.RegistrationState.Registered;
                    contact.isDeleted = false;
                    if (isSuccess) {
                        contact.isServerContact = true;
                    }

                    deleted = ContactDatabase.getInstance().saveContact(contact);
                }
                if (isSuccess) {
                    if (!TextUtils.isEmpty(groupId)) {

                        // A participant already in the group is not added again and gets no
                        // notice.
                        GroupRecord existing = GroupMemberTable.getInstance().getMember(groupId, contactNumber);
                        if (existing != null) {
                            break;
                        }
                        if (TextUtils.isEmpty(displayName)) {
                            String dispName = ContactDatabase.getInstance().getDisplayName(contactNumber);
                            if (!TextUtils.isEmpty(dispName)) {
                                displayName = dispName;
                            }
                        }

                        GroupRecord groupParticipant = new GroupRecord();
                        groupParticipant.groupId = groupId;
                        groupParticipant.groupName = contactNumber;
                        // Role 2 is the default role for an added participant, and also the
                        // fallback used when a role fails to parse.
                        groupParticipant.role = 2;
                        groupParticipant.ownerId = displayName;
                        String transactionId = TritonUtil.nonEmptyOrEmpty(mapResponse.get("transactionid"));
                        groupParticipant.name = transactionId;
                        GroupMemberTable.getInstance().insertMember(groupParticipant);

                        String desc = null;
                        if (!TextUtils.isEmpty(groupId))  {

                            listener.onContactAddedToGroup(isSuccess, groupId, contactNumber, null);
                        }
                        // Participants added under the same transaction id share one notice
                        // message. If that message exists it is edited to list every name, and
                        // otherwise a new notice is created.
                        ImMessage msg = MessageDao.getInstance().findByImId(transactionId);
                        if (msg != null) {
                            List<GroupRecord> participants = GroupMemberTable.getInstance().getMembersByTransaction(groupId, transactionId);
                            if (participants != null && participants.size() != 0) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("<b>You</b> have added <b>");
                                boolean notFirst = false;
                                for (GroupRecord participant : participants) {
                                    if (notFirst)
                                        sb.append(", ");
                                    sb.append(participant.ownerId);
                                    notFirst = true;
                                }
                                sb.append("</b> to this conversation");
                                desc = sb.toString();
                            }
                        }

                        if (!TextUtils.isEmpty(desc)) {
                            ContentValues values = new ContentValues();
                            values.put(MessageDao.MessageColumn.IsEdited.name(), true);
                            values.put(MessageDao.MessageColumn.Message.name(), TritonUtil.base64EncodeText(desc, true));

                            MessageDao.getInstance().update(values, transactionId);
                            MOCA_IM im = new MOCA_IM(msg, true);
                            im.isEdited = true;
                            im.message = desc;
                            listener.onReceivedGroupEditIM(im.gid, im.imId, im);
                        } else {
                            desc = "<b>You</b> have added <b>" + displayName + "</b> to this conversation";
                            MOCA_IM im = createUiInfoMessage(transactionId, groupId, desc, fcmtime);
                            listener.onReceivedGroupIM(im.gid, im.imId, im);
                        }

                        return;
                    }

                    // With a successful one-to-one add, the listener is called only when the
                    // insert reported true.
                    if (!deleted) {
                        break;
                    }
                } else {
                    if (!TextUtils.isEmpty(groupId)) {
                        listener.onContactAddedToGroup(isSuccess, groupId, contactNumber, null);
                        break;
                    }
                }
                listener.onContactAdded(isSuccess, contactNumber);
                break;
            }

            case UPDATE_CONTACT: {
                if (!isSuccess) {
                    break;
                }
                String grpNumber = mapResponse.get("contactusername");
                String number = mapResponse.get("username");
                if (TextUtils.isEmpty(grpNumber)) {
                    grpNumber = number;
                }
                if (TextUtils.isEmpty(grpNumber) || MocaImpl.isSelf(grpNumber)) {
                    break;
                }

                ContactRecord contactInfo = ContactDatabase.getInstance().getContact(grpNumber);
                if (contactInfo == null) {
                    break;
                }
                String displayName = mapResponse.get("displayname");
                String email = mapResponse.get("emailid");
                ContentValues values = new ContentValues();

                // Only non-empty fields that differ from the stored contact are written. The
                // update may therefore run with no values at all.
                if (!TextUtils.isEmpty(displayName) && TritonUtil.isNotEqual(contactInfo.displayName, displayName)) {
                    values.put(ContactDatabase.ContactColumn.RName.name(), displayName);
                }
                if (!TextUtils.isEmpty(email) && TritonUtil.isNotEqual(contactInfo.email, email)) {
                    values.put(ContactDatabase.ContactColumn.Email.name(), email);
                }
                ContactDatabase.getInstance().updateContact(values, grpNumber);


                break;
            }

            case DELETE_CONTACT: {
                String delnumber = mapResponse.get("contactusername");
                if (isSuccess) {

                    SdkFileUtils.deleteThumbnail(delnumber);
                    List<ImMessage> msgs = MessageDao.getInstance().loadByContact(delnumber, -1);
                    ContactDatabase.getInstance().deleteContact(delnumber);
                    session.sendContactList(false, true);
                    if (msgs != null && msgs.size() != 0) {
                        MocaMessages.deleteImContact(delnumber, false);
                    }
                } else {
                    ContactRecord contactInfo = ContactDatabase.getInstance().getContact(delnumber);
                    if (contactInfo != null && !contactInfo.isServerContact) {
                        ContactDatabase.getInstance().deleteContact(delnumber);
                    }
                    // A failed delete still counts as success when the contact is unknown or was
                    // never a server contact, because only the local copy existed.
                    if (contactInfo == null || !contactInfo.isServerContact) {
                        isSuccess = true;
                    }
                }
                listener.onContactDeleted(isSuccess, delnumber);
                break;
            }

            case GET_CONTACTS:
            case GET_IMS:
            case GROUP_IMS: {
                CallbackDispatchThread.enqueue(this, new MocaCommon.QueuedRequest(requestCode, kind, isSuccess, response, mapResponse));
                break;
            }

            case BLOCK_CONTACT:
            case UNBLOCK_CONTACT: {
                String delnumber = mapResponse.get("contactusername");
                boolean block = (kind == MocaCommon.ServerCommand.BLOCK_CONTACT);
                if (isSuccess) {

                    ContentValues values = new ContentValues();
                    values.put(ContactDatabase.ContactColumn.Blocked.name(), block);
                    values.put(ContactDatabase.ContactColumn.Presence.name(), "Offline");
                    ContactDatabase.getInstance().updateContact(values, delnumber);
                    MOCA_CONTACT contact = session.findContact(false, delnumber);
                    if (contact != null) {
                        contact.isBlocked = block;
                        if (block) {
                            contact.presence = "Offline";
                        }
                        session.updateContact(contact);
                    }
                }

                if (block) {
                    listener.onContactBlocked(isSuccess, delnumber, false);
                } else {
                    listener.onContactUnblocked(isSuccess, delnumber, false);
                }

                if (isSuccess) {
                    // Blocking shows the contact as offline with no picture. Unblocking asks the
                    // server again for the contact's current presence.
                    if (block) {
                        MOCA_CONTACT contact = session.findContact(false, delnumber);
                        if (contact != null) {
                            listener.onContactInfo(contact.mobileNo, contact.presence, contact.statusMsg, contact.lastSeenAt);
                            listener.onReceivedContactPicture(delnumber, null);
                        }
                        break;
                    } else {
                        MocaMessages.getContactPresence(delnumber);
                    }
                }
                break;
            }

            case LOCATION: {

                break;
            }

            case GET_ALL_CONTACTS: {
                if (isSuccess) {
                    splitAndGetGetAllContacts(true, mapResponse);
                }

                break;
            }

            case SYNC_CONTACTS: {
                if (isSuccess) {
                    splitAndGetGetAllContacts(false, mapResponse);
                }

                break;
            }

            case CONTACT_CLIENT_INFO: {

                List<MocaSettings.ClientInfo> infos = MocaXmlParser.parseClientInfo(response);
                String from = MocaXmlParser.getTagContent(response, "username");
                listener.onContactClientInfo(isSuccess, from, infos);
                break;
            }

            case GET_PRESENCE_CONTACTS: {
                if (isSuccess) {
                    String uploadurl = mapResponse.get("uploadurl");
                    if (TextUtils.isEmpty(uploadurl)) {
                        break;
                    }
                    ConferenceInfo request = RequestBuilder.buildRequest(RequestType.GET_CONTACTS_PRESENCE_REST, uploadurl);
                    RequestQueue.getInstance().enqueue(request);
                }
                break;
            }

            case GET_CONTACTS_LOCATION: {
                if (isSuccess) {
                    String uploadurl = mapResponse.get("uploadurl");
                    if (TextUtils.isEmpty(uploadurl)) {
                        break;
                    }

                    ConferenceInfo request = RequestBuilder.buildRequest(RequestType.GET_CONTACTS_LOCATION_REST, uploadurl);
                    RequestQueue.getInstance().enqueue(request);
                }
                break;
            }

            case GET_ALL_RECORDINGS: {
                if (isSuccess) {
                    String uploadurl = mapResponse.get("uploadurl");
                    if (TextUtils.isEmpty(uploadurl)) {
                        break;
                    }
                    ConferenceInfo request = RequestBuilder.buildRequest(RequestType.GET_ALL_RECORDINGS, uploadurl);
                    RequestQueue.getInstance().enqueue(request);
                }
                break;
            }

            case CALL_LOG: {

                String rsp = "<root>" + "<calllogs>" + response + "</calllogs>" + "</root>";
                List<MocaSettings.MOCA_CALL_LOG> callLogList = MocaXmlParser.parseCallLogs(kind, rsp);
                if (callLogList.size() == 1) {
                    MocaSettings.MOCA_CALL_LOG callLog = callLogList.get(0);
                    callLog.isLive = true;
                    session.onCallLog(callLog);
                }
                break;

            }

            case CALL_LOGS: {
                if (isSuccess) {
                    String uploadurl = mapResponse.get("uploadurl");
                    if (TextUtils.isEmpty(uploadurl)) {
                        break;
                    }
                    ConferenceInfo request = RequestBuilder.buildRequest(RequestType.CALL_LOGS, uploadurl);
                    RequestQueue.getInstance().enqueue(request);
                }
                break;
            }

            case NOTIFY: {
                handleServerNotification(kind, response, mapResponse, null, fcmInfo);
                break;
            }
            case GROUPS:  case GET_GROUPS: {
                long ts = fcmtime;
                boolean isCreate = kind == MocaCommon.ServerCommand.GROUPS;
                List<MOCA_GROUP_CONTACT> groups = null;
                String path = null;
                if (isCreate) {
                    path = "addgroup";
                    groups = MocaXmlParser.parseGroups(kind, response);
                } else {
                    path = "addparty";
                    groups = MocaXmlParser.parseGroupDetails(kind, response);
                }

                handleGroupContacts(path, groups, ts);
                break;
            }

            case CREATE_GROUP: {

                long ts = fcmtime;
                String gid = mapResponse.get("groupid");
                String name = mapResponse.get("groupname");

                name = TritonUtil.base64DecodeString(name);
                if (isSuccess) {

                    if (GroupStore.getInstance().findByGid(gid) != null) {
                        break;
                    }

                    GroupContactRecord group = new GroupContactRecord();
                    group.groupId = gid;
                    group.groupName = name;
                    group.mobileNo = MocaImpl.account.getUserId();

                    GroupStore.getInstance().insert(group);

                    List<String> memberIds = GroupMemberTable.getInstance().getRemoteUsernames(gid);

                    if (memberIds != null && memberIds.contains(MocaImpl.account.getUserId())) {
                        break;
                    }


                    GroupRecord newGrp = new GroupRecord();
                    newGrp.groupId = gid;
                    newGrp.groupName = MocaImpl.account.getUserId();
                    newGrp.role = 0;
                    GroupMemberTable.getInstance().insertMember(newGrp);

                    listener.onCreatedGroup(isSuccess, gid, name);
                    session.loadGroupContacts();

                    String desc = "<b>You</b> have created <b>" + name + "</b> conversation";
                    MOCA_IM im = createUiInfoMessage(null, gid, desc, ts);
                    listener.onReceivedGroupIM(im.gid, im.imId, im);
                } else {
                    listener.onCreatedGroup(isSuccess, gid, name);
                }

                if (isSuccess) {
                    List<String> numbers = new ArrayList<String>();
                    String str = mapResponse.get("participants");
                    if (!TextUtils.isEmpty(str)) {
                        numbers = TritonUtil.splitCommaList(str);
                    }

                    if (numbers != null && numbers.size() != 0) {
                        // Invites for one group creation share a single transaction id built from
                        // the participant count, for example "tid_3_" for 3 users. ADD_CONTACT
                        // uses it to merge the notices.
                        String tid = "tid_" + numbers.size() + "_";
                        tid = TritonUtil.generateUuidWithPrefix(tid);
                        for (String num : numbers) {
                            ContactRecord contact = ContactDatabase.getInstance().getContact(num);
                            String dispName = contact != null ? contact.displayName : num;
                            String uiName = contact != null ? contact.type : "username";
                            String mailId = contact != null ? contact.email : "";

                            MocaMessages.addContact(num, TritonUtil.base64EncodeString(dispName), uiName, mailId, gid, TritonUtil.base64EncodeString(name), true, tid);

                        }
                    }
                }

                break;
            }
            case RENAME_GROUP: {

                long ts = fcmtime;
                String gid = mapResponse.get("groupid");
                String name = mapResponse.get("newgroupname");

                name = TritonUtil.base64DecodeString(name);

                if (isSuccess) {

                    ContentValues values = new ContentValues();
                    values.put(GroupStore.GroupColumn.Name.name(), name);
                    GroupStore.getInstance().updateValues(values, gid);

                    String desc = "<b>You</b> have renamed the conversation to <b>" + name + "</b>";
                    MOCA_IM im = createUiInfoMessage(null, gid, desc, ts);
                    listener.onReceivedGroupIM(im.gid, im.imId, im);
                }

                listener.onRenamedGroup(isSuccess, gid, name);
                break;
            }
            case DELETE_GROUP: {
                String gid = mapResponse.get("groupid");
                handleDeletedGroup(gid, isSuccess);
                break;
            }
            case EXIT_FROM_GROUP: {
                handleExitedGroup(mapResponse.get("groupid"), isSuccess, fcmtime);
                break;
            }
            case DELETE_CONTACT_FROM_GROUP: {
                long ts = fcmtime;
                String groupId = mapResponse.get("groupid");
                String groupNumber = mapResponse.get("contactusername");
                // The delete is run only on success. The notice is added only when a row was
                // actually removed.
                boolean dialog = isSuccess ? GroupMemberTable.getInstance().deleteMember(groupId, groupNumber) : false;
                listener.onContactDeletedFromGroup(isSuccess, groupId, groupNumber);

                if (isSuccess && dialog) {
                    String contact = ContactDatabase.getInstance().getDisplayName(groupNumber);
                    String desc = "<b>You</b> have removed <b>" + contact + "</b> from this conversation";
                    MOCA_IM im = createUiInfoMessage(null, groupId, desc, ts);

                    listener.onReceivedGroupIM(im.gid, im.imId, im);
                }
                break;
            }
            case CHANGE_GROUP_ROLE: {
                long ts = fcmtime;
                if (isSuccess) {
                    String gid = mapResponse.get("groupid");
                    String gnumber = mapResponse.get("contactusername");
                    String role = mapResponse.get("role");
                    int gRole = TritonUtil.parseInt(role, 2);

                    ContentValues values = new ContentValues();
                    values.put(GroupMemberTable.MemberColumn.Role.name(), gRole);

                    GroupMemberTable.getInstance().updateMember(values, gid, gnumber);

                    // The role number is used as an index into MOCA_GROUP_ROLE. Values outside
                    // that enum throw an exception, which the caller catches.
                    listener.onChangeGroupRole(gid, gnumber, MOCA_GROUP_ROLE.values()[gRole]);
                    notifyModeratorChange(true, gid, gnumber, gRole, ts);

                }
                break;
            }
            case ENABLE_GROUP:  case DISABLE_GROUP: {
                String gid = mapResponse.get("groupid");
                String number = mapResponse.get("fromuser");
                if (isSuccess) {
                    boolean enable = (kind == MocaCommon.ServerCommand.ENABLE_GROUP);
                    GroupStore.getInstance().setEnabled(gid, enable);
                    listener.onChangeGroupStatus(gid, number, enable ? "enabled" : "disabled");
                    break;
                }
                listener.onChangeGroupStatus(gid, number, "fail");
                break;
            }
            case GET_CUSTOM_PICTURE:  case GET_GROUP_PICTURE: {
                String grpNumber = mapResponse.get("picdata");
                if (isSuccess && !TextUtils.isEmpty(grpNumber)) {
                    ConferenceInfo request = null;
                    if (kind == MocaCommon.ServerCommand.GET_CUSTOM_PICTURE) {
                        request = RequestBuilder.buildRequest(RequestType.GET_CUSTOM_PICTURE, grpNumber);
                    } else {
                        request = RequestBuilder.buildRequest(RequestType.GET_GROUP_PICTURE, grpNumber);
                    }
                    RequestQueue.getInstance().enqueue(request);
                    break;
                }
                break;
            }
            case DELETE_CUSTOM_PICTURE: {
                String fileName = SdkFileUtils.buildCustomPicsPath(true);
                if (isSuccess) {
                    SdkFileUtils.deleteFile(fileName);

                    MocaImpl.account.picture = null;
                    final ContentValues values = new ContentValues();
                    values.put(ContactsTable.ContactColumn.Picture.name(), "");
                    ContactsTable.getInstance().updateContact(values, MocaImpl.account.getUserId());
                }
                listener.onProfilePictureChanged(isSuccess, fileName);
                break;
            }

            case DELETE_GROUP_PICTURE: {
                String groupID = mapResponse.get("groupid");
                if (!TextUtils.isEmpty(groupID)) {
                    String fileName = SdkFileUtils.buildGroupPicPath(groupID, true);
                    SdkFileUtils.deleteFile(fileName);
                    listener.onGroupPictureChanged(isSuccess, groupID, null);

                }
                break;
            }

            case PRESENCE: {
                String privacyValue = mapResponse.get("value");
                String statusMsg = mapResponse.get("statusmsg");

                if (isSuccess) {
                    updateProfile(privacyValue, statusMsg);
                }
                break;
            }

            case MYSTATUS: {

                String uuid = mapResponse.get("statusid");
                MyStatusEntry mystatus = ChatMessageStore.getInstance().findBySid(uuid);
                if (mystatus == null) {
                    break;
                }
                ContentValues values = new ContentValues();
                // Sent status becomes 3 on success and 8 on failure. These are the same values
                // used for messages.
                values.put(ChatMessageStore.MessageColumn.Status.name(), isSuccess ? 3 : 8);
                ChatMessageStore.getInstance().updateItem(values, uuid);
                listener.onMyStatusUpdate(isSuccess, uuid);
                break;
            }

            case CONTACT_STATUS: {
                ignoreEvent(false, response);
                break;
            }

            case LIKE_MYSTATUS_MESSAGE: {
                String uuid = mapResponse.get("statusid");
                String isLike = mapResponse.get("islike");
                String username = mapResponse.get("username");
                boolean like = TritonUtil.parseBool(isLike, true);
                MyStatusEntry result;
                String owner = null;
                if (isSuccess && (result = ChatMessageStore.getInstance().findBySid(uuid)) != null) {
                    owner = result.statusMessage;
                    HashMap<String, List<MyStatusMoreInfo>> hs = StatusDatabase.getInstance().queryBySidAndType(uuid,
                            MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.LikeOrDislike);
                    List<MyStatusMoreInfo> infos;
                    // oneToOne stays true when the user has no earlier Like or Dislike on this
                    // status. In that case a new entry is inserted and reported with the user's
                    // name. Otherwise an existing entry is updated, and both names are reported as
                    // null.
                    boolean oneToOne = true;
                    if (hs != null && hs.size() != 0
                            && (infos = hs.get(uuid)) != null && infos.size() != 0) {
                        for (MyStatusMoreInfo info : infos) {
                            switch (info.type) {
                                case Like: {
                                    if (!like) {
                                        ContentValues values = new ContentValues();
                                        values.put(StatusDatabase.ColumnName.Type.name(), MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.Dislike.ordinal());
                                        StatusDatabase.getInstance().update(values, uuid);
                                    }
                                    break;
                                }
                                case Dislike: {
                                    if (like) {
                                        ContentValues values = new ContentValues();
                                        values.put(StatusDatabase.ColumnName.Type.name(), MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.Like.ordinal());
                                        StatusDatabase.getInstance().update(values, uuid);
                                    }
                                    break;
                                }
                                default:
                                    continue;
                            }
                            oneToOne = false;
                        }
                    }

                    if (oneToOne) {
                        MyStatusMoreInfo newInfo = new MyStatusMoreInfo();
                        newInfo.ownerId = uuid;
                        newInfo.name = username;
                        newInfo.timestamp = System.currentTimeMillis();

                        String likedBy;
                        String dislikedBy;
                        if (like) {
                            newInfo.type = MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.Like;
                            likedBy = username;
                            dislikedBy = null;
                        } else {
                            newInfo.type = MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.Dislike;
                            likedBy = null;
                            dislikedBy = username;
                        }
                        StatusDatabase.getInstance().insert(newInfo);
                        listener.onReceivedMyStatusLikeDislikeInfo(isSuccess, owner, uuid, likedBy, dislikedBy);
                        break;
                    }
                }

                listener.onReceivedMyStatusLikeDislikeInfo(isSuccess, owner, uuid, null, null);
                break;
            }

            case GET_MYSTATUS_LIKEDISLIKE_DETAILS: {
                String uuid = mapResponse.get("statusid");
                String liked = mapResponse.get("likedmobiles");
                String disliked = mapResponse.get("dislikedmobiles");
                MyStatusEntry result = ChatMessageStore.getInstance().findBySid(uuid);
                listener.onReceivedMyStatusLikeDislikeInfo(isSuccess, (result != null) ? result.statusMessage : null, uuid, liked, disliked);
                break;
            }

            case UPDATE_VIEW_FOR_MYSTATUS: {

                String uuid = mapResponse.get("statusid");
                int views = TritonUtil.parseInt(mapResponse.get("views"), 0);
                MyStatusEntry result = null;
                String statusMessage = null;

                if (isSuccess) {

                    result = ChatMessageStore.getInstance().findBySid(uuid);
                    if (result != null) {

                        statusMessage = result.statusMessage;
                        ContentValues values = new ContentValues();
                        values.put(ChatMessageStore.MessageColumn.ViewCount.name(), views);
                        ChatMessageStore.getInstance().updateItem(values, uuid);
                    }
                }
                listener.onReceivedMyStatusViewCount(isSuccess, statusMessage, uuid, views);
                break;
            }

            case GET_MYSTATUS_VIEWED_TS: {

                String uuid = mapResponse.get("statusid");
                MyStatusEntry result = ChatMessageStore.getInstance().findBySid(uuid);
                MOCA_MYSTATUS_INFO info = new MOCA_MYSTATUS_INFO(result);
                listener.onReceivedMyStatusViewDetails(isSuccess, info);
                break;
            }

            case DELETE_MYSTATUS_MESSAGE: {

                String uuid = mapResponse.get("statusid");
                String groupId = mapResponse.get("username");
                if (isSuccess) {
                    MyStatusEntry myStatus = ChatMessageStore.getInstance().findBySid(uuid);
                    if (myStatus != null) {
                        deleteMyStatus(uuid, !TextUtils.isEmpty(myStatus.caption));

                    }
                }
                listener.onReceivedMyStatusDelete(isSuccess, groupId, uuid);
                break;
            }

            case IM:
            case GROUP_IM: {
                long ts = fcmtime;

                String imId = mapResponse.get("imid");
                if (!isSuccess) {
                    ImMessage im = MessageDao.getInstance().findByImId(imId);

                    if (im != null) {
                        ContentValues values = new ContentValues();
                        values.put(MessageDao.MessageColumn.Status.name(), 8);
                        MessageDao.getInstance().update(values, imId);
                        if (!TextUtils.isEmpty(im.gid)) {
                            listener.onSentGroupIM("fail", im.gid, imId);
                            break;
                        }
                        listener.onSentIM("fail", im.mobileno, imId);
                        break;
                    }
                    break;
                }

                String fromUser = mapResponse.get("fromuser");
                String groupId = mapResponse.get("groupid");

                // A one-to-one message from a blocked user is deleted on the server and never
                // stored.
                if (TextUtils.isEmpty(groupId) && isContactBlocked(fromUser)) {
                    MocaMessages.deleteIm(imId, fromUser, "", false);
                    break;
                }

                String ttl = mapResponse.get("ttl");

                if (!TextUtils.isEmpty(fromUser)) {
                    String msgData = mapResponse.get("msg");
                    if (TextUtils.isEmpty(msgData)) {
                        msgData = mapResponse.get("text");
                    }
                    if (msgData == null) {
                        msgData = "";
                    }
                    if (groupId == null) {
                        groupId = "";
                    }
                    // Messages from other users are stored as received. A message already read on
                    // another device (per the push info) is stored as Read.
                    if (!MocaImpl.isSelf(fromUser)) {
                        boolean fcm = isFcm;
                        String timestamp = mapResponse.get("timestamp");
                        long ts1 = TritonUtil.parseUtcTimestamp(timestamp, -1L);
                        if (ts1 == -1) {
                            ts1 = ts;
                        }
                        ImMessage newMSg = new ImMessage();
                        newMSg.initTextMessage(imId, groupId, fromUser, msgData, ts1, ttl);
                        newMSg.status = (fcmInfo != null && fcmInfo.markedAsRead) ? MOCA_DIRECTION_STATUS.Read : MOCA_DIRECTION_STATUS.Received;
                        newMSg.localStatus = newMSg.status;
                        newMSg.isCompressed = true;
                        MocaMessageUtils.prepareMessage(logTag + "->" + kind, true, newMSg);

                        boolean result = MessageDao.getInstance().insertRecord(false, newMSg, true);

                        if (result) {
                            MOCA_IM im = new MOCA_IM(newMSg, true);
                            im.isFcm = fcm;
                            if (im.isCompressed) {
                                im.isCompressed = false;
                                im.message = TritonUtil.decompressText(im.message);
                            }
                            if (!TextUtils.isEmpty(groupId)) {
                                listener.onReceivedGroupIM(groupId, imId, im);
                            } else {
                                listener.onReceivedIM(fromUser, imId, im);
                            }
                        }
                    } else {
                        // A message from our own account is either a copy sent from another
                        // device, stored when unknown, or the server's confirmation of a message
                        // sent here. A confirmation moves the message to status 3 unless it is
                        // already Sent.
                        ImMessage newMSg = MessageDao.getInstance().findByImId(imId);
                        if (newMSg == null) {
                            if (!TextUtils.isEmpty(msgData)) {
                                String toUser = mapResponse.get("touser");
                                long ts1 = TritonUtil.parseUtcTimestamp(mapResponse.get("timestamp"), -1L);
                                if (ts1 == -1) {
                                    ts1 = ts;
                                }
                                ImMessage sentMsg = new ImMessage();
                                sentMsg.imId = imId;
                                sentMsg.message = msgData;
                                sentMsg.isCompressed = true;
                                MocaMessageUtils.prepareMessage(logTag + "->" + kind, true, sentMsg);
                                sentMsg.type = MOCA_IM_TYPE.Text;
                                sentMsg.time = ts1;
                                sentMsg.status = MOCA_DIRECTION_STATUS.Sent;
                                sentMsg.ttl = ttl;
                                if (!TextUtils.isEmpty(groupId)) {
                                    sentMsg.gid = groupId;
                                    sentMsg.mobileno = fromUser;
                                    if (TextUtils.isEmpty(groupId)) {
                                        return;
                                    }
                                } else {
                                    if (TextUtils.isEmpty(toUser)) {
                                        return;
                                    }
                                    sentMsg.mobileno = toUser;
                                }
                                if (MessageDao.getInstance().insertRecord(false, sentMsg, true)) {
                                    MOCA_IM im = new MOCA_IM(sentMsg, true);
                                    im.isFcm = isFcm;
                                    if (im.isCompressed) {
                                        im.isCompressed = false;
                                        im.message = TritonUtil.decompressText(im.message);
                                    }
                                    if (!TextUtils.isEmpty(groupId)) {
                                        listener.onReceivedGroupIM(groupId, imId, im);
                                    } else {
                                        listener.onReceivedIM(fromUser, imId, im);
                                    }
                                }
                            }
                        } else {
                            if (newMSg.status == MOCA_DIRECTION_STATUS.Sent) {
                                break;
                            }
                            ttl = newMSg.ttl;
                            ContentValues values = new ContentValues();
                            values.put(MessageDao.MessageColumn.Status.name(), 3);
                            MessageDao.getInstance().update(values, imId);

                            if (!TextUtils.isEmpty(groupId)) {
                                listener.onSentGroupIM("success", groupId, imId);
                            } else {
                                listener.onSentIM("success", fromUser, imId);
                            }
                        }
                    }
                } else {

                    ImMessage newMSg = MessageDao.getInstance().findByImId(imId);
                    if (newMSg != null) {
                        ttl = newMSg.ttl;
                        String timestamp = mapResponse.get("timestamp");
                        long ts1 = TritonUtil.parseUtcTimestamp(timestamp, -1L);
                        ContentValues values = new ContentValues();
                        values.put(MessageDao.MessageColumn.Status.name(), 3);
                        if (ts1 != -1) {
                            values.put(MessageDao.MessageColumn.Time.name(), ts1);
                        }
                        MessageDao.getInstance().update(values, imId);
                        if (!TextUtils.isEmpty(groupId)) {
                            listener.onSentGroupIM("success", groupId, imId);
                        } else {
                            if (TextUtils.isEmpty(fromUser)) {
                                fromUser = newMSg.mobileno;
                            }
                            listener.onSentIM("success", fromUser, imId);
                        }
                    }

                }
                // Messages with a time-to-live are scheduled to expire after they are stored or
                // confirmed.
                if (!TextUtils.isEmpty(ttl)) {
                    scheduleAutoDelete(imId, null);
                }

                break;
            }

            case IM_TYPING_STATUS:
            case GROUP_IM_TYPING_STATUS: {

                String username = mapResponse.get("fromuser");
                if (TextUtils.isEmpty(username)) {
                    break;
                }
                if (MocaImpl.isSelf(username)) {
                    break;
                }
                String groupId = mapResponse.get("groupid");
                boolean type = TritonUtil.parseBool(mapResponse.get("msgtyping"), false);
                TypingStatusTask runnable = new TypingStatusTask(username, groupId, type);

                // Only one typing timer is kept per user and group. A newer indicator cancels the
                // pending one, so the status is reported 2 seconds after the last indicator.
                // 2*1000 = 2000 ms.
                Runnable existingTask = this.typingTasks.put(username + groupId, runnable);

                if (existingTask != null) {
                    handler.removeCallbacks(existingTask);
                }
                handler.postDelayed(runnable, 2*1000);
                break;
            }

            case IM_EDIT: {
                if (!isSuccess) {
                    break;
                }
                String gnumber = mapResponse.get("imid");
                ImMessage im = MessageDao.getInstance().findByImId(gnumber);
                if (im == null) {
                    break;
                }

                // Edits to group messages are ignored here.
                if (!TextUtils.isEmpty(im.gid)) {
                    break;
                }
                String username = mapResponse.get("fromuser");
                String displayName = im.mobileno;
                MOCA_IM unreadIM = new MOCA_IM(im, true);
                ContentValues values  = new ContentValues();
                if (!TextUtils.isEmpty(username)) {
                    unreadIM.message = mapResponse.get("msg");
                    unreadIM.isCompressed = true;

                    MocaMessageUtils.prepareMessage(logTag + "=>IM_EDIT", true, unreadIM);

                    unreadIM.lastEditTime = TritonUtil.parseUtcTimestamp(mapResponse.get("timestamp"), fcmtime);

                    values.put(MessageDao.MessageColumn.IsCompressed.name(), unreadIM.isCompressed);
                    values.put(MessageDao.MessageColumn.Message.name(), unreadIM.message);
                    values.put(MessageDao.MessageColumn.LastEditTime.name(), unreadIM.lastEditTime);

                    // An edit by ourselves keeps the message Read if it was read and otherwise
                    // sets status 3. An edit by the peer sets status 5.
                    if (MocaImpl.isSelf(username)) {
                        if (im.status == MOCA_DIRECTION_STATUS.Read) {
                            listener.onReceivedIMRead(displayName, gnumber, false);
                        } else {
                            values.put(MessageDao.MessageColumn.Status.name(), 3);
                        }
                    } else {

                        values.put(MessageDao.MessageColumn.Status.name(), 5);
                    }

                    MessageDao.getInstance().update(values, gnumber);
                    if (unreadIM.isCompressed) {
                        unreadIM.isCompressed = false;
                        unreadIM.message = TritonUtil.decompressText(unreadIM.message);
                    }
                    listener.onReceivedEditIM(displayName, gnumber, unreadIM);
                } else  {
                    if (im.status == MOCA_DIRECTION_STATUS.Read) {
                        listener.onReceivedIMRead(displayName, gnumber, false);
                    } else {
                        values.put(MessageDao.MessageColumn.Status.name(), 3);
                        MessageDao.getInstance().update(values, gnumber);
                    }
                    listener.onSentIM("success", displayName, gnumber);
                    break;
                }

                break;
            }

            case DELETE_IM: {
                String gnumber = mapResponse.get("imid");
                deleteIm(isFcm, mapResponse.get("fromuser"), gnumber, null, isSuccess);
                break;
            }

            case DELETE_IM_BY_CONTACT: {
                String contactNumber = mapResponse.get("contactusername");

                boolean isDeleted = TritonUtil.lowerCaseOrEmpty(mapResponse.get("action")).equals("clear");

                if (isSuccess) {

                    List<ImMessage> msgs = MessageDao.getInstance().loadByContact(contactNumber, -1);
                    if (msgs != null && msgs.size() != 0) {
                        List<String> ids = new ArrayList<String>();
                        for (ImMessage im : msgs) {
                            ids.add(im.imId);
                        }

                        MessageDao.getInstance().deleteByIds(ids, contactNumber, null, null);
                    }
                }

                listener.onDeleteIMByContact(isSuccess, contactNumber, isDeleted);
                break;
            }

            case SET_IM_AS_FAVOURITE:  case REMOVE_IM_AS_FAVOURITE: {
                String gnumber = mapResponse.get("imid");
                boolean flag = (kind == MocaCommon.ServerCommand.SET_IM_AS_FAVOURITE);
                ImMessage contactInfo = MessageDao.getInstance().findByImId(gnumber);
                String gid = null;
                String grp = null;
                if (contactInfo != null) {
                    if (!TextUtils.isEmpty(contactInfo.gid)) {
                        gid = contactInfo.gid;
                    } else {
                        grp = contactInfo.mobileno;
                    }
                    if (isSuccess) {
                        MessageDao.getInstance().setStarred(gnumber, flag);
                    }
                }
                if (!TextUtils.isEmpty(gid)) {
                    listener.onStarGroupIM(isSuccess, gid, gnumber, flag ? "add" : "remove");
                    break;
                }
                listener.onStarIM(isSuccess, grp, gnumber, flag ? "add" : "remove");
                break;
            }

            case LIKE_MESSAGE: {
                String gnumber = mapResponse.get("imid");

                ImMessage contactInfo = MessageDao.getInstance().findByImId(gnumber);
                String grp = null;
                String username = null;

                if (contactInfo != null) {
                    if (!TextUtils.isEmpty(contactInfo.gid)) {
                        grp = contactInfo.gid;
                    } else {
                        username = contactInfo.mobileno;
                    }
                }

                listener.onReceivedLikeDislikeInfo(isSuccess, username, grp, gnumber, true);
                break;
            }

            case GET_LIKE_DISLIKE_DETAILS: {
                String gnumber = mapResponse.get("imid");
                ImMessage contactInfo = MessageDao.getInstance().findByImId(gnumber);

                if (contactInfo != null) {

                    String likedMobiles = mapResponse.get("likedmobiles");
                    String dislikedMobiles = mapResponse.get("dislikedmobiles");

                    List<String> likes = TritonUtil.splitCommaList(likedMobiles);
                    List<String> dislikes = TritonUtil.splitCommaList(dislikedMobiles);

                    listener.onReceivedLikeDislikeInfo(isSuccess, contactInfo.gid, gnumber, likes, dislikes);
                    break;
                }
                listener.onReceivedLikeDislikeInfo(isSuccess, null, gnumber, null, null);
                break;
            }

            case RECALL_IM: {
                String callID = mapResponse.get("username");
                String gnumber = mapResponse.get("imid");
                handleRecalledIm(callID, gnumber, isSuccess);
                break;
            }

            case REVIEW: {

                String gnumber = mapResponse.get("imid");

                ImMessage contactInfo = MessageDao.getInstance().findByImId(gnumber);

                if (contactInfo == null) {
                    break;
                }

                if (isSuccess) {
                    MessageDao.getInstance().updateReviewStatus(gnumber, MocaSettings.ReviewStatus.Submitted, MocaImpl.account.getUserId());
                    listener.onReceivedReviewIM(MocaSettings.ReviewStatus.Submitted, contactInfo.gid, contactInfo.mobileno, contactInfo.imId, MocaImpl.account.getUserId());
                    break;
                }

                listener.onReceivedReviewIM(MocaSettings.ReviewStatus.UiFailed, contactInfo.gid, contactInfo.mobileno, contactInfo.imId, MocaImpl.account.getUserId());
                break;
            }

            case WBIM: case GROUP_WBIM: {
                String from = mapResponse.get("groupid");
                String number1 = mapResponse.get("fromuser");

                // Whiteboard messages from ourselves, with no sender and no group, or one-to-one
                // from a blocked user are dropped.
                if (MocaImpl.isSelf(number1)
                        || (TextUtils.isEmpty(number1) && TextUtils.isEmpty(from))
                        || (TextUtils.isEmpty(from) && isContactBlocked(number1))) {
                    break;
                }

                String gnumber = mapResponse.get("imid");

                String trs = mapResponse.get("msg");
                String fileID = mapResponse.get("ttl");

                MOCA_IM im = new MOCA_IM(gnumber, from, number1, trs);
                im.ttl = fileID;
                im.status = MOCA_DIRECTION_STATUS.Received;
                im.isReceived = true;

                String gid = MocaSettings.MocaWbSession.GUID(from, number1);

                if (TextUtils.isEmpty(from)) {
                    session.openWhiteboard(false, false, number1, gid);
                } else {
                    session.openWhiteboard(false, true, from, gid);
                }

                if (TextUtils.isEmpty(from)) {
                    listener.onReceivedWBIM(gid, number1, gnumber, im);
                    break;
                }
                listener.onReceivedGroupWBIM(gid, from, gnumber, im);
                break;
            }

            case MEDIA:
            case GROUP_MEDIA: {
                if (isSuccess) {
                    handleFileMessage(mapResponse, kind == MocaCommon.ServerCommand.GROUP_MEDIA, fcmInfo, fcmtime);
                }

                break;
            }

            case CALL: {
                String callID = mapResponse.get("callid");
                String fromUser = mapResponse.get("username");
                String sessionType = TritonUtil.lowerCaseOrEmpty(mapResponse.get("sessiontype"));
                String sessionStatus = TritonUtil.lowerCaseOrEmpty(mapResponse.get("sessionstatus"));

                if (sessionStatus.equals("request")) {
                    // A call request that arrives by push more than 40 seconds after it was sent
                    // is dropped as stale. 40 * 1000 = 40000 ms.
                    if (fcmInfo != null && System.currentTimeMillis() - fcmInfo.when > 40 * 1000) {
                        break;
                    }

                    String callType = TritonUtil.lowerCaseOrEmpty(mapResponse.get("calltype"));

                    // A device switch is handled as a transfer. The "switchdevice" key is kept as
                    // a marker so later steps can tell the two apart, for example in the
                    // "transferred" message and in the transfer info.
                    if (callType.equals("switchdevice")) {
                        callType = "transfer";
                        mapResponse.put("calltype", "transfer");
                        mapResponse.put("switchdevice", "");
                    }
                    String referCallID = TritonUtil.lowerCaseOrEmpty(mapResponse.get("refercallid"));

                    // A transfer whose referred call is no longer registered has nothing to hand
                    // over, so the request is ignored.
                    if (callType.equals("transfer") && !TextUtils.isEmpty(referCallID) && SessionManager.findSession(referCallID) == null) {
                        break;
                    }
                }

                CallSession trs;
                // A status for a call id ending in "$$video" refers to the video leg of an
                // existing call. The suffix is stripped so the lookup finds the base call, and the
                // status becomes a video event: "active" becomes "videoadded" and "failed" becomes
                // "addvideofailed".
                if ((sessionStatus.equals("active") || sessionStatus.equals("failed")) && callID.endsWith("$$video")) {
                    callID = callID.replace("$$video", "");
                    sessionStatus = sessionStatus.equals("active") ? "videoadded" : "addvideofailed";
                    trs = null;
                } else if (sessionStatus.contains("preactive")) {
                    String extra = TritonUtil.nonEmptyOrEmpty(mapResponse.get("extra"));
                    if (extra.equals("starticeconnectivity") || extra.equals("connectivitysuccess")) {
                        String type = TritonUtil.nonEmptyOrEmpty(mapResponse.get("sessiontype"));
                        if (extra.equals("starticeconnectivity") || type.equals("screenshare")) {
                            return;
                        }
                    }
                    trs = null;
                } else if (sessionStatus.contains("terminated")) {
                    trs = SessionManager.findSession(callID);
                    if (trs != null) {
                        session.resetAudio();
                        switch (sessionStatus) {

                            // A plain "terminated" is not acted on at once: the same response is
                            // re-dispatched 45 seconds later with its status rewritten to
                            // "nowuiterminated", and only that second pass tears the call down.
                            // Only the latest delayed task is kept in pendingCommand;
                            // assigning a new one does not cancel an earlier one on the handler.
                            case "terminated": {
                                // the session is reported again as "nowuiterminated" after a delay
                                String delayedResponse = response.replace(mapResponse.get("sessionstatus"), "nowuiterminated");
                                pendingCommand = new DelayedEventTask(requestCode, kind, delayedResponse);
                                handler.postDelayed(pendingCommand, 45*1000);
                                return;
                            }
                            // This is the second pass of a delayed termination. The status is
                            // turned back into "terminated" in both the map and the local variable
                            // so that the switches below treat it as an ordinary end.
                            case "nowuiterminated":
                                mapResponse.put("sessionstatus", "terminated");
                                sessionStatus = "terminated";
                                break;
                            // This status ends handling with no listener callback and no call
                            // cleanup.
                            case "removeuiterminated":
                                return;
                            default:
                                break;
                        }
                    }
                } else {
                    if (TextUtils.isEmpty(sessionStatus)
                            && TritonUtil.lowerCaseOrEmpty(mapResponse.get("status")).equals("failure")) {
                        sessionStatus = "failed";
                    }
                    trs = null;
                }

                if (trs == null) {
                    trs = SessionManager.findSession(callID);
                }

                // The first pass over sessionStatus only decides whether the event may go on. When
                // no call is known, active or media events end the engine-side call, and end-type
                // events are ignored. Any status not listed returns without further handling.
                switch (sessionStatus) {

                    case "transferring": {
                        trs.transferInfo = new MocaCommon.AccountInfo();
                        trs.transferInfo.transferState = "MTRXTRANSFERRING";
                        scheduleCallTimeout(callID, false, fcmInfo);
                        listener.onReceivedCallTransferring(callID);
                        return;
                    }
                    case "conferencereject":
                        handleConference(true, "reject", mapResponse, fcmInfo);
                        break;

                    // This case has no break on purpose. After the message is shown, "transferred"
                    // falls through to the check below, so an unknown call is also ended in the
                    // engine.
                    case "transferred": {
                        if (trs == null) {
                            MocaImpl.logSdkEvent(mapResponse.containsKey("switchdevice") ? "Switch device completed" : "Call transferred");
                        }
                    }
                    case "sessionprogress":
                    case "preactive":
                    case "accept":
                    case "active": {
                        if (trs == null) {
                            MocaImpl.sdkInterface.CallEnd(callID, "", "");
                            return;
                        }
                        break;
                    }

                    // Media and hold events only make sense on a connected call. On an unknown
                    // call the engine call is ended, and on a call that is not yet connected the
                    // event is dropped.
                    case "networkvideodropped": case "videoadded": case "unholding": case "addvideo": case "holded":
                    case "holdfailed": case "resume": case "unhold": case "unmute": case "dropvideo": case "unholded":
                    case "hold": case "mute": case "pause": case "videodropped": case "addvideofailed":
                    case "networkdropvideo": case "holding": {
                        if (trs == null) {
                            MocaImpl.sdkInterface.CallEnd(callID, "", "");
                            return;
                        } else if (!trs.isActive()) {
                            return;
                        }
                        break;
                    }

                    case "timeout": case "terminated": case "failed": case "reject": case "callacceptedonotherdevice":
                    case "end": case "busy": case "handoff": case "noanswer": {
                        if (trs == null) {
                            return;
                        }
                        break;
                    }

                    // The checks for an incoming request or refer run in this order: blocked
                    // caller, then an existing active call, then the single-call limit. A blocked
                    // caller is rejected straight away. If another call is active, that call is
                    // ended and the new one continues.
                    case "refer": case "request": {
                        if (!TextUtils.isEmpty(fromUser) && isContactBlocked(fromUser)) {
                            MocaImpl.sdkInterface.CallReject(fromUser, callID, "");
                            return;
                        }
                        String activeCallID = getActiveCallId();
                        if (!TextUtils.isEmpty(activeCallID)) {
                            onCallEnded(activeCallID, "");
                            break;
                        }
                        // When only one call is allowed, a request whose id matches an existing
                        // call to the same "touser" ends that call with reason "forward". Any
                        // other request is rejected. Either way, no new call is created.
                        if (SessionManager.hasSessions()) {
                            CallSession existing = SessionManager.findSession(callID);
                            String toUser = mapResponse.get("touser");
                            if (existing != null && existing.getPeerId().equals(toUser)) {
                                onCallEnded(callID, "forward");
                            } else {
                                MocaImpl.sdkInterface.CallReject(fromUser, callID, "");
                            }
                            return;
                        }
                        break;
                    }

                    default:
                        return;
                }

                // Only "request" and "refer" create a new Call. Every other status works on the
                // call already found.
                if (!sessionStatus.equals("request") && !sessionStatus.equals("refer")) {
                    // A PSTN call in mute state 1, set while early media is playing, is moved to
                    // state 2 and unmuted when the call is accepted. If the call is already
                    // connected, that is reported and handling ends.
                    if (sessionStatus.equals("accept") && trs.isPstn && trs.muteState == 1) {
                        trs.muteState = 2;
                        MocaImpl.sdkInterface.CallMute(callID, false, false);
                        if (trs.isActive()) {
                            listener.onReceivedCallConnected(trs.getSessionId(), trs.hasVideo());
                            return;
                        }
                    }
                } else {
                    // The call count is read before the call is created. This lets the audio route
                    // know whether this is the first call, which is the case when the count is 0.
                    int callCount = SessionManager.getSessionCount();
                    CallSession newCall = SessionManager.createVideoSession(callID, null, sessionType.equals("video") ? "video" : "audio");
                    newCall.setPeer(fromUser, null);
                    // This is an assignment inside the if, not a comparison. isPstn is set from
                    // the presence of "pstncall", and the private IP is copied only for PSTN
                    // calls.
                    if (newCall.isPstn = mapResponse.containsKey("pstncall")) {
                        newCall.privateIp = mapResponse.get("privateip");
                    }
                    session.audioRouter.updateRoute(callCount == 0, false, false);
                    trs = newCall;
                }

                switch (sessionStatus) {

                    case "transferred":
                        return;

                    case "sessionprogress": case "preactive": case "accept": case "active": case "refer": case "request": {
                        if (trs.isActive()) {
                            trs.handoffUser = null;
                            session.resetAudio();
                        }
                        trs.setStateByName(sessionStatus);
                        trs.setDisplayName("");
                        String type = TritonUtil.lowerCaseOrEmpty(mapResponse.get("sessiontype"));
                        if (!TextUtils.isEmpty(type)) {
                            trs.setMediaType(true, type);
                        }
                        break;
                    }

                    case "networkvideodropped": case "videoadded": case "addvideo": case "dropvideo":
                    case "videodropped": case "addvideofailed": case "networkdropvideo": {
                        trs.setDisplayName(sessionStatus);
                        // Only "addvideo" and "videoadded" switch the media to video. Every other
                        // event in this group switches it to audio, and any existing video session
                        // is then paused, detached from its listener, stopped and released.
                        trs.setMediaType(true, !sessionStatus.equals("addvideo") && !sessionStatus.equals("videoadded") ? "audio" : "video");

                        if (trs.hasVideo()) {
                            VideoBridge videoCall = VideoBridge.create("video", callID, trs.getPeerId());

                            if (videoCall != null && (sessionStatus.contains("addvideo") || sessionStatus.contains("videoadded"))) {
                                String streamType = "sendrecv";
                                trs.localId = streamType;
                                videoCall.setDirection(streamType);
                                videoCall.setMediaType("video");

                                if (trs.enabled)
                                    videoCall.setCameraEnabled(logTag, true);
                            }
                            break;
                        }
                        VideoBridge upgradeCall = VideoBridge.getBridge(callID);
                        if (upgradeCall != null) {
                            upgradeCall.setPaused(true, true);
                            upgradeCall.setVideoListener(null);
                            upgradeCall.stopCamera(true, true);
                            VideoBridge.remove(callID);
                        }
                        break;
                    }

                    case "unholding": case "holdfailed": case "unholdfailed": case "holding":
                        listener.onReceivedHold(callID, sessionStatus, true);
                        return;

                    case "timeout": case "terminated": case "failed": case "reject":
                    case "callacceptedonotherdevice": case "end": case "busy": case "noanswer": {
                        removeIncomingCallTimeout(callID);
                        session.clearCall(callID);
                        // An outgoing call that ends with no measured duration was never answered,
                        // so its status is recorded as "timeout" instead of "end".
                        if (sessionStatus.equals("end") && !trs.isIncoming()) {
                            if (trs.getActiveSince() <= 0L) {
                                sessionStatus = "timeout";
                            }
                        } else if (sessionStatus.equals("failed") && trs.conference) {
                            MocaImpl.sdkInterface.ConferenceEnd(callID, false, true);
                        }
                        trs.setStateByName(sessionStatus);
                        break;
                    }

                    case "holded": case "unhold": case "unholded": case "hold": {
                        // Hold-family statuses are reduced to "hold" or "unhold". Only our own
                        // hold changes the local call state; a remote hold is just reported to the
                        // listener.
                        String str2 = sessionStatus.equals("hold") || sessionStatus.equals("holded") ? "hold" : "unhold";
                        if (MocaImpl.isSelf(fromUser)) {
                            trs.setHoldState(sessionStatus);
                            listener.onReceivedHold(callID, str2, true);
                        } else {
                            listener.onReceivedRemoteHold(callID, str2, true);
                        }
                        return;
                    }

                    // A pause, resume, mute or unmute from ourselves updates the call and goes on
                    // to the state handling below. The same event from the peer is only reported
                    // to the listener, and handling returns.
                    case "resume": case "pause": {
                        if (MocaImpl.isSelf(fromUser)) {
                            trs.setCallTag(sessionStatus);
                            break;
                        }
                        if (sessionStatus.equals("pause")) {
                            listener.onReceivedRemotePause(callID);
                        } else {
                            listener.onReceivedRemoteResume(callID);
                        }
                        return;
                    }

                    case "unmute": case "mute": {
                        if (MocaImpl.isSelf(fromUser)) {
                            trs.muted = sessionStatus.equals("mute");
                            break;
                        }
                        listener.onReceivedRemoteMute(callID, sessionStatus, true);
                        return;
                    }

                    case "handoff": {
                        trs.handoffUser = fromUser;
                        String extra = TritonUtil.lowerCaseOrEmpty(mapResponse.get("extra"));
                        if (extra.equals("tryingtoreconnect")) {
                            listener.onReconnect(callID, true, extra);
                            break;
                        }
                        // A failed handoff on a conference ends the whole conference. The call id
                        // is put under "confid" so that handleConference can report the end. A
                        // failed handoff on a one-to-one call is marked "failed" instead.
                        if (extra.equals("failed")) {
                            if (trs.conference) {
                                listener.onReconnect(callID, false, "failed");
                                MocaImpl.sdkInterface.ConferenceEnd(callID, false, true);
                                mapResponse.put("confid", callID);
                                handleConference(true, "end", mapResponse, fcmInfo);
                                return;
                            }
                            removeIncomingCallTimeout(callID);
                            session.clearCall(callID);
                            trs.setStateByName("failed");
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Listener notifications are chosen from the call's state after the session status
                // has been applied, not from the raw status.
                switch (trs.getState()) {

                    case Request: {
                        scheduleCallTimeout(callID, false, fcmInfo);
                        String callType = TritonUtil.lowerCaseOrEmpty(mapResponse.get("calltype"));
                        String referCallID = TritonUtil.lowerCaseOrEmpty(mapResponse.get("refercallid"));
                        boolean switchDevice = mapResponse.containsKey("switchdevice");
                        if (callType.equals("transfer")) {

                            // A refer on an incoming transfer gets a freshly generated call id
                            // before the request is shown, so it does not clash with the referring
                            // call. The incoming timeout and the notification are keyed to the new
                            // id.
                            if (sessionStatus.equals("refer")) {

                                MocaCommon.AccountInfo transfer = new MocaCommon.AccountInfo();
                                trs.transferInfo = transfer;
                                transfer.referCallId = callID;
                                transfer.referTo = mapResponse.get("referto");
                                trs.transferInfo.referrer = mapResponse.get("referrer");
                                trs.transferInfo.transferState = "MO2RX";
                                trs.transferInfo.switchDevice = switchDevice;

                                String newCallID = TritonUtil.randomId();

                                trs.setSessionId(newCallID);

                                trs.setTransferTo(mapResponse.get("touser"));

                                String referrer = trs.transferInfo.referrer;
                                // For a device switch the referrer is stored encoded and is
                                // decoded before display. For a normal transfer it is used as it
                                // is.
                                String acceptNumber = switchDevice ? TritonUtil.base64DecodeString(referrer) : referrer;

                                removeIncomingCallTimeout(newCallID);
                                scheduleCallTimeout(newCallID, false, fcmInfo);

                                listener.onReceivedCallRequest(trs.getPeerId(), trs.getSessionId(), trs.hasVideo(), trs.getTransferType(), acceptNumber);

                            } else {
                                CallSession bean = SessionManager.findSession(referCallID);

                                MocaCommon.AccountInfo transfer = new MocaCommon.AccountInfo();
                                trs.transferInfo = transfer;
                                transfer.referCallId = referCallID;
                                transfer.referTo = trs.getPeerId();

                                if (bean != null) {
                                    trs.transferInfo.referrer = bean.getPeerId();
                                    switchDevice = trs.transferInfo.switchDevice;
                                }

                                trs.transferInfo.transferState = "MTRX";
                                trs.transferInfo.switchDevice = switchDevice;

                                listener.onReceivedCallTransfer(trs.getPeerId(), trs.getSessionId(), trs.hasVideo(), trs.getTransferType(), trs.transferInfo.referrer, referCallID);

                                // The transfer counts as done only when the new call is accepted.
                                // Only then is the referred call ended, with reason "switchdevice"
                                // or "transferred".
                                if (session.callAccept(callID) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                    trs.transferInfo.transferState = "MTACCEPT";
                                    onCallEnded(referCallID, switchDevice ? "switchdevice" : "transferred");
                                }
                            }
                            return;
                        }
                        if (callType.equals("forward")) {

                            MocaCommon.AccountInfo transfer = new MocaCommon.AccountInfo();
                            trs.transferInfo = transfer;
                            transfer.transferState = "forward";
                            transfer.referrer = mapResponse.get("forwardedby");
                            trs.transferInfo.referTo = mapResponse.get("forwardedto");

                            listener.onReceivedCallRequest(trs.getPeerId(), trs.getSessionId(), trs.hasVideo(), "forward", trs.transferInfo.referrer);
                            return;
                        }
                        // A call that arrives by push is flagged and keeps its device id. A push
                        // already marked as missed by the user refreshes the notification instead
                        // of ringing again.
                        if (isFcm) {
                            trs.recording = true;
                            trs.udid = mapResponse.get("udid");

                            listener.onReceivedPushCallRequest(trs.getPeerId(), trs.getSessionId(), trs.hasVideo(), trs.isPstn ? "pstncall" : "normal", null);
                            if (fcmInfo != null) {
                                String userStatus = fcmInfo.userActionStatus;

                                if (userStatus != null && userStatus.equals("missed")) {
                                    scheduleCallTimeout(trs.getSessionId(), false, fcmInfo);
                                }
                            }
                            break;
                        }
                        // A request that carries "handoff" is a reconnect of a call that already
                        // exists. It is reported as a reconnect, not as a new incoming call.
                        if (mapResponse.containsKey("handoff")) {
                            if (trs.hasVideo() && VideoBridge.getBridge(callID) != null) {
                                VideoBridge.getBridge(callID).scheduleStart();
                            }
                            listener.onReconnect(trs.getSessionId(), true, "connecting");
                            break;
                        }
                        listener.onReceivedCallRequest(trs.getPeerId(), trs.getSessionId(), trs.hasVideo(), trs.isPstn ? "pstncall" : "normal", null);
                        break;
                    }

                    case Connecting: {
                        removeIncomingCallTimeout(callID);
                        setConnectingCallTimeout(callID, false);
                        if (trs.transferInfo != null && trs.matchesTransferType("MO2STARTED")) {
                            trs.transferInfo.transferState = "MO2ACTIVE";
                        }
                        listener.onReceivedCallAccepted(trs.getSessionId());
                        break;
                    }

                    case SessionProgress183EarlyMedia:
                    case PreActive: {
                        listener.onReceivedPreCallConnected(trs.getSessionId(), trs.hasVideo(), trs.getSipStatusCode());
                        // Mute state 1 marks a PSTN call that is playing early media. The accept
                        // path above and the connected default below rely on this value to unmute
                        // later.
                        if (trs.getState() == CallState.SessionProgress183EarlyMedia) {
                            trs.muteState = 1;
                        }
                        break;
                    }

                    case Active: {
                        switch (sessionStatus) {

                            case "networkvideodropped":
                                listener.onReceivedNetworkVideoDropped(callID);
                                break;

                            case "videoadded":
                                trs.setStatusText("added");
                                listener.onReceivedCallVideoAdded(callID);
                                break;

                            case "addvideo": {
                                trs.setStatusText("rxadding");
                                VideoBridge bean = VideoBridge.getBridge(callID);
                                if (bean == null) {
                                    bean = VideoBridge.create("video", callID, trs.getPeerId());
                                }
                                bean.setPaused(false, true);
                                trs.remoteUser = "";
                                listener.onReceivedAddVideo(callID);
                                break;
                            }

                            case "dropvideo":
                                trs.setStatusText("rxdropping");
                                trs.setStatusText("dropped");
                                listener.onReceivedDropVideo(callID);
                                break;

                            case "videodropped":
                                trs.setStatusText("dropped");
                                listener.onReceivedCallVideoDropped(callID);
                                break;

                            case "addvideofailed":
                                MocaImpl.logSdkEvent("Add video failed");
                                listener.onReceivedCallVideoDropped(callID);
                                return;

                            case "handoff": {
                                String extra = TritonUtil.lowerCaseOrEmpty(mapResponse.get("extra"));
                                if (!TextUtils.isEmpty(extra)) {
                                    if (trs.hasVideo() && extra.equals("connecting") && VideoBridge.getBridge(callID) != null) {
                                        VideoBridge.getBridge(callID).scheduleStart();
                                    }
                                    listener.onReconnect(trs.getSessionId(), false, extra);
                                }
                                break;
                            }

                            case "networkdropvideo":
                                listener.onReceivedNetworkDropVideo(callID);
                                break;

                            default:
                                removeIncomingCallTimeout(trs.getSessionId());
                                // A PSTN call still in early-media state is muted when it
                                // connects, and the connected callback is left to the later accept
                                // handling.
                                if (trs.isPstn && trs.muteState == 1) {
                                    MocaImpl.sdkInterface.CallMute(callID, true, false);
                                    break;
                                }
                                listener.onReceivedCallConnected(trs.getSessionId(), trs.hasVideo());
                                break;
                        }
                        break;
                    }

                    case Rejected:
                        listener.onReceivedCallReject(trs.getSessionId());
                        break;

                    case CallAcceptedOnOtherDevice:
                    case Timeout:
                    case End:
                        listener.onReceivedCallEnd(trs.getSessionId(), "");
                        break;

                    case Terminated:
                        listener.onReceivedCallTerminated(trs.getSessionId());
                        break;

                    case Failed: {
                        String endReason = TritonUtil.lowerCaseOrEmpty(mapResponse.get("extra"));
                        String reason = TritonUtil.nonEmptyOrEmpty(mapResponse.get("reason"));
                        // Only a "codec" failure ends the engine-side call here. A connectivity
                        // failure with no reason gets a default message.
                        if (!endReason.equals("codec")) {
                            if (endReason.equals("connectivity") && TextUtils.isEmpty(reason)) {
                                reason = "Call failed due to network connectivity";
                            }
                        } else {
                            MocaImpl.sdkInterface.CallEnd(trs.getSessionId(), "", reason);
                        }
                        listener.onReceivedCallFailed(trs.getSessionId(), reason);
                        break;
                    }

                    default:
                        break;
                }

                // Once a video call is accepted or active, its video session is resumed and
                // started if it has not started yet.
                if (trs.hasVideo() && (sessionStatus.equals("accept") || sessionStatus.equals("active"))) {
                    VideoBridge bean = VideoBridge.getBridge(callID);
                    if (bean != null) {
                        bean.setPaused(false, true);
                        if (!bean.isCameraActive()) {
                            bean.show();
                        }
                        return;
                    }
                }
                break;
            }

            case FECC: {

                String callID = mapResponse.get("callid");

                CallSession bean = SessionManager.findSession(callID);

                if (bean == null || !bean.isActive()) {
                    break;
                }

                // A "revoke" reply and a "reset" reply both report a reset, with true and false
                // respectively. Otherwise the zoom scale is reported, defaulting to 1.0.
                boolean recover = mapResponse.containsKey("revoke");
                if (recover) {
                    listener.onReceivedFeccReset(callID, recover);
                    break;
                }

                if (mapResponse.containsKey("reset")) {
                    listener.onReceivedFeccReset(callID, recover);
                    break;
                }

                float scale = TritonUtil.parseFloat(mapResponse.get("scale"), 1.0f);
                listener.onReceivedFeccZoom(callID, scale);
                break;
            }

            case RECORDING: {
                MocaSettings.MOCA_RECORDING recordingInfo = new MocaSettings.MOCA_RECORDING();
                recordingInfo.primaryId = mapResponse.get("primaryid");
                recordingInfo.recordedBy = mapResponse.get("recordedbyloginid");
                recordingInfo.recordedByDisplayName = mapResponse.get("recordedbydisplayname");
                recordingInfo.type = mapResponse.get("type");
                recordingInfo.url = mapResponse.get("url");
                recordingInfo.startTime = mapResponse.get("starttime");
                recordingInfo.endTime = mapResponse.get("endtime");
                recordingInfo.tag = mapResponse.get("tag");
                recordingInfo.duration = TritonUtil.parseLong(mapResponse.get("duration"), -1L);
                listener.onRecording(isSuccess, recordingInfo);
                break;
            }

            case CREATE_CONFERENCE: {
                handleConference(isSuccess, "create", mapResponse, fcmInfo);
                break;
            }
            case CONF_INVITE: {
                handleConference(isSuccess, "request", mapResponse, fcmInfo);
                break;
            }
            case JOIN_CONF: {
                handleConference(isSuccess, "joinconf", mapResponse, fcmInfo);
                break;
            }
            case JOIN_SCHEDULED_CONF: {
                handleConference(isSuccess, "joinscheduledconf", mapResponse, fcmInfo);
                break;
            }
            case END_CONF:
            case LEAVE_CONF: {
                handleConference(isSuccess, "end", mapResponse, fcmInfo);
                break;
            }

            case CONFERENCE: {
                String result = "failed";
                String username = mapResponse.get("username");
                String action = mapResponse.get("action");
                if (TextUtils.isEmpty(username) && TextUtils.isEmpty(action)) {
                    break;
                }
                // The SDP bodies are removed from the map before it is passed on to the conference
                // handling.
                mapResponse.remove("audiosdp");
                mapResponse.remove("videosdp");
                String confId = mapResponse.get("confid");
                String actionl = (action == null ? "" : action).toLowerCase();
                if (actionl.equals("spotlight")) {
                    listener.onConferenceSpotlight(isSuccess, confId, username);
                    break;
                }
                if (actionl.contains("record")) {
                    String recordedBy = mapResponse.get("recordedby");
                    String recordedId = mapResponse.get("recordedId");
                    listener.onRecording(isSuccess, confId, recordedId, recordedBy);
                    break;
                }
                // Actions by our own account are handled here, with the "$$video" suffix stripped
                // from the conference id. For other users, only mute and unmute go on to
                // handleConference.
                if (MocaImpl.isSelf(username)) {
                    String callID = confId.replace("$$video", "");
                    mapResponse.put("confid", callID);
                    switch (actionl) {
                        case "active":
                        case "addvideo":
                        case "dropvideo":
                            break;
                        case "dropas":
                        case "addas": {
                            String dataUrl = mapResponse.get("dataurl");
                            if (isSuccess) {
                                result = actionl.equals("addas") ? "joined" : "left";
                                CallSession bean = SessionManager.findSession(callID);
                                bean.setMediaType(actionl.equals("addas"), "ss");
                                if (actionl.equals("addas")) {
                                    VideoBridge callSession = VideoBridge.getScreenShareBridge(callID);
                                    if (callSession == null)
                                        callSession = VideoBridge.createScreenShare(callID, bean.getPeerId());
                                    callSession.setPaused(false, true);
                                } else {
                                    VideoBridge.removeScreenShare(callID);
                                    MocaMessages.changeView(callID, "vad");
                                }
                            }
                            listener.onConferenceSharingStatus(callID, username, result, dataUrl);
                            return;
                        }
                        case "sdp":
                            listener.onConferenceJoined(callID);
                            return;
                        default:
                            return;
                    }
                } else if (!actionl.equals("unmute") && !actionl.equals("mute")) {
                    break;
                }
                handleConference(isSuccess, actionl, mapResponse, fcmInfo);
                break;
            }

            case PARTICIPANT: {
                mapResponse.remove("status");
                handleParticipant(mapResponse.get("confid"), mapResponse);
                break;
            }

            case REMOVE_PARTY:  {
                if (isSuccess) {
                    String callID = mapResponse.get("confid");
                    CallSession trs = SessionManager.findSession(callID);

                    if (trs != null) {
                        String number = mapResponse.get("participant");
                        String sessionType = TritonUtil.lowerCaseOrEmpty(mapResponse.get("sessiontype"));
                        if (TextUtils.isEmpty(number)) {
                            number = mapResponse.get("username");
                        }
                        String sessionStatus = mapResponse.get("sessionstatus");

                        if (TextUtils.isEmpty(sessionStatus)) {
                            sessionStatus = "removed";
                        }

                        trs.setParticipant(false, number, "");
                        listener.onConferenceParticipantStatus("", callID, sessionType, sessionStatus, number);
                    }
                }
                break;
            }

            case HANDLE_EVENT: {
                String callID = mapResponse.get("callid");
                String qosds = mapResponse.get("event");
                if (qosds == null) {
                    qosds = mapResponse.get("type");
                }
                String qosd = mapResponse.get("data");
                MocaCommon.MediaEvent mediaQOS = MocaCommon.MediaEvent.fromIndex(qosds);
                // Video I-frame requests and screenshare streams are not reported as media
                // quality.
                if (mediaQOS == MocaCommon.MediaEvent.VIDEO_MEDIA_IFRAME_REQUEST) {
                    return;
                }
                if (callID.contains("screenshare")) {
                    return;
                }

                String sessionType = MocaCommon.MediaEvent.toCode(mediaQOS);

                String mediaType = mediaQOS.getCategory().equals("audio") ? "audio" : mediaQOS.getCategory().equals("video") ? "video" : "";

                int qos = TritonUtil.parseInt(qosd, -1);

                MOCA_MEDIA_QUALITY_INFO mediaInfo = new MOCA_MEDIA_QUALITY_INFO(mediaType, callID, sessionType, qos);

                listener.onReceivedMediaQuality(mediaInfo);
                switch (mediaQOS) {
                    // When packets stop flowing, a conference is left and any other call is ended.
                    // In both cases the failure is reported.
                    case AUDIO_MEDIA_NOKA:
                    case VIDEO_MEDIA_NOKA: {
                        CallSession trs = SessionManager.findSession(callID);
                        if (trs != null && trs.conference) {

                            session.conferenceLeave(trs.getSessionId());
                            listener.onReceivedCallFailed(callID, "Call dropped due to no packet flow");
                            return;
                        }

                        onCallEnded(callID, "Call dropped due to no packet flow");
                        listener.onReceivedCallFailed(callID, "");
                        return;
                    }
                    default:
                        return;
                }
            }

            case LICENSE: {

                if (statusl.equals("expired")) {
                    MocaImpl.state = MOCA_STATE.MOCA_STATE_CONNECTION_FAILED;
                    MocaImpl.networkState.licenseExpired = true;

                    listener.onLicenseExpired(MocaImpl.account.getUserId());
                    OnMocaListener d1 = listener;
                    String str = "login";
                    String str2 = "License expired";

                    d1.onErrorOccurred(str, -1, str2);
                    MocaImpl.state = MOCA_STATE.MOCA_STATE_IDLING;
                    break;
                }
                break;
            }
            case GET_GATEWAY: {

                MocaSettings.GuestClient guest = MocaImpl.account.guestSettings;
                if (guest.isOn && guest.unregisterOn) {
                    guest.unregisterOn = false;
                }

                FeatureSettings state = MocaImpl.networkState;

                // A greeting is ignored while the certificate has failed or the license has
                // expired, so the connection state stays failed.
                if (state.certFailed || state.licenseExpired) {
                    return;
                }

                state.connected = isSuccess;

                if (isSuccess) {
                    String ip = mapResponse.get("gwip");
                    String port = mapResponse.get("gwport");
                    // Until a sign-in hands out the server's addresses, its REST pages (forgot
                    // password comes before a sign-in) are on the gateway.
                    if (TextUtils.isEmpty(MocaImpl.account.restBaseUrl)) {
                        MocaImpl.account.restBaseUrl = "http://" + ip + ":" + port + "/rest/";
                    }

                    listener.onGatewayInfo("", ip, TritonUtil.parseInt(port, -1));

                    MocaImpl.state = MOCA_STATE.MOCA_STATE_CONNECTED;
                    MocaImpl.prevLoginUser = SdkPreferences.getString("mPrevLoginUser", MocaImpl.prevLoginUser);

                    // A previous guest login connects without logging in automatically. Any other
                    // user is logged in if not already.
                    if (MocaImpl.prevLoginUser.startsWith("guest::")) {
                        listener.onSDKConnected(true, null);
                    } else {
                        listener.onSDKConnected(true, this.session.getLoginUsers());
                        if (!session.isLoggedIn()) {
                            session.login();
                        }
                    }
                    break;
                }

                MocaImpl.state = MOCA_STATE.MOCA_STATE_CONNECTION_FAILED;

                listener.onErrorOccurred("connection", -1, "Connection closed or failed");
                break;
            }

            case TRANSPORT: {
                String msg = mapResponse.get("msg");
                MocaSettings.GuestClient guest = MocaImpl.account.guestSettings;
                if (guest.isOn && guest.unregisterOn) {
                    listener.onNetworkStatus(false, "SdkIgnore:" + msg);
                    break;
                }

                if (statusl.equals("failure")) {
                    onConnectionFailure(msg);
                    break;
                }

                String code = TritonUtil.nonEmptyOrEmpty(mapResponse.get("code"));
                if (code.equals("503")) {
                    // A 503 is retried quietly for the first two failures. From the third on, the
                    // counter reaches 3 and the error is reported without "Retrying". Code 101
                    // resets the counter.
                    if (++MocaImpl.networkState.retryCount < 3) {
                        listener.onErrorOccurred("connection", 503, "failure : Service Temporarily Unavailable - Retrying");
                        break;
                    }
                    listener.onErrorOccurred("connection", 503, "failure : Service Temporarily Unavailable");
                    break;
                }

                if (code.equals("101")) {
                    MocaImpl.networkState.retryCount = 0;
                    break;
                }
                break;
            }

            case NETWORK_DISCONNECTED: {

                MocaImpl.networkState.disconnected = true;

                resetGuestSession();

                if (!MocaImpl.networkState.connected) {
                    listener.onSDKConnected(false, session.getLoginUsers());
                }
                listener.onNetworkStatus(false, "Network disconnected");

                listener.onErrorOccurred("connection", -1, "Network disconnected");

                break;

            }

            case NETWORK_CONNECTED: {
                MocaSettings.GuestClient guest = MocaImpl.account.guestSettings;
                // While a guest is unregistering, network changes are reported with the
                // "SdkIgnore:" prefix and the normal handling is skipped.
                if (guest.isOn && guest.unregisterOn) {
                    session.updateConnection(true, isSuccess);
                    listener.onNetworkStatus(isSuccess, "SdkIgnore:Network " + (isSuccess ? "connected" : "disconnected"));
                    break;
                }


                if (isSuccess) {

                    FeatureSettings state = MocaImpl.networkState;
                    state.reconnecting = false;
                    state.disconnected = false;
                    session.updateConnection(true, true);

                    listener.onNetworkStatus(true, "Network connected");

                    break;
                }

                MocaImpl.networkState.disconnected = true;
                resetGuestSession();
                session.resetAudio();

                session.updateConnection(true, false);
                status = TritonUtil.lowerCaseOrEmpty(mapResponse.get("msg"));

                if (status.contains("dns")) {
                    listener.onNetworkStatus(false, "Unable to reach server.");
                } else if (status.contains("transport")) {
                    onConnectionFailure("Unable to reach server.");
                } else {
                    listener.onNetworkStatus(false, "Network disconnected");
                }

                // After a network loss, a reconnect is scheduled in 3000 ms.
                session.scheduleReconnect(3000L);

                break;
            }

            case TURN_DETAILS: {
                boolean usernameAndPasswordHere = mapResponse.containsKey("password");
                String gwip = mapResponse.get("ip");
                String domain = mapResponse.get("domain");
                String udpport = mapResponse.get("udpport");
                String tcpport = mapResponse.get("tcpport");

                // The TURN info counts as complete only when a password comes with a username, a
                // UDP port and either an IP or a domain.
                if (usernameAndPasswordHere
                        && !mapResponse.containsKey("username") ||
                        (usernameAndPasswordHere && !mapResponse.containsKey("udpport")) || (usernameAndPasswordHere
                        && !mapResponse.containsKey("ip") && !mapResponse.containsKey("domain"))) {
                    usernameAndPasswordHere = false;
                }

                StringBuilder buffer = new StringBuilder();

                if (!TextUtils.isEmpty(gwip)) {
                    buffer.append("ip:").append(gwip).append(",");
                }
                // The domain is listed only when it differs from the gateway IP.
                if (!TextUtils.isEmpty(domain) && !domain.equals(gwip)) {
                    buffer.append("domain:").append(domain).append(",");
                }
                if (!TextUtils.isEmpty(udpport)) {
                    buffer.append("udpport:").append(udpport).append(",");
                }
                if (!TextUtils.isEmpty(tcpport)) {
                    buffer.append("tcpport:").append(tcpport).append(",");
                }
                if (mapResponse.containsKey("updated")) {
                    buffer.append("updated:true");
                }

                listener.onServerNotify("turn", usernameAndPasswordHere ? "success"  : "failure", buffer.toString());

                break;
            }
            case MCU_RESPONSE: {
                String description = TritonUtil.base64DecodeString(mapResponse.get("payload"));
                HashMap<String, String> payloadMap = MocaXmlParser.parseRootTagMap(kind, description);
                String name = TritonUtil.lowerCaseOrEmpty(payloadMap.get("roottag"));
                String sessionID = mapResponse.get("meetingid");

                switch (name) {
                    case "changerole": {
                        boolean success = !TritonUtil.lowerCaseOrEmpty(payloadMap.get("status")).contains("fail");
                        if (!success) {
                            listener.onConferenceChangeRole(success, sessionID, "");
                        }
                        return;
                    }
                    case "conflecture": {
                        boolean success = !TritonUtil.lowerCaseOrEmpty(payloadMap.get("status")).contains("fail");
                        listener.onConferenceLectureMode(success, sessionID, "");
                        return;
                    }
                    case "fileshared": {
                        String fileId = payloadMap.get("fileid");
                        if (TextUtils.isEmpty(fileId)) {
                            return;
                        }
                        String uploadedBy = payloadMap.get("uploadedby");
                        HashMap<String,String> msgMap = new HashMap<String,String>();
                        msgMap.put("fromuser", uploadedBy);
                        msgMap.put("groupid", payloadMap.get("confid"));
                        msgMap.put("fileid", fileId);
                        msgMap.put("type", MocaImpl.isSelf(uploadedBy) ? "upload" : "download");


                        String mediaUrl = payloadMap.get("url");
                        if (!TextUtils.isEmpty(mediaUrl)) {
                            // Upload URLs are rewritten into download URLs ending in "filename=".
                            mediaUrl = mediaUrl.replace(fileId+".php", "downloadfile.php?filename=")
                                    .replace("/UploadFile.php", "/downloadfile.php?filename=")
                                    .replace("/UploadPresentation.php", "/downloadfile.php?filename=");
                        }

                        msgMap.put("url", mediaUrl);
                        if (TritonUtil.parseBool(payloadMap.get("presentation"), false)) {
                            msgMap.put("presentationshare", "true");
                            msgMap.put("curslide", payloadMap.get("curslide"));
                            msgMap.put("slidecount", payloadMap.get("slidecount"));
                            msgMap.put("presenter", payloadMap.get("presenter"));
                        }
                        String displayName = payloadMap.get("filename");
                        if (!TextUtils.isEmpty(displayName) && displayName.contains(".")) {
                            msgMap.put("filedisplayname", TritonUtil.base64EncodeString(displayName));
                        } else {
                            msgMap.put("filedisplayname", displayName);
                        }
                        msgMap.put("status", payloadMap.get("status"));
                        msgMap.put("filesize", payloadMap.get("filesize"));
                        if (!TextUtils.isEmpty(payloadMap.get("caption"))) {
                            msgMap.put("msg", TritonUtil.base64DecodeString(payloadMap.get("caption")));
                        }

                        msgMap.put("isliveconf", "true");

                        handleFileMessage(msgMap, true, fcmInfo, fcmtime);
                        if (TritonUtil.parseBool(payloadMap.get("presentation"), false)) {
                            String presentor = payloadMap.get("presenter");
                            presenters.put(fileId, presentor);
                            listener.onPresenterNotify(uploadedBy, sessionID, fileId, presentor);
                        }
                        return;
                    }
                    case "dropas": case "addas": {
                        String confId = mapResponse.get("confid");
                        String dataUrl = mapResponse.get("dataurl");
                        String action = mapResponse.get("action");
                        String username = mapResponse.get("username");
                        String addhost;
                        if (isSuccess) {
                            addhost = action.equals("addas") ? "joined" : "left";
                            CallSession bean = SessionManager.findSession(confId);

                            bean.setMediaType(action.equals("addas"), "ss");
                            if (action.equals("addas")) {
                                VideoBridge callSession = VideoBridge.getScreenShareBridge(confId);
                                if (callSession == null)
                                    callSession = VideoBridge.createScreenShare(confId, bean.getPeerId());
                                callSession.setPaused(false, true);
                            } else {
                                VideoBridge.removeScreenShare(confId);
                                MocaMessages.changeView(confId, "vad");
                            }
                        } else {
                            addhost = "failed";
                        }
                        listener.onConferenceSharingStatus(confId, username, addhost, dataUrl);
                        return;
                    }
                    case "dropwb": {
                        String id = payloadMap.get("id");
                        if (id != null) {
                            sessionID = id;
                        }
                        boolean success = TritonUtil.lowerCaseOrEmpty(payloadMap.get("status")).equals("success");
                        if (success) {
                            session.closeWhiteboard(sessionID, "");
                            listener.onConferenceParticipantStatus("", sessionID, "wb", "dropsuccess", MocaImpl.account.getUserId());
                        } else {
                            String err = payloadMap.get("err");
                            if (err == null) {
                                err = "";
                            }
                            listener.onConferenceParticipantStatus(err, sessionID, "wb", "dropfail", MocaImpl.account.getUserId());
                        }
                        return;
                    }
                    case "joinwb": {
                        String id = payloadMap.get("id");
                        if (id != null) {
                            sessionID = id;
                        }
                        boolean success = TritonUtil.lowerCaseOrEmpty(payloadMap.get("status")).equals("success");
                        if (success) {
                            listener.onConferenceParticipantStatus("", sessionID, "wb", "joinsuccess", MocaImpl.account.getUserId());
                        } else {
                            String err = payloadMap.get("err");
                            if (err == null) {
                                err = "";
                            }
                            // A failed whiteboard join closes the local whiteboard unless the
                            // error says the user is already a member.
                            if (!"alreadymember".equals(err)) {
                                session.closeWhiteboard(sessionID, "");
                            }
                            listener.onConferenceParticipantStatus(err, sessionID, "wb", "joinfail", MocaImpl.account.getUserId());
                        }
                        return;
                    }
                    case "videolayoutinfo": {
                        MocaSettings.VideoLayoutInfo videoLayoutInfo = MocaSettings.VideoLayoutInfo.parser(payloadMap, description);
                        listener.onVideoLayoutInfo(sessionID, videoLayoutInfo);
                        return;
                    }
                    case "presentationcontrol": {

                        String fileid = payloadMap.get("fileid");

                        ShareRecord fileInfo = FileRecordStore.getInstance().getById(fileid);

                        if (fileInfo == null) {
                            return;
                        }

                        String userId = payloadMap.get("userid");

                        if (payloadMap.containsKey("movetoslide")) {
                            int slideNumber = TritonUtil.parseInt(payloadMap.get("movetoslide"), -1);
                            // The slide number is stored as text. A value that cannot be parsed is
                            // stored as "-1".
                            pendingSlides.put(fileid, "" + slideNumber);
                            listener.onPresentationMoveToSlide(fileInfo.remoteUser, sessionID, fileid, slideNumber);
                            return;
                        }

                        String action;
                        if (payloadMap.containsKey("revokecontrol")) {
                            if (!payloadMap.containsKey("status")) {
                                action = "request";
                            } else {
                                String value = TritonUtil.lowerCaseOrEmpty(payloadMap.get("status"));
                                if (value.contains("true") || value.contains("success")) {
                                    action = "accept";
                                } else {
                                    action = "reject";
                                }
                            }
                            listener.onPresentationRevokeControl(fileInfo.remoteUser, fileInfo.groupId, fileid, userId, action);
                        } else if (payloadMap.containsKey("acceptrevokecontrol")) {
                            String value = TritonUtil.lowerCaseOrEmpty(payloadMap.get("acceptrevokecontrol"));
                            if (value.contains("true") || value.contains("success")) {
                                action = "accept";
                            } else {
                                action = "reject";
                            }
                            listener.onPresentationRevokeControl(fileInfo.remoteUser, fileInfo.groupId, fileid, userId, action);
                        } else if (payloadMap.containsKey("grantcontrol")) {
                            if (!payloadMap.containsKey("status")) {
                                action = "request";
                            } else {
                                String value = TritonUtil.lowerCaseOrEmpty(payloadMap.get("status"));
                                if (value.contains("true") || value.contains("success")) {
                                    action = "accept";
                                } else {
                                    action = "reject";
                                }
                            }
                            listener.onPresentationGrantControl(fileInfo.remoteUser, fileInfo.groupId, fileid, userId, action);
                        } else if (payloadMap.containsKey("acceptControl")) {
                            String value = TritonUtil.lowerCaseOrEmpty(payloadMap.get("acceptControl"));
                            if (value.contains("true") || value.contains("success")) {
                                action = "accept";
                            } else {
                                action = "reject";
                            }
                            listener.onPresentationGrantControl(fileInfo.remoteUser, fileInfo.groupId, fileid, userId, action);
                        } else {
                            if (payloadMap.containsKey("presenter")) {
                                String presentor = payloadMap.get("presenter");
                                presenters.put(fileid, presentor);
                                listener.onPresenterNotify(fileInfo.remoteUser, sessionID, fileid, presentor);
                            }
                        }
                        return;
                    }
                    case "resumevideo":
                    case "pausevideo":
                    case "changelayout":
                    case "selfmute":
                        return;
                    case "conference_REMOVED": {
                        String action = payloadMap.get("action");
                        String username = payloadMap.get("username");
                        if (!TextUtils.isEmpty(action) && action.equals("addas") || action.equals("dropas")) {
                            String addhost;
                            if (isSuccess) {
                                addhost = action.equals("addas") ? "joined" : "left";
                                CallSession bean = SessionManager.findSession(sessionID);
                                bean.setMediaType(action.equals("addas"), "ss");
                                if (action.equals("addas")) {
                                    VideoBridge callSession = VideoBridge.getScreenShareBridge(sessionID);
                                    if (callSession == null)
                                        callSession = VideoBridge.createScreenShare(sessionID, bean.getPeerId());
                                    callSession.setPaused(false, true);
                                } else {
                                    VideoBridge.removeScreenShare(sessionID);
                                    MocaMessages.changeView(sessionID, "vad");
                                }
                            } else {
                                addhost = "failed";
                            }
                            listener.onConferenceSharingStatus(sessionID, username, addhost, "");
                        }
                        return;
                    }
                    case "im": {
                        String imid = payloadMap.get("id");
                        if (TextUtils.isEmpty(imid)) {
                            imid = TritonUtil.randomId();
                        }

                        MOCA_IM groupIM = new MOCA_IM(imid, sessionID, payloadMap.get("user"), TritonUtil.compressOrDecompress(false, payloadMap.get("msg")));

                        groupIM.localStatus = groupIM.status = MOCA_DIRECTION_STATUS.Received;
                        groupIM.isReceived = true;
                        groupIM.isLiveConf = true;
                        groupIM.time = System.currentTimeMillis();

                        listener.onReceivedGroupIM(sessionID, groupIM.imId, groupIM);
                        return;
                    }
                    case "wbim": {
                        MOCA_IM wbim = new MOCA_IM(TritonUtil.randomId(), sessionID, payloadMap.get("userid"), payloadMap.get("msg"));
                        wbim.status = MOCA_DIRECTION_STATUS.Received;
                        wbim.isReceived = true;
                        wbim.isLiveConf = true;
                        wbim.time = System.currentTimeMillis();
                        if (MocaImpl.whiteboardEnabled) {
                            session.openWhiteboard(false, true, wbim.gid, sessionID);

                            WhiteboardController session = WhiteboardController.findBoard(sessionID, "");
                            if (session != null) {
                                session.parseShape(wbim.message, wbim.mobileno);
                            }
                            return;
                        }
                        listener.onReceivedGroupWBIM(sessionID, sessionID, wbim.imId, wbim);
                        return;
                    }
                    case "filesharestop": {
                        String fileid = payloadMap.get("fileid");
                        ShareRecord fileInfo = FileRecordStore.getInstance().getById(fileid);
                        if (fileInfo == null) {
                            return;
                        }

                        String userId = payloadMap.get("userid");
                        String action = TritonUtil.lowerCaseOrEmpty(payloadMap.get("action"));

                        if (TextUtils.isEmpty(action)) {
                            action = "leave";
                        } else {
                            if (action.equals("end")) {
                                action = "endall";
                            }
                        }
                        listener.onPresentationStatus(fileInfo.remoteUser, fileInfo.groupId, fileid, userId, action);
                        return;
                    }
                    case "p2pim": {
                        onReceivedPrivateIM("private", sessionID, payloadMap);
                        return;
                    }
                    default:
                        // Broadcasts not listed above go to the extension handler first. A generic
                        // conference failure message is shown only when that handler did not
                        // consume the broadcast.
                        boolean consumed = conferenceHandler.dispatchEvent(sessionID, name, payloadMap, description);
                        if (!consumed && name.equals("conference") && "failed".equals(payloadMap.get("status"))) {
                            String error = payloadMap.get("err");
                            error = TextUtils.isEmpty(error) ? "Failed" : "Failed due to " + error;
                            MocaImpl.logSdkEvent("Conference - " + error);
                        }
                        return;
                }
            }

            case RELAY: {
                dispatchSessionState(!isSuccess ? TritonUtil.lowerCaseOrEmpty(mapResponse.get("status")).contains("success") : isSuccess,
                        mapResponse, fcmInfo);
                break;
            }

            case MUTE:
            case UNMUTE: {
                boolean mute = kind == MocaCommon.ServerCommand.MUTE;
                String toUser = mapResponse.get("touser");
                if (isSuccess) {
                    MocaSettings.MOCA_NOTIFICATIONS notifications = session.getNotificationsByContactNo(toUser);
                    notifications.setMute(mute);
                    session.updateNotifications(notifications);
                    listener.onContactMuted(isSuccess, toUser, notifications);
                }
                break;
            }

            case MUTE_GROUP:
            case UNMUTE_GROUP: {
                boolean mute = kind == MocaCommon.ServerCommand.MUTE_GROUP;
                String groupId = mapResponse.get("groupid");
                if (isSuccess) {
                    MocaSettings.MOCA_NOTIFICATIONS notifications = session.getNotificationsByGroupId(groupId);
                    notifications.setMute(mute);
                    session.updateNotifications(notifications);
                    listener.onGroupMuted(isSuccess, groupId, notifications);
                }
                break;
            }

            case MCU_GENERIC: {
                String requestId = mapResponse.get("requestid");
                // The request id's prefix before the first '-' selects the meeting type. For
                // example, "abc-12" gives "abc". With no '-', or a '-' at position 0, the whole id
                // is used.
                int index = requestId.indexOf("-");
                String tag = "";
                if (index > 0) {
                    tag = requestId.substring(0, index);
                }
                MocaSettings.McuGenericType type = MocaSettings.McuGenericType.parse(!TextUtils.isEmpty(tag) ? tag : requestId);

                switch (type) {

                    case ProfileDetails: {
                        HashMap<String, String> details = MocaXmlParser.parseMap(kind, false, MocaXmlParser.getTagContent(response, "profiledetails"));
                        MocaImpl.profileDetails.set(details);
                        listener.onProfileDetails(new MocaSettings.ProfileDetail(MocaImpl.profileDetails));
                        break;
                    }
                    case Voicemail: {
                        String voicemailId = mapResponse.get("voicemailid");
                        String readState = "failed";
                        if (isSuccess) {
                            boolean read = TritonUtil.lowerCaseOrEmpty(mapResponse.get("read")).equals("true");
                            readState = read ? "read" : "unread";
                        }
                        listener.onUpdateVoicemailInfo(isSuccess, voicemailId, readState);
                        break;
                    }
                    case SetVisualVoicemailStatus: {
                        String messageId = MocaXmlParser.getTagContent(response, "messageid");
                        String readState = "failed";
                        if (isSuccess) {
                            boolean read = TritonUtil.lowerCaseOrEmpty(MocaXmlParser.getTagContent(response, "isread")).equals("true");
                            readState = read ? "read" : "unread";
                        }
                        listener.onUpdateVoicemailInfo(isSuccess, messageId, readState);
                        break;
                    }
                    case UpdateVoicemailGreeting:
                        if (isSuccess) {
                            String uploadurl = MocaXmlParser.getTagContent(response, "uploadurl");
                            String type1 = TritonUtil.lowerCaseOrEmpty(MocaXmlParser.getTagContent(response, "type"));
                            if (type1.equals("customize")) {
                                session.uploadGreeting(uploadurl);
                            } else {
                                listener.onServerNotify("voicemail", "greeting", "off");
                            }
                        } else {
                            listener.onServerNotify("voicemail", "greeting", "fail");
                        }
                        break;
                    case DeleteVisualVoicemail: {
                        String messageId = MocaXmlParser.getTagContent(response, "messageid");
                        if (isSuccess) {
                            listener.onUpdateVoicemailInfo(isSuccess, messageId, "deleted");
                            break;
                        }
                        listener.onUpdateVoicemailInfo(isSuccess, messageId, "failed");
                        break;
                    }
                    case PlayVisualVoicemail: {
                        if (isSuccess) {
                            String url = MocaXmlParser.getTagContent(response, "url");
                            listener.onPlayVoicemail(url);
                        }
                        break;
                    }
                    case UpdateDepositVoicemail: {
                        boolean isOn = isSuccess ? MocaXmlParser.getTagContent(response, "state").equals("1") : false;
                        listener.onUpdateDepositVoicemail(isOn, isSuccess);
                        break;
                    }
                    case ListOfVisualVoicemail: {
                        List visualVoicemails = isSuccess ? MocaXmlParser.parseVisualVoicemails(kind, response) : null;
                        listener.onVisualVoicemails(isSuccess, visualVoicemails);
                        break;
                    }
                    case ListOfSpecialDialplan: {
                        List<MocaSettings.SpecialDialPlan> dialPlans = null;
                        if (isSuccess) {
                            String url = mapResponse.get("url");
                            if (!TextUtils.isEmpty(url)) {
                                ConferenceInfo request = RequestBuilder.buildRequest(RequestType.LIST_OF_SPECIAL_DIAL_PLANS, url);
                                RequestQueue.getInstance().enqueue(request);
                                break;
                            }

                            dialPlans = MocaXmlParser.parseSpecialDialPlans(kind, response);
                        }
                        listener.onSpecialDialPlans(isSuccess, dialPlans);
                        break;
                    }
                    case GetPersonalContacts: {
                        List contacts = isSuccess ? MocaXmlParser.parsePersonalContacts(kind, response) : null;
                        listener.onPersonalContacts(isSuccess, contacts);
                        break;
                    }
                    case MeetingInfo: {
                        String meetingaction = MocaXmlParser.getTagContent(response, "meetingid");
                        if (TextUtils.isEmpty(meetingaction)) {
                            meetingaction = MocaXmlParser.getTagContent(response, "id");
                        }
                        if (isSuccess) {
                            String infoStr = MocaXmlParser.getTagContent(response, "recordings");
                            if (TextUtils.isEmpty(infoStr)) {
                                infoStr = MocaXmlParser.getTagContent(response, "meetinginfo");
                                if (TextUtils.isEmpty(infoStr)) {
                                    listener.onMeetingInfo(meetingaction, null, "empty");
                                    break;
                                }
                            }

                            List<MOCA_SCHEDULE_MEETING> list = MocaXmlParser.parseMeetings(kind,
                                    "<root>" + "<meetings>" + "<meeting>" + infoStr + "</meeting>" + "</meetings>" + "</root>");

                            if (list.size() != 0) {
                                MOCA_SCHEDULE_MEETING meetingBean = list.get(0);
                                listener.onMeetingInfo(meetingaction, meetingBean, "info");
                                break;
                            }
                        }
                        listener.onMeetingInfo(meetingaction, null, "fail");
                        break;
                    }
                    case GetMeetings: {
                        List<MOCA_SCHEDULE_MEETING> list = MocaXmlParser.parseMeetings(kind, response);
                        listener.onMeetings(list);
                        break;
                    }
                    case CreateMeeting:
                    case UpdateMeeting:
                    case DeleteMeeting:
                    case CancelMeeting: {
                        String gridStr = mapResponse.get("meetingid");
                        listener.onMeetingUpdateInfo(isSuccess, type.action, gridStr);
                        break;
                    }
                    case NewMeeting: {
                        List<MOCA_SCHEDULE_MEETING> list = MocaXmlParser.parseMeetings(kind, response);
                        while (list.size() != 0) {
                            MOCA_SCHEDULE_MEETING meeting = list.remove(0);
                            listener.onMeetingInfo(meeting.id, meeting, "new");
                        }
                        break;
                    }
                    case ChangePassword:
                        if (isSuccess) {
                            ContentValues values = new ContentValues();
                            values.put(ContactsTable.ContactColumn.Password.name(), MocaImpl.account.newPassword);
                            ContactsTable.getInstance().updateContact(values, MocaImpl.account.getUserId());
                            MocaImpl.account.password = MocaImpl.account.newPassword;
                        }
                        // The pending password is always cleared. It replaces the stored password
                        // only on success.
                        MocaImpl.account.newPassword = "";
                        listener.onChangePassword(isSuccess);
                        break;
                    case DeleteRecording: {
                        String recordingId = TritonUtil.lowerCaseOrEmpty(MocaXmlParser.getTagContent(response, "recordingid"));
                        listener.onRecordingDelete(isSuccess, recordingId);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }

            case GENERIC: {
                String meetingType = mapResponse.get("type");
                if (meetingType == null) {
                    meetingType = "";
                }
                switch (meetingType) {
                    case "deletemeeting": {
                        String meetingId = mapResponse.get("meetingid");
                        listener.onMeetingUpdateInfo(isSuccess, "delete", meetingId);
                        break;
                    }
                    case "newmeeting": {
                        List<MOCA_SCHEDULE_MEETING> list = MocaXmlParser.parseMeetings(kind, response);
                        while (list.size() != 0) {
                            MOCA_SCHEDULE_MEETING meeting = list.remove(0);
                            listener.onMeetingInfo(meeting.id, meeting, "new");
                        }
                        break;
                    }
                    case "updatemeeting": {
                        String meetingId = mapResponse.get("meetingid");
                        listener.onMeetingUpdateInfo(isSuccess, "update", meetingId);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }

            default:
                dispatchServerNotify(response, kind, mapResponse);
                break;
        }
    }

    // The id of the first session that is active, or null when none is.
    private static String getActiveCallId() {
        for (String id : SessionManager.getSessionIds()) {
            CallSession call = SessionManager.findSession(id);
            if (call != null && call.isActive()) {
                return id;
            }
        }
        return null;
    }

    /**
     * Routes one server notification to exactly one handler. The first inline attribute found, in
     * the order below, decides the branch, and each branch returns, so a notification carrying
     * several keys is only handled by the earliest one.
     */
    private void handleServerNotification(MocaCommon.ServerCommand typeEnum, String content, HashMap<String,String> inlineAttributes, HashMap<String,String> contentAttributes, MOCA_FCM_INFO fcmInfo)
    {
        boolean isFcmEvent = inlineAttributes.containsKey("fcm");
        // Notifications delivered through FCM carry an "<fcm/>" marker in their body. It is
        // stripped before any XML parsing so that it does not become a child tag.
        String xmlData = isFcmEvent ? content.replace("<fcm/>", "") : content;
        // Callers may pass attributes they have already parsed. Only when they pass null is the
        // body parsed here, into a flat child-name to text map.
        if (contentAttributes == null)
        {
            contentAttributes = MocaXmlParser.parseMap(typeEnum, true, xmlData);
        }

        // The event time comes from the FCM payload when there is one, so that delayed pushes keep
        // their original time. Live socket events use the local clock instead.
        long when = fcmInfo != null ? fcmInfo.when : System.currentTimeMillis();

        String tmp = inlineAttributes.get("selfdevicelist");
        if (tmp != null)
        {
            String username = contentAttributes.get("username");
            String deviceList = MocaXmlParser.getTagContent(xmlData, "devices");
            String deviceListXml = "<devices>" + deviceList + "</devices>";
            List<Map<String,String>> list = MocaXmlParser.parseItems(deviceListXml, "name", "udid");
            // An empty or unparseable device list returns before the cached device list is
            // cleared. The account therefore keeps its last known devices rather than showing
            // none.
            if (list == null || list.size() == 0)
            {
                return;
            }

            // get the timestamps of the devices that are currently cached
            HashMap<String, Long> whenMap = new HashMap<>();
            // The cached timestamps are captured before the clear below, because the rebuilt
            // entries reuse them. Reordering these steps would lose every device's time.
            for (MOCA_DEVICE_INFO d : MocaImpl.account.devices)
            {
                whenMap.put(d.deviceKey, d.when);
            }

            // number of devices registered with the account
            String countStr = contentAttributes.get("registereddevices");
            MocaImpl.account.unreadCount = TritonUtil.parseInt(countStr, MocaImpl.account.unreadCount);
            MocaImpl.account.devices.clear();

            if (list.size() > 1)
            {
                session.isSubscribed(MocaSettings.MOCA_FEATURE.MultiLogin);
            }

            ArrayList<MOCA_DEVICE_INFO> result = new ArrayList<>();
            for (Map<String,String> map : list)
            {
                String name = map.get("name");
                String id = map.get("udid");
                // Each device is stored with an MD5 hex of its udid alongside the raw udid. For
                // example, the udid "abc" gives "900150983cd24fb0d6963f7d28e17f72".
                String hashedId = TritonUtil.md5Hex(id);

                MOCA_DEVICE_INFO dev = new MOCA_DEVICE_INFO(hashedId, id, name);
                // A null udid leaves isSelf at its default. This keeps equals() from being called
                // on a missing value.
                if (id != null)
                {
                    dev.isSelf = id.equals(MocaImpl.account.sessionId);
                }

                if (whenMap.containsKey(id))
                {
                    dev.when = whenMap.get(id);
                }

                result.add(dev);
            }

            // The account list is replaced as a whole. The listener receives the same list that is
            // now cached.
            MocaImpl.account.devices.addAll(result);
            listener.onActiveDevices(username, result, MocaImpl.account.unreadCount);
            return;
        }

        tmp = inlineAttributes.get("ctinfo");
        if (tmp != null)
        {

            // This the complete profile update for the contact , here we will be
            // getting updates like lastseen, presence, status message
            String from =  contentAttributes.get("contactusername");
            String presence =  contentAttributes.get("presence");
            String statusMessage = contentAttributes.get("statusmsg");

            // A profile update about the local user goes to updateProfile and never reaches the
            // contact path. No contact lookup is made for it.
            if (MocaImpl.isSelf(from))
            {
                // this is my own profile info
                updateProfile(presence,statusMessage);
                return;
            }

            MOCA_CONTACT contact = session.findContact(false, from);
            if (contact == null)
            {
                return;
            }

            String lastSeen = contentAttributes.get("lastseen");
            // Presence and status arrive base64-encoded and are decoded only after the self check.
            // updateProfile receives the raw, still-encoded values.
            presence = TritonUtil.base64DecodeString(presence);
            statusMessage = TritonUtil.base64DecodeString(statusMessage);

            // Blocking in either direction hides the contact's real presence. Nothing is reported
            // if the contact already shows "Offline", and otherwise presence is forced to
            // "Offline" and the cached custom picture file is deleted.
            boolean isBlocked = contact.isBlocked || contact.iAmBlocked;
            if (isBlocked)
            {
                if (contact.presence.equals("Offline"))
                    return;

                presence = "Offline";

                String picPath = SdkFileUtils.buildCustomPicPath(from, true);
                SdkFileUtils.deleteFile(picPath);
            }

            // A status message is blanked only when the remote user has blocked us. Blocking the
            // contact ourselves keeps the stored message.
            if (contact.iAmBlocked)
            {
                statusMessage = "";
            }

            ContentValues cv = contact.buildUpdateValues(presence, statusMessage, lastSeen);
            // buildUpdateValues yields an empty set when nothing changed, which skips both the
            // database write and the callback. For blocked contacts the database is still updated,
            // but the UI is not told.
            if (cv.size() != 0)
            {
                ContactDatabase.getInstance().updateContact(cv, from);

                if (!isBlocked)
                {
                    listener.onContactInfo(contact.mobileNo, contact.presence, contact.statusMsg, contact.lastSeenAt);
                }
            }

            return;
        }

        tmp = inlineAttributes.get("ctstatus");
        if (tmp != null)
        {
            // Only block and unblock transitions are handled here. Other ctstatus payloads are
            // ignored before any lookup.
            if (!contentAttributes.containsKey("iamblocked") && !contentAttributes.containsKey("unblocked"))
            {
                return;
            }

            String from =  contentAttributes.get("fromuser");
            String username =  contentAttributes.get("username");

            boolean isMine =  MocaImpl.isSelf(from);
            // When this user sent the command, "username" is the contact being blocked. Otherwise
            // the sender is the one who blocked or unblocked us, so the contact to update differs
            // by direction.
            String xuser = isMine ? username : from;
            MOCA_CONTACT contact = session.findContact(false, xuser);
            if (contact == null)
            {
                return;
            }

            boolean iamBlocked = contentAttributes.containsKey("iamblocked");

            // reflect changes into DB
            ContentValues cv = new ContentValues();
            // Whenever the notification blocks us, the in-memory contact is blanked first. The
            // ContentValues built here are then shared by both branches below.
            if (iamBlocked)
            {
                contact.presence = "Offline";
                contact.statusMsg = "";

                cv.put(ContactDatabase.ContactColumn.Presence.name(), contact.presence);
                cv.put(ContactDatabase.ContactColumn.StatusMsg.name(), contact.statusMsg);
            }

            // Our own block sets the Blocked column, while being blocked by the contact sets IAB.
            // The boolean last argument of the listener calls tells the two cases apart in the
            // same way.
            if (isMine)
            {
                cv.put(ContactDatabase.ContactColumn.Blocked.name(), iamBlocked);
                ContactDatabase.getInstance().updateContact(cv, contact.mobileNo);

                // reflect changes into in-memory objects
                session.findContact(true, null);

                if (iamBlocked)
                {
                    listener.onContactBlocked(true, contact.mobileNo, false);
                    listener.onContactInfo(contact.mobileNo, contact.presence, contact.statusMsg, contact.lastSeenAt);
                }
                else
                {
                    listener.onContactUnblocked(true, contact.mobileNo, false);

                    // get user presence
                    MocaMessages.getContactPresence(contact.mobileNo);
                }
            }
            else
            {
                cv.put(ContactDatabase.ContactColumn.IAB.name(), iamBlocked);

                ContactDatabase.getInstance().updateContact(cv, contact.mobileNo);
                session.findContact(true, null);

                if (iamBlocked)
                {
                    listener.onContactBlocked(true, contact.mobileNo, true);
                    listener.onContactInfo(contact.mobileNo, contact.presence, contact.statusMsg, contact.lastSeenAt);
                    // Being blocked clears the contact picture in the UI, which is signalled by a
                    // null picture argument.
                    listener.onReceivedContactPicture(contact.mobileNo, null);
                }
                else
                {
                    listener.onContactUnblocked(true, contact.mobileNo, true);

                    // get user presence
                    MocaMessages.getContactPresence(contact.mobileNo);

                    // get the user picture
                    MocaMessages.setUserPicture(contact.mobileNo, false);
                }
            }

            return;
        }

        tmp = inlineAttributes.get("locationinfo");
        if (tmp != null)
        {
            String from =  contentAttributes.get("contactusername");

            MOCA_CONTACT contact = session.findContact(false, from);
            if (contact == null)
            {
                return;
            }

            String latitude =  contentAttributes.get("latitude");
            String longitude =  contentAttributes.get("longitude");
            String udid =  contentAttributes.get("udid");

            // Location updates from blocked contacts, in either direction, are dropped without
            // notice.
            if (contact.isBlocked || contact.iAmBlocked)
            {
                return;
            }

            MocaSettings.MOCA_LOCATION location = new MocaSettings.MOCA_LOCATION();
            location.latitude = latitude;
            location.longitude = longitude;

            // The location id is unique per user and device. It joins the username, "_" and the
            // MD5 of the device udid, for example "alice_<md5 of udid>".
            String id = from + "_" + TritonUtil.md5Hex(udid);
            location.userId = id;
            location.user = from;

            listener.onLocation(location);
            return;
        }

        tmp = inlineAttributes.get("activecallinfo");
        if (tmp != null)
        {
            // get the interesting values
            String count =  MocaXmlParser.getTagContent(xmlData, "count");
            // The count is forwarded as text. A missing tag becomes the string "null" through
            // concatenation.
            listener.onServerNotify("activecallinfo", "count", "" + count);

            return;
        }

        tmp = inlineAttributes.get("mystatus");
        if (tmp != null)
        {
            ignoreEvent(true, xmlData);
            return;
        }

        tmp = inlineAttributes.get("imedit");
        if (tmp != null)
        {
            String imId = contentAttributes.get("imid");
            if (TextUtils.isEmpty(imId))
            {
                return;
            }

            String message = contentAttributes.get("msg");
            ImMessage local = MessageDao.getInstance().findByImId(imId);
            if (local == null)
            {
                return;
            }

            MOCA_IM im = new MOCA_IM(local, false);
            // The edited text is stored compressed in the database but decompressed for the
            // in-memory message handed to the UI.
            im.message = TritonUtil.compressOrDecompress(false,message);
            im.lastEditTime = when;
            im.isEdited = true;

            ContentValues cv = new ContentValues();
            cv.put(MessageDao.MessageColumn.Message.name(), message);
            cv.put(MessageDao.MessageColumn.IsEdited.name(), true);
            cv.put(MessageDao.MessageColumn.LastEditTime.name(), im.lastEditTime);
            // delivered
            cv.put(MessageDao.MessageColumn.Status.name(), 4);
            MessageDao.getInstance().update(cv, imId);

            // A message with a group id is reported as a group edit. Otherwise it is reported as a
            // one-to-one edit to its contact.
            if (!TextUtils.isEmpty(local.gid))
            {
                listener.onReceivedGroupEditIM(local.gid, imId, im);
            }
            else
            {
                listener.onReceivedEditIM(local.mobileno, imId, im);
            }

            return;
        }

        tmp = inlineAttributes.get("likemessage");
        if (tmp != null)
        {
            String imId = contentAttributes.get("imid");
            if (TextUtils.isEmpty(imId))
            {
                return;
            }

            String xstatus = contentAttributes.get("islike");
            // A missing or unparseable "islike" counts as a dislike, because the default is false.
            boolean like = TritonUtil.parseBool(xstatus, false);

            ImMessage rec = MessageDao.getInstance().findByImId(imId);
            if (rec == null)
            {
                return;
            }

            String mobileno = rec.mobileno;
            String gid = null;

            // The listener expects exactly one of mobileno and gid. Group messages clear the
            // mobile number.
            if (!TextUtils.isEmpty(rec.gid))
            {
                gid = rec.gid;
                mobileno = null;
            }

            listener.onReceivedLikeDislikeInfo(true, mobileno, gid, imId, like);
            return;
        }

        String messageType;
        String imid;
        messageType = "deleteim";
        if (inlineAttributes.get(messageType) != null)
        {
            imid =  contentAttributes.get("imid");
            // The first argument records whether the event came through FCM. No sender or reviewer
            // is known for this kind of delete.
            deleteIm(fcmInfo != null, null, imid, null, true);
            return;
        }

        tmp = inlineAttributes.get("review");
        if (tmp != null)
        {
            // manage group im review status
            String imId = contentAttributes.get("imid");
            String gid = contentAttributes.get("groupid");
            String xstatus = contentAttributes.get("status");
            String from = contentAttributes.get("reviewby");

            MocaSettings.ReviewStatus newStatus = MocaSettings.ReviewStatus.None;
            // Any status other than a missing one or "ignored" stays None.
            if (xstatus == null || xstatus.equals("ignored"))
            {
                newStatus = MocaSettings.ReviewStatus.Ignored;
            }

            // update im in DB
            MessageDao.getInstance().updateReviewStatus(imId, newStatus, from);
            // The reviewer is passed twice, both as the sender and as the reviewer.
            listener.onReceivedReviewIM(newStatus, gid, from, imId, from);
            return;
        }

        tmp = inlineAttributes.get("messagedeleted");
        if (tmp != null)
        {
            String itemsXml = MocaXmlParser.getTagContent(xmlData, "groupims");
            String groupXml = "<groupims>" + itemsXml + "</groupims>";
            // The body may list several reviewed group messages. Each entry is deleted on its own
            // along with the user who reviewed it.
            List<Map<String,String>> list = MocaXmlParser.parseItems(groupXml, "groupid", "imid", "reviewby");
            if (list == null || list.size() == 0) {
                return;
            }

            for (Map<String,String> map : list) {
                String imid1 = map.get("imid");
                String reviewby = map.get("reviewby");
                deleteIm(fcmInfo != null, null, imid1, reviewby, true);
            }

            return;
        }

        tmp = inlineAttributes.get("imrecalled");
        if (tmp != null) {
            String from =  contentAttributes.get("recalledmobile");
            String imid1 =  contentAttributes.get("imid");
            handleRecalledIm(from, imid1, true);
            return ;
        }

        tmp = inlineAttributes.get("deleteimbycontact");
        if (tmp != null)
        {
            String from =  contentAttributes.get("contactusername");
            String xstatus = TritonUtil.lowerCaseOrEmpty(contentAttributes.get("action"));
            boolean isEmptied = xstatus.contains("clear");
            // A limit of -1 loads every message with the contact. All of them are removed from the
            // local database whether the action is "clear" or not. The flag only changes what the
            // listener is told.
            List<ImMessage> records = MessageDao.getInstance().loadByContact(from, -1);
            if (records != null && records.size() != 0)
            {
                ArrayList<String> deletedList = new ArrayList<>();
                for (ImMessage rec : records)
                {
                    deletedList.add(rec.imId);
                }
                MessageDao.getInstance().deleteByIds(deletedList, from, null, null);
            }

            listener.onDeleteIMByContact(true, from, isEmptied);
            return;
        }

        tmp = inlineAttributes.get("deleteimbygroupid");
        if (tmp != null)
        {
            String groupId = contentAttributes.get("groupid");
            String from = contentAttributes.get("fromuser");
            // A group clear is applied only when this user issued it. Clears by other members are
            // ignored without a callback.
            if (MocaImpl.isSelf(from))
            {
                String xstatus = TritonUtil.lowerCaseOrEmpty(contentAttributes.get("action"));
                boolean isEmptied = xstatus.contains("clear");

                // Delete group IMs from local DB
                List<ImMessage> list = MessageDao.getInstance().loadByGroupId(groupId, -1);
                if (list.size() != 0)
                {
                    ArrayList<String> selfIms = new ArrayList<>();
                    ArrayList<String> otherIms = new ArrayList<>();
                    // Messages this user sent are deleted outright. Received messages are only
                    // marked as deleted, so they are split here.
                    for (ImMessage rec : list)
                    {
                        boolean isReceived = rec.isReceived;
                        String imId = rec.imId;
                        if (isReceived)
                            otherIms.add(imId);
                        else
                            selfIms.add(imId);
                    }

                    MessageDao.getInstance().deleteByIds(selfIms, null, groupId, null);
                    MessageDao.getInstance().markDeleted(groupId, otherIms);
                }

                listener.onDeleteIMByGid(true, groupId, isEmptied);
            }

            return;
        }

        boolean hasAdd, hasDel, hasRename;
        hasAdd = inlineAttributes.get("groupadd") != null;
        hasDel = inlineAttributes.get("groupdelete") != null;
        hasRename = inlineAttributes.get("renamegroup") !=null;

        if (hasAdd || hasRename || hasDel)
        {
            String from =  contentAttributes.get("fromuser");
            if (TextUtils.isEmpty(from))
            {
                return;
            }

            String xregisterTime = contentAttributes.get("timestamp");
            // When the timestamp is missing or invalid, the event time is used. That value in turn
            // becomes the fallback for the group creation time.
            long registerTime = TritonUtil.parseUtcTimestamp(xregisterTime, when);

            // details of the contact who has been added or deleted
            String contact = TritonUtil.nonEmptyOrEmpty(contentAttributes.get("contactusername"));

            String groupId = contentAttributes.get("groupid");

            final String rawGroupName =  contentAttributes.get("groupname");
            final String owner =  contentAttributes.get("owner");

            // first decode the group name
            String groupName = TritonUtil.base64DecodeString(rawGroupName);

            // check for group already existance
            GroupContactRecord local = GroupStore.getInstance().findByGid(groupId);
            if (local != null)
            {
                // A rename to the name the group already has is treated as a duplicate and
                // produces no message or callback.
                if (hasRename && !TritonUtil.isNotEqual(local.groupName, groupName))
                {
                    return;
                }


                if (TextUtils.isEmpty(from))
                {
                    from = local.mobileNo;
                }
            }

            // get the user in friendly form for display
            String user = from;
            user = ContactDatabase.getInstance().getDisplayName(user);
            // Display names are HTML-escaped before they are wrapped in bold tags. This keeps
            // names containing "<" or "&" from breaking the info message markup.
            user = "<b>" + htmlText(user) + "</b> ";

            MOCA_IM groupCreateIm = null;
            boolean groupEnabled;

            if (hasAdd)
            {
                // A missing "enable" attribute means the group is enabled.
                groupEnabled = TritonUtil.parseBool(contentAttributes.get("enable"), true);

                if (local == null)
                {
                    long createTimestamp = TritonUtil.parseUtcTimestamp(contentAttributes.get("createtimestamp"), registerTime);
                    GroupContactRecord rec = new GroupContactRecord();
                    rec.groupId = groupId;
                    rec.groupName = groupName;
                    rec.mobileNo = owner;
                    rec.isEnabled = groupEnabled;

                    // -1 means there is no usable creation time. In that case the record keeps its
                    // default createdAt.
                    if (createTimestamp != -1)
                    {
                        rec.createdAt = createTimestamp;
                    }

                    GroupStore.getInstance().insert(rec);

                    // internally show ui group info, it has no imId
                    if (!MocaImpl.account.isSyncing())
                    {
                        MOCA_IM custInfo = createUiInfoMessage(null, groupId, "<b>" + htmlText(ContactDatabase.getInstance().getDisplayName(owner)) + "</b>" + " has created <b>" + htmlText(groupName) + "</b>" + " conversation", createTimestamp);
                        groupCreateIm = custInfo;
                    }
                }
                else
                {
                    // When an existing group is added again, its cached picture and stored picture
                    // URL are dropped so the picture is fetched again later.
                    pictureCache.remove("g" + groupId);
                    GroupStore.getInstance().updatePicUrl(groupId, "");

                    // group is already exist
                    if (local.isDeleted)
                    {
                        ContentValues cv = new ContentValues();
                        if (local.isEnabled != groupEnabled)
                        {
                            cv.put(GroupStore.GroupColumn.IsEnabled.name(), groupEnabled);
                        }

                        cv.put(GroupStore.GroupColumn.IsDeleted.name(), false);
                        cv.put(GroupStore.GroupColumn.Name.name(), groupName);
                        GroupStore.getInstance().updateValues(cv, groupId);
                    }
                }
            }
            else if (hasRename && local != null)
            {
                ContentValues cv = new ContentValues();
                cv.put(GroupStore.GroupColumn.Name.name(), groupName);
                GroupStore.getInstance().updateValues(cv, groupId);
            }

            StringBuilder sb = new StringBuilder();
            MOCA_IM im = null;
            // The member list is read before any inserts. Members already present are skipped, and
            // the deletion check further down also relies on it.
            final List<String> groupMemebers = GroupMemberTable.getInstance().getRemoteUsernames(groupId);

            String tranid = null;

            if (hasAdd)
            {
                // add the contact as group member
                String contacts = MocaXmlParser.getTagContent(xmlData, "contacts");
                contacts = "<contacts>" + contacts + "</contacts>";
                tranid =  contentAttributes.get("transactionid");
                tranid = TritonUtil.nonEmptyOrEmpty(tranid);

                List<Pair<String,String>> items = new ArrayList<>();

                // Contacts arrive either as items with username and display name, or as a plain
                // comma list. For the plain list, the username doubles as the display name.
                if (contacts.contains("username"))
                {
                    List<Map<String,String>> contactInfoList = MocaXmlParser.parseItems(contacts, "username", "displayname");
                    for (Map<String,String> map : contactInfoList)
                    {
                        items.add(new Pair<>(map.get("username"), map.get("displayname")));
                    }
                }
                else
                {
                    ArrayList<String> usernames = TritonUtil.splitCommaList(contacts);
                    if (usernames.size() != 0)
                    {
                        for (String username : usernames)
                            items.add(new Pair<>(username, username));
                    }
                }

                ArrayList<String> moderators = TritonUtil.splitCommaList(contentAttributes.get("moderators"));

                boolean isFirst = true;
                for (Pair<String,String> item : items)
                {
                    // if the contact already exist to this group then ignore it
                    if (groupMemebers.contains(item.first))
                    {
                        continue;
                    }

                    GroupRecord record = new GroupRecord();
                    record.groupId = groupId;
                    // In GroupRecord, groupName holds the member username, name holds the
                    // transaction id and ownerId holds the display name. Later lookups by
                    // transaction and by username depend on this mapping.
                    record.groupName = item.first;
                    record.name = tranid;

                    // Role is 0 for the owner and 1 for a moderator. Other members keep the
                    // record's default role.
                    boolean isOwner = item.first.equals(owner);

                    if (isOwner)
                    {
                        // owner
                        record.role = 0;
                    }
                    else if (moderators.contains(item.first))
                    {
                        // moderator
                        record.role = 1;
                    }

                    // get the display name
                    String displayName = ContactDatabase.getInstance().getDisplayName(item.first);
                    record.ownerId = displayName;
                    // getDisplayName returns the username itself when no local name exists. Only
                    // then is the server-sent name used.
                    if (displayName.equals(item.first))
                    {
                        displayName = contentAttributes.get("contactdisplayname");
                        // The server-sent display name applies only to the contact named in the
                        // notification. Other members fall back to their item display name, and
                        // the chosen value is base64-decoded.
                        if (TextUtils.isEmpty(displayName) || !contact.equals(item.first))
                        {
                            displayName = item.second;
                        }

                        record.ownerId = TritonUtil.base64DecodeString(displayName);
                    }

                    GroupMemberTable.getInstance().insertMember(record);

                    // The owner is left out of the "added" list. isFirst controls the comma
                    // separators between names.
                    if (!isOwner)
                    {
                        if (!isFirst)
                        {
                            sb.append(", ");
                        }

                        if (MocaImpl.isSelf(record.groupName))
                        {
                            sb.append("<b>you</b>");
                        }
                        else
                        {
                            sb.append("<b>").append(htmlText(record.ownerId)).append("</b>");
                        }

                        isFirst = false;
                    }
                }

                // When the add carries a transaction id that matches an existing message, that
                // message is rewritten to list every member added under the transaction. No new
                // info message is created in that case.
                if (!TextUtils.isEmpty(tranid))
                {
                    ImMessage messageRec = MessageDao.getInstance().findByImId(tranid);


                    List<GroupRecord> adds;
                    StringBuilder sb1 = null;

                    // The assignment inside the condition runs only when messageRec is non-null.
                    // If it is null, sb1 stays null and the rewrite is skipped.
                    if (messageRec != null && (adds = GroupMemberTable.getInstance().getMembersByTransaction(groupId, tranid)).size() != 0)
                    {
                        sb1 = new StringBuilder("<b>");
                        int addsCount  = 0;

                        for (GroupRecord rec : adds)
                        {
                            // skip the owner
                            if (rec.role == 0)
                                continue;

                            if (addsCount != 0)
                                sb1.append(", ");

                            if (MocaImpl.isSelf(rec.groupName))
                            {
                                sb1.append("<b>you</b>");
                            }
                            else
                            {
                                sb1.append(htmlText(rec.ownerId));
                            }

                            addsCount++;
                        }

                        sb1.append("</b>");
                    }

                    // isEmpty accepts a null CharSequence here. Even with every entry skipped as
                    // owner, sb1 still holds "<b></b>" and is not empty.
                    if (!TextUtils.isEmpty(sb1))
                    {
                        sb = new StringBuilder(user + " added " + sb1 + " to this conversation");
                        ContentValues cv = new ContentValues();
                        cv.put(MessageDao.MessageColumn.IsEdited.name(), true);
                        // The rewritten text is stored base64-encoded, while the in-memory message
                        // keeps the plain HTML.
                        cv.put(MessageDao.MessageColumn.Message.name(), TritonUtil.base64EncodeText(sb.toString(),true));
                        MessageDao.getInstance().update(cv,tranid);

                        if (messageRec != null)
                        {
                            im = new MOCA_IM(messageRec, true);
                            im.isEdited = true;
                            im.message = sb.toString();
                        }


                    }
                }

                // A new info message is built only when no existing message was rewritten and at
                // least one non-owner member was added.
                if (im == null && sb.length() != 0)
                {
                    sb = new StringBuilder(user + " added " + sb.toString() + " to this conversation");
                }
            }
            else if (hasRename)
            {
                sb = new StringBuilder(user + "has renamed the conversation to <b>" + htmlText(groupName) + "</b>");
            }
            else if (hasDel)
            {
                // A removal is reported only when the user was a known member and the database
                // delete succeeded. Otherwise sb stays empty and no callbacks fire.
                if (groupMemebers.contains(contact))
                {
                    // delete the user from group member
                    if (GroupMemberTable.getInstance().deleteMember(groupId, contact))
                    {
                        if (MocaImpl.isSelf(contact))
                        {
                            sb = new StringBuilder(user + "removed <b>you</b> from this conversation");
                            // Removing this user marks the whole group as deleted locally. Its
                            // rows stay in the database.
                            GroupStore.getInstance().setDeleted(groupId, true);

                        }
                        else
                        {
                            String name = contact;
                            name = ContactDatabase.getInstance().getDisplayName(name);
                            sb = new StringBuilder(user + "removed <b>" + htmlText(name) + "</b> from this conversation");
                        }

                    }
                }
            }

            // The in-memory group list is reloaded before the listeners fire, so that the
            // callbacks see the updated state.
            session.loadGroupContacts();

            if (groupCreateIm != null)
            {
                listener.onReceivedGroupIM(groupCreateIm.gid, groupCreateIm.imId, groupCreateIm);
            }

            // The add, rename and delete callbacks fire only when an info message text was
            // produced. A silent add, where every member already existed, reports nothing.
            if (sb.length() != 0)
            {
                if (im != null)
                {
                    listener.onReceivedGroupEditIM(im.gid, im.imId, im);
                }
                else
                {
                    String s = sb.toString();
                    MOCA_IM im2 = createUiInfoMessage(tranid, groupId, s, when);
                    listener.onReceivedGroupIM(groupId, im2.imId, im2);
                }

                if (hasAdd)
                {
                    listener.onContactAddedToGroup(true, groupId, contact, from);
                    // After members are added, the group picture is requested again.
                    session.getGroupPicture(groupId, true);
                }
                else if (hasRename)
                {
                    listener.onRenamedGroup(true, groupId, groupName);
                }
                else if (hasDel)
                {
                    listener.onContactDeletedFromGroup(true, groupId, contact);
                }
            }

            return;
        }

        if (inlineAttributes.get("disablegroup") != null || inlineAttributes.get("enablegroup") != null)
        {
            String groupId = contentAttributes.get("groupid");
            String from = contentAttributes.get("fromuser");
            // The new state follows from which key is present. When both keys appear, enabled
            // wins.
            boolean enabled = inlineAttributes.get("enablegroup") != null;

            GroupStore.getInstance().setEnabled(groupId, enabled);
            listener.onChangeGroupStatus(groupId, from, enabled ? "enabled" : "disabled");
            return;
        }

        tmp = inlineAttributes.get("groupdeleted");
        if (tmp != null)
        {
            String groupId = contentAttributes.get("groupid");
            String from = contentAttributes.get("fromuser");

            // A deletion issued by this user goes through handleDeletedGroup. Deletion by another
            // member marks the group deleted and posts an info message, but only the first time.
            if (MocaImpl.isSelf(from))
            {
                handleDeletedGroup(groupId, true);
            }
            else
            {
                GroupContactRecord local = GroupStore.getInstance().findByGid(groupId);
                if (local != null && !local.isDeleted)
                {
                    SdkFileUtils.deleteFile(SdkFileUtils.buildGroupPicPath(groupId, true));
                    String name = ContactDatabase.getInstance().getDisplayName(from);
                    GroupStore.getInstance().setDeleted(groupId, true);

                    MOCA_IM im = createUiInfoMessage(null, groupId, "Group deleted by <b>" + htmlText(name) + "</b>", when);
                    listener.onReceivedGroupIM(groupId, im.imId, im);
                }

                // The last flag tells the listener whether the group row still exists locally
                // after handling.
                boolean isRemoved = GroupStore.getInstance().findByGid(groupId) == null;
                listener.onDeletedGroup(true, groupId, from, !isRemoved);
            }

            return;
        }

        tmp = inlineAttributes.get("changegrouprole");
        if (tmp != null || inlineAttributes.get("grouprole") != null ||
                inlineAttributes.get("groupinfo") != null)
        {
            // groupinfo and grouprole are applied only after the account is ready. changegrouprole
            // is always applied.
            if (MocaImpl.account.isReady() || inlineAttributes.get("changegrouprole") != null)
            {
                String gid;
                String username;
                MOCA_GROUP_ROLE role;

                if (inlineAttributes.get("groupinfo") != null)
                {
                    gid = contentAttributes.get("groupid");
                    username = contentAttributes.get("moderator");
                    // A groupinfo notification always means that the named user became a
                    // moderator.
                    role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR;
                }
                else
                {
                    gid = contentAttributes.get("groupid");
                    username = contentAttributes.get("contactusername");
                    role = MOCA_GROUP_ROLE.get(contentAttributes.get("role"));
                }

                // check in local DB the role of this contact in group
                MOCA_GROUP_ROLE existRole = null;
                List<GroupRecord> list;

                list = GroupMemberTable.getInstance().getMembers(gid);
                for (int i = 0; i < list.size(); i++)
                {
                    if (!list.get(i).groupName.equals(username))
                    {
                        continue;
                    }

                    // The stored integer role is turned back into an enum through its string form.
                    // A null result, meaning no existing membership, counts as a change.
                    existRole = MOCA_GROUP_ROLE.get(""+ list.get(i).role);
                    break;
                }

                // if the role is same as existed then no need to update
                if (role == existRole)
                {
                    return;
                }

                // role is different so update it a new one
                ContentValues cv = new ContentValues();
                // The role is stored as the enum ordinal. This assumes the ordinals match the
                // integers used elsewhere, 0 for owner and 1 for moderator.
                cv.put(GroupMemberTable.MemberColumn.Role.name(), role.ordinal());
                GroupMemberTable.getInstance().updateMember(cv, gid, username);

                // MUST report to GUI about this event
                listener.onChangeGroupRole(gid, username, role);

                // notify about changes in moderator
                notifyModeratorChange(true, gid, username, role.ordinal(), when);
            }

            return;
        }

        tmp = inlineAttributes.get("custompicture");
        if (tmp != null)
        {
            String from =  contentAttributes.get("contactusername");
            if (TextUtils.isEmpty(from))
            {
                return;
            }

            ContactRecord rec = ContactDatabase.getInstance().getContact(from);
            // No picture is shown for blocked contacts. Any downloaded picture is forgotten
            // instead, and no new picture is fetched.
            if (rec != null && (rec.isBlocked || rec.iAmBlocked))
            {
                // remove the pic if already downloaded
                if (!TextUtils.isEmpty(rec.downloadPath))
                {
                    pictureCache.remove("c" + from);
                    ContactDatabase.getInstance().setDownloadPath(4, from, "");
                }

                return;
            }

            String picId =  contentAttributes.get("fileid");

            // When no file id is given, the picture is requested from the server rather than built
            // from a download URL.
            if (TextUtils.isEmpty(picId)) {
                // request the profile picture from server
                MocaMessages.setUserPicture(from, true);
                return;
            }

            String url = MocaImpl.account.restBaseUrl + "downloadfile.php?filename=" + picId + "&custompic=true";

            // The picture cache is keyed by "c" plus the username for contacts and "g" plus the
            // group id for groups, and holds the URL base64-encoded.
            pictureCache.put("c" + from, TritonUtil.base64EncodeString(url));
            uploadPicture(false, from);
            return;
        }

        tmp = inlineAttributes.get("customgrouppicture");
        if (tmp != null)
        {

            String groupId =  contentAttributes.get("groupid");

            if (TextUtils.isEmpty(groupId))
            {
                return;
            }

            GroupContactRecord rec = GroupStore.getInstance().findByGid(groupId);
            if (rec == null)
                return;

            String data = contentAttributes.get("picturedata");
            if (!TextUtils.isEmpty(data))
            {
                // Group pictures arrive inline as picture data and are cached without any
                // encoding.
                pictureCache.put("g"+groupId, data);
                uploadPicture(true, groupId);
            }
            else if (!rec.isDeleted)
            {
                MocaMessages.setGroupPicture(groupId, true);
            }

            return;
        }

        tmp = inlineAttributes.get("deletecustompicture");
        if (tmp != null)
        {
            String from =  contentAttributes.get("contactusername");
            if (TextUtils.isEmpty(from))
            {
                return ;
            }

            // Deleting this user's own picture clears the local file, the cached URL and this
            // user's stored picture column.
            if (MocaImpl.isSelf(from))
            {
                String picPath = SdkFileUtils.buildCustomPicsPath(true);
                SdkFileUtils.deleteFile(picPath);

                MocaImpl.account.serverUrl = null;

                ContentValues cv = new ContentValues();
                cv.put(ContactsTable.ContactColumn.Picture.name(), "");
                ContactsTable.getInstance().updateContact(cv, MocaImpl.account.getUserId());
                listener.onProfilePictureChanged(true, picPath);
            }
            else
            {
                // case of contact
                String picPath = SdkFileUtils.buildCustomPicPath(from, true);
                boolean isDeleted = ContactDatabase.getInstance().setDownloadPath(1, from, "");
                // The contact is notified only when a stored path was cleared or a picture file
                // actually exists. This avoids reporting a picture that was never there.
                if (!isDeleted && !SdkFileUtils.isReadableFile(picPath))
                {
                    return;
                }

                SdkFileUtils.deleteFile(picPath);

                // call the listener api
                listener.onReceivedContactPicture(from, null);
            }

            return;
        }

        tmp = inlineAttributes.get("deletegrouppicture");
        if (tmp != null)
        {
            final String groupId = contentAttributes.get("groupid");
            if (TextUtils.isEmpty(groupId)) {
                return;
            }

            String picPath = SdkFileUtils.buildGroupPicPath(groupId, true);
            boolean isDeleted = GroupStore.getInstance().updatePicUrl(groupId, "");
            // Applies the same rule to groups: a callback only fires when a URL or file was
            // actually removed.
            if (!isDeleted && !SdkFileUtils.isReadableFile(picPath))
            {
                return ;
            }

            SdkFileUtils.deleteFile(picPath);
            listener.onGroupPictureChanged(true, groupId, null);
            return;
        }

        tmp = inlineAttributes.get("grouphistory");
        if (tmp != null)
        {
            String gid =  contentAttributes.get("groupid");
            String xstatus =  TritonUtil.lowerCaseOrEmpty(contentAttributes.get("history"));
            String fromUser = contentAttributes.get("enabledby");
            String contact = contentAttributes.get("contactusername");

            List<String> members = GroupMemberTable.getInstance().getRemoteUsernames(gid);
            // History changes for users who are not members of the group are ignored.
            if (!members.contains(contact))
            {
                return;
            }

            if (!MocaImpl.isSelf(fromUser))
            {
                // When another member turns history on, earlier group messages are fetched under
                // the request id "historyon" plus the group id.
                if (xstatus.equals("true"))
                {
                    String id = "historyon" + gid;
                    MocaMessages.getGroupIm(id, gid);
                }
            }

            // The listener receives "on" for enabled history and an empty string for anything
            // else.
            listener.onReceivedGroupHistory(xstatus.equals("true") ? "on" : "", contact, gid);
            return;
        }

        tmp = inlineAttributes.get("exitfromgroup");
        if (tmp != null)
        {
            String gid =  contentAttributes.get("groupid");
            String from =   contentAttributes.get("contactusername");

            // An exit by this user is handled by handleExitedGroup. An exit by another member
            // removes them and posts an info message only if they were a member.
            if (MocaImpl.isSelf(from))
            {
                // "Me"
                handleExitedGroup(gid, true, when);
                return;
            }

            List<String> members = GroupMemberTable.getInstance().getRemoteUsernames(gid);
            if (members.contains(from))
            {
                GroupMemberTable.getInstance().deleteMember(gid, from);
                listener.onContactDeletedFromGroup(true, gid, from);

                final String name = ContactDatabase.getInstance().getDisplayName(from);
                MOCA_IM im = createUiInfoMessage(null, gid, "<b>" + htmlText(name) + "</b> have exited from this conversation", when);
                listener.onReceivedGroupIM(gid, im.imId, im);
            }

            return;
        }

        tmp = inlineAttributes.get("userstatus");
        if (tmp != null)
        {
            String xstatus = TritonUtil.lowerCaseOrEmpty(contentAttributes.get("status"));
            String username = contentAttributes.get("contactusername");

            if (MocaImpl.isSelf(username))
            {
                // this is me
                boolean allDevices = TritonUtil.parseBool(contentAttributes.get("alldevice"),false);
                String udid = TritonUtil.lowerCaseOrEmpty(contentAttributes.get("udid"));

                // if logout command received from any other device (not this one)
                if (allDevices && !udid.equals(MocaImpl.account.sessionId))
                {
                    if (xstatus.equals("unregistered") && !MocaImpl.account.loggedIn)
                    {
                        // delete all the cached details
                        MocaImpl.account.setActive(false);
                        MocaImpl.account.devices.clear();
                        session.deleteAccount();

                        listener.onUserUnregistered(true, MocaImpl.account.userId);
                    }
                }

                return;
            }
            else
            {
                ContactRecord rec = ContactDatabase.getInstance().getContact(username);
                if (rec != null)
                {
                    // A duplicate "registered" event for a contact that is already registered is
                    // dropped without forwarding.
                    if (rec.registrationState == RegistrationState.Registered && xstatus.equals("registered"))
                    {
                        // do nothing if the contact registered already
                        return;
                    }

                    ContentValues values = new ContentValues();

                    if (xstatus.equals("registered"))
                    {
                        values.put(ContactDatabase.ContactColumn.IsServerContact.name(), true);
                        // registered
                        values.put(ContactDatabase.ContactColumn.State.name(), 1);
                    }
                    else if (xstatus.equals("unregistered"))
                    {
                        // remove from all the group memberships
                        for (String gid : GroupMemberTable.getInstance().getGroupIdsForUser(username))
                        {
                            if (GroupMemberTable.getInstance().deleteMember(gid, username) && username != null)
                            {
                                String contactName = htmlText(ContactDatabase.getInstance().getDisplayName(username));
                                // The info message id is built from the group, the hash of the
                                // username and the event time. This keeps it stable for a given
                                // event, for example "gid42_removed<hash>_<when>".
                                MOCA_IM im = createUiInfoMessage( "gid" + gid + "_removed" + username.hashCode() + "_" + when,  gid, "<b>" + contactName + "</b> is left", when);
                                listener.onReceivedGroupIM(im.gid, im.imId, im);
                            }
                        }

                        values.put(ContactDatabase.ContactColumn.IsServerContact.name(), false);
                        // not registered
                        values.put(ContactDatabase.ContactColumn.State.name(), 0);
                    }


                    // Statuses other than "registered" and "unregistered" still reach this update,
                    // with no values to write. The event is then forwarded unchanged.
                    ContactDatabase.getInstance().updateContact(values, username);
                }


                // forward this event as it is
                listener.onReceivedUserStatus(username, xstatus);
            }

            return;
        }

        // Anything that is not a user deletion, enable or disable ends here. Only voicemail
        // changes with new, update or delete produce a callback, and all other notifications are
        // ignored.
        if (inlineAttributes.get("deleteduser") == null && inlineAttributes.get("enableduser") == null
                && inlineAttributes.get("disableduser") == null)
        {
            if (inlineAttributes.get("voicemail") != null && (contentAttributes.containsKey("new")
                    || contentAttributes.containsKey("update") || contentAttributes.containsKey("delete")))
            {
                // forward the event to GUI
                listener.onServerNotify("voicemail", "inboxupdate", "new");
            }

            return;
        }

        String userStatus = "";
        // The status is taken from the content keys, while the routing above used the inline keys.
        // If none match, the status stays empty.
        if (contentAttributes.containsKey("deleteduser"))
        {
            userStatus = "deleted";
        }

        // Enabled or disabled overrides deleted when both are present.
        if (contentAttributes.containsKey("enableduser"))
        {
            userStatus = "enabled";
        }
        else if (contentAttributes.containsKey("disableduser"))
        {
            userStatus = "disabled";
        }

        String username1 = contentAttributes.get("username");

        // own account deleted
        if (MocaImpl.isSelf(username1) && userStatus.equals("deleted"))
        {
            // The account is wiped only when the session is not logged in.
            if (!MocaImpl.account.loggedIn)
            {
                // delete all the cached details
                MocaImpl.account.setActive(false);
                MocaImpl.account.devices.clear();
                session.deleteAccount();

                listener.onUserUnregistered(true, MocaImpl.account.userId);
            }

            return;
        }

        ContactRecord contact =  ContactDatabase.getInstance().getContact(username1);
        if (contact != null)
        {
            ContentValues cv = new ContentValues();

            switch (userStatus)
            {
                case "deleted":
                    // remove the deleted contact from all its groups
                    for (String gid : GroupMemberTable.getInstance().getGroupIdsForUser(username1))
                    {
                        if (GroupMemberTable.getInstance().deleteMember(gid, username1) && username1 != null)
                        {
                            String contactName = htmlText(ContactDatabase.getInstance().getDisplayName(username1));
                            MOCA_IM im = createUiInfoMessage("gid" + gid + "_removed" + username1.hashCode() + "_" + when, gid, "<b>" + contactName + "</b> is left", when);
                            listener.onReceivedGroupIM(im.gid, im.imId, im);
                        }
                    }

                    cv.put(ContactDatabase.ContactColumn.Deleted.name(), true);
                    cv.put(ContactDatabase.ContactColumn.IsServerContact.name(), false);
                    // not registered
                    cv.put(ContactDatabase.ContactColumn.State.name(), 0);
                    break;

                case "enabled":
                    cv.put(ContactDatabase.ContactColumn.IsServerContact.name(), true);
                    // registered
                    cv.put(ContactDatabase.ContactColumn.State.name(), 1);
                    cv.put(ContactDatabase.ContactColumn.Disabled.name(), false);
                    break;

                case "disabled":
                    cv.put(ContactDatabase.ContactColumn.IsServerContact.name(), true);
                    // registered
                    cv.put(ContactDatabase.ContactColumn.State.name(), 1);
                    cv.put(ContactDatabase.ContactColumn.Disabled.name(), true);
                    break;
            }


            ContactDatabase.getInstance().updateContact(cv, username1);
        }

        // Contacts unknown locally still have their status forwarded, possibly as an empty string.
        listener.onReceivedUserStatus(username1, userStatus);
    }

    private static String htmlText(String text)
    {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Stores one incoming IM along with any file record it carries. Any exception drops the
     * message without reporting it. Ignored ids, and deleted, recalled or empty messages without
     * file info, are never stored.
     */
    private void saveIm(MocaCommon.ServerCommand command, boolean isUpdate, String from, MOCA_IM im, String tag, boolean notify) {
        try {
            if (ignoredKeys.contains(im.imId))
                return;
            if ((im.mark4Delete || im.recalled() || TextUtils.isEmpty(im.message)) && im.fileInfo == null)
                return;
            MocaMessageUtils.ImMessage record = new MocaMessageUtils.ImMessage(im);
            MOCA_IM_TYPE recordType = record.type;
            // Text-like messages are flagged and compressed before insertion. File and share
            // messages instead store the encoded file name as their text.
            if (recordType != MOCA_IM_TYPE.File && recordType != MOCA_IM_TYPE.DocShare) {
                im.isCompressed = true;
                MocaMessageUtils.prepareMessage(logTag + "=>" + command, true, record);
            }
            else {
                MOCA_FILE_INFO fileInfo = im.fileInfo;
                if (fileInfo == null)
                    return;
                MediaItem item = new MediaItem("temp", fileInfo.name);
                if (im.type == MOCA_IM_TYPE.DocShare)
                    item.setDocShareUrl(SdkFileUtils.getFileExtension(im.fileInfo.name));
                item.detectType();
                record.message = TritonUtil.base64EncodeText(im.fileInfo.name, true);
                if (im.type == MOCA_IM_TYPE.DocShare)
                    record.type = MOCA_IM_TYPE.DocShare;
                else
                    record.type = item.getImType();

                MocaMessageUtils.ShareRecord file = new MocaMessageUtils.ShareRecord();
                file.fileId = im.imId;
                file.displayName = file.remoteUser = im.mobileno;
                file.groupId = im.gid;
                file.url = TritonUtil.base64DecodeString(im.message);
                file.fileName = im.fileInfo.name;
                file.size = -1L;
                file.shareType = item.getMediaType();
                file.transferState = MocaCommon.TransferState.Alert;
                file.time = im.time;
                file.ttl = im.ttl;
                file.slideCount = -1;
                file.isUpload = false;
                // The stored file name is the message id plus the original extension. For example,
                // id "abc" and file "report.pdf" give "abc.pdf".
                String storedName = file.fileId + "." + SdkFileUtils.getFileExtension(im.fileInfo.name);
                // A name holding a path separator, or equal to "." or "..", would make the joined
                // path point outside the storage directory, so the message is dropped without
                // being stored.
                if (!isPlainFileName(storedName))
                    return;
                // The existence check below and the delete in handleRecalledIm both read this path.
                file.filePath = TritonUtil.getImTypeValue(record.type) + storedName;
                if (SdkFileUtils.isReadableFile(file.filePath)) {
                    // already downloaded
                    file.size = new File(file.filePath).length();
                    file.transferState = MocaCommon.TransferState.Complete;
                }
                if (TextUtils.isEmpty(file.ttl) && record.type == MOCA_IM_TYPE.DocShare) {
                    long ttl;
                    // shares older than six hours get a shorter lifetime
                    if (System.currentTimeMillis() - im.time > 21600000L)
                        ttl = 600000L;
                    else
                        ttl = 7200000L;
                    file.ttl = "" + ttl;
                    // For share records, startTime carries the expiry instant, not a start time.
                    file.expireAt = im.time + ttl;
                    record.ttl = "" + ttl;
                    record.expireAt = im.time + ttl;
                }
                FileRecordStore.getInstance().insert(file);
            }
            MessageDao.getInstance().insertRecord(isUpdate, record, notify);
        } catch (Exception e) {
            // malformed messages are skipped
        }
    }

    /**
     * True when the name has no separator of either kind and is not a dot directory name, so
     * appending it to a directory stays inside that directory.
     */
    private static boolean isPlainFileName(String name) {
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf(File.separatorChar) < 0
                && !name.equals(".") && !name.equals("..");
    }

    public static void dispatchFcmInfo(MocaImplCB impl, int inAppEvent, MocaCommon.ServerCommand command, String incomingTag, MOCA_FCM_INFO fcmInfo) {
        impl.handleEvent(inAppEvent, command, incomingTag, fcmInfo);
    }

    public static void dispatchStatusUpdate(MocaImplCB dispatcher, String sessionId, String mobile) {
        dispatcher.scheduleAutoDelete(sessionId, mobile);
    }

    private void updateProfile(String presence, String statusMessage) {
        presence = TritonUtil.base64DecodeString(presence);
        statusMessage = TritonUtil.base64DecodeString(statusMessage);

        ContentValues values = new ContentValues();
        // The stored presence is compared as a string with the decoded value, so an unchanged
        // presence writes nothing.
        if (!TextUtils.isEmpty(presence) && TritonUtil.isNotEqual("" + MocaImpl.account.presence, presence)) {
            MocaImpl.account.presence = MOCA_USER_PRESENCE.getPresence(presence, MocaImpl.account.presence);
            values.put(ContactsTable.ContactColumn.Presence.name(), "" + MocaImpl.account.presence);
        }
        if (!TextUtils.isEmpty(statusMessage) && TritonUtil.isNotEqual(MocaImpl.account.statusMessage, statusMessage)) {
            MocaImpl.account.statusMessage = statusMessage;
            values.put(ContactsTable.ContactColumn.StatusMsg.name(), MocaImpl.account.statusMessage);
        }
        // The update runs and the listener fires even when values is empty, meaning nothing
        // changed.
        ContactsTable.getInstance().updateContact(values, MocaImpl.account.getUserId());
        listener.onProfileInfoChanged(MocaImpl.account.email, MocaImpl.account.presence, MocaImpl.account.statusMessage);
    }

    private void updateGroupMemberRoles(String gid, String adminId, List<String> members, boolean isAdmin, long time) {
        MOCA_GROUP_ROLE role;
        int value;

        if (members.size() == 0)
            return;
        List<String> localMembers = GroupMemberTable.getInstance().getRemoteUsernames(gid);
        for (String s : members) {
            // The admin id always gets owner (0), even when isAdmin is set. Other members get
            // moderator (1) when isAdmin is set and participant (2) otherwise.
            if (s.equals(adminId)) {
                role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER;
                value = 0;
            }
            else if (isAdmin) {
                role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR;
                value = 1;
            }
            else {
                role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
                value = 2;
            }
            if (!localMembers.contains(s)) {
                // ADD
                MocaMessageUtils.GroupRecord group = new MocaMessageUtils.GroupRecord();
                group.groupId = gid;
                group.groupName = s;
                group.role = value;
                GroupMemberTable.getInstance().insertMember(group);
                // Adding the name to the local list keeps a name repeated in members from being
                // inserted twice; the repeat is handled as an update instead.
                localMembers.add(s);
            }
            else {
                // UPDATE
                MocaMessageUtils.GroupRecord group = GroupMemberTable.getInstance().getMember(gid, s);
                // The row is updated only when the role actually changes.
                if (group != null && group.role != value) {
                    ContentValues values = new ContentValues();
                    values.put(GroupMemberTable.MemberColumn.Role.name(), value);
                    GroupMemberTable.getInstance().updateMember(values, gid, s);
                    notifyModeratorChange(false, gid, s, value, time);
                }
            }
        }
    }

    private void handleRecalledIm(String gid, String imId, boolean isGrpMsg) {
        if (TextUtils.isEmpty(imId))
            return;

        // A non-group recall deletes nothing locally and reports an empty group id, the gid
        // argument as the mobile, and "false".
        String groupId = "", deleted = "false", mobile = gid;
        if (isGrpMsg) {
            MocaMessageUtils.ImMessage im = MessageDao.getInstance().findByImId(imId);
            if (im == null || im.isMarkedDeleted)
                return;
            if (im.isMediaType()) {
                MocaMessageUtils.ShareRecord file = FileRecordStore.getInstance().getById(imId);
                if (file != null) {
                    // The local file is deleted only for a non-share record that is disabled or
                    // whose name contains the id. The file record itself is always removed.
                    if ((!file.isUpload || file.fileName.contains(imId)) && !file.isDocShare())
                        SdkFileUtils.deleteFile(file.filePath);
                    FileRecordStore.getInstance().deleteById(imId);
                }
            }
            MessageDao.getInstance().updateDeleted(imId, true);
            groupId = im.gid;
            mobile = im.mobileno;
            deleted = "true";
        }
        listener.onReceivedRecallIM(groupId, mobile, imId, deleted);
    }

    private void handleLatestVersion(String versionName, HashMap<String, String> scb) {
        String versionCode = scb.get("latestversioncode");
        // The versionName argument is ignored and replaced by the server value.
        versionName = scb.get("latestversionname");
        String status = TritonUtil.nonEmptyOrEmpty(scb.get("code"));
        String type = TritonUtil.nonEmptyOrEmpty(scb.get("versiontype"));
        String message = TritonUtil.base64DecodeString(scb.get("message"));

        // forceUpdate is recomputed on every call, so any code other than "3003" clears it.
        MocaImpl.networkState.forceUpdate = status.equals("3003");
        listener.onLatestClientInfo(versionCode, versionName, type, status, message);
    }

    private void handleDeletedGroup(String gid, boolean deleted) {
        if (deleted) {
            MessageDao.getInstance().deleteByGroupId(gid);
            if (GroupMemberTable.getInstance().getRemoteUsernames(gid).size() != 0)
                GroupMemberTable.getInstance().deleteGroup(gid);
            GroupStore.getInstance().deleteByGid(gid);
            SdkFileUtils.deleteFile(SdkFileUtils.buildGroupPicPath(gid, true));
        }
        // The last listener argument is true when the group row still exists after the deletion.
        boolean removed = GroupStore.getInstance().findByGid(gid) == null;
        listener.onDeletedGroup(deleted, gid, null, !removed);
    }

    private void handleExitedGroup(String gid, boolean isGroupRemoved, long startTime) {
        MOCA_IM im = null;
        String message = "You have exited from this conversation";

        if (isGroupRemoved) {
            String userId = MocaImpl.account.getUserId();
            MocaMessageUtils.GroupRecord m_users = GroupMemberTable.getInstance().getMember(gid, userId);
            // If the user is not a stored member, the method returns without any callback.
            if (m_users == null)
                return;
            GroupMemberTable.getInstance().deleteMember(gid, MocaImpl.account.getUserId());
        }
        listener.onExitedFromGroup(isGroupRemoved, gid, null);
        if (isGroupRemoved) {
            im = createUiInfoMessage(null, gid, message, startTime);
            listener.onReceivedGroupIM(im.gid, im.imId, im);

            // The group is only marked deleted here, so findByGid may still find it. The
            // listener's last argument then reports that it remains.
            GroupStore.getInstance().setDeleted(gid, true);
            boolean success = GroupStore.getInstance().findByGid(gid) == null;
            listener.onDeletedGroup(isGroupRemoved, gid, null, !success);
            MocaMessages.removeGroupRelay(gid, "exitgroup");
        }
    }

    private void scheduleCallTimeout(String key, boolean isGroupCall, MOCA_FCM_INFO fcmInfo) {
        CallTimeoutTask task = callTimeouts.get(key);
        if (task == null) {
            task = new CallTimeoutTask(key, isGroupCall);
            callTimeouts.put(key, task);
            if (fcmInfo != null && fcmInfo.userActionStatus != null && fcmInfo.userActionStatus.equals("missed"))
                handler.postDelayed(task, 1L);
            else
                handler.postDelayed(task, isGroupCall ? 45000L : 20000L);
        }
    }

    private void handleFileMessage(HashMap<String, String> scb, boolean isGroup, MOCA_FCM_INFO fcmInfo, long time) {
        String groupId = "", fileId, fromUser, toUser, type, uploadUrl;
        boolean isLiveConf = false;

        if (isGroup) {
            groupId = scb.get("groupid");
            isLiveConf = scb.containsKey("isliveconf");
            if (TextUtils.isEmpty(groupId))
                return;
        }

        fromUser = scb.get("fromuser");
        toUser = scb.get("touser");
        // When both the sender and the recipient pass isSelf, the event is ignored.
        if (MocaImpl.isSelf(fromUser) && MocaImpl.isSelf(toUser))
            return;

        fileId = scb.get("fileid");
        type = scb.get("type");
        uploadUrl = scb.get("url");
        boolean isPresentationShare = scb.containsKey("presentationshare");

        MediaItem entry = SessionManager.findEntry(fileId, false);
        if (scb.containsKey("grouppicture")) {
            // The picture URL is built by appending the file id and the custompic flag directly to
            // the server URL. The group-picture path returns before any message or file record is
            // written.
            uploadUrl = uploadUrl + fileId + "&custompic=true";
            GroupStore.getInstance().updatePicUrl(groupId, uploadUrl);
            MocaMessages.uploadGroupPicture(groupId, uploadUrl);
            return;
        }
        else if (entry != null && entry.customPicture) {
            if (type != null && type.equals("download"))
                MocaMessages.setCustomPicture(new StringBuilder().append(uploadUrl).append(fileId).append("&custompic=true").toString());
            else if (MocaImpl.isSelf(toUser))
                MocaMessages.setCustomPicture(new StringBuilder().append(uploadUrl).append(fileId).append("&custompic=true").toString());
            SessionManager.removeEntry("custpic", entry.getSessionId(), entry.isThumbnail());
            return;
        }

        // A one-to-one file from a contact this user has blocked is answered by deleting the
        // message and nothing is stored. This runs only after the custom-picture cases have
        // returned.
        if (!MocaImpl.isSelf(fromUser) && TextUtils.isEmpty(groupId) && isContactBlocked(fromUser)) {
            MocaMessages.deleteIm(fileId, fromUser, "", false);
            return;
        }
        int slideCount = TritonUtil.parseInt(scb.get("slidecount"), -1);
        MocaMessageUtils.ShareRecord fileRecord = FileRecordStore.getInstance().getById(fileId);

        // Only a non-empty type other than "upload" reaches this branch, and only "download" does
        // anything in it; any other type is ignored. An empty type or "upload" goes to the else
        // branch and is treated as an upload confirmation.
        if (!TextUtils.isEmpty(type) && !"upload".equals(type)) {
            if (type != null && type.equals("download")) {
                // A record already stored under this file id means a repeated download notice, so
                // nothing is inserted or reported again.
                if (fileRecord != null)
                    return;
                String fileName = TritonUtil.base64DecodeString(scb.get("filedisplayname"));
                String shareExt = null;
                if (isPresentationShare) {
                    shareExt = SdkFileUtils.getFileExtension(fileName);
                    // A presentation share whose extension is not a document type is dropped
                    // before anything is stored.
                    if (!SdkFileUtils.isDocumentExtension(shareExt))
                        return;
                }
                String senderDisplayName = scb.get("fromdisplayname"),
                        fileSize = scb.get("filesize"), fileTTL = scb.get("ttl"),
                        desc = scb.get("msg"), target = scb.get("touser"),
                        time2 = scb.get("timestamp");

                // The time argument is replaced by the server timestamp, falling back to the
                // current clock when it cannot be parsed. The upload branch instead falls back to
                // the caller's time.
                time = TritonUtil.parseUtcTimestamp(time2, System.currentTimeMillis());
                if ((isPresentationShare || isLiveConf) && TextUtils.isEmpty(fileTTL))
                    fileTTL = "7200000";

                senderDisplayName = TritonUtil.base64DecodeString(senderDisplayName);
                MediaItem entry2 = new MediaItem("temp", fileName);
                if (isPresentationShare)
                    entry2.setDocShareUrl(shareExt);
                entry2.detectType();
                entry2.setFileSize(TritonUtil.parseLong(fileSize, -1L));
                entry2.setDuration(time);
                entry2.setCaption(fileTTL);
                long tcExpiry = TritonUtil.parseLong(fileTTL, -1L);
                MocaMessageUtils.ShareRecord file = null;

                MocaMessageUtils.ImMessage im = new MocaMessageUtils.ImMessage();
                im.imId = fileId;
                if (TextUtils.isEmpty(groupId) && MocaImpl.isSelf(fromUser))
                    im.mobileno = target;
                else
                    im.mobileno = fromUser;
                im.message = session.ftWithMsg && !TextUtils.isEmpty(desc) ? TritonUtil.base64EncodeString(TritonUtil.compressOrDecompress(false, desc)) : TritonUtil.base64EncodeString(fileName);
                im.type = entry2.getImType();
                im.gid = groupId;
                im.time = time;
                im.status = MocaImpl.isSelf(fromUser) ? MOCA_DIRECTION_STATUS.Sent : MOCA_DIRECTION_STATUS.Received;
                if (!MocaImpl.isSelf(fromUser))
                    im.localStatus = MOCA_DIRECTION_STATUS.Received;
                im.isReceived = !MocaImpl.isSelf(fromUser);
                im.ttl = fileTTL;
                // An expiry is set only for a positive ttl. A missing or unparseable ttl parses as
                // -1 and leaves expireAt unset. For example, time T with ttl "7200000" gives T +
                // 7200000.
                if (tcExpiry > 0)
                    im.expireAt = time + tcExpiry;
                MessageDao.getInstance().insertRecord(false, im, true);

                file = new MocaMessageUtils.ShareRecord();
                file.fileId = fileId;
                file.remoteUser = im.mobileno;
                file.displayName = senderDisplayName;
                file.groupId = groupId;
                file.url = uploadUrl;
                file.fileName = fileName;
                file.size = entry2.getFileSize();
                file.shareType = entry2.getMediaType();
                file.transferState = MocaImpl.isSelf(fromUser) ? MocaCommon.TransferState.Sent : MocaCommon.TransferState.Alert;
                file.time = im.time;
                file.ttl = im.ttl;
                file.expireAt = im.expireAt;
                file.slideCount = slideCount;
                file.isUpload = MocaImpl.isSelf(fromUser);
                FileRecordStore.getInstance().insert(file);

                MOCA_IM im2 = new MOCA_IM(im, true);
                im2.fileInfo = new MOCA_FILE_INFO(false, fileId);
                im2.fileInfo.name = fileName;
                im2.fileInfo.size = entry2.getFileSize();
                if (isPresentationShare)
                    im2.fileInfo.slideCount = slideCount;
                im2.isFcm = scb.containsKey("fcm");
                im2.isLiveConf = isLiveConf;
                if (isGroup)
                    listener.onFileRequestGroup(groupId, im2);
                else
                    listener.onFileRequest(fromUser, im2);
            }
        }
        else {
            time = TritonUtil.parseUtcTimestamp(scb.get("timestamp"), time);
            if (fileRecord != null) {
                ContentValues values = new ContentValues();
                // stored value of TransferStatus.Sent
                values.put(FileRecordStore.FileColumn.Status.name(), 5);
                if (isPresentationShare && fileRecord.shareType == MocaCommon.MediaType.DocShare && !TextUtils.isEmpty(uploadUrl))
                    values.put(FileRecordStore.FileColumn.Url.name(), uploadUrl);
                // A slide count is written only when none is stored yet (mode 0 or below) and the
                // server sent one. A parse failure yields -1, which is skipped.
                if (fileRecord.slideCount <= 0 && slideCount != -1)
                    values.put(FileRecordStore.FileColumn.SlideCount.name(), slideCount);
                // -1 means the time is unknown, and the stored time is kept.
                if (time != -1)
                    values.put(FileRecordStore.FileColumn.Time.name(), time);
                FileRecordStore.getInstance().update(values, fileId);
            }
            MocaMessageUtils.ImMessage im = MessageDao.getInstance().findByImId(fileId);
            if (im != null) {
                ContentValues values = new ContentValues();
                // stored value of MOCA_DIRECTION_STATUS.Sent
                values.put(MessageDao.MessageColumn.Status.name(), 3);
                if (time != -1)
                    values.put(MessageDao.MessageColumn.Time.name(), time);
                MessageDao.getInstance().update(values, fileId);
                if (isGroup)
                    listener.onSentGroupIM("success", groupId, fileId);
                else {
                    String tmp = TextUtils.isEmpty(toUser) ? im.mobileno : toUser;
                    listener.onSentIM("success", tmp, fileId);
                }
            }
            if (isPresentationShare && fileRecord != null && fileRecord.shareType == MocaCommon.MediaType.DocShare)
                session.downloadFile(fileId);
        }
    }

    private void notifyModeratorChange(boolean shouldNotify, String gid, String userId, int role, long time) {
        String message = null;
        // With shouldNotify false, no info message is produced.
        if (!shouldNotify)
            return;

        if (MocaImpl.isSelf(userId)) {
            // 1: moderator, 2: participant
            if (role == 1)
                message = "You are Moderator for this conversation now";
            else if (role == 2)
                message = "You are no longer Moderator for this conversation now";
        }
        else {
            userId = ContactDatabase.getInstance().getDisplayName(userId);
            if (role == 1)
                message = new StringBuilder().append("<b>").append(userId).append("</b> is Moderator for this conversation now").toString();
            else if (role == 2)
                message = new StringBuilder().append("<b>").append(userId).append("</b> is no longer a Moderator for this conversation").toString();
        }

        if (!TextUtils.isEmpty(message)) {
            MOCA_IM im = createUiInfoMessage(null, gid, message, time);
            listener.onReceivedGroupIM(gid, im.imId, im);
        }
    }

    private void dispatchSessionState(boolean cache, HashMap<String, String> map, MOCA_FCM_INFO fcmInfo) {
        String state = TritonUtil.lowerCaseOrEmpty(map.get("sessionstate"));
        switch (state) {
            case "lowbandwidth": {
                CallSession session = SessionManager.findSession(map.get("callid"));
                String network  = map.get("network");
                if (session != null && !session.isIncoming() && network != null) {
                    session.networkType = network;
                    // Video quality is lowered only for outgoing calls on 2g or 3g networks. The
                    // network type is stored for any reported network.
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
                String participantId = map.get("touser");
                // A timeout for a named non-member participant is rewritten so that user becomes
                // "username" and the event is reported as a party timeout. Otherwise the whole
                // conference timeout is reported, unless the user is a group member.
                if (!TextUtils.isEmpty(participantId) && !MocaImpl.isSelf(participantId)) {
                    map.remove("touser");
                    map.put("username", participantId);
                    map.put("action", "timeout");
                    handleConference(cache, "partytimeout", map, fcmInfo);
                } else if (!MocaImpl.isSelf(map.get("username"))) {
                    handleConference(cache, "timeout", map, fcmInfo);
                }
                break;
            case "exitgroup":
                if (MocaImpl.isSelf(map.get("fromuser"))) {
                    handleExitedGroup(map.get("groupid"), true, -1L);
                }
                break;
            case "removegroup":
                if (MocaImpl.isSelf(map.get("fromuser"))) {
                    String groupId = map.get("groupid");
                    session.deleteGroup2(groupId, true);
                }
                break;
            case "groupimdelete":
                String groupId = map.get("groupid");
                if (TextUtils.isEmpty(groupId)) return;

                String imId = map.get("imid");
                ImMessage im = MessageDao.getInstance().findByImId(imId);
                if (im == null) return;

                // Media messages also have their file record removed before the message is marked.
                if (im.isMediaType()) {
                    FileRecordStore.getInstance().deleteById(imId);
                }
                MessageDao.getInstance().updateDeleted(imId, false);

                listener.onReceivedGroupDeleteIM(cache, groupId, imId);
                break;
            case "presentationcontrol":
                String callId = map.get("callid");
                String userId = map.get("fromuser");
                ShareRecord record = FileRecordStore.getInstance().getById(callId);
                if (record == null) break;

                String slideNumber;
                String presenterId;
                String grantControl;
                String revokeControl;

                if (!TextUtils.isEmpty((slideNumber = map.get("movetoslide")))) {
                    int slide = TritonUtil.parseInt(slideNumber, -1);
                    // Only positive slide numbers are stored and announced. A value that fails to
                    // parse becomes -1 and is dropped.
                    if (slide > 0) {
                        pendingSlides.put(callId, slideNumber);
                        listener.onPresentationMoveToSlide(record.remoteUser, record.groupId, callId, slide);
                    }
                }

                // The presenter for each call is remembered so that later joiners can be told who
                // is presenting and which slide is current.
                if (map.containsKey("presenter")
                        && !TextUtils.isEmpty(presenterId = map.get("presenter"))) {
                    presenters.put(callId, presenterId);
                    listener.onPresenterNotify(record.remoteUser, record.groupId, callId, presenterId);
                }

                grantControl = TritonUtil.lowerCaseOrEmpty(map.get("grantcontrol"));
                // Only one control action is handled per message, in this order of priority:
                // grantcontrol, then revokecontrol, then end or join. Requests whose sender is a
                // group member, or has no id, are not forwarded.
                switch (grantControl) {
                    case "request":
                    case "accept":
                    case "reject":
                        if (MocaImpl.isSelf(userId) || TextUtils.isEmpty(userId)) {
                            break;
                        }
                        listener.onPresentationGrantControl(record.remoteUser, record.groupId, callId, userId, grantControl);
                        break;
                    default:
                        revokeControl = TritonUtil.lowerCaseOrEmpty(map.get("revokecontrol"));
                        switch (revokeControl) {
                            case "request":
                            case "accept":
                            case "reject":
                                if (MocaImpl.isSelf(userId) || TextUtils.isEmpty(userId)) {
                                    break;
                                }
                                listener.onPresentationRevokeControl(record.remoteUser, record.groupId, callId, userId, revokeControl);
                                break;
                            default:
                                String status;
                                if (!TextUtils.isEmpty(status = TritonUtil.lowerCaseOrEmpty(map.get("end")))) {
                                    listener.onPresentationStatus(record.remoteUser, record.groupId, callId, userId, status);
                                } else if (map.containsKey("join")) {
                                    listener.onPresentationStatus(record.remoteUser, record.groupId, callId, userId, "join");
                                    presenterId = presenters.get(callId);
                                    if (!MocaImpl.isSelf(userId) && !TextUtils.isEmpty(presenterId)) {
                                        // A joiner who is not a group member gets the current
                                        // presenter and slide, sent as "user||presenter||slide".
                                        // If no slide has been stored, it defaults to 1.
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
                if (TextUtils.isEmpty(userId)) userId = map.get("frommobile");
                String message = map.get("payload");
                listener.onReceivedUiFeatureMsg(cache, featureId, userId, message);
                break;
        }
    }

    public static boolean isContactBlockedFor(MocaImplCB instance, String userId) {
        return instance.isContactBlocked(userId);
    }

    private boolean isContactBlocked(String userId) {
        boolean online = false;
        if (!TextUtils.isEmpty(userId) && !MocaImpl.isSelf(userId)) {
            ContactRecord contact = ContactDatabase.getInstance().getContact(userId);
            // True only for a contact other than this user whose record has isBlocked set.
            if (contact != null && contact.isBlocked) {
                online = true;
            }
        }
        return online;
    }

    private boolean dispatchServerNotify(String key, MocaCommon.ServerCommand command, HashMap<String, String> map) {
        switch (command) {
            case SERVER_LIVE_NOTIFY_DISABLED_USER:
            case SERVER_LIVE_NOTIFY_ENABLED_USER:
            case SERVER_LIVE_NOTIFY_DELETE_USER:
                // The command type is written into both the original map and the extra map before
                // both are passed on.
                map.put(command.getType(), "true");
                HashMap<String, String> extra = new HashMap<>();
                extra.put(command.getType(), "true");
                extra.put("username", map.get("username"));
                handleServerNotification(command, key, map, extra, null);
                break;
            case SERVER_LIVE_NOTIFY_ADDED_USER:
                MOCA_CONTACT contact = MOCA_CONTACT.fromMap(map);
                listener.onContact(contact, "added");
                break;
            case SERVER_LIVE_NOTIFY_ATTACH_EXTENSION:
                String extension = map.get("extension");
                listener.onServerNotify("extension", "attach", extension);
                break;
            case SERVER_LIVE_NOTIFY_DETACH_EXTENSION:
                listener.onServerNotify("extension", "detach", "");
                break;
            case SERVER_LIVE_NOTIFY_ATTACH_DID:
                String did = map.get("did");
                listener.onServerNotify("did", "attach", did);
                break;
            case SERVER_LIVE_NOTIFY_DETACH_DID:
                listener.onServerNotify("did", "detach", "");
                break;
            case SERVER_LIVE_NOTIFY_VOICEMAIL_ENABLED:
                listener.onServerNotify("voicemail", "enabled", "");
                break;
            case SERVER_LIVE_NOTIFY_VOICEMAIL_DISABLED:
                listener.onServerNotify("voicemail", "disabled", "");
                break;
            case SERVER_LIVE_NOTIFY_RECORDING_ENABLED:
                listener.onServerNotify("recording", "enabled", "");
                break;
            case SERVER_LIVE_NOTIFY_RECORDING_DISABLED:
                listener.onServerNotify("recording", "disabled", "");
                break;
            case SERVER_LIVE_NOTIFY_LOCATION_ENABLED:
                listener.onServerNotify("location", "enabled", "");
                break;
            case SERVER_LIVE_NOTIFY_LOCATION_DISABLED:
                listener.onServerNotify("location", "disabled", "");
                break;
            case SERVER_LIVE_NOTIFY_SPECIAL_DIALIN_ADDED:
                MocaSettings.SpecialDialPlan plan = MocaSettings.SpecialDialPlan.parse(map);
                listener.onSpecialDialPlan("added", plan);
                break;
            case SERVER_LIVE_NOTIFY_SPECIAL_DIALIN_DELETED:
                plan = MocaSettings.SpecialDialPlan.parse(map);
                listener.onSpecialDialPlan("deleted", plan);
                break;
            // Returns false for commands not handled here, so the caller can route them elsewhere.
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

    private boolean updatePicture(boolean cache, HashMap<String, String> map) {
        // When cache is true, this is a group picture keyed by "groupid". Otherwise it is a
        // contact picture or the user's own picture, keyed by contactusername or else username.
        if (cache) {
            String groupId = map.get("groupid");
            if (TextUtils.isEmpty(groupId)) return false;

            String picData = TritonUtil.base64DecodeString(map.get("picdata"));
            if (TextUtils.isEmpty(picData)) return false;

            // This rewrites picture URLs that use the base URL with "rest/" or "rest2/" so they
            // use restBaseUrl instead. It is skipped when picData already contains restBaseUrl, so
            // a URL is never rewritten twice.
            if (MocaImpl.account.enabled && !picData.contains(MocaImpl.account.restBaseUrl)) {
                picData = picData.replace(new StringBuilder().append(MocaImpl.account.baseUrl).append("rest/").toString(),
                        MocaImpl.account.restBaseUrl)
                        .replace(new StringBuilder().append(MocaImpl.account.baseUrl).append("rest2/").toString(),
                                MocaImpl.account.restBaseUrl);
            }

            // The transfer id is taken from the text between "filename=" and "&custompic". When
            // that is absent, the id becomes an encoded "cp"+id plus the current time, so each
            // download gets a distinct session id.
            String uniqueId = TritonUtil.substringBetween(picData, "filename=",
                    "&custompic");

            // If the new URL cannot be stored, nothing is downloaded.
            if (!GroupStore.getInstance().updatePicUrl(groupId, picData)) {
                return false;
            }

            if (TextUtils.isEmpty(uniqueId)) {
                uniqueId = TritonUtil.base64EncodeText("cp" + groupId, true) + System.currentTimeMillis();
            }

            String imagePath = SdkFileUtils.buildGroupPicPath(groupId, false);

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

            // The transfer handler is started before enqueueing. The entry is registered only when
            // enqueue accepts the item.
            startFtHandler();

            if (FileTransferManager.enqueue(mediaItem)) {
                SessionManager.putEntry(mediaItem);
                return true;
            } else {
                return false;
            }
        }

        String userName = map.get("contactusername");
        if (TextUtils.isEmpty(userName)) {
            userName = map.get("username");
        }
        if (TextUtils.isEmpty(userName)) return false;
        MOCA_CONTACT contact = session.findContact(false, userName);
        // Pictures from blocked contacts, contacts that block this user, or disabled contacts are
        // ignored.
        if (contact != null && (contact.iAmBlocked || contact.isBlocked ||
                contact.isDisabled)) return false;

        String picData = TritonUtil.base64DecodeString(map.get("picdata"));
        // An empty payload means the picture was removed. The local file is deleted and listeners
        // get a null or cleared path, and this counts as handled.
        if (TextUtils.isEmpty(picData)) {
            if (MocaImpl.isSelf(userName)) {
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
        if (MocaImpl.isSelf(userName)) {
            UserRecord ownRecord = ContactsTable.getInstance().getContact(MocaImpl.account.getUserId());
            if (ownRecord != null) MocaImpl.account.serverUrl = ownRecord.picture;
            // If the stored own picture is already a readable local file, listeners are told about
            // it and no download starts.
            if (SdkFileUtils.isReadableFile(MocaImpl.account.serverUrl)) {
                listener.onProfilePictureChanged(true, MocaImpl.account.serverUrl);
                return true;
            }

            if (TextUtils.isEmpty(uniqueId)) {
                uniqueId = TritonUtil.base64EncodeText("cp" + userName, true) + System.currentTimeMillis();
            }
            imagePath = SdkFileUtils.buildCustomPicsPath(false);
        } else {
            // The contact's download path must be recorded before the transfer is queued. If that
            // fails, the method returns false and nothing is queued.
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

    private void resetGuestSession() {
        // This takes effect only when guest mode is off and notifications are on. It disables
        // notifications and the account, and clears all contact presence.
        if (!MocaImpl.account.guestSettings.isOn && MocaImpl.account.notificationsEnabled) {
            MocaImpl.account.notificationsEnabled = false;
            MocaImpl.account.enabled = false;

            ContactDatabase.getInstance().resetPresence();
        }
    }

    private void onConnectionFailure(String errorDesc) {
        MocaImpl.account.enabled = false;
        MocaImpl.networkState.disconnected = true;
        // The SDK-connected(false) callback fires only if the network state is not currently
        // connected.
        if (!MocaImpl.networkState.connected) {
            listener.onSDKConnected(false, session.getLoginUsers());
        }

        listener.onNetworkStatus(false, errorDesc);
        listener.onErrorOccurred("connection",
                -1, "failure : " + errorDesc);
    }

    private void onCallEnded(String callId, String reason) {
        // The incoming-call timeout is removed first so it cannot fire for a call that has already
        // ended.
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

    private void onRestLogin(String username, HashMap<String, String> pData) {
        MocaImpl.account.configureUrls(pData);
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
        // Both muted and busy take the isrecording flag, which defaults to false.
        MocaImpl.account.muted = MocaImpl.account.busy =
                TritonUtil.parseBool(pData.get("isrecording"), false);

        MocaImpl.state = MOCA_STATE.MOCA_STATE_ACTIVATED;
        MocaImpl.sdkInterface.Register(MocaImpl.account.sessionId,
                TritonUtil.base64EncodeString(MocaImpl.account.email),
                MocaImpl.account.getUserId(), "", MocaImpl.account.nickname);

        session.onLoggedIn(true);

        // The account is flagged enabled and the success callback fires only after registration
        // and the auth token are in place.
        RequestBuilder.setAuthToken(pData.get("ctoken"));

        MocaImpl.account.enabled = true;
        listener.onRestStatus(true, "success");
    }

    public static Handler getHandler(MocaImplCB instance) {
        return instance.handler;
    }

    private void scheduleAutoDelete(final String reference, final String groupId) {
        long expireInMs;
        if (TextUtils.isEmpty(groupId)) {
            ImMessage message = MessageDao.getInstance().findByImId(reference);
            if (message == null) return;

            // A ttl that is missing or fails to parse becomes -1, and no delete is scheduled. The
            // same holds for 0 or any negative value.
            expireInMs = TritonUtil.parseLong(message.ttl, -1L);
            if (expireInMs > 0) {
                // An expiry time is stored only the first time. When this is called again for the
                // same message, the original deadline in the database stays as it is.
                if (message.expireAt < 1) {
                    message.expireAt = System.currentTimeMillis() + expireInMs;
                    ContentValues values = new ContentValues();
                    values.put(MessageDao.MessageColumn.ExpireAt.name(),
                            message.expireAt);
                    MessageDao.getInstance().update(values, reference);
                }
                // The extra 1000 ms makes the delete run just after the stored expiry time, not
                // before it. For example, a ttl of 5000 fires about 6000 ms from now. The delay
                // always counts from now, even when an earlier expireAt was already stored.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doAutoDelete(true, reference, null);
                    }
                }, expireInMs + 1000);
            }
        } else {
            ShareRecord record = FileRecordStore.getInstance().getById(reference);
            if (record == null) return;

            // For group items the record's tag field holds the time to live in milliseconds. The
            // same rule applies: only a positive value schedules a delete.
            expireInMs = TritonUtil.parseLong(record.ttl, -1L);
            if (expireInMs > 0) {
                // The expiry is kept in the record's startTime field and persisted to the ExpireAt
                // column. It is written only while it is still unset.
                if (record.expireAt < 1) {
                    record.expireAt = System.currentTimeMillis() + expireInMs;
                    ContentValues values = new ContentValues();
                    values.put(FileRecordStore.FileColumn.ExpireAt.name(),
                            record.expireAt);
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

    @Override
    public synchronized void Callback(String event) {
        // The counter goes up before the empty check, so empty events still use an id. The ids
        // given to dispatched tasks can therefore have gaps.
        fcmCounter++;
        if (TextUtils.isEmpty(event)) return;

        // Parsing and dispatch run later on the handler's thread, not inside this synchronized
        // callback. Events are handled in the order they were posted.
        MessageDispatchTask task = new MessageDispatchTask(fcmCounter, event, null);
        handler.post(task);
    }

    public void handleSyncResponse(int callId, MocaCommon.ServerCommand command, boolean status, String message, HashMap<String, String> data)
    {
        // The progress id joins the command type and call id, e.g. type "ims" with call 7 gives
        // "ims_7".
        final String progressId = command.getType() + "_" + callId;
        String reqId;

        switch (command) {
            case UI_NOTIFY: {
                String httpType = data.get("httptype");

                // Only an "initcompleted" httptype reports progress and starts the presence and
                // picture requests; any other value just schedules the deferred step with false.
                if ("initcompleted".equals(httpType)) {
                    this.session.scheduleDeferred(true, 500);
                    this.listener.onProgressStatus(progressId, "initcompleted", 0, 0, true);

                    // With the cached key off, presence is fetched over REST and both user and
                    // group pictures are refreshed; otherwise only the user picture is refreshed.
                    if (!MocaImpl.account.guestSettings.isOn) {
                        ConferenceInfo phoneRequest = RequestBuilder.buildRequest(RequestType.GET_CONTACTS_PRESENCE_REST);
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

                // A non-empty compressed field replaces the incoming message with the decompressed
                // text wrapped in <ims> so the same parser handles both forms.
                if ((compressed != null) && (compressed.length() != 0)) {
                    long t1 = System.currentTimeMillis();
                    int ss = compressed.length();
                    String decompressed = TritonUtil.decompressText(compressed);
                    String newMessage = "<ims>" + decompressed + "</ims>";
                    message = newMessage;
                }
                HashMap<String, List<MOCA_IM>> ims = MocaXmlParser.parseIms(command, message, null);
                // A "fullsync" action, compared case-insensitively, switches on pruning of local
                // records before merging.
                boolean isOldIms = TritonUtil.lowerCaseOrEmpty(requestId).equals("fullsync");

                Set<String> keys = ims.keySet();
                for (String key : keys) {
                    List<MOCA_IM> imList = ims.get(key);
                    if (imList != null) {
                        imList.size();
                    }
                }
                for (String sessionId : keys) {
                    List<MOCA_IM> imList = ims.get(sessionId);

                    if (imList == null) {
                        continue;
                    }
                    int size = imList.size();

                    if (size == 0) {
                        continue;
                    }
                    List<String> imIds = new ArrayList<String>();
                    for (MOCA_IM im : imList) {
                        if (sessionId.equals(im.sessionId())) {
                            imIds.add(im.imId);
                        }
                    }

                    // Cached records are loaded only for ids that belong to this session, so
                    // messages whose sessionId differs from the key never match a cache entry.
                    List<MocaMessageUtils.ImMessage> cachedIms = MessageDao.getInstance().loadByIds("all", imIds.toArray(new String[0]));

                    if (isOldIms) {
                        List<String> deleteImIds = new ArrayList<String>();
                        List<String> deleteSessionIds = new ArrayList<String>();

                        // The first character of the session key is dropped to get the contact
                        // number, as in the progress and contact update calls; an empty key would
                        // throw here.
                        List<MocaMessageUtils.ImMessage> localIms = MessageDao.getInstance().loadByContact(sessionId.substring(1), -1);

                        // On full sync, cached records with no matching local copy by imId are
                        // marked for deletion; a null local list deletes them all.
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

                        // The session itself is deleted only when more records are to be removed
                        // than ids were fetched.
                        if (imIds.size() < deleteImIds.size()) {
                            deleteSessionIds.add(sessionId);
                        }
                        MessageDao.getInstance().deleteByIds(deleteImIds, null, null, deleteSessionIds);
                    }

                    int cachedCount = cachedIms.size();
                    int fetchCount = imList.size();

                    // Batches larger than 10 messages switch the database key for "im" before
                    // writing and set the database name back afterwards.
                    if (fetchCount > 10) {
                        CallRegistry.setDatabaseKey("im");
                    }
                    // chunkCount starts at the fetched total and drops by one per cached update,
                    // so it ends as the number of newly processed messages sent in the contact
                    // update.
                    int chunkCount = fetchCount;

                    for (int i = 0; i < fetchCount; i++) {
                        // Progress is sent for items 1, 251, 501 and so on, reported one-based as
                        // i + 1.
                        if (i % 250 == 1) {
                            this.listener.onProgressStatus(progressId, "ims_" + sessionId.substring(1), i + 1, fetchCount, false);
                        }
                        MOCA_IM im = imList.get(i);

                        if (TextUtils.isEmpty(im.imId)) {
                            continue;
                        }
                        MocaMessageUtils.ImMessage cachedIm = null;

                        if (cachedCount > 0) {
                            for (int j = 0; j < cachedIms.size(); j++) {
                                MocaMessageUtils.ImMessage l = cachedIms.get(j);

                                if (l.imId.equals(im.imId)) {
                                    cachedIm = l;
                                    break;
                                }
                            }
                        }

                        if (cachedIm == null) {
                            boolean alwaysSaveHistory = true;
                            saveIm(command, alwaysSaveHistory, sessionId, im, i + "/" + fetchCount, false);
                        }
                        else {
                            if (cachedIm.isReceived) {
                                MOCA_DIRECTION_STATUS status2 = cachedIm.localStatus;

                                // A read state kept locally for a received message survives the
                                // merge; the outgoing status shows Read only when the account does
                                // not hide read receipts.
                                if (status2 == MOCA_DIRECTION_STATUS.Read) {
                                    im.localStatus = MOCA_DIRECTION_STATUS.Read;
                                    if (!MocaImpl.account.hideReadStatus) {
                                        im.status = MOCA_DIRECTION_STATUS.Read;
                                    }
                                }
                            }
                            MocaMessageUtils.prepareMessage(logTag + "=>GET_IMS", true, im);

                            ContentValues values = cachedIm.diffContentValues(im);
                            MessageDao.getInstance().updateRecord(values, im.imId, false);
                            chunkCount--;
                        }
                    }

                    if (fetchCount > 10) {
                        CallRegistry.setDatabaseName("im");
                    }
                    MessageDao.getInstance().sendContactUpdate(chunkCount, sessionId.substring(1), null);
                    this.listener.onProgressStatus(progressId, "ims_" + sessionId.substring(1), fetchCount, fetchCount, true);
                }

                this.session.scheduleDeferred(false, 5000);
                break;
            }
            case GROUP_IMS: {
                // Without a group id the parse and the deferred schedule below are skipped
                // entirely.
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

                HashMap<String, List<MOCA_IM>> ims = MocaXmlParser.parseIms(command, message, reqId);

                for (String key : ims.keySet()) {
                    List<MOCA_IM> imList = ims.get(key);

                    if (imList == null) {
                        continue;
                    }

                    int fetchCount = imList.size();
                    ListSorters.sortMessagesByTime(imList);

                    List<MocaMessageUtils.ImMessage> cachedIms = MessageDao.getInstance().loadByGroupId(reqId, -1);

                    int cachedCount = cachedIms.size();
                    // Messages are sorted by time first, so "startDiff < i" selects the newest
                    // entries that fit the cache limit.
                    int startDiff = fetchCount - ConferenceHost.getCacheLimit();

                    for (int i = 0; i < imList.size(); i++) {
                        if (i % 250 == 1) {
                            this.listener.onProgressStatus(progressId, "groupims_" + reqId, i + 1, imList.size(), false);
                        }
                        MOCA_IM im = imList.get(i);

                        MocaMessageUtils.ImMessage cachedIm = null;

                        if (cachedCount > 0) {

                            for (MocaMessageUtils.ImMessage e : cachedIms) {
                                if (e.imId.equals(im.imId)) {
                                    cachedIm = e;
                                    // Removing the match shrinks the list searched for later
                                    // messages; this is safe only because the loop breaks right
                                    // after the remove.
                                    cachedIms.remove(e);
                                    break;
                                }
                            }

                        }

                        if (cachedIm == null) {
                            // Unmatched messages are forced into history only when the group had
                            // nothing cached at all.
                            boolean alwaysSaveHistory = cachedCount <= 0;

                            saveIm(command, alwaysSaveHistory, key, im, "g" + reqId + ":" + i + "/" + fetchCount, startDiff < i);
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
                        this.listener.onProgressStatus(progressId, "groupims_" + reqId, imList.size(), imList.size(), true);
                    }
                }

                String requestIdStr = TritonUtil.nonEmptyOrEmpty(data.get("requestid"));
                // The group history callback fires only when the request id contains "historyon"
                // followed by this group id, and it is posted to the handler rather than called
                // inline.
                if(requestIdStr.contains("history"+"on" + reqId)) {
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
                session.scheduleDeferred(false, 5000);

                break;
            }
            case MULTIPLE_GROUP_IMS: {
                List<MOCA_IM> imList;
                HashMap<String, List<MOCA_IM>> ims = new HashMap<String, List<MOCA_IM>>();

                long t1 = System.currentTimeMillis();
                int totalImCount = 0;
                // entries come in pairs: group id followed by its <groupims> body
                List<String> outer = MocaXmlParser.splitGroupIms(MocaCommon.ServerCommand.GROUP_IMS, message);

                // The parser returns a flat list of pairs, so x steps by 2; an odd-length list
                // would make get(x + 1) throw on the last entry.
                for (int x = 0; x < outer.size(); x += 2) {
                    String tag = outer.get(x);
                    String bodyString = outer.get(x + 1);

                    // A body is parsed only if it is a <groupims> block holding at least one
                    // <groupim> and its group id is non-empty; anything else is skipped without
                    // error.
                    if ((bodyString != null) && (bodyString.startsWith("<groupims>")) &&
                            (!TextUtils.isEmpty(tag)) &&
                            (bodyString.contains("<groupim>"))) {
                        HashMap<String, List<MOCA_IM>> current = MocaXmlParser.parseIms(command, bodyString, tag);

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
                            // Results are stored under the pair's tag, not under the parser's key,
                            // so several keys for one tag overwrite each other and only the last
                            // list is kept.
                            ims.put(tag, imList);
                            totalImCount += imList.size();
                        }
                    }
                }

                boolean isOldIms = TritonUtil.lowerCaseOrEmpty(data.get("action"))

                        .equals("fullsync");

                int currentIndex = 0;

                for (String id : ims.keySet()) {

                    imList = ims.get(id);
                    // A null list gives -1, so the loop below runs zero times for that group.
                    int imSize = (imList != null) ? imList.size() : -1;

                    List<MocaMessageUtils.ImMessage> cachedIms = MessageDao.getInstance().loadByGroupId(id, -1);

                    int cachedCount = cachedIms.size();

                    // startDiff is how far the fetched list exceeds the cache limit; e.g. 300
                    // messages with a limit of 200 gives 100, so only items with index above 100
                    // are flagged.
                    int startDiff = imSize - ConferenceHost.getCacheLimit();
                    for (int i = 0; i < imSize; i++) {

                        // currentIndex counts across all groups, so progress is reported against
                        // totalImCount; with the test "% 250 == 1" it fires at overall positions
                        // 1, 251, 501 and so on.
                        if (currentIndex++ % 250 == 1) {
                            this.listener.onProgressStatus(progressId, "groupims_" + id, currentIndex, totalImCount, false);
                        }
                        MOCA_IM im = imList.get(i);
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
                            if (im.isReceived) {
                                if (im.localStatus == MOCA_DIRECTION_STATUS.Read && !MocaImpl.account.hideReadStatus) {
                                    im.status = MOCA_DIRECTION_STATUS.Read;
                                }
                            }
                            // A new message is always saved to history when the group has nothing
                            // cached; on a full sync one cached record is still treated as empty.
                            alwaysSaveHistory = cachedCount <= 0;
                            if (isOldIms) {
                                alwaysSaveHistory = (cachedCount <= 1);
                            }
                            saveIm(command, alwaysSaveHistory, "g" + id, im, "g" + id + ":" + i + "/" + imSize, startDiff < i);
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
                            MessageDao.getInstance().update(values, im.imId);
                        }
                    }
                    this.listener.onProgressStatus(progressId, "groupims_" + id, currentIndex, totalImCount, false);
                }

                this.listener.onProgressStatus(progressId, "groupims_all", totalImCount, totalImCount, true);
                break;
            }
            case GET_CONTACTS:{
                        List<MOCA_CONTACT> contacts = MocaXmlParser.parseContacts(command, message);

                        // An empty contact table takes the bulk path below: state is cleared,
                        // every contact saved with true and the database released.
                        if (ContactDatabase.getInstance().countContacts() > 0) {
                            for (int x = 0; x < contacts.size(); x++) {

                                MOCA_CONTACT contact = contacts.get(x);

                                // Contacts that are group members are skipped before any record is
                                // written.
                                if (MocaImpl.isSelf(contact.mobileNo)) {
                                    continue;
                                }
                                // A non-empty altName marks a group membership row: the member is
                                // inserted if missing, or its role updated when the stored ordinal
                                // differs.
                                if (!TextUtils.isEmpty(contact.altName)) {

                                    List<MocaMessageUtils.GroupRecord> localGroupMemberList = GroupMemberTable.getInstance().getMembers(contact.altName);

                                    boolean insertMember = false;
                                    boolean updateRole = false;

                                    if (localGroupMemberList.size() == 0) {
                                        insertMember = true;
                                    } else {
                                        boolean memberFound = false;
                                        for (MocaMessageUtils.GroupRecord localGroupMember : localGroupMemberList) {
                                            if (localGroupMember.groupName.equals(contact.mobileNo)) {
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
                                        groupRecord.groupName = contact.mobileNo;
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

                                        // An empty download path keeps the cached one so the diff
                                        // does not clear it.
                                        if (TextUtils.isEmpty(contact.downloadPath)) {
                                            contact.downloadPath = cachedContactRecord.downloadPath;
                                        }

                                        ContentValues values = cachedContactRecord.diffContentValues(contact);

                                        // The contact is written only when the diff holds at least
                                        // one changed column.
                                        if (values.size() != 0) {
                                            ContactDatabase.getInstance().updateContact(values, contact.mobileNo);
                                        }
                                    } else {
                                        cachedContactRecord = new MocaMessageUtils.ContactRecord(contact);
                                        ContactDatabase.getInstance().insertContact(false, cachedContactRecord);
                                    }

                                    // Mute is only ever switched on here, for one year, and only
                                    // when the stored setting disagrees; an unmuted contact never
                                    // clears an existing mute.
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
                            ContactDatabase.getInstance().clearState();

                            for (int x = 0; x < contacts.size(); x++) {
                                MOCA_CONTACT contact = contacts.get(x);
                                MocaMessageUtils.ContactRecord newContact = new MocaMessageUtils.ContactRecord(contact);
                                ContactDatabase.getInstance().insertContact(true, newContact);
                            }

                            ContactDatabase.getInstance().release();

                            for (int x = 0; x < contacts.size(); x++) {
                                MOCA_CONTACT contact = contacts.get(x);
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

                        this.session.scheduleRetry(true, 500);
                        break;
                    }
        }
    }

	/**
	 * Keys of eventSendTimes are a one-letter prefix ('g' for group, anything else for contact)
	 * followed by the id; an empty value means the picture was removed, a non-empty value is
	 * picture data to upload.
	 */
	public void handlePictures(String events, HashMap<String, String> eventSendTimes,
			HashMap<String, String> eventTypes) {
		String id, pic;
		ArrayList<String> toload = new ArrayList<>();
		Set<String> pictures = eventSendTimes.keySet();
		long thisRun = System.currentTimeMillis();
		for(String pictureKey : pictures)
		{
			pic = eventSendTimes.get(pictureKey);
			// Assumes every key is at least one character long; an empty key would throw here.
			id = pictureKey.substring(1);
			if (TextUtils.isEmpty(pic)) {
				if (pictureKey.charAt(0) == 'g') {
					if(SdkFileUtils.deleteFile(SdkFileUtils.buildGroupPicPath(id, true)))
						listener.onGroupPictureChanged(true, id, null);
				}
				else {
					// eventTypes is only checked for containing the contact id; that choice picks
					// download-path kind 2 over 3.
					boolean isPlatform = eventTypes.containsKey(id);
					ContactDatabase s = ContactDatabase.getInstance();
					// The local file is deleted and the listener told only when the stored path
					// actually changed, so a repeated removal stays silent.
					if(s.setDownloadPath(isPlatform ? 2 : 3, id, ""))
					{
						SdkFileUtils.deleteFile(SdkFileUtils.buildCustomPicPath(id, true));
						listener.onReceivedContactPicture(id, null);
					}
				}
				continue;
			}
			// Picture data is cached before uploading so uploadPicture and hasPicture can find it
			// by the same prefixed key.
			pictureCache.put(pictureKey, pic);
			toload.add(pictureKey);
		}
		// Uploads run after the scan, in a separate pass over the collected keys.
		for (String pictureKey : toload) {
			uploadPicture(pictureKey.charAt(0) == 'g', pictureKey.substring(1));
		}
	}


	/**
	 * Merges group contact rows from the server into GroupStore and GroupMemberTable, then always
	 * reloads groups on the session, even when groups is null or empty.
	 */
	public void handleGroupContacts(String event, List<MOCA_GROUP_CONTACT> groups, long fetchTime)
	{
		if(groups != null && groups.size() != 0)
		{
			List<String> ids = new ArrayList<>();
			// Walks backwards so removing a duplicate does not shift indexes still to be visited;
			// for each group id the last entry in the list is kept and earlier ones are dropped.
			// The caller's list is changed in place.
			for(int i = groups.size() - 1; i >= 0; i--) {
				MOCA_GROUP_CONTACT g = groups.get(i);
				if(ids.contains(g.groupId))
					groups.remove(i);
				else
					ids.add(g.groupId);
			}
			List<GroupContactRecord> dbgroups = GroupStore.getInstance().getAll();
			boolean found = false;
			int groupLen = dbgroups == null ? 0 : dbgroups.size();
			GroupContactRecord group;
			for(int i = 0; i < groups.size(); i++)
			{
				MOCA_GROUP_CONTACT mgroup = groups.get(i);
				found = false;
				if(groupLen != 0) {
					for (GroupContactRecord dbGroup : dbgroups) {
						if (dbGroup.groupId.equals(mgroup.groupId)) {
							found = true;
							ContentValues cv;
							// Known groups are updated only for "addgroup" events, and only when
							// the diff holds at least one changed column.
							if (event.contains("addgroup")) {
								cv = dbGroup.diffContentValues(mgroup);
								if (cv.size() != 0)
									GroupStore.getInstance().updateValues(cv, mgroup.groupId);
							}
							break;
						}
					}
				}
				if(!found) {
					// A freshly inserted group is added to the local list so a later entry with
					// the same id in this call is treated as known.
					if(dbgroups == null)
						dbgroups = new ArrayList<>();
					group = new GroupContactRecord(mgroup);
					GroupStore.getInstance().insert(group);
					dbgroups.add(group);
					String usrname = ContactDatabase.getInstance().getDisplayName(mgroup.mobileNo);
					String displayText = new StringBuilder("<b>").append(usrname).append("</b> has created <b>").append(mgroup.groupName).append("</b> conversation").toString();
					// The info-message key falls back to the current time when createdAt is not
					// positive, but the message itself is still given the raw createdAt.
					long createdAt = mgroup.createdAt > 0 ? mgroup.createdAt : System.currentTimeMillis();
					String key = new StringBuilder("create_gid").append(mgroup.groupId).append("_").append(createdAt).toString();
					createUiInfoMessage(key, mgroup.groupId, displayText, mgroup.createdAt);
				}
			}
			// For "addparty" the tag lists describe the full membership: tagB and tagA members are
			// kept and given roles, tagC names get history turned on, and any stored member not in
			// tagB or tagA is deleted.
			if(event.contains("addparty")) {
				for(int i = 0; i < groups.size(); i++)
				{
					MOCA_GROUP_CONTACT mgroup = groups.get(i);
					List<String> byaddition = null, tags;
					List<String> membersToKeep = new ArrayList<>();
					if(!TextUtils.isEmpty(mgroup.tagB)) {
						byaddition = TritonUtil.splitCommaList(mgroup.tagB);
						membersToKeep.addAll(byaddition);
						updateGroupMemberRoles(mgroup.groupId, mgroup.mobileNo, byaddition, true, fetchTime);
					}
					if(!TextUtils.isEmpty(mgroup.tagA)) {
						tags = TritonUtil.splitCommaList(mgroup.tagA);
						// A name in both tagB and tagA is handled only once, with the tagB role.
						if(byaddition != null && byaddition.size() != 0) {
							for(String name : byaddition)
								tags.remove(name);
						}
						membersToKeep.addAll(tags);
						updateGroupMemberRoles(mgroup.groupId, mgroup.mobileNo, tags, false, fetchTime);
					}
					if(!TextUtils.isEmpty(mgroup.tagC)) {
						tags = TritonUtil.splitCommaList(mgroup.tagC);
						if(tags.size() != 0)
						{
							List<String> historyMembers = GroupMemberTable.getInstance().getHistoryUsernames(mgroup.groupId);
							for(String h : tags)
							{
								if(historyMembers.contains(h))
									continue;
								GroupMemberTable.getInstance().setHistoryOn(mgroup.groupId, h);
							}
						}
					}
					// If neither tagB nor tagA named anyone, no members are deleted, so an empty
					// list never clears a group.
					if(membersToKeep.size() != 0)
					{
						for(GroupRecord eachRecord : GroupMemberTable.getInstance().getMembers(mgroup.groupId))
						{
							if(membersToKeep.contains(eachRecord.groupName))
								continue;
							GroupMemberTable.getInstance().deleteMember(mgroup.groupId, eachRecord.groupName);
						}
					}
				}
			}
			else {
				// Any other event adds one member per entry, skipping usernames already stored for
				// that group.
				for(int i = 0; i < groups.size(); i++)
				{
					MOCA_GROUP_CONTACT mgroup = groups.get(i);
					String partyId = mgroup.mobileNo;
					List<String> usernames = GroupMemberTable.getInstance().getRemoteUsernames(mgroup.groupId);
					if(usernames.contains(mgroup.mobileNo))
						continue;
					GroupRecord groupData = new GroupRecord();
					groupData.groupId = mgroup.groupId;
					groupData.groupName = mgroup.mobileNo;
					groupData.role = mgroup.role.ordinal();
					GroupMemberTable.getInstance().insertMember(groupData);
					// Keeps the local list current so the account-user check below sees the member
					// just inserted.
					usernames.add(mgroup.mobileNo);
					// When the added party is not a group member, the account user is added as
					// well with the same role, unless already present.
					if (!MocaImpl.isSelf(mgroup.mobileNo)) {
						String u = MocaImpl.account.getUserId();
						if (usernames.contains(u))
							continue;
						groupData = new GroupRecord();
						groupData.groupId = mgroup.groupId;
						groupData.groupName = u;
						groupData.role = mgroup.role.ordinal();
						GroupMemberTable.getInstance().insertMember(groupData);
					}
				}
			}
		}
		session.loadGroupContacts();
	}

	/**
	 * True only when picture data is cached under the prefixed key and is not empty.
	 */
	public boolean hasPicture(boolean isGroup, String id)
	{
		id = new StringBuilder(isGroup ? "g" : "c").append(id).toString();
		String pictureData = pictureCache.get(id);
		return !TextUtils.isEmpty(pictureData);
	}

	/**
	 * Returns false without a request when nothing is cached for the key. Cached data is not
	 * removed after the call.
	 */
	public boolean uploadPicture(boolean isGroup, String id)
	{
		String key = new StringBuilder(isGroup ? "g" : "c").append(id).toString();
		String pictureData = pictureCache.get(key);
		if(TextUtils.isEmpty(pictureData))
			return false;
		HashMap<String, String> params = new HashMap<>();
		if(isGroup)
			params.put("groupid", id);
		else {
			params.put("contactusername", id);
			params.put("ccode", "");
		}
		params.put("picdata", pictureData);
		return updatePicture(isGroup, params);
	}

	/**
	 * Applies a delete or recall for one message. isReceived decides whether local records and
	 * media are removed; slatest, when not empty, marks a review approval.
	 */
	public void deleteIm(boolean isDeleteForMe, String displayName, String imId, String slatest, boolean isReceived)
	{
		MessageDao msgDAO = MessageDao.getInstance();

		boolean milestoneReceived = isReceived;
		String fromUsername = displayName;
		boolean isFileType = false;
		String reviewBy = slatest;
		ImMessage imAttribs = msgDAO.findByImId(imId);
		// A delete-for-me for an unknown message is remembered once, so duplicates are not added.
		if (imAttribs == null) {
			if (isDeleteForMe) {
				if (!ignoredKeys.contains(imId))
					ignoredKeys.add(imId);
			}
			return;
		}
		ShareRecord shareData = null;
		if (milestoneReceived) {
			if (imAttribs.isMediaType()) {
				shareData = FileRecordStore.getInstance().getById(imId);
				if (shareData != null) {
					isFileType = !TextUtils.isEmpty(shareData.ttl);
					// The stored file is removed only when the record is not an upload or its file
					// name contains the message id.
					if(!shareData.isUpload || shareData.fileName.contains(imId))
						SdkFileUtils.deleteFile(shareData.filePath);
					FileRecordStore.getInstance().deleteById(imId);
				}
			}
		}
		boolean isGroupConv = !TextUtils.isEmpty(imAttribs.gid);
		if (isGroupConv)
		{
			if (milestoneReceived) {
				if (!TextUtils.isEmpty(reviewBy)) {
					msgDAO.deleteRecord(imId, imAttribs);
					listener.onReceivedReviewIM(MocaSettings.ReviewStatus.Approved,
							imAttribs.gid,
							imAttribs.mobileno,
							imAttribs.imId,
							reviewBy
					);
				}
				else {
					// A plain group text that is neither timed nor a file and is not queued is
					// only flagged as deleted and kept; it then goes on to the recall callback
					// below.
					if(TextUtils.isEmpty(imAttribs.ttl) && !isFileType
					   && imAttribs.status != MOCA_DIRECTION_STATUS.Queued)
						msgDAO.updateDeleted(imId, true);
					else {
						// A queued message is flagged rather than removed; timed or file messages
						// are removed and the method returns without a recall callback.
						if(imAttribs.status == MOCA_DIRECTION_STATUS.Queued)
							msgDAO.updateDeleted(imId, false);
						else
							msgDAO.deleteRecord(imId, imAttribs);
						listener.onReceivedGroupDeleteIM(
								milestoneReceived,
								imAttribs.gid,
								imId
						);
						return;
					}
				}
			}
			// Recall is reported only when there is no reviewer.
			if (TextUtils.isEmpty(reviewBy)) {
				listener.onReceivedRecallIM(
						imAttribs.gid,
						imAttribs.mobileno,
						imId,
						milestoneReceived ? "true" : "false"
				);
			}
		} else {
			if (milestoneReceived) {
				msgDAO.deleteRecord(imId, imAttribs);
			}
			// Falls back to the message's own number when no display name is given.
			if(TextUtils.isEmpty(fromUsername))
				fromUsername = imAttribs.mobileno;
			listener.onReceivedDeleteIM(milestoneReceived, fromUsername, imId);
		}
	}

	/**
	 * Media is removed only on request; the status and its chat entries are always deleted.
	 */
	public void deleteMyStatus(String sid, boolean deleteMedia) {
		if (deleteMedia) {
			FileRecordStore.getInstance().deleteById(sid);
		}
		StatusDatabase.getInstance().deleteBySid(sid);
		ChatMessageStore.getInstance().deleteBySid(sid);
	}

	/**
	 * Auto-deletes an expired message. The message record is preferred; when it is missing, the
	 * file record's fields stand in for direction, peer and group. Every exception is swallowed.
	 */
	public void doAutoDelete(boolean remote, String imId, String fileName)
	{
		try {
			ImMessage imAttribs = MessageDao.getInstance().findByImId(imId);
			ShareRecord rec = FileRecordStore.getInstance().getById(imId);
			if (imAttribs == null && rec == null) {
				return;
			}
			String mobileNo = null, gid = null;
			boolean received = false;
			if (imAttribs != null) {
				received = imAttribs.isReceived;
				mobileNo = imAttribs.mobileno;
				gid = imAttribs.gid;
			}
			else {
				received = !rec.isUpload;
				mobileNo = rec.remoteUser;
				gid = rec.groupId;
			}

			if(received && !TextUtils.isEmpty(fileName) && fileName.contains(imId))
			{
				SdkFileUtils.deleteFile(fileName);
			}
			// Hidden messages and local-only files are deleted locally through deleteIm with
			// isReceived true, without contacting the server.
			if((imAttribs != null && imAttribs.isHidden) || (rec != null && rec.isDeleted))
			{
				deleteIm(false, null, imId, null, true);
				return;
			}
			if (rec != null && rec.shareType == MocaCommon.MediaType.MyStatus) {
				if(!TextUtils.isEmpty(fileName))
					FileRecordStore.getInstance().deleteById(imId);
				MessageDao.getInstance().deleteRecord(imId, imAttribs);
			} else {
				// The server delete is attempted only when connected and logged in; on any
				// failure, local state is left unchanged so a later run can retry.
				if ((!MocaImpl.networkState.connected)
				|| (!(MocaImpl.networkState.loggedIn))
				|| MocaMessages.deleteIm(imId, mobileNo, gid, !received) != MOCA_STATUS_CODE.MOCA_STATUS_OK)
				{
					return;
				}else {
					if(!TextUtils.isEmpty(fileName))
						FileRecordStore.getInstance().markDeleted(imId);
					MessageDao.getInstance().updateDeleted(imId, false);
					if(!TextUtils.isEmpty(gid))
						listener.onReceivedGroupDeleteIM(true, gid, imId);
					else
						listener.onReceivedDeleteIM(true, mobileNo, imId);
				}
			}
		} catch (Exception e) { }
	}

	/**
	 * Maps a conference event onto the local CallSession, then reports the resulting state to the
	 * listener. Returns early for events that need no state report.
	 */
	public void handleConference(boolean NextStateNegotiated, String sessionStatus, HashMap<String, String> data, MOCA_FCM_INFO fcmInfo)
	{
		CallSession confInfo = null;
		String sessionId = null;
		boolean fcm = data.containsKey("fcm");
		sessionId = data.get("confid");
		confInfo = SessionManager.findSession(sessionId);
		// A breakout "end" is reported as ended directly, whether or not a session exists.
		if(sessionStatus.equals("end") && data.get("breakoutid") != null)
		{
			String reason = data.get("reason");
			reason = TritonUtil.nonEmptyOrEmpty(reason);
			listener.onReceivedConferenceEnded(sessionId, reason);
			return;
		}
		// Timeout or reject for an unknown conference id may refer to an incoming call, so the
		// call id is tried instead.
		if (confInfo == null && (sessionStatus.contains("timeout") || sessionStatus.contains("reject")) ) {
			String callId = data.get("callid");
			CallSession callInfo = SessionManager.findSession(callId);
			if(callInfo != null && callInfo.isIncoming()) {
				confInfo = SessionManager.findSession(callId);
				sessionId = callId;
			}
		}
		if (sessionStatus.equals("request")) {
			// Push-delivered requests older than 45000 ms (45 s) are dropped.
			if(fcmInfo != null && (System.currentTimeMillis() - fcmInfo.when  > 45000))
				return;
			if(confInfo != null) {
				sessionStatus = "joinconf";
			}
			else {
				String participant = data.get("username");
				if(!TextUtils.isEmpty(participant) && isContactBlocked(participant)) {
					MocaImpl.sdkInterface.ConferenceReject(sessionId, participant, "");
					return;
				}

				if (!SessionManager.isAllSessionsReady()) {
					if(participant == null)
						participant = "";
					MocaImpl.sdkInterface.ConferenceReject(sessionId, participant, "");
					return;
				}
				// Read before the new session is created so the router learns whether this is the
				// only call.
				boolean isNoAnyCall = SessionManager.getSessionCount() == 0;
				String sessionType = data.get("sessiontype");
				sessionType = TritonUtil.lowerCaseOrEmpty(sessionType);
				// Any session type other than "video" is treated as audio.
				sessionType = "video".equals(sessionType) ? "video" : "audio";
				confInfo = SessionManager.createVideoSession(sessionId, null, sessionType);
				confInfo.conference = true;
				confInfo.setPeer(
						participant,
						null
				);
				if(fcm)
					confInfo.recording = fcm;
				session.audioRouter.updateRoute(isNoAnyCall, false, false);
			}
		}
		else if (sessionId != null && sessionStatus.equals("active")
				&& sessionId.contains("screenshare"))
		{
			// Screen-share ids carry a "$$screenshare" suffix; removing it gives the parent
			// conference id.
			String screenshareConfId = sessionId.replace("$$screenshare", "");
			if (confInfo == null)
				confInfo = SessionManager.findSession(screenshareConfId);
			Logger2.logInfo(logTag, "handleConference SCREENSHARE sessionStatus:" + sessionStatus
								+ ", confId:" + screenshareConfId
								+ ", confInfo:" + (confInfo != null));
			if (confInfo != null) {
				VideoBridge bridge = VideoBridge.getScreenShareBridge(screenshareConfId);
				if(bridge == null)
					bridge = VideoBridge.createScreenShare(screenshareConfId, confInfo.getPeerId());
				bridge.setPreviewEnabled(false);
				bridge.setState(sessionStatus);
				MocaMessages.changeView(screenshareConfId, "appshare");
			}
			return;
		}
		else
		{
			if(confInfo == null) {
				return;
			}
		}

		switch(sessionStatus)
		{
			case "joinscheduledconf":
			case "joinconf":
			{
				String status = TritonUtil.lowerCaseOrEmpty(data.get("status"));
				// Any status except "failed" or "failure" counts as progress; only "success"
				// reports joined.
				if(!status.equals("failed") && !status.equals("failure"))
				{
					confInfo.setStateByName("active");
					if(confInfo.hasVideo())
					{
						VideoBridge bridge = VideoBridge.getBridge(sessionId);
						if(bridge != null)
						{
							bridge.setPreviewEnabled(false);
							if(!bridge.isCameraActive())
								bridge.show();
						}
					}
					confInfo.joinTrying = false;
					confInfo.joinWaiting = false;
					if(status.equals("success"))
					{
						// ICE is marked ready only for the main conference, not a breakout.
						if(data.get("breakoutid") == null)
							confInfo.iceReady = true;
						listener.onConferenceJoined(sessionId);
					}
					else
					{
						if(status.equals("waiting"))
							confInfo.joinWaiting = true;
						else if(status.equals("trying"))
							confInfo.joinTrying = true;
						listener.onConferenceJoining(sessionId, status);
					}
					return;
				}
				String reason = TritonUtil.lowerCaseOrEmpty(data.get("reason"));
				this.removeIncomingCallTimeout(sessionId);
				confInfo.setStateByName("end");
				session.releaseVideoSession(sessionId);
				MocaImpl.sdkInterface.ConferenceEnd(sessionId, false, true);
				if(!TextUtils.isEmpty(reason))
					listener.onReceivedCallFailed(sessionId, reason);
				else
					listener.onReceivedCallFailed(sessionId, "");
				return;
			}
			case "create":
				if (confInfo.isRequested()) {
					if(NextStateNegotiated)
						sessionStatus = "active";
					else
						sessionStatus = "failed";
					confInfo.setStateByName(sessionStatus);
				}
				break;
			case "preactive":
			case "request":
				confInfo.setStateByName(sessionStatus);
				break;
			case "active":
				confInfo.setStateByName(sessionStatus);
				if("addvideo".equals(confInfo.remoteUser))
				{
					confInfo.setDisplayName("addvideo");
					confInfo.setMediaType(true, "video");
					VideoBridge bridge = VideoBridge.getBridge(sessionId);
					if(bridge == null)
						bridge = VideoBridge.create("video", sessionId, confInfo.getPeerId());
					bridge.setPreviewEnabled(false);
					bridge.setDirection(confInfo.localId);
					confInfo.remoteUser = "";
					if(!confInfo.isScreenShare())
						MocaMessages.changeView(sessionId, "vad");
				}
				else if("dropvideo".equals(confInfo.remoteUser))
				{
					confInfo.setDisplayName("dropvideo");
					confInfo.setMediaType(true, "audio");
					confInfo.remoteUser = "";
				}
				break;
			case "addvideo":
				confInfo.setDisplayName("addvideo");
				confInfo.setMediaType(true, "video");
				VideoBridge bridge = VideoBridge.getBridge(sessionId);
				if(bridge == null)
				{
					bridge = VideoBridge.create("video", sessionId,
											confInfo.getPeerId()
					);
				}
				bridge.setPreviewEnabled(false);
				confInfo.remoteUser = "";
				break;
			case "dropvideo":
				confInfo.setDisplayName("dropvideo");
				confInfo.setMediaType(true, "audio");
				confInfo.remoteUser = "";
				break;
			case "end":
			case "timeout":
				confInfo.setStateByName(sessionStatus);
				session.releaseVideoSession(sessionId);
				break;
			case "reject":
			case "mute":
			case "unmute":
			case "partytimeout":
				String participant = data.get("username");
				String action = data.get("action");
				String groupContactType = data.get("sessiontype");
				groupContactType = TritonUtil.lowerCaseOrEmpty(groupContactType);
				if(TextUtils.isEmpty(action) && sessionStatus.equals("reject"))
					action = "reject";
				// With no username, reject and the other participant events fall through to the
				// state report below.
				if (participant != null) {
					if (MocaImpl.isSelf(participant) && sessionStatus.equals("reject")) {
						this.removeIncomingCallTimeout(sessionId);
						confInfo.setStateByName("reject");
						session.releaseVideoSession(sessionId);
						MocaImpl.sdkInterface.ConferenceEnd(sessionId, false, true);
						listener.onReceivedConferenceReject(sessionId);
					}
					else if (action != null) {
						if("partytimeout".equals(sessionStatus) || "reject".equals(sessionStatus))
							confInfo.setParticipant(false, participant, "");
						listener.onConferenceParticipantStatus("", sessionId, groupContactType, action, participant);
					}
					return;
				}
			default:
				break;
		}

		// Reports according to the state reached after the event was applied.
		switch(confInfo.getState())
		{
		case Request:
			scheduleCallTimeout(confInfo.getSessionId(), true, fcmInfo);
			if(confInfo.recording)
				listener.onReceivedPushConferenceRequest(sessionId, confInfo.getPeerId(), confInfo.hasVideo());
			else {
				listener.onReceivedConferenceRequest(
						confInfo.getSessionId(),
						confInfo.hasVideo() ? "video" : "audio",
						confInfo.getPeerId()
				);
			}
			break;
		case PreActive:
			listener.onReceivedPreCallConnected(sessionId, confInfo.hasVideo(), confInfo.getSipStatusCode());
			break;
		case Active:
			String action = confInfo.getDisplayName();
			switch(action == null ? "" : action )
			{
				case "videoadded":
					listener.onReceivedCallVideoAdded(sessionId);
					break;
				case "videodropped":
					listener.onReceivedCallVideoDropped(sessionId);
					break;
				case "addvideo":
					listener.onReceivedAddVideo(sessionId);
					break;
				case "dropvideo":
					listener.onReceivedDropVideo(sessionId);
					break;
				default:
					removeIncomingCallTimeout(sessionId);
					confInfo.iceReady = false;
					listener.onReceivedCallConnected(sessionId, confInfo.hasVideo());
					break;
			}
			break;
		case Failed:
		case Timeout:
		case End:
			// A timeout on a session that is still active is not reported as ended.
			if(confInfo.getState() == CallState.Timeout && confInfo.isActive())
				return;
			this.removeIncomingCallTimeout(sessionId);
			String code = data.get("reason");
			code = TritonUtil.nonEmptyOrEmpty(code);
			listener.onReceivedConferenceEnded(sessionId, code);
			break;
		default:
			break;
		}

		// After a negotiated activation with video, the preview is turned off and the remote view
		// shown when sending is possible and the camera is off.
		if(NextStateNegotiated && confInfo.hasVideo() && sessionStatus.equals("active"))
		{
			VideoBridge bridge = VideoBridge.getBridge(sessionId);
			if(bridge != null)
			{
				bridge.setPreviewEnabled(false);
				bridge.setDirection(confInfo.localId);
				if(bridge.isSendable() && !bridge.isCameraActive())
					bridge.show();
			}
		}
	}

    public void handleParticipant(String sessionId, HashMap<String, String> params) {
        CallSession session = SessionManager.findSession(sessionId);

        if(session == null) {
            return;
        }

        String user = findFirstValue(params, "participant", "user");
        String state = findFirstValue(params, "sessionstatus", "status");

        String role = params.get("role");
        // A role with no status is a role change, not a join or leave, so it is reported and
        // nothing else about the participant is touched.
        if(!TextUtils.isEmpty(role) && TextUtils.isEmpty(state)) {
            session.setFallbackId(user);
            listener.onConferenceChangeRole(true, sessionId, user);
            return;
        }
        else if(state != null) {
            if(state.contains("lecturemode")) {
                boolean on = state.contains("on");
                listener.onConferenceLectureMode(true, sessionId, on ? "on" : "off");
                return;
            }
        }

        String type = params.get("session");
        boolean sharing = false;
        // Share sessions are tagged ":sharer" only when a sharer key is present, e.g.
        // "screenshare" becomes "screenshare:sharer"; that tagged type is what the participant
        // records and listener receive.
        if(!TextUtils.isEmpty(type) && ("appshare".equals(type) || "screenshare".equals(type))) {
            if(params.containsKey("sharer")) {
                sharing = true;
                type = StringUtils.concatTwo(type, ":sharer");
            }
        }

        // Any status other than these three counts as active, including a null status.
        boolean active = !("left".equals(state) || "leave".equals(state) || "end".equals(state));

        // A session id with an underscore carries a stream id as its second segment, e.g.
        // "conf_42" gives stream "42"; an id ending in "_" has no second segment and would throw
        // here.
        if(sessionId.contains("_")) {
            String[] parts = sessionId.split("_");
            String streamId = parts[1];

            session.updateStreamCodecs(streamId, active, user, null);
        }
        if("sessionstarted".equals(state)) {
            session.setParticipant(true, user, type);
        }
        else if("sessionstopped".equals(state)) {
            session.updateParticipant(user, type);
        }
        else if(!active) {
            session.setParticipant(false, user, type);
        }

        listener.onConferenceParticipantStatus("", sessionId, type, state, user);

        boolean started = "sessionstarted".equals(state);

        if(sharing) {
            listener.onConferenceSharingNotify(sessionId, user, started ? "on" : "off");

            // When a share stops (any status but sessionstarted), the sharer is dropped,
            // screen-share media is turned off and the view goes back to voice-activity layout.
            if(!started) {
                MocaMessages.sendConferenceAction(sessionId, "dropas", user);
                session.setMediaType(false, "ss");
                MocaMessages.changeView(sessionId, "vad");
            }

            // Sharing events stop here so the video view reset below never runs for a share.
            return;
        }

        // A new video participant causes a view reset, when a video source exists, before
        // switching back to voice-activity layout.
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
        // Progress is posted to the handler so listener calls run on the handler's thread, not the
        // transfer thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Custom pictures report no progress; only their final status is handled.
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
    public void onMocaFtStatus(final MediaItem item, final boolean complete, final MocaCommon.TransferState status, final String error) {
        // The first block handles custom pictures and a few special items and may return;
        // otherwise execution falls through to the second try, which updates stored records. An
        // exception in the first block is swallowed and the second block still runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(item.customPicture) {
                        if(complete && item.isCompleted()) {
                            if(item.isUpload()) {
                                String caption = item.getFileName();

                                // For uploads the duration field doubles as a timestamp; a value
                                // of zero or below is replaced with the current time.
                                long ts = item.getDuration();

                                if(ts <= 0) {
                                    ts = System.currentTimeMillis();
                                }

                                MOCA_STATUS_CODE status2;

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


                                // A failed upload notice skips the picture-change callbacks, so
                                // the UI is told nothing on this path.
                                if(status2 != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                    return;
                                }

                                if(item.hasThumbnail()) {
                                    getListener(MocaImplCB.this).onGroupPictureChanged(true, item.getThumbnailUrl(), item.getFilePath());
                                }
                                else if(MocaImpl.isSelf(item.getUrl())) {
                                    MocaImpl.account.picture = item.getFilePath();

                                    ContentValues cv = new ContentValues();
                                    cv.put(ContactsTable.ContactColumn.Picture.name(), item.getFilePath());
                                    ContactsTable.getInstance().updateContact(cv, MocaImpl.account.getUserId());

                                    getListener(MocaImplCB.this).onProfilePictureChanged(true, item.getFilePath());
                                }
                            }
                            else if(item.isDownload()) {
                                ContentValues cv = new ContentValues();

                                if(item.hasThumbnail()) {
                                    getListener(MocaImplCB.this).onGroupPictureChanged(true, item.getThumbnailUrl(), item.getFilePath());
                                }
                                else if(MocaImpl.isSelf(item.getUrl())) {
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
                            else if(MocaImpl.isSelf(item.getUrl())) {
                                getListener(MocaImplCB.this).onProfilePictureChanged(false, item.getFilePath());
                            }
                        }
                        return;
                    }
                    else {
                        // Status items only get a status callback here and still continue to the
                        // record update below.
                        if(item.myStatus) {
                            getListener(MocaImplCB.this).onFileStatus(item.getThumbnailUrl(), item.getUrl(),
                                item.getSessionId(), item.getFilePath(),
                                "" + String.valueOf(status), -1, item.getCategory());
                        }
                        else {
                            int progress = -1;

                            // For doc shares the progress slot carries the retry count on upload
                            // and the progress on download; other items report -1.
                            if(item.isDocShare()) {
                                if(item.isUpload()) {
                                    progress = item.getRetryCount();
                                }
                                else {
                                    progress = item.getProgress();
                                }
                            }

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

                            // Thumbnails and voicemail greetings never reach the record update
                            // below. A failed one is queued again as a pending dial before its
                            // entry is removed.
                            if(item.isThumbnail() || item.vmGreeting) {
                                if(!complete) {
                                    getSessionManager(MocaImplCB.this).addPendingDial(item.getSessionId(), true);
                                }

                                SessionManager.removeEntry("thumb|vmgreeeting", item.getSessionId(), item.isThumbnail());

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
                    ContentValues cv = new ContentValues();

                    String path = null;

                    if(complete) {
                        if(item.isUpload()) {
                            if(item.isCompleted()) {
                                path = item.getFilePath();

                                // 4 is the stored value of TransferStatus.Complete
                                cv.put(FileRecordStore.FileColumn.Status.name(), 4);

                                if(item.myStatus) {
                                    MyStatusEntry ms = ChatMessageStore.getInstance().findBySid(item.getSessionId());

                                    if(ms != null) {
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

                                    // The unique id is only sent as a compressed message body when
                                    // file-transfer-with-message is enabled; otherwise the body is
                                    // empty.
                                    if(getSessionManager(MocaImplCB.this).ftWithMsg && !TextUtils.isEmpty(item.getUniqueId())) {
                                        body = TritonUtil.compressOrDecompress(true, item.getUniqueId());
                                    }
                                    else {
                                        body = "";
                                    }

                                    // Items with a thumbnail are sent to the thumbnail-url target
                                    // (group form, first argument true); the others go to the item
                                    // url.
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
                            if(item.isCompleted()) {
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

                    // A completed upload that is not yet marked completed leaves cv empty, so no
                    // record is written.
                    if(cv.size() != 0) {
                        if(FileRecordStore.getInstance().getById(imId) != null) {
                            FileRecordStore.getInstance().update(cv, imId);
                        }

                        // A failure on a message the store knows about is reported as a failed
                        // send. A non-empty thumbnail url is used as the group id; otherwise it is
                        // reported as a one-to-one send to the item url. A null error throws here
                        // and the rest is skipped.
                        if(!item.myStatus && MessageDao.getInstance().findByImId(imId) != null && !complete) {
                            if(error.toLowerCase().contains("cancel")) {
                                cv = new ContentValues();

                                // 7 is the stored value of MOCA_DIRECTION_STATUS.UiCancelled
                                cv.put(MessageDao.MessageColumn.Status.name(), 7);
                                MessageDao.getInstance().update(cv, imId);
                            }

                            String id = item.getThumbnailUrl();

                            if(!TextUtils.isEmpty(id)) {
                                getListener(MocaImplCB.this).onSentGroupIM("fail", id, imId);
                            }
                            else {
                                getListener(MocaImplCB.this).onSentIM("false", item.getUrl(), imId);
                            }
                        }
                    }

                    // Resend and ending entries are cleared on failure or on real completion, but
                    // kept while a completed callback arrives for an unfinished item.
                    if(!complete || item.isCompleted()) {
                        SessionManager.removeEntry("ending", item.getSessionId(), item.isThumbnail());
                        SessionManager.removeResendFile(imId);
                    }

                    // Locked items (shares) never trigger the status update dispatch.
                    if(!TextUtils.isEmpty(path) && !item.isLocked()) {
                        dispatchStatusUpdate(MocaImplCB.this, imId, path);
                    }
                }
                catch(Exception e) {

                }
            }
        });
    }

    public void onReceivedPrivateIM(String type, String roomId, HashMap<String, String> attr) {
        String messageId = attr.get("id");

        if(TextUtils.isEmpty(messageId)) {
            // A message without an id gets a random one so it can still be keyed by the listener.
            messageId = TritonUtil.randomId();
        }

        String msg = TritonUtil.compressOrDecompress(false, attr.get("msg"));

        MOCA_IM im = new MOCA_IM(messageId, roomId, attr.get("user"), msg);
        // Incoming private messages are marked received and live-conference, and stamped with the
        // local receive time, not a sender time.
        im.localStatus = im.status = MOCA_DIRECTION_STATUS.Received;
        im.isReceived = true;
        im.isLiveConf = true;
        im.time = System.currentTimeMillis();

        // Any type other than "private" is treated as a breakout-room message.
        if("private".equals(type)) {
            listener.onReceivedPrivateIM(roomId, im.imId, im);
        }
        else {
            String breakout = attr.get("breakout");

            listener.onBreakoutPrivateIm("", roomId, breakout, im);
        }
    }

    public void postFcm(String data, MOCA_FCM_INFO info) {
        // The counter is static and incremented without a lock, so ids are unique only while calls
        // come from one thread.
        int messageId = ++fcmCounter;
        handler.post(new MessageDispatchTask(messageId, data, info));
    }

    public void removeIncomingCallTimeout(String callId) {
        CallTimeoutTask task = callTimeouts.remove(callId);
        if(task != null) {
            handler.removeCallbacks(task);
        }
    }

    public void setConnectingCallTimeout(String callId, boolean group) {

        // A running timeout for the same call is kept, not restarted, so repeated calls do not
        // extend the 30 second wait.
        CallTimeoutTask task = callTimeouts.get(callId);
        if(task == null) {
            task = new CallTimeoutTask(callId, group);
            callTimeouts.put(callId, task);
            handler.postDelayed(task, 30000);
        }
    }

    public void splitAndGetGetAllContacts(boolean init, HashMap<String, String> attrs) {
        // Clearing first means a repeated call replaces, rather than appends to, any unsent sync
        // requests.
        MocaImpl.account.keyValuePairs.clear();

        for(MocaSettings.MocaInitUrlType type : MocaSettings.MocaInitUrlType.values()) {
            switch(type) {
                case RecentIms:
                case None:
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
                // SyncContacts falls through here when init is false, so it is kept and then
                // rewritten to AllContacts below; with init true it is skipped instead.
                default:
                    break;
            }

            // Both AllContacts and SyncContacts end up queued under the AllContacts display name,
            // so the later check against SyncContacts.getDisplay() only matches if the two display
            // names coincide.
            if(type == MocaSettings.MocaInitUrlType.SyncContacts) {
                type = MocaSettings.MocaInitUrlType.AllContacts;
            }

            String subType = type.getDisplay();
            String url = StringUtils.appendTwoAndReturn(new StringBuilder(), MocaImpl.account.serverUrl, "sync.php");

            MocaImpl.account.keyValuePairs.add(new Pair<>(subType, url));
        }

        // Only the first queued request is sent now; the rest stay in syncRequests for whoever
        // drains the list after this response.
        if(MocaImpl.account.keyValuePairs.size() != 0) {
            Pair<String, String> pair = MocaImpl.account.keyValuePairs.remove(0);
            String sub = pair.first;
            String url = pair.second;

            if(!TextUtils.isEmpty(pair.second)) {
                ConferenceInfo info = RequestBuilder.buildRequest(init ? RequestType.GET_ALL_CONTACTS : RequestType.SYNC_ALL_CONTACTS,
                        url, pair.first);

                info.extras.put("subtype", sub);

                // The sync time is recorded only when the queue accepted the request, so a
                // rejected enqueue leaves lastContactSync untouched and allows an early retry.
                if(RequestQueue.getInstance().enqueue(info)) {
                    if(sub.equals(MocaSettings.MocaInitUrlType.AllContacts.getDisplay())
                    || sub.equals(MocaSettings.MocaInitUrlType.SyncContacts.getDisplay())) {
                        MocaImpl.account.syncedAt = System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public void startFtHandler() {
        // The manager is started before this object is registered as its listener.
        FileTransferManager.start();
        FileTransferManager.setListener(this);
    }

    public class CallTimeoutTask implements Runnable {

        private final String callId;
        private final boolean conference;

        public CallTimeoutTask(String callId, boolean conference) {
            this.callId = callId;
            this.conference = conference;
        }

        @Override
        public void run() {
            // The task removes its own entry first, so setConnectingCallTimeout below can schedule
            // a fresh one for a retry.
            removeIncomingCallTimeout(callId);

            CallSession session = SessionManager.findSession(callId);

            if(session == null) {
                return;
            }

            // A call still transferring when the timer fires is ended, with an empty reason.
            if(session.matchesTransferType("MTRXTRANSFERRING")) {
                getSessionManager(MocaImplCB.this).changeGroupRole2(callId, "");
                getListener(MocaImplCB.this).onReceivedCallEnd(session.getSessionId(), "");
            }
            else if(session.isConnecting()) {
                // A session still connecting gets one more 30 second wait, as non-group, while a reconnect
                // can be consumed; otherwise it is ended as a conference or call.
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
                // Only the first 40 characters are scanned, then cut just after the first '>', so
                // the command tag must close within them. If no '>' is found, indexOf gives -1 and
                // the prefix becomes empty, which fromTag is expected to map to NONE; a null
                // message throws and is swallowed by the catch.
                String message = this.message.substring(0, Math.min(this.message.length(), 40));
                message = message.substring(0, message.indexOf(">") + 1);

                MocaCommon.ServerCommand command = MocaCommon.ServerCommand.fromTag(message);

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
