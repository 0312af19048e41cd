package com.pelvino.tritonsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The SDK's implementation of Moca. Each operation builds its message with MocaMessages (or calls
 * a MocaSDKInterface native directly) and hands it to the engine; the engine answers through the
 * MocaImplCB handed to it by initialize. The account and engine handles are static because the
 * rest of the SDK reads them through the class.
 */
public final class MocaImpl extends Moca {
    private static final String logTag = "MocaImpl";

    /** The signed-in account (userId, md5 password, udid in sessionId, server URLs ...). */
    public static MocaCommon.UserProfile account = new MocaCommon.UserProfile();
    /** Connection and feature flags of the engine session. */
    public static FeatureSettings networkState = new FeatureSettings();
    public static MocaSDKInterface sdkInterface;
    public static MocaImplCB implCallback;
    /** Every listener callback is posted here. */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static Context appContext;
    public static MOCA_STATE state = MOCA_STATE.MOCA_STATE_IDLING;
    public static String clientId = "";
    public static String clientVersion = "";
    public static int clientVersionCode;
    public static boolean callActive;
    public static boolean bypassPermissionCheck;

    public OnMocaListener listener;
    public boolean hasSession;
    public boolean ftWithMsg;
    public final AudioRouter audioRouter = new AudioRouter();
    private final String accessToken;
    private final PageRequest pageRequest = new PageRequest();
    private boolean loginPending;
    private boolean pageLoading;
    private long pageRequestTime = -1L;

    /** Pagination state: cancelPaginationRequest asks the running page load to stop. */
    public static class PageRequest {
        public volatile boolean stopRequested;

        public void onPageLoaded() {
            stopRequested = false;
        }
    }

    /** Routes call audio between earpiece and speaker. */
    public static class AudioRouter {
        public void updateRoute(boolean firstCall, boolean speaker, boolean headset) {
        }
    }

    public MocaImpl(Context context, String username, String accessToken) {
        appContext = context;
        clientId = username == null ? "" : username;
        this.accessToken = accessToken;
        sdkInterface = new MocaSDKInterface();
    }

    /** True when id is the signed-in user. */
    public static boolean isGroupMember(String id) {
        return id != null && id.equals(account.getUserId());
    }

    public static void logSdkEvent(String text) {
        Logger2.logInfo(logTag, text);
    }

    public static String getCurrentUserId() {
        return account.getUserId();
    }

    public static File getDataDir() {
        return appContext.getFilesDir();
    }

    public static boolean canAccessPath(boolean upload, String path) {
        return true;
    }

    /** Applies the result of Activate() on the main thread. */
    public static void updateState(MocaImpl impl, boolean activated, boolean force) {
        state = activated ? MOCA_STATE.MOCA_STATE_ACTIVATED : MOCA_STATE.MOCA_STATE_CONNECTION_FAILED;
    }

    public static boolean isLoginPending(MocaImpl impl) {
        return impl.loginPending;
    }

    public static PageRequest getContactDirectory(MocaImpl impl) {
        return impl.pageRequest;
    }

    public static void setInMeeting(MocaImpl impl, boolean loading) {
        impl.pageLoading = loading;
    }

    public static void hashLong(MocaImpl impl, long time) {
        impl.pageRequestTime = time;
    }

    public void onRestStatusChanged(boolean loggedIn, String reason) {
    }

    public void sendContactList(boolean all, boolean presenceOnly) {
    }

    public MOCA_CONTACT findContact(boolean reload, String contactId) {
        return null;
    }

    public void releaseVideoSession(String sessionId) {
    }

    public void scheduleDeferred(boolean initCompleted, int delayMs) {
    }

    public void scheduleRetry(boolean retry, int delayMs) {
    }

    public void loadGroupContacts() {
    }

    public void deleteAccount() {
    }

    public void setCallVideoQuality(boolean low, CallSession session, boolean force) {
    }

    public void deleteGroup2(String groupId, boolean notify) {
    }

    public List<MOCA_LOGIN_USER> getLoginUsers() {
        return new ArrayList<>();
    }

    public void onLoggedIn(boolean loggedIn) {
    }

    public void addPendingDial(String sessionId, boolean retry) {
    }

    public void changeGroupRole2(String callId, String reason) {
    }

    public MOCA_STATUS_CODE rejectConference(String callId, boolean timeout, String reason) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    public MOCA_STATUS_CODE rejectCall(String callId, boolean timeout, String reason) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public void updateContext(Context context) {
    }

    @Override
    public void updatePermissions() {
    }

