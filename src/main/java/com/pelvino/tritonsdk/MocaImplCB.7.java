/*
 * Turns incoming session events into local database changes and listener callbacks for messaging,
 * group and conference features. Picture events either clear a stored picture or put picture data
 * in the shared static cache that uploadPicture reads and sends. Group contact events drop
 * duplicate group ids, insert or update group rows, sync member roles, and always finish by asking
 * the session to reload group contacts. deleteIm and doAutoDelete look up the message and its file
 * record, remove files and rows, and report to the listener; doAutoDelete hands hidden or local
 * items to deleteIm. handleConference maps a status string and data map onto a CallSession's
 * state, and a second switch on that state picks the callback.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import com.pelvino.tritonsdk.GroupContactRecord;
import com.pelvino.tritonsdk.GroupRecord;
import com.pelvino.tritonsdk.ImMessage;
import com.pelvino.tritonsdk.ShareRecord;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public final class MocaImplCB extends MocaJavaCB implements MocaEventCallback
{

	/**
	 * Tag used when logging screen-share handling in handleConference.
	 */
	private static final String logTag;
	private final Handler handler = new Handler();
	/**
	 * Session used to reload group contacts, route audio and release video sessions.
	 */
	private final MocaImpl session;
	private final boolean enabled;
	private final HashMap<String, String> extraValues;

	/**
	 * Receives every outcome reported by the handlers below.
	 */
	private final OnMocaListener listener;
	// Picture data waiting to be uploaded, keyed by 'g' + group id or 'c' + contact username.
	private static final HashMap<String, String> pictureCache;

	/**
	 * Each key of eventSendTimes is a one-letter prefix ('g' for a group, anything else for a
	 * contact) plus an id, and its value is picture data, so every key needs at least one
	 * character or substring(1) throws.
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
			id = pictureKey.substring(1);
			// An empty value means the picture was removed, so local copies are cleared instead of
			// queued.
			if (TextUtils.isEmpty(pic)) {
				if (pictureKey.charAt(0) == 'g') {
					// The listener hears of a group picture removal only when a file was actually
					// deleted.
					if(SdkFileUtils.deleteFile(SdkFileUtils.buildGroupPicPath(id, true)))
						listener.onGroupPictureChanged(true, id, null);
				}
				else {
					boolean isPlatform = eventTypes.containsKey(id);
					ContactDatabase s = ContactDatabase.getInstance();
					// Uses mode 2 when the id is a key of eventTypes and 3 otherwise; the file is
					// deleted and a null picture reported only when this call returns true.
					if(s.setDownloadPath(isPlatform ? 2 : 3, id, ""))
					{
						SdkFileUtils.deleteFile(SdkFileUtils.buildCustomPicPath(id, true));
						listener.onReceivedContactPicture(id, null);
					}
				}
				// Removal entries never enter the cache, so hasPicture stays false for them.
				continue;
			}
			// The cache must hold the data before uploading, because uploadPicture reads it back
			// by key; for example "g42" with "abc" leads to uploadPicture(true, "42") sending
			// groupid 42 and picdata "abc".
			pictureCache.put(pictureKey, pic);
			toload.add(pictureKey);
		}
		// Uploads run in a second pass, after every key has been cached or cleared.
		for (String pictureKey : toload) {
			uploadPicture(pictureKey.charAt(0) == 'g', pictureKey.substring(1));
		}
	}

	/**
	 * Ids of messages that deleteIm could not find when asked to delete for this user; each id is
	 * stored once.
	 */
	private static final List<String> ignoredKeys;

	public void handleGroupContacts(String event, List<MOCA_GROUP_CONTACT> groups, long fetchTime)
	{
		// A null or empty list skips all database work, but the reload at the end still runs.
		if(groups != null && groups.size() != 0)
		{
			List<String> ids = new ArrayList<>();
			// Walks backwards so removing an item does not shift indices still to be visited; the
			// last entry per group id survives, e.g. [A1, B, A2] becomes [B, A2]. The caller's
			// list is changed in place.
			for(int i = groups.size() - 1; i >= 0; i--) {
				MOCA_GROUP_CONTACT g = groups.get(i);
				if(ids.contains(g.groupId))
					groups.remove(i);
				else
					ids.add(g.groupId);
			}
			List<GroupContactRecord> dbgroups = GroupStore.getInstance().getAll();
			boolean found = false;
			// Computed once, so groups inserted below are not searched again; this is harmless
			// because ids are already unique.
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
							// Existing groups are updated only for events containing "addgroup",
							// and only when the diff yields changed columns; other events just
							// mark them as found.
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
					if(dbgroups == null)
						dbgroups = new ArrayList<>();
					group = new GroupContactRecord(mgroup);
					GroupStore.getInstance().insert(group);
					dbgroups.add(group);
					String usrname = ContactDatabase.getInstance().getDisplayName(mgroup.mobileNo);
					String displayText = new StringBuilder("<b>").append(usrname).append("</b> has created <b>").append(mgroup.groupName).append("</b> conversation").toString();
					// Falls back to the current time so the message key always carries a time,
					// e.g. group "7" created at 1000 gives "create_gid7_1000".
					long createdAt = mgroup.createdAt > 0 ? mgroup.createdAt : System.currentTimeMillis();
					String key = new StringBuilder("create_gid").append(mgroup.groupId).append("_").append(createdAt).toString();
					createUiInfoMessage(key, mgroup.groupId, displayText, mgroup.createdAt);
				}
			}
			// For "addparty" events the three tag fields are comma-separated username lists: tagB
			// members are updated with flag true, tagA with false, and tagC marks history.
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
						// Names already handled from tagB are removed from tagA so each member is
						// updated once; tagB "a" and tagA "a,b" give true for [a], false for [b],
						// and keep [a, b].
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
								// Only usernames not yet in the group's history are switched on.
								if(historyMembers.contains(h))
									continue;
								GroupMemberTable.getInstance().setHistoryOn(mgroup.groupId, h);
							}
						}
					}
					// Members outside the keep list are deleted; when both tagA and tagB are empty
					// the list is empty and no member is deleted.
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
				// Other events add the entry's mobileNo as a member with the entry's role, unless
				// it is already listed.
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
					// Keeps the local list current so the account check below sees the member just
					// inserted.
					usernames.add(mgroup.mobileNo);
					// When mobileNo is not a group member, the account's own username is also
					// inserted with the same role unless already present.
					if (!MocaImpl.isGroupMember(mgroup.mobileNo)) {
						String u = MocaImpl.account.getUsername();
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

	public boolean hasPicture(boolean g, String u)
	{
		u = new StringBuilder(g ? "g" : "c").append(u).toString();
		String p = pictureCache.get(u);
		return !TextUtils.isEmpty(p);
	}

	/**
	 * Returns false when nothing is cached for the key; otherwise sends the cached data and
	 * returns updatePicture's result. The cache entry is left in place.
	 */
	public boolean uploadPicture(boolean g, String u)
	{
		String key = new StringBuilder(g ? "g" : "c").append(u).toString();
		String p = pictureCache.get(key);
		if(TextUtils.isEmpty(p))
			return false;
		HashMap<String, String> d = new HashMap<>();
		if(g)
			d.put("groupid", u);
		else {
			d.put("contactusername", u);
			// Contact uploads carry an empty ccode alongside the username.
			d.put("ccode", "");
		}
		d.put("picdata", p);
		return updatePicture(g, d);
	}

	public void deleteIm(boolean isDeleteForMe, String displayName, String imId, String slatest, boolean isReceived)
	{
		MessageDao msgDAO = MessageDao.getInstance();

		boolean milestoneReceived = isReceived;
		String fromUsername = displayName;
		boolean isFileType = false;
		String reviewBy = slatest;
		ImMessage imAttribs = msgDAO.findByImId(imId);
		// An unknown message produces no callback; a delete-for-me request records the id in
		// ignoredKeys first.
		if (imAttribs == null) {
			if (isDeleteForMe) {
				if (!ignoredKeys.contains(imId))
					ignoredKeys.add(imId);
			}
			return;
		}
		ShareRecord shareData = null;
		// Only received media messages lose their file record; the path held in mimeType is
		// deleted from disk when the record is not enabled or its fileName contains the message
		// id.
		if (milestoneReceived) {
			if (imAttribs.isMediaType()) {
				shareData = FileRecordStore.getInstance().getById(imId);
				if (shareData != null) {
					// A non-empty tag marks the message as a file type, which changes the group
					// branch below.
					isFileType = !TextUtils.isEmpty(shareData.tag);
					if(!shareData.enabled || shareData.fileName.contains(imId))
						SdkFileUtils.deleteFile(shareData.mimeType);
					FileRecordStore.getInstance().deleteById(imId);
				}
			}
		}
		boolean isGroupConv = !TextUtils.isEmpty(imAttribs.gid);
		if (isGroupConv)
		{
			if (milestoneReceived) {
				// A reviewer name means an approved review: the row is deleted and the review
				// callback fires instead of a delete.
				if (!TextUtils.isEmpty(reviewBy)) {
					msgDAO.deleteRecord(imId, imAttribs);
					listener.onReceivedReviewIM(MocaSettings.ReviewStatus.Approved,
							imAttribs.gid,
							imAttribs.mobileno,
							imAttribs.isFileType,
							reviewBy
					);
				}
				else {
					// A plain text, non-queued message without ttl is only flagged deleted, then
					// falls through to the recall callback.
					if(TextUtils.isEmpty(imAttribs.ttl) && !isFileType
					   && imAttribs.status != MOCA_DIRECTION_STATUS.Queued)
						msgDAO.updateDeleted(imId, true);
					else {
						// Queued messages are flagged with false rather than deleted; other rows
						// are removed, and the group delete callback ends the method.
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
			// Reached for received deletions that were only flagged and for every non-received
			// one; the last argument is the received flag as "true" or "false".
			if (TextUtils.isEmpty(reviewBy)) {
				listener.onReceivedRecallIM(
						imAttribs.gid,
						imAttribs.mobileno,
						imId,
						milestoneReceived ? "true" : "false"
				);
			}
		} else {
			// In one-to-one chats the row is removed only for received deletions; the sender name
			// falls back to the stored mobile number.
			if (milestoneReceived) {
				msgDAO.deleteRecord(imId, imAttribs);
			}
			if(TextUtils.isEmpty(fromUsername))
				fromUsername = imAttribs.mobileno;
			listener.onReceivedDeleteIM(milestoneReceived, fromUsername, imId);
		}
	}

	/**
	 * The file record is removed only when deleteMedia is set; the status and chat rows are always
	 * deleted.
	 */
	public void deleteMyStatus(String sid, boolean deleteMedia) {
		if (deleteMedia) {
			FileRecordStore.getInstance().deleteById(sid);
		}
		StatusDatabase.getInstance().deleteBySid(sid);
		ChatMessageStore.getInstance().deleteBySid(sid);
	}

	public void doAutoDelete(boolean remote, String imId, String fileName)
	{
		try {
			ImMessage imAttribs = MessageDao.getInstance().findByImId(imId);
			ShareRecord rec = FileRecordStore.getInstance().getById(imId);
			// With neither a message nor a file record there is nothing to delete.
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
				// Without a message row, the file record supplies the fields: a received item has
				// enabled false, subject holds the peer and url the group id.
				received = !rec.enabled;
				mobileNo = rec.subject;
				gid = rec.url;
			}

			// The local file is removed only for received items whose path contains the message
			// id.
			if(received && !TextUtils.isEmpty(fileName) && fileName.contains(imId))
			{
				SdkFileUtils.deleteFile(fileName);
			}
			// Hidden messages and local file records are deleted locally through deleteIm as
			// received deletions, with no server call.
			if((imAttribs != null && imAttribs.isHidden) || (rec != null && rec.isLocal))
			{
				deleteIm(false, null, imId, null, true);
				return;
			}
			// Status media is deleted locally only; its file record goes only when a fileName was
			// given.
			if (rec != null && rec.shareType == MocaCommon.MediaType.MyStatus) {
				if(!TextUtils.isEmpty(fileName))
					FileRecordStore.getInstance().deleteById(imId);
				MessageDao.getInstance().deleteRecord(imId, imAttribs);
			} else {
				// The server delete needs a connection, a login and an OK status; otherwise
				// nothing changes locally, so the item is kept.
				if ((!MocaImpl.networkState.connected)
				|| (!(MocaImpl.networkState.loggedIn))
				|| MocaMessages.deleteIm(imId, mobileNo, gid, !received) != MOCA_STATUS_CODE.MOCA_STATUS_OK)
				{
					return;
				}else {
					// After the server accepts, the file record is marked deleted, the message
					// flagged, and the group or one-to-one callback fires by whether gid is set.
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

	public void handleConference(boolean NextStateNegotiated, String sessionStatus, HashMap<String, String> data, MOCA_FCM_INFO fcmInfo)
	{
		CallSession confInfo = null;
		String sessionId = null;
		boolean fcm = data.containsKey("fcm");
		sessionId = data.get("confid");
		confInfo = SessionManager.findSession(sessionId);
		// An "end" carrying a breakoutid is reported at once, without touching session state.
		if(sessionStatus.equals("end") && data.get("breakoutid") != null)
		{
			String reason = data.get("reason");
			reason = TritonUtil.nonEmptyOrEmpty(reason);
			listener.onReceivedConferenceEnded(sessionId, reason);
			return;
		}
		// For timeout or reject with no session under confid, an incoming session under callid is
		// used and its id becomes sessionId.
		if (confInfo == null && (sessionStatus.contains("timeout") || sessionStatus.contains("reject")) ) {
			String callId = data.get("callid");
			CallSession callInfo = SessionManager.findSession(callId);
			if(callInfo != null && callInfo.isIncoming()) {
				confInfo = SessionManager.findSession(callId);
				sessionId = callId;
			}
		}
		if (sessionStatus.equals("request")) {
			// Push-delivered requests older than 45000 ms (45 s) are dropped; one sent 50 s ago
			// gives 50000 > 45000 and returns.
			if(fcmInfo != null && (System.currentTimeMillis() - fcmInfo.when  > 45000))
				return;
			// A request for a session that already exists is handled as a join.
			if(confInfo != null) {
				sessionStatus = "joinconf";
			}
			else {
				String participant = data.get("username");
				if(!TextUtils.isEmpty(participant) && isContactBlocked(participant)) {
					MocaImpl.sdkInterface.ConferenceReject(sessionId, participant, "");
					return;
				}

				// While any session is not ready the request is rejected, with an empty
				// participant if none was given.
				if (!SessionManager.isAllSessionsReady()) {
					if(participant == null)
						participant = "";
					MocaImpl.sdkInterface.ConferenceReject(sessionId, participant, "");
					return;
				}
				// Counted before the new session is created, so it reflects only existing calls.
				boolean isNoAnyCall = SessionManager.getSessionCount() == 0;
				String sessionType = data.get("sessiontype");
				sessionType = TritonUtil.lowerCaseOrEmpty(sessionType);
				// Any session type other than "video" becomes "audio".
				sessionType = "video".equals(sessionType) ? "video" : "audio";
				confInfo = SessionManager.createVideoSession(sessionId, null, sessionType);
				confInfo.setPeer(
						participant,
						null
				);
				// Marks push-delivered requests so the Ready state below fires the push callback.
				if(fcm)
					confInfo.recording = fcm;
				session.audioRouter.updateRoute(isNoAnyCall, false, false);
			}
		}
		else if (sessionId != null && sessionStatus.equals("active")
				&& sessionId.contains("screenshare"))
		{
			// Strips the marker to find the main conference, e.g. "c1$$screenshare" gives "c1";
			// this branch always returns.
			String screenshareConfId = sessionId.replace("$$screenshare", "");
			if (confInfo == null)
				confInfo = SessionManager.findSession(screenshareConfId);
			Logger2.debug(logTag, "handleConference SCREENSHARE sessionStatus:" + sessionStatus
								+ ", confId:" + screenshareConfId
								+ ", confInfo:" + (confInfo != null));
			if (confInfo != null) {
				VideoBridge bridge = VideoBridge.getScreenShare(screenshareConfId);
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
			// Every other status needs an existing session.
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
				// Any status other than failed or failure counts as joined or joining, and this
				// case returns before the state switch.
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
				// A failed join ends and releases the session and reports the failure with the
				// lower-cased reason.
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
				// Only requested sessions move on "create": negotiated ones become active, others
				// failed.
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
				// A pending "addvideo" or "dropvideo" marker in remoteUser is applied and cleared;
				// the display name it sets makes the state switch fire the matching callback.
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
				// A reject without an action is reported with action "reject".
				if(TextUtils.isEmpty(action) && sessionStatus.equals("reject"))
					action = "reject";
				if (participant != null) {
					// A reject from a group member ends the whole conference.
					if (MocaImpl.isGroupMember(participant) && sessionStatus.equals("reject")) {
						this.removeIncomingCallTimeout(sessionId);
						confInfo.setStateByName("reject");
						session.releaseVideoSession(sessionId);
						MocaImpl.sdkInterface.ConferenceEnd(sessionId, false, true);
						listener.onReceivedConferenceReject(sessionId);
					}
					else if (action != null) {
						// Participants who rejected or timed out are removed before their status
						// is reported.
						if("partytimeout".equals(sessionStatus) || "reject".equals(sessionStatus))
							confInfo.setParticipant(false, participant, "");
						listener.onConferenceParticipantStatus("", sessionId, groupContactType, action, participant);
					}
					// With no participant name the case falls through to default and on to the
					// state switch.
					return;
				}
			default:
				break;
		}

		switch(confInfo.getState())
		{
		case Ready:
			// A ready session gets a call timeout, then the push or normal request callback by its
			// recording flag.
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
		case Connected:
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
				// With no video marker, active means connected: the incoming timeout is cleared
				// and iceReady reset.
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
			// A timeout on a session that is still active is ignored.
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

		// After negotiation to active on a video session, the bridge is shown if it can send and
		// its camera is not yet active.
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
}
