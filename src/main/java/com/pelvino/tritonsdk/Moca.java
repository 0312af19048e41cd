/*
 * Defines the abstract SDK entry point and hands out one shared instance of it. The first call to
 * create builds a MocaImpl from the given context and credentials and stores it in the static
 * singleton field. After that, create and instance both return that same object. Apart from
 * create, instance and the two device-figure getters, every member is abstract, so all other
 * behaviour lives in the implementation. Most operations return a MOCA_STATUS_CODE, and several
 * take a StringBuffer that the callee can write into, which a String argument would not allow.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Map;

/**
 * Any concrete subclass, including the MocaImpl built in create, must implement every abstract
 * method below, so adding or changing a signature here means changing it there too.
 */
public abstract class Moca {

    /**
     * Builds the instance only when none exists yet, so the arguments matter on the first call
     * alone. A later call with another username or accessToken still returns the object built the
     * first time, and its context is not replaced by this path.
     */
    public static Moca create(Context context, String username, String accessToken) {

            // The null check is the only guard. Nothing in this class resets singleton, so once it
            // is set it stays for as long as the class is loaded.
            if (singleton == null) singleton = new MocaImpl(context, username, accessToken);
            return singleton;

    }

    /**
     * Returns whatever create stored. This is null until create has run at least once, so code
     * that may run first must check for null or call create instead.
     */
    public static Moca
    instance() {
        return singleton;
    }

    /**
     * This is the only member here that accepts a Context after construction, since create ignores
     * its context once the instance exists.
     */
    public abstract void updateContext(Context context);
    public abstract void updatePermissions();
    /**
     * Takes the OnMocaListener, which create does not. It is an instance method, so create must
     * already have run for a caller to reach it.
     */
    public abstract MOCA_STATUS_CODE initialize(OnMocaListener listener);
    public abstract MOCA_STATUS_CODE register(boolean use_tls, String username, String displayName, String password);
    public abstract MOCA_STATUS_CODE unregister(int which_activity_sent_this_action);
    public abstract MOCA_STATUS_CODE switchUser(String login_name);

    public abstract MOCA_STATUS_CODE setConnectionType(String connectionType);

    public abstract MOCA_STATUS_CODE deactivate();

    /**
     * Unlike most operations, this returns a MOCA_STATE value rather than a MOCA_STATUS_CODE.
     */
    public abstract MOCA_STATE getMocaState();

    // Register Related
    public abstract MOCA_STATUS_CODE setDeviceToken(String deviceToken);
    public abstract MOCA_STATUS_CODE changePassword(String oldPassword, String newPassword);
    public abstract MOCA_STATUS_CODE forgetPassword(String loginName, String username);
    public abstract MOCA_STATUS_CODE setProfileInfo(MOCA_USER_PRESENCE presence, String presence_message);
    public abstract MOCA_STATUS_CODE setProfileDisplayName(String displayName);
    public abstract MOCA_STATUS_CODE setProfilePicture(String profilePicturePath);
    /**
     * pRequestHandle is a StringBuffer, a mutable type, so the implementation can write a value
     * into the caller's buffer. A String argument could not carry anything back.
     */
    public abstract MOCA_STATUS_CODE checkUsers(List<String> listContacts, StringBuffer pRequestHandle);
    public abstract MOCA_STATUS_CODE addContactToGroup(String groupName, String loginName, String firstName, String lastName, String displayName);
    public abstract MOCA_STATUS_CODE addPersonalContact(MocaSettings.PersonalContact _contact);
    public abstract MOCA_STATUS_CODE updateContact(String loginName, String firstName, String lastName, String displayName, String ringtone);
    public abstract MOCA_STATUS_CODE setLocation(String latitude, String longitude);
    public abstract MOCA_STATUS_CODE publishLocation(String latitude, String longitude);

    public abstract String getProfilePicture(boolean getThumbnail);
    public abstract MOCA_STATUS_CODE removeProfilePicture();
    public abstract MOCA_STATUS_CODE deleteDeviceToken();

