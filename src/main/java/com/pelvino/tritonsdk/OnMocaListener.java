package com.pelvino.tritonsdk;

import java.util.List;

/**
 * The <em>OnMocaListener</em> interface should be implemented in classes 
 * that wish to be notified of events occurring during MOCA operation.
 */
public interface OnMocaListener 
{
    /**
     * This method is called to provide updates regarding the SDK's registration
     * state.
     */
    public void onSDKConnected(boolean sdkConnected, List<MOCA_LOGIN_USER> loggedInUsers);
    
    /**
     * This method is called to provide updates on the user's presence.
     */
    public void onProfileInfoChanged(String statusReason, MOCA_USER_PRESENCE presence,
            String displayName);
    
    /**
     * This method is called to provide notifications regarding available
     * network connectivity.
     */
    public void onNetworkStatus(boolean networkAvailable, String error);
    
    /**
     * This method is called with information about a contact.
     */
    public void onContact(MOCA_CONTACT contact, String error);
    
    /**
     * This method is called with the list of group contacts.
     */
    public void onGroupContactList(List<MOCA_GROUP_CONTACT> groupContacts);

    /**
     * This method is called to provide notifications regarding changes in the 
     * status of endpoints in the user's contact list.
     */
    public void onReceivedUserStatus(String statusIdentifier, String errorIdentifier);
    
    /**
     * This method is called to provide notifications regarding received
     * incoming calls.
     */
    public void onReceivedCallRequest(String callId, String displayNameOfCallingParty,
            boolean isVideoOfferIncluded, String contactIdentifier, String errorIdentifier);

    /**
     * This method is called to provide notifications regarding received
     * incoming push calls.
     */
    public void onReceivedPushCallRequest(String dialog, String number,
            boolean isVideoOfferIncluded, String contactIdentifier, String errorIdentifier);

    /**
     * This method is called to provide notifications regarding received
     * incoming transfer calls.
     */
    public void onReceivedCallTransfer(String callId, String displayNameOfCallingParty,
            boolean isVideoOfferIncluded, String referredBy, String contactIdentifier,
            String errorIdentifier);

    /**
     * This method is called to provide notifications regarding received
     * incoming conferences.
     */
    public void onReceivedConferenceRequest(String roomId, String displayNameOfCallingParty,
            String extraInformation);

    /**
     * This method is called to provide notifications regarding received
     * incoming push conference.
     */
    public void onReceivedPushConferenceRequest(String roomId, String displayNameOfCallingParty,
            boolean isFirstParty);

    /**
     * This method is called to indicate that an originated call is being
     * retried.
     */
    public void onReceivedCallRetrying(String callId, String retryCallId);
    
    /**
     * This method is called to provide notification that a call request
     * sent for the original call has been accepted.
     */
    public void onReceivedCallAccepted(String callId);
    
    /**
     * This method is called when a call operation has failed.
     */
    public void onReceivedCallFailed(String callId, String reason);
    
    /**
     * This method is called when the call is connected to the remote party.
     */
    public void onReceivedCallConnected(String callId, boolean connected);
    
    /**
     * Called when a pre-call connection changes, with a numeric status.
     */
    public void onReceivedPreCallConnected(String callId, boolean connected, int status);
    
    /**
     * This method is called to provide notifications when a remote or local
     * hold request is sent.
     */
    public void onReceivedHold(String callId, String holdId, boolean toggle);
    
    /**
     * This method is called to provide notifications when a remote hold
     * request is sent.
     */
    public void onReceivedRemoteHold(String callId, String holdId, boolean toggle);
    
    /**
     * This method is called to provide notifications when a remote mute
     * request is sent from the call host.
     */
    public void onReceivedRemoteMute(String callId, String muteId, boolean toggle);
    
    /**
     * Called when the remote party resumes the call.
     */
    public void onReceivedRemoteResume(String callId);
    
    /**
     * Called when the remote party pauses the call.
     */
    public void onReceivedRemotePause(String callId);
    
