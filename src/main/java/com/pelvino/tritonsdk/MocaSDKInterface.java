/*
 * Declares the native methods through which Java drives the SDK's native code: lifecycle, account
 * registration, network and gateway settings, one-to-one calls, conferences and messages. None has
 * a Java body, so every call crosses into native code and its result comes from there.
 * PushNotificationData is the only static one; every other method needs an instance.
 */
package com.pelvino.tritonsdk;

public final class MocaSDKInterface
{
	public native boolean Activate();

    public native boolean Deactivate();

    public static native String PushNotificationData(String i, String port);

    public native void Destructor();

    public native String GenerateKeyForDB(String userName, String pass);

    /**
     * Accepts any Object; Java does not check what type the native side expects.
     */
    public native boolean Init(Object obj);

    public native boolean JoinScheduleConference(String cnfId, String cnfName, String params, boolean cnftype, boolean video, String account);

    public native boolean MonitorNetwork(boolean net);

    public native boolean PostToJniMsg(int type, String msg);

    public native boolean Register(String proxy, String user, String domain, String param, String display);

    public native boolean SetDnsServers(String server);

    public native void SetInterfaceObjects(Object asset, Object database, Object objects);

    public native boolean SetJoinedBreakoutId(String cnfId, String breakoutId);

    public native boolean SetVideoQuality(String quality);

    public native void SetWorkingDir(String workingDir, String dir);

    public native boolean UnRegisterAccount(String user, String pass);

    public native boolean UpdateCertValidation(boolean cert, String certValue);

    public native boolean UnlockSDK(String key);
	
    /**
     * Returns the gateways as one string; setGateway sets a single gateway from separate fields.
     */
    public native String getGateways();

    public native void setGateway(String gate, String server, String port, int gateway);

    /**
     * The Call methods from here to CallTimeoutReset, and PauseVideo, name the call they act on
     * through string ids or URIs.
     */
    public native boolean CallAccept(String broadcastChannel, String callId, boolean bcSecure, String dstUri, String action);

    public native boolean CallAddRemoveVideo(String atUri, boolean needVideo);

    /**
     * Takes the digit both as a string and as a char.
     */
    public native boolean CallDTMF(String digit, char dtmfCode);

    public native boolean CallEnd(String callId, String bcSipUri, String audioCalls);

    public native boolean CallHold(String atUri, boolean needHold);

    public native boolean CallMute(String toUri, boolean needMute, boolean forMe);

    public native boolean CallPreRequest(String callId, String actionType, boolean expired);

    public native boolean CallReject(String description, String callId, String atUri);

    public native boolean CallStart(String p2pChannel, String fromUri, boolean needVideo, String action, String name);

    public native boolean CallTimeoutReset(String atUri, int secs);

    public native boolean PauseVideo(String audioUri, boolean needHold);

    /**
     * Conference methods follow, again keyed by string ids, URIs or names.
     */
    public native boolean AddPartyToConf(String dstAudioUri, String msgUri, boolean bcSecure);

    public native boolean ConferenceAddVideo(String dstVideoUri, String confId);

    public native boolean ConferenceDropVideo(String dstAudioUri);

    public native boolean ConferenceEnd(String userId, boolean audioCalls, boolean lastParty);

    public native boolean ConferenceHold(String friendlyName);

    public native boolean ConferenceJoin(String friendlyName, String friendlyAccountName);

    public native boolean ConferenceMute(String srcAudioUri, boolean needMute);

    public native boolean ConferenceReject(String clientId, String displayName, String callId);

    public native boolean ConferenceStart(String cnfId, String cnfName, String userId, boolean start);

    public native boolean ConferenceUnHold(String friendlyName);

    public native boolean setClientVersion(int dstSipUri, String username);

    public native boolean DirectlySendXmlMessagae(String bcSecure, boolean bcGroup);

    public native boolean SendViaTemplate(int broadcastId, String messagesrc, boolean sent);

    public native boolean StarredMessage(String msgId, boolean starred);
}