    // Groups Related
    public abstract MOCA_STATUS_CODE createGroup(String groupName);
    public abstract MOCA_STATUS_CODE createGroup(String groupName, List<String> contacts);
    public abstract MOCA_STATUS_CODE renameGroup(String loginName, String displayName);
    public abstract MOCA_STATUS_CODE deleteGroup(String groupName);
    public abstract MOCA_STATUS_CODE removeGroup(String groupName);
    public abstract MOCA_STATUS_CODE deleteContactFromGroup(String groupName, String loginName);
    public abstract MOCA_STATUS_CODE changeGroupRole(String groupName, String loginName, MOCA_GROUP_ROLE role);
    public abstract MOCA_STATUS_CODE setGroupPicture(String groupName, String picturPath);
    public abstract MOCA_STATUS_CODE removeGroupPicture(String groupName);
    public abstract MOCA_STATUS_CODE muteGroup(String groupName, boolean muteState);
    public abstract MOCA_STATUS_CODE setGroupEnable(String groupName, boolean enable);
    public abstract MOCA_STATUS_CODE setMyStatusMute(String myStatusId, boolean mute);
    public abstract MOCA_STATUS_CODE updateLikesForMyStatus(String myStatusId, boolean isLiked);
    public abstract MOCA_STATUS_CODE getLikeDislikeMessages(String myStatusId);
    public abstract MOCA_STATUS_CODE deleteMyStatus(String myStatusId);
    public abstract MOCA_STATUS_CODE updateViewCountForMyStatus(String myStatusId);
    public abstract MOCA_STATUS_CODE exitFromGroup(String groupName);
    public abstract MOCA_STATUS_CODE removeStarMessage(String starMsgId);
    /**
     * isNextFetch is a plain flag here, and msgId gives the message position the fetch is made
     * relative to.
     */
    public abstract MOCA_STATUS_CODE groupHistory(String groupName, String msgId, boolean isNextFetch);

    public abstract String getGroupPicture(String groupName, boolean getThumbnail);

    public abstract MOCA_STATUS_CODE getContactsLocation();

    // Contacts Related
    public abstract MOCA_STATUS_CODE blockContact(String contactName);
    public abstract MOCA_STATUS_CODE muteContact(String contactName, boolean muteState);

    /**
     * Returns a List directly instead of a status code, so the result is available to the caller
     * as soon as the call returns.
     */
    public abstract List<MOCA_CONTACT> getBlockedContacts();
    public abstract List<MOCA_GROUP_CONTACT> getContactsByGroupId(String groupName);

    // Contacts Related
    public abstract MOCA_STATUS_CODE unblockContact(String contactName);
    public abstract MOCA_STATUS_CODE deleteContact(String contactName);
    public abstract MOCA_STATUS_CODE getPersonalContacts();

    public abstract String getContactPicture(String contactName, boolean getThumbnail);

    // Call Related
    public abstract int getUnreadImCount(boolean isGroup, String groupChatId);

    public abstract boolean hasUnreadImCount(boolean isGroup, String groupChatId);

    /**
     * callStart and callPreRequest take requestHandle as a StringBuffer that the callee can fill.
     * The call actions that follow take the handle as an immutable String.
     */
    public abstract MOCA_STATUS_CODE callStart(String phoneNumber, StringBuffer requestHandle, boolean useLoudSpeaker, String callData);
    public abstract MOCA_STATUS_CODE callPreRequest(String contactName, StringBuffer requestHandle, boolean useLoudSpeaker, String callData);
    /**
     * From here through callRemoveVideo, the call is identified only by the String requestHandle.
     */
    public abstract MOCA_STATUS_CODE callAccept(String requestHandle);

    public abstract MOCA_STATUS_CODE callReject(String requestHandle);
    public abstract MOCA_STATUS_CODE callEnd(String requestHandle);
    public abstract MOCA_STATUS_CODE callUnhold(String requestHandle);

    public abstract MOCA_STATUS_CODE callHold(String requestHandle);
    public abstract MOCA_STATUS_CODE callUnmute(String requestHandle);
    public abstract MOCA_STATUS_CODE callMute(String requestHandle);

    /**
     * Sends a single char per call, so a sequence of tones needs one call per digit.
     */
    public abstract MOCA_STATUS_CODE sendDTMF(String requestHandle, char code);
    public abstract MOCA_STATUS_CODE callTransfer(String contactName, String requestHandle);
    public abstract MOCA_STATUS_CODE callAddVideo(String requestHandle);