    /**
     * This method is called to provide notifications regarding received
     * conference end messages from the conference host(s).
     */
    public void onReceivedConferenceEnded(String groupId, String endReason);
    
    /**
     * This method is called to provide notifications regarding received
     * conference reject messages from the conference host(s).
     */
    public void onReceivedConferenceReject(String groupId);
    
    /**
     * This method is called when a call has been rejected.
     */
    public void onReceivedCallReject(String callId);
    
    /**
     * This method is called when a call has been terminated.
     */
    public void onReceivedCallTerminated(String callId);
    
    /**
     * This method is called when a call is in the process of being
     * transferred.
     */
    public void onReceivedCallTransferring(String callId);
    
    /**
     * This method is called to provide notification that the receiver party
     * has requested for additional video (i.e. voice only call initially) to
     * be added to the call.
     */
    public void onReceivedAddVideo(String callId);
    
    /**
     * This method is called when a call has ended.
     */
    public void onReceivedCallEnd(String callId, String reason);
    
    /**
     * This method is called when video has been added to the call.
     */
    public void onReceivedCallVideoAdded(String callId);
    
    /**
     * This method is called when video has been dropped from the call.
     */
    public void onReceivedCallVideoDropped(String callId);
    
    /**
     * This method is called when FECC has been reset.
     */
    public void onReceivedFeccReset(String callId, boolean reset);
    
    /**
     * This method is called when a FECC zoom is received.
     */
    public void onReceivedFeccZoom(String callId, float zoom);
    
    /**
     * This method is called to provide notifications about the latest client
     * version available. 
     */
    public void onLatestClientInfo(String versionNumber, String lastUpdated,
            String changeLog, String changeLogHighlights, String updateInfo);
    
    /**
     * This method is called to provide updates with regard to the call 
     * forward settings of the connected endpoint.
     */
    public void onReceivedCallForwardSetting(boolean isVoicemailEnabled, String phoneNumber, 
            String voicemailPath, String displayNumber);
    
    /**
     * This method is called when java receives an SDK log upload success/failure message
     */
    public void onSdkComplete(String sdkLogUpload, String responseMessage);
    
    /**
     * This method is called with information regarding an incoming instant
     * message.
     */
    public void onReceivedIM(String sendId, String callId, MOCA_IM msg);
    
    /**
     * This method is called with information regarding an incoming WB
     * instant message.
     */
    public void onReceivedWBIM(String sendId, String wbId, String callId, MOCA_IM msg);
    
    /**
     * This method is called to provide notification regarding an incoming 
     * private instant message from a conference.
     */
    public void onReceivedPrivateIM(String sendId, String callId, MOCA_IM msg);
    
    /**
     * This method is called to provide notification that the user has started
     * or stopped typing an instant message.
     */
    public void onReceiveIMTypingStatus(boolean isTyping, String userId);
    
    /**
     * This method is called to provide notification that a group member has
     * started or stopped typing an instant message.
     */
    public void onReceiveIMGroupTypingStatus(boolean isTyping, String groupId, String userId);
    
    /**
     * This method is called with information regarding an incoming instant
     * message with extra information for Group IM
     */
    public void onReceivedGroupIM(String groupId, String senderId, MOCA_IM im);
    
    /**
     * This method is called to provide notification as to whether or not a 
     * message has been read.
     */
    public void onReceivedIMRead(String callId, String messageId, boolean read);
    
    /**
     * This method is called to provide notification as to whether or not an
     * array of messages has been read.
     */
    public void onReceivedIMsRead(String callId, List<String> messageIds, boolean read);
    
    /**
     * This method is called to provide notification as to whether or not a 
     * media item has been read.
     */
    public void onReceivedMediaRead(String callId, String fileId, boolean read);
    
    /**
     * This method is called when a message has been sent.
     */
    public void onSentIM(String message, String callId, String err);
    
    /**
     * This method is called to provide notification regarding an incoming 
     * instant message for a group.
     */
    public void onReceivedGroupWBIM(String groupId, String wbId, String ticket, MOCA_IM msg);
    
