/*
 * Turns raw server responses into local state changes and listener callbacks for messaging,
 * contacts, groups, status posts, calls, conferences, meetings and connection events. ResponseTask
 * reads the tag in the first 40 characters of a response, maps it to a response type and calls
 * processResponse. processResponse parses the text into a key/value map and switches on that type.
 * Each branch updates the local tables and the static MocaCore state, then notifies the
 * OnMocaListener. Delayed work runs through one Handler: typing indicators are debounced per
 * sender and group in typingTasks, a call's "terminated" status is replayed later by
 * DelayedResponse, and certificate results are posted back after a worker thread validates them.
 * Push info, when present, supplies the fallback timestamp and marks the map with an "fcm" key.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import com.pelvino.tritonsdk.model.Contact;
import com.pelvino.tritonsdk.model.FileInfo;
import com.pelvino.tritonsdk.model.Group;
import com.pelvino.tritonsdk.model.GroupParticipant;
import com.pelvino.tritonsdk.model.Message;
import com.pelvino.tritonsdk.model.MyStatus;
import com.pelvino.tritonsdk.model.MyStatusInfo;
import com.pelvino.tritonsdk.NotificationTarget;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Most state touched by processResponse is not held in this instance but in MocaCore's static
 * fields (account, connectionState, state, engine). Changes made while handling one response are
 * therefore visible to every later one.
 */
public final class MocaImplCB extends MocaJavaCB implements ResponseHandler {

    /**
     * Prefix for the labels passed to MessageCodec.compress: TAG + "->" + kind for incoming and
     * echoed IMs, and TAG + "=>IM_EDIT" for edits.
     */
    private static final String TAG;

    private static int counter;

    private static final HashMap<String, String> emptyParams;

    private static final List<String> knownKeys;

    /**
     * Holds the last DelayedResponse posted for a terminated call. Assigning a new one does not
     * remove the earlier one from handler.
     */
    private DelayedResponse pendingSessionTask;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * this object. Typing timeouts, deferred terminations and the revalidated certificate result
     * all run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Pending typing tasks, keyed by sender plus group id. Java string concatenation turns a null
     * group into the text "null", so sender "u1" with no group uses the key "u1null" for both the
     * put and the remove.
     */
    private final HashMap<String, TypingTimeout> typingTasks = new HashMap<String, TypingTimeout>();

    private final boolean enabled;

    /**
     * Maps a shared file id to its presenter. It is filled by the "fileshared" broadcast when the
     * file is a presentation, and by "presentationcontrol" when a presenter is named.
     */
    private final HashMap<String, String> presenters;

    /**
     * Maps a presentation file id to the last slide number received, stored as text; an
     * unparseable slide is stored as "-1".
     */
    private final HashMap<String, String> slideNumbers;

    /**
     * Carries out the calls, contacts, groups, whiteboards, login and connection operations that
     * responses trigger, such as login, updateConnection, callAccept and clearCall.
     */
    private final MocaCore controller;

    /**
     * Receives most outcomes of processResponse. A few go instead through controller.callback or
     * MocaCore.showMessage.
     */
    private final OnMocaListener listener;

    /**
     * Receives conference broadcast payloads whose root tag has no branch here, and reports
     * whether it consumed them.
     */
    private final ConferenceEventHandler extensionHandler;

    // Dispatches a stored response again at a later time.
    public class DelayedResponse implements Runnable {
        /**
         * The request code, type and rewritten response text are captured so the replay goes
         * through processResponse exactly as a fresh response would.
         */
        private final int requestCode;
        private final MocaCommon.ResponseType type;
        private final String response;

        private DelayedResponse(int requestCode, MocaCommon.ResponseType type, String response) {
            this.requestCode = requestCode;
            this.type = type;
            this.response = response;
        }