    public abstract MOCA_STATUS_CODE callRemoveVideo(String requestHandle);
    /**
     * Like callStart, this receives a writable StringBuffer. The conference methods after it take
     * the handle as a String.
     */
    public abstract MOCA_STATUS_CODE conferenceStart(List<String> listContacts, StringBuffer requestHandle);
    public abstract MOCA_STATUS_CODE conferenceEnd(String requestHandle);

    public abstract MOCA_STATUS_CODE conferenceJoin(String requestHandle, String pin);
    public abstract MOCA_STATUS_CODE conferenceLeave(String requestHandle);
    public abstract MOCA_STATUS_CODE conferenceHold(String requestHandle);

    public abstract MOCA_STATUS_CODE conferenceUnHold(String requestHandle);
    /**
     * There are two add methods: this one takes contact ids, while the next takes plain phone
     * numbers in listPhoneNumbers.
     */
    public abstract MOCA_STATUS_CODE conferenceAddParticipants(String requestHandle, List<String> listContacts);
    public abstract MOCA_STATUS_CODE conferenceAddExternalParticipants(String requestHandle, List<String> listPhoneNumbers);

    public abstract MOCA_STATUS_CODE conferenceRemoveParticipants(String requestHandle, List<String> listContacts);
    public abstract MOCA_STATUS_CODE conferenceReject(String requestHandle);
    public abstract MOCA_STATUS_CODE conferenceChangeRole(String requestHandle, String contactId, boolean isModerator);

    public abstract MOCA_STATUS_CODE conferenceMuteParticipant(String requestHandle, String contactId);
    public abstract MOCA_STATUS_CODE conferenceUnmuteParticipant(String requestHandle, String contactId);
    public abstract MOCA_STATUS_CODE conferenceMuteAll(String requestHandle);
    public abstract MOCA_STATUS_CODE conferenceUnmuteAll(String requestHandle);
    public abstract MOCA_STATUS_CODE conferenceSelfMute(String requestHandle);
    public abstract MOCA_STATUS_CODE conferenceSelfUnmute(String requestHandle);
    public abstract MOCA_STATUS_CODE conferencePauseVideo(String requestHandle);
    public abstract MOCA_STATUS_CODE conferenceResumeVideo(String requestHandle);
    public abstract MOCA_STATUS_CODE conferenceDropVideo(String requestHandle);
    public abstract MOCA_STATUS_CODE conferenceAddVideo(String requestHandle, String phoneId);
    public abstract MOCA_STATUS_CODE conferenceSpotlight(String requestHandle, String phoneId);
    public abstract MOCA_STATUS_CODE conferenceVideoLayoutChange(String requestHandle, String newVideoLayout);
    public abstract MOCA_STATUS_CODE conferenceVideoTransitionChange(String requestHandle, String jsonVideoList, String newVideoLayout);
    public abstract MOCA_STATUS_CODE conferenceLectureMode(String requestHandle, boolean isOn);
    public abstract MOCA_STATUS_CODE getMeetings();
    public abstract MOCA_STATUS_CODE conferenceSharingJoin(String requestHandle);
    public abstract MOCA_STATUS_CODE conferenceSharingLeave(String requestHandle);
    public abstract MOCA_STATUS_CODE conferencePrivateAudio(String requestHandle, String phoneId, String audioType, String participantId);
    /**
     * Takes two handles: requestHandle as a String and pRequestHandle as a writable StringBuffer.
     */
    public abstract MOCA_STATUS_CODE sendConferencePrivateIm(String requestHandle, String phoneId, String message, String chatType, StringBuffer pRequestHandle);
    public abstract MOCA_STATUS_CODE notifyPresenterToAll(String conferenceId, String presenterName);
    public abstract MOCA_STATUS_CODE notifyScheduledMeetingJoined(String meetinId, String meetinProtocol);
    /**
     * The final modifier on a parameter of an abstract method is not part of its signature in
     * Java, so it places no rule on implementations.
     */
    public abstract MOCA_STATUS_CODE updateMeeting(String meetinId, final MOCA_SCHEDULE_MEETING meeting);
    public abstract MOCA_STATUS_CODE getMeetingInfo(String meetinId);
    public abstract MOCA_STATUS_CODE getRecordings();
    public abstract MOCA_STATUS_CODE updateRecording(String recordingtype, String recordingStatus, String recordingId, String recordingurl);
    public abstract MOCA_STATUS_CODE private_setCallRoute(String routeforcall);
    /**
     * Returns void, so unlike most setters here it reports no status code.
     */
    public    abstract void setGatewayStaging(boolean staging);

