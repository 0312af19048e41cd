package standin;

import android.os.Looper;

import com.pelvino.tritonsdk.MocaJavaCB;
import com.pelvino.tritonsdk.MocaSDKInterface;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the native communications engine (MocaSDKInterface's natives) and the meeting
 * server behind it, neither of which can be had on this host. A Robolectric shadow: each native
 * hands its request to StandInServer, which answers through the MocaJavaCB given to Init, from
 * its own thread, with the XML MocaImplCB parses. The public static methods below are for tests:
 * they make the server side speak first, and show what the engine was asked.
 */
@Implements(value = MocaSDKInterface.class, isInAndroidSdk = false)
public class ShadowMocaSDKInterface {

    private static StandInServer server() {
        return StandInServer.get();
    }

    private static boolean log(String name, Object... args) {
        server().log(name, args);
        return true;
    }

    // region Natives

    @Implementation
    protected boolean Init(Object obj) {
        log("Init", obj);
        return server().init((MocaJavaCB) obj);
    }

    @Implementation
    protected boolean Activate() {
        log("Activate");
        server().activate();
        return true;
    }

    @Implementation
    protected boolean Deactivate() {
        return log("Deactivate");
    }

    /** A push payload reaches the app as the engine decoded it; this engine gets it in the clear. */
    @Implementation
    protected static String PushNotificationData(String data, String port) {
        log("PushNotificationData", data, port);
        return data;
    }

    @Implementation
    protected void Destructor() {
        log("Destructor");
    }

    /** The key of the user's database, derived from the user and password it is asked for. */
    @Implementation
    protected String GenerateKeyForDB(String userName, String pass) {
        log("GenerateKeyForDB", userName, pass);
        return StandInServer.digest(userName + ":" + pass);
    }

    @Implementation
    protected boolean JoinScheduleConference(String cnfId, String cnfName, String params, boolean cnftype, boolean video, String account) {
        log("JoinScheduleConference", cnfId, cnfName, params, cnftype, video, account);
        server().joinMeeting(cnfId, cnftype, account);
        return true;
    }

    @Implementation
    protected boolean MonitorNetwork(boolean net) {
        log("MonitorNetwork", net);
        if (net) {
            server().send("<networkconnected><status>success</status></networkconnected>");
            // The engine's link to its gateway comes back with the network, and it says so as when activated.
            server().activate();
        }
        return true;
    }

    @Implementation
    protected boolean PostToJniMsg(int type, String msg) {
        return log("PostToJniMsg", type, msg);
    }

    @Implementation
    protected boolean Register(String proxy, String user, String domain, String param, String display) {
        return log("Register", proxy, user, domain, param, display);
    }

    @Implementation
    protected boolean SetDnsServers(String server) {
        return log("SetDnsServers", server);
    }

    @Implementation
    protected void SetInterfaceObjects(Object asset, Object database, Object objects) {
        log("SetInterfaceObjects", asset, database, objects);
    }

    @Implementation
    protected boolean SetJoinedBreakoutId(String cnfId, String breakoutId) {
        return log("SetJoinedBreakoutId", cnfId, breakoutId);
    }

    @Implementation
    protected boolean SetVideoQuality(String quality) {
        return log("SetVideoQuality", quality);
    }

    @Implementation
    protected void SetWorkingDir(String workingDir, String dir) {
        log("SetWorkingDir", workingDir, dir);
    }

    @Implementation
    protected boolean UnRegisterAccount(String user, String pass) {
        log("UnRegisterAccount", user, pass);
        server().signOut();
        return true;
    }

    /** The SDK's verdict on the certificates the server presented. */
    @Implementation
    protected boolean UpdateCertValidation(boolean cert, String certValue) {
        log("UpdateCertValidation", cert, certValue);
        if (!cert) {
            server().send("<certverifystatus>failed</certverifystatus>");
        }
        return true;
    }

    /** The engine's licence check: this stand-in has no licence to grant, so it always refuses. */
    @Implementation
    protected boolean UnlockSDK(String key) {
        log("UnlockSDK", key);
        return false;
    }

    @Implementation
    protected String getGateways() {
        log("getGateways");
        return server().gateways();
    }

    @Implementation
    protected void setGateway(String gate, String server, String port, int gateway) {
        log("setGateway", gate, server, port, gateway);
    }

    @Implementation
    protected boolean CallAccept(String broadcastChannel, String callId, boolean bcSecure, String dstUri, String action) {
        log("CallAccept", broadcastChannel, callId, bcSecure, dstUri, action);
        server().callState(callId, dstUri, "", "active");
        return true;
    }

    @Implementation
    protected boolean CallAddRemoveVideo(String atUri, boolean needVideo) {
        return log("CallAddRemoveVideo", atUri, needVideo);
    }

    @Implementation
    protected boolean CallDTMF(String digit, char dtmfCode) {
        return log("CallDTMF", digit, dtmfCode);
    }

    @Implementation
    protected boolean CallEnd(String callId, String bcSipUri, String audioCalls) {
        return log("CallEnd", callId, bcSipUri, audioCalls);
    }

    @Implementation
    protected boolean CallHold(String atUri, boolean needHold) {
        log("CallHold", atUri, needHold);
        server().callState(atUri, server().user, "", needHold ? "hold" : "unhold");
        return true;
    }

    @Implementation
    protected boolean CallMute(String toUri, boolean needMute, boolean forMe) {
        return log("CallMute", toUri, needMute, forMe);
    }

    @Implementation
    protected boolean CallPreRequest(String callId, String actionType, boolean expired) {
        return log("CallPreRequest", callId, actionType, expired);
    }

    @Implementation
    protected boolean CallReject(String description, String callId, String atUri) {
        return log("CallReject", description, callId, atUri);
    }

    /** The user called: the other user takes the call. */
    @Implementation
    protected boolean CallStart(String p2pChannel, String fromUri, boolean needVideo, String action, String name) {
        log("CallStart", p2pChannel, fromUri, needVideo, action, name);
        server().startCall(p2pChannel, fromUri, needVideo);
        return true;
    }

    @Implementation
    protected boolean CallTimeoutReset(String atUri, int secs) {
        return log("CallTimeoutReset", atUri, secs);
    }

    @Implementation
    protected boolean PauseVideo(String audioUri, boolean needHold) {
        return log("PauseVideo", audioUri, needHold);
    }

    @Implementation
    protected boolean AddPartyToConf(String dstAudioUri, String msgUri, boolean bcSecure) {
        log("AddPartyToConf", dstAudioUri, msgUri, bcSecure);
        server().participantJoins(msgUri, dstAudioUri);
        return true;
    }

    @Implementation
    protected boolean ConferenceAddVideo(String dstVideoUri, String confId) {
        return log("ConferenceAddVideo", dstVideoUri, confId);
    }

    @Implementation
    protected boolean ConferenceDropVideo(String dstAudioUri) {
        return log("ConferenceDropVideo", dstAudioUri);
    }

    @Implementation
    protected boolean ConferenceEnd(String userId, boolean audioCalls, boolean lastParty) {
        return log("ConferenceEnd", userId, audioCalls, lastParty);
    }

    @Implementation
    protected boolean ConferenceHold(String friendlyName) {
        return log("ConferenceHold", friendlyName);
    }

    /** Joins a conference the user was invited to. */
    @Implementation
    protected boolean ConferenceJoin(String friendlyName, String friendlyAccountName) {
        log("ConferenceJoin", friendlyName, friendlyAccountName);
        server().joinConference(friendlyName, friendlyAccountName);
        return true;
    }

    @Implementation
    protected boolean ConferenceMute(String srcAudioUri, boolean needMute) {
        return log("ConferenceMute", srcAudioUri, needMute);
    }

    @Implementation
    protected boolean ConferenceReject(String clientId, String displayName, String callId) {
        log("ConferenceReject", clientId, displayName, callId);
        server().leave(clientId, displayName);
        return true;
    }

    /** An instant conference the user starts and is in at once. */
    @Implementation
    protected boolean ConferenceStart(String cnfId, String cnfName, String userId, boolean start) {
        log("ConferenceStart", cnfId, cnfName, userId, start);
        server().startConference(cnfId, userId);
        return true;
    }

    @Implementation
    protected boolean ConferenceUnHold(String friendlyName) {
        return log("ConferenceUnHold", friendlyName);
    }

    @Implementation
    protected boolean setClientVersion(int dstSipUri, String username) {
        return log("setClientVersion", dstSipUri, username);
    }

    /** Raw relay and call-forward settings: passed on to the other side, nothing comes back. */
    @Implementation
    protected boolean DirectlySendXmlMessagae(String bcSecure, boolean bcGroup) {
        return log("DirectlySendXmlMessagae", bcSecure, bcGroup);
    }

    /** Every message MocaMessages builds arrives here, by its MocaMessageType id. */
    @Implementation
    protected boolean SendViaTemplate(int broadcastId, String messagesrc, boolean sent) {
        log("SendViaTemplate", broadcastId, messagesrc, sent);
        server().request(broadcastId, messagesrc);
        return true;
    }

    @Implementation
    protected boolean StarredMessage(String msgId, boolean starred) {
        return log("StarredMessage", msgId, starred);
    }

    // endregion

    // region For tests

    /** Arguments of each call of a native by that name, oldest first. */
    public static List<Object[]> calls(String nativeName) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] call : server().calls()) {
            if (call[0].equals(nativeName)) {
                Object[] args = new Object[call.length - 1];
                System.arraycopy(call, 1, args, 0, args.length);
                result.add(args);
            }
        }
        return result;
    }

    /** The messages sent through SendViaTemplate with that MocaMessageType id, oldest first. */
    public static List<String> sent(int messageTypeId) {
        List<String> result = new ArrayList<>();
        for (Object[] args : calls("SendViaTemplate")) {
            if ((Integer) args[0] == messageTypeId) {
                result.add((String) args[1]);
            }
        }
        return result;
    }

    /**
     * Lets everything in flight land: answers the engine still has to deliver, HTTP exchanges
     * with the local server and the main looper's tasks that are due, until all is quiet. Tasks
     * posted with a delay still need the test to move the clock.
     */
    public static void settle() {
        int quiet = 0;
        while (quiet < 3) {
            boolean busy = server().awaitIdle();
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Another user sends the user (or a group, or a meeting in progress, by its id) a text message; returns its id. */
    public static String incomingIm(String from, String to, String text) {
        return server().incomingIm(from, to, text);
    }

    /** A participant of a meeting in progress sends the user a private message in it; returns its id. */
    public static String incomingPrivateIm(String conferenceId, String from, String text) {
        return server().incomingPrivateIm(conferenceId, from, text);
    }

    /** Another user calls the user; returns the call id. */
    public static String incomingCall(String from, boolean video) {
        return server().incomingCall(from, video);
    }

    /** The user, signed in on another device as well, answers a ringing call there. */
    public static void callAnsweredElsewhere(String callId) {
        server().callState(callId, "", "", "CallAcceptedOnOtherDevice");
    }

    /** The meeting or conference in progress is ended for everyone, by its host on another device. */
    public static void conferenceEnds(String conferenceId) {
        server().endConference(conferenceId);
    }

    /** Another user invites the user into a conference that user started; returns the conference id. */
    public static String incomingConferenceInvite(String from, boolean video) {
        return server().incomingConferenceInvite(from, video);
    }

    /** Another user (or a guest) joins a meeting or conference in progress. */
    public static void participantJoins(String conferenceId, String user) {
        server().participantJoins(conferenceId, user);
    }

    /** Another user in a meeting in progress starts sharing a screen; returns the address its viewers see it at. */
    public static String screenShareStarts(String conferenceId, String user) {
        return server().screenShared(conferenceId, user, true);
    }

    /** That user stops sharing. */
    public static void screenShareStops(String conferenceId, String user) {
        server().screenShared(conferenceId, user, false);
    }

    /** The participant a private audio request of the user went to accepts or rejects it. */
    public static void privateAudioAnswered(String conferenceId, String participant, boolean accept) {
        server().privateAudioAnswered(conferenceId, participant, accept);
    }

    /** A drawing message (the whiteboard's own markup) from another user in a meeting in progress. */
    public static void incomingWhiteboard(String conferenceId, String from, String message) {
        server().incomingWhiteboard(conferenceId, from, message);
    }

    /** The tenant's licence has expired: the server says so now and refuses sign-ins from then on. */
    public static void expireLicence() {
        server().expireLicence();
    }

    /** The server presents its certificate chain, now and to every later sign-in; it has none, which the SDK's check refuses. */
    public static void presentCertificates() {
        server().presentCertificates();
    }

    /** Sign-ins from clients whose version code (as the sign-in carries it) is below this are told they are out of date (3003). */
    public static void requireClientVersion(int versionCode) {
        server().minimumClientVersion = versionCode;
    }

    /** Whether the tenant records meetings (the user's recording flag at sign-in); off unless a test turns it on. */
    public static void enableRecording(boolean enabled) {
        server().recordingEnabled = enabled;
    }

    /** The bytes of a file uploaded to the local server, or null. */
    public static byte[] storedFile(String fileId) {
        return server().http.file(fileId);
    }

    // endregion
}