    /**
     * This method is called when initialization has completed.
     */
    public void onInitialized(MOCA_STATUS_CODE status, MOCA_LOGIN_USER user);
    
    /**
     * This method is called once initialization was successful before logging in the user.
     */
    public void onInitializePreparing(MOCA_LOGIN_USER loginUser);
    
    /**
     * This method is called when the notification setting of a contact has changed.
     */
    public void onContactMuted(boolean isMuted, String userId, MocaSettings.MOCA_NOTIFICATIONS value);
    
    /**
     * This method is called when the notification setting of a group has changed.
     */
    public void onGroupMuted(boolean isMuted, String groupId, MocaSettings.MOCA_NOTIFICATIONS value);
    
    /**
     * This method is called when the local user has been logged in.
     */
    public void onUserLoggedIn(MOCA_LOGIN_USER user);
    
    /**
     * This method is called to provide notification regarding log in status.
     */
    public void onLoginStatus(String message, MOCA_LOGIN_USER loginUserInfo, int status, String loginStatusEx);
    
    /**
     * This method is called when the user has been unregistered.
     */
    public void onUserUnregistered(boolean cJMmocaUnInit, String userId);
    
    /**
     * This method is called to provide notification regarding a status change 
     * of a group chat.
     */
    public void onChangeGroupStatus(String groupId, String errorEx, String result);
    
    /**
     * This method is called to provide notification regarding the creation 
     * of a group chat.
     */
    public void onCreatedGroup(boolean startedGroupChat, String groupId, String messageEx);
    
    /**
     * This method is called to provide notification regarding the renaming 
     * of a group chat.
     */
    public void onRenamedGroup(boolean isRenamed, String groupId, String groupIdEx);
    
    /**
     * This method is called to provide notification that a group chat
     * has been deleted.
     */
    public void onDeletedGroup(boolean isDeleted, String groupId, String errorEx, boolean groupChatDeleted);
    
    /**
     * This method is called on receipt of incoming group history (chat). As
     * this list could potentially become quite large, it is only sent as
     * string data. Developers should parse the incoming string in order
     * to retrieve chat history details.
     */
    public void onReceivedGroupHistory(String groupId, String error, String groupHistory);
    
    /**
     * This method is called to provide notification regarding the addition 
     * of an endpoint to a group chat.
     */
    public void onContactAddedToGroup(boolean contactAdded, String messageEx, String groupId, String subjectEx);
    
    /**
     * This method is called to provide notification that the local user has 
     * exited a group chat.
     */
    public void onExitedFromGroup(boolean isExited, String groupId, String messageEx);
    
    /**
     * Called with the result of deleting the contact identified by contactUri.
     */
    public void onContactDeleted( boolean isContactDeleted, String contactUri);
    /**
     * Called when a media item in a group is read. The ticket and ID identify the item.
     */
    public void onReceivedGroupMediaRead(String groupId, String ticket, String ID, boolean isRead);
    
    /**
     * This method is called to provide notification regarding group instant
     * message delivery receipts.
     */
    public void onSentGroupIM(String sendMsg, String ticket, String messageID);
    
    
    /**
     * This method is called to provide notification as to whether or not a 
     * group message has been read.
     */
    public void onReceivedGroupIMRead(String groupId, String exception, String uniqueMsgTicket, boolean isRead);
    
    /**
     * This method is called with the result of starring a group IM.
     */
    public void onStarGroupIM(boolean isStar, String result, String exception, String groupID);

    /**
     * Called when a group message has been edited. It carries the edited message.
     */
    public void onReceivedGroupEditIM(String exception, String uniqueMsgTicket, MOCA_IM msg);
    /**
     * Called when a group message has been deleted.
     */
    public void onReceivedGroupDeleteIM(boolean isDelete, String groupID, String uniqueMsgTicket);
    /**
     * Called when several group messages have been read in one notification.
     */
    public void onReceivedGroupIMsRead(String groupId, List<String> messageIds, boolean read);