    public abstract MOCA_STATUS_CODE presentationJoin(String requestHandle);
    public abstract MOCA_STATUS_CODE presentationLeave(String requestHandle);
    public abstract MOCA_STATUS_CODE presentationEnd(String requestHandle);

    public abstract MOCA_STATUS_CODE sendUiFeatureMsg(String key, String value, String phoneId);
    public abstract MOCA_STATUS_CODE sendP2pRecordingAction(String action, String requestHandle, String jsonDict);

    public abstract MOCA_STATUS_CODE requestGrantControl(String phoneId, String requestHandle);
    public abstract MOCA_STATUS_CODE acceptGrantControl(String phoneId, String requestHandle);
    public abstract MOCA_STATUS_CODE rejectGrantControl(String phoneId, String requestHandle);
    public abstract MOCA_STATUS_CODE requestRevokeControl(String phoneId, String requestHandle);
    public abstract MOCA_STATUS_CODE acceptRevokeControl(String phoneId, String requestHandle);
    public abstract MOCA_STATUS_CODE rejectRevokeControl(String phoneId, String requestHandle);

    public abstract MOCA_STATUS_CODE flipCamera(String requestHandle);
    public abstract MOCA_STATUS_CODE switchDevice(String requestHandle, String tag);
    /**
     * zoomingPercentage is a float and is passed through as given. No range is enforced in this
     * class.
     */
    public abstract MOCA_STATUS_CODE feccZoomInOut(String requestHandle, float zoomingPercentage);
    public abstract MOCA_STATUS_CODE feccReset(String requestHandle, boolean isFeccAllowed);
    public abstract MOCA_STATUS_CODE setLocalRemoteZoomScale(String requestHandle, float remoteZoomFactor);

    public abstract MOCA_STATUS_CODE setNetworkPreference(boolean useWifiOnly);

    public abstract MOCA_STATUS_CODE setScreenShareListener(String requestHandle, OnMocaScreenShareListener listener);

    public abstract MOCA_STATUS_CODE requestMessageCount(String beginTime, String endTime, String contactId);

    public abstract MOCA_STATUS_CODE requestMessageUsers(String contactId, String searchTerm);

    /**
     * Returns void, and the int volume is not checked against any range in this class.
     */
    public abstract void setAudioVolume(int volume);

    public abstract MOCA_STATUS_CODE setVideoListener(String requestHandle, OnMocaVideoListener listener);

    public abstract MOCA_STATUS_CODE setVideoQuality(String videoQuality);

    public abstract MOCA_STATUS_CODE setSpeakerphoneOn(boolean useSpeakerPhone);

    public abstract MOCA_STATUS_CODE updateMyStatus(MocaSettings.MOCA_MYSTATUS_TYPE status_type, String status, String picture, StringBuffer requestHandle);

    public abstract MOCA_STATUS_CODE sendIMTypingStatus(String contactNo, boolean typingStatus);
    public abstract MOCA_STATUS_CODE sendGroupIMTypingStatus(String groupId, boolean typingStatus);

    /**
     * startTime and endTime are long values, the same type used by requestPaginationDataByDate.
     */
    public abstract MOCA_STATUS_CODE fetchIms(long startTime, long endTime);

    public abstract MOCA_STATUS_CODE setReadReceipts(boolean enable);

    public abstract MOCA_STATUS_CODE setChatAndMediaRetry(boolean retryEnabled);

    public abstract MOCA_STATUS_CODE setStarMessage(String imId);

    /**
     * requestHandle is a StringBuffer here as well, so the caller supplies a buffer that the
     * callee can write into.
     */
    public abstract MOCA_STATUS_CODE sendIM(String contactId, String plainText, String jsonKeyValue, StringBuffer requestHandle);

    public abstract MOCA_STATUS_CODE sendFileToContact(String contactId, String pictureUrl, String jsonKeyValue, String message, StringBuffer requestHandle);

