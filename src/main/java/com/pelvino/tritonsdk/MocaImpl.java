/*
 * Implements the Moca operations the app calls. Each one becomes a native MocaSDKInterface call, a
 * MocaMessages message, a RequestQueue request or a FileTransferManager upload, and its outcome is
 * returned as a MOCA_STATUS_CODE, with boolean results mapped by status. Most state is kept in
 * static fields shared with the rest of the SDK: the account, networkState, sdkInterface,
 * implCallback, and the main-thread handler that delayed steps are posted to. The constructor must
 * run first because it sets appContext and sdkInterface, and initialize must run before anything
 * that reports to listener, since that is where listener is set. Signing in (register,
 * loginNirvana) opens the user's database, and public methods such as onLoggedIn, checkUser and
 * uploadGreeting apply the answers that arrive later. Operations that start something new make an
 * id with a type prefix, register a CallSession or MediaItem under it, and hand the id back
 * through the caller's StringBuffer.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's implementation of Moca. Each operation builds its message with MocaMessages (or calls
 * a MocaSDKInterface native directly) and hands it to the engine; the engine answers through the
 * MocaImplCB handed to it by initialize. The account and engine handles are static because the
 * rest of the SDK reads them through the class.
 */
public final class MocaImpl extends Moca {
    /**
     * Tag for this class's Logger2 entries. sendText also passes it to
     * MocaMessageUtils.prepareMessage.
     */
    private static final String logTag = "MocaImpl";

    /** The signed-in account (userId, md5 password, udid in sessionId, server URLs ...). */
    public static MocaCommon.UserProfile account = new MocaCommon.UserProfile();
    /** Connection and feature flags of the engine session. */
    public static FeatureSettings networkState = new FeatureSettings();
    /**
     * The constructor creates it. Every native call in this class goes through this one instance,
     * so a method that uses it before the constructor has run, such as sendLogin, would throw a
     * NullPointerException.
     */
    public static MocaSDKInterface sdkInterface;
    /**
     * Set by initialize and then handed to the engine's Init, the response handler and the push
     * batcher. It stays null until initialize runs, and it is kept even when Init fails.
     */
    public static MocaImplCB implCallback;
    /** Every listener callback is posted here. */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the constructor. getDataDir and audioManager read it, and audioManager returns null
     * while it is unset, so the audio methods do nothing until then.
     */
    public static Context appContext;
    /**
     * Lifecycle state that getMocaState returns. initialize sets INITED. updateState sets
     * CONNECTION_REQUESTED or CONNECTION_FAILED. onActivated sets ACTIVATED or CONNECTED.
     * onUnregistered and deleteAccount set LOGGED_OUT. deactivate and finalize set IDLING.
     */
    public static MOCA_STATE state = MOCA_STATE.MOCA_STATE_IDLING;
    /**
     * Empty until the constructor sets it. initialize passes it to SdkFileUtils.init together with
     * the working directory.
     */
    public static String clientId = "";
    /**
     * setClientVersion sets this string and the code below it. getVersion(true) joins them: a code
     * of 5 with the string s gives "s (5)", and getVersion(false) gives just "s".
     */
    public static String clientVersion = "";
    public static int clientVersionCode;
    public static boolean callActive;
    /**
     * updatePermissions sets it from the storage-write permission. While it is set, canAccessPath
     * answers true without asking PermissionUtils again.
     */
    public static boolean bypassPermissionCheck;
    /** Domain of the server the engine's gateway answer named. */
    public static String serverDomain = "";
    public static MocaSettings.ProfileDetail profileDetails = new MocaSettings.ProfileDetail();
    /** Who signed in last ("guest::" prefix for a guest), as kept in the preferences. */
    public static String prevLoginUser = "";
    /** Whiteboard messages open a whiteboard only while this is on (setNativeWBCanvas). */
    public static boolean whiteboardEnabled;

    /**
     * Set by initialize. Each report to the app in this class goes through it, so a report made
     * before initialize would throw a NullPointerException.
     */
    public OnMocaListener listener;
    /** A signed-in engine session is up: pushes are then left to it rather than queued. */
    public boolean hasSession;
    /**
     * private_setFtWithMsg writes it.
     */
    public boolean ftWithMsg;
    /**
     * callStart uses it to prepare the audio of a new call. updateBroadcastReceiver uses it to
     * follow headset and noisy-audio changes.
     */
    public final AudioRouter audioRouter = new AudioRouter();
    /** The meeting a "joinmeeting" sign-in was answered with. */
    public final MOCA_SCHEDULE_MEETING scheduledMeeting = new MOCA_SCHEDULE_MEETING();
    /** Users of the running checkUsers request whose answer hasn't come yet. */
    public final List<String> pendingUserChecks = new ArrayList<>();
    /**
     * Results of the running checkUsers. Each answer to checkUser goes into one of these two
     * lists. Both lists are cleared when a new check starts and again after the result is
     * reported.
     */
    private final List<String> mocaUsers = new ArrayList<>();
    private final List<String> nonMocaUsers = new ArrayList<>();
    /**
     * The handle checkUsers gave the caller. onCheckUsers reports it again so the app can match
     * the result to its request.
     */
    private String userCheckId = "";
    /**
     * The greeting file chosen in setVoicemailGreeting, kept until uploadGreeting queues its
     * upload. It is null when there is nothing to upload.
     */
    private String pendingGreeting;
    /**
     * A single instance for the whole session. getContactDirectory hands it out, and
     * cancelPaginationRequest raises its stop flag.
     */
    private final PageRequest pageRequest = new PageRequest();
    /**
     * Null until openDatabase opens the registry successfully. switchUser refuses to run while it
     * is null.
     */
    private CallRegistry database;
    /**
     * sendLogin and register set it. onLoggedIn clears it whether or not the sign-in worked.
     * isLoginPending reads it.
     */
    private boolean loginPending;
    /**
     * setGatewayStaging sets it. sendLogin turns it into the 1 or 0 passed to both selectGateway
     * and setGateway.
     */
    private boolean gatewayStaging;
    /**
     * When set, updateBroadcastReceiver reports a connection that is not Wi-Fi as disconnected.
     * Changing it takes effect only at the next connectivity broadcast.
     */
    private boolean wifiOnly;
    /**
     * flipCamera toggles it before switching. Since it starts true, the first flip asks
     * switchCamera for false, and a second flip asks for true again.
     */
    private boolean frontCamera = true;
    /** Group whiteboard sessions and their group. */
    private final HashMap<String, String> wbGroups = new HashMap<>();

    /** Pagination state: cancelPaginationRequest asks the running page load to stop. */
    public static class PageRequest {
        /**
         * cancelPaginationRequest writes it on the caller's thread. It is volatile so that a
         * thread reading it sees the write without a lock.
         */
        public volatile boolean stopRequested;

        /**
         * Clears the stop flag after a load has finished, so the next load is not stopped as soon
         * as it starts.
         */
        public void onPageLoaded() {
            stopRequested = false;
        }
    }

    /** Routes call audio between earpiece and speaker. */
    public static class AudioRouter {
        /** A first call puts the audio in communication mode; the speaker is used unless a headset is in. */
        public void updateRoute(boolean firstCall, boolean speaker, boolean headset) {
            // Null while appContext is unset. In that case no route is changed.
            AudioManager audio = audioManager();
            if (audio == null) {
                return;
            }
            // Only the first call puts the audio in communication mode. Later calls keep whatever
            // mode is already set and only change the speaker.
            if (firstCall) {
                audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            // A plugged-in headset overrides the speaker request. For example, speaker true with
            // headset true turns the speakerphone off, and speaker true with headset false turns
            // it on.
            audio.setSpeakerphoneOn(speaker && !headset);
        }
    }

    /**
     * Sets state that lives in static fields. A second instance overwrites appContext, clientId,
     * the account's sessionId and sdkInterface for every user of the class.
     */
    public MocaImpl(Context context, String username, String accessToken) {
        appContext = context;
        // The name the app is created under prefixes its special messages ("[<client>_app_reply]").
        clientId = TritonUtil.nullToEmpty(username);
        // The device id becomes the account's udid. onRegistered later stores it as the login
        // user's udid.
        account.sessionId = TritonUtil.nonEmptyOrEmpty(TritonUtil.getAndroidId(context));
        SdkPreferences.init(context);
        // Only creates the interface. The engine is not started until initialize calls Init with
        // the callback.
        sdkInterface = new MocaSDKInterface();
    }

    // region Members the rest of the SDK reads

    /** True when id is the signed-in user. */
    public static boolean isSelf(String id) {
        // A null id gives false, and so does any id while no user is signed in that differs from
        // getUserId.
        return id != null && id.equals(account.getUserId());
    }

    public static void logSdkEvent(String text) {
        Logger2.logInfo(logTag, text);
    }

    public static String getCurrentUserId() {
        return account.getUserId();
    }

    /** Root of the per-user media folders. */
    public static File getDataDir() {
        return appContext.getFilesDir();
    }

    public static boolean canAccessPath(boolean upload, String path) {
        return bypassPermissionCheck || PermissionUtils.hasPermissions(PermissionUtils.Permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Applies the result of Activate() on the main thread. */
    public static void updateState(MocaImpl impl, boolean activated, boolean force) {
        // The state is set first, in both the forced and the first-time branch, so getMocaState
        // shows the outcome even when a reconnect fails.
        state = activated ? MOCA_STATE.MOCA_STATE_CONNECTION_REQUESTED : MOCA_STATE.MOCA_STATE_CONNECTION_FAILED;
        // A forced activation (a reconnect) signs the current account in again; only the first
        // one reports initialisation.
        if (force) {
            // The reconnect flag set by scheduleReconnect is cleared whether activation worked or
            // not. login only runs on success, and it does nothing without stored credentials.
            networkState.reconnecting = false;
            if (activated) {
                impl.login();
            }
            return;
        }
        // A failed first activation reports MOCA_STATUS_NOT_ACTIVATED together with the account as
        // it stands at that moment.
        impl.listener.onInitialized(activated ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED,
                new MOCA_LOGIN_USER(account));
    }

    public static boolean isLoginPending(MocaImpl impl) {
        return impl.loginPending;
    }

    public static PageRequest getContactDirectory(MocaImpl impl) {
        return impl.pageRequest;
    }

    public static void setInMeeting(MocaImpl impl, boolean loading) {
    }

    public static void hashLong(MocaImpl impl, long time) {
    }

    private static AudioManager audioManager() {
        return appContext == null ? null : (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * true maps to MOCA_STATUS_OK, and false maps to MOCA_STATUS_OPERATION_FAILED.
     */
    private static MOCA_STATUS_CODE status(boolean sent) {
        return sent ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    /** Writes id into the caller's out-parameter buffer. */
    private static void setHandle(StringBuffer handle, String id) {
        // A null buffer is skipped. setLength(0) drops whatever the caller's buffer held, so a
        // buffer holding "x" ends up holding only the id.
        if (handle != null) {
            handle.setLength(0);
            handle.append(id);
        }
    }

    /** Opens the signed-in user's database (key from the account) and binds every store to the user. */
    private void openDatabase() {
        // The registry is opened once per instance, and later calls only rebind it. The key is
        // built from the user id and password, so both must be set before this runs.
        if (database == null) {
            CallRegistry registry = new CallRegistry();
            String key = sdkInterface.GenerateKeyForDB(account.getUserId(), account.password);
            // If opening fails, the field stays null and no store is bound. Because of that,
            // switchUser answers MOCA_STATUS_INVALID_STATE afterwards.
            if (!registry.open(appContext, key, null)) {
                return;
            }
            // migrate runs before the registry is kept, so the field only ever holds a migrated
            // registry.
            registry.migrate();
            database = registry;
        }
        try {
            // This runs on every call, including when the database was already open. That way a
            // second sign-in rebinds the stores to the account's current user id.
            database.switchUser(account);
        } catch (android.database.SQLException e) {
            // A store that can't reach its table doesn't stop the sign-in.
            Logger2.logException(logTag, e);
        }
    }

    /** The stored share record of a file or session, or null where the file store can't be read. */
    private static MocaMessageUtils.ShareRecord findShareRecord(String id) {
        // Callers such as relay and shareControl build a fresh record when this returns null.
        try {
            return FileRecordStore.getInstance().getById(id);
        } catch (android.database.SQLException e) {
            Logger2.logException(logTag, e);
            return null;
        }
    }

    /** The stored message, or null where the message store can't be read. */
    private static MocaMessageUtils.ImMessage findMessage(String imId) {
        // recallIM and deleteMessageByImId use this lookup. A null result makes
        // deleteMessageByImId answer MOCA_STATUS_INVALID_STATE.
        try {
            return MessageDao.getInstance().findByImId(imId);
        } catch (android.database.SQLException e) {
            Logger2.logException(logTag, e);
            return null;
        }
    }

    /** Marks the stored messages read, where the message store can be written (the receipt goes out regardless). */
    private static void markStoredRead(String[] imIds) {
        // A failed write is only logged, so markIMAsRead and markRead still send the receipt.
        try {
            MessageDao.getInstance().markAsRead(false, imIds);
        } catch (android.database.SQLException e) {
            Logger2.logException(logTag, e);
        }
    }

    /** Sends the sign-in message for the account's credentials, on the gateway the engine offers. */
    private MOCA_STATUS_CODE sendLogin() {
        // If the engine offers no gateways, or selectGateway picks none, the login goes out on
        // whatever gateway the engine already has.
        String gateways = sdkInterface.getGateways();
        if (!TextUtils.isEmpty(gateways)) {
            // The staging flag picks which gateway selectGateway returns. The same 1 or 0 is
            // passed to setGateway.
            LinkedHashMap<String, String> gateway = MocaXmlParser.selectGateway(gateways, gatewayStaging ? 1 : 0);
            if (gateway != null) {
                sdkInterface.setGateway(gateway.get("gwname"), gateway.get("gwdomain"), "", gatewayStaging ? 1 : 0);
            }
        }
        // The flag is set before the message goes out, so the answer handled by onLoggedIn finds
        // it set and clears it.
        loginPending = true;
        // A plain sign-in carries an empty meeting id. joinMeetingNirvana sends the same message
        // with a meeting id and "joinmeeting".
        return MocaMessages.sendMeetingLogin("", "login");
    }

    /**
     * Does nothing without both a user id and a password. A guest who joined a meeting has an
     * empty user id, so a reconnect does not try to sign that guest in.
     */
    public void login() {
        if (!TextUtils.isEmpty(account.getUserId()) && !TextUtils.isEmpty(account.password)) {
            sendLogin();
        }
    }

    public boolean isLoggedIn() {
        return account.loggedIn;
    }

    public void onRestStatusChanged(boolean loggedIn, String reason) {
        networkState.restLoggedIn = loggedIn;
        // The flag is stored before the app is told, so networkState already matches the report
        // when the listener runs.
        listener.onRestStatus(loggedIn, reason);
    }

    /** Hands the stored contacts to the app (after a sync or a presence update). */
    public void sendContactList(boolean reload, boolean presenceChanged) {
        // Reads the whole contact store. The second list given to onContactList is always empty
        // here.
        List<MOCA_CONTACT> contacts = new ArrayList<>();
        List<MocaMessageUtils.ContactRecord> records = ContactDatabase.getInstance().getContacts();
        if (records != null) {
            for (MocaMessageUtils.ContactRecord record : records) {
                contacts.add(new MOCA_CONTACT(record));
            }
        }
        listener.onContactList(contacts, new ArrayList<MOCA_CONTACT>());
    }

    /**
     * Returns null for an empty id or when the contact store is not open.
     */
    public MOCA_CONTACT findContact(boolean reload, String contactId) {
        if (TextUtils.isEmpty(contactId) || ContactDatabase.getInstance() == null) {
            return null;
        }
        MocaMessageUtils.ContactRecord record = ContactDatabase.getInstance().getContact(contactId);
        if (record == null) {
            // With reload set, an unknown contact's presence is requested. This call still returns
            // null, and the answer arrives later.
            if (reload) {
                MocaMessages.getContactPresence(contactId);
            }
            return null;
        }
        return new MOCA_CONTACT(record);
    }

    /** Stops the video of a call, its screen share and the session. */
    public void releaseVideoSession(String sessionId) {
        // The call's video, screen share and bridge are stopped before the session itself is
        // removed.
        clearCall(sessionId);
        SessionManager.removeSession(sessionId);
    }

    /** After a sync step: initCompleted asks for presence and pictures, otherwise the group list is reloaded. */
    public void scheduleDeferred(final boolean initCompleted, int delayMs) {
        // Runs on the main thread after the delay, so it does not block whatever sync step
        // scheduled it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the completed initial sync records the last-seen time. In both cases the
                // groups and then the contacts are reported.
                if (initCompleted) {
                    account.setLastSeen(System.currentTimeMillis());
                }
                loadGroupContacts();
                sendContactList(false, false);
            }
        }, delayMs);
    }

    /** After the contacts of a sync were stored: report them and go on with the next queued request. */
    public void scheduleRetry(final boolean retry, int delayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendContactList(false, false);
                // Each retry continues the chain only while account.keyValuePairs still holds
                // steps, and synchronizeContacts consumes one step. With three steps queued, three
                // retries use them all, and a fourth retry only reports the contacts.
                if (retry && account.keyValuePairs.size() != 0) {
                    synchronizeContacts(false);
                }
            }
        }, delayMs);
    }