    /**
     * Called with the result of a REST log operation.
     */
    public void onRestStatus(boolean restLog, String message);

    /**
     * Called with the result of a password change.
     */
    public void onChangePassword(boolean isChange);
    
    /**
     * Called when a one-to-one message has been edited.
     */
    public void onReceivedEditIM(String ID, String uniqueMsgTicket, MOCA_IM msg);
    
    /**
     * Called when a one-to-one message has been deleted.
     */
    public void onReceivedDeleteIM(boolean isDelete, String ID, String uniqueMsgTicket);
    
    /**
     * Called with the result of recalling a message.
     */
    public void onReceivedRecallIM(String ID, String uniqueMsgTicket, String result, String error);
    
    /**
     * Called with the result of deleting messages by contact.
     */
    public void onDeleteIMByContact(boolean success, String result, boolean deleteImByContact);
    
    /**
     * Called with the result of deleting messages by group ID.
     */
    public void onDeleteIMByGid(boolean success, String requestIDOncallIM, boolean deleted);
    
    /**
     * This method is called when the SDK encounters an error.
     */
    public void onErrorOccurred(String actionTrace, int statusCode, String errorString);
    
    /**
     * This method is called to provide notification regarding debug info.
     */
    public void onDebugInfo(MocaSettings.DebugInfo debugInfo);
    
    /**
     * Called with the result of changing a group member's role.
     */
    public void onChangeGroupRole(String change, String result, MOCA_GROUP_ROLE role);
    
    /**
     * This method is called to provide the predefined UI texts
     */
    public void onPredefinedUiText(List<String> listOfText);
    
    /**
     * Called with the result of changing the profile picture.
     */
    public void onProfilePictureChanged(boolean isChanged, String messageEx);
    
    /**
     * This method is called with the result of starring an IM.
     */
    public void onStarIM(boolean star, String ID, String uniqueMsgTicket, String result);
    
    /**
     * This method is called to provide notifications regarding like/dislike info.
     */
    public void onReceivedLikeDislikeInfo(boolean success, String result, String requestID, String error, boolean isLike);
    
    /**
     * This method is called to provide notifications regarding like/dislike info.
     */
    public void onReceivedLikeDislikeInfo(boolean success, String result, String requestID, List<String> likeList, List<String> dislikeList);
    
    /**
     * This method is called to provide notifications regarding file status.
     */
    public void onFileStatus(String msg, String requestId, String ticket, String mime, String errorEx, int progress, String result);

    
    /**
     * This method is called to provide notifications regarding the state of file transmission.
     */
    public void onFileTransferStatus(String sourceFilePath, String result, String error, String requestID, long progress, long transmittedNumBytes, String errorBrief);
    
    /**
     * Reports transfer progress as a count out of a total. The download flag tells download from
     * upload.
     */
    public void onProgressStatus(String requestId, String result, int progress, int total, boolean download);
    
    /**
     * This method is called to provide notifications when make a request of File.
     */
    public void onFileRequest(String requestId, MOCA_IM msg);
    
    /**
     * This method is called to provide notifications when receive a file request of Group File.
     */
    public void onFileRequestGroup(String requestId, MOCA_IM msg);

    /**
     * Called with the full call log list.
     */
    public void onCallLogs(List<MocaSettings.MOCA_CALL_LOG> list);
    
    /**
     * Called with a single call log entry.
     */
    public void onCallLog(MocaSettings.MOCA_CALL_LOG callLog);

    /**
     * Called when the voicemail for a user should be played.
     */
    public void onPlayVoicemail(String userId);
    
    /**
     * Called with descriptive information about a contact. isPublic is passed as a string.
     */
    public void onContactInfo(String description, String subject, String isPublic, long timestamp);

    /**
     * Called with the profile details of the user.
     */
    public void onProfileDetails(MocaSettings.ProfileDetail detail);
    
    /**
     * Called with the list of locations.
     */
    public void onLocations(List<MocaSettings.MOCA_LOCATION> locations);