    public abstract MOCA_STATUS_CODE sendDocumentToContact(String contactId, String pictureUrl, String filePath, String jsonKeyValue, StringBuffer requestHandle);

    public abstract MOCA_STATUS_CODE sendFileToGroup(String groupId, String pictureUrl, String jsonKeyValue, String message, StringBuffer requestHandle);

    public abstract MOCA_STATUS_CODE sendDocumentToGroup(String groupId, String pictureUrl, String filePath, String jsonKeyValue, StringBuffer requestHandle);

    public abstract MOCA_STATUS_CODE resendFile(String messageId, StringBuffer requestHandle);

    /**
     * Overloaded by the next method, which adds a fileIndex to select one file within the message.
     */
    public abstract MOCA_STATUS_CODE downloadFile(String messageId);

    public abstract MOCA_STATUS_CODE downloadFile(String messageId, int fileIndex);

    public abstract MOCA_STATUS_CODE downloadThumbnail(String messageId);

    public abstract MOCA_STATUS_CODE sendGroupIM(String groupId, String plainText, String jsonKeyValue, StringBuffer requestHandle);

    public abstract MOCA_STATUS_CODE recallIM(String messageId, String plainText, String jsonKeyValue);

    public abstract MOCA_STATUS_CODE editIM(String messageId, String plainText, String jsonKeyValue);

    public abstract MOCA_STATUS_CODE editGroupIM(String messageId, String messageText, String groupTextMessageId);

    public abstract MOCA_STATUS_CODE reviewIM(String messageId, String review);

    public abstract MOCA_STATUS_CODE makeIMAsLike(String messageId, String contactId, boolean isLiked);

    public abstract MOCA_STATUS_CODE markIMAsRead(boolean isGroup, String chatId, String imId);

    /**
     * Three overloads of markIMsAsRead share this name: one takes a contact id, and the other
     * takes a group flag, a chat id and a list of contact numbers.
     */
    public abstract MOCA_STATUS_CODE markIMsAsRead(String contactId);

    public abstract MOCA_STATUS_CODE markIMsAsRead(boolean isGroup, String chatId, List<String> AListOfContactNo);

    public abstract MOCA_STATUS_CODE markGroupIMAsRead(boolean isGroup, String chatId, String imId);

    /**
     * Same overload pattern as markIMsAsRead above, under the group-prefixed name.
     */
    public abstract MOCA_STATUS_CODE markGroupIMsAsRead(String contactId);

    public abstract MOCA_STATUS_CODE markGroupIMsAsRead(boolean isGroup, String chatId, List<String> AListOfContactNo);

    public abstract MOCA_STATUS_CODE resendIm(String conversationId, StringBuffer requestHandleId);

    public abstract MOCA_STATUS_CODE deleteMessageByContactNo(String contactNo, boolean deleteAllMedia);

    public abstract MOCA_STATUS_CODE deleteMessageByImId(String imId);

    public abstract MOCA_STATUS_CODE deleteMessageByGroupId(String groupId, boolean deleteAllMedia);

    /**
     * sessionId is a StringBuffer, the same writable pattern as the call handles. The later
     * whiteboard methods take the session id as a String.
     */
    public abstract MOCA_STATUS_CODE startWb(String contactId, StringBuffer sessionId);

    public abstract MOCA_STATUS_CODE startGroupWb(String groupId, StringBuffer sessionId);

    public abstract void setNativeWBCanvas(boolean nativeWBCanvas);

    public abstract MOCA_STATUS_CODE sendWbIM(String sessionId, String message, StringBuffer imSessionId);

    public abstract MOCA_STATUS_CODE moveToSlide(String sessionId, int slideValue);

    public abstract MOCA_STATUS_CODE endWb(String pSessionId);

    public abstract MOCA_STATUS_CODE synchronizeContacts(boolean jobSchedulerCall);

    public abstract MOCA_STATUS_CODE synchronizeAll(boolean jobSchedulerCall);

    public abstract MOCA_STATUS_CODE pause(String phoneNumber);

    public abstract MOCA_STATUS_CODE resume(String phoneNumber);

    public abstract MOCA_STATUS_CODE cancelFile(String messageId);