    public void loadGroupContacts() {
        List<MOCA_GROUP_CONTACT> groups = new ArrayList<>();
        // Reads every stored group. The list handed to onGroupContactList is empty when the store
        // returns null.
        List<MocaMessageUtils.GroupContactRecord> records = GroupStore.getInstance().getAll();
        if (records != null) {
            for (MocaMessageUtils.GroupContactRecord record : records) {
                groups.add(new MOCA_GROUP_CONTACT(record));
            }
        }
        listener.onGroupContactList(groups);
    }

    /** The server removed this account: its data goes and the account is signed out. */
    public void deleteAccount() {
        // Refreshes the open database, removes this user from the login users and marks the
        // account signed out. The app is not told from here.
        if (database != null) {
            database.refresh();
        }
        ContactsTable.getInstance().deleteContact(account.getUserId());
        account.loggedIn = false;
        account.registration = MocaCommon.RegistrationState.UnRegister;
        state = MOCA_STATE.MOCA_STATE_LOGGED_OUT;
    }

    /** Lowers (low) or restores the engine's video quality for a call on a slow network. */
    public void setCallVideoQuality(boolean low, CallSession session, boolean force) {
        // force applies the quality to any existing session. Without force, it applies only to a
        // session with video or an outgoing one, so an incoming audio-only call keeps its quality.
        if (session != null && (force || session.hasVideo() || !session.isIncoming())) {
            sdkInterface.SetVideoQuality(low ? "low" : "high");
        }
    }

    /** Removes a group and its members from the stores; notify tells the app. */
    public void deleteGroup2(String groupId, boolean notify) {
        // The group row is deleted first, then its members. notify false is what removeGroup uses,
        // because it answers the app itself.
        GroupStore.getInstance().deleteByGid(groupId);
        GroupMemberTable.getInstance().deleteGroup(groupId);
        if (notify) {
            listener.onDeletedGroup(true, groupId, "", false);
        }
    }

    public List<MOCA_LOGIN_USER> getLoginUsers() {
        List<MOCA_LOGIN_USER> users = new ArrayList<>();
        if (ContactsTable.getInstance() != null) {
            // Login users are listed in the order of the Time column. The list is empty when the
            // table is not open.
            List<MocaMessageUtils.UserRecord> records = ContactsTable.getInstance().getContactsOrderedBy(ContactsTable.ContactColumn.Time);
            if (records != null) {
                for (MocaMessageUtils.UserRecord record : records) {
                    users.add(new MOCA_LOGIN_USER(record));
                }
            }
        }
        return users;
    }

    /** The engine accepted the sign-in: the account becomes active and the app is told. */
    public void onLoggedIn(boolean loggedIn) {
        // The pending flag is cleared and the session flags follow the result even when the
        // sign-in failed. Only success updates the account further and tells the app.
        loginPending = false;
        account.loggedIn = loggedIn;
        networkState.loggedIn = loggedIn;
        hasSession = loggedIn;
        if (!loggedIn) {
            return;
        }
        account.setActive(true);
        // The "guest::" prefix depends on guestSettings.isOn. Since loginNirvana turns it on, a
        // user u1 signed in that way is stored as "guest::u1".
        SdkPreferences.putString("mPrevLoginUser", (account.guestSettings.isOn ? "guest::" : "") + account.getUserId());
        listener.onUserLoggedIn(new MOCA_LOGIN_USER(account));
    }

    /** The sign-in was registered: the login time is kept and the account listed among the login users. */
    public void onRegistered() {
        // The registration state and login time are kept even when the login-user table is not
        // open. Only the stored row is skipped in that case.
        account.registration = MocaCommon.RegistrationState.Registered;
        account.recordLogin();
        if (ContactsTable.getInstance() == null) {
            return;
        }
        MocaMessageUtils.UserRecord record = new MocaMessageUtils.UserRecord();
        record.username = account.getUserId();
        record.password = account.password;
        record.udid = account.sessionId;
        // The account keeps the display name in email and the device model in name, and they are
        // stored under these columns.
        record.displayName = account.email;
        record.deviceName = account.name;
        record.presence = account.presence;
        ContactsTable.getInstance().addContact(record);
    }

    public void onActivated(boolean activated) {
        account.setActive(activated);
        // A failed activation leaves the state at CONNECTED rather than ACTIVATED.
        state = activated ? MOCA_STATE.MOCA_STATE_ACTIVATED : MOCA_STATE.MOCA_STATE_CONNECTED;
    }

    public void onUnregistered() {
        account.loggedIn = false;
        account.setActive(false);
        account.registration = MocaCommon.RegistrationState.UnRegister;
        networkState.loggedIn = false;
        hasSession = false;
        state = MOCA_STATE.MOCA_STATE_LOGGED_OUT;
    }

    /** Connection state as the engine reports it (byNetwork: a network change rather than a server answer). */
    public void updateConnection(boolean byNetwork, boolean connected) {
        // disconnected is always the opposite of connected. hasSession also needs the account to
        // be signed in.
        networkState.connected = connected;
        networkState.disconnected = !connected;
        hasSession = connected && account.loggedIn;
        // A loss reported by the server disables the account. A loss caused by a network change
        // keeps the account enabled for the reconnect.
        if (!connected && !byNetwork) {
            account.enabled = false;
        }
    }

    /** A guest session ends with its meeting: the guest account is cleared. */
    public void logoutGuest() {
        // The guest settings and the account are cleared first. onUnregistered then resets the
        // sign-in flags and the state.
        account.guestSettings.reset();
        account.reset();
        onUnregistered();
    }

    /** A failed file transfer that the app may send again with resendFile. */
    public void addPendingDial(String sessionId, boolean retry) {
    }

    /** Ends a call whose transfer didn't complete. */
    public void changeGroupRole2(String callId, String reason) {
        // The reason is the third argument to CallEnd, and the second is empty. The session is
        // released whether the native call worked or not.
        sdkInterface.CallEnd(callId, "", reason);
        releaseVideoSession(callId);
    }

    /** Rejects a conference offer; timeout marks an offer nobody answered. */
    public MOCA_STATUS_CODE rejectConference(String callId, boolean timeout, String reason) {
        // The reason is sent only for a timeout. For example, timeout false with reason "busy"
        // sends an empty reason. The session is released even when the reject fails.
        boolean sent = sdkInterface.ConferenceReject(callId, account.getUserId(), timeout ? reason : "");
        releaseVideoSession(callId);
        return status(sent);
    }

    public MOCA_STATUS_CODE rejectCall(String callId, boolean timeout, String reason) {
        CallSession session = SessionManager.findSession(callId);
        // The peer comes from the call's session, or is empty when the session is gone. As in
        // rejectConference, the reason is sent only on timeout and the session is released
        // regardless.
        boolean sent = sdkInterface.CallReject(timeout ? reason : "", callId, session == null ? "" : session.getPeerId());
        releaseVideoSession(callId);
        return status(sent);
    }

    public void onServerTime(long clientTime, long serverTime, long offset) {
        // The listener receives the server time first and the client time second, the reverse of
        // this method's parameter order.
        listener.onServerTime(serverTime, clientTime, offset);
    }

    public void onCallLog(MocaSettings.MOCA_CALL_LOG callLog) {
        listener.onCallLog(callLog);
    }

    /** A changed contact goes back into the contact store that findContact reads. */
    public void updateContact(MOCA_CONTACT contact) {
        ContactDatabase.getInstance().saveContact(contact);
    }