    /**
     * Called with a single location.
     */
    public void onLocation(MocaSettings.MOCA_LOCATION location);
    
    /**
     * Called with the visual voicemail list and whether it was retrieved successfully.
     */
    public void onVisualVoicemails(boolean success, List<MocaSettings.VisualVoicemail> list);

    /**
     * Called with personal contacts and whether they were retrieved successfully.
     */
    public void onPersonalContacts(boolean success, List<MocaSettings.PersonalContact> list);
    
    /**
     * This method is called to provide notifications regarding connected devices.
     */
    public void onActiveDevices(String result, List<MOCA_DEVICE_INFO> statusList, int numStatus);
    
    /**
     * Called with the device token and whether it was obtained successfully.
     */
    public void onDeviceToken(boolean success, String token);

    /**
     * Called with the user's own status list.
     */
    public void onMyStatusList(List<MOCA_MYSTATUS_INFO> list);
    
    /**
     * Called with a status list received from others.
     */
    public void onReceivedMyStatusList(List<MOCA_MYSTATUS_INFO> list);
    
    /**
     * Called with the result of updating the user's status.
     */
    public void onMyStatusUpdate(boolean success, String result);
    
    /**
     * Called with the contacts whose status updates are muted.
     */
    public void onMyStatusMutedContacts(List<String> contacts);
    
    /**
     * Called with the result of deleting a status.
     */
    public void onReceivedMyStatusDelete(boolean success, String result, String statusId);
    
    /**
     * Called with the result of liking or disliking a status.
     */
    public void onReceivedMyStatusLikeDislikeInfo(boolean success, String result, String statusId, String userId, String error);
    
    /**
     * Called with the view count of a status.
     */
    public void onReceivedMyStatusViewCount(boolean success, String result, String statusId, int count);
    
    /**
     * Called with the view details of a status.
     */
    public void onReceivedMyStatusViewDetails(boolean success, MOCA_MYSTATUS_INFO info);
    
    /**
     * Called with server paths and the recording settings.
     */
    public void onServerInfo(String srcPath, String dvrRestAddress, String dvrLocalRecordingEnabled);
    
    /**
     * Called with server timestamps and the local timestamp, so clock offsets can be computed.
     */
    public void onServerNotify(String serverTimestamp, String serverTimestampEpoch, String selfTimestampEpoch);
    
    /**
     * Called with the server time, the local time and the offset between them.
     */
    public void onServerTime(long serverTime, long localTime, long offset);
    
    /**
     * Called with the result of a reconnect attempt.
     */
    public void onReconnect(String messageEx, boolean result, String objectEx);
    
    /**
     * Called with the list of recordings.
     */
    public void onRecordings(List<MocaSettings.MOCA_RECORDING> list);

    /**
     * Called when a recording starts or fails, with its ID and start time.
     */
    public void onRecording(boolean success, String statusCode, String recordingId, String startTime);
    
    /**
     * Called with a single recording and whether it was retrieved successfully.
     */
    public void onRecording(boolean success, MocaSettings.MOCA_RECORDING recording);

    /**
     * Called with the result of deleting a recording.
     */
    public void onRecordingDelete(boolean success, String statusCode);

    /**
     * Called with the video layout information.
     */
    public void onVideoLayoutInfo(String statusCode, MocaSettings.VideoLayoutInfo videoLayoutInfo);

    /**
     * Called with a single special dial plan.
     */
    public void onSpecialDialPlan(String statusCode, MocaSettings.SpecialDialPlan specialDialPlan);

    /**
     * Called with the list of special dial plans.
     */
    public void onSpecialDialPlans(boolean success, List<MocaSettings.SpecialDialPlan> list);
    
    /**
     * Called with the result of updating voicemail information.
     */
    public void onUpdateVoicemailInfo(boolean success, String statusCode, String ticket);
    
    /**
     * Called when voicemail deposit is switched on or off.
     */
    public void onUpdateDepositVoicemail(boolean success, boolean on);