    /**
     * Because it takes a String parameter, this overloads rather than overrides Object.finalize(),
     * so the garbage collector never calls it.
     */
    public abstract MOCA_STATUS_CODE finalize(String phoneNumber);

    /**
     * startOffset and fetchSize are int values. The caller chooses the page window, and no bounds
     * are checked in this class.
     */
    public abstract MOCA_STATUS_CODE requestPaginationData(String paginationType, int startOffset, int fetchSize, String searchTerm, String extraSearchTerm);

    /**
     * The parameter order differs from requestPaginationData: extraSearchTerm comes before
     * searchTerm here, so arguments must be passed in this order.
     */
    public abstract MOCA_STATUS_CODE requestPaginationDataByDate(String paginationType, long startTime, long endTime, String extraSearchTerm, String searchTerm);

    public abstract MOCA_STATUS_CODE requestPaginationDataById(String paginationType, String contactId, int messageId, String task, String extraTerm);

    /**
     * startTime and endTime are int here, while fetchIms and requestPaginationDataByDate take long
     * times.
     */
    public abstract MOCA_STATUS_CODE searchPaginationData(String contactId, int startTime, int endTime, String searchTerm, String paginationType, String readUnread);

    public abstract MOCA_STATUS_CODE cancelPaginationRequest(String contactId);

    // Voicemail
    public abstract MOCA_STATUS_CODE getVisualVoicemails();
    public abstract MOCA_STATUS_CODE updateCallForward(String phoneNumber, String callForward, Map<String, String> frwNumbers);

    public abstract MOCA_STATUS_CODE setVoicemailGreeting(boolean voicemailGreeting, String fileName);
    public abstract MOCA_STATUS_CODE setVoicemailRead(String voicemailId, boolean isRead);
    public abstract MOCA_STATUS_CODE deleteVoicemail(String voicemailId);
    public abstract MOCA_STATUS_CODE playVoicemail(String voicemailId);
    public abstract MOCA_STATUS_CODE getCallLogs();
    public abstract MOCA_STATUS_CODE setVoicemailDepositEnabled(boolean enable);

    public abstract MOCA_STATUS_CODE getSpecialDialPlans();
    public abstract MOCA_STATUS_CODE getContactClientInfo(String contactId);
    public abstract MOCA_STATUS_CODE setUiReady();

    public abstract String getDatabaseVersion();

    public abstract MocaSettings.MOCA_NOTIFICATIONS getNotifications();

    public abstract MocaSettings.MOCA_NOTIFICATIONS getNotificationsByGroupId(String groupId);

    public abstract MocaSettings.MOCA_NOTIFICATIONS getNotificationsByContactNo(String contactNo);

    public abstract MocaSettings.MOCA_NOTIFICATIONS updateNotifications(MocaSettings.MOCA_NOTIFICATIONS notifications);

    public abstract void updateBroadcastReceiver(Intent intent);

    public abstract void setLogEnabled(boolean useTimeStamp);

    public abstract String getVersion(boolean detailed);

    public abstract MOCA_STATUS_CODE uccSetWBInterface(String sessionId, WebRTCWBListener wbListener);

    public abstract MOCA_STATUS_CODE uccSetMeetingWBInterface(final String meetingId, WebRTCWBListener gwbListener);

    public abstract MOCA_STATUS_CODE uccSetupWBSession(String contactNo, StringBuffer requestHandle, String callType);

    public abstract MOCA_STATUS_CODE uccAcceptWBSession(String contactNo, String requestHandle);

    public abstract MOCA_STATUS_CODE uccRejectWBSession(String contactNo, String requestHandle);

    public abstract MOCA_STATUS_CODE uccEndWBSession(String contactNo);

    public abstract MOCA_STATUS_CODE uccMeetingJoinWB(String meetingId);

    public abstract MOCA_STATUS_CODE uccMeetingLeaveWB(String meetingId);

    public abstract MOCA_STATUS_CODE updatePrivacy(MocaSettings.MOCA_PRIVACY privacy);

    public abstract MOCA_STATUS_CODE updateMyStatusPrivacy(MocaSettings.MOCA_PRIVACY_TYPE privacyType, List<String> contactIds);

    public abstract MOCA_STATUS_CODE getProfileDetails();

    public abstract MOCA_STATUS_CODE setBackgroundMode(boolean isInBackground);