        @Override
        public void run() {
            // Passing null push info means the replay uses the current time as fcmtime. It counts
            // as push-delivered only if its own text produces an "fcm" key.
            processResponse(this.requestCode, this.type, this.response, null);
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Delivers one typing-state change after the debounce delay set by the INDM or GROUP_INDM
     * branch. The user and group id together form its key in typingTasks.
     */
    public class TypingTimeout implements Runnable {

        private final String user;
        private final String groupId;
        private final boolean typing;

        public TypingTimeout(String user, String groupId, boolean typing) {
            this.user = user;
            this.groupId = groupId;
            this.typing = typing;
        }

        @Override
        public void run() {
            // The entry is removed before delivery, so a later indicator for the same pair starts
            // a new debounce instead of replacing this finished task. The key must be built the
            // same way as in the INDM branch.
            typingTasks.remove(this.user + this.groupId);

            // Group typing is delivered without a block check. One-to-one typing is dropped if the
            // sender is blocked at delivery time, not at receipt.
            if (!TextUtils.isEmpty(this.groupId)) {
                listener.onReceiveIMGroupTypingStatus(this.typing, this.groupId, this.user);
            } else {
                if (!isBlocked(this.user)) {
                    listener.onReceiveIMTypingStatus(this.typing, this.user);
                }
            }
        }
    }

    /**
     * Entry point for one raw response. It classifies the text by its leading tag and forwards it,
     * with any push info, to processResponse.
     */
    public class ResponseTask implements Runnable {
        private final int requestCode;
        private final String response;
        private final MOCA_FCM_INFO fcmInfo;

        public ResponseTask(int requestCode, String response, MOCA_FCM_INFO fcmInfo) {
            this.requestCode = requestCode;
            this.response = response;
            this.fcmInfo = fcmInfo;
        }

        @Override
        public void run() {
            // Any exception thrown while classifying, or inside processResponse and what it calls,
            // is caught and dropped here. A malformed response or a failing branch therefore ends
            // only the handling of that one response.
            try {
                String response = this.response;
                // Only the first 40 characters are inspected, so the opening tag must close within
                // them. A 100-character response is cut to 40; a 12-character one is kept whole.
                int end = response.length() > 40 ? 40 : response.length();
                String response1 = response.substring(0, end);
                // Takes everything up to and including the first ">": "<tag>body" gives "<tag>".
                // With no ">" in the window, indexOf returns -1, the end index becomes 0 and the
                // tag is empty.
                String s1 = response1.substring(0, response1.indexOf(">") + 1);
                MocaCommon.ResponseType kind = MocaCommon.ResponseType.fromTag(s1);
                // Responses whose tag maps to NONE stop here, so nothing is parsed or reported for
                // them.
                if (kind == MocaCommon.ResponseType.NONE) {
                    return;
                }

                processResponse(this.requestCode, kind, this.response, this.fcmInfo);

            } catch (Exception e) {}
        }
    }

    /**
     * Parses the response into a key/value map and runs the branch for its type. Branches stop
     * early with break or return when a required value is missing, the item is unknown, or the
     * result would repeat stored state. Helpers called here receive the same map, so keys added or
     * removed earlier in a branch reach them changed.
     */
    private void processResponse(int requestCode, MocaCommon.ResponseType kind, String response, MOCA_FCM_INFO fcmInfo) {
        final HashMap<String, String> mapResponse = ResponseParser.parse(kind, false, response);
        String status = mapResponse.get("status");
        // A response counts as push-delivered if its own map has an "fcm" key or push info was
        // supplied. In the second case the key is added, so the map carries the flag into every
        // helper it is passed to.
        boolean isFcm = mapResponse.containsKey("fcm");
        if (!isFcm) {
            isFcm = fcmInfo == null ? false : true;
            if (isFcm) {
                mapResponse.put("fcm", "fcm");
            }
        }
        // fcmtime is the push event time when push info exists, otherwise now. Many branches use
        // it as the fallback timestamp for notices, messages and edits.
        long fcmtime = fcmInfo != null ? fcmInfo.when : System.currentTimeMillis();
        // A missing status becomes empty and the comparison ignores case, so "Success" and
        // "SUCCESS" both set isSuccess. Any other value, including no status at all, leaves it
        // false.
        status = (status == null) ? "" : status;
        String statusl = status.toLowerCase();
        boolean isSuccess = statusl.equals("success");
        switch (kind) {
            case MEDIA_RECEIPTS_REQUEST:
            case MEDIA_RECEIPTS_NOTIFY:
            case GROUP_MEDIA_RECEIPTS_REQUEST:
            case GROUP_MEDIA_RECEIPTS_NOTIFY:
            case RECEIPTS_NOTIFY:
            // All six receipt kinds share one path and act only on success. The four MEDIA kinds
            // are treated as file receipts, which read their id from "fileid" and choose the media
            // callbacks.
            case RECEIPTS_REQUEST: {
                if (isSuccess) {
                    boolean isFile = false;
                    switch (kind) {
                        case MEDIA_RECEIPTS_REQUEST:
                        case MEDIA_RECEIPTS_NOTIFY:
                        case GROUP_MEDIA_RECEIPTS_REQUEST:
                        case GROUP_MEDIA_RECEIPTS_NOTIFY:
                            isFile = true;
                            break;
                        default:
                            break;
                    }
                    // The sender is read from "username", or from "fromuser" when that is empty.
                    String frmuser = mapResponse.get("username");
                    if (TextUtils.isEmpty(frmuser)) {
                        frmuser = mapResponse.get("fromuser");
                    }

                    // isLogin is true when the receipt comes from the logged-in user. A NOTIFY
                    // receipt from anyone else is dropped, while REQUEST receipts go on whoever
                    // sent them. isLogin is passed to every callback below.
                    boolean isLogin = MocaCore.isSelf(frmuser);
                    if (!isLogin) {
                        switch (kind) {
                            case MEDIA_RECEIPTS_NOTIFY:
                            case GROUP_MEDIA_RECEIPTS_NOTIFY:
                            case RECEIPTS_NOTIFY:
                                return;
                            default:
                                break;
                        }
                    }

                    // File receipts read "fileid" and fall back to "imid"; message receipts read
                    // "imid" in both lookups.
                    String imid = mapResponse.get(isFile ? "fileid" : "imid");
                    if (TextUtils.isEmpty(imid)) {
                        imid = mapResponse.get("imid");
                    }
                    // A comma-separated id list takes the batch path: "m1,m2,m3" becomes three
                    // ids. All are marked read in one call, the reported ids are split into group
                    // and one-to-one lists, and the single-id path below is skipped even when no
                    // stored message matches.
                    if (!TextUtils.isEmpty(imid) && imid.contains(",")) {
                        String[] imids = imid.split(",");
                        List<Message> msgs = ImTable.getInstance().getMessages("subset", imids);
                        if (msgs.size() != 0) {
                            ImTable.getInstance().markRead(false, imids);
                            List<String> readMsgIds = new ArrayList<>();
                            List<String> readGrpMsgIds = new ArrayList<>();
                            String localGuid = null;
                            for (Message msg : msgs) {
                                // A message is reported unless it is outgoing and already locally
                                // Read, so incoming messages are always included. The peer of the
                                // first reported message is used for the whole batch.
                                if ((!msg.isOutgoing || msg.localStatus != MOCA_DIRECTION_STATUS.Read)) {
                                    if (!TextUtils.isEmpty(msg.groupId)) {
                                        readGrpMsgIds.add(msg.imId);
                                    } else {
                                        readMsgIds.add(msg.imId);
                                    }
                                    if (localGuid == null) {
                                        localGuid = msg.getPeer(false);
                                    }
                                }

                            }
                            // Each callback fires only for a non-empty list, so a batch with no
                            // qualifying messages updates the table but reports nothing.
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

                    // On the single-id path, an unknown id or a message whose Status is already
                    // Read ends processing. A repeated receipt for the same message is therefore a
                    // no-op.
                    Message msg = ImTable.getInstance().getMessage(imid);
                    if (msg != null) {
                        if (msg.status == MOCA_DIRECTION_STATUS.Read) {
                            return;
                        }
                        // Writes the numeric status 6 to Status and the current time to ReadTime.
                        // LocalStatus also gets 6 unless it is already Read.
                        ContentValues values = new ContentValues();
                        if (msg.localStatus != MOCA_DIRECTION_STATUS.Read) {
                            values.put(ImTable.Column.LocalStatus.name(), 6);
                        }
                        values.put(ImTable.Column.Status.name(), 6);
                        values.put(ImTable.Column.ReadTime.name(), System.currentTimeMillis());
                        ImTable.getInstance().update(values, imid);
                        // msg still holds the values read before the update, so this test uses the
                        // old LocalStatus. The four callbacks are chosen by file versus text and
                        // group versus one-to-one. Group callbacks carry the group id and sender;
                        // one-to-one callbacks carry the stored contact.
                        if (!msg.isOutgoing || msg.localStatus != MOCA_DIRECTION_STATUS.Read) {

                            boolean grp = !TextUtils.isEmpty(groupId);

                            if (isFile) {
                                if (grp) {
                                    listener.onReceivedGroupMediaRead(groupId, frmuser, imid, isLogin);
                                } else {
                                    listener.onReceivedMediaRead(msg.contact, imid, isLogin);
                                }
                            }
                            else {
                                if (grp) {
                                    listener.onReceivedGroupIMRead(groupId, frmuser, imid, isLogin);
                                }  else {
                                    listener.onReceivedIMRead(msg.contact, imid, isLogin);
                                }
                            }
                        }
                    }
                }
                break;
            }

            case SERVER_INFO: {

                // Parsed separately from mapResponse, with -1 as the second argument. A non-empty
                // domain is stored as MocaCore.serverDomain and passed as both the second and
                // third callback arguments; the gateway name may be null.
                LinkedHashMap<String,String> mapsi = ResponseParser.parseServerInfo(response, -1);
                if (mapsi != null) {
                    String gw = mapsi.get("gwname");
                    String domain = mapsi.get("domain");
                    if (!TextUtils.isEmpty(domain)) {
                        MocaCore.serverDomain = domain;
                        listener.onServerInfo(gw, domain, domain);
                    }
                }

                break;
            }

            case CERT_INFO: {
                // Certificate handling runs on a new thread. In the direct case the engine is
                // updated from that thread; after a revalidation the engine call is posted through
                // handler.
                new Thread() {
                    @Override
                    public void run() {
                        // Direct case: a certificate is already stored and no earlier validation
                        // failed. The engine is told validation passed, with empty info, and
                        // nothing else runs.
                        final boolean isDirect = !TextUtils.isEmpty(MocaCore.account.certificate.getCertificate())
                                && !MocaCore.connectionState.certFailed;

                        if (isDirect) {
                            MocaCore.engine.UpdateCertValidation(true, "");
                            return;
                        }
                        // Otherwise the certificate is reloaded and the response verified. If
                        // verification does not process it, the engine gets no update.
                        MocaCore.account.certificate.reload();
                        boolean processed = ResponseParser.verifyCertificate(response);
                        if (!processed) {
                            return;
                        }

                        MocaCore.account.certificate.getCertificate();

                        long certTime = MocaCore.account.certificate.getValidatedTime();
                        // Revalidation happens only when the certificate was never validated (-1)
                        // or was last validated more than 60 000 ms ago. If it was validated 30 s
                        // ago, this is skipped and the engine gets no update from this response.
                        if (certTime == -1 || (System.currentTimeMillis() - certTime > 60*1000)) {
                            final boolean resetFail = MocaCore.account.certificate.validate();

                            final String str = MocaCore.account.certificate.getInfo();
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    MocaCore.engine.UpdateCertValidation((resetFail), str);
                                }
                            };

                            // certFailed is set on the worker thread before the engine call is
                            // posted. A later CERT_INFO therefore already sees the new value, even
                            // if the posted runnable has not run yet.
                            MocaCore.connectionState.certFailed = !resetFail;
                            handler.post(runnable);

                        }


                    }
                }.start();

                break;
            }

            case CERT_VERIFITY: {
                // Only the exact value "failed" counts as failure; a missing or different value is
                // treated as verified.
                String verifystatus = ResponseParser.getValue(response, "certverifystatus");
                boolean status1 = true;
                if (verifystatus != null &&  verifystatus.equals("failed")) {
                    status1 = false;
                }

                String str = MocaCore.account.certificate.getInfo();

                listener.onCertVerifyStatus(status1, str);
                // On failure the listener is told first, then the connection is updated with
                // (false, false) and MocaCore.state becomes MOCA_STATE_CERT_ERROR.
                if (!status1) {
                    controller.updateConnection(false, false);
                    MocaCore.state = MOCA_STATE.MOCA_STATE_CERT_ERROR;
                }
                break;
            }

            case LOGIN: {
                if (isSuccess) {
                    // Order on success: reset the session, run the shared success handling, apply
                    // the login type, mark the account Registered and notify the controller, then
                    // parse profile details and the clock offset, and finally report the profile.
                    MocaCore.account.resetSession();

                    handleLoginSuccess(statusl, mapResponse);
                    // "joinmeeting" also parses the map into controller.scheduledMeeting, and the
                    // listener receives a new MOCA_SCHEDULE_MEETING built from it. "login" only
                    // runs handleLoginType, and other types skip both.
                    String logintype = StringUtil.normalize(mapResponse.get("type"));
                    if (logintype.equals("joinmeeting")) {
                        handleLoginType(logintype, mapResponse);
                        controller.scheduledMeeting.parse(mapResponse);
                        listener.onReceivedScheduleMeeting(new MOCA_SCHEDULE_MEETING(controller.scheduledMeeting));
                    }  else if (logintype.equals("login")) {
                        handleLoginType(logintype, mapResponse);
                    }

                    MocaCore.account.registrationState = MocaCommon.RegistrationState.Registered;
                    controller.onRegistered();

                    MocaCore.profileDetails.parse(mapResponse);

                    // A missing or unparseable client time falls back to now minus 250 ms.
                    // clienttime is therefore never -1 here, and only a bad servertime skips the
                    // offset update.
                    String str1 = mapResponse.get("clienttime");
                    long clienttime = StringUtil.parseTime(str1, -1L);
                    if (clienttime == -1) {
                        clienttime = System.currentTimeMillis() -250;
                    }
                    String str2 = mapResponse.get("servertime");
                    long servertime = StringUtil.parseTime(str2, -1L);
                    if (clienttime != -1 && servertime != -1) {
                        // The offset is client time minus server time: client 10 000 and server 9
                        // 000 give 1 000. It is stored on the account and also passed to
                        // controller.callback.
                        long delay = clienttime-servertime;
                        MocaCore.account.setServerTimeOffset(delay);
                        controller.callback.onServerTime(clienttime, servertime, delay);
                    }
                    listener.onProfileDetails(new MocaSettings.ProfileDetail(MocaCore.profileDetails));
                } else {
                    // On failure the account is copied into MOCA_LOGIN_USER before any guest
                    // cleanup. A guest's profile row is deleted and the guest is logged out before
                    // the failure is reported.
                    MOCA_LOGIN_USER user = new MOCA_LOGIN_USER(MocaCore.account);
                    String msg = StringUtil.decode(mapResponse.get("message"));

                    if (MocaCore.account.guestClient.isOn) {
                        ProfileTable.getInstance().delete(MocaCore.account.getUserId());
                        controller.logoutGuest();
                    }

                    // -111 is the default status code when "statuscode" supplies no number.
                    // getErrorMessage turns the code and the decoded server message into the
                    // reported text.
                    int statusCode = StringUtil.parseInt(mapResponse.get("statuscode"), -111);

                    listener.onLoginStatus("fail", user, statusCode, getErrorMessage(statusCode, msg));
                }
                break;
            }
            case REGISTER: {
                if (isSuccess) {
                    // On success the tokens, registration values and feature flags are copied onto
                    // the account; each flag defaults to false when its key is missing.
                    MocaCore.account.ctoken = mapResponse.get("ctoken");

                    MocaCore.account.parseRegistration(mapResponse);

                    MocaCore.account.p2pRecording = StringUtil.parseBoolean(mapResponse.get("p2precording"), false);
                    MocaCore.account.mcuRecording = StringUtil.parseBoolean(mapResponse.get("mcurecording"), false);
                    MocaCore.account.locationServices = StringUtil.parseBoolean(mapResponse.get("locationservices"), false);

                    MocaCore.connectionState.registered = true;
                    MocaCore.account.activated = true;

                    MocaCore.state = MOCA_STATE.MOCA_STATE_ACTIVATED;

                    // The server presence is adopted only when selfActiveUsersCount is above zero.
                    // A missing count (-1) or zero keeps the current presence, which is also the
                    // fallback passed to getPresence.
                    int activeCount = StringUtil.parseInt(mapResponse.get("selfActiveUsersCount"), -1);
                    if (activeCount > 0) {
                        String presence = StringUtil.decode(mapResponse.get("presence"));
                        MocaCore.account.presence = MOCA_USER_PRESENCE.getPresence(presence, MocaCore.account.presence);
                    }
                    // onActivated runs first. After it the predefined texts are reported, the
                    // post-login request is sent, the REST token is set and the contact sync
                    // starts.
                    controller.onActivated(true);

                    String msgs = StringUtil.decode(mapResponse.get("clientpredefinedtexts"));
                    ArrayList<String> predefinedMessages = StringUtil.splitList(msgs);
                    listener.onPredefinedUiText(predefinedMessages);

                    Requests.sendPostLogin();

                    RestRequests.setToken(mapResponse.get("atoken"));

                    // A full contact sync is requested when the last sync time is below 1, meaning
                    // no sync has been recorded. Otherwise the argument is false.
                    splitAndGetGetAllContacts(MocaCore.account.getLastSyncTime() < 1L, null);
                } else {
                    // Every non-success register response is reported as the same generic login
                    // error with code -1.
                    listener.onErrorOccurred("login", -1, "Login is not successful");
                }
                break;
            }
            case UNREGISTER: {
                if (isSuccess) {
                    // The device count keeps its current value when "registereddevices" gives no
                    // number. The listener is called on both success and failure.
                    MocaCore.account.registeredDevices = StringUtil.parseInt(mapResponse.get("registereddevices"), MocaCore.account.registeredDevices);
                    MocaCore.account.setRegistered(false);
                    MocaCore.account.deviceList.clear();
                    controller.onUnregistered();
                }
                listener.onUserUnregistered(isSuccess, MocaCore.account.username);
                break;
            }

            case SEND_DEVICE_TOKEN: {
                if (isSuccess) {

                    String value = ProfileTable.getInstance().getDeviceToken(MocaCore.account);
                    if (!TextUtils.isEmpty(value)) {

                        // Once the server accepts a stored token that carries the "DTADD||"
                        // marker, the token is saved again without it: "DTADD||abc" becomes "abc".
                        // replace removes every occurrence, not only the prefix.
                        if (value.startsWith("DTADD||")) {
                            value = value.replace("DTADD||", "");
                        }
                        ProfileTable.getInstance().setDeviceToken(MocaCore.account, value);
                    }

                }

                // The listener gets "add" whether or not the request succeeded.
                listener.onDeviceToken(isSuccess, "add");
                break;
            }

            case DELETE_DEVICE_TOKEN: {
                if (isSuccess) {

                    ProfileTable.getInstance().setDeviceToken(MocaCore.account, "");

                }

                listener.onDeviceToken(isSuccess, "delete");
                break;
            }

            case NR_NOTIFY: {
                if (isSuccess) {
                    // An "empty" marker makes the client send its own privacy settings and return
                    // without any callback. Otherwise the server values are parsed into the
                    // account.
                    if (mapResponse.containsKey("empty")) {
                        Requests.sendPrivacy(MocaCore.account.privacy);
                        return;
                    } else {
                        MocaCore.account.privacy.parse(mapResponse);
                    }
                }
                OnMocaListener d1 = listener;
                boolean success1 = isSuccess;
                // The privacy object is passed only when "statusmessage" is present, else null.
                // Without that key, a successful response also re-sends the current presence and
                // status message through setProfileInfo.
                MocaSettings.MOCA_PRIVACY privacy = mapResponse.containsKey("statusmessage") ? MocaCore.account.privacy : null;
                d1.onReceivedPrivacyStatus(success1, privacy);

                if (isSuccess && !mapResponse.containsKey("statusmessage")) {
                   controller.setProfileInfo(MocaCore.account.presence, MocaCore.account.statusMsg);
                }

                break;
            }

            case CALL_FORWARD_SETTING: {
                String setting = mapResponse.get("setting");
                // A setting missing from the parsed map is read directly from the raw response
                // text.
                setting = TextUtils.isEmpty(setting) ? ResponseParser.getValue(response, "setting") : setting;
                String exclusionList = mapResponse.get("exclusionlist");
                String forwardTo = mapResponse.get("forwardto");

                listener.onReceivedCallForwardSetting(isSuccess, setting, forwardTo, exclusionList);

                break;
            }

            case PROFILE_INFO: {
                ContentValues dValues;
                if (isSuccess) {
                    String displayName = StringUtil.decode(mapResponse.get("displayname"));
                    // An empty name, or one equal to the current display name, leaves the profile
                    // untouched and reports nothing. account.displayName must be non-null for this
                    // comparison.
                    if (TextUtils.isEmpty(displayName) || MocaCore.account.displayName.equals(displayName)) {
                        break;
                    }
                    dValues = new ContentValues();
                    // The profile row is written before the in-memory account, so both already
                    // hold the new name when the listener runs.
                    dValues.put(ProfileTable.Column.DisplayName.name(), displayName);
                    ProfileTable.getInstance().update(dValues, MocaCore.account.getUserId());
                    MocaCore.account.displayName = displayName;
                    listener.onProfileInfoChanged(MocaCore.account.displayName, MocaCore.account.presence, MocaCore.account.statusMsg);
                }
                break;
            }

            case GET_DISPLAY_NAME: {
                // Only responses whose requesttype is "selfdisplayname" update the profile. The
                // name comes from "data", and the rest mirrors PROFILE_INFO.
                if (isSuccess && StringUtil.normalize(mapResponse.get("requesttype")).equals("selfdisplayname")) {
                    String displayName = StringUtil.decode(mapResponse.get("data"));
                    if (TextUtils.isEmpty(displayName) || MocaCore.account.displayName.equals(displayName)) {
                        break;
                    }
                    ContentValues dValues = new ContentValues();
                    dValues.put(ProfileTable.Column.DisplayName.name(), displayName);
                    ProfileTable.getInstance().update(dValues, MocaCore.account.getUserId());
                    MocaCore.account.displayName = displayName;
                    listener.onProfileInfoChanged(MocaCore.account.displayName, MocaCore.account.presence, MocaCore.account.statusMsg);
                }
                break;
            }

            case SEND_STATUS_MESSAGE: {
                if (isSuccess) {
                    String msg = StringUtil.decode(mapResponse.get("statusmsg"));
                    // An empty message is never stored here, so a cleared status cannot reach the
                    // profile through this path. An unchanged one is skipped without a callback.
                    if (!TextUtils.isEmpty(msg) && !MocaCore.account.statusMsg.equals(msg)) {
                        ContentValues values = new ContentValues();
                        values.put(ProfileTable.Column.StatusMsg.name(), msg);
                        ProfileTable.getInstance().update(values, MocaCore.account.getUserId());
                        MocaCore.account.statusMsg = msg;
                        listener.onProfileInfoChanged(MocaCore.account.displayName, MocaCore.account.presence, MocaCore.account.statusMsg);
                    }
                }
                break;
            }

            case GROUP_CONFERENCE_USER_CHECK: {
                if (isSuccess) {

                    // The two lists come from "xobousers" and "nonxobousers", falling back to
                    // "mocausers" and "nonmocausers" when empty.
                    String tid = StringUtil.decode(mapResponse.get("tid"));

                    String xobousers = mapResponse.get("xobousers");
                    if (TextUtils.isEmpty(xobousers)) {
                        xobousers = mapResponse.get("mocausers");
                    }
                    String nonxobousers = mapResponse.get("nonxobousers");

                    if (TextUtils.isEmpty(nonxobousers)) {
                        nonxobousers = mapResponse.get("nonmocausers");

                    }
                    List<String> mocaList = StringUtil.splitList(xobousers);
                    List<String> nonMocaList = StringUtil.splitList(nonxobousers);

                    // A transaction id containing both "ui-" and ":" sends its result straight to
                    // onCheckUsers, keyed by the second ":"-separated part: "ui-x:42:y" gives
                    // "42". Users are first flagged in the contact table, false for the first list
                    // and true for the second.
                    if (tid.contains("ui-") && tid.contains(":")) {
                        String uid = tid.split(":")[1];
                        ContactTable.getInstance().setUsers(mocaList, false);
                        ContactTable.getInstance().setUsers(nonMocaList, true);
                        listener.onCheckUsers("success", uid, mocaList, nonMocaList);

                        return;
                    }
                    // A result naming exactly one user in total, while checks are pending on the
                    // controller, is resolved through checkUser: true for the first list, false
                    // for the second. Every other result goes to handleCheckUsers.
                    boolean success = true;
                    if (mocaList.size() + nonMocaList.size() == 1) {
                        if (controller.pendingUserChecks.size() != 0) {
                            if (mocaList.size() == 1) {
                                controller.checkUser(true, mocaList.get(0));
                                success = false;
                            } else {
                                if (nonMocaList.size() == 1) {
                                    controller.checkUser(false, nonMocaList.get(0));
                                    success = false;
                                }
                            }
                        }
                    }

                    if (success) {
                        controller.handleCheckUsers(mocaList, nonMocaList);
                    }

                    break;
                }
                // A failed check reports nothing.
                break;
            }
            case CONTACT_INVITE: {
                String grpUser = mapResponse.get("username");
                listener.onContactInvited(isSuccess, grpUser);
                break;
            }
            case ADD_CONTACT: {
                String groupId;
                String displayName;

                // Without a contact number nothing happens, even on failure.
                String contactNumber = mapResponse.get("contactusername");
                if (TextUtils.isEmpty(contactNumber)) {
                    break;
                }
                groupId = mapResponse.get("groupid");
                displayName = mapResponse.get("displayname");

                String email = mapResponse.get("emailid");
                displayName = StringUtil.decode(displayName);

                boolean deleted = false;

                // A one-to-one add inserts the contact row whether or not the server accepted it;
                // only success marks it as a server contact. The display name falls back to the
                // number.
                if (TextUtils.isEmpty(groupId)) {
                    String presence = StringUtil.decode(mapResponse.get("presence"));
                    long lastseen = StringUtil.parseTime(mapResponse.get("lastseen"), -1L);
                    String statusMsg = mapResponse.get("statusmsg");
                    statusMsg = StringUtil.decode(statusMsg);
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

                    // The insert result is kept in deleted. On success, onContactAdded fires only
                    // when it is true.
                    deleted = ContactTable.getInstance().insert(contact);
                }
                if (isSuccess) {
                    if (!TextUtils.isEmpty(groupId)) {

                        // Group add: an existing participant ends processing with no callback. A
                        // missing display name is taken from the contact table. The participant is
                        // stored with role 2 and the transaction id, which is empty when absent.
                        GroupParticipant existing = GroupParticipantTable.getInstance().getParticipant(groupId, contactNumber);
                        if (existing != null) {
                            break;
                        }
                        if (TextUtils.isEmpty(displayName)) {
                            String dispName = ContactTable.getInstance().getDisplayName(contactNumber);
                            if (!TextUtils.isEmpty(dispName)) {
                                displayName = dispName;
                            }
                        }

                        GroupParticipant groupParticipant = new GroupParticipant();
                        groupParticipant.groupId = groupId;
                        groupParticipant.user = contactNumber;
                        groupParticipant.role = 2;
                        groupParticipant.displayName = displayName;
                        String transactionId = StringUtil.nonNull(mapResponse.get("transactionid"));
                        groupParticipant.transactionId = transactionId;
                        GroupParticipantTable.getInstance().insert(groupParticipant);

                        String desc = null;
                        if (!TextUtils.isEmpty(groupId))  {

                            listener.onContactAddedToGroup(isSuccess, groupId, contactNumber, null);
                        }
                        // If a message is stored under the transaction id, its text is rebuilt
                        // from every participant added in that transaction and edited in place.
                        // Otherwise a new notice is created for this one contact.
                        Message msg = ImTable.getInstance().getMessage(transactionId);
                        if (msg != null) {
                            List<GroupParticipant> participants = GroupParticipantTable.getInstance().getParticipantsByTransaction(groupId, transactionId);
                            if (participants != null && participants.size() != 0) {
                                // With participants Ann and Bob the text becomes "<b>You</b> have
                                // added <b>Ann, Bob</b> to this conversation". The separator goes
                                // before every name except the first.
                                StringBuilder sb = new StringBuilder();
                                sb.append("<b>You</b> have added <b>");
                                boolean notFirst = false;
                                for (GroupParticipant participant : participants) {
                                    if (notFirst)
                                        sb.append(", ");
                                    sb.append(participant.displayName);
                                    notFirst = true;
                                }
                                sb.append("</b> to this conversation");
                                desc = sb.toString();
                            }
                        }

                        if (!TextUtils.isEmpty(desc)) {
                            ContentValues values = new ContentValues();
                            // The table stores the rebuilt text encoded with IsEdited set; the
                            // listener gets the plain text in a MOCA_IM marked as edited.
                            values.put(ImTable.Column.IsEdited.name(), true);
                            values.put(ImTable.Column.Message.name(), StringUtil.encode(desc, true));

                            ImTable.getInstance().update(values, transactionId);
                            MOCA_IM im = new MOCA_IM(msg, true);
                            im.isEdited = true;
                            im.message = desc;
                            listener.onReceivedGroupEditIM(im.gid, im.imId, im);
                        } else {
                            desc = "<b>You</b> have added <b>" + displayName + "</b> to this conversation";
                            MOCA_IM im = addGroupNotice(transactionId, groupId, desc, fcmtime);
                            listener.onReceivedGroupIM(im.gid, im.imId, im);
                        }

                        // A successful group add returns here, so onContactAdded below is reached
                        // only by one-to-one adds.
                        return;
                    }

                    if (!deleted) {
                        break;
                    }
                } else {
                    // A failed group add reports onContactAddedToGroup with false and stops. A
                    // failed one-to-one add falls through to onContactAdded with false.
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
                // The contact is named by "contactusername", then by "username". Changes to the
                // user's own number, or to contacts not in the table, are ignored.
                if (TextUtils.isEmpty(grpNumber)) {
                    grpNumber = number;
                }
                if (TextUtils.isEmpty(grpNumber) || MocaCore.account.username.equals(grpNumber)) {
                    break;
                }

                Contact contactInfo = ContactTable.getInstance().getContact(grpNumber);
                if (contactInfo == null) {
                    break;
                }
                String displayName = mapResponse.get("displayname");
                String email = mapResponse.get("emailid");
                ContentValues values = new ContentValues();

                // Only non-empty fields that differ from the stored contact are written. No
                // listener is called for this type.
                if (!TextUtils.isEmpty(displayName) && StringUtil.isChanged(contactInfo.name, displayName)) {
                    values.put(ContactTable.Column.RName.name(), displayName);
                }
                if (!TextUtils.isEmpty(email) && StringUtil.isChanged(contactInfo.email, email)) {
                    values.put(ContactTable.Column.Email.name(), email);
                }
                ContactTable.getInstance().update(values, grpNumber);


                break;
            }

            case DELETE_CONTACT: {
                String delnumber = mapResponse.get("contactusername");
                if (isSuccess) {

                    // On success the contact's files are removed and its messages are read before
                    // the contact row is deleted. If any messages exist, the server is asked to
                    // delete the conversation after the contacts are refreshed.
                    FileUtil.deleteContactFiles(delnumber);
                    List<Message> msgs = ImTable.getInstance().getMessagesByContact(delnumber, -1);
                    ContactTable.getInstance().delete(delnumber);
                    controller.refreshContacts(false, true);
                    if (msgs != null && msgs.size() != 0) {
                        Requests.deleteConversation(delnumber, false);
                    }
                } else {
                    // On failure a local-only contact is removed. A local-only or unknown contact
                    // is then reported as deleted successfully, while a server contact keeps the
                    // failure.
                    Contact contactInfo = ContactTable.getInstance().getContact(delnumber);
                    if (contactInfo != null && !contactInfo.serverContact) {
                        ContactTable.getInstance().delete(delnumber);
                    }
                    if (contactInfo == null || !contactInfo.serverContact) {
                        isSuccess = true;
                    }
                }
                listener.onContactDeleted(isSuccess, delnumber);
                break;
            }

            case FILE_TRANSFER_DATA:
            case FILE_TRANSFER_DATA_UPLOAD:
            case FILE_TRANSFER_DATA_DOWNLOAD: {
                // The request code travels with the event, together with the parsed map and raw
                // text, so FileTransfers receives everything this response carried.
                FileTransfers.handle(this, new MocaCommon.FileTransferEvent(requestCode, kind, isSuccess, response, mapResponse));
                break;
            }

            case BLOCK_CONTACT:
            case UNBLOCK_CONTACT: {
                String delnumber = mapResponse.get("contactusername");
                boolean block = (kind == MocaCommon.ResponseType.BLOCK_CONTACT);
                if (isSuccess) {

                    ContentValues values = new ContentValues();
                    // On success the table stores the blocked flag and "Offline" presence for both
                    // block and unblock. The cached contact gets the flag, but its presence is set
                    // to Offline only when blocking.
                    values.put(ContactTable.Column.Blocked.name(), block);
                    values.put(ContactTable.Column.Presence.name(), "Offline");
                    ContactTable.getInstance().update(values, delnumber);
                    MOCA_CONTACT contact = controller.getContact(false, delnumber);
                    if (contact != null) {
                        contact.isBlocked = block;
                        if (block) {
                            contact.presence = "Offline";
                        }
                        controller.updateContact(contact);
                    }
                }

                if (block) {
                    listener.onContactBlocked(isSuccess, delnumber, false);
                } else {
                    listener.onContactUnblocked(isSuccess, delnumber, false);
                }

                // After a successful block the listener receives the contact's cached info and a
                // null picture. After a successful unblock, fresh presence is requested from the
                // server instead.
                if (isSuccess) {
                    if (block) {
                        MOCA_CONTACT contact = controller.getContact(false, delnumber);
                        if (contact != null) {
                            listener.onContactInfo(contact.mobileNo, contact.presence, contact.statusMsg, contact.lastSeenAt);
                            listener.onReceivedContactPicture(delnumber, null);
                        }
                        break;
                    } else {
                        Requests.requestContactPresence(delnumber);
                    }
                }
                break;
            }

            case BLOCKED_CONTACTS:
            // These two kinds are accepted and ignored.
            case MODEL_INFO: {

                break;
            }

            case CONTACT_ENABLE: {
                if (isSuccess) {
                    // Enable passes true and disable passes false, each with the parsed map; a
                    // failure does nothing.
                    splitAndGetGetAllContacts(true, mapResponse);
                }

                break;
            }

            case CONTACT_DISABLE: {
                if (isSuccess) {
                    splitAndGetGetAllContacts(false, mapResponse);
                }

                break;
            }

            case CLIENT_INFO: {

                List<MocaSettings.ClientInfo> infos = ResponseParser.parseClientInfo(response);
                // The sender is read from the raw response's username tag rather than from the
                // parsed map.
                String from = XmlUtil.getTag(response, "username");
                listener.onContactClientInfo(isSuccess, from, infos);
                break;
            }

            case GET_CONTACTS_PRESENCE: {
                if (isSuccess) {
                    // This response carries only an upload URL. The data itself is fetched by a
                    // queued REST request, and an empty URL or a failure does nothing.
                    String uploadurl = mapResponse.get("uploadurl");
                    if (TextUtils.isEmpty(uploadurl)) {
                        break;
                    }
                    RestRequest request = RestRequests.create(RestRequestType.GET_CONTACTS_PRESENCE_REST, uploadurl);
                    RestClient.getInstance().enqueue(request);
                }
                break;
            }

            case GET_CONTACTS_LOCATION: {
                if (isSuccess) {
                    // Same pattern as presence, with the location REST request type.
                    String uploadurl = mapResponse.get("uploadurl");
                    if (TextUtils.isEmpty(uploadurl)) {
                        break;
                    }

                    RestRequest request = RestRequests.create(RestRequestType.GET_CONTACTS_LOCATION_REST, uploadurl);
                    RestClient.getInstance().enqueue(request);
                }
                break;
            }

            case GET_RECORDINGS: {
                if (isSuccess) {
                    // Same pattern, queuing the request for all recordings.
                    String uploadurl = mapResponse.get("uploadurl");
                    if (TextUtils.isEmpty(uploadurl)) {
                        break;
                    }
                    RestRequest request = RestRequests.create(RestRequestType.GET_ALL_RECORDINGS, uploadurl);
                    RestClient.getInstance().enqueue(request);
                }
                break;
            }

            case CALL_LOG_PUSH: {

                // A pushed call log holds one entry, so it is wrapped in root and calllogs tags to
                // match what the list parser reads. Only a result of exactly one entry is flagged
                // live and passed to controller.callback.
                String rsp = XmlUtil.wrap("root", XmlUtil.wrap("calllogs", response));
                List<MocaSettings.MOCA_CALL_LOG> callLogList = ResponseParser.parseCallLogs(kind, rsp);
                if (callLogList.size() == 1) {
                    MocaSettings.MOCA_CALL_LOG callLog = callLogList.get(0);
                    callLog.isLive = true;
                    controller.callback.onCallLog(callLog);
                }
                break;

            }

            case CALL_LOG: {
                if (isSuccess) {
                    // Same URL-to-REST pattern as presence, for the call log list.
                    String uploadurl = mapResponse.get("uploadurl");
                    if (TextUtils.isEmpty(uploadurl)) {
                        break;
                    }
                    RestRequest request = RestRequests.create(RestRequestType.CALL_LOGS, uploadurl);
                    RestClient.getInstance().enqueue(request);
                }
                break;
            }

            case LIVECHAT: {
                handleLiveChat(kind, response, mapResponse, null, fcmInfo);
                break;
            }
            case GET_GROUPS:  case GROUP_UPDATE: {
                long ts = fcmtime;
                // GET_GROUPS is parsed as groups with the path label "addgroup"; GROUP_UPDATE is
                // parsed as parties with "addparty". Both use fcmtime as the timestamp.
                boolean isCreate = kind == MocaCommon.ResponseType.GET_GROUPS;
                List<MOCA_GROUP_CONTACT> groups = null;
                String path = null;
                if (isCreate) {
                    path = "addgroup";
                    groups = ResponseParser.parseGroups(kind, response);
                } else {
                    path = "addparty";
                    groups = ResponseParser.parseParties(kind, response);
                }

                handleGroups(path, groups, ts);
                break;
            }

            case CREATE_GROUP_REQUEST: {

                long ts = fcmtime;
                String gid = mapResponse.get("groupid");
                String name = mapResponse.get("groupname");

                name = StringUtil.decode(name);
                if (isSuccess) {

                    // An already known group id ends processing without a callback or invitations.
                    if (GroupTable.getInstance().getGroup(gid) != null) {
                        break;
                    }

                    Group group = new Group();
                    group.id = gid;
                    group.name = name;
                    // The new group is owned by the current user. The user is added as a
                    // participant with role 0 unless already listed, and if already listed
                    // processing stops before the callback, notice and invitations.
                    group.owner = MocaCore.account.getUserId();

                    GroupTable.getInstance().insert(group);

                    List<String> memberIds = GroupParticipantTable.getInstance().getParticipantIds(gid);

                    if (memberIds != null && memberIds.contains(MocaCore.account.getUserId())) {
                        break;
                    }


                    GroupParticipant newGrp = new GroupParticipant();
                    newGrp.groupId = gid;
                    newGrp.user = MocaCore.account.getUserId();
                    newGrp.role = 0;
                    GroupParticipantTable.getInstance().insert(newGrp);

                    // Order on success: callback, group refresh, then a local creation notice
                    // stamped with fcmtime and reported as a received group IM.
                    listener.onCreatedGroup(isSuccess, gid, name);
                    controller.refreshGroups();

                    String desc = "<b>You</b> have created <b>" + name + "</b> conversation";
                    MOCA_IM im = addGroupNotice(null, gid, desc, ts);
                    listener.onReceivedGroupIM(im.gid, im.imId, im);
                } else {
                    listener.onCreatedGroup(isSuccess, gid, name);
                }

                if (isSuccess) {
                    List<String> numbers = new ArrayList<String>();
                    String str = mapResponse.get("participants");
                    if (!TextUtils.isEmpty(str)) {
                        numbers = StringUtil.splitList(str);
                    }

                    if (numbers != null && numbers.size() != 0) {
                        // All invitations from one create share a transaction id built from the
                        // prefix "tid_<count>_", e.g. "tid_3_" for three participants. Each invite
                        // uses the contact's name, type and email, or for an unknown number the
                        // number itself, "username" and an empty email.
                        String tid = "tid_" + numbers.size() + "_";
                        tid = StringUtil.newTransactionId(tid);
                        for (String num : numbers) {
                            Contact contact = ContactTable.getInstance().getContact(num);
                            String dispName = contact != null ? contact.name : num;
                            String uiName = contact != null ? contact.type : "username";
                            String mailId = contact != null ? contact.email : "";

                            Requests.inviteToGroup(num, StringUtil.sanitize(dispName), uiName, mailId, gid, StringUtil.sanitize(name), true, tid);

                        }
                    }
                }

                break;
            }
            case RENAME_GROUP: {

                long ts = fcmtime;
                String gid = mapResponse.get("groupid");
                String name = mapResponse.get("newgroupname");

                name = StringUtil.decode(name);

                // The new name is stored and a rename notice added only on success; the listener
                // is told on both outcomes.
                if (isSuccess) {

                    ContentValues values = new ContentValues();
                    values.put(GroupTable.Column.Name.name(), name);
                    GroupTable.getInstance().update(values, gid);

                    String desc = "<b>You</b> have renamed the conversation to <b>" + name + "</b>";
                    MOCA_IM im = addGroupNotice(null, gid, desc, ts);
                    listener.onReceivedGroupIM(im.gid, im.imId, im);
                }

                listener.onRenamedGroup(isSuccess, gid, name);
                break;
            }
            case DELETE_GROUP: {
                String gid = mapResponse.get("groupid");
                handleGroupDeleted(gid, isSuccess, fcmtime);
                break;
            }
            case LEAVE_GROUP: {
                handleGroupLeft(mapResponse.get("groupid"), isSuccess);
                break;
            }
            case DELETE_PARTICIPANT: {
                long ts = fcmtime;
                String groupId = mapResponse.get("groupid");
                String groupNumber = mapResponse.get("contactusername");
                // The participant row is deleted only on success. The removal notice is added only
                // when that delete reports true, so a participant missing locally gets no notice.
                boolean dialog = isSuccess ? GroupParticipantTable.getInstance().delete(groupId, groupNumber) : false;
                listener.onContactDeletedFromGroup(isSuccess, groupId, groupNumber);

                if (isSuccess && dialog) {
                    String contact = ContactTable.getInstance().getDisplayName(groupNumber);
                    String desc = "<b>You</b> have removed <b>" + contact + "</b> from this conversation";
                    MOCA_IM im = addGroupNotice(null, groupId, desc, ts);

                    listener.onReceivedGroupIM(im.gid, im.imId, im);
                }
                break;
            }
            case EDIT_PARTICIPANT_ROLE: {
                long ts = fcmtime;
                if (isSuccess) {
                    String gid = mapResponse.get("groupid");
                    String gnumber = mapResponse.get("contactusername");
                    String role = mapResponse.get("role");
                    // The role defaults to 2 and is also used as an index into
                    // MOCA_GROUP_ROLE.values(), so it must be a valid ordinal; 2 selects the third
                    // constant. The notice is added after the listener is told.
                    int gRole = StringUtil.parseInt(role, 2);

                    ContentValues values = new ContentValues();
                    values.put(GroupParticipantTable.Column.Role.name(), gRole);

                    GroupParticipantTable.getInstance().update(values, gid, gnumber);

                    listener.onChangeGroupRole(gid, gnumber, MOCA_GROUP_ROLE.values()[gRole]);
                    addRoleChangeNotice(true, gid, gnumber, gRole, ts);

                }
                break;
            }
            case ENABLE_GROUP:  case DISABLE_GROUP: {
                String gid = mapResponse.get("groupid");
                String number = mapResponse.get("fromuser");
                if (isSuccess) {
                    // On success the group's enabled flag is set and the status reported is
                    // "enabled" or "disabled"; on failure it is "fail".
                    boolean enable = (kind == MocaCommon.ResponseType.ENABLE_GROUP);
                    GroupTable.getInstance().setEnabled(gid, enable);
                    listener.onChangeGroupStatus(gid, number, enable ? "enabled" : "disabled");
                    break;
                }
                listener.onChangeGroupStatus(gid, number, "fail");
                break;
            }
            case GET_CUSTOM_PICTURE:  case GET_GROUP_PICTURE: {
                String grpNumber = mapResponse.get("picdata");
                // The "picdata" value is handed to the REST request of the matching picture type.
                // A failure or an empty value does nothing.
                if (isSuccess && !TextUtils.isEmpty(grpNumber)) {
                    RestRequest request = null;
                    if (kind == MocaCommon.ResponseType.GET_CUSTOM_PICTURE) {
                        request = RestRequests.create(RestRequestType.GET_CUSTOM_PICTURE, grpNumber);
                    } else {
                        request = RestRequests.create(RestRequestType.GET_GROUP_PICTURE, grpNumber);
                    }
                    RestClient.getInstance().enqueue(request);
                    break;
                }
                break;
            }
            case DELETE_PROFILE_PICTURE: {
                // The path is resolved first, so the same value is reported on both outcomes. On
                // success the file, the account picture and the profile Picture column are all
                // cleared.
                String fileName = FileUtil.getProfilePicturePath(true);
                if (isSuccess) {
                    FileUtil.deleteFile(fileName);

                    MocaCore.account.picture = null;
                    final ContentValues values = new ContentValues();
                    values.put(ProfileTable.Column.Picture.name(), "");
                    ProfileTable.getInstance().update(values, MocaCore.account.getUserId());
                }
                listener.onProfilePictureChanged(isSuccess, fileName);
                break;
            }

            case DELETE_GROUP_PICTURE: {
                String groupID = mapResponse.get("groupid");
                // The local group picture is deleted and reported with a null path whenever a
                // group id is present, independent of isSuccess. Without a group id nothing
                // happens.
                if (!TextUtils.isEmpty(groupID)) {
                    String fileName = FileUtil.getGroupPicturePath(groupID, true);
                    FileUtil.deleteFile(fileName);
                    listener.onGroupPictureChanged(isSuccess, groupID, null);

                }
                break;
            }

            case UPDATE_USER_PRIVACY_VALUE: {
                String privacyValue = mapResponse.get("value");
                String statusMsg = mapResponse.get("statusmsg");

                if (isSuccess) {
                    updatePrivacy(privacyValue, statusMsg);
                }
                break;
            }

            case MYSTATUS_SEND: {

                // An unknown status id is ignored. Otherwise the stored status becomes 3 on
                // success or 8 on failure before the listener is told.
                String uuid = mapResponse.get("statusid");
                MyStatus mystatus = MyStatusTable.getInstance().getStatus(uuid);
                if (mystatus == null) {
                    break;
                }
                ContentValues values = new ContentValues();
                values.put(MyStatusTable.Column.Status.name(), isSuccess ? 3 : 8);
                MyStatusTable.getInstance().update(values, uuid);
                listener.onMyStatusUpdate(isSuccess, uuid);
                break;
            }

            case MYSTATUS_RECEIVE: {
                handleMyStatus(false, response);
                break;
            }

            case MYSTATUS_MORE_INFO_LIKE: {
                String uuid = mapResponse.get("statusid");
                String isLike = mapResponse.get("islike");
                String username = mapResponse.get("username");
                // The like flag defaults to true when "islike" cannot be parsed. A failure or an
                // unknown status skips the table work and reports with a null owner.
                boolean like = StringUtil.parseBoolean(isLike, true);
                MyStatus result;
                String owner = null;
                if (isSuccess && (result = MyStatusTable.getInstance().getStatus(uuid)) != null) {
                    owner = result.owner;
                    HashMap<String, List<MyStatusInfo>> hs = MyStatusInfoTable.getInstance().getInfo(uuid,
                            MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.LikeOrDislike);
                    List<MyStatusInfo> infos;
                    // oneToOne stays true only if no Like or Dislike row exists for the status;
                    // rows of other types are skipped by continue. An existing row of the opposite
                    // kind is switched in place, keyed by status id.
                    boolean oneToOne = true;
                    if (hs != null && hs.size() != 0
                            && (infos = hs.get(uuid)) != null && infos.size() != 0) {
                        for (MyStatusInfo info : infos) {
                            switch (info.type) {
                                case Like: {
                                    if (!like) {
                                        ContentValues values = new ContentValues();
                                        values.put(MyStatusInfoTable.Column.Type.name(), MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.Dislike.ordinal());
                                        MyStatusInfoTable.getInstance().update(values, uuid);
                                    }
                                    break;
                                }
                                case Dislike: {
                                    if (like) {
                                        ContentValues values = new ContentValues();
                                        values.put(MyStatusInfoTable.Column.Type.name(), MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.Like.ordinal());
                                        MyStatusInfoTable.getInstance().update(values, uuid);
                                    }
                                    break;
                                }
                                default:
                                    continue;
                            }
                            oneToOne = false;
                        }
                    }

                    // With no previous reaction, a new row is inserted and the listener gets the
                    // user as liker or disliker. If a reaction already existed, control falls
                    // through to the call below with both users null: an earlier Like followed by
                    // a dislike becomes a Dislike row reported as null, null.
                    if (oneToOne) {
                        MyStatusInfo newInfo = new MyStatusInfo();
                        newInfo.statusId = uuid;
                        newInfo.user = username;
                        newInfo.time = System.currentTimeMillis();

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
                        MyStatusInfoTable.getInstance().insert(newInfo);
                        listener.onReceivedMyStatusLikeDislikeInfo(isSuccess, owner, uuid, likedBy, dislikedBy);
                        break;
                    }
                }

                listener.onReceivedMyStatusLikeDislikeInfo(isSuccess, owner, uuid, null, null);
                break;
            }

            case MYSTATUS_IM_LIST: {
                String uuid = mapResponse.get("statusid");
                String liked = mapResponse.get("likedmobiles");
                String disliked = mapResponse.get("dislikedmobiles");
                MyStatus result = MyStatusTable.getInstance().getStatus(uuid);
                // The like and dislike lists are passed as the raw strings from the response, with
                // the owner when the status is stored locally.
                listener.onReceivedMyStatusLikeDislikeInfo(isSuccess, (result != null) ? result.owner : null, uuid, liked, disliked);
                break;
            }

            case MYSTATUS_VIEW_COUNT: {

                String uuid = mapResponse.get("statusid");
                // Missing views count as 0. The count is stored only on success for a known
                // status, and the owner, held in groupId1, is null otherwise.
                int views = StringUtil.parseInt(mapResponse.get("views"), 0);
                MyStatus result = null;
                String groupId1 = null;

                if (isSuccess) {

                    result = MyStatusTable.getInstance().getStatus(uuid);
                    if (result != null) {

                        groupId1 = result.owner;
                        ContentValues values = new ContentValues();
                        values.put(MyStatusTable.Column.ViewCount.name(), views);
                        MyStatusTable.getInstance().update(values, uuid);
                    }
                }
                listener.onReceivedMyStatusViewCount(isSuccess, groupId1, uuid, views);
                break;
            }

            case MYSTATUS_VIEW_LIST: {

                String uuid = mapResponse.get("statusid");
                MyStatus result = MyStatusTable.getInstance().getStatus(uuid);
                // The info object is built from whatever the lookup returns, independent of
                // isSuccess.
                MOCA_MYSTATUS_INFO info = new MOCA_MYSTATUS_INFO(result);
                listener.onReceivedMyStatusViewDetails(isSuccess, info);
                break;
            }

            case MYSTATUS_DELETE: {

                String uuid = mapResponse.get("statusid");
                // The "username" value is reported as the owner. The local status and its file are
                // deleted only on success for a known id.
                String groupId = mapResponse.get("username");
                if (isSuccess) {
                    MyStatus myStatus = MyStatusTable.getInstance().getStatus(uuid);
                    if (myStatus != null) {
                        deleteMyStatus(uuid, myStatus.getFilePath());

                    }
                }
                listener.onReceivedMyStatusDelete(isSuccess, groupId, uuid);
                break;
            }

            case SEND_IM:
            case GROUP_IM: {
                long ts = fcmtime;

                // For both IM kinds, "imid" names the message; it is held in gid.
                String gid = mapResponse.get("imid");
                // Failure: a known message gets Status 8 and a "fail" callback for its group or
                // contact, and an unknown id is dropped. Expiry is never scheduled on this path.
                if (!isSuccess) {
                    Message im = ImTable.getInstance().getMessage(gid);

                    if (im != null) {
                        ContentValues values = new ContentValues();
                        values.put(ImTable.Column.Status.name(), 8);
                        ImTable.getInstance().update(values, gid);
                        if (!TextUtils.isEmpty(im.groupId)) {
                            listener.onSentGroupIM("fail", im.groupId, gid);
                            break;
                        }
                        listener.onSentIM("fail", im.contact, gid);
                        break;
                    }
                    break;
                }

                String number = mapResponse.get("fromuser");
                String groupNumber = mapResponse.get("groupid");

                // A one-to-one message from a blocked sender is deleted on the server without
                // being stored or reported.
                if (TextUtils.isEmpty(groupNumber) && isBlocked(number)) {
                    Requests.sendDeleteIm(gid, number, "", false);
                    break;
                }

                String ttl = mapResponse.get("ttl");

                // With a sender, the response is an incoming message or an echo of the user's own
                // message. Without one, it acknowledges a message this device sent.
                if (!TextUtils.isEmpty(number)) {
                    String msgData = mapResponse.get("msg");
                    // The text comes from "msg", then "text". Missing text and group id become
                    // empty strings, so the isEmpty tests below treat them as absent.
                    if (TextUtils.isEmpty(msgData)) {
                        msgData = mapResponse.get("text");
                    }
                    if (msgData == null) {
                        msgData = "";
                    }
                    if (groupNumber == null) {
                        groupNumber = "";
                    }
                    if (!MocaCore.isSelf(number)) {
                        boolean fcm = isFcm;
                        String timestamp = mapResponse.get("timestamp");
                        // The server timestamp is used when present; a missing or bad one falls
                        // back to fcmtime. A push marked as read stores the message as Read in
                        // both status fields, otherwise as Received.
                        long ts1 = StringUtil.parseTime(timestamp, -1L);
                        if (ts1 == -1) {
                            ts1 = ts;
                        }
                        Message newMSg = new Message();
                        newMSg.set(gid, groupNumber, number, msgData, ts1, ttl);
                        newMSg.status = (fcmInfo != null && fcmInfo.markedAsRead) ? MOCA_DIRECTION_STATUS.Read : MOCA_DIRECTION_STATUS.Received;
                        newMSg.localStatus = newMSg.status;
                        newMSg.compressed = true;
                        // The message is compressed before it is stored. The copy sent to the
                        // listener is decompressed again, so callers get plain text.
                        MessageCodec.compress(TAG + "->" + kind, true, newMSg);

                        // The listener is called only when the insert reports true.
                        boolean result = ImTable.getInstance().insert(false, newMSg, true);

                        if (result) {
                            MOCA_IM im = new MOCA_IM(newMSg, true);
                            im.isFcm = fcm;
                            if (im.isCompressed) {
                                im.isCompressed = false;
                                im.message = StringUtil.decompress(im.message);
                            }
                            if (!TextUtils.isEmpty(groupNumber)) {
                                listener.onReceivedGroupIM(groupNumber, gid, im);
                            } else {
                                listener.onReceivedIM(number, gid, im);
                            }
                        }
                    } else {
                        // Echo of the user's own message: if it is not stored locally, it is saved
                        // here as Sent. A one-to-one echo needs "touser" as its contact; without
                        // it processing stops.
                        Message newMSg = ImTable.getInstance().getMessage(gid);
                        if (newMSg == null) {
                            if (!TextUtils.isEmpty(msgData)) {
                                String toUser = mapResponse.get("touser");
                                long ts1 = StringUtil.parseTime(mapResponse.get("timestamp"), -1L);
                                if (ts1 == -1) {
                                    ts1 = ts;
                                }
                                Message sentMsg = new Message();
                                sentMsg.imId = gid;
                                sentMsg.message = msgData;
                                sentMsg.compressed = true;
                                MessageCodec.compress(TAG + "->" + kind, true, sentMsg);
                                sentMsg.type = MOCA_IM_TYPE.Text;
                                sentMsg.time = ts1;
                                sentMsg.status = MOCA_DIRECTION_STATUS.Sent;
                                sentMsg.ttl = ttl;
                                if (!TextUtils.isEmpty(groupNumber)) {
                                    sentMsg.groupId = groupNumber;
                                    sentMsg.contact = number;
                                    if (TextUtils.isEmpty(groupNumber)) {
                                        return;
                                    }
                                } else {
                                    if (TextUtils.isEmpty(toUser)) {
                                        return;
                                    }
                                    sentMsg.contact = toUser;
                                }
                                if (ImTable.getInstance().insert(false, sentMsg, true)) {
                                    MOCA_IM im = new MOCA_IM(sentMsg, true);
                                    im.isFcm = isFcm;
                                    if (im.isCompressed) {
                                        im.isCompressed = false;
                                        im.message = StringUtil.decompress(im.message);
                                    }
                                    if (!TextUtils.isEmpty(groupNumber)) {
                                        listener.onReceivedGroupIM(groupNumber, gid, im);
                                    } else {
                                        listener.onReceivedIM(number, gid, im);
                                    }
                                }
                            }
                        } else {
                            // A stored message already marked Sent ends here, and its expiry is
                            // not scheduled again. Otherwise it gets Status 3 and a success
                            // callback, and its stored ttl replaces the response ttl.
                            if (newMSg.status == MOCA_DIRECTION_STATUS.Sent) {
                                break;
                            }
                            ttl = newMSg.ttl;
                            ContentValues values = new ContentValues();
                            values.put(ImTable.Column.Status.name(), 3);
                            ImTable.getInstance().update(values, gid);

                            if (!TextUtils.isEmpty(groupNumber)) {
                                listener.onSentGroupIM("success", groupNumber, gid);
                            } else {
                                listener.onSentIM("success", number, gid);
                            }
                        }
                    }
                } else {

                    // Acknowledgement of a locally sent message: Status becomes 3, and the server
                    // timestamp replaces the stored time when present. When the response names no
                    // sender, the contact comes from the stored message.
                    Message newMSg = ImTable.getInstance().getMessage(gid);
                    if (newMSg != null) {
                        ttl = newMSg.ttl;
                        String timestamp = mapResponse.get("timestamp");
                        long ts1 = StringUtil.parseTime(timestamp, -1L);
                        ContentValues values = new ContentValues();
                        values.put(ImTable.Column.Status.name(), 3);
                        if (ts1 != -1) {
                            values.put(ImTable.Column.Time.name(), ts1);
                        }
                        ImTable.getInstance().update(values, gid);
                        if (!TextUtils.isEmpty(groupNumber)) {
                            listener.onSentGroupIM("success", groupNumber, gid);
                        } else {
                            if (TextUtils.isEmpty(number)) {
                                number = newMSg.contact;
                            }
                            listener.onSentIM("success", number, gid);
                        }
                    }

                }
                // Every success path that reaches this point with a non-empty ttl schedules expiry
                // for the message.
                if (!TextUtils.isEmpty(ttl)) {
                    scheduleExpiry(gid, null);
                }

                break;
            }

            case INDM:
            case GROUP_INDM: {

                // Typing indicators with no sender, or from the user's own account, are ignored.
                String username = mapResponse.get("fromuser");
                if (TextUtils.isEmpty(username)) {
                    break;
                }
                if (MocaCore.isSelf(username)) {
                    break;
                }
                String groupId = mapResponse.get("groupid");
                boolean type = StringUtil.parseBoolean(mapResponse.get("msgtyping"), false);
                TypingTimeout runnable = new TypingTimeout(username, groupId, type);

                // Indicators are debounced per sender and group: the new task replaces the pending
                // one, whose delivery is cancelled. Only the latest state is delivered, 2 000 ms
                // after the last indicator, so indicators at 0 s and 1.5 s give a single delivery
                // at 3.5 s.
                Runnable existingTask = this.typingTasks.put(username + groupId, runnable);

                if (existingTask != null) {
                    handler.removeCallbacks(existingTask);
                }
                handler.postDelayed(runnable, 2*1000);
                break;
            }

            case EDIT_IM: {
                if (!isSuccess) {
                    break;
                }
                // Edits apply only to stored one-to-one messages; failures, unknown ids and group
                // messages are ignored.
                String gnumber = mapResponse.get("imid");
                Message im = ImTable.getInstance().getMessage(gnumber);
                if (im == null) {
                    break;
                }

                if (!TextUtils.isEmpty(im.groupId)) {
                    break;
                }
                String username = mapResponse.get("fromuser");
                String displayName = im.contact;
                MOCA_IM unreadIM = new MOCA_IM(im, true);
                ContentValues values  = new ContentValues();
                // With a sender, the new text is compressed and the edit time comes from the
                // timestamp or fcmtime. The user's own edit of a message already Read is reported
                // as read, other own edits set Status 3, and edits by others set Status 5.
                if (!TextUtils.isEmpty(username)) {
                    unreadIM.message = mapResponse.get("msg");
                    unreadIM.isCompressed = true;

                    MessageCodec.compress(TAG + "=>IM_EDIT", true, unreadIM);

                    unreadIM.lastEditTime = StringUtil.parseTime(mapResponse.get("timestamp"), fcmtime);

                    values.put(ImTable.Column.IsCompressed.name(), unreadIM.isCompressed);
                    values.put(ImTable.Column.Message.name(), unreadIM.message);
                    values.put(ImTable.Column.LastEditTime.name(), unreadIM.lastEditTime);

                    if (MocaCore.isSelf(username)) {
                        if (im.status == MOCA_DIRECTION_STATUS.Read) {
                            listener.onReceivedIMRead(displayName, gnumber, false);
                        } else {
                            values.put(ImTable.Column.Status.name(), 3);
                        }
                    } else {

                        values.put(ImTable.Column.Status.name(), 5);
                    }

                    ImTable.getInstance().update(values, gnumber);
                    // The stored text stays compressed while the listener gets the decompressed
                    // text.
                    if (unreadIM.isCompressed) {
                        unreadIM.isCompressed = false;
                        unreadIM.message = StringUtil.decompress(unreadIM.message);
                    }
                    listener.onReceivedEditIM(displayName, gnumber, unreadIM);
                } else  {
                    // Without a sender the response confirms an edit made here. A Read message is
                    // reported as read, otherwise Status becomes 3, and a success callback follows
                    // in both cases.
                    if (im.status == MOCA_DIRECTION_STATUS.Read) {
                        listener.onReceivedIMRead(displayName, gnumber, false);
                    } else {
                        values.put(ImTable.Column.Status.name(), 3);
                        ImTable.getInstance().update(values, gnumber);
                    }
                    listener.onSentIM("success", displayName, gnumber);
                    break;
                }

                break;
            }

            case DELETE_IM_POST_CONFIRM: {
                String gnumber = mapResponse.get("imid");
                deleteIm(isFcm, mapResponse.get("fromuser"), gnumber, null, isSuccess);
                break;
            }

            case SEND_DELETE_IM_REQUEST: {
                String contactNumber = mapResponse.get("contactusername");

                // The "clear" action is reported as isDeleted. On success every local message with
                // the contact is deleted, whatever the action.
                boolean isDeleted = StringUtil.normalize(mapResponse.get("action")).equals("clear");

                if (isSuccess) {

                    List<Message> msgs = ImTable.getInstance().getMessagesByContact(contactNumber, -1);
                    if (msgs != null && msgs.size() != 0) {
                        List<String> ids = new ArrayList<String>();
                        for (Message im : msgs) {
                            ids.add(im.imId);
                        }

                        ImTable.getInstance().delete(ids, contactNumber, null, null);
                    }
                }

                listener.onDeleteIMByContact(isSuccess, contactNumber, isDeleted);
                break;
            }

            case FLAG_IM:  case UNFLAG_IM: {
                String gnumber = mapResponse.get("imid");
                // The flag is stored only for a known message on success. A group message reports
                // through onStarGroupIM; anything else reports through onStarIM, with a null
                // contact when the message is unknown.
                boolean flag = (kind == MocaCommon.ResponseType.FLAG_IM);
                Message contactInfo = ImTable.getInstance().getMessage(gnumber);
                String gid = null;
                String grp = null;
                if (contactInfo != null) {
                    if (!TextUtils.isEmpty(contactInfo.groupId)) {
                        gid = contactInfo.groupId;
                    } else {
                        grp = contactInfo.contact;
                    }
                    if (isSuccess) {
                        ImTable.getInstance().setFlagged(gnumber, flag);
                    }
                }
                if (!TextUtils.isEmpty(gid)) {
                    listener.onStarGroupIM(isSuccess, gid, gnumber, flag ? "add" : "remove");
                    break;
                }
                listener.onStarIM(isSuccess, grp, gnumber, flag ? "add" : "remove");
                break;
            }

            case MSG_DELETE: {
                String gnumber = mapResponse.get("imid");

                Message contactInfo = ImTable.getInstance().getMessage(gnumber);
                String grp = null;
                String username = null;

                // The message's group or contact is looked up locally; an unknown message leaves
                // both null.
                if (contactInfo != null) {
                    if (!TextUtils.isEmpty(contactInfo.groupId)) {
                        grp = contactInfo.groupId;
                    } else {
                        username = contactInfo.contact;
                    }
                }

                listener.onReceivedLikeDislikeInfo(isSuccess, username, grp, gnumber, true);
                break;
            }

            case MSG_FLAG_LIST: {
                String gnumber = mapResponse.get("imid");
                Message contactInfo = ImTable.getInstance().getMessage(gnumber);

                // For a known message, the liked and disliked lists are split and reported with
                // its group id. Otherwise nulls are reported.
                if (contactInfo != null) {

                    String likedMobiles = mapResponse.get("likedmobiles");
                    String dislikedMobiles = mapResponse.get("dislikedmobiles");

                    List<String> likes = StringUtil.splitList(likedMobiles);
                    List<String> dislikes = StringUtil.splitList(dislikedMobiles);

                    listener.onReceivedLikeDislikeInfo(isSuccess, contactInfo.groupId, gnumber, likes, dislikes);
                    break;
                }
                listener.onReceivedLikeDislikeInfo(isSuccess, null, gnumber, null, null);
                break;
            }

            case CALL_INFO: {
                String callID = mapResponse.get("username");
                String gnumber = mapResponse.get("imid");
                handleCallInfo(callID, gnumber, isSuccess);
                break;
            }

            case MSG_REVIEW: {

                String gnumber = mapResponse.get("imid");

                Message contactInfo = ImTable.getInstance().getMessage(gnumber);

                if (contactInfo == null) {
                    break;
                }

                // On success the message is marked Submitted with the user's id. On failure the
                // listener gets UiFailed and nothing is stored.
                if (isSuccess) {
                    ImTable.getInstance().setReviewStatus(gnumber, MocaSettings.ReviewStatus.Submitted, MocaCore.account.getUserId());
                    listener.onReceivedReviewIM(MocaSettings.ReviewStatus.Submitted, contactInfo.groupId, contactInfo.contact, contactInfo.imId, MocaCore.account.getUserId());
                    break;
                }

                listener.onReceivedReviewIM(MocaSettings.ReviewStatus.UiFailed, contactInfo.groupId, contactInfo.contact, contactInfo.imId, MocaCore.account.getUserId());
                break;
            }

            case WB_IM: case GROUP_WB_IM: {
                String from = mapResponse.get("groupid");
                String number1 = mapResponse.get("fromuser");

                // Whiteboard IMs are dropped when sent by the user, when they name neither sender
                // nor group, or when a one-to-one sender is blocked.
                if (MocaCore.isSelf(number1)
                        || (TextUtils.isEmpty(number1) && TextUtils.isEmpty(from))
                        || (TextUtils.isEmpty(from) && isBlocked(number1))) {
                    break;
                }

                String gnumber = mapResponse.get("imid");

                String trs = mapResponse.get("msg");
                // The "ttl" value is copied into the IM's ttl.
                String fileID = mapResponse.get("ttl");

                MOCA_IM im = new MOCA_IM(gnumber, from, number1, trs);
                im.ttl = fileID;
                im.status = MOCA_DIRECTION_STATUS.Received;
                im.isReceived = true;

                // The session id combines group and sender. The whiteboard is opened for the
                // sender in one-to-one chats and for the group otherwise, before the listener is
                // called.
                String gid = MocaSettings.MocaWbSession.GUID(from, number1);

                if (TextUtils.isEmpty(from)) {
                    controller.openWhiteboard(false, false, number1, gid);
                } else {
                    controller.openWhiteboard(false, true, from, gid);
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
                // Media is handled only on success, with fcmtime as the fallback time.
                if (isSuccess) {
                    handleMedia(mapResponse, kind == MocaCommon.ResponseType.GROUP_MEDIA, fcmInfo, fcmtime);
                }

                break;
            }

            case CONFERENCE_CON_STATUS: {
                String callID = mapResponse.get("callid");
                String fromUser = mapResponse.get("username");
                String sessionType = StringUtil.normalize(mapResponse.get("sessiontype"));
                String sessionStatus = StringUtil.normalize(mapResponse.get("sessionstatus"));

                // A push-delivered request older than 40 000 ms is dropped: pushed at T and
                // handled at T+50 s, it never reaches the listener.
                if (sessionStatus.equals("request")) {
                    if (fcmInfo != null && System.currentTimeMillis() - fcmInfo.when > 40 * 1000) {
                        break;
                    }

                    String callType = StringUtil.normalize(mapResponse.get("calltype"));

                    // A device switch is handled as a transfer. A "switchdevice" key is left in
                    // the map so later steps can tell the two apart.
                    if (callType.equals("switchdevice")) {
                        callType = "transfer";
                        mapResponse.put("calltype", "transfer");
                        mapResponse.put("switchdevice", "");
                    }
                    String referCallID = StringUtil.normalize(mapResponse.get("refercallid"));

                    // A transfer that refers to a call unknown to the registry is dropped.
                    if (callType.equals("transfer") && !TextUtils.isEmpty(referCallID) && CallRegistry.getCall(referCallID) == null) {
                        break;
                    }
                }

                Call trs;
                // A video upgrade arrives on the call id with "$$video" appended. "abc$$video"
                // with "active" becomes call "abc" with "videoadded", and with "failed" it becomes
                // "addvideofailed".
                if ((sessionStatus.equals("active") || sessionStatus.equals("failed")) && callID.endsWith("$$video")) {
                    callID = callID.replace("$$video", "");
                    sessionStatus = sessionStatus.equals("active") ? "videoadded" : "addvideofailed";
                    trs = null;
                } else if (sessionStatus.contains("preactive")) {
                    String extra = StringUtil.nonNull(mapResponse.get("extra"));
                    if (extra.equals("starticeconnectivity") || extra.equals("connectivitysuccess")) {
                        String type = StringUtil.nonNull(mapResponse.get("sessiontype"));
                        if (extra.equals("starticeconnectivity") || type.equals("screenshare")) {
                            return;
                        }
                    }
                    trs = null;
                } else if (sessionStatus.contains("terminated")) {
                    trs = CallRegistry.getCall(callID);
                    if (trs != null) {
                        resetAudio();
                        switch (sessionStatus) {

                            case "terminated": {
                                // the session is reported again as "nowuiterminated" after a delay
                                String delayedResponse = response.replace(mapResponse.get("sessionstatus"), "nowuiterminated");
                                pendingSessionTask = new DelayedResponse(requestCode, kind, delayedResponse);
                                handler.postDelayed(pendingSessionTask, 45*1000);
                                return;
                            }
                            case "nowuiterminated":
                                mapResponse.put("sessionstatus", "terminated");
                                sessionStatus = "terminated";
                                break;
                            case "removeuiterminated":
                                return;
                            default:
                                break;
                        }
                    }
                } else {
                    // A response with no session status but a "failure" status is handled as
                    // "failed".
                    if (TextUtils.isEmpty(sessionStatus)
                            && StringUtil.normalize(mapResponse.get("status")).equals("failure")) {
                        sessionStatus = "failed";
                    }
                    trs = null;
                }

                // Branches that left trs null look the call up here, by the id as rewritten above.
                if (trs == null) {
                    trs = CallRegistry.getCall(callID);
                }

                // This first switch only filters: it decides which statuses may go on for the
                // current call. Any status it does not list is dropped by the default case.
                switch (sessionStatus) {

                    // A transfer in progress is recorded on the call and reported at once; this
                    // case needs the call to exist.
                    case "transferring": {
                        trs.transfer = new MocaCommon.TransferInfo();
                        trs.transfer.state = "MTRXTRANSFERRING";
                        updateCallNotification(callID, false, fcmInfo);
                        listener.onReceivedCallTransferring(callID);
                        return;
                    }
                    case "conferencereject":
                        handleConference(true, "reject", mapResponse, fcmInfo);
                        break;

                    // With no local call, "transferred" shows a message and falls through to the
                    // next group. There the missing call is ended in the engine and processing
                    // stops.
                    case "transferred": {
                        if (trs == null) {
                            MocaCore.showMessage(mapResponse.containsKey("switchdevice") ? "Switch device completed" : "Call transferred");
                        }
                    }
                    case "sessionprogress":
                    case "preactive":
                    case "accept":
                    case "active": {
                        if (trs == null) {
                            MocaCore.engine.CallEnd(callID, "", "");
                            return;
                        }
                        break;
                    }

                    // Mid-call events need a known call. An unknown call is ended in the engine,
                    // and a known call that is not connected is ignored.
                    case "networkvideodropped": case "videoadded": case "unholding": case "addvideo": case "holded":
                    case "holdfailed": case "resume": case "unhold": case "unmute": case "dropvideo": case "unholded":
                    case "hold": case "mute": case "pause": case "videodropped": case "addvideofailed":
                    case "networkdropvideo": case "holding": {
                        if (trs == null) {
                            MocaCore.engine.CallEnd(callID, "", "");
                            return;
                        } else if (!trs.isConnected()) {
                            return;
                        }
                        break;
                    }

                    // End states for an unknown call are ignored.
                    case "timeout": case "terminated": case "failed": case "reject": case "callacceptedonotherdevice":
                    case "end": case "busy": case "handoff": case "noanswer": {
                        if (trs == null) {
                            return;
                        }
                        break;
                    }

                    case "refer": case "request": {
                        // A blocked caller is rejected. If another call is active, it is ended and
                        // this request goes on. Otherwise, when the registry disallows multiple
                        // calls, a call under this id whose remote user equals "touser" is ended
                        // as "forward", any other request is rejected, and processing stops.
                        if (!TextUtils.isEmpty(fromUser) && isBlocked(fromUser)) {
                            MocaCore.engine.CallReject(fromUser, callID, "");
                            return;
                        }
                        String activeCallID = CallRegistry.getActiveCallId();
                        if (!TextUtils.isEmpty(activeCallID)) {
                            endCall(activeCallID, "");
                            break;
                        }
                        if (!CallRegistry.allowsMultipleCalls()) {
                            Call existing = CallRegistry.getCall(callID);
                            String toUser = mapResponse.get("touser");
                            if (existing != null && existing.getRemoteUser().equals(toUser)) {
                                endCall(callID, "forward");
                            } else {
                                MocaCore.engine.CallReject(fromUser, callID, "");
                            }
                            return;
                        }
                        break;
                    }

                    default:
                        return;
                }

                // For existing calls, "accept" on a PSTN call in early-media mute (muteState 1)
                // unmutes it and sets muteState 2. If that call is already connected, the
                // connection is reported and processing stops.
                if (!sessionStatus.equals("request") && !sessionStatus.equals("refer")) {
                    if (sessionStatus.equals("accept") && trs.isPstn && trs.muteState == 1) {
                        trs.muteState = 2;
                        MocaCore.engine.CallMute(callID, false, false);
                        if (trs.isConnected()) {
                            listener.onReceivedCallConnected(trs.getCallId(), trs.isVideo());
                            return;
                        }
                    }
                } else {
                    // Requests and refers create the call. The count is read before creation, so
                    // the audio route is updated with true only for the first call: 0 existing
                    // calls gives true, 1 gives false.
                    int callCount = CallRegistry.getCallCount();
                    Call newCall = CallRegistry.createCall(callID, fromUser, sessionType.equals("video") ? "video" : "audio");
                    // The PSTN flag is assigned inside the condition, and only PSTN calls copy
                    // "privateip".
                    if (newCall.isPstn = mapResponse.containsKey("pstncall")) {
                        newCall.privateIp = mapResponse.get("privateip");
                    }
                    controller.audioRoute.update(callCount == 0, false, false);
                    trs = newCall;
                }

                // The second switch applies the status to the call object.
                switch (sessionStatus) {

                    case "transferred":
                        return;

                    case "sessionprogress": case "preactive": case "accept": case "active": case "refer": case "request": {
                        // Session statuses clear the handoff user and reset audio when the call is
                        // already connected. They then record the status, clear the media status
                        // and set the media type from "sessiontype" when present.
                        if (trs.isConnected()) {
                            trs.handoffUser = null;
                            resetAudio();
                        }
                        trs.setSessionStatus(sessionStatus);
                        trs.setMediaStatus("");
                        String type = StringUtil.normalize(mapResponse.get("sessiontype"));
                        if (!TextUtils.isEmpty(type)) {
                            trs.setMedia(true, type);
                        }
                        break;
                    }

                    case "networkvideodropped": case "videoadded": case "addvideo": case "dropvideo":
                    case "videodropped": case "addvideofailed": case "networkdropvideo": {
                        trs.setMediaStatus(sessionStatus);
                        // The media type is video only for "addvideo" and "videoadded"; the other
                        // video statuses set audio.
                        trs.setMedia(true, !sessionStatus.equals("addvideo") && !sessionStatus.equals("videoadded") ? "audio" : "video");

                        if (trs.isVideo()) {
                            VideoSession videoCall = controller.getVideoSession(callID, true, true, trs.getRemoteUser());

                            // When video is added, the session is set to send and receive, and the
                            // camera is enabled only if the call allows video.
                            if (videoCall != null && (sessionStatus.contains("addvideo") || sessionStatus.contains("videoadded"))) {
                                String streamType = "sendrecv";
                                trs.videoDirection = streamType;
                                videoCall.setDirection(streamType);
                                videoCall.setMediaType("video");

                                if (trs.isVideoEnabled())
                                    videoCall.enableCamera(true);
                            }
                            break;
                        }
                        // When the call is no longer video, any existing video session is paused,
                        // detached from its listener, stopped and released, in that order.
                        VideoSession upgradeCall = VideoSession.get(callID);
                        if (upgradeCall != null) {
                            upgradeCall.setPaused(true);
                            upgradeCall.setListener((OnMocaVideoListener) null);
                            upgradeCall.stop(true, true);
                            upgradeCall.release();
                        }
                        break;
                    }

                    // Local hold transitions are reported as they arrive and end processing.
                    case "unholding": case "holdfailed": case "unholdfailed": case "holding":
                        listener.onReceivedHold(callID, sessionStatus, true);
                        return;

                    case "timeout": case "terminated": case "failed": case "reject":
                    case "callacceptedonotherdevice": case "end": case "busy": case "noanswer": {
                        // End states clear the incoming-call timeout and the controller's call. An
                        // outgoing call that ends with a duration of 0 or less is reported as
                        // "timeout", and a failed conference is also ended in the engine.
                        removeIncomingCallTimeout(callID);
                        controller.clearCall(callID);
                        if (sessionStatus.equals("end") && trs.isOutgoing()) {
                            if (trs.getDuration() <= 0L) {
                                sessionStatus = "timeout";
                            }
                        } else if (sessionStatus.equals("failed") && trs.isConference()) {
                            MocaCore.engine.ConferenceEnd(callID, false, true);
                        }
                        trs.setSessionStatus(sessionStatus);
                        break;
                    }

                    case "holded": case "unhold": case "unholded": case "hold": {
                        // "hold" and "holded" are reported as "hold"; "unhold" and "unholded" as
                        // "unhold". The user's own change updates the call, while a remote one is
                        // only reported.
                        String str2 = sessionStatus.equals("hold") || sessionStatus.equals("holded") ? "hold" : "unhold";
                        if (MocaCore.isSelf(fromUser)) {
                            trs.setHold(sessionStatus);
                            listener.onReceivedHold(callID, str2, true);
                        } else {
                            listener.onReceivedRemoteHold(callID, str2, true);
                        }
                        return;
                    }

                    case "resume": case "pause": {
                        // The user's own pause or resume updates the call and goes on to the state
                        // switch. A remote one is reported and stops processing.
                        if (MocaCore.isSelf(fromUser)) {
                            trs.setPause(sessionStatus);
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
                        // Mute works like pause: the user's own change updates the call and
                        // continues, while a remote one is reported and stops.
                        if (MocaCore.isSelf(fromUser)) {
                            trs.setMute(sessionStatus);
                            break;
                        }
                        listener.onReceivedRemoteMute(callID, sessionStatus, true);
                        return;
                    }

                    case "handoff": {
                        // A handoff records the sender. "tryingtoreconnect" reports a reconnect
                        // attempt. "failed" ends a conference through handleConference with the
                        // call id as "confid", or marks a one-to-one call failed and clears it.
                        trs.handoffUser = fromUser;
                        String extra = StringUtil.normalize(mapResponse.get("extra"));
                        if (extra.equals("tryingtoreconnect")) {
                            listener.onReconnect(callID, true, extra);
                            break;
                        }
                        if (extra.equals("failed")) {
                            if (trs.isConference()) {
                                listener.onReconnect(callID, false, "failed");
                                MocaCore.engine.ConferenceEnd(callID, false, true);
                                mapResponse.put("confid", callID);
                                handleConference(true, "end", mapResponse, fcmInfo);
                                return;
                            }
                            removeIncomingCallTimeout(callID);
                            controller.clearCall(callID);
                            trs.setSessionStatus("failed");
                        }
                        break;
                    }

                    default:
                        break;
                }

                // The third switch reports by the call's own state, as changed by the setters
                // above.
                switch (trs.getState()) {

                    case Incoming: {
                        // An incoming call first updates its notification. It is then handled as a
                        // transfer, a forward, a push request, a handoff reconnect or a normal
                        // request, checked in that order.
                        updateCallNotification(callID, false, fcmInfo);
                        String callType = StringUtil.normalize(mapResponse.get("calltype"));
                        String referCallID = StringUtil.normalize(mapResponse.get("refercallid"));
                        boolean switchDevice = mapResponse.containsKey("switchdevice");
                        if (callType.equals("transfer")) {

                            // A refer moves the call to a newly generated id before reporting the
                            // request. For a device switch, the referrer is decoded before being
                            // shown as the accepting number.
                            if (sessionStatus.equals("refer")) {

                                MocaCommon.TransferInfo transfer = new MocaCommon.TransferInfo();
                                trs.transfer = transfer;
                                transfer.callId = callID;
                                transfer.referTo = mapResponse.get("referto");
                                trs.transfer.referrer = mapResponse.get("referrer");
                                trs.transfer.state = "MO2RX";
                                trs.transfer.switchDevice = switchDevice;

                                String newCallID = StringUtil.newId();

                                trs.setCallId(newCallID);

                                trs.setToUser(mapResponse.get("touser"));

                                String referrer = trs.transfer.referrer;
                                String acceptNumber = switchDevice ? StringUtil.decode(referrer) : referrer;

                                removeIncomingCallTimeout(newCallID);
                                updateCallNotification(newCallID, false, fcmInfo);

                                listener.onReceivedCallRequest(trs.getRemoteUser(), trs.getCallId(), trs.isVideo(), trs.getCallType(), acceptNumber);

                            } else {
                                // Any other transfer status links this call to the referred call
                                // and accepts it at once. On MOCA_STATUS_OK it ends the referred
                                // call with reason "switchdevice" or "transferred".
                                Call bean = CallRegistry.getCall(referCallID);

                                MocaCommon.TransferInfo transfer = new MocaCommon.TransferInfo();
                                trs.transfer = transfer;
                                transfer.callId = referCallID;
                                transfer.referTo = trs.getRemoteUser();

                                if (bean != null) {
                                    trs.transfer.referrer = bean.getRemoteUser();
                                    switchDevice = trs.isSwitchDevice();
                                }

                                trs.transfer.state = "MTRX";
                                trs.transfer.switchDevice = switchDevice;

                                listener.onReceivedCallTransfer(trs.getRemoteUser(), trs.getCallId(), trs.isVideo(), trs.getCallType(), trs.transfer.referrer, referCallID);

                                if (controller.callAccept(callID) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                    trs.transfer.state = "MTACCEPT";
                                    endCall(referCallID, switchDevice ? "switchdevice" : "transferred");
                                }
                            }
                            return;
                        }
                        if (callType.equals("forward")) {

                            // A forwarded call records who forwarded it and to whom, and is
                            // reported as a "forward" request.
                            MocaCommon.TransferInfo transfer = new MocaCommon.TransferInfo();
                            trs.transfer = transfer;
                            transfer.state = "forward";
                            transfer.referrer = mapResponse.get("forwardedby");
                            trs.transfer.referTo = mapResponse.get("forwardedto");

                            listener.onReceivedCallRequest(trs.getRemoteUser(), trs.getCallId(), trs.isVideo(), "forward", trs.transfer.referrer);
                            return;
                        }
                        // A push-delivered call is flagged and given its udid. When the push says
                        // the user missed it, the notification is updated again.
                        if (isFcm) {
                            trs.isPush = true;
                            trs.udid = mapResponse.get("udid");

                            listener.onReceivedPushCallRequest(trs.getRemoteUser(), trs.getCallId(), trs.isVideo(), trs.isPstn ? "pstncall" : "normal", null);
                            if (fcmInfo != null) {
                                String userStatus = fcmInfo.userActionStatus;

                                if (userStatus != null && userStatus.equals("missed")) {
                                    updateCallNotification(trs.getCallId(), false, fcmInfo);
                                }
                            }
                            break;
                        }
                        // A request with a "handoff" key reconnects the existing session instead
                        // of ringing, restarting video for video calls.
                        if (mapResponse.containsKey("handoff")) {
                            if (trs.isVideo()) {
                                VideoSession.reconnect(callID);
                            }
                            listener.onReconnect(trs.getCallId(), true, "connecting");
                            break;
                        }
                        listener.onReceivedCallRequest(trs.getRemoteUser(), trs.getCallId(), trs.isVideo(), trs.isPstn ? "pstncall" : "normal", null);
                        break;
                    }

                    case Accepted: {
                        // Acceptance clears the incoming timeout and sets the connecting timeout.
                        // A transfer in "MO2STARTED" moves to "MO2ACTIVE".
                        removeIncomingCallTimeout(callID);
                        setConnectingCallTimeout(callID, false);
                        if (trs.transfer != null && trs.isTransferState("MO2STARTED")) {
                            trs.transfer.state = "MO2ACTIVE";
                        }
                        listener.onReceivedCallAccepted(trs.getCallId());
                        break;
                    }

                    case SessionProgress183:
                    case SessionProgress183EarlyMedia: {
                        // Early media sets muteState 1. The "accept" step and the connected
                        // default later use it to unmute or mute a PSTN call.
                        listener.onReceivedPreCallConnected(trs.getCallId(), trs.isVideo(), trs.hasEarlyMedia());
                        if (trs.getState() == CallState.SessionProgress183EarlyMedia) {
                            trs.muteState = 1;
                        }
                        break;
                    }

                    case SessionConnected: {
                        // A connected call reports video changes and handoffs by status; any other
                        // status reports the connection.
                        switch (sessionStatus) {

                            case "networkvideodropped":
                                listener.onReceivedNetworkVideoDropped(callID);
                                break;

                            case "videoadded":
                                trs.setVideoStatus("added");
                                listener.onReceivedCallVideoAdded(callID);
                                break;

                            case "addvideo": {
                                // A remote add-video request creates a video session if none
                                // exists, unpauses it and clears the pending video marker.
                                trs.setVideoStatus("rxadding");
                                VideoSession bean = VideoSession.get(callID);
                                if (bean == null) {
                                    bean = VideoSession.create("video", callID, trs.getRemoteUser());
                                }
                                bean.setPaused(false);
                                trs.pendingVideo = "";
                                listener.onReceivedAddVideo(callID);
                                break;
                            }

                            case "dropvideo":
                                // Both video statuses are set in order, ending at "dropped".
                                trs.setVideoStatus("rxdropping");
                                trs.setVideoStatus("dropped");
                                listener.onReceivedDropVideo(callID);
                                break;

                            case "videodropped":
                                trs.setVideoStatus("dropped");
                                listener.onReceivedCallVideoDropped(callID);
                                break;

                            case "addvideofailed":
                                // A failed add-video shows a message, is reported as video
                                // dropped, and skips the video start below.
                                MocaCore.showMessage("Add video failed");
                                listener.onReceivedCallVideoDropped(callID);
                                return;

                            case "handoff": {
                                String extra = StringUtil.normalize(mapResponse.get("extra"));
                                if (!TextUtils.isEmpty(extra)) {
                                    if (trs.isVideo() && extra.equals("connecting")) {
                                        VideoSession.reconnect(callID);
                                    }
                                    listener.onReconnect(trs.getCallId(), false, extra);
                                }
                                break;
                            }

                            case "networkdropvideo":
                                listener.onReceivedNetworkDropVideo(callID);
                                break;

                            default:
                                // A PSTN call still in early-media mute is told to mute in the
                                // engine, and the connection is not reported yet. Other calls
                                // report connected.
                                removeIncomingCallTimeout(trs.getCallId());
                                if (trs.isPstn && trs.muteState == 1) {
                                    MocaCore.engine.CallMute(callID, true, false);
                                    break;
                                }
                                listener.onReceivedCallConnected(trs.getCallId(), trs.isVideo());
                                break;
                        }
                        break;
                    }

                    case Rejected:
                        listener.onReceivedCallReject(trs.getCallId());
                        break;

                    case Ended:
                    case Cancelled:
                    case NoAnswer:
                        listener.onReceivedCallEnd(trs.getCallId(), "");
                        break;

                    case Terminated:
                        listener.onReceivedCallTerminated(trs.getCallId());
                        break;

                    case Failed: {
                        // A "codec" failure is also ended in the engine. A "connectivity" failure
                        // without a reason gets a default text.
                        String endReason = StringUtil.normalize(mapResponse.get("extra"));
                        String reason = StringUtil.nonNull(mapResponse.get("reason"));
                        if (!endReason.equals("codec")) {
                            if (endReason.equals("connectivity") && TextUtils.isEmpty(reason)) {
                                reason = "Call failed due to network connectivity";
                            }
                        } else {
                            MocaCore.engine.CallEnd(trs.getCallId(), "", reason);
                        }
                        listener.onReceivedCallFailed(trs.getCallId(), reason);
                        break;
                    }

                    default:
                        break;
                }

                // On "accept" or "active", an existing video session for a video call is unpaused
                // and started if needed.
                if (trs.isVideo() && (sessionStatus.equals("accept") || sessionStatus.equals("active"))) {
                    VideoSession bean = VideoSession.get(callID);
                    if (bean != null) {
                        bean.setPaused(false);
                        if (!bean.isStarted()) {
                            bean.start();
                        }
                        return;
                    }
                }
                break;
            }

            case MEDIA_QOS: {

                String callID = mapResponse.get("callid");

                Call bean = CallRegistry.getCall(callID);

                // Media control events apply only to connected calls. "revoke" reports a reset
                // with true, "reset" reports one with false, and anything else is a zoom whose
                // scale defaults to 1.0.
                if (bean == null || !bean.isConnected()) {
                    break;
                }

                boolean recover = mapResponse.containsKey("revoke");
                if (recover) {
                    listener.onReceivedFeccReset(callID, recover);
                    break;
                }

                if (mapResponse.containsKey("reset")) {
                    listener.onReceivedFeccReset(callID, recover);
                    break;
                }

                float scale = StringUtil.parseFloat(mapResponse.get("scale"), 1.0f);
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
                // Duration defaults to -1 when missing; the other fields are copied as received.
                recordingInfo.duration = StringUtil.parseLong(mapResponse.get("duration"), -1L);
                listener.onRecording(isSuccess, recordingInfo);
                break;
            }

            case CONFERENCE_CREATE: {
                // Conference results go to handleConference with an action string: "create",
                // "request", "joinconf", "joinscheduledconf", or "end" for both end and
                // deactivate.
                handleConference(isSuccess, "create", mapResponse, fcmInfo);
                break;
            }
            case CONFERENCE_INVITE_REQUEST: {
                handleConference(isSuccess, "request", mapResponse, fcmInfo);
                break;
            }
            case CONFERENCE_JOIN: {
                handleConference(isSuccess, "joinconf", mapResponse, fcmInfo);
                break;
            }
            case CONFERENCE_JOIN_SCHEDULED: {
                handleConference(isSuccess, "joinscheduledconf", mapResponse, fcmInfo);
                break;
            }
            case CONFERENCE_END:
            case CONFERENCE_DEACTIVATE: {
                handleConference(isSuccess, "end", mapResponse, fcmInfo);
                break;
            }

            case CONFERENCE_ACTION: {
                String result = "failed";
                String username = mapResponse.get("username");
                String action = mapResponse.get("action");
                // A response with neither username nor action is ignored. The SDP fields are
                // removed so they are not passed on with the map.
                if (TextUtils.isEmpty(username) && TextUtils.isEmpty(action)) {
                    break;
                }
                mapResponse.remove("audiosdp");
                mapResponse.remove("videosdp");
                String confId = mapResponse.get("confid");
                String actionl = (action == null ? "" : action).toLowerCase();
                // Spotlight, and any action containing "record", are reported directly.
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
                // For the user's own actions the "$$video" suffix is stripped from the conference
                // id. Own "active", "addvideo" and "dropvideo" go on to handleConference,
                // screen-share and "sdp" actions are handled here, and any other own action is
                // dropped.
                if (MocaCore.isSelf(username)) {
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
                            // Screen share added or dropped: on success the call's "ss" media is
                            // set and the share session created or removed, with "vad" sent when
                            // dropping. The reported status is "joined", "left", or "failed" on
                            // failure.
                            if (isSuccess) {
                                result = actionl.equals("addas") ? "joined" : "left";
                                Call bean = CallRegistry.getCall(callID);
                                bean.setMedia(actionl.equals("addas"), "ss");
                                if (actionl.equals("addas")) {
                                    VideoSession callSession = VideoSession.getScreenShare(callID);
                                    if (callSession == null)
                                        callSession = VideoSession.createScreenShare(callID, bean.getRemoteUser());
                                    callSession.setPaused(false);
                                } else {
                                    VideoSession.removeScreenShare(callID);
                                    Requests.sendMediaEvent(callID, "vad");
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

            case CONFERENCE_MUTE: {
                // The status key is removed before the map reaches handleParticipant.
                mapResponse.remove("status");
                handleParticipant(mapResponse.get("confid"), mapResponse);
                break;
            }

            case CONFERENCE_CON_PARTICIPANT:  {
                if (isSuccess) {
                    String callID = mapResponse.get("confid");
                    Call trs = CallRegistry.getCall(callID);

                    if (trs != null) {
                        String number = mapResponse.get("participant");
                        String sessionType = StringUtil.normalize(mapResponse.get("sessiontype"));
                        // The participant falls back to "username", and a missing session status
                        // is reported as "removed". Nothing happens for a failure or an unknown
                        // conference.
                        if (TextUtils.isEmpty(number)) {
                            number = mapResponse.get("username");
                        }
                        String sessionStatus = mapResponse.get("sessionstatus");

                        if (TextUtils.isEmpty(sessionStatus)) {
                            sessionStatus = "removed";
                        }

                        trs.updateParticipant(false, number, "");
                        listener.onConferenceParticipantStatus("", callID, sessionType, sessionStatus, number);
                    }
                }
                break;
            }

            case CONFERENCE_END_QOS: {
                String callID = mapResponse.get("callid");
                String qosds = mapResponse.get("event");
                // The event name comes from "event", or from "type" when absent. Video I-frame
                // requests and screen-share call ids are ignored, and the quality value defaults
                // to -1.
                if (qosds == null) {
                    qosds = mapResponse.get("type");
                }
                String qosd = mapResponse.get("data");
                MocaCommon.MediaEvent mediaQOS = MocaCommon.MediaEvent.fromName(qosds);
                if (mediaQOS == MocaCommon.MediaEvent.VIDEO_MEDIA_IFRAME_REQUEST) {
                    return;
                }
                if (callID.contains("screenshare")) {
                    return;
                }

                String sessionType = MocaCommon.MediaEvent.getDescription(mediaQOS);

                // The media type is "audio" or "video" when the event names one, otherwise empty.
                String mediaType = mediaQOS.getMediaType().equals("audio") ? "audio" : mediaQOS.getMediaType().equals("video") ? "video" : "";

                int qos = StringUtil.parseInt(qosd, -1);

                MOCA_MEDIA_QUALITY_INFO mediaInfo = new MOCA_MEDIA_QUALITY_INFO(mediaType, callID, sessionType, qos);

                listener.onReceivedMediaQuality(mediaInfo);
                // Every path in this case returns, so control never falls into CLIENT_CONFIG. A
                // packet-flow timeout leaves a conference or ends a one-to-one call, and reports
                // the failure.
                switch (mediaQOS) {
                    case PACKET_FLOW_TIMED_OUT: {
                        Call trs = CallRegistry.getCall(callID);
                        if (trs != null && trs.isConference()) {

                            controller.conferenceLeave(trs.getCallId());
                            listener.onReceivedCallFailed(callID, "Call dropped due to no packet flow");
                            return;
                        }

                        endCall(callID, "Call dropped due to no packet flow");
                        listener.onReceivedCallFailed(callID, "");
                        return;
                    }
                    default:
                        return;
                }
            }

            case CLIENT_CONFIG: {

                // Only an "expired" status acts. The connection is marked failed and the license
                // expired, both callbacks run, and the state ends as MOCA_STATE_IDLING.
                if (statusl.equals("expired")) {
                    MocaCore.state = MOCA_STATE.MOCA_STATE_CONNECTION_FAILED;
                    MocaCore.connectionState.licenseExpired = true;

                    listener.onLicenseExpired(MocaCore.account.getUserId());
                    OnMocaListener d1 = listener;
                    String str = "login";
                    String str2 = "License expired";

                    d1.onErrorOccurred(str, -1, str2);
                    MocaCore.state = MOCA_STATE.MOCA_STATE_IDLING;
                    break;
                }
                break;
            }
            case GREETING: {

                MocaSettings.GuestClient guest = MocaCore.account.guestClient;
                // A greeting clears a guest's pending unregister flag before anything else.
                if (guest.isOn && guest.unregisterOn) {
                    guest.unregisterOn = false;
                }

                ConnectionState state = MocaCore.connectionState;

                // After a certificate failure or license expiry greetings are ignored, so the
                // gateway flag keeps its old value.
                if (state.certFailed || state.licenseExpired) {
                    return;
                }

                state.gatewayConnected = isSuccess;

                if (isSuccess) {
                    String ip = mapResponse.get("gwip");
                    String port = mapResponse.get("gwport");

                    listener.onGatewayInfo("", ip, StringUtil.parseInt(port, -1));

                    MocaCore.state = MOCA_STATE.MOCA_STATE_CONNECTED;
                    // The previous login user is reloaded from preferences. A "guest::" user is
                    // reported connected without a login user; any other user is passed to the
                    // listener and logged in if not already.
                    MocaCore.prevLoginUser = Preferences.getString("mPrevLoginUser", MocaCore.prevLoginUser);

                    if (MocaCore.prevLoginUser.startsWith("guest::")) {
                        listener.onSDKConnected(true, null);
                    } else {
                        listener.onSDKConnected(true, this.controller.getLoginUser());
                        if (!controller.isLoggedIn()) {
                            controller.login();
                        }
                    }
                    break;
                }

                // A failed greeting marks the connection failed and reports a connection error.
                MocaCore.state = MOCA_STATE.MOCA_STATE_CONNECTION_FAILED;

                OnMocaListener d2 = listener;
                String str = "connection";
                String str2 = "Connection closed or failed";

                d2.onErrorOccurred(str, -1, str2);
                break;
            }

            case REGISTRATION_REFRESH_IN_SECS: {
                String msg = mapResponse.get("msg");
                MocaSettings.GuestClient guest = MocaCore.account.guestClient;
                // While a guest is unregistering, the event is passed on with the "SdkIgnore:"
                // prefix and nothing else runs.
                if (guest.isOn && guest.unregisterOn) {
                    listener.onNetworkStatus(false, "SdkIgnore:" + msg);
                    break;
                }

                if (statusl.equals("failure")) {
                    notifyConnectionFailure(msg);
                    break;
                }

                String code = StringUtil.nonNull(mapResponse.get("code"));
                // Code 503 counts retries across responses. With retryCount 0, 1 and 2 before the
                // call it becomes 1, 2 and 3: the first two report "Retrying", the third and later
                // ones the final message. Code 101 resets the counter.
                if (code.equals("503")) {
                    if (++MocaCore.connectionState.retryCount < 3) {
                        listener.onErrorOccurred("connection", 503, "failure : Service Temporarily Unavailable - Retrying");
                        break;
                    }
                    listener.onErrorOccurred("connection", 503, "failure : Service Temporarily Unavailable");
                    break;
                }

                if (code.equals("101")) {
                    MocaCore.connectionState.retryCount = 0;
                    break;
                }
                break;
            }

            case DISCONNECT: {

                // A disconnect marks the network lost and runs disconnect handling. The SDK is
                // reported disconnected only if the gateway was not connected, and two network
                // messages follow.
                MocaCore.connectionState.networkLost = true;

                onDisconnected();

                if (!MocaCore.connectionState.gatewayConnected) {
                    listener.onSDKConnected(false, controller.getLoginUser());
                }
                listener.onNetworkStatus(false, "Network disconnected");

                listener.onErrorOccurred("connection", -1, "Network disconnected");

                break;

            }

            case NETWORK_STATE_CHANGE: {
                MocaSettings.GuestClient guest = MocaCore.account.guestClient;
                // For a guest that is unregistering, the connection is updated and the status
                // reported with the "SdkIgnore:" prefix.
                if (guest.isOn && guest.unregisterOn) {
                    controller.updateConnection(true, isSuccess);
                    listener.onNetworkStatus(isSuccess, "SdkIgnore:Network " + (isSuccess ? "connected" : "disconnected"));
                    break;
                }


                // Regained network clears the reconnecting and lost flags and updates the
                // connection.
                if (isSuccess) {

                    ConnectionState state = MocaCore.connectionState;
                    state.reconnecting = false;
                    state.networkLost = false;
                    controller.updateConnection(true, true);

                    listener.onNetworkStatus(true, "Network connected");

                    break;
                }

                MocaCore.connectionState.networkLost = true;
                onDisconnected();
                resetAudio();

                controller.updateConnection(true, false);
                // The "msg" text picks the report: "dns" reports the server as unreachable,
                // "transport" reports it as a connection failure, and anything else as a
                // disconnect. A reconnect is then scheduled after 3 000 ms.
                status = StringUtil.normalize(mapResponse.get("msg"));

                if (status.contains("dns")) {
                    listener.onNetworkStatus(false, "Unable to reach server.");
                } else if (status.contains("transport")) {
                    notifyConnectionFailure("Unable to reach server.");
                } else {
                    listener.onNetworkStatus(false, "Network disconnected");
                }

                Reconnector.getInstance().schedule(3000L);

                break;
            }

            case INSTALLATION_BIN: {
                boolean usernameAndPasswordHere = mapResponse.containsKey("password");
                String gwip = mapResponse.get("ip");
                String domain = mapResponse.get("domain");
                String udpport = mapResponse.get("udpport");
                String tcpport = mapResponse.get("tcpport");

                // && binds tighter than ||, so the test reads: password without username, or
                // password without udpport, or password with neither ip nor domain. Success is
                // reported only when a password comes with username, udpport, and ip or domain.
                if (usernameAndPasswordHere
                        && !mapResponse.containsKey("username") ||
                        (usernameAndPasswordHere && !mapResponse.containsKey("udpport")) || (usernameAndPasswordHere
                        && !mapResponse.containsKey("ip") && !mapResponse.containsKey("domain"))) {
                    usernameAndPasswordHere = false;
                }

                // The detail text lists the present fields as "key:value," pairs, skipping domain
                // when it equals the ip, and ends with "updated:true" when that key exists. ip and
                // udpport alone give "ip:<ip>,udpport:<port>,".
                StringBuilder buffer = new StringBuilder();

                if (!TextUtils.isEmpty(gwip)) {
                    buffer.append("ip:").append(gwip).append(",");
                }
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
            case CONFERENCE_BROADCAST: {
                // The payload is decoded and parsed into its own map. Its root tag selects the
                // branch, and "meetingid" is used as the session id.
                String description = StringUtil.decode(mapResponse.get("payload"));
                HashMap<String, String> payloadMap = ResponseParser.parsePayload(kind, description);
                String name = StringUtil.normalize(payloadMap.get("roottag"));
                String sessionID = mapResponse.get("meetingid");

                switch (name) {
                    case "changerole": {
                        // A role change is reported only when it failed.
                        boolean success = !StringUtil.normalize(payloadMap.get("status")).contains("fail");
                        if (!success) {
                            listener.onConferenceChangeRole(success, sessionID, "");
                        }
                        return;
                    }
                    case "conflecture": {
                        boolean success = !StringUtil.normalize(payloadMap.get("status")).contains("fail");
                        listener.onConferenceLectureMode(success, sessionID, "");
                        return;
                    }
                    case "fileshared": {
                        // A shared file becomes a synthetic group media message for the conference
                        // and is passed to handleMedia. A missing file id stops here.
                        String fileId = payloadMap.get("fileid");
                        if (TextUtils.isEmpty(fileId)) {
                            return;
                        }
                        String uploadedBy = payloadMap.get("uploadedby");
                        HashMap<String,String> msgMap = new HashMap<String,String>();
                        msgMap.put("fromuser", uploadedBy);
                        msgMap.put("groupid", payloadMap.get("confid"));
                        msgMap.put("fileid", fileId);
                        msgMap.put("type", MocaCore.isSelf(uploadedBy) ? "upload" : "download");


                        String mediaUrl = payloadMap.get("url");
                        if (!TextUtils.isEmpty(mediaUrl)) {
                            // The upload URL is rewritten into a download URL: "<fileid>.php",
                            // "/UploadFile.php" and "/UploadPresentation.php" each become
                            // "downloadfile.php?filename=".
                            mediaUrl = mediaUrl.replace(fileId+".php", "downloadfile.php?filename=")
                                    .replace("/UploadFile.php", "/downloadfile.php?filename=")
                                    .replace("/UploadPresentation.php", "/downloadfile.php?filename=");
                        }

                        msgMap.put("url", mediaUrl);
                        // Presentation details are copied only when "presentation" is true. After
                        // handleMedia, the presenter is stored in presenters and announced.
                        if (StringUtil.parseBoolean(payloadMap.get("presentation"), false)) {
                            msgMap.put("presentationshare", "true");
                            msgMap.put("curslide", payloadMap.get("curslide"));
                            msgMap.put("slidecount", payloadMap.get("slidecount"));
                            msgMap.put("presenter", payloadMap.get("presenter"));
                        }
                        String displayName = payloadMap.get("filename");
                        // A file name containing a dot is sanitized; other names are used
                        // unchanged.
                        if (!TextUtils.isEmpty(displayName) && displayName.contains(".")) {
                            msgMap.put("filedisplayname", StringUtil.sanitize(displayName));
                        } else {
                            msgMap.put("filedisplayname", displayName);
                        }
                        msgMap.put("status", payloadMap.get("status"));
                        msgMap.put("filesize", payloadMap.get("filesize"));
                        if (!TextUtils.isEmpty(payloadMap.get("caption"))) {
                            msgMap.put("msg", StringUtil.decode(payloadMap.get("caption")));
                        }

                        msgMap.put("isliveconf", "true");

                        handleMedia(msgMap, true, fcmInfo, fcmtime);
                        if (StringUtil.parseBoolean(payloadMap.get("presentation"), false)) {
                            String presentor = payloadMap.get("presenter");
                            presenters.put(fileId, presentor);
                            listener.onPresenterNotify(uploadedBy, sessionID, fileId, presentor);
                        }
                        return;
                    }
                    case "dropas": case "addas": {
                        // Reads the action and ids from the outer map and applies the same
                        // screen-share steps as the user's own addas and dropas in
                        // CONFERENCE_ACTION.
                        String confId = mapResponse.get("confid");
                        String dataUrl = mapResponse.get("dataurl");
                        String action = mapResponse.get("action");
                        String username = mapResponse.get("username");
                        String addhost;
                        if (isSuccess) {
                            addhost = action.equals("addas") ? "joined" : "left";
                            Call bean = CallRegistry.getCall(confId);

                            bean.setMedia(action.equals("addas"), "ss");
                            if (action.equals("addas")) {
                                VideoSession callSession = VideoSession.getScreenShare(confId);
                                if (callSession == null)
                                    callSession = VideoSession.createScreenShare(confId, bean.getRemoteUser());
                                callSession.setPaused(false);
                            } else {
                                VideoSession.removeScreenShare(confId);
                                Requests.sendMediaEvent(confId, "vad");
                            }
                        } else {
                            addhost = "failed";
                        }
                        listener.onConferenceSharingStatus(confId, username, addhost, dataUrl);
                        return;
                    }
                    case "dropwb": {
                        // A payload "id" overrides the session id. A successful whiteboard drop
                        // closes the board; a failed join closes it unless the error is
                        // "alreadymember".
                        String id = payloadMap.get("id");
                        if (id != null) {
                            sessionID = id;
                        }
                        boolean success = StringUtil.normalize(payloadMap.get("status")).equals("success");
                        if (success) {
                            controller.closeWhiteboard(sessionID, "");
                            listener.onConferenceParticipantStatus("", sessionID, "wb", "dropsuccess", MocaCore.account.getUserId());
                        } else {
                            String err = payloadMap.get("err");
                            if (err == null) {
                                err = "";
                            }
                            listener.onConferenceParticipantStatus(err, sessionID, "wb", "dropfail", MocaCore.account.getUserId());
                        }
                        return;
                    }
                    case "joinwb": {
                        String id = payloadMap.get("id");
                        if (id != null) {
                            sessionID = id;
                        }
                        boolean success = StringUtil.normalize(payloadMap.get("status")).equals("success");
                        if (success) {
                            listener.onConferenceParticipantStatus("", sessionID, "wb", "joinsuccess", MocaCore.account.getUserId());
                        } else {
                            String err = payloadMap.get("err");
                            if (err == null) {
                                err = "";
                            }
                            if (!"alreadymember".equals(err)) {
                                controller.closeWhiteboard(sessionID, "");
                            }
                            listener.onConferenceParticipantStatus(err, sessionID, "wb", "joinfail", MocaCore.account.getUserId());
                        }
                        return;
                    }
                    case "videolayoutinfo": {
                        // Layout info is parsed from the payload map together with its decoded
                        // text.
                        MocaSettings.VideoLayoutInfo videoLayoutInfo = MocaSettings.VideoLayoutInfo.parser(payloadMap, description);
                        listener.onVideoLayoutInfo(sessionID, videoLayoutInfo);
                        return;
                    }
                    case "presentationcontrol": {

                        String fileid = payloadMap.get("fileid");

                        // Control events need a known file. A "movetoslide" value is stored as
                        // text, -1 when unparseable, and reported.
                        FileInfo fileInfo = FileTable.getInstance().getFile(fileid);

                        if (fileInfo == null) {
                            return;
                        }

                        String userId = payloadMap.get("userid");

                        if (payloadMap.containsKey("movetoslide")) {
                            int slideNumber = StringUtil.parseInt(payloadMap.get("movetoslide"), -1);
                            slideNumbers.put(fileid, "" + slideNumber);
                            listener.onPresentationMoveToSlide(fileInfo.fromUser, sessionID, fileid, slideNumber);
                            return;
                        }

                        String action;
                        // Revoke and grant requests without a status become "request". A status,
                        // or the accept value, containing "true" or "success" becomes "accept",
                        // and anything else "reject". With none of these keys, a "presenter" value
                        // updates presenters.
                        if (payloadMap.containsKey("revokecontrol")) {
                            if (!payloadMap.containsKey("status")) {
                                action = "request";
                            } else {
                                String value = StringUtil.normalize(payloadMap.get("status"));
                                if (value.contains("true") || value.contains("success")) {
                                    action = "accept";
                                } else {
                                    action = "reject";
                                }
                            }
                            listener.onPresentationRevokeControl(fileInfo.fromUser, fileInfo.groupId, fileid, userId, action);
                        } else if (payloadMap.containsKey("acceptrevokecontrol")) {
                            String value = StringUtil.normalize(payloadMap.get("acceptrevokecontrol"));
                            if (value.contains("true") || value.contains("success")) {
                                action = "accept";
                            } else {
                                action = "reject";
                            }
                            listener.onPresentationRevokeControl(fileInfo.fromUser, fileInfo.groupId, fileid, userId, action);
                        } else if (payloadMap.containsKey("grantcontrol")) {
                            if (!payloadMap.containsKey("status")) {
                                action = "request";
                            } else {
                                String value = StringUtil.normalize(payloadMap.get("status"));
                                if (value.contains("true") || value.contains("success")) {
                                    action = "accept";
                                } else {
                                    action = "reject";
                                }
                            }
                            listener.onPresentationGrantControl(fileInfo.fromUser, fileInfo.groupId, fileid, userId, action);
                        } else if (payloadMap.containsKey("acceptControl")) {
                            String value = StringUtil.normalize(payloadMap.get("acceptControl"));
                            if (value.contains("true") || value.contains("success")) {
                                action = "accept";
                            } else {
                                action = "reject";
                            }
                            listener.onPresentationGrantControl(fileInfo.fromUser, fileInfo.groupId, fileid, userId, action);
                        } else {
                            if (payloadMap.containsKey("presenter")) {
                                String presentor = payloadMap.get("presenter");
                                presenters.put(fileid, presentor);
                                listener.onPresenterNotify(fileInfo.fromUser, sessionID, fileid, presentor);
                            }
                        }
                        return;
                    }
                    // These root tags are ignored.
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
                                Call bean = CallRegistry.getCall(sessionID);
                                bean.setMedia(action.equals("addas"), "ss");
                                if (action.equals("addas")) {
                                    VideoSession callSession = VideoSession.getScreenShare(sessionID);
                                    if (callSession == null)
                                        callSession = VideoSession.createScreenShare(sessionID, bean.getRemoteUser());
                                    callSession.setPaused(false);
                                } else {
                                    VideoSession.removeScreenShare(sessionID);
                                    Requests.sendMediaEvent(sessionID, "vad");
                                }
                            } else {
                                addhost = "failed";
                            }
                            listener.onConferenceSharingStatus(sessionID, username, addhost, "");
                        }
                        return;
                    }
                    case "im": {
                        // A chat message without an id gets a new one. It is reported as a
                        // received live-conference group IM timestamped now.
                        String imid = payloadMap.get("id");
                        if (TextUtils.isEmpty(imid)) {
                            imid = StringUtil.newId();
                        }

                        MOCA_IM groupIM = new MOCA_IM(imid, sessionID, payloadMap.get("user"), StringUtil.decodeMessage(false, payloadMap.get("msg")));

                        groupIM.localStatus = groupIM.status = MOCA_DIRECTION_STATUS.Received;
                        groupIM.isReceived = true;
                        groupIM.isLiveConf = true;
                        groupIM.time = System.currentTimeMillis();

                        listener.onReceivedGroupIM(sessionID, groupIM.imId, groupIM);
                        return;
                    }
                    case "wbim": {
                        MOCA_IM wbim = new MOCA_IM(StringUtil.newId(), sessionID, payloadMap.get("userid"), payloadMap.get("msg"));
                        wbim.status = MOCA_DIRECTION_STATUS.Received;
                        wbim.isReceived = true;
                        wbim.isLiveConf = true;
                        wbim.time = System.currentTimeMillis();
                        // With whiteboard support, the board is opened and the message handed to
                        // its session. Otherwise it is reported as a group whiteboard IM.
                        if (MocaCore.whiteboardEnabled) {
                            controller.openWhiteboard(false, true, wbim.gid, sessionID);

                            WhiteboardSession session = WhiteboardSession.get(sessionID, "");
                            if (session != null) {
                                session.onMessage(wbim.message, wbim.mobileno);
                            }
                            return;
                        }
                        listener.onReceivedGroupWBIM(sessionID, sessionID, wbim.imId, wbim);
                        return;
                    }
                    case "filesharestop": {
                        String fileid = payloadMap.get("fileid");
                        FileInfo fileInfo = FileTable.getInstance().getFile(fileid);
                        if (fileInfo == null) {
                            return;
                        }

                        String userId = payloadMap.get("userid");
                        // A missing action becomes "leave" and "end" becomes "endall"; unknown
                        // files are ignored.
                        String action = StringUtil.normalize(payloadMap.get("action"));

                        if (TextUtils.isEmpty(action)) {
                            action = "leave";
                        } else {
                            if (action.equals("end")) {
                                action = "endall";
                            }
                        }
                        listener.onPresentationStatus(fileInfo.fromUser, fileInfo.groupId, fileid, userId, action);
                        return;
                    }
                    case "p2pim": {
                        onReceivedPrivateIM("private", sessionID, payloadMap);
                        return;
                    }
                    default:
                        // Other root tags go to the extension handler. An unconsumed "conference"
                        // tag with status "failed" shows its error, or just "Failed" when none is
                        // given.
                        boolean consumed = extensionHandler.handle(sessionID, name, payloadMap, description);
                        if (!consumed && name.equals("conference") && "failed".equals(payloadMap.get("status"))) {
                            String error = payloadMap.get("err");
                            error = TextUtils.isEmpty(error) ? "Failed" : "Failed due to " + error;
                            MocaCore.showMessage("Conference - " + error);
                        }
                        return;
                }
            }

            case NOTIFY_STATUS: {
                // A response not counted as success is still passed as success when its normalized
                // status contains "success".
                handleStatusNotify(!isSuccess ? StringUtil.normalize(mapResponse.get("status")).contains("success") : isSuccess,
                        mapResponse, fcmInfo);
                break;
            }

            case MUTE:
            case UNMUTE: {
                boolean mute = kind == MocaCommon.ResponseType.MUTE;
                String toUser = mapResponse.get("touser");
                // Mute settings are changed and reported only on success; failures report nothing.
                if (isSuccess) {
                    MocaSettings.MOCA_NOTIFICATIONS notifications = controller.getNotifications(NotificationTarget.Contact, toUser);
                    notifications.setMute(mute);
                    controller.updateNotifications(notifications);
                    listener.onContactMuted(isSuccess, toUser, notifications);
                }
                break;
            }

            case MUTE_GROUP:
            case UNMUTE_GROUP: {
                boolean mute = kind == MocaCommon.ResponseType.MUTE_GROUP;
                String groupId = mapResponse.get("groupid");
                if (isSuccess) {
                    MocaSettings.MOCA_NOTIFICATIONS notifications = controller.getNotifications(NotificationTarget.Group, groupId);
                    notifications.setMute(mute);
                    controller.updateNotifications(notifications);
                    listener.onGroupMuted(isSuccess, groupId, notifications);
                }
                break;
            }

            case MEETING_NOTIFY: {
                String requestId = mapResponse.get("requestid");
                // The request type is the part of "requestid" before the first "-": "abc-123"
                // gives "abc". With no "-", or one at the start, the whole id is used.
                int index = requestId.indexOf("-");
                String tag = "";
                if (index > 0) {
                    tag = requestId.substring(0, index);
                }
                MocaSettings.McuGenericType type = MocaSettings.McuGenericType.parse(!TextUtils.isEmpty(tag) ? tag : requestId);

                switch (type) {

                    case PROFILE_CHANGED: {
                        // A profile change reparses only the "profiledetails" section of the raw
                        // response.
                        HashMap<String, String> details = ResponseParser.parse(kind, false, XmlUtil.getTag(response, "profiledetails"));
                        MocaCore.profileDetails.set(details);
                        listener.onProfileDetails(new MocaSettings.ProfileDetail(MocaCore.profileDetails));
                        break;
                    }
                    case VOICEMAIL_READ_UNREAD: {
                        String voicemailId = mapResponse.get("voicemailid");
                        // The read state is "read" or "unread" on success and "failed" otherwise.
                        String readState = "failed";
                        if (isSuccess) {
                            boolean read = StringUtil.normalize(mapResponse.get("read")).equals("true");
                            readState = read ? "read" : "unread";
                        }
                        listener.onUpdateVoicemailInfo(isSuccess, voicemailId, readState);
                        break;
                    }
                    case VVM_READ_UNREAD: {
                        String messageId = XmlUtil.getTag(response, "messageid");
                        String readState = "failed";
                        if (isSuccess) {
                            boolean read = StringUtil.normalize(XmlUtil.getTag(response, "isread")).equals("true");
                            readState = read ? "read" : "unread";
                        }
                        listener.onUpdateVoicemailInfo(isSuccess, messageId, readState);
                        break;
                    }
                    case VVM_CUSTOMIZE_GREETING:
                        if (isSuccess) {
                            String uploadurl = XmlUtil.getTag(response, "uploadurl");
                            String type1 = StringUtil.normalize(XmlUtil.getTag(response, "type"));
                            // A "customize" greeting triggers an upload to the given URL; any
                            // other type reports the greeting as off.
                            if (type1.equals("customize")) {
                                controller.uploadGreeting(uploadurl);
                            } else {
                                listener.onServerNotify("voicemail", "greeting", "off");
                            }
                        } else {
                            listener.onServerNotify("voicemail", "greeting", "fail");
                        }
                        break;
                    case VVM_DELETE: {
                        String messageId = XmlUtil.getTag(response, "messageid");
                        if (isSuccess) {
                            listener.onUpdateVoicemailInfo(isSuccess, messageId, "deleted");
                            break;
                        }
                        listener.onUpdateVoicemailInfo(isSuccess, messageId, "failed");
                        break;
                    }
                    case VVM_AUDIO: {
                        if (isSuccess) {
                            String url = XmlUtil.getTag(response, "url");
                            listener.onPlayVoicemail(url);
                        }
                        break;
                    }
                    case VVM_STATE: {
                        // The deposit state is on only for a success whose state value is "1".
                        boolean isOn = isSuccess ? XmlUtil.getTag(response, "state").equals("1") : false;
                        listener.onUpdateDepositVoicemail(isOn, isSuccess);
                        break;
                    }
                    case VVM_LIST: {
                        List visualVoicemails = isSuccess ? ResponseParser.parseVisualVoicemails(kind, response) : null;
                        listener.onVisualVoicemails(isSuccess, visualVoicemails);
                        break;
                    }
                    case SPECIAL_DIAL_PLANS: {
                        List<MocaSettings.SpecialDialPlan> dialPlans = null;
                        if (isSuccess) {
                            // A URL means the dial plans are fetched by REST and no callback is
                            // made now. Otherwise they are parsed from the response.
                            String url = mapResponse.get("url");
                            if (!TextUtils.isEmpty(url)) {
                                RestRequest request = RestRequests.create(RestRequestType.LIST_OF_SPECIAL_DIAL_PLANS, url);
                                RestClient.getInstance().enqueue(request);
                                break;
                            }

                            dialPlans = ResponseParser.parseSpecialDialPlans(kind, response);
                        }
                        listener.onSpecialDialPlans(isSuccess, dialPlans);
                        break;
                    }
                    case PERSONAL_CONTACTS: {
                        List contacts = isSuccess ? ResponseParser.parsePersonalContacts(kind, response) : null;
                        listener.onPersonalContacts(isSuccess, contacts);
                        break;
                    }
                    case MEETING_INFO: {
                        // The meeting id falls back to "id". The "recordings" section is
                        // preferred, then "meetinginfo". With neither the result is "empty", and a
                        // failure or an empty parse gives "fail".
                        String meetingaction = XmlUtil.getTag(response, "meetingid");
                        if (TextUtils.isEmpty(meetingaction)) {
                            meetingaction = XmlUtil.getTag(response, "id");
                        }
                        if (isSuccess) {
                            String infoStr = XmlUtil.getTag(response, "recordings");
                            if (TextUtils.isEmpty(infoStr)) {
                                infoStr = XmlUtil.getTag(response, "meetinginfo");
                                if (TextUtils.isEmpty(infoStr)) {
                                    listener.onMeetingInfo(meetingaction, null, "empty");
                                    break;
                                }
                            }

                            List<MOCA_SCHEDULE_MEETING> list = ResponseParser.parseMeetings(kind,
                                    XmlUtil.wrap("root", XmlUtil.wrap("meetings", XmlUtil.wrap("meeting", infoStr))));

                            if (list.size() != 0) {
                                MOCA_SCHEDULE_MEETING meetingBean = list.get(0);
                                listener.onMeetingInfo(meetingaction, meetingBean, "info");
                                break;
                            }
                        }
                        listener.onMeetingInfo(meetingaction, null, "fail");
                        break;
                    }
                    case MEETING_LIST: {
                        List<MOCA_SCHEDULE_MEETING> list = ResponseParser.parseMeetings(kind, response);
                        listener.onMeetings(list);
                        break;
                    }
                    case MEETING_CREATED:
                    case MEETING_UPDATED:
                    case MEETING_CANCELLED:
                    case MEETING_DELETED: {
                        String gridStr = mapResponse.get("meetingid");
                        listener.onMeetingUpdateInfo(isSuccess, type.action, gridStr);
                        break;
                    }
                    case MEETING_INFO_NEW: {
                        List<MOCA_SCHEDULE_MEETING> list = ResponseParser.parseMeetings(kind, response);
                        // Meetings are removed from the front of the list one by one, and each is
                        // reported as "new".
                        while (list.size() != 0) {
                            MOCA_SCHEDULE_MEETING meeting = list.remove(0);
                            listener.onMeetingInfo(meeting.id, meeting, "new");
                        }
                        break;
                    }
                    case PWD_CHANGED:
                        if (isSuccess) {
                            // The pending new password becomes the stored password only on
                            // success, and it is cleared on both outcomes.
                            ContentValues values = new ContentValues();
                            values.put(ProfileTable.Column.Password.name(), MocaCore.account.newPassword);
                            ProfileTable.getInstance().update(values, MocaCore.account.getUserId());
                            MocaCore.account.password = MocaCore.account.newPassword;
                        }
                        MocaCore.account.newPassword = "";
                        listener.onChangePassword(isSuccess);
                        break;
                    case MEETING_RECORDING_DELETED: {
                        String recordingId = StringUtil.normalize(XmlUtil.getTag(response, "recordingid"));
                        listener.onRecordingDelete(isSuccess, recordingId);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }

            case MEETING_PUSH: {
                // A missing type becomes empty and is ignored like any other unknown type.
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
                        List<MOCA_SCHEDULE_MEETING> list = ResponseParser.parseMeetings(kind, response);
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
                // Types without a branch here are passed to handleUnknown together with the parsed
                // map.
                handleUnknown(response, kind, mapResponse);
                break;
        }
    }
}