    /**
     * Called with the result of certificate verification.
     */
    public void onCertVerifyStatus(boolean success, String exception);
    
    /**
     * Called with the private and public contact lists.
     */
    public void onContactList(List<MOCA_CONTACT> contactList, List<MOCA_CONTACT> publicContactList);
    
    /**
     * Called with client information for contacts.
     */
    public void onContactClientInfo(boolean isClientInf, String errorException, List<MocaSettings.ClientInfo> clientInfoList);
    
    /**
     * Called with the users that can be messaged.
     */
    public void onMessageUsers(String responseCode, String userName, List<String> contactList);
    
    /**
     * Called with the lists of users that were found and not found.
     */
    public void onCheckUsers(String responseCode, String userName, List<String> okContactList, List<String> noContactList);
    
    /**
     * This method is called with a list of messages.
     */
    public void onMessageList(List<MOCA_IM> list);
    
    /**
     * Called with the cloud gateway list and the selected gateway.
     */
    public void onGatewayInfo(String cloudGateWayListString, String cloudGateWaySelected, int code);
    
    /**
     * Called with the result of adding a contact.
     */
    public void onContactAdded(boolean success, String userId);

    /**
     * Called with the result of inviting a contact.
     */
    public void onContactInvited(boolean success, String userId);

    /**
     * Called with the result of blocking a contact.
     */
    public void onContactBlocked(boolean success, String userId, boolean blockByUser);
    
    /**
     * Called with the result of unblocking a contact.
     */
    public void onContactUnblocked(boolean success, String userId, boolean blockByUser);

    /**
     * Called with the list of scheduled meetings.
     */
    public void onMeetings(List<MOCA_SCHEDULE_MEETING> list);

    /**
     * This method is called to provide the schedule meeting information
     */
    public void onMeetingInfo(String result, MOCA_SCHEDULE_MEETING meetingAttribute, String error);
    
    /**
     * This method is called when schedule meeting information has been updated
     */
    public void onMeetingUpdateInfo(boolean isUpdate, String result, String eachInfo);
    
    /**
     * This method is called when a scheduled meeting is received
     */
    public void onReceivedScheduleMeeting(MOCA_SCHEDULE_MEETING response);
    
    /**
     * This method is called with a page of messages
     */
    public void onPaginationData(String result, int noOfPages, int currentPage, String nextPageUrl, String description, List<MOCA_IM> list);
    
    /**
     * Called with the message count of a group.
     */
    public void onMessageCount(String result, String description, String groupId, int count);

    /**
     * Called with the result of a group picture change and its new URL.
     */
    public void onGroupPictureChanged(boolean isChanged, String messageEx, String profilePictureUrl);
    /**
     * Called with the result of removing a contact from a group.
     */
    public void onContactDeletedFromGroup(boolean success, String result, String groupIdEx);

    /**
     * This method is called to report HTTP request progress
     */
    public void onHttpProgress(String serverResponseCode, String filePath, long requestID, long callbackID, long currentBytesRead, long totalBytesToRead, boolean download);
    
    /**
     * This method is called to report the status of a presentation
     */
    public void onPresentationStatus(String timeStamp, String serverResponseCode, String add, String presentation, String startPresentation);
    
    /**
     * Called with the result of a forgotten password request.
     */
    public void onForgetPassword(boolean isChange);

    /**
     * This method is called to provide notifications about the download of Contact's Photo
     */
    public void onReceivedContactPicture(String callID, String fileName);
    
    /**
     * Called when the license has expired.
     */
    public void onLicenseExpired(String message);

    /**
     * Called when presentation control is granted to a participant.
     */
    public void onPresentationGrantControl(String result, String referredBy, String tempPassword, String sessionId, String callerId);

    /**
     * Called when presentation control is revoked from a participant.
     */
    public void onPresentationRevokeControl(String result, String referredBy, String tempPassword, String sessionId, String callerId);

    /**
     * Called when the presentation moves to another slide.
     */
    public void onPresentationMoveToSlide(String result, String introducedBy, String sessionId, int slideNumber);