    public abstract MOCA_STATUS_CODE joinMeetingNirvana(String loginUserName, String meetingUrl, String callId);

    public abstract MOCA_STATUS_CODE joinScheduledMeeting(String requestId, String jsonData, String callData, boolean audioOnly, boolean useLoudSpeaker);

    public abstract MOCA_STATUS_CODE loginNirvana(final String accessToken, final String loginName, final String userData);

    public abstract MOCA_STATUS_CODE conferenceInviteNirvanaParticipants(MOCA_SCHEDULE_MEETING meetingData);

    /**
     * Returns a Map of parameters built from urlParams, rather than a status code.
     */
    public abstract Map<String, String> getSecureParams(String urlParams);

    public abstract String getProfileDisplayName();

    /**
     * Returns a boolean instead of a status code. The final on pushNotificationsList places no
     * rule on implementations.
     */
    public abstract boolean handleFcmMessages(Intent intent, final List<MOCA_FCM_INFO> pushNotificationsList, boolean fromBackgroundThread);

    public abstract String decompressText(String str, String key, String iv);

    public abstract boolean isSubscribed(MocaSettings.MOCA_FEATURE feature);

    public abstract boolean isSpeakerphoneOn();

    /**
     * sharingSessionId is a writable StringBuffer, while screenShareEnd takes only the String
     * screenShareSessionId.
     */
    public abstract MOCA_STATUS_CODE screenShareStart(String screenShareSessionId, StringBuffer sharingSessionId, String type);

    public abstract MOCA_STATUS_CODE screenShareEnd(String screenShareSessionId);

    public abstract void setClientVersion(int clientVersion, String clientDate);

    public abstract MOCA_STATUS_CODE private_setFtWithMsg(boolean enabled);

    /**
     * count and participantIds are separate arguments, so nothing in this class ties count to the
     * list size.
     */
    public abstract MOCA_STATUS_CODE breakoutCreate(String activeSessionId, StringBuffer requestHandle, String title, int count, List<String> participantIds);

    public abstract MOCA_STATUS_CODE breakoutEnd(String activeSessionId, String sessionId);

    public abstract MOCA_STATUS_CODE breakoutMoveTo(String activeSessionId, String sessionId, final List<String> participantIds);

    public abstract MOCA_STATUS_CODE breakoutMoveFrom(String activeSessionId, String sessionId, final List<String> participantIds);

    public abstract MOCA_STATUS_CODE breakoutLeave(String activeSessionId, String sessionId);

    /**
     * Each of the three breakout message methods takes a writable StringBuffer requestHandle.
     */
    public abstract MOCA_STATUS_CODE breakoutImToAll(String activeSessionId, String sessionId, String message, StringBuffer requestHandle);

    public abstract MOCA_STATUS_CODE breakoutImToParty(String activeSessionId, String sessionId, String partyId, String partyText, StringBuffer requestHandle);

    public abstract MOCA_STATUS_CODE breakoutImToOwner(String activeSessionId, String sessionId, String ownerId, String ownerText, StringBuffer requestHandle);

    /**
     * This method is concrete, so every subclass gets it unless it overrides it. It only forwards
     * the static DeviceInfo result, so it needs neither create's arguments nor initialize.
     */
    public long getClockSpeedInKHz() {
        return DeviceInfo.getCpuClockSpeed();
    }

    /**
     * Returns DeviceInfo.getRamSize() unchanged, with no unit conversion here.
     */
    public long getRamInKHz() {
        return DeviceInfo.getRamSize();
    }

    /**
     * Returns the size as a long directly rather than a status code.
     */
    public abstract long getDatabaseSize();

    public abstract void private_setUiFirstModel(boolean isEnabled);

    public abstract MOCA_STATUS_CODE private_setHttpProgressNotify(int threshold, int minResponseTime);

    public abstract MOCA_STATUS_CODE private_setEarlyMediaAction(String earlyMediaStatus);

    public abstract MOCA_STATUS_CODE private_setPstnDtlsRetransmit(boolean isOnPstn);

    public abstract void setPagination(boolean active);

    /**
     * The static field is shared by every caller in the process. Only create assigns it, and
     * instance only reads it.
     */
    private static Moca singleton;
}
