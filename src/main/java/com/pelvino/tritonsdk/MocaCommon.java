/*
 * Shared value types for the SDK: enums for states and events, a table that maps each server
 * command to its tag, small holders for chat, transfer and request data, and UserProfile, which
 * keeps the signed-in account's URLs, flags and timestamps. Incoming text becomes a command
 * through ServerCommand.fromTag, and a QueuedRequest pairs that command with a payload, headers
 * and a creation time. UserProfile stores login times in SdkPreferences under the "fstlgnat" and
 * "lstlgnat" prefixes followed by a user id; recordLogin writes these keys and isFirstLogin and
 * getFirstLoginTime read them. Some UserProfile methods read the global MocaImpl.account and
 * MocaImpl.networkState rather than the instance itself.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Only a namespace: it has no instance state, and every nested class is static, so each can be
 * built without an outer object.
 */
public final class MocaCommon {
    public enum ShareEventType {
        FileShareSend, DocShareSend, Join, Request, RequestAccept, RequestReject,
        RequestRevoke, AcceptRevoke, RejectRevoke, MoveSlide, End
    }

    /**
     * Only the names of the steps are given here; which code moves between them, and in what
     * order, is not part of this class.
     */
    public enum SyncState {
        Idle,
        Registering,
        LoggingIn,
        LoggedIn,
        GetAllOrSyncContactsGetUrl,
        GetAllOrSyncContactsGetResponse,
        GetAllOrSyncContactsGetParsing,
        GetAllOrSyncContactsCompleted,
        GetOnlyContactsGetUrl,
        GetOnlyContactsGetResponse,
        GetOnlyContactsGetParsing,
        GetOnlyContactsReqCheckUser,
        GetOnlyContactsReqCheckUserCompleted,
        GetOnlyContactsDirectReqCheckUser,
        GetOnlyContactsDirectReqCheckUserCompleted,
        AllCompleted
    };
    /**
     * isRegistered treats both Registered and LoggedIn as registered, so NotRegister and
     * UnRegister are the only states it rejects.
     */
    public enum RegistrationState {
        NotRegister,
        Registered,LoggedIn,
        UnRegister
    }
    /**
     * A mutable pair with public fields; both values may be null, because the constructor stores
     * whatever it is given.
     */
    public static class StringPair {
        public String first;
        public String second;
        public StringPair(String k, String v) {
            first = k;
            second = v;
        }
        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            return result.toString();
        }
    }
    /**
     * Starts as type None, count 0 and an empty body, while title stays null until a caller sets
     * it.
     */
    public static class MessageSummary {
        public MessageType type = MessageType.None;
        public int count = 0;
        public String title;
        public String body = "";
    }

    /**
     * Each constant pairs a wire value, which fromValue matches, with a display title; CopyQuote
     * and Reply share the same title.
     */
    public enum MessageType {
        Unknown("unknown", "Version not supported"),
        None("none", "Message"),
        LocationShare("location share", "Location shared"),
        CopyQuote("copy quote", "Quote message"),
        Forward("forward", "Forwarded Message"),
        Reply("reply", "Quote message"),
        Emoticon("emoji", "Emoticon"),
        Sticker("sticker", "Sticker"),
        ContactShare("contact share", "Contact shared");

        private final String value;
        private final String title;

        MessageType(String value, String title) {
            this.value = value;
            this.title = title;
        }

        /**
         * Linear scan in declaration order with an exact, case-sensitive match; unknown text and
         * null both fall through to None, never Unknown, because equals(null) is false. For
         * example "emoji" gives Emoticon, while "Emoji" gives None.
         */
        public static MessageType fromValue(String text) {
            MessageType[] types = values();
            for (int i = 0; i < types.length; i++) {
                MessageType type = types[i];
                if (type.value.equals(text)) {
                    return type;
                }
            }
            return None;
        }
    }

    /**
     * The ids and text are final and fixed at construction, while sequence, recipients and status
     * stay public and mutable for later updates.
     */
    public static class ChatItem {
        public final String primaryId;
        public final String secondaryId;
        public int sequence;
        public List<String> recipients = new ArrayList<>();
        public CallState status = CallState.None;

        public final String text;
        public final boolean flagged;
        public ChatItem(String id, String threadId, String message) {
            primaryId = id;
            secondaryId = threadId;
            text = message;
            // flagged is worked out once, from the message text through MocaImpl.isSelf, and does
            // not follow later changes to other fields.
            flagged = MocaImpl.isSelf(message);
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            return result.toString();
        }
    }

    /**
     * An ordered set of strings under a fixed key, where the position in the list shows which
     * value was switched on most recently.
     */
    public static class StringToggleList {
        public List<String> items = new ArrayList<>();
        public final String key;

        public StringToggleList(String key) {
            this.key = key;
        }

        // Moves the value to the end of the list when present, otherwise removes it.
        public void setPresent(boolean present, String value) {
            // A null value leaves the list unchanged. For example, [a, b, c] with setPresent(true,
            // "a") becomes [b, c, a], and setPresent(false, "b") then gives [c, a].
            if (value == null) {
                return;
            }
            // List.remove drops only the first equal entry, so the list stays free of duplicates
            // only while every change goes through this method, since items is public.
            items.remove(value);
            if (present) {
                items.add(value);
            }
        }
        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            return result.toString();
        }
    }

    public enum TransferState {
        None,
        Init,
        Alert,
        Active,
        Complete,
        Sent,
        Received,
        Failed
    }

    /**
     * Mutable account state: server URLs, presence and registration flags, and timestamps that use
     * -1 for "not yet known".
     */
    public static class UserProfile {
        public String userId;
        public String password;
        /** The password of a running changePassword; it replaces password once the server agrees. */
        public String newPassword = "";
        public String baseUrl;
        public String serverUrl;
        public String restBaseUrl;

        public String staticMapUrl;
        public String wbUrl;
        public String mapUrl;
        public String downloadUrl;
        public String token;
        public String mapViewUrl;
        public MOCA_USER_PRESENCE presence;
        public String statusMessage;
        public RegistrationState registration;
        /**
         * Private and set only by reset, which puts it back to Idle.
         */
        private SyncState state;
        public boolean loggedIn;
        public boolean enabled;
        public boolean active;
        public boolean visible;
        public boolean online;
        public long fetchedAt;
        public long syncedAt;
        private long lastSeenAt;
        public long lastReadAt;
        /**
         * A field set by the read-status logic that is not in this class; reset() sets it back to
         * -1.
         */
        public long lastActivityAt = -1L;
        public boolean notificationsEnabled;
        /** When set, read receipts for incoming messages are not sent. */
        public boolean hideReadStatus;
        /** Local path of this account's own picture. */
        public String picture = "";
        /** File server that replaces the REST prefix of file URLs when useFileServer is on. */
        public String fileServerUrl = "";
        public boolean useFileServer;
        public boolean pending;
        public boolean busy;
        public boolean muted;
        public boolean hidden;
        public CertChainValidator contactFilter;
        public MocaSettings.GuestClient guestSettings;
        public MocaSettings.MOCA_PRIVACY privacy;
        /**
         * When not empty, isSyncing reports a sync in progress; reset() does not clear this list.
         */
        public List<Pair<String, String>> keyValuePairs;
        public List<MOCA_DEVICE_INFO> devices;
        public int unreadCount;
        public MocaSettings.UserStats stats;
        public String name;
        public String nickname;
        public String displayName;
        public String email;
        public String sessionId;
        /**
         * -1 means the first-login check has not given a positive answer since the last
         * resetSession; 1 means it has and the answer is cached.
         */
        private int loginChecked = -1;
        private long lastOpened = 0L;
        /** Local clock minus server clock, in milliseconds. */
        private long serverTimeOffset;

        /**
         * Every collaborator must exist before reset() runs, because reset calls clear() or
         * reset() on devices, guestSettings, contactFilter and stats; calling it earlier would
         * dereference null fields.
         */
        public UserProfile() {
            this.privacy = new MocaSettings.MOCA_PRIVACY();
            this.guestSettings = new MocaSettings.GuestClient();
            this.contactFilter = new CertChainValidator();
            this.stats = new MocaSettings.UserStats();
            this.keyValuePairs = new ArrayList<>();
            this.devices = new ArrayList();
            reset();
        }

        /**
         * The id argument is used only when this profile has an empty userId and id is not null;
         * otherwise the profile's own userId picks the key. Returns the stored first-login time,
         * or -1 when none was recorded.
         */
        public long getFirstLoginTime(String id) {
            String userId = getUserId();
            if (!(TextUtils.isEmpty(userId) && id != null)) {
                id = userId;
            }
            return SdkPreferences.getLong("fstlgnat" + id, -1L);
        }

        /**
         * Returns the timestamps to -1, the strings to "", and the flags to signed-out defaults,
         * except that visible and online become true. privacy is swapped for a new object while
         * the other collaborators are cleared in place. keyValuePairs, token, password,
         * newPassword, picture, fileServerUrl, downloadUrl, sessionId, unreadCount and
         * loginChecked are left as they are.
         */
        public void reset() {
            this.syncedAt = -1;
            this.fetchedAt = -1;
            this.lastReadAt = -1;
            this.lastSeenAt = -1;
            this.lastActivityAt = -1;
            this.restBaseUrl = "";
            this.staticMapUrl = "";
            this.wbUrl = "";
            this.mapUrl = "";
            this.baseUrl = "";
            this.serverUrl = "";
            this.userId = "";
            this.password = "";
            this.name = "";
            this.displayName = "";
            this.nickname = "";
            this.email = "";
            this.enabled = false;
            this.active = false;
            this.pending = false;
            this.visible = true;
            this.online = true;
            this.statusMessage = "";
            this.loggedIn = false;
            this.presence = MOCA_USER_PRESENCE.Offline;
            this.registration = RegistrationState.NotRegister;
            this.state = SyncState.Idle;
            this.notificationsEnabled = false;
            this.devices.clear();
            this.privacy = new MocaSettings.MOCA_PRIVACY();
            this.guestSettings.reset();
            this.busy = false;
            this.muted = false;
            this.hidden = false;
            this.contactFilter.clear();
            this.mapViewUrl = "";
            this.stats.reset();
        }

        public void setLastOpened(long time) {
            this.lastOpened = time;
        }

        /**
         * The guard reads the global MocaImpl.account rather than this instance, and id does not
         * affect the result. The time is stored and written as the contacts sync time only when
         * that account's keyValuePairs is empty.
         */
        public void updateLastSeen(String id, long time) {
            if (MocaImpl.account.keyValuePairs.size() == 0) {
                this.lastSeenAt = time;
                ContactsTable.getInstance().setLastContactsSyncTime(MocaImpl.account.getUserId(), time);
            }
        }

        /**
         * Two sources of URLs. When "baseresturl" is not empty, the service URLs are built from
         * it; for a REST base R, mapUrl is R + "LocationService.php" and downloadUrl is R +
         * "downloadfile.php?filename=". Otherwise the map, whiteboard and static-map URLs come
         * straight from the map, and the bases are worked out from wburl.
         */
        public void configureUrls(HashMap<String, String> hashMap) {
            if (!TextUtils.isEmpty(hashMap.get("baseresturl"))) {
                this.baseUrl = hashMap.get("baseurl");
                this.restBaseUrl = hashMap.get("baseresturl");
                StringBuilder append = new StringBuilder().append(this.restBaseUrl);
                this.mapUrl = append.append("LocationService.php").toString();
                this.wbUrl = new StringBuilder().append(this.restBaseUrl).append("MocaWB.php").toString();
                this.downloadUrl = new StringBuilder().append(this.restBaseUrl).append("downloadfile.php?filename=").toString();
                this.staticMapUrl = new StringBuilder().append(this.restBaseUrl).append("ShareLocation.php").toString();
                return;
            }
            // This branch calls indexOf on the "wburl" entry, so that entry must be present.
            this.mapUrl = hashMap.get("mapurl");
            this.wbUrl = hashMap.get("wburl");
            this.staticMapUrl = hashMap.get("staticmapurl");
            int indexOf = this.wbUrl.indexOf("/rest/");
            // With "/rest/" starting at index i of wbUrl, baseUrl is the first i characters and
            // restBaseUrl also keeps the six characters of "/rest/". For "H/rest/MocaWB.php" this
            // gives "H" and "H/rest/". Without the marker, baseUrl, restBaseUrl and downloadUrl
            // keep their old values.
            if (indexOf != -1) {
                this.baseUrl = this.wbUrl.substring(0, indexOf);
                this.restBaseUrl = this.wbUrl.substring(0, indexOf + 6);
                this.downloadUrl = new StringBuilder().append(this.restBaseUrl).append("downloadfile.php?filename=").toString();
            }
        }

        /**
         * Going inactive also forces presence to Offline, while going active leaves presence as it
         * was.
         */
        public void setActive(boolean z) {
            this.active = z;
            if (!z) {
                this.presence = MOCA_USER_PRESENCE.Offline;
            }
        }

        /**
         * Returns the first device whose id equals the argument, or null when the list is empty or
         * nothing matches. Each stored device needs a non-null id, because equals is called on it.
         */
        public MOCA_DEVICE_INFO findDevice(String id) {
            if (this.devices.size() != 0) {
                for (MOCA_DEVICE_INFO info : this.devices) {
                    if (info.id.equals(id)) {
                        return info;
                    }
                }
            }
            return null;
        }

        /**
         * Turns both a null nickname and the literal text "null", in any letter case, into an
         * empty string.
         */
        public void normalizeNickname() {
            if (this.nickname == null || this.nickname.equalsIgnoreCase("null")) {
                this.nickname = "";
            }
        }

        /**
         * Moves the last-seen and last-read times together to the same value.
         */
        public void setLastSeen(long time) {
            this.lastSeenAt = time;
            this.lastReadAt = time;
        }

        public String getUserId() {
            return this.userId;
        }

        /** A new sign-in: the first-login check is made again for it. */
        public void resetSession() {
            this.loginChecked = -1;
        }

        public void setServerTimeOffset(long offset) {
            this.serverTimeOffset = offset;
        }

        /** The registration details of a signed-in account: its device count and status text. */
        public void parseRegistration(HashMap<String, String> map) {
            this.unreadCount = TritonUtil.parseInt(map.get("registereddevices"), this.unreadCount);
            if (map.containsKey("statusmsg")) {
                this.statusMessage = TritonUtil.base64DecodeString(map.get("statusmsg"));
            }
            this.registration = RegistrationState.LoggedIn;
        }

        public boolean isRegistered() {
            return registration == RegistrationState.Registered || registration == RegistrationState.LoggedIn;
        }

        /** A contacts sync is running while requests of its chain are still queued. */
        public boolean isSyncing() {
            return keyValuePairs.size() != 0;
        }

        /**
         * Splits at the first "@": "u@d" gives "d", "a@b@c" gives "b@c", and an id without "@"
         * gives "".
         */
        public String getDomain() {
            int indexOf = this.userId.indexOf("@");
            return indexOf != -1 ? this.userId.substring(indexOf + 1) : "";
        }

        // Only a positive result is cached; otherwise the stored times are read again on the next call.
        public boolean isFirstLogin() {
            if (this.loginChecked == -1) {
                long lastLoginAt = SdkPreferences.getLong(new StringBuilder("lstlgnat").append(getUserId()).toString(), -1L);
                long firstLoginAt = SdkPreferences.getLong(new StringBuilder("fstlgnat").append(getUserId()).toString(), -1L);
                // True when no positive first-login time is stored, or when it equals the
                // last-login time. After a single recordLogin both keys hold the same T, so the
                // result is true. After a second login the keys hold T and a later T2, so the
                // result is false and the keys are read again on every call.
                if (firstLoginAt <= 0 || firstLoginAt == lastLoginAt) {
                    this.loginChecked = 1;
                }
            }
            return this.loginChecked == 1;
        }

        /**
         * False whenever the network state is disabled or suspended or the profile is not active;
         * true only when none of these holds.
         */
        public boolean isReady() {
            FeatureSettings networkState = MocaImpl.networkState;
            return (networkState.disabled || networkState.suspended || !this.active) ? false : true;
        }

        public long getLastSeenTime() {
            return this.lastSeenAt;
        }

        /**
         * Guest mode stores the times under the bare prefixes with an empty suffix, while
         * isFirstLogin always adds getUserId().
         */
        public void recordLogin() {
            long currentTimeMillis = System.currentTimeMillis();
            String userId = getUserId();
            if (this.guestSettings.isOn) {
                userId = "";
            }
            SdkPreferences.getLong(new StringBuilder("lstlgnat").append(userId).toString(), -1L);
            // The first-login time is written only while it is still unset (-1), so later logins
            // keep the original value. The last-login time is overwritten with the current time on
            // every call.
            if (SdkPreferences.getLong(new StringBuilder("fstlgnat").append(userId).toString(), -1L) == -1) {
                SdkPreferences.putLong("fstlgnat" + userId, currentTimeMillis);
            }
            SdkPreferences.putLong("lstlgnat" + userId, currentTimeMillis);
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            return result.toString();
        }
    }

    public static class AccountInfo {
        public String referCallId;
        public String referTo;
        public String transferState;
        public String referrer;
        public boolean switchDevice;

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            return result.toString();

        }
    }

    /**
     * An immutable rectangle. width and height are stored as given and are not worked out from the
     * edges, so nothing checks that they match right - left or bottom - top.
     */
    public static class Bounds {
        public final int bottom;
        public final int height;
        public final int left;
        public final int right;
        public final int top;
        public final int width;

        public Bounds(int left, int top, int right, int bottom, int width, int height) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * State for one outgoing request: the target host, retry counters, the start time, and an
     * optional pending token that can be cleared on its own.
     */
    public static class PendingRequest {
        public String host = "";

        public int retryCount = 0;
        public int maxRetries = 0;
        public long startedAt = -1;
        public boolean done = false;
        public String token = "";
        public String reason = "";
        private String pendingToken = "";
        /**
         * Starts at -2, a value separate from the -1 that the other time fields use; only
         * setTimestamp changes it.
         */
        private long timestamp = -2;
        private long retryAt = -1;
        private long expiresAt = -1;
        private boolean active = true;
        /**
         * Static and mutable, so a change applies to every PendingRequest in the process; the
         * value is in milliseconds.
         */
        public static int defaultTimeoutMs = 5000;

        public void setTimestamp(long time) {
            this.timestamp = time;
        }

        public void setActive(boolean z) {
            this.active = z;
        }

        public boolean hasPendingToken() {
            return !TextUtils.isEmpty(this.pendingToken);
        }

        /**
         * Clears only the pending token and its two times; host, counters and the done flag stay
         * as they are.
         */
        public void clearPending() {
            this.pendingToken = "";
            this.retryAt = -1L;
            this.expiresAt = -1;
        }

        public void markDone() {
            this.done = true;
        }

        /**
         * Starts a new attempt: the request becomes active and not done, and startedAt is set to
         * the current time. A pending token left from an earlier attempt is kept unless
         * clearPending is called.
         */
        public void configure(String host, int retryCount, int maxRetries, String token, String reason) {
            this.active = true;
            this.host = host;
            this.retryCount = retryCount;
            this.maxRetries = maxRetries;
            this.token = token;
            this.reason = reason;
            this.startedAt = System.currentTimeMillis();
            this.done = false;
        }

        public void setPendingToken(String pendingToken, long retryAt, long expire) {
            this.pendingToken = pendingToken;
        }

        public long getTimestamp() {
            return this.timestamp;
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            return result.toString();
        }
    }

    /**
     * One entry for sending later: a command, an int type, a payload and headers. createdAt is
     * taken from the clock when the object is built.
     */
    public static class QueuedRequest {
        public ServerCommand command;
        public long createdAt;
        public String payload;
        public int type;
        public HashMap<String, String> headers;
        public boolean persistent;

        public QueuedRequest(int type, ServerCommand command, boolean persistent, String payload, HashMap<String, String> headers) {
            this.type = type;
            this.command = command;
            this.persistent = persistent;
            this.payload = payload;
            // The field refers to the caller's map itself, so later changes the caller makes to
            // that map show up here.
            this.headers = headers;
            createdAt = System.currentTimeMillis();
        }
    }

    /**
     * Each constant carries the bare tag name used in server text. fromTag wraps that name in
     * angle brackets, so the brackets keep "<update>" from matching inside "<updatecontact>".
     */
    public enum ServerCommand {
        NONE("none"),
        GATEWAYS("gateways"),
        CERTS("certs"),
        CERT_VERIFY_STATUS("certverifystatus"),
        REGISTER("register"),
        UNREGISTER("unregister"),
        SET_DEVICE_TOKEN("setdevicetoken"),
        DELETE_DEVICE_TOKEN("deletedevicetoken"),
        PROVISIONAL_DETAILS("provisionaldetails"),
        SUBSCRIBE("subscribe"),
        WEB_ACCESS("webaccess"),
        QR_CODE("qrcode"),
        PRIVACY("privacy"),
        CF_SETTINGS("cfsettings"),
        CHECK_USER("checkuser"),
        GET_MY_DISPLAY_NAME("getmydisplayname"),
        UPDATE("update"),
        SELF_CUSTOM_MESSAGE("selfcustommessage"),
        INVITE_FRIEND("invitefriend"),
        ADD_CONTACT("addcontact"),
        UPDATE_CONTACT("updatecontact"),
        DELETE_CONTACT("deletecontact"),
        GET_CONTACTS("getcontacts"),
        BLOCK_CONTACT("blockcontact"),
        UNBLOCK_CONTACT("unblockcontact"),
        SYNC_CONTACTS("synccontacts"),
        GET_ALL_CONTACTS("getallcontacts"),
        GET_PRESENCE_CONTACT("getpresencecontact"),
        GET_PRESENCE_CONTACTS("getcontactspresence"),
        CONTACT_CLIENT_INFO("contactclientinfo"),
        LOCATION("location"),
        GET_CONTACTS_LOCATION("getcontactslocation"),
        GET_ALL_RECORDINGS("getallrecordings"),
        CALL_LOG("calllog"),
        CALL_LOGS("calllogs"),
        CREATE_GROUP("creategroup"),
        DELETE_GROUP("deletegroup"),
        DELETE_CONTACT_FROM_GROUP("deletecontactfromgroup"),
        CHANGE_GROUP_ROLE("changegrouprole"),
        EXIT_FROM_GROUP("exitfromgroup"),
        RENAME_GROUP("renamegroup"),
        GET_GROUPS("getgroups"),
        GROUPS("groups"),
        DISABLE_GROUP("disablegroup"),
        ENABLE_GROUP("enablegroup"),
        PROFILE_PICTURE("profilepicture"),
        GET_CUSTOM_PICTURE("getcustompicture"),
        GET_GROUP_PICTURE("getgrouppicture"),
        DELETE_CUSTOM_PICTURE("deletecustompicture"),
        DELETE_GROUP_PICTURE("deletegrouppicture"),
        PRESENCE("presence"),
        MYSTATUS("mystatus"),
        CONTACT_STATUS("contactstatus"),
        LIKE_MYSTATUS_MESSAGE("likemystatusmessage"),
        GET_MYSTATUS_LIKEDISLIKE_DETAILS("getmystatuslikedislikedetails"),
        UPDATE_VIEW_FOR_MYSTATUS("updateviewformystatus"),
        GET_MYSTATUS_VIEWED_TS("getmystatusviewedts"),
        DELETE_MYSTATUS_MESSAGE("deletemystatusmessage"),
        MYSTATUS_PRIVACY("mystatusprivacy"),
        GET_IMS("ims"),
        IM("im"),
        DELETE_IM("deleteim"),
        DELETE_IM_BY_CONTACT("deleteimbycontact"),
        GROUP_IM("groupim"),
        GROUP_IMS("groupims"),
        MULTIPLE_GROUP_IMS("multiplegroupims"),
        IM_READ("imread"),
        GROUP_IM_READ("groupimread"),
        MEDIA_READ("mediaread"),
        GROUP_MEDIA_READ("groupmediaread"),
        FILE_READ("fileread"),
        GROUP_FILE_READ("groupfileread"),
        IM_TYPING_STATUS("imtypingstatus"),
        GROUP_IM_TYPING_STATUS("groupimtypingstatus"),
        SET_IM_AS_FAVOURITE("setimasfavourite"),
        REMOVE_IM_AS_FAVOURITE("removeimasfavourite"),
        LIKE_MESSAGE("likemessage"),
        GET_LIKE_DISLIKE_DETAILS("getlikedislikedetails"),
        IM_EDIT("imedit"),
        REVIEW("review"),
        RECALL_IM("recallim"),
        WBIM("wbim"),
        GROUP_WBIM("groupwbim"),
        NOTIFY("notify"),
        GET_KEY_FOR_MEDIA("getkeyformedia"),
        MEDIA("media"),
        GROUP_MEDIA("groupmedia"),
        CALL("call"),
        FECC("fecc"),
        CREATE_CONFERENCE("createconference"),
        JOIN_CONF("joinconf"),
        JOIN_SCHEDULED_CONF("joinscheduledconf"),
        CONF_INVITE("confinvite"),
        CONFERENCE("conference"),
        PARTICIPANT("participant"),
        REMOVE_PARTY("removeparty"),
        END_CONF("endconf"),
        LEAVE_CONF("leaveconf"),
        HANDLE_EVENT("handleevent"),
        MCU_RESPONSE("mcuresponse"),
        MCU_GENERIC("mcugeneric"),
        RELAY("relay"),
        MUTE("mute"),
        UNMUTE("unmute"),
        MUTE_GROUP("mutegroup"),
        UNMUTE_GROUP("unmutegroup"),
        GENERIC("generic"),
        RECORDING("recording"),
        LICENSE("license"),
        GET_GATEWAY("getgateway"),
        TRANSPORT("transport"),
        NETWORK_CONNECTED("networkconnected"),
        NETWORK_DISCONNECTED("networkdisconnected"),
        TURN_DETAILS("turndetails"),
        SERVER_NOTIFY("servernotify"),
        SERVER_LIVE_NOTIFY_DISABLED_USER("disableduser"),
        SERVER_LIVE_NOTIFY_ENABLED_USER("enableduser"),
        SERVER_LIVE_NOTIFY_DELETE_USER("deleteduser"),
        SERVER_LIVE_NOTIFY_ADDED_USER("addeduser"),
        SERVER_LIVE_NOTIFY_VOICEMAIL_ENABLED("voicemailenabled"),
        SERVER_LIVE_NOTIFY_VOICEMAIL_DISABLED("voicemaildisabled"),
        SERVER_LIVE_NOTIFY_ATTACH_EXTENSION("attachextension"),
        SERVER_LIVE_NOTIFY_DETACH_EXTENSION("detachextension"),
        SERVER_LIVE_NOTIFY_ATTACH_DID("attachdid"),
        SERVER_LIVE_NOTIFY_DETACH_DID("detachdid"),
        SERVER_LIVE_NOTIFY_SPECIAL_DIALIN_ADDED("specialdialinadded"),
        SERVER_LIVE_NOTIFY_SPECIAL_DIALIN_DELETED("specialdialindeleted"),
        SERVER_LIVE_NOTIFY_RECORDING_ENABLED("recordingenabled"),
        SERVER_LIVE_NOTIFY_RECORDING_DISABLED("recordingdisabled"),
        SERVER_LIVE_NOTIFY_LOCATION_ENABLED("locationenabled"),
        SERVER_LIVE_NOTIFY_LOCATION_DISABLED("locationdisabled"),
        HTTP_RESPONSE_PARSER("addeduser"),
        UI_NOTIFY("uinotify");

        private final String type;

        ServerCommand(String type) {
            this.type = type;
        }

        // Skips NONE and returns the first command whose <type> tag occurs in the text.
        public static ServerCommand fromTag(String text) {
            ServerCommand[] commands = values();
            // The scan starts at index 1 so NONE is never matched. It goes in declaration order,
            // so for text holding several known tags the constant declared first wins; a tag
            // shared by two constants always resolves to the earlier one. For example, text
            // holding both "<im>" and "<call>" returns CALL. Text without any known tag returns
            // NONE, and a null text fails on contains.
            for (int i = 1; i < commands.length; i++) {
                if (text.contains(new StringBuilder().append("<").append(commands[i].getType()).append(">").toString())) {
                    return commands[i];
                }
            }
            return NONE;
        }

        public String getType() {
            return this.type;
        }
    }

    public enum MediaType {
        None, Picture, Audio, Video, File, DocShare, CustomPicture, MyStatus, VmGreeting
    }

    /**
     * The category groups events for callers, and toCode gives the short code for the audio and
     * video quality events. Inline notes next to some constants repeat those codes.
     */
    public enum MediaEvent {

        NO_EVENT_NTFY("no"),
        DM_PLAY_STARTED("dm"),
        DM_PLAY_FINISHED("dm"),
        DM_PLAY_STOPPED("dm"),
        DM_PAUSED("dm"),
        DM_PLAY_RESUMED("dm"),
        DM_PLAY_FAILED("dm"),
        DM_BUFFERING_STARTED("dm"),
        DM_BUFFERING_FINISHED("dm"),
        DM_INTERNETRADIO_TITLE("dm"),
        DM_INTERNETRADIO_STREAMDETAILS("dm"),
        DM_INVALID_URL("dm"),
        DM_MAX_STATION_REACHED("dm"),
        DM_STREAMSIZE_OBTAINED("dm"),
        DM_CUSTOMTONE_ENDED("dm"),
        DM_CUSTOMTONE_FAILED("dm"),
        AUDIO_MEDIA_NOKA("audio"), //nd
        AUDIO_MEDIA_PKTLOSS_LOW("audio"), // rl
        AUDIO_MEDIA_PKTLOSS_MED("audio"), // rm
        AUDIO_MEDIA_PKTLOSS_HIGH("audio"), // rh
        AUDIO_MEDIA_RECOVERED_LOW("audio"), // gl
        AUDIO_MEDIA_RECOVERED_MED("audio"), // gm
        AUDIO_MEDIA_RECOVERED_HIGH("audio"), //gh
        AUDIO_MEDIA_PKTAVG_HIGH("audio"), // yh
        AUDIO_MEDIA_PKTAVG_MED("audio"), // ym
        AUDIO_MEDIA_PKTAVG_LOW("audio"), // yl
        AUDIO_NOMICFRAMES("audio"),

        VIDEO_RECREATE_CHANNEL("video"),
        VIDEO_MEDIA_NOKA("video"),
        VIDEO_MEDIA_PKTLOSS_LOW("video"),
        VIDEO_MEDIA_PKTLOSS_MED("video"),
        VIDEO_MEDIA_PKTLOSS_HIGH("video"),
        VIDEO_MEDIA_RECOVERED_LOW("video"),
        VIDEO_MEDIA_RECOVERED_MED("video"),
        VIDEO_MEDIA_RECOVERED_HIGH("video"),
        VIDEO_MEDIA_PKTAVG_HIGH("video"),
        VIDEO_MEDIA_PKTAVG_MED("video"),
        VIDEO_MEDIA_PKTAVG_LOW("video"),
        VIDEO_MEDIA_IFRAME_REQUEST("video"),
        VIDEO_MEDIA_PKTLOSS_VIDEO_PAUSE("video"),//videopause
        VIDEO_MEDIA_RECOVERED_VIDEO_RESUME("video"),//videoresume
        VIDEO_MEDIA_RECOVERED_HIGH_LOW_RESOLUTION("video"), //lowresh
        VIDEO_MEDIA_RECOVERED_MED_LOW_RESOLUTION("video"), //lowresm
        VIDEO_MEDIA_RECOVERED_LOW_LOW_RESOLUTION("video"), //lowresl

        VIDEO_REQUEST_IFRAME("videoiframe"),

        APPSHARE_REQUEST_IFRAME("appsahreiframe"),

        UNKNOWN_EVENT_NTFY("unknown");

        private final String category;

        MediaEvent(String category) {
            this.category = category;
        }

        // The text carries the event's ordinal.
        public static MediaEvent fromIndex(String str) {
            try {
                // For example "3" gives DM_PLAY_STOPPED (0 is NO_EVENT_NTFY). Ordinals come from
                // declaration order, so inserting or reordering constants changes how incoming
                // numbers map to events.
                int index = TritonUtil.parseInt(str, -1);
                if (index != -1) {
                    // An index past the end, or a negative index other than -1, makes the array
                    // access throw; the catch then returns UNKNOWN_EVENT_NTFY.
                    return values()[index];
                }
                return UNKNOWN_EVENT_NTFY;
            } catch (Exception e) {
                return UNKNOWN_EVENT_NTFY;
            }
        }

        /**
         * Audio and video events of the same kind share a code: for example, both PKTLOSS_HIGH
         * constants give "rh". The DM_ events, AUDIO_NOMICFRAMES, the iframe requests,
         * VIDEO_RECREATE_CHANNEL and the two notify constants all fall to "Unknown".
         */
        public static String toCode(MediaEvent mediaEvent) {
            switch (mediaEvent) {
                case AUDIO_MEDIA_NOKA:
                    return "nd";

                case AUDIO_MEDIA_PKTLOSS_LOW:
                    return "rl";

                case AUDIO_MEDIA_PKTLOSS_MED:
                    return "rm";

                case AUDIO_MEDIA_PKTLOSS_HIGH:
                    return "rh";

                case AUDIO_MEDIA_RECOVERED_LOW:
                    return "gl";

                case AUDIO_MEDIA_RECOVERED_MED:
                    return "gm";

                case AUDIO_MEDIA_RECOVERED_HIGH:
                    return "gh";

                case AUDIO_MEDIA_PKTAVG_HIGH:
                    return "yh";

                case AUDIO_MEDIA_PKTAVG_MED:
                    return "ym";

                case AUDIO_MEDIA_PKTAVG_LOW:
                    return "yl";

                case VIDEO_MEDIA_NOKA:
                    return "nd";

                case VIDEO_MEDIA_PKTLOSS_LOW:
                    return "rl";

                case VIDEO_MEDIA_PKTLOSS_MED:
                    return "rm";

                case VIDEO_MEDIA_PKTLOSS_HIGH:
                    return "rh";

                case VIDEO_MEDIA_RECOVERED_LOW:
                    return "gl";

                case VIDEO_MEDIA_RECOVERED_MED:
                    return "gm";

                case VIDEO_MEDIA_RECOVERED_HIGH:
                    return "gh";

                case VIDEO_MEDIA_PKTAVG_HIGH:
                    return "yh";

                case VIDEO_MEDIA_PKTAVG_MED:
                    return "ym";

                case VIDEO_MEDIA_PKTAVG_LOW:
                    return "yl";

                case VIDEO_MEDIA_PKTLOSS_VIDEO_PAUSE:
                    return "videopause";

                case VIDEO_MEDIA_RECOVERED_VIDEO_RESUME:
                    return "videoresume";

                case VIDEO_MEDIA_RECOVERED_HIGH_LOW_RESOLUTION:
                    return "lowresh";

                case VIDEO_MEDIA_RECOVERED_MED_LOW_RESOLUTION:
                    return "lowresm";

                case VIDEO_MEDIA_RECOVERED_LOW_LOW_RESOLUTION:
                    return "lowresl";

                default:
                    return "Unknown";
            }
        }

        public String getCategory() {
            return this.category;
        }
    }

    public enum FloorControlEvent {
        Join,
        Move,
        Notify,
        NotifyAll,
        RequestGrant,
        RequestRevoke,
        AcceptGrant,
        AcceptRevoke,
        RejectGrant,
        RejectRevoke,
        End
    }
}