    /**
     * Called with shared presentation content as raw bytes.
     */
    public void onReceivedPresentationShare(String name, String sessionId, String callerId, int version, int presentationStartAt, byte[] bytes);

    /**
     * This method is called while joining a conference.
     */
    public void onConferenceJoining(String error, String profileJID);
    
    /**
     * Called when a conference has been joined.
     */
    public void onConferenceJoined(String error);
    
    /**
     * This method is called to provide notifications for participant status changes.
     */
    public void onConferenceParticipantStatus(String result, String attendeeJID, String displayName,
            String attendeeBriefInfo, String error);
    
    /**
     * This method is called to notify of lecture mode changes.
     */
    public void onConferenceLectureMode(boolean result, String error, String attendeeJID);
    
    /**
     * This method is called to notify of spotlight changes.
     */
    public void onConferenceSpotlight(boolean result, String error, String attendeeJID);
    
    /**
     * This method is called to notify of change role.
     */
    public void onConferenceChangeRole(boolean result, String error, String attendeeJID);
    
    /**
     * This method is called to notify of private audio requests.
     */
    public void onConferencePrivateAudio(String result, String userId, String toMediaTicket,
            String sharedMediaTicket, String error);
    
    /**
     * This method is called to notify of a conference screen sharing request.
     */
    public void onConferenceSharingStatus(String groupId, String userId, String result,
            String error);
    
    /**
     * This method is called to provide notifications for end user presenter offers and timeouts.
     */
    public void onPresenterNotify(String attendeeJID, String timestamp, String serverTimeStamp,
            String logoMsg);
    
    /**
     * This method is called to provide notifications about who is sharing or presenting.
     */
    public void onConferenceSharingNotify(String groupId, String attendeeJID, String error);
    
    /**
     * Called with a host notification for a group.
     */
    public void onReceivedHostNotify(String groupId, String result);
    
    /**
     * This method provides breakout attendees information with attendee list
     */
    public void onBreakoutMoveTo(String code, String result, String toRoomID, List<String> attendeeList);
    
    /**
     * This method provides breakout attendees information with attendee list
     */
    public void onBreakoutMoveFrom(String code, String result, String fromRoomID, List<String> attendeeList);
    
    /**
     * This method provides breakout information
     */
    public void onBreakoutCreate(String code, String result, String subject, String fromRoomID, String toRoomID, int numCount, List<String> validList);
    
    /**
     * This method provides breakout information
     */
    public void onBreakoutEnd(String code, String result, String fromRoomID);
    
    /**
     * This method provides breakout information
     */
    public void onBreakoutLeave(String code, String result, String attendeeJID,String errorEx);
    
    /**
     * This method provides private IM information of the host
     */
    public void onBreakoutHostIm(String code, String result, String host, MOCA_IM msg);
    
    /**
     * This method provides private IM information in a breakout
     */
    public void onBreakoutPrivateIm(String code, String result, String sendID, MOCA_IM msg);
    
    /**
     * Called with the result of a UI feature message.
     */
    public void onReceivedUiFeatureMsg(boolean success, String feature, String result, String error);
    
    /**
     * Called with the review status of a message.
     */
    public void onReceivedReviewIM(MocaSettings.ReviewStatus status, String ID, String uniqueMsgTicket, String result, String error);
    
    /**
     * Called with the privacy settings and whether they were retrieved successfully.
     */
    public void onReceivedPrivacyStatus(boolean success, MocaSettings.MOCA_PRIVACY privacy);
    
    /**
     * Called with media quality information.
     */
    public void onReceivedMediaQuality(MOCA_MEDIA_QUALITY_INFO info);
    
    /**
     * Called when video is about to be dropped because of network conditions.
     */
    public void onReceivedNetworkDropVideo(String result);
    
    /**
     * Called when video has been dropped because of network conditions.
     */
    public void onReceivedNetworkVideoDropped(String result);
    
    /**
     * Called when video has been dropped.
     */
    public void onReceivedDropVideo(String result);

}