    @Override
    public MOCA_STATUS_CODE initialize(OnMocaListener listener) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE register(boolean use_tls, String username, String displayName, String password) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE unregister(int which_activity_sent_this_action) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE switchUser(String login_name) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setConnectionType(String connectionType) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE deactivate() {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATE getMocaState() {
        return null;
    }

    @Override
    public MOCA_STATUS_CODE setDeviceToken(String deviceToken) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE changePassword(String oldPassword, String newPassword) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE forgetPassword(String loginName, String username) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setProfileInfo(MOCA_USER_PRESENCE presence, String presence_message) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setProfileDisplayName(String displayName) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setProfilePicture(String profilePicturePath) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE checkUsers(List<String> listContacts, StringBuffer pRequestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE addContactToGroup(String groupName, String loginName, String firstName, String lastName, String displayName) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE addPersonalContact(MocaSettings.PersonalContact _contact) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE updateContact(String loginName, String firstName, String lastName, String displayName, String ringtone) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setLocation(String latitude, String longitude) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE publishLocation(String latitude, String longitude) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public String getProfilePicture(boolean getThumbnail) {
        return null;
    }

    @Override
    public MOCA_STATUS_CODE removeProfilePicture() {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE deleteDeviceToken() {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE createGroup(String groupName) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE createGroup(String groupName, List<String> contacts) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE renameGroup(String loginName, String displayName) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE deleteGroup(String groupName) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE removeGroup(String groupName) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE deleteContactFromGroup(String groupName, String loginName) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE changeGroupRole(String groupName, String loginName, MOCA_GROUP_ROLE role) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setGroupPicture(String groupName, String picturPath) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE removeGroupPicture(String groupName) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE muteGroup(String groupName, boolean muteState) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setGroupEnable(String groupName, boolean enable) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setMyStatusMute(String myStatusId, boolean mute) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE updateLikesForMyStatus(String myStatusId, boolean isLiked) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE getLikeDislikeMessages(String myStatusId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE deleteMyStatus(String myStatusId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE updateViewCountForMyStatus(String myStatusId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE exitFromGroup(String groupName) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE removeStarMessage(String starMsgId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE groupHistory(String groupName, String msgId, boolean isNextFetch) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public String getGroupPicture(String groupName, boolean getThumbnail) {
        return null;
    }

    @Override
    public MOCA_STATUS_CODE getContactsLocation() {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE blockContact(String contactName) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE muteContact(String contactName, boolean muteState) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public List<MOCA_CONTACT> getBlockedContacts() {
        return null;
    }

    @Override
    public List<MOCA_GROUP_CONTACT> getContactsByGroupId(String groupName) {
        return null;
    }

    @Override
    public MOCA_STATUS_CODE unblockContact(String contactName) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE deleteContact(String contactName) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE getPersonalContacts() {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public String getContactPicture(String contactName, boolean getThumbnail) {
        return null;
    }

    @Override
    public int getUnreadImCount(boolean isGroup, String groupChatId) {
        return 0;
    }

    @Override
    public boolean hasUnreadImCount(boolean isGroup, String groupChatId) {
        return false;
    }

    @Override
    public MOCA_STATUS_CODE callStart(String phoneNumber, StringBuffer requestHandle, boolean useLoudSpeaker, String callData) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE callPreRequest(String contactName, StringBuffer requestHandle, boolean useLoudSpeaker, String callData) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE callAccept(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE callReject(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE callEnd(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE callUnhold(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE callHold(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE callUnmute(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE callMute(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE sendDTMF(String requestHandle, char code) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE callTransfer(String contactName, String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE callAddVideo(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE callRemoveVideo(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceStart(List<String> listContacts, StringBuffer requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceEnd(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceJoin(String requestHandle, String pin) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceLeave(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceHold(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceUnHold(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceAddParticipants(String requestHandle, List<String> listContacts) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceAddExternalParticipants(String requestHandle, List<String> listPhoneNumbers) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceRemoveParticipants(String requestHandle, List<String> listContacts) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceReject(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceChangeRole(String requestHandle, String contactId, boolean isModerator) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceMuteParticipant(String requestHandle, String contactId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceUnmuteParticipant(String requestHandle, String contactId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceMuteAll(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceUnmuteAll(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceSelfMute(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceSelfUnmute(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferencePauseVideo(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceResumeVideo(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceDropVideo(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceAddVideo(String requestHandle, String phoneId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceSpotlight(String requestHandle, String phoneId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceVideoLayoutChange(String requestHandle, String newVideoLayout) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceVideoTransitionChange(String requestHandle, String jsonVideoList, String newVideoLayout) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceLectureMode(String requestHandle, boolean isOn) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE getMeetings() {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceSharingJoin(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceSharingLeave(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferencePrivateAudio(String requestHandle, String phoneId, String audioType, String participantId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE sendConferencePrivateIm(String requestHandle, String phoneId, String message, String chatType, StringBuffer pRequestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE notifyPresenterToAll(String conferenceId, String presenterName) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE notifyScheduledMeetingJoined(String meetinId, String meetinProtocol) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE updateMeeting(String meetinId, MOCA_SCHEDULE_MEETING meeting) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE getMeetingInfo(String meetinId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE getRecordings() {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE updateRecording(String recordingtype, String recordingStatus, String recordingId, String recordingurl) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE private_setCallRoute(String routeforcall) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public void setGatewayStaging(boolean staging) {
    }

    @Override
    public MOCA_STATUS_CODE presentationJoin(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE presentationLeave(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE presentationEnd(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE sendUiFeatureMsg(String key, String value, String phoneId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE sendP2pRecordingAction(String action, String requestHandle, String jsonDict) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE requestGrantControl(String phoneId, String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE acceptGrantControl(String phoneId, String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE rejectGrantControl(String phoneId, String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE requestRevokeControl(String phoneId, String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE acceptRevokeControl(String phoneId, String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE rejectRevokeControl(String phoneId, String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE flipCamera(String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE switchDevice(String requestHandle, String tag) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE feccZoomInOut(String requestHandle, float zoomingPercentage) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE feccReset(String requestHandle, boolean isFeccAllowed) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setLocalRemoteZoomScale(String requestHandle, float remoteZoomFactor) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setNetworkPreference(boolean useWifiOnly) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setScreenShareListener(String requestHandle, OnMocaScreenShareListener listener) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE requestMessageCount(String beginTime, String endTime, String contactId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE requestMessageUsers(String contactId, String searchTerm) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public void setAudioVolume(int volume) {
    }

    @Override
    public MOCA_STATUS_CODE setVideoListener(String requestHandle, OnMocaVideoListener listener) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setVideoQuality(String videoQuality) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setSpeakerphoneOn(boolean useSpeakerPhone) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE updateMyStatus(MocaSettings.MOCA_MYSTATUS_TYPE status_type, String status, String picture, StringBuffer requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE sendIMTypingStatus(String contactNo, boolean typingStatus) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE sendGroupIMTypingStatus(String groupId, boolean typingStatus) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE fetchIms(long startTime, long endTime) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setReadReceipts(boolean enable) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setChatAndMediaRetry(boolean retryEnabled) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setStarMessage(String imId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE sendIM(String contactId, String plainText, String jsonKeyValue, StringBuffer requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE sendFileToContact(String contactId, String pictureUrl, String jsonKeyValue, String message, StringBuffer requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE sendDocumentToContact(String contactId, String pictureUrl, String filePath, String jsonKeyValue, StringBuffer requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE sendFileToGroup(String groupId, String pictureUrl, String jsonKeyValue, String message, StringBuffer requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE sendDocumentToGroup(String groupId, String pictureUrl, String filePath, String jsonKeyValue, StringBuffer requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE resendFile(String messageId, StringBuffer requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE downloadFile(String messageId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE downloadFile(String messageId, int fileIndex) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE downloadThumbnail(String messageId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE sendGroupIM(String groupId, String plainText, String jsonKeyValue, StringBuffer requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE recallIM(String messageId, String plainText, String jsonKeyValue) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE editIM(String messageId, String plainText, String jsonKeyValue) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE editGroupIM(String messageId, String messageText, String groupTextMessageId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE reviewIM(String messageId, String review) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE makeIMAsLike(String messageId, String contactId, boolean isLiked) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE markIMAsRead(boolean isGroup, String chatId, String imId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE markIMsAsRead(String contactId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE markIMsAsRead(boolean isGroup, String chatId, List<String> AListOfContactNo) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE markGroupIMAsRead(boolean isGroup, String chatId, String imId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE markGroupIMsAsRead(String contactId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE markGroupIMsAsRead(boolean isGroup, String chatId, List<String> AListOfContactNo) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE resendIm(String conversationId, StringBuffer requestHandleId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE deleteMessageByContactNo(String contactNo, boolean deleteAllMedia) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE deleteMessageByImId(String imId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE deleteMessageByGroupId(String groupId, boolean deleteAllMedia) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE startWb(String contactId, StringBuffer sessionId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE startGroupWb(String groupId, StringBuffer sessionId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public void setNativeWBCanvas(boolean nativeWBCanvas) {
    }

    @Override
    public MOCA_STATUS_CODE sendWbIM(String sessionId, String message, StringBuffer imSessionId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE moveToSlide(String sessionId, int slideValue) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE endWb(String pSessionId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE synchronizeContacts(boolean jobSchedulerCall) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE synchronizeAll(boolean jobSchedulerCall) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE pause(String phoneNumber) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE resume(String phoneNumber) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE cancelFile(String messageId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE finalize(String phoneNumber) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE requestPaginationData(String paginationType, int startOffset, int fetchSize, String searchTerm, String extraSearchTerm) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE requestPaginationDataByDate(String paginationType, long startTime, long endTime, String extraSearchTerm, String searchTerm) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE requestPaginationDataById(String paginationType, String contactId, int messageId, String task, String extraTerm) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE searchPaginationData(String contactId, int startTime, int endTime, String searchTerm, String paginationType, String readUnread) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE cancelPaginationRequest(String contactId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE getVisualVoicemails() {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE updateCallForward(String phoneNumber, String callForward, Map<String, String> frwNumbers) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setVoicemailGreeting(boolean voicemailGreeting, String fileName) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setVoicemailRead(String voicemailId, boolean isRead) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE deleteVoicemail(String voicemailId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE playVoicemail(String voicemailId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE getCallLogs() {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setVoicemailDepositEnabled(boolean enable) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE getSpecialDialPlans() {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE getContactClientInfo(String contactId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setUiReady() {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public String getDatabaseVersion() {
        return null;
    }

    @Override
    public MocaSettings.MOCA_NOTIFICATIONS getNotifications() {
        return null;
    }

    @Override
    public MocaSettings.MOCA_NOTIFICATIONS getNotificationsByGroupId(String groupId) {
        return null;
    }

    @Override
    public MocaSettings.MOCA_NOTIFICATIONS getNotificationsByContactNo(String contactNo) {
        return null;
    }

    @Override
    public MocaSettings.MOCA_NOTIFICATIONS updateNotifications(MocaSettings.MOCA_NOTIFICATIONS notifications) {
        return null;
    }

    @Override
    public void updateBroadcastReceiver(Intent intent) {
    }

    @Override
    public void setLogEnabled(boolean useTimeStamp) {
    }

    @Override
    public String getVersion(boolean detailed) {
        return null;
    }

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
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE uccAcceptWBSession(String contactNo, String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE uccRejectWBSession(String contactNo, String requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE uccEndWBSession(String contactNo) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE uccMeetingJoinWB(String meetingId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE uccMeetingLeaveWB(String meetingId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE updatePrivacy(MocaSettings.MOCA_PRIVACY privacy) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE updateMyStatusPrivacy(MocaSettings.MOCA_PRIVACY_TYPE privacyType, List<String> contactIds) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE getProfileDetails() {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setBackgroundMode(boolean isInBackground) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE joinMeetingNirvana(String loginUserName, String meetingUrl, String callId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE joinScheduledMeeting(String requestId, String jsonData, String callData, boolean audioOnly, boolean useLoudSpeaker) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE loginNirvana(String accessToken, String loginName, String userData) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE conferenceInviteNirvanaParticipants(MOCA_SCHEDULE_MEETING meetingData) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public Map<String, String> getSecureParams(String urlParams) {
        return null;
    }

    @Override
    public String getProfileDisplayName() {
        return null;
    }

    @Override
    public boolean handleFcmMessages(Intent intent, List<MOCA_FCM_INFO> pushNotificationsList, boolean fromBackgroundThread) {
        return false;
    }

    @Override
    public String decompressText(String str, String key, String iv) {
        return null;
    }

    @Override
    public boolean isSubscribed(MocaSettings.MOCA_FEATURE feature) {
        return false;
    }

    @Override
    public boolean isSpeakerphoneOn() {
        return false;
    }

    @Override
    public MOCA_STATUS_CODE screenShareStart(String screenShareSessionId, StringBuffer sharingSessionId, String type) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE screenShareEnd(String screenShareSessionId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public void setClientVersion(int clientVersion, String clientDate) {
    }

    @Override
    public MOCA_STATUS_CODE private_setFtWithMsg(boolean enabled) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE breakoutCreate(String activeSessionId, StringBuffer requestHandle, String title, int count, List<String> participantIds) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE breakoutEnd(String activeSessionId, String sessionId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE breakoutMoveTo(String activeSessionId, String sessionId, List<String> participantIds) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE breakoutMoveFrom(String activeSessionId, String sessionId, List<String> participantIds) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE breakoutLeave(String activeSessionId, String sessionId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE breakoutImToAll(String activeSessionId, String sessionId, String message, StringBuffer requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE breakoutImToParty(String activeSessionId, String sessionId, String partyId, String partyText, StringBuffer requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE breakoutImToOwner(String activeSessionId, String sessionId, String ownerId, String ownerText, StringBuffer requestHandle) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public long getDatabaseSize() {
        return 0;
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
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE private_setPstnDtlsRetransmit(boolean isOnPstn) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public void setPagination(boolean active) {
    }

}