    /** Call audio back to normal once a call has ended. */
    public void resetAudio() {
        // Turns the speakerphone off before returning to normal mode, which undoes what
        // AudioRouter set for the first call.
        AudioManager audio = audioManager();
        if (audio != null) {
            audio.setSpeakerphoneOn(false);
            audio.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /** A call ended by the other side or the server: its video stops; the session stays for the end report. */
    public void clearCall(String callId) {
        // Removes the camera bridge, then the bridge entry, then any screen share of the call.
        VideoBridge.stop(callId);
        VideoBridge.remove(callId);
        VideoBridge.removeScreenShare(callId);
    }

    /** After a network loss the engine is activated again, which signs the account back in. */
    public void scheduleReconnect(long delayMs) {
        // The flag stays set until updateState clears it. The new activation is started from the
        // main thread after the delay.
        networkState.reconnecting = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new ActivateThread(MocaImpl.this, true).start();
            }
        }, delayMs);
    }

    /** A whiteboard message arrived: its session is kept with the peer or group it belongs to. */
    public void openWhiteboard(boolean create, boolean isGroup, String peerOrGroup, String wbSessionId) {
        // An unknown session is created as a whiteboard. create means this side started it, so the
        // session counts as incoming only when create is false.
        CallSession session = SessionManager.findSession(wbSessionId);
        if (session == null) {
            session = SessionManager.createVideoSession(wbSessionId, null, "whiteboard");
            session.setIncoming(!create);
        }
        // The peer is set again even on an existing session. A group board also records its group,
        // which sendWbIm needs in order to address it.
        session.setPeer(peerOrGroup, null);
        if (isGroup) {
            wbGroups.put(wbSessionId, peerOrGroup);
        }
    }

    /** A board's own session ends with it; a meeting's board leaves the meeting's session. */
    public void closeWhiteboard(String wbSessionId, String reason) {
        // Only a whiteboard's own session is removed, so a meeting session that carried the board
        // stays. The group mapping is dropped in both cases.
        CallSession session = SessionManager.findSession(wbSessionId);
        if (session != null && session.isWhiteboard()) {
            SessionManager.removeSession(wbSessionId);
        }
        wbGroups.remove(wbSessionId);
    }

    // endregion

    // region Moca

    @Override
    public void updateContext(Context context) {
        // The new context goes to VideoBridge only. appContext keeps the context given to the
        // constructor.
        VideoBridge.setContext(context);
    }

    @Override
    public void updatePermissions() {
        // Refreshes the flag that canAccessPath reads, from the current storage-write permission.
        bypassPermissionCheck = PermissionUtils.hasPermissions(PermissionUtils.Permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Hands the engine its callback object and starts the HTTP queue, the push batcher and the
     * activation; the app hears onInitializePreparing now and onInitialized once Activate answers.
     */
    @Override
    public MOCA_STATUS_CODE initialize(OnMocaListener listener) {
        // listener and implCallback are set before Init, because Init receives the callback. If
        // Init fails, the method returns FAILED with both fields already set and the state
        // unchanged.
        this.listener = listener;
        implCallback = new MocaImplCB(this, listener);
        if (!sdkInterface.Init(implCallback)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_FAILED;
        }
        String workingDir = appContext.getFilesDir().getAbsolutePath();
        // Files go to the app's files directory and the cache to its cache directory. SdkFileUtils
        // then builds its per-user paths under the same working directory.
        sdkInterface.SetWorkingDir(workingDir, appContext.getCacheDir().getAbsolutePath());
        SdkFileUtils.init(clientId, workingDir);
        // The queue is started before its listener is set. MocaResponseHandler then handles every
        // answer of the queued HTTP requests.
        RequestQueue.ensureStarted();
        RequestQueue.getInstance().setListener(new MocaResponseHandler(this, implCallback));
        implCallback.startFtHandler();
        FcmBatchProcessor.getInstance().init(this, implCallback, handler);
        VideoBridge.setHandler(handler);
        // The state becomes INITED before the app hears onInitializePreparing. The activation
        // thread starts last, and its second argument is false here but true in scheduleReconnect.
        state = MOCA_STATE.MOCA_STATE_INITED;
        listener.onInitializePreparing(new MOCA_LOGIN_USER(account));
        new ActivateThread(this, false).start();
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE register(boolean use_tls, String username, String displayName, String password) {
        // The display name goes into email and the device model into name, the same fields that
        // onRegistered stores.
        account.userId = username;
        account.password = password;
        account.email = displayName;
        account.name = Build.MODEL;
        // The database is opened before the register message is sent, so the stores are bound to
        // this user by the time answers arrive.
        openDatabase();
        loginPending = true;
        return MocaMessages.register(true);
    }

    @Override
    public MOCA_STATUS_CODE unregister(int which_activity_sent_this_action) {
        // Unregisters with the account's current user id and password. The local sign-in flags
        // change only when onUnregistered runs.
        return status(sdkInterface.UnRegisterAccount(account.getUserId(), account.password));
    }

    @Override
    public MOCA_STATUS_CODE switchUser(String login_name) {
        // Needs the database that register or loginNirvana opened. Only the user id changes, and
        // the password stays as it was.
        if (TextUtils.isEmpty(login_name) || database == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        account.userId = login_name;
        database.switchUser(account);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setConnectionType(String connectionType) {
        // null, an empty string or "none" in any letter case stops network monitoring. Any other
        // value, such as "wifi", turns monitoring on.
        return status(sdkInterface.MonitorNetwork(!TextUtils.isEmpty(connectionType) && !connectionType.equalsIgnoreCase("none")));
    }

    @Override
    public MOCA_STATUS_CODE deactivate() {
        // The account is marked inactive and the state set to IDLING even when the native
        // Deactivate fails. The returned status reports only the native result.
        boolean done = sdkInterface.Deactivate();
        account.setActive(false);
        state = MOCA_STATE.MOCA_STATE_IDLING;
        return status(done);
    }

    @Override
    public MOCA_STATE getMocaState() {
        return state;
    }

    @Override
    public MOCA_STATUS_CODE setDeviceToken(String deviceToken) {
        return MocaMessages.setDeviceToken(deviceToken);
    }

    @Override
    public MOCA_STATUS_CODE changePassword(String oldPassword, String newPassword) {
        // The new password is kept on the account. The password used for signing in is not changed
        // here.
        account.newPassword = newPassword;
        return MocaMessages.changePassword(oldPassword, newPassword);
    }

    /** The app passes the e-mail address first, then the name. */
    @Override
    public MOCA_STATUS_CODE forgetPassword(String email, String name) {
        // The request goes to the REST base address plus "ForgotPassword.php". The name is passed
        // to the builder before the e-mail address.
        ConferenceInfo request = RequestBuilder.buildRequest(RequestType.FORGET_PASSWORD, account.restBaseUrl + "ForgotPassword.php", name, email);
        return status(RequestQueue.getInstance().enqueue(request));
    }

    @Override
    public MOCA_STATUS_CODE setProfileInfo(MOCA_USER_PRESENCE presence, String presence_message) {
        // A null message becomes "". The presence value in its string form and the status text are
        // each Base64-encoded before they are sent.
        account.presence = presence;
        account.statusMessage = TritonUtil.nullToEmpty(presence_message);
        return MocaMessages.getContactPresence2(TritonUtil.base64EncodeString("" + presence), TritonUtil.base64EncodeString(account.statusMessage));
    }

    @Override
    public MOCA_STATUS_CODE setProfileDisplayName(String displayName) {
        // The display name is kept locally as the account's email field. The update carries a
        // fresh id with the prefix "dn".
        account.email = displayName;
        return MocaMessages.sendUpdate(TritonUtil.generateUuidWithPrefix("dn"), "displayname", displayName);
    }

    /** Uploads the picture as this account's custom picture; MocaImplCB announces it once uploaded. */
    @Override
    public MOCA_STATUS_CODE setProfilePicture(String profilePicturePath) {
        // The upload goes to the account's UploadFile.php. It is keyed by the user id and
        // "custompic", and its session id carries the prefix "cp".
        MediaItem item = new MediaItem("upload", profilePicturePath);
        item.customPicture = true;
        item.setSessionId(TritonUtil.generateUuidWithPrefix("cp"));
        item.setUrlAndKey(account.getUserId(), "custompic");
        item.setLabel(account.restBaseUrl + "UploadFile.php");
        item.detectType();
        return status(FileTransferManager.enqueue(item));
    }

    /** The users are checked one after the other; onCheckUsers reports them all once the last answer came. */
    @Override
    public MOCA_STATUS_CODE checkUsers(List<String> listContacts, StringBuffer pRequestHandle) {
        // A new handle is made for every call and given to the caller, even when the list is empty
        // and MOCA_STATUS_NO_CHANGE is returned.
        userCheckId = TritonUtil.generateUuidWithPrefix("cu");
        setHandle(pRequestHandle, userCheckId);
        pendingUserChecks.clear();
        mocaUsers.clear();
        nonMocaUsers.clear();
        pendingUserChecks.addAll(listContacts);
        if (pendingUserChecks.size() == 0) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NO_CHANGE;
        }
        // Only the first user is asked here, with the same value in both arguments. checkUser asks
        // for the rest one at a time.
        return MocaMessages.checkUser(pendingUserChecks.get(0), pendingUserChecks.get(0));
    }

    /** The answer about one user of checkUsers: the next one is asked, or all are reported. */
    public void checkUser(boolean isMocaUser, String user) {
        // For example, with [a, b] pending, the answer for a asks about b, and the answer for b
        // reports both result lists.
        pendingUserChecks.remove(user);
        (isMocaUser ? mocaUsers : nonMocaUsers).add(user);
        if (pendingUserChecks.size() != 0) {
            MocaMessages.checkUser(pendingUserChecks.get(0), pendingUserChecks.get(0));
        } else {
            handleCheckUsers(mocaUsers, nonMocaUsers);
        }
    }

    public void handleCheckUsers(List<String> mocaList, List<String> nonMocaList) {
        // The lists are copied before they are cleared, so the lists the app receives keep their
        // contents.
        listener.onCheckUsers("success", userCheckId, new ArrayList<>(mocaList), new ArrayList<>(nonMocaList));
        pendingUserChecks.clear();
        mocaUsers.clear();
        nonMocaUsers.clear();
    }

    @Override
    public MOCA_STATUS_CODE addContactToGroup(String groupName, String loginName, String firstName, String lastName, String displayName) {
        // groupName is looked up as a group id. The group's stored name travels with the request,
        // or an empty name when the group is unknown.
        MocaMessageUtils.GroupContactRecord group = GroupStore.getInstance().findByGid(groupName);
        return MocaMessages.addContact(account.getUserId(), loginName, displayName, "", groupName, group == null ? "" : group.groupName, true, "");
    }

    @Override
    public MOCA_STATUS_CODE addPersonalContact(MocaSettings.PersonalContact _contact) {
        return MocaMessages.addPersonalContact(_contact);
    }

    @Override
    public MOCA_STATUS_CODE updateContact(String loginName, String firstName, String lastName, String displayName, String ringtone) {
        return MocaMessages.updateContact(loginName, firstName, lastName, displayName, ringtone);
    }

    @Override
    public MOCA_STATUS_CODE setLocation(String latitude, String longitude) {
        return MocaMessages.publishLocation(latitude, longitude);
    }

    @Override
    public MOCA_STATUS_CODE publishLocation(String latitude, String longitude) {
        return MocaMessages.publishLocation(latitude, longitude);
    }

    @Override
    public String getProfilePicture(boolean getThumbnail) {
        // The account's own picture path is preferred. Next comes the custom picture file, and ""
        // is returned when neither can be read.
        if (SdkFileUtils.isReadableFile(account.picture)) {
            return account.picture;
        }
        String path = SdkFileUtils.buildCustomPicsPath(true);
        return SdkFileUtils.isReadableFile(path) ? path : "";
    }

    @Override
    public MOCA_STATUS_CODE removeProfilePicture() {
        // The local file and the account's picture path are cleared only when the delete message
        // went out.
        MOCA_STATUS_CODE sent = MocaMessages.deleteCustomPicture();
        if (sent == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            SdkFileUtils.deleteFile(SdkFileUtils.buildCustomPicsPath(true));
            account.picture = "";
        }
        return sent;
    }

    @Override
    public MOCA_STATUS_CODE deleteDeviceToken() {
        return MocaMessages.setDeviceToken("");
    }

    @Override
    public MOCA_STATUS_CODE createGroup(String groupName) {
        return MocaMessages.addGroup(groupName, null);
    }

    @Override
    public MOCA_STATUS_CODE createGroup(String groupName, List<String> contacts) {
        return MocaMessages.addGroup(groupName, contacts);
    }

    @Override
    public MOCA_STATUS_CODE renameGroup(String loginName, String displayName) {
        return MocaMessages.renameGroup(loginName, displayName);
    }

    @Override
    public MOCA_STATUS_CODE deleteGroup(String groupName) {
        return MocaMessages.deleteGroup(groupName);
    }

    /** Removes a group this account has left from the device and tells the other members. */
    @Override
    public MOCA_STATUS_CODE removeGroup(String groupName) {
        // The other members are told first, then the group is removed from the device without
        // notifying the app. The method answers OK either way.
        MocaMessages.removeGroupRelay(groupName, account.getUserId());
        deleteGroup2(groupName, false);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE deleteContactFromGroup(String groupName, String loginName) {
        return MocaMessages.deleteContactFromGroup(loginName, groupName);
    }

    @Override
    public MOCA_STATUS_CODE changeGroupRole(String groupName, String loginName, MOCA_GROUP_ROLE role) {
        return MocaMessages.changeRoleOfGroup(groupName, loginName, role);
    }

    /** Uploads a group picture; MocaImplCB announces it to the group once uploaded. */
    @Override
    public MOCA_STATUS_CODE setGroupPicture(String groupName, String picturPath) {
        MediaItem item = new MediaItem("upload", picturPath);
        item.customPicture = true;
        item.setSessionId(TritonUtil.generateUuidWithPrefix("gp"));
        item.setThumbnailUrlAndKey(groupName, "grouppic");
        item.setLabel(account.restBaseUrl + "UploadFile.php");
        item.detectType();
        return status(FileTransferManager.enqueue(item));
    }

    @Override
    public MOCA_STATUS_CODE removeGroupPicture(String groupName) {
        return MocaMessages.deleteGroupPicture(groupName);
    }

    @Override
    public MOCA_STATUS_CODE muteGroup(String groupName, boolean muteState) {
        // The local notification setting is muted or unmuted even when the message fails. The
        // returned status is that of the message.
        MOCA_STATUS_CODE sent = MocaMessages.muteGroupOrContact(groupName, "", muteState);
        MocaSettings.MOCA_NOTIFICATIONS notifications = getNotificationsByGroupId(groupName);
        notifications.setMute(muteState);
        updateNotifications(notifications);
        return sent;
    }

    @Override
    public MOCA_STATUS_CODE setGroupEnable(String groupName, boolean enable) {
        return MocaMessages.enableGroup(groupName, enable);
    }

    /** Only a local flag: the statuses of that contact are no longer reported. */
    @Override
    public MOCA_STATUS_CODE setMyStatusMute(String myStatusId, boolean mute) {
        // Stored under "mystatusmute" followed by the status id.
        SdkPreferences.putBoolean("mystatusmute" + myStatusId, mute);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE updateLikesForMyStatus(String myStatusId, boolean isLiked) {
        return MocaMessages.sendMarkLikes(myStatusId, isLiked);
    }

    @Override
    public MOCA_STATUS_CODE getLikeDislikeMessages(String myStatusId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED;
    }

    @Override
    public MOCA_STATUS_CODE deleteMyStatus(String myStatusId) {
        return MocaMessages.deleteMyStatus(myStatusId);
    }

    @Override
    public MOCA_STATUS_CODE updateViewCountForMyStatus(String myStatusId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED;
    }

    @Override
    public MOCA_STATUS_CODE exitFromGroup(String groupName) {
        return MocaMessages.exitFromGroup(groupName);
    }

    @Override
    public MOCA_STATUS_CODE removeStarMessage(String starMsgId) {
        // The star is cleared in the message store before the engine is told. The returned status
        // is the engine's.
        MessageDao.getInstance().setStarred(starMsgId, false);
        return status(sdkInterface.StarredMessage(starMsgId, false));
    }

    /** isNextFetch asks the server for the next page of the group's messages; otherwise the history flag is set. */
    @Override
    public MOCA_STATUS_CODE groupHistory(String groupName, String msgId, boolean isNextFetch) {
        // With isNextFetch the fetch is requested and the method answers OK at once. The messages
        // themselves arrive later.
        if (isNextFetch) {
            MocaMessages.getGroupIm(groupName, msgId);
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }
        return MocaMessages.setGroupHistory(account.getUserId(), groupName, true);
    }

    @Override
    public String getGroupPicture(String groupName, boolean getThumbnail) {
        String path = SdkFileUtils.buildGroupPicPath(groupName, true);
        return SdkFileUtils.isReadableFile(path) ? path : "";
    }

    @Override
    public MOCA_STATUS_CODE getContactsLocation() {
        // The locations come back through the request queue's answer. The status here only says
        // whether the request was queued.
        return status(RequestQueue.getInstance().enqueue(RequestBuilder.buildRequest(RequestType.GET_CONTACTS_LOCATION_REST)));
    }

    @Override
    public MOCA_STATUS_CODE blockContact(String contactName) {
        return MocaMessages.blockContact(contactName, true);
    }

    @Override
    public MOCA_STATUS_CODE muteContact(String contactName, boolean muteState) {
        MOCA_STATUS_CODE sent = MocaMessages.muteGroupOrContact("", contactName, muteState);
        MocaSettings.MOCA_NOTIFICATIONS notifications = getNotificationsByContactNo(contactName);
        notifications.setMute(muteState);
        updateNotifications(notifications);
        return sent;
    }

    @Override
    public List<MOCA_CONTACT> getBlockedContacts() {
        // Lists only stored contacts marked blocked. The list is empty when the store returns
        // null.
        List<MOCA_CONTACT> contacts = new ArrayList<>();
        List<MocaMessageUtils.ContactRecord> records = ContactDatabase.getInstance().getContactsByBlocked(true);
        if (records != null) {
            for (MocaMessageUtils.ContactRecord record : records) {
                contacts.add(new MOCA_CONTACT(record));
            }
        }
        return contacts;
    }

    @Override
    public List<MOCA_GROUP_CONTACT> getContactsByGroupId(String groupName) {
        List<MOCA_GROUP_CONTACT> members = new ArrayList<>();
        List<MocaMessageUtils.GroupRecord> records = GroupMemberTable.getInstance().getMembers(groupName);
        if (records != null) {
            for (MocaMessageUtils.GroupRecord record : records) {
                members.add(new MOCA_GROUP_CONTACT(record));
            }
        }
        return members;
    }

    @Override
    public MOCA_STATUS_CODE unblockContact(String contactName) {
        return MocaMessages.blockContact(contactName, false);
    }

    @Override
    public MOCA_STATUS_CODE deleteContact(String contactName) {
        return MocaMessages.deleteContact(contactName);
    }

    @Override
    public MOCA_STATUS_CODE getPersonalContacts() {
        return MocaMessages.getPersonalContacts();
    }

    @Override
    public String getContactPicture(String contactName, boolean getThumbnail) {
        // Returns the path of the contact's stored picture, or "" when that file cannot be read.
        String path = SdkFileUtils.buildCustomPicPath(contactName, true);
        return SdkFileUtils.isReadableFile(path) ? path : "";
    }

    @Override
    public int getUnreadImCount(boolean isGroup, String groupChatId) {
        // Returns the unread count as MessageDao computes it with -1 as the last argument.
        // hasUnreadImCount passes 1 and checks for a non-zero result.
        return MessageDao.getInstance().countUnread(isGroup, groupChatId, -1);
    }

    @Override
    public boolean hasUnreadImCount(boolean isGroup, String groupChatId) {
        return MessageDao.getInstance().countUnread(isGroup, groupChatId, 1) != 0;
    }

    // Calls: the handle the app holds is the call id, which the natives also take as the call's address.

    @Override
    public MOCA_STATUS_CODE callStart(String phoneNumber, StringBuffer requestHandle, boolean useLoudSpeaker, String callData) {
        // The call id carries the prefix "call". The call has video when callData contains
        // "video", so "audio+video" makes a video call and null makes an audio call.
        String callId = TritonUtil.generateUuidWithPrefix("call");
        boolean video = callData != null && callData.contains("video");
        CallSession session = SessionManager.createSendRecvSession(callId, phoneNumber, video ? "video" : "audio");
        session.setPeer(phoneNumber, null);
        setHandle(requestHandle, callId);
        // A session count of 1 means this new call is the only session, so only then is the audio
        // put in communication mode. No headset is assumed.
        audioRouter.updateRoute(SessionManager.getSessionCount() == 1, useLoudSpeaker, false);
        // account.email holds the display name set by register or loginNirvana, and it is sent as
        // the caller's name.
        return status(sdkInterface.CallStart(callId, phoneNumber, video, "start", account.email));
    }

    @Override
    public MOCA_STATUS_CODE callPreRequest(String contactName, StringBuffer requestHandle, boolean useLoudSpeaker, String callData) {
        String callId = TritonUtil.generateUuidWithPrefix("call");
        CallSession session = SessionManager.createSendRecvSession(callId, contactName, callData != null && callData.contains("video") ? "video" : "audio");
        session.setPeer(contactName, null);
        setHandle(requestHandle, callId);
        // The native pre-request does not take the contact. The contact is kept only on the
        // session.
        return status(sdkInterface.CallPreRequest(callId, "request", false));
    }

    @Override
    public MOCA_STATUS_CODE callAccept(String requestHandle) {
        // Accepting needs the session that the incoming call created. The session is marked
        // accepted before the engine is told.
        CallSession session = SessionManager.findSession(requestHandle);
        if (session == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        session.setStateByName("accept");
        return status(sdkInterface.CallAccept("", requestHandle, session.secure, session.getPeerId(), "accept"));
    }

    @Override
    public MOCA_STATUS_CODE callReject(String requestHandle) {
        return rejectCall(requestHandle, false, "");
    }

    @Override
    public MOCA_STATUS_CODE callEnd(String requestHandle) {
        // The engine is told first. The session is then released even when the native end fails.
        boolean sent = sdkInterface.CallEnd(requestHandle, "", "");
        releaseVideoSession(requestHandle);
        return status(sent);
    }

    @Override
    public MOCA_STATUS_CODE callUnhold(String requestHandle) {
        return status(sdkInterface.CallHold(requestHandle, false));
    }

    @Override
    public MOCA_STATUS_CODE callHold(String requestHandle) {
        return status(sdkInterface.CallHold(requestHandle, true));
    }

    @Override
    public MOCA_STATUS_CODE callUnmute(String requestHandle) {
        // Unmute and mute differ only in the second argument, and both pass true as the third.
        return status(sdkInterface.CallMute(requestHandle, false, true));
    }

    @Override
    public MOCA_STATUS_CODE callMute(String requestHandle) {
        return status(sdkInterface.CallMute(requestHandle, true, true));
    }

    @Override
    public MOCA_STATUS_CODE sendDTMF(String requestHandle, char code) {
        return status(sdkInterface.CallDTMF(requestHandle, code));
    }

    @Override
    public MOCA_STATUS_CODE callTransfer(String contactName, String requestHandle) {
        // false marks a transfer to another user. switchDevice sends true with its own user id.
        CallSession session = SessionManager.findSession(requestHandle);
        if (session == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        return MocaMessages.sendCallTransfer(false, session, contactName, "");
    }

    @Override
    public MOCA_STATUS_CODE callAddVideo(String requestHandle) {
        return status(sdkInterface.CallAddRemoveVideo(requestHandle, true));
    }

    @Override
    public MOCA_STATUS_CODE callRemoveVideo(String requestHandle) {
        return status(sdkInterface.CallAddRemoveVideo(requestHandle, false));
    }

    // Conferences: the handle is the conference id.

    @Override
    public MOCA_STATUS_CODE conferenceStart(List<String> listContacts, StringBuffer requestHandle) {
        // The conference id serves as both the conference and its address. The session holds the
        // invited contacts.
        String confId = TritonUtil.generateUuidWithPrefix("conf");
        SessionManager.createVideoSession(confId, listContacts, "sendrecv");
        setHandle(requestHandle, confId);
        // If the native start fails, no invitation goes out. Otherwise the result is that of
        // inviting the contacts.
        if (!sdkInterface.ConferenceStart(confId, confId, account.getUserId(), true)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        return conferenceAddParticipants(confId, listContacts);
    }

    @Override
    public MOCA_STATUS_CODE conferenceEnd(String requestHandle) {
        // The leave-or-end message goes first, then the native end with true (conferenceLeave
        // passes false), then the session is released. The returned status is the message's.
        MOCA_STATUS_CODE sent = MocaMessages.leaveOrEndConference(requestHandle, account.getUserId(), false);
        sdkInterface.ConferenceEnd(requestHandle, false, true);
        releaseVideoSession(requestHandle);
        return sent;
    }

    /** Joins an offered conference; the app passes the media direction ("recvonly") second. */
    @Override
    public MOCA_STATUS_CODE conferenceJoin(String requestHandle, String direction) {
        // An empty direction defaults to "sendrecv".
        SessionManager.createVideoSession(requestHandle, null, TextUtils.isEmpty(direction) ? "sendrecv" : direction);
        return status(sdkInterface.ConferenceJoin(requestHandle, account.getUserId()));
    }

    @Override
    public MOCA_STATUS_CODE conferenceLeave(String requestHandle) {
        MOCA_STATUS_CODE sent = MocaMessages.leaveOrEndConference(requestHandle, account.getUserId(), true);
        sdkInterface.ConferenceEnd(requestHandle, false, false);
        releaseVideoSession(requestHandle);
        return sent;
    }

    @Override
    public MOCA_STATUS_CODE conferenceHold(String requestHandle) {
        return status(sdkInterface.ConferenceHold(requestHandle));
    }

    @Override
    public MOCA_STATUS_CODE conferenceUnHold(String requestHandle) {
        return status(sdkInterface.ConferenceUnHold(requestHandle));
    }

    @Override
    public MOCA_STATUS_CODE conferenceAddParticipants(String requestHandle, List<String> listContacts) {
        // Every contact is tried even after a failure, but any single failure fails the whole
        // call. For [a, b, c] with b failing, the result is OPERATION_FAILED, and a null list
        // gives OK.
        boolean sent = true;
        if (listContacts != null) {
            for (String contact : listContacts) {
                sent &= sdkInterface.AddPartyToConf(contact, requestHandle, false);
            }
        }
        return status(sent);
    }

    @Override
    public MOCA_STATUS_CODE conferenceAddExternalParticipants(String requestHandle, List<String> listPhoneNumbers) {
        // Every number is tried. The last failing status is the one returned, and OK is returned
        // only when all succeed.
        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OK;
        for (String number : listPhoneNumbers) {
            MOCA_STATUS_CODE sent = MocaMessages.addExtParties(requestHandle, number);
            if (sent != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                result = sent;
            }
        }
        return result;
    }

    @Override
    public MOCA_STATUS_CODE conferenceRemoveParticipants(String requestHandle, List<String> listContacts) {
        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OK;
        // As for external parties, each contact gets its own "remove" action, and the last failing
        // status wins.
        for (String contact : listContacts) {
            MOCA_STATUS_CODE sent = MocaMessages.sendConferenceAction(requestHandle, "remove", contact);
            if (sent != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                result = sent;
            }
        }
        return result;
    }

    @Override
    public MOCA_STATUS_CODE conferenceReject(String requestHandle) {
        return rejectConference(requestHandle, false, "");
    }

    @Override
    public MOCA_STATUS_CODE conferenceChangeRole(String requestHandle, String contactId, boolean isModerator) {
        return MocaMessages.changeRole(requestHandle, contactId, isModerator);
    }

    @Override
    public MOCA_STATUS_CODE conferenceMuteParticipant(String requestHandle, String contactId) {
        return MocaMessages.sendConferenceAction(requestHandle, "mute", contactId);
    }

    @Override
    public MOCA_STATUS_CODE conferenceUnmuteParticipant(String requestHandle, String contactId) {
        return MocaMessages.sendConferenceAction(requestHandle, "unmute", contactId);
    }

    @Override
    public MOCA_STATUS_CODE conferenceMuteAll(String requestHandle) {
        return MocaMessages.sendConferenceAction(requestHandle, "muteall", "");
    }

    @Override
    public MOCA_STATUS_CODE conferenceUnmuteAll(String requestHandle) {
        return MocaMessages.sendConferenceAction(requestHandle, "unmuteall", "");
    }

    @Override
    public MOCA_STATUS_CODE conferenceSelfMute(String requestHandle) {
        // The self-mute is recorded through MocaMessages before the engine mutes the audio. Only
        // the engine's result is returned.
        MocaMessages.setSelfMute(requestHandle, true);
        return status(sdkInterface.ConferenceMute(requestHandle, true));
    }

    @Override
    public MOCA_STATUS_CODE conferenceSelfUnmute(String requestHandle) {
        MocaMessages.setSelfMute(requestHandle, false);
        return status(sdkInterface.ConferenceMute(requestHandle, false));
    }

    @Override
    public MOCA_STATUS_CODE conferencePauseVideo(String requestHandle) {
        // The pause is recorded the same way before the native pause. The resume below mirrors it.
        MocaMessages.setSelfVideoPause(requestHandle, true);
        return status(sdkInterface.PauseVideo(requestHandle, true));
    }

    @Override
    public MOCA_STATUS_CODE conferenceResumeVideo(String requestHandle) {
        MocaMessages.setSelfVideoPause(requestHandle, false);
        return status(sdkInterface.PauseVideo(requestHandle, false));
    }

    @Override
    public MOCA_STATUS_CODE conferenceDropVideo(String requestHandle) {
        // The local video bridge is stopped before the engine drops the conference video, whatever
        // the engine answers.
        VideoBridge.stop(requestHandle);
        return status(sdkInterface.ConferenceDropVideo(requestHandle));
    }

    /** The app passes the media direction ("sendrecv" or "recvonly") second. */
    @Override
    public MOCA_STATUS_CODE conferenceAddVideo(String requestHandle, String direction) {
        // A video session is registered under the conference id. The id is passed twice, as the
        // conference and as its address.
        SessionManager.createVideoSession(requestHandle, null, direction);
        return status(sdkInterface.ConferenceAddVideo(requestHandle, requestHandle));
    }

    @Override
    public MOCA_STATUS_CODE conferenceSpotlight(String requestHandle, String phoneId) {
        // The request id is "mgspotlight-" followed by the current time in milliseconds.
        return MocaMessages.sendMcuChangeRequest(requestHandle, "mgspotlight-" + System.currentTimeMillis(), "spotlight", phoneId);
    }

    @Override
    public MOCA_STATUS_CODE conferenceVideoLayoutChange(String requestHandle, String newVideoLayout) {
        // The request id is the current time in milliseconds. A plain layout change sends an empty
        // video list.
        return MocaMessages.changeLayout(requestHandle, "" + System.currentTimeMillis(), newVideoLayout, "");
    }

    @Override
    public MOCA_STATUS_CODE conferenceVideoTransitionChange(String requestHandle, String jsonVideoList, String newVideoLayout) {
        return MocaMessages.changeLayout(requestHandle, "" + System.currentTimeMillis(), newVideoLayout, jsonVideoList);
    }

    @Override
    public MOCA_STATUS_CODE conferenceLectureMode(String requestHandle, boolean isOn) {
        return MocaMessages.setLectureMode(requestHandle, isOn);
    }

    @Override
    public MOCA_STATUS_CODE getMeetings() {
        return MocaMessages.sendGenericRequest(MocaSettings.McuGenericType.GetMeetings, null, null);
    }

    @Override
    public MOCA_STATUS_CODE conferenceSharingJoin(String requestHandle) {
        return MocaMessages.sendConferenceAction(requestHandle, "addas", account.getUserId());
    }

    @Override
    public MOCA_STATUS_CODE conferenceSharingLeave(String requestHandle) {
        return MocaMessages.sendConferenceAction(requestHandle, "dropas", account.getUserId());
    }

    /** The app passes (conference, breakout or null, participant, mode). */
    @Override
    public MOCA_STATUS_CODE conferencePrivateAudio(String requestHandle, String phoneId, String audioType, String participantId) {
        return MocaMessages.privateAudio(requestHandle, phoneId, audioType, participantId);
    }

    @Override
    public MOCA_STATUS_CODE sendConferencePrivateIm(String requestHandle, String phoneId, String message, String chatType, StringBuffer pRequestHandle) {
        // The handle is a new id with the prefix "im". An empty phoneId sends the text as "im" to
        // everyone, and otherwise as "p2pim" to that participant.
        String id = TritonUtil.generateUuidWithPrefix("im");
        setHandle(pRequestHandle, id);
        String type = TextUtils.isEmpty(phoneId) ? "im" : "p2pim";
        return MocaMessages.sendMcuChatOrWb(type, requestHandle, phoneId, id, TritonUtil.compressOrDecompress(true, message));
    }

    @Override
    public MOCA_STATUS_CODE notifyPresenterToAll(String conferenceId, String presenterName) {
        // A record is built ad hoc, with the conference id as both file and group, instead of
        // being read from the file store.
        MocaMessageUtils.ShareRecord record = new MocaMessageUtils.ShareRecord();
        record.fileId = conferenceId;
        record.groupId = conferenceId;
        return MocaMessages.sendRelay(record, MocaCommon.FloorControlEvent.NotifyAll, presenterName);
    }

    @Override
    public MOCA_STATUS_CODE notifyScheduledMeetingJoined(String meetinId, String meetinProtocol) {
        return MocaMessages.sendScheduledMeetingJoin(account.getUserId(), meetinId);
    }

    /** The app passes the action ("create", "update", "delete", "cancel") first. */
    @Override
    public MOCA_STATUS_CODE updateMeeting(String action, MOCA_SCHEDULE_MEETING meeting) {
        // The first McuGenericType whose action matches and whose id starts with "mg" is used, so
        // the enum's order decides between matches. An unknown action returns NOT_SUPPORTED.
        for (MocaSettings.McuGenericType type : MocaSettings.McuGenericType.values()) {
            if (type.action.equals(action) && type.id.startsWith("mg")) {
                return MocaMessages.sendGenericRequest(type, action, meeting);
            }
        }
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED;
    }

    @Override
    public MOCA_STATUS_CODE getMeetingInfo(String meetinId) {
        return MocaMessages.getMeetingInfo(meetinId);
    }

    @Override
    public MOCA_STATUS_CODE getRecordings() {
        return MocaMessages.getAllRecordings();
    }

    /** The app passes (conference, recording id, action, file name); "recorddelete" deletes it. */
    @Override
    public MOCA_STATUS_CODE updateRecording(String conferenceId, String recordingId, String action, String fileName) {
        // Only "recorddelete" is supported. Every other action returns NOT_SUPPORTED.
        if ("recorddelete".equals(action)) {
            return MocaMessages.deleteRecording(recordingId);
        }
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED;
    }

    @Override
    public MOCA_STATUS_CODE private_setCallRoute(String routeforcall) {
        return MocaMessages.sendCallRoute(routeforcall);
    }

    @Override
    public void setGatewayStaging(boolean staging) {
        gatewayStaging = staging;
    }

    @Override
    public MOCA_STATUS_CODE presentationJoin(String requestHandle) {
        // A join carries the user id. Leave and end share the End event and differ only in the
        // value: "false" to leave, "true" to end for everyone.
        return relay(requestHandle, MocaCommon.FloorControlEvent.Join, account.getUserId());
    }

    @Override
    public MOCA_STATUS_CODE presentationLeave(String requestHandle) {
        return relay(requestHandle, MocaCommon.FloorControlEvent.End, "false");
    }

    @Override
    public MOCA_STATUS_CODE presentationEnd(String requestHandle) {
        return relay(requestHandle, MocaCommon.FloorControlEvent.End, "true");
    }

    /** Presentation control on the shared file of a session (its stored share record, else the session itself). */
    private MOCA_STATUS_CODE relay(String sessionId, MocaCommon.FloorControlEvent event, String value) {
        // When no share record is stored, the session id stands as the file id and the session's
        // peer as the remote user.
        MocaMessageUtils.ShareRecord record = findShareRecord(sessionId);
        if (record == null) {
            record = new MocaMessageUtils.ShareRecord();
            record.fileId = sessionId;
            CallSession session = SessionManager.findSession(sessionId);
            if (session != null) {
                record.remoteUser = session.getPeerId();
            }
        }
        return MocaMessages.sendRelay(record, event, value);
    }

    @Override
    public MOCA_STATUS_CODE sendUiFeatureMsg(String key, String value, String phoneId) {
        return MocaMessages.relayGenericMessage(key, value, phoneId);
    }

    @Override
    public MOCA_STATUS_CODE sendP2pRecordingAction(String action, String requestHandle, String jsonDict) {
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED;
    }

    /** Floor control on a shared file; the app passes (file or meeting id, participant). */
    private MOCA_STATUS_CODE shareControl(MocaCommon.ShareEventType event, String fileId, String value) {
        // When no share record is stored, the given id fills both the group and the file fields.
        MocaMessageUtils.ShareRecord record = findShareRecord(fileId);
        if (record == null) {
            record = new MocaMessageUtils.ShareRecord();
            record.groupId = fileId;
            record.fileId = fileId;
        }
        return MocaMessages.sendFileShareControl(event, record, value);
    }

    @Override
    public MOCA_STATUS_CODE requestGrantControl(String phoneId, String requestHandle) {
        return shareControl(MocaCommon.ShareEventType.Request, phoneId, requestHandle);
    }

    @Override
    public MOCA_STATUS_CODE acceptGrantControl(String phoneId, String requestHandle) {
        // An answer is prefixed with "1" to accept or "0" to reject. For example, handle "p7" is
        // sent as "1p7" or "0p7".
        return shareControl(MocaCommon.ShareEventType.RequestAccept, phoneId, "1" + requestHandle);
    }

    @Override
    public MOCA_STATUS_CODE rejectGrantControl(String phoneId, String requestHandle) {
        return shareControl(MocaCommon.ShareEventType.RequestReject, phoneId, "0" + requestHandle);
    }

    @Override
    public MOCA_STATUS_CODE requestRevokeControl(String phoneId, String requestHandle) {
        return shareControl(MocaCommon.ShareEventType.RequestRevoke, phoneId, requestHandle);
    }

    @Override
    public MOCA_STATUS_CODE acceptRevokeControl(String phoneId, String requestHandle) {
        return shareControl(MocaCommon.ShareEventType.AcceptRevoke, phoneId, "1" + requestHandle);
    }

    @Override
    public MOCA_STATUS_CODE rejectRevokeControl(String phoneId, String requestHandle) {
        return shareControl(MocaCommon.ShareEventType.RejectRevoke, phoneId, "0" + requestHandle);
    }

    @Override
    public MOCA_STATUS_CODE flipCamera(String requestHandle) {
        // Needs a bridge with a camera for the handle. The flag is toggled before the switch, and
        // the switch's result is returned.
        VideoBridge bridge = VideoBridge.getBridge(requestHandle);
        if (bridge == null || bridge.getCamera() == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        frontCamera = !frontCamera;
        return status(bridge.getCamera().switchCamera(frontCamera, true));
    }

    /** Moves the call to another device of this account (tag: that device's udid). */
    @Override
    public MOCA_STATUS_CODE switchDevice(String requestHandle, String tag) {
        CallSession session = SessionManager.findSession(requestHandle);
        if (session == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        // Transfers the call to this account's own user id, with the device tag. The extra
        // transfer data goes only after the transfer message was sent.
        MOCA_STATUS_CODE sent = MocaMessages.sendCallTransfer(true, session, account.getUserId(), tag);
        if (sent == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            MocaMessages.sendCallTransferExtra(session);
        }
        return sent;
    }

    @Override
    public MOCA_STATUS_CODE feccZoomInOut(String requestHandle, float zoomingPercentage) {
        CallSession session = SessionManager.findSession(requestHandle);
        // A negative percentage zooms out, and zero or more zooms in. The command goes to the
        // session's peer, or to the handle itself when no session exists.
        return MocaMessages.sendFeccToUser(session == null ? requestHandle : session.getPeerId(), zoomingPercentage < 0 ? "zoomout" : "zoomin", zoomingPercentage);
    }

    @Override
    public MOCA_STATUS_CODE feccReset(String requestHandle, boolean isFeccAllowed) {
        CallSession session = SessionManager.findSession(requestHandle);
        // The flag is sent inverted, so an allowed control sends false.
        return MocaMessages.sendFeccReset(requestHandle, session == null ? "" : session.getPeerId(), !isFeccAllowed);
    }

    @Override
    public MOCA_STATUS_CODE setLocalRemoteZoomScale(String requestHandle, float remoteZoomFactor) {
        VideoBridge bridge = VideoBridge.getBridge(requestHandle);
        // A missing bridge or a failed zoom both return OPERATION_FAILED.
        return status(bridge != null && bridge.zoom(remoteZoomFactor));
    }

    @Override
    public MOCA_STATUS_CODE setNetworkPreference(boolean useWifiOnly) {
        // Only stored here. It takes effect at the next connectivity broadcast.
        wifiOnly = useWifiOnly;
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setScreenShareListener(String requestHandle, OnMocaScreenShareListener listener) {
        // Screen-share bridges are looked up separately from the camera bridges that
        // setVideoListener uses.
        VideoBridge bridge = VideoBridge.getScreenShareBridge(requestHandle);
        if (bridge == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        bridge.setScreenShareListener(listener);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /** Counts a conversation's messages; filter names the kind ("contact"/"group", "starmsg", "mediamsg", "textmsg"). */
    @Override
    public MOCA_STATUS_CODE requestMessageCount(String requestId, String filter, String contactId) {
        // Answers OK as soon as the thread starts. The count comes from the thread, not in the
        // returned status.
        new MessageCountThread(this, requestId, filter, contactId).start();
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /** Lists the conversations of a kind ("group" or contacts). */
    @Override
    public MOCA_STATUS_CODE requestMessageUsers(String type, String requestId) {
        new UserListThread(this, type, requestId).start();
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public void setAudioVolume(int volume) {
        AudioManager audio = audioManager();
        if (audio != null) {
            // Sets the voice-call stream. Flags 0 changes the volume without showing the system's
            // volume UI.
            audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
        }
    }

    @Override
    public MOCA_STATUS_CODE setVideoListener(String requestHandle, OnMocaVideoListener listener) {
        VideoBridge bridge = VideoBridge.getBridge(requestHandle);
        if (bridge == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        bridge.setVideoListener(listener);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setVideoQuality(String videoQuality) {
        return status(sdkInterface.SetVideoQuality(videoQuality));
    }

    @Override
    public MOCA_STATUS_CODE setSpeakerphoneOn(boolean useSpeakerPhone) {
        AudioManager audio = audioManager();
        if (audio == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        audio.setSpeakerphoneOn(useSpeakerPhone);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /** A status with a picture or video is uploaded first; MocaImplCB publishes it once uploaded. */
    @Override
    public MOCA_STATUS_CODE updateMyStatus(MocaSettings.MOCA_MYSTATUS_TYPE status_type, String status, String picture, StringBuffer requestHandle) {
        // The handle is a new "ms" id in both paths. A status without a picture is published
        // directly, without an upload.
        String id = TritonUtil.generateUuidWithPrefix("ms");
        setHandle(requestHandle, id);
        if (TextUtils.isEmpty(picture)) {
            return MocaMessages.setMyStatus(id, status_type, status, "");
        }
        MediaItem item = new MediaItem("upload", picture);
        item.myStatus = true;
        item.setSessionId(id);
        // The upload is keyed by the user id and "mystatus", and the status text travels as its
        // caption.
        item.setUrlAndKey(account.getUserId(), "mystatus");
        item.setCaption(status);
        item.setLabel(account.restBaseUrl + "UploadFile.php");
        item.detectType();
        return status(FileTransferManager.enqueue(item));
    }

    @Override
    public MOCA_STATUS_CODE sendIMTypingStatus(String contactNo, boolean typingStatus) {
        return MocaMessages.sendImTyping(contactNo, typingStatus);
    }

    @Override
    public MOCA_STATUS_CODE sendGroupIMTypingStatus(String groupId, boolean typingStatus) {
        return MocaMessages.sendGroupImTyping(groupId, typingStatus);
    }

    @Override
    public MOCA_STATUS_CODE fetchIms(long startTime, long endTime) {
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED;
    }

    @Override
    public MOCA_STATUS_CODE setReadReceipts(boolean enable) {
        // Only the account flag changes. No message is sent.
        account.visible = enable;
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setChatAndMediaRetry(boolean retryEnabled) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setStarMessage(String imId) {
        // The message store is updated before the engine is told. Only the engine's result is
        // returned.
        MessageDao.getInstance().setStarred(imId, true);
        return status(sdkInterface.StarredMessage(imId, true));
    }

    /**
     * Keeps the message as Sending in the message store (the engine's answer marks it sent) and
     * sends it compressed, the way messages travel. The id goes into requestHandle.
     */
    private MOCA_STATUS_CODE sendText(boolean isGroup, String to, String plainText, StringBuffer requestHandle) {
        // The text is compressed once, and the same compressed text is both stored and sent, with
        // the same id and time.
        String imId = TritonUtil.generateUuidWithPrefix("im");
        long now = System.currentTimeMillis();
        String text = TritonUtil.compressOrDecompress(true, plainText);
        MocaMessageUtils.ImMessage record = new MocaMessageUtils.ImMessage();
        record.imId = imId;
        record.isGroup = isGroup;
        record.gid = isGroup ? to : "";
        // For a group message, mobileno holds the sender's own user id and gid holds the group.
        record.mobileno = isGroup ? account.getUserId() : to;
        record.message = text;
        record.isCompressed = true;
        record.time = now;
        record.status = MOCA_DIRECTION_STATUS.Sending;
        MocaMessageUtils.prepareMessage(logTag, true, record);
        // When the message store is not open, the message still goes out but is not kept.
        if (MessageDao.getInstance() != null) {
            MessageDao.getInstance().insertRecord(false, record, true);
        }
        setHandle(requestHandle, imId);
        return isGroup ? MocaMessages.sendImToGroup(account.getUserId(), to, text, imId, now)
                : MocaMessages.sendImToUser(account.getUserId(), to, text, imId, now);
    }

    /** The app passes the text first, then the contact. */
    @Override
    public MOCA_STATUS_CODE sendIM(String plainText, String contactId, String jsonKeyValue, StringBuffer requestHandle) {
        return sendText(false, contactId, plainText, requestHandle);
    }

    /**
     * Stores the file message and queues the upload; once it is uploaded MocaImplCB sends the
     * file message (uploadFile/uploadDocs) to the contact or group.
     */
    private MOCA_STATUS_CODE sendFile(boolean isGroup, String to, String filePath, String caption, boolean document, StringBuffer requestHandle) {
        // The "ft" id serves at once as the upload's session id, the file record id and the
        // message id, so downloads and resends find all three by it.
        String imId = TritonUtil.generateUuidWithPrefix("ft");
        MediaItem item = new MediaItem("upload", filePath);
        item.setSessionId(imId);
        // A group upload is keyed by the group id and a contact upload by the contact. download
        // later picks the same key from the stored record.
        if (isGroup) {
            item.setThumbnailUrlAndKey(to, imId);
        } else {
            item.setUrlAndKey(to, imId);
        }
        if (document) {
            item.setDocShareUrl(SdkFileUtils.getFileExtension(filePath));
        }
        // The caption also serves as the upload's unique id. sendDocumentTo passes the document's
        // path in the caption's place.
        item.setCaption(TritonUtil.nullToEmpty(caption));
        item.setUniqueId(caption);
        // The current time is stored as the item's duration, and the message record then takes it
        // as its time.
        item.setDuration(System.currentTimeMillis());
        // Documents go to UploadPresentation.php and other files to UploadFile.php, both under the
        // account's REST address.
        item.setLabel(account.restBaseUrl + (document ? "UploadPresentation.php" : "UploadFile.php"));
        item.detectType();

        MocaMessageUtils.ShareRecord file = new MocaMessageUtils.ShareRecord();
        file.fileId = imId;
        file.remoteUser = isGroup ? account.getUserId() : to;
        file.groupId = isGroup ? to : "";
        file.fileName = item.getFileName();
        file.filePath = filePath;
        file.size = item.getFileSize();
        file.shareType = item.getMediaType();
        file.transferState = MocaCommon.TransferState.Init;
        // A store failure is only logged, and the upload is still queued.
        try {
            FileRecordStore.getInstance().insert(file);
        } catch (android.database.SQLException e) {
            Logger2.logException(logTag, e);
        }

        MocaMessageUtils.ImMessage record = new MocaMessageUtils.ImMessage();
        record.imId = imId;
        record.isGroup = isGroup;
        record.gid = isGroup ? to : "";
        record.mobileno = isGroup ? account.getUserId() : to;
        // The message text is the Base64 form of the file name. The file itself follows once
        // uploaded.
        record.message = TritonUtil.base64EncodeText(item.getFileName(), true);
        record.type = item.getImType();
        record.time = item.getDuration();
        record.status = MOCA_DIRECTION_STATUS.Sending;
        try {
            MessageDao.getInstance().insertRecord(false, record, true);
        } catch (android.database.SQLException e) {
            Logger2.logException(logTag, e);
        }

        setHandle(requestHandle, imId);
        // Registering the item lets resendFile and cancelFile find it by the message id.
        SessionManager.putEntry(item);
        return status(FileTransferManager.enqueue(item));
    }

    @Override
    public MOCA_STATUS_CODE sendFileToContact(String contactId, String pictureUrl, String jsonKeyValue, String message, StringBuffer requestHandle) {
        return sendFile(false, contactId, pictureUrl, message, false, requestHandle);
    }

    @Override
    public MOCA_STATUS_CODE sendDocumentToContact(String contactId, String pictureUrl, String filePath, String jsonKeyValue, StringBuffer requestHandle) {
        // pictureUrl is the file that gets uploaded. filePath goes in the caption's place.
        return sendFile(false, contactId, pictureUrl, filePath, true, requestHandle);
    }

    @Override
    public MOCA_STATUS_CODE sendFileToGroup(String groupId, String pictureUrl, String jsonKeyValue, String message, StringBuffer requestHandle) {
        return sendFile(true, groupId, pictureUrl, message, false, requestHandle);
    }

    @Override
    public MOCA_STATUS_CODE sendDocumentToGroup(String groupId, String pictureUrl, String filePath, String jsonKeyValue, StringBuffer requestHandle) {
        return sendFile(true, groupId, pictureUrl, filePath, true, requestHandle);
    }

    /** Queues a failed upload again. */
    @Override
    public MOCA_STATUS_CODE resendFile(String messageId, StringBuffer requestHandle) {
        // Needs the item that sendFile or download registered. The same item is queued again with
        // its settings unchanged.
        MediaItem item = SessionManager.findEntry(messageId, false);
        if (item == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        setHandle(requestHandle, messageId);
        return status(FileTransferManager.enqueue(item));
    }

    /** Downloads the file of a received file message from the URL the message carried. */
    private MOCA_STATUS_CODE download(String messageId, boolean thumbnail, int index) {
        // Needs a stored file record with a URL, which a received file message leaves. Otherwise
        // the method returns INVALID_STATE.
        MocaMessageUtils.ShareRecord file = FileRecordStore.getInstance().getById(messageId);
        if (file == null || TextUtils.isEmpty(file.url)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        MediaItem item = new MediaItem("download", "");
        item.setSessionId(messageId);
        item.setFileName(file.fileName);
        item.setFileSize(file.size);
        // A record without a group id is keyed by its sender, and a group record by its group, as
        // sendFile keyed it.
        if (TextUtils.isEmpty(file.groupId)) {
            item.setUrlAndKey(file.remoteUser, messageId);
        } else {
            item.setThumbnailUrlAndKey(file.groupId, messageId);
        }
        item.setThumbnail(thumbnail);
        // The file index is carried in the item's progress field.
        item.setProgress(index);
        item.setLabel(file.url);
        SessionManager.putEntry(item);
        return status(FileTransferManager.enqueue(item));
    }

    @Override
    public MOCA_STATUS_CODE downloadFile(String messageId) {
        return download(messageId, false, 0);
    }

    @Override
    public MOCA_STATUS_CODE downloadFile(String messageId, int fileIndex) {
        return download(messageId, false, fileIndex);
    }

    @Override
    public MOCA_STATUS_CODE downloadThumbnail(String messageId) {
        return download(messageId, true, 0);
    }

    /** The app passes the text first, then the group. */
    @Override
    public MOCA_STATUS_CODE sendGroupIM(String plainText, String groupId, String jsonKeyValue, StringBuffer requestHandle) {
        return sendText(true, groupId, plainText, requestHandle);
    }

    /** The app passes (peer, conversation id, message id). */
    @Override
    public MOCA_STATUS_CODE recallIM(String peerId, String conversationId, String imId) {
        // The message is looked up before the recall is sent. It is marked deleted locally only
        // when the recall went out and the message is stored.
        MocaMessageUtils.ImMessage message = findMessage(imId);
        MOCA_STATUS_CODE sent = MocaMessages.recallMessage(imId, peerId);
        if (sent == MOCA_STATUS_CODE.MOCA_STATUS_OK && message != null) {
            MessageDao.getInstance().updateDeleted(imId, true);
        }
        return sent;
    }

    /** Edits a sent message (messageId) to plainText. */
    @Override
    public MOCA_STATUS_CODE editIM(String messageId, String plainText, String jsonKeyValue) {
        // The stored text and the new text, compressed, go to the message's contact. An unknown id
        // sends nothing.
        MocaMessageUtils.ImMessage message = MessageDao.getInstance().findByImId(messageId);
        if (message == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        return MocaMessages.editImToUser(message.mobileno, messageId, message.message, TritonUtil.compressOrDecompress(true, plainText));
    }

    @Override
    public MOCA_STATUS_CODE editGroupIM(String messageId, String messageText, String groupTextMessageId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED;
    }

    @Override
    public MOCA_STATUS_CODE reviewIM(String messageId, String review) {
        // Sends only the user id and the message id.
        return MocaMessages.reviewMessage(account.getUserId(), messageId);
    }

    @Override
    public MOCA_STATUS_CODE makeIMAsLike(String messageId, String contactId, boolean isLiked) {
        return MocaMessages.sendLikeIm(messageId, contactId, isLiked);
    }

    /** The app passes whether the message carries a file first (a read file goes out as a media read). */
    @Override
    public MOCA_STATUS_CODE markIMAsRead(boolean isMedia, String chatId, String imId) {
        // The local mark is made first, and a failure there is only logged. The receipt goes to
        // the chat whatever happens.
        markStoredRead(new String[]{imId});
        return MocaMessages.sendMediaRead(isMedia, chatId, imId);
    }

    @Override
    public MOCA_STATUS_CODE markIMsAsRead(String contactId) {
        // Collects every stored message id of the contact and marks them all read.
        return markRead(false, contactId, MessageDao.getInstance().getImIds(false, null, contactId));
    }

    @Override
    public MOCA_STATUS_CODE markIMsAsRead(boolean isGroup, String chatId, List<String> AListOfContactNo) {
        return markRead(false, chatId, AListOfContactNo);
    }

    /** The app passes whether the message carries a file first. */
    @Override
    public MOCA_STATUS_CODE markGroupIMAsRead(boolean isMedia, String chatId, String imId) {
        markStoredRead(new String[]{imId});
        return MocaMessages.sendGroupMediaRead(isMedia, chatId, imId);
    }

    @Override
    public MOCA_STATUS_CODE markGroupIMsAsRead(String contactId) {
        // The group form collects the group's stored ids and sends group receipts.
        return markRead(true, contactId, MessageDao.getInstance().getImIds(true, null, contactId));
    }

    @Override
    public MOCA_STATUS_CODE markGroupIMsAsRead(boolean isGroup, String chatId, List<String> AListOfContactNo) {
        return markRead(true, chatId, AListOfContactNo);
    }

    /** Marks the listed messages of a conversation read, locally and at the sender. */
    private MOCA_STATUS_CODE markRead(boolean isGroup, String chatId, List<String> imIds) {
        // An empty or null list sends nothing and returns NO_CHANGE.
        if (imIds == null || imIds.size() == 0) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NO_CHANGE;
        }
        markStoredRead(imIds.toArray(new String[0]));
        // The ids go in a single receipt, joined by commas: ["a", "b"] is sent as "a,b", marked as
        // not media.
        String ids = TextUtils.join(",", imIds);
        return isGroup ? MocaMessages.sendGroupMediaRead(false, chatId, ids) : MocaMessages.sendMediaRead(false, chatId, ids);
    }

    /** Sends a message that is still waiting in the store again (conversationId: its message id). */
    @Override
    public MOCA_STATUS_CODE resendIm(String conversationId, StringBuffer requestHandleId) {
        MocaMessageUtils.ImMessage message = MessageDao.getInstance().findByImId(conversationId);
        if (message == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        setHandle(requestHandleId, conversationId);
        // A stored compressed text is sent as it is, and only plain text is compressed, so the
        // text is never compressed twice. The original id and time are reused.
        String text = message.isCompressed ? message.message : TritonUtil.compressOrDecompress(true, message.message);
        return message.isGroup ? MocaMessages.sendImToGroup(account.getUserId(), message.gid, text, message.imId, message.time)
                : MocaMessages.sendImToUser(account.getUserId(), message.mobileno, text, message.imId, message.time);
    }

    @Override
    public MOCA_STATUS_CODE deleteMessageByContactNo(String contactNo, boolean deleteAllMedia) {
        // The server is asked first. The local messages are deleted whatever it answered, and the
        // returned status is the server message's.
        MOCA_STATUS_CODE sent = MocaMessages.deleteImContact(contactNo, deleteAllMedia);
        List<String> imIds = MessageDao.getInstance().getImIds(false, null, contactNo);
        if (imIds != null && imIds.size() != 0) {
            MessageDao.getInstance().deleteByIds(imIds, contactNo, null, null);
        }
        return sent;
    }

    @Override
    public MOCA_STATUS_CODE deleteMessageByImId(String imId) {
        // The local copy is deleted before the server is told. The last argument is true for a
        // message this side sent.
        MocaMessageUtils.ImMessage message = findMessage(imId);
        if (message == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        MessageDao.getInstance().deleteRecord(imId, message);
        if (message.isGroup) {
            return MocaMessages.deleteGroupIm(message.gid, imId);
        }
        return MocaMessages.deleteIm(message.mobileno, "", imId, !message.isReceived);
    }

    @Override
    public MOCA_STATUS_CODE deleteMessageByGroupId(String groupId, boolean deleteAllMedia) {
        // The server request goes first, then the group's stored messages are deleted locally,
        // whatever its status.
        MOCA_STATUS_CODE sent = MocaMessages.deleteImByGroup(groupId, deleteAllMedia);
        MessageDao.getInstance().deleteByGroupId(groupId);
        return sent;
    }

    /** A whiteboard with a contact is a whiteboard session keyed by a new id; its drawings travel as WB IMs. */
    @Override
    public MOCA_STATUS_CODE startWb(String contactId, StringBuffer sessionId) {
        // Nothing is sent yet. The board exists only as a local session until its first whiteboard
        // message.
        String id = TritonUtil.generateUuidWithPrefix("wb");
        CallSession session = SessionManager.createVideoSession(id, null, "whiteboard");
        session.setPeer(contactId, null);
        setHandle(sessionId, id);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE startGroupWb(String groupId, StringBuffer sessionId) {
        String id = TritonUtil.generateUuidWithPrefix("wb");
        CallSession session = SessionManager.createVideoSession(id, null, "whiteboard");
        session.setPeer(groupId, null);
        // The group is recorded so that sendWbIm can address the group's members.
        wbGroups.put(id, groupId);
        setHandle(sessionId, id);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public void setNativeWBCanvas(boolean nativeWBCanvas) {
        whiteboardEnabled = nativeWBCanvas;
    }

    /** A whiteboard message goes to the session's contact or group, or into a meeting as an MCU message. */
    @Override
    public MOCA_STATUS_CODE sendWbIM(String sessionId, String message, StringBuffer imSessionId) {
        // The handle is a new "wbim" id. A session that is not a whiteboard is treated as a
        // meeting, and the drawing goes as an MCU "wb" message.
        String id = TritonUtil.generateUuidWithPrefix("wbim");
        setHandle(imSessionId, id);
        CallSession session = SessionManager.findSession(sessionId);
        if (session == null || !session.isWhiteboard()) {
            return MocaMessages.sendMcuChatOrWb("wb", sessionId, "", id, message);
        }
        // For a board with a contact, the group lookup gives null.
        return MocaMessages.sendWbIm(sessionId, wbGroups.get(sessionId), session.getPeerId(), message);
    }

    @Override
    public MOCA_STATUS_CODE moveToSlide(String sessionId, int slideValue) {
        // The slide number is sent as text, through the same relay that presentation control uses.
        return relay(sessionId, MocaCommon.FloorControlEvent.Move, "" + slideValue);
    }

    @Override
    public MOCA_STATUS_CODE endWb(String pSessionId) {
        // A meeting board sends "dropwb". A board of its own is removed locally without any
        // message.
        CallSession session = SessionManager.findSession(pSessionId);
        if (session == null || !session.isWhiteboard()) {
            return MocaMessages.sendMcuChatOrWb("dropwb", pSessionId, "", "", "");
        }
        SessionManager.removeSession(pSessionId);
        wbGroups.remove(pSessionId);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /** Starts the contacts chain with the first queued (subtype, url) pair; MocaResponseHandler sends the rest. */
    @Override
    public MOCA_STATUS_CODE synchronizeContacts(boolean jobSchedulerCall) {
        // Both sync methods draw from the same queue of steps on the account.
        return syncRequest(RequestType.SYNC_ALL_CONTACTS);
    }

    @Override
    public MOCA_STATUS_CODE synchronizeAll(boolean jobSchedulerCall) {
        return syncRequest(RequestType.GET_ALL_CONTACTS);
    }

    /** Sends the next sync step the account holds (subtype, address) as a request of this type. */
    private MOCA_STATUS_CODE syncRequest(RequestType type) {
        // The first pair is removed, so each call consumes one step. The address is pair.second
        // and the subtype is pair.first. An empty queue returns NO_CHANGE.
        if (account.keyValuePairs.size() == 0) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NO_CHANGE;
        }
        android.util.Pair<String, String> pair = account.keyValuePairs.remove(0);
        ConferenceInfo request = RequestBuilder.buildRequest(type, pair.second, pair.first);
        request.extras.put("subtype", pair.first);
        return status(RequestQueue.getInstance().enqueue(request));
    }

    @Override
    public MOCA_STATUS_CODE pause(String phoneNumber) {
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED;
    }

    @Override
    public MOCA_STATUS_CODE resume(String phoneNumber) {
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED;
    }

    @Override
    public MOCA_STATUS_CODE cancelFile(String messageId) {
        // Needs the item registered by sendFile, download or uploadGreeting.
        MediaItem item = SessionManager.findEntry(messageId, false);
        if (item == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        return status(FileTransferManager.cancel(item));
    }

    /** Shuts the SDK down: queues, transfers and the engine. */
    @Override
    public MOCA_STATUS_CODE finalize(String phoneNumber) {
        // The dispatch threads and the transfers stop before the engine is destroyed. Because it
        // takes a String, this method does not override Object.finalize.
        CallbackDispatchThread.stopAll();
        FileTransferManager.stop();
        sdkInterface.Destructor();
        state = MOCA_STATE.MOCA_STATE_IDLING;
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE requestPaginationData(String paginationType, int startOffset, int fetchSize, String searchTerm, String extraSearchTerm) {
        // -1 for both times means no date range, and the page is chosen by offset and size.
        new MessagePageLoadThread(this, account.getUserId(), paginationType, -1, -1, searchTerm, extraSearchTerm, startOffset, fetchSize).start();
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE requestPaginationDataByDate(String paginationType, long startTime, long endTime, String extraSearchTerm, String searchTerm) {
        // The date form passes 0 for offset and size. The two search terms are passed in the same
        // order as in requestPaginationData.
        new MessagePageLoadThread(this, account.getUserId(), paginationType, startTime, endTime, searchTerm, extraSearchTerm, 0, 0).start();
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE requestPaginationDataById(String paginationType, String contactId, int messageId, String task, String extraTerm) {
        // The message id takes the place that searchPaginationData gives endTime, and 0 takes the
        // place of its startTime.
        new FilteredPageThread(this, paginationType, account.getUserId(), messageId, extraTerm, contactId, 0).start();
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE searchPaginationData(String contactId, int startTime, int endTime, String searchTerm, String paginationType, String readUnread) {
        new FilteredPageThread(this, paginationType, account.getUserId(), endTime, searchTerm, contactId, startTime).start();
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE cancelPaginationRequest(String contactId) {
        // Raises three stop flags, for the page request, the message store and the conference
        // host. The page flag is cleared again by onPageLoaded.
        pageRequest.stopRequested = true;
        MessageDao.getInstance().setCancelled(account.getUserId(), true);
        ConferenceHost.getInstance().setStopped(account.getUserId(), true);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE getVisualVoicemails() {
        return MocaMessages.listVisualVoicemail();
    }

    @Override
    public MOCA_STATUS_CODE updateCallForward(String phoneNumber, String callForward, Map<String, String> frwNumbers) {
        return MocaMessages.setCallForward(callForward, phoneNumber, frwNumbers);
    }

    /** For a custom greeting the server answers with an upload address (uploadGreeting). */
    @Override
    public MOCA_STATUS_CODE setVoicemailGreeting(boolean voicemailGreeting, String fileName) {
        // A custom greeting keeps the file name for uploadGreeting. The message asks for a custom
        // greeting only when a file name was given.
        pendingGreeting = voicemailGreeting ? fileName : null;
        return MocaMessages.updateVoicemailGreeting(voicemailGreeting && !TextUtils.isEmpty(fileName));
    }

    /** Uploads the greeting of setVoicemailGreeting to the address the server gave. */
    public void uploadGreeting(String uploadUrl) {
        // Needs both a pending file and an address. The file is cleared after queuing, so a second
        // address for the same greeting uploads nothing.
        if (TextUtils.isEmpty(pendingGreeting) || TextUtils.isEmpty(uploadUrl)) {
            return;
        }
        MediaItem item = new MediaItem("upload", pendingGreeting);
        item.vmGreeting = true;
        item.setSessionId(TritonUtil.generateUuidWithPrefix("vm"));
        item.setUrlAndKey(account.getUserId(), "vmgreeting");
        item.setLabel(uploadUrl);
        item.detectType();
        SessionManager.putEntry(item);
        FileTransferManager.enqueue(item);
        pendingGreeting = null;
    }

    @Override
    public MOCA_STATUS_CODE setVoicemailRead(String voicemailId, boolean isRead) {
        // Read and delete use the same status message. Delete passes false as the flag.
        return MocaMessages.setVisualVoicemailStatus("read", voicemailId, isRead);
    }

    @Override
    public MOCA_STATUS_CODE deleteVoicemail(String voicemailId) {
        return MocaMessages.setVisualVoicemailStatus("delete", voicemailId, false);
    }

    @Override
    public MOCA_STATUS_CODE playVoicemail(String voicemailId) {
        return MocaMessages.playVisualVoicemail(voicemailId);
    }

    @Override
    public MOCA_STATUS_CODE getCallLogs() {
        return status(RequestQueue.getInstance().enqueue(RequestBuilder.buildRequest(RequestType.CALL_LOGS)));
    }

    @Override
    public MOCA_STATUS_CODE setVoicemailDepositEnabled(boolean enable) {
        return MocaMessages.updateDepositVoicemail(enable);
    }

    @Override
    public MOCA_STATUS_CODE getSpecialDialPlans() {
        return status(RequestQueue.getInstance().enqueue(RequestBuilder.buildRequest(RequestType.LIST_OF_SPECIAL_DIAL_PLANS)));
    }

    @Override
    public MOCA_STATUS_CODE getContactClientInfo(String contactId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED;
    }

    @Override
    public MOCA_STATUS_CODE setUiReady() {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /** CallRegistry.migrate keeps the schema at version 2. */
    @Override
    public String getDatabaseVersion() {
        return "2";
    }

    /**
     * A target without stored settings gets a default object. The group or contact id is filled in
     * according to the target.
     */
    private MocaSettings.MOCA_NOTIFICATIONS notifications(MocaMessageUtils.NotificationTarget target, String id) {
        MocaMessageUtils.NotificationSettings row = ContactSettingsDb.getInstance().findSettings(target, id);
        MocaSettings.MOCA_NOTIFICATIONS notifications = row == null ? new MocaSettings.MOCA_NOTIFICATIONS() : new MocaSettings.MOCA_NOTIFICATIONS(row);
        notifications.type = target;
        if (target == MocaMessageUtils.NotificationTarget.Group) {
            notifications.gid = id;
        } else if (target == MocaMessageUtils.NotificationTarget.Contact) {
            notifications.rMobile = id;
        }
        return notifications;
    }

    @Override
    public MocaSettings.MOCA_NOTIFICATIONS getNotifications() {
        return notifications(MocaMessageUtils.NotificationTarget.Default, "");
    }

    @Override
    public MocaSettings.MOCA_NOTIFICATIONS getNotificationsByGroupId(String groupId) {
        return notifications(MocaMessageUtils.NotificationTarget.Group, groupId);
    }

    @Override
    public MocaSettings.MOCA_NOTIFICATIONS getNotificationsByContactNo(String contactNo) {
        return notifications(MocaMessageUtils.NotificationTarget.Contact, contactNo);
    }

    /** Stores the settings of their target (default, a group or a contact) and returns them as stored. */
    @Override
    public MocaSettings.MOCA_NOTIFICATIONS updateNotifications(MocaSettings.MOCA_NOTIFICATIONS notifications) {
        // Default settings use an empty id. Settings are inserted the first time and updated after
        // that, then read back, so the caller sees what was stored.
        String id = notifications.type == MocaMessageUtils.NotificationTarget.Group ? notifications.gid
                : notifications.type == MocaMessageUtils.NotificationTarget.Contact ? notifications.rMobile : "";
        MocaMessageUtils.NotificationSettings row = ContactSettingsDb.getInstance().findSettings(notifications.type, id);
        if (row == null) {
            row = new MocaMessageUtils.NotificationSettings();
            row.targetType = notifications.type;
            row.sourceId = id;
            row.copyFrom(notifications);
            ContactSettingsDb.getInstance().insert(row);
        } else {
            ContactSettingsDb.getInstance().update(row.toContentValues(notifications), notifications.type, id);
        }
        return notifications(notifications.type, id);
    }

    /** Headset and noisy-audio changes move the call audio; a connectivity change is passed to the engine. */
    @Override
    public void updateBroadcastReceiver(Intent intent) {
        String action = intent.getAction();
        if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
            // Extra "state" 0 means unplugged: the speaker stays on only if it already was. State
            // 1 counts as a headset, which turns the speaker off.
            audioRouter.updateRoute(false, intent.getIntExtra("state", 0) == 0 && isSpeakerphoneOn(), intent.getIntExtra("state", 0) == 1);
        } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            // Noisy audio always turns the speaker off.
            audioRouter.updateRoute(false, false, false);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // No extra, no connection or, with wifiOnly set, a non-Wi-Fi connection counts as
            // disconnected. The engine and the app both hear the result.
            boolean connected = info != null && info.isConnected()
                    && (!wifiOnly || info.getType() == ConnectivityManager.TYPE_WIFI);
            sdkInterface.MonitorNetwork(connected);
            listener.onNetworkStatus(connected, connected ? "Network connected" : "Network disconnected");
        }
    }

    @Override
    public void setLogEnabled(boolean useTimeStamp) {
    }

    @Override
    public String getVersion(boolean detailed) {
        return detailed ? clientVersion + " (" + clientVersionCode + ")" : clientVersion;
    }

    // Whiteboard sessions: the whiteboard layer (WebRTCWBListener) drives the drawing; these carry
    // a session's setup through the meeting's MCU messages.

    @Override
    public MOCA_STATUS_CODE uccSetWBInterface(String sessionId, WebRTCWBListener wbListener) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE uccSetMeetingWBInterface(String meetingId, WebRTCWBListener gwbListener) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE uccSetupWBSession(String contactNo, StringBuffer requestHandle, String callType) {
        // Starts a local whiteboard session with the contact, exactly as startWb does.
        return startWb(contactNo, requestHandle);
    }

    @Override
    public MOCA_STATUS_CODE uccAcceptWBSession(String contactNo, String requestHandle) {
        // Registers the offered board under the handle the offer carried, with the contact as
        // peer.
        CallSession session = SessionManager.createVideoSession(requestHandle, null, "whiteboard");
        session.setPeer(contactNo, null);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE uccRejectWBSession(String contactNo, String requestHandle) {
        // Drops the offered session locally. No message is sent.
        SessionManager.removeSession(requestHandle);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE uccEndWBSession(String contactNo) {
        return endWb(contactNo);
    }

    @Override
    public MOCA_STATUS_CODE uccMeetingJoinWB(String meetingId) {
        // Meeting boards are joined and left through MCU messages. No local session is created for
        // them.
        return MocaMessages.sendMcuChatOrWb("joinwb", meetingId, "", "", "");
    }

    @Override
    public MOCA_STATUS_CODE uccMeetingLeaveWB(String meetingId) {
        return MocaMessages.sendMcuChatOrWb("dropwb", meetingId, "", "", "");
    }

    @Override
    public MOCA_STATUS_CODE updatePrivacy(MocaSettings.MOCA_PRIVACY privacy) {
        // The settings are kept on the account before they are sent.
        account.privacy = privacy;
        return MocaMessages.setPrivacy(privacy);
    }

    @Override
    public MOCA_STATUS_CODE updateMyStatusPrivacy(MocaSettings.MOCA_PRIVACY_TYPE privacyType, List<String> contactIds) {
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED;
    }

    @Override
    public MOCA_STATUS_CODE getProfileDetails() {
        return MocaMessages.getProfileDetails();
    }

    @Override
    public MOCA_STATUS_CODE setBackgroundMode(boolean isInBackground) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Joins a meeting by id. The app passes (display name, meeting id, device name); a signed-in
     * account keeps its own names, a guest has no user id (not that of a user signed out before).
     */
    @Override
    public MOCA_STATUS_CODE joinMeetingNirvana(String displayName, String meetingId, String deviceName) {
        // Only a signed-out user becomes a guest. The user id is cleared, and the display and
        // device names are taken from the arguments.
        if (!account.loggedIn) {
            account.userId = "";
            account.email = displayName;
            account.name = deviceName;
            account.guestSettings.isOn = true;
            account.guestSettings.isByMeeting = true;
        }
        return MocaMessages.sendMeetingLogin(meetingId, "joinmeeting");
    }

    /** The app passes (user, meeting id, media direction, host, unlocked). */
    @Override
    public MOCA_STATUS_CODE joinScheduledMeeting(String user, String meetingId, String direction, boolean isHost, boolean unlocked) {
        SessionManager.createVideoSession(meetingId, null, direction);
        return status(sdkInterface.JoinScheduleConference(meetingId, meetingId, direction, isHost, unlocked, user));
    }

    /**
     * Signs in. The app passes (user name, md5 of the password, display name); the user's
     * database is opened and the login message sent. The engine's answer reaches MocaImplCB.
     */
    @Override
    public MOCA_STATUS_CODE loginNirvana(String userName, String passwordMd5, String displayName) {
        // The account is cleared first, so nothing from a previous user or guest remains.
        account.reset();
        account.userId = userName;
        account.password = passwordMd5;
        account.email = displayName;
        account.name = Build.MODEL;
        // Since guest mode is turned on here, onLoggedIn stores this user with the "guest::"
        // prefix.
        account.guestSettings.isOn = true;
        account.guestSettings.isByUser = true;
        openDatabase();
        return sendLogin();
    }

    /** The invite goes to the meeting's own invite address with the meeting's request. */
    @Override
    public MOCA_STATUS_CODE conferenceInviteNirvanaParticipants(MOCA_SCHEDULE_MEETING meetingData) {
        // Uses the UpdateMeeting request with that type's own action.
        return MocaMessages.sendGenericRequest(MocaSettings.McuGenericType.UpdateMeeting, MocaSettings.McuGenericType.UpdateMeeting.action, meetingData);
    }

    /** Splits "a=1&b=2" into its pairs. */
    @Override
    public Map<String, String> getSecureParams(String urlParams) {
        Map<String, String> params = new HashMap<>();
        if (TextUtils.isEmpty(urlParams)) {
            return params;
        }
        // Only the part after the first '?' is read. For example, "x?a=1&b=2" gives {a=1, b=2}.
        String query = urlParams.contains("?") ? urlParams.substring(urlParams.indexOf('?') + 1) : urlParams;
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            // A pair with no '=' or starting with '=' is skipped. "a=1=2" gives a=1=2, and a
            // repeated key keeps its last value.
            if (equals > 0) {
                params.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        return params;
    }

    @Override
    public String getProfileDisplayName() {
        return account.email;
    }

    @Override
    public boolean handleFcmMessages(Intent intent, List<MOCA_FCM_INFO> pushNotificationsList, boolean fromBackgroundThread) {
        // Pushes are handed to the batcher that initialize set up.
        return FcmBatchProcessor.getInstance().queueFcm(intent, pushNotificationsList, fromBackgroundThread);
    }

    @Override
    public String decompressText(String str, String key, String iv) {
        return TritonUtil.decompressText(str);
    }

    /**
     * No subscription data reaches this SDK (nothing fills the purchase table), so no feature
     * counts as subscribed.
     */
    @Override
    public boolean isSubscribed(MocaSettings.MOCA_FEATURE feature) {
        return false;
    }

    @Override
    public boolean isSpeakerphoneOn() {
        AudioManager audio = audioManager();
        return audio != null && audio.isSpeakerphoneOn();
    }

    @Override
    public MOCA_STATUS_CODE screenShareStart(String screenShareSessionId, StringBuffer sharingSessionId, String type) {
        // The caller's handle receives the bridge's cid, not the session id, and sharing is
        // announced as "addas".
        VideoBridge bridge = VideoBridge.createScreenShare(screenShareSessionId, type);
        setHandle(sharingSessionId, bridge.getCid());
        return MocaMessages.sendConferenceAction(screenShareSessionId, "addas", account.getUserId());
    }

    @Override
    public MOCA_STATUS_CODE screenShareEnd(String screenShareSessionId) {
        // The bridge is removed before "dropas" is sent.
        VideoBridge.removeScreenShare(screenShareSessionId);
        return MocaMessages.sendConferenceAction(screenShareSessionId, "dropas", account.getUserId());
    }

    @Override
    public void setClientVersion(int clientVersion, String clientDate) {
        // The version is kept for getVersion and also handed to the engine.
        MocaImpl.clientVersionCode = clientVersion;
        MocaImpl.clientVersion = clientDate;
        sdkInterface.setClientVersion(clientVersion, clientDate);
    }

    @Override
    public MOCA_STATUS_CODE private_setFtWithMsg(boolean enabled) {
        ftWithMsg = enabled;
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE breakoutCreate(String activeSessionId, StringBuffer requestHandle, String title, int count, List<String> participantIds) {
        // The breakout id is the active session id, an underscore, and a new "bo" id with every
        // '-' removed.
        String breakoutId = activeSessionId + "_" + TritonUtil.generateUuidWithPrefix("bo").replace("-", "");
        setHandle(requestHandle, breakoutId);
        return MocaMessages.sendBreakoutAction("new", activeSessionId, breakoutId, title, participantIds, count);
    }

    @Override
    public MOCA_STATUS_CODE breakoutEnd(String activeSessionId, String sessionId) {
        return MocaMessages.sendBreakoutAction("end", activeSessionId, sessionId, "", null, 0);
    }

    @Override
    public MOCA_STATUS_CODE breakoutMoveTo(String activeSessionId, String sessionId, List<String> participantIds) {
        return MocaMessages.sendBreakoutAction("moveto", activeSessionId, sessionId, "", participantIds, 0);
    }

    @Override
    public MOCA_STATUS_CODE breakoutMoveFrom(String activeSessionId, String sessionId, List<String> participantIds) {
        return MocaMessages.sendBreakoutAction("movefrom", activeSessionId, sessionId, "", participantIds, 0);
    }

    @Override
    public MOCA_STATUS_CODE breakoutLeave(String activeSessionId, String sessionId) {
        return MocaMessages.sendBreakoutAction("leave", activeSessionId, sessionId, "", null, 0);
    }

    private MOCA_STATUS_CODE breakoutIm(String activeSessionId, String sessionId, String toUser, String text, StringBuffer requestHandle) {
        // The handle receives a fresh id that is not part of the message. An empty recipient sends
        // the text to everyone, compressed.
        setHandle(requestHandle, TritonUtil.generateUuidWithPrefix("im"));
        return MocaMessages.sendBreakout("breakoutim", activeSessionId, sessionId, toUser, "", TritonUtil.compressOrDecompress(true, text));
    }

    @Override
    public MOCA_STATUS_CODE breakoutImToAll(String activeSessionId, String sessionId, String message, StringBuffer requestHandle) {
        return breakoutIm(activeSessionId, sessionId, "", message, requestHandle);
    }

    @Override
    public MOCA_STATUS_CODE breakoutImToParty(String activeSessionId, String sessionId, String partyId, String partyText, StringBuffer requestHandle) {
        return breakoutIm(activeSessionId, sessionId, partyId, partyText, requestHandle);
    }

    @Override
    public MOCA_STATUS_CODE breakoutImToOwner(String activeSessionId, String sessionId, String ownerId, String ownerText, StringBuffer requestHandle) {
        return breakoutIm(activeSessionId, sessionId, ownerId, ownerText, requestHandle);
    }

    @Override
    public long getDatabaseSize() {
        // Reports the size that CallRegistry gives.
        return CallRegistry.getDatabaseSize();
    }

    @Override
    public void private_setUiFirstModel(boolean isEnabled) {
    }

    @Override
    public MOCA_STATUS_CODE private_setHttpProgressNotify(int threshold, int minResponseTime) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE private_setEarlyMediaAction(String earlyMediaStatus) {
        // Both private settings below are passed straight to MocaMessages, and its status is
        // returned.
        return MocaMessages.sendEarlyMedia(earlyMediaStatus);
    }

    @Override
    public MOCA_STATUS_CODE private_setPstnDtlsRetransmit(boolean isOnPstn) {
        return MocaMessages.sendDtlsRetransmit(isOnPstn);
    }

    @Override
    public void setPagination(boolean active) {
    }

    // endregion
}
