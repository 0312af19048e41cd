/*
 * Turns server callback data into local records and listener notifications: incoming IMs and file
 * shares, profile changes, group member roles, recalls, group deletion and exit, client version
 * info and file-transfer events. Most handlers read a decoded key/value payload or a MOCA_IM,
 * write rows through MessageDao, FileRecordStore, GroupMemberTable or GroupStore, and then call
 * the OnMocaListener. Shared state is the static MocaImpl.account, the Handler used for delayed
 * call tasks, and the per-key task maps. The two static dispatch methods only forward to the given
 * instance.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public final class MocaImplCB extends MocaJavaCB implements MocaFtListener {
    /**
     * Prefix for the label passed to compressMessage, joined with the server command as
     * "tag=>command".
     */
    private static final String logTag;
    /**
     * IM ids listed here are dropped by saveIm before anything is stored.
     */
    private static final List<String> ignoredKeys;
    /**
     * Supplies the ftWithMsg flag that picks the stored file-message text, and downloadFile for
     * completed presentation shares.
     */
    private final MocaImpl session;
    private final OnMocaListener listener;
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs
     * this object; call-timeout tasks run there.
     */
    private final Handler handler = new Handler();
    private final HashMap<String, TypingStatusTask> typingTasks = new HashMap<>();
    /**
     * Holds at most one pending CallTimeoutTask per key; scheduleCallTimeout adds an entry only
     * when the key is absent.
     */
    private final HashMap<String, CallTimeoutTask> callTimeouts;

    /**
     * Stores a MOCA_IM as an ImMessage row; text messages are compressed, while File and DocShare
     * messages also get a ShareRecord row describing the attachment. Any exception drops the
     * message without reporting it.
     */
    private void saveIm(MocaCommon.ServerCommand command, boolean isUpdate, String from, MOCA_IM im, String tag, boolean notify) {
        try {
            if (ignoredKeys.contains(im.imId))
                return;
            // Deleted, recalled or empty-text messages are kept only when they carry fileInfo; a
            // recalled text message with no attachment returns here.
            if ((im.mark4Delete || im.recalled() || TextUtils.isEmpty(im.message)) && im.fileInfo == null)
                return;
            MocaMessageUtils.ImMessage record = new MocaMessageUtils.ImMessage(im);
            MOCA_IM_TYPE recordType = record.type;
            // Marks the incoming MOCA_IM itself as compressed before compressing the copy that
            // will be stored.
            if (recordType != MOCA_IM_TYPE.File && recordType != MOCA_IM_TYPE.DocShare) {
                im.isCompressed = true;
                MocaMessageUtils.compressMessage(logTag + "=>" + command, true, record);
            }
            else {
                MOCA_FILE_INFO fileInfo = im.fileInfo;
                // Reachable for a File or DocShare message that has text but no fileInfo; such a
                // message is not stored.
                if (fileInfo == null)
                    return;
                // The "temp" MediaItem exists only to derive the media and IM type from the file
                // name; a DocShare gets its extension set first so detectType can see it.
                MediaItem item = new MediaItem("temp", fileInfo.name);
                if (im.type == MOCA_IM_TYPE.DocShare)
                    item.setDocShareUrl(SdkFileUtils.getFileExtension(im.fileInfo.name));
                item.detectType();
                // For attachments the stored message text becomes the encoded file name, not the
                // original message body.
                record.message = TritonUtil.encodeText(im.fileInfo.name, true);
                if (im.type == MOCA_IM_TYPE.DocShare)
                    record.type = MOCA_IM_TYPE.DocShare;
                else
                    record.type = item.getImType();

                // ShareRecord fields are reused here: title holds the IM id, path and subject hold
                // mobileno, url holds the group id, description the decoded message, and mimeType
                // the local file path.
                MocaMessageUtils.ShareRecord file = new MocaMessageUtils.ShareRecord();
                file.title = im.imId;
                file.path = file.subject = im.mobileno;
                file.url = im.gid;
                file.description = TritonUtil.base64DecodeString(im.message);
                file.fileName = im.fileInfo.name;
                // Size stays -1 and status Alert unless the file is already present in local
                // storage.
                file.size = -1L;
                file.shareType = item.getMediaType();
                file.scope = MocaCommon.TransferStatus.Alert;
                file.endTime = im.time;
                file.tag = im.ttl;
                file.mode = -1;
                file.enabled = false;
                // Local name is the IM id plus the original extension, e.g. id "a1" with name
                // "r.pdf" gives "a1.pdf".
                String storedName = file.title + "." + SdkFileUtils.getFileExtension(im.fileInfo.name);
                // A name containing a separator, or equal to "." or "..", is rejected so the
                // joined path names a file directly inside the storage directory.
                if (!isPlainFileName(storedName))
                    return;
                file.mimeType = TritonUtil.getStorageDir(record.type) + storedName;
                if (SdkFileUtils.fileExists(file.mimeType)) {
                    // already downloaded
                    file.size = new File(file.mimeType).length();
                    file.scope = MocaCommon.TransferStatus.Complete;
                }
                // A DocShare with no TTL gets one from its age: a share 7 hours old exceeds
                // 21600000 ms, so TTL is 600000 and expiry is time plus 10 minutes; a 3-hour-old
                // share gets 7200000, i.e. two hours.
                if (TextUtils.isEmpty(file.tag) && record.type == MOCA_IM_TYPE.DocShare) {
                    long ttl;
                    // shares older than six hours get a shorter lifetime
                    if (System.currentTimeMillis() - im.time > 21600000L)
                        ttl = 600000L;
                    else
                        ttl = 7200000L;
                    file.tag = "" + ttl;
                    file.startTime = im.time + ttl;
                    record.ttl = "" + ttl;
                    record.expireAt = im.time + ttl;
                }
                // The file row is inserted before the message row, so by the time insertRecord
                // notifies, the attachment record already exists.
                FileRecordStore.getInstance().insert(file);
            }
            MessageDao.getInstance().insertRecord(isUpdate, record, notify);
        } catch (Exception e) {
            // malformed messages are skipped
        }
    }

    /**
     * Rejects names holding '/', '\\' or the platform separator, and the exact names "." and "..";
     * a name such as "a..b" still passes.
     */
    private static boolean isPlainFileName(String name) {
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf(File.separatorChar) < 0
                && !name.equals(".") && !name.equals("..");
    }

    /**
     * Forwards an FCM event to the given instance's handleEvent.
     */
    public static void dispatchFcmInfo(MocaImplCB impl, int inAppEvent, MocaCommon.ServerCommand command, String incomingTag, MOCA_FCM_INFO fcmInfo) {
        impl.handleEvent(inAppEvent, command, incomingTag, fcmInfo);
    }

    /**
     * Forwards the session id and mobile number to the given instance's scheduleAutoDelete.
     */
    public static void dispatchStatusUpdate(MocaImplCB dispatcher, String sessionId, String mobile) {
        dispatcher.scheduleAutoDelete(sessionId, mobile);
    }

    /**
     * Both values arrive base64-encoded; each is applied only when non-empty and different from
     * the account's current value. updateContact runs and the listener is notified with the
     * account's values even when nothing changed.
     */
    private void updateProfile(String presence, String statusMessage) {
        presence = TritonUtil.base64DecodeString(presence);
        statusMessage = TritonUtil.base64DecodeString(statusMessage);

        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(presence) && TritonUtil.isNotEqual("" + MocaImpl.account.presence, presence)) {
            // getPresence receives the current presence as its second argument, so an unrecognised
            // string can fall back to it.
            MocaImpl.account.presence = MOCA_USER_PRESENCE.getPresence(presence, MocaImpl.account.presence);
            values.put(ContactsTable.ContactColumn.Presence.name(), "" + MocaImpl.account.presence);
        }
        if (!TextUtils.isEmpty(statusMessage) && TritonUtil.isNotEqual(MocaImpl.account.statusMessage, statusMessage)) {
            MocaImpl.account.statusMessage = statusMessage;
            values.put(ContactsTable.ContactColumn.StatusMsg.name(), MocaImpl.account.statusMessage);
        }
        ContactsTable.getInstance().updateContact(values, MocaImpl.account.getUserId());
        listener.onProfileInfoChanged(MocaImpl.account.email, MocaImpl.account.presence, MocaImpl.account.statusMessage);
    }

    /**
     * Role comes from position: the adminId member is owner (0), others are moderators (1) when
     * isAdmin is true, otherwise participants (2). Unknown members are inserted; known ones are
     * updated only when the stored role differs.
     */
    private void updateGroupMemberRoles(String gid, String adminId, List<String> members, boolean isAdmin, long time) {
        MOCA_GROUP_ROLE role;
        int value;

        if (members.size() == 0)
            return;
        List<String> localMembers = GroupMemberTable.getInstance().getRemoteUsernames(gid);
        for (String s : members) {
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
                // GroupRecord.groupName carries the member's user name for member rows.
                group.groupName = s;
                group.role = value;
                GroupMemberTable.getInstance().insertMember(group);
                // Adding the name to the local list makes a duplicate later in the members list
                // take the update branch instead of inserting a second row.
                localMembers.add(s);
            }
            else {
                // UPDATE
                MocaMessageUtils.GroupRecord group = GroupMemberTable.getInstance().getMember(gid, s);
                if (group != null && group.role != value) {
                    ContentValues values = new ContentValues();
                    values.put(GroupMemberTable.MemberColumn.Role.name(), value);
                    GroupMemberTable.getInstance().updateMember(values, gid, s);
                    notifyModeratorChange(false, gid, s, value, time);
                }
            }
        }
    }

    /**
     * For a one-to-one recall nothing local changes: the listener gets an empty group id, the
     * passed gid as the mobile number and "false". Group recalls are looked up, cleaned up and
     * reported as "true".
     */
    private void handleRecalledIm(String gid, String imId, boolean isGrpMsg) {
        if (TextUtils.isEmpty(imId))
            return;

        String groupId = "", deleted = "false", mobile = gid;
        if (isGrpMsg) {
            MocaMessageUtils.ImMessage im = MessageDao.getInstance().findByImId(imId);
            // Unknown or already-deleted messages return without notifying, so a repeated recall
            // is reported once.
            if (im == null || im.isMarkedDeleted)
                return;
            if (im.isMediaType()) {
                MocaMessageUtils.ShareRecord file = FileRecordStore.getInstance().getById(imId);
                if (file != null) {
                    // The local file is removed when the record is not enabled or its name
                    // contains the IM id, and never for a DocShare; the file row is removed in
                    // every case.
                    if ((!file.enabled || file.fileName.contains(imId)) && !file.isDocShare())
                        SdkFileUtils.deleteFile(file.mimeType);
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

    /**
     * The versionName argument is overwritten by the payload value.
     */
    private void handleLatestVersion(String versionName, HashMap<String, String> scb) {
        String versionCode = scb.get("latestversioncode");
        versionName = scb.get("latestversionname");
        String status = TritonUtil.nonEmptyOrEmpty(scb.get("code"));
        String type = TritonUtil.nonEmptyOrEmpty(scb.get("versiontype"));
        String message = TritonUtil.base64DecodeString(scb.get("message"));

        // Forced update is set only when the code field is exactly "3003"; any other code clears
        // it.
        MocaImpl.networkState.forceUpdate = status.equals("3003");
        listener.onLatestClientInfo(versionCode, versionName, type, status, message);
    }

    /**
     * With deleted false nothing is removed and only the listener is told. The last listener
     * argument is true when the group row is still in GroupStore after the deletes.
     */
    private void handleDeletedGroup(String gid, boolean deleted) {
        if (deleted) {
            MessageDao.getInstance().deleteByGroupId(gid);
            // Member rows are deleted only when the group still has members stored locally.
            if (GroupMemberTable.getInstance().getRemoteUsernames(gid).size() != 0)
                GroupMemberTable.getInstance().deleteGroup(gid);
            GroupStore.getInstance().deleteByGid(gid);
            SdkFileUtils.deleteFile(SdkFileUtils.buildGroupPicPath(gid, true));
        }
        boolean removed = GroupStore.getInstance().findByGid(gid) == null;
        listener.onDeletedGroup(deleted, gid, null, !removed);
    }

    private void handleExitedGroup(String gid, boolean isGroupRemoved, long startTime) {
        MOCA_IM im = null;
        String message = "You have exited from this conversation";

        // If the current user has no member row, the method returns without notifying, so an exit
        // already handled is not reported twice.
        if (isGroupRemoved) {
            String userId = MocaImpl.account.getUserId();
            MocaMessageUtils.GroupRecord m_users = GroupMemberTable.getInstance().getMember(gid, userId);
            if (m_users == null)
                return;
            GroupMemberTable.getInstance().deleteMember(gid, MocaImpl.account.getUserId());
        }
        // The exit notification is sent whether or not the group was removed; the info message,
        // soft delete and relay removal follow only when it was.
        listener.onExitedFromGroup(isGroupRemoved, gid, null);
        if (isGroupRemoved) {
            im = createUiInfoMessage(null, gid, message, startTime);
            listener.onReceivedGroupIM(im.gid, im.imId, im);

            // The group is only flagged as deleted here, so findByGid may still return it and the
            // listener can receive true as its last argument.
            GroupStore.getInstance().setDeleted(gid, true);
            boolean success = GroupStore.getInstance().findByGid(gid) == null;
            listener.onDeletedGroup(isGroupRemoved, gid, null, !success);
            MocaMessages.removeGroupRelay(gid, "exitgroup");
        }
    }

    /**
     * Repeated calls for a key whose task is still pending neither reset nor add a timer. A push
     * marked "missed" fires after 1 ms; otherwise group calls wait 45 s and one-to-one calls 20 s.
     */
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

    /**
     * Handles a file-transfer notice. A type other than empty, "upload" or "download" is ignored;
     * "download" announces a new incoming or sent file; empty or "upload" marks an existing
     * transfer as sent.
     */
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
        // A notice is dropped when isGroupMember holds for both fromUser and toUser.
        if (MocaImpl.isGroupMember(fromUser) && MocaImpl.isGroupMember(toUser))
            return;

        fileId = scb.get("fileid");
        type = scb.get("type");
        uploadUrl = scb.get("url");
        boolean isPresentationShare = scb.containsKey("presentationshare");

        MediaItem entry = SessionManager.findEntry(fileId, false);
        if (scb.containsKey("grouppicture")) {
            // Picture URL is the upload URL followed by the file id and a flag, e.g. "u?id=" and
            // "f9" give "u?id=f9&custompic=true".
            uploadUrl = uploadUrl + fileId + "&custompic=true";
            GroupStore.getInstance().updatePicUrl(groupId, uploadUrl);
            MocaMessages.uploadGroupPicture(groupId, uploadUrl);
            return;
        }
        else if (entry != null && entry.customPicture) {
            if (type != null && type.equals("download"))
                MocaMessages.setCustomPicture(new StringBuilder().append(uploadUrl).append(fileId).append("&custompic=true").toString());
            else if (MocaImpl.isGroupMember(toUser))
                MocaMessages.setCustomPicture(new StringBuilder().append(uploadUrl).append(fileId).append("&custompic=true").toString());
            // The session entry is removed whether or not a custom picture was set.
            SessionManager.removeEntry("custpic", entry.getSessionId(), entry.isThumbnail());
            return;
        }

        // A one-to-one file from a contact this user has blocked is answered by deleting the
        // message and nothing is stored. This runs only after the custom-picture cases have
        // returned.
        if (!MocaImpl.isGroupMember(fromUser) && TextUtils.isEmpty(groupId) && isContactBlocked(fromUser)) {
            MocaMessages.deleteIm(fileId, fromUser, "", false);
            return;
        }
        // A missing or unparsable slide count becomes -1.
        int slideCount = TritonUtil.parseInt(scb.get("slidecount"), -1);
        MocaMessageUtils.ShareRecord fileRecord = FileRecordStore.getInstance().getById(fileId);

        if (!TextUtils.isEmpty(type) && !"upload".equals(type)) {
            if (type != null && type.equals("download")) {
                // A download notice for a file already recorded is ignored, so repeats store
                // nothing twice.
                if (fileRecord != null)
                    return;
                String fileName = TritonUtil.base64DecodeString(scb.get("filedisplayname"));
                String shareExt = null;
                if (isPresentationShare) {
                    shareExt = SdkFileUtils.getFileExtension(fileName);
                    // Presentation shares are accepted only when the file has a document
                    // extension.
                    if (!SdkFileUtils.isDocumentExtension(shareExt))
                        return;
                }
                String senderDisplayName = scb.get("fromdisplayname"),
                        fileSize = scb.get("filesize"), fileTTL = scb.get("ttl"),
                        desc = scb.get("msg"), target = scb.get("touser"),
                        time2 = scb.get("timestamp");

                time = TritonUtil.parseUtcTimestamp(time2, System.currentTimeMillis());
                // Presentation and live-conference files without a TTL default to 7200000 ms, two
                // hours.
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
                // A missing TTL parses to -1, so expireAt is set only for a positive TTL.
                long tcExpiry = TritonUtil.parseLong(fileTTL, -1L);
                MocaMessageUtils.ShareRecord file = null;

                MocaMessageUtils.ImMessage im = new MocaMessageUtils.ImMessage();
                im.imId = fileId;
                // When fromUser passes isGroupMember in a one-to-one transfer, the message is
                // filed under the recipient; otherwise under the sender.
                if (TextUtils.isEmpty(groupId) && MocaImpl.isGroupMember(fromUser))
                    im.mobileno = target;
                else
                    im.mobileno = fromUser;
                // With ftWithMsg on and a caption present, the caption is passed through
                // compressOrDecompress(false, ...) and base64-encoded; otherwise the file name is
                // stored encoded.
                im.message = session.ftWithMsg && !TextUtils.isEmpty(desc) ? TritonUtil.base64EncodeString(TritonUtil.compressOrDecompress(false, desc)) : TritonUtil.base64EncodeString(fileName);
                im.type = entry2.getImType();
                im.gid = groupId;
                im.time = time;
                im.status = MocaImpl.isGroupMember(fromUser) ? MOCA_DIRECTION_STATUS.Sent : MOCA_DIRECTION_STATUS.Received;
                if (!MocaImpl.isGroupMember(fromUser))
                    im.localStatus = MOCA_DIRECTION_STATUS.Received;
                im.isReceived = !MocaImpl.isGroupMember(fromUser);
                im.ttl = fileTTL;
                if (tcExpiry > 0)
                    im.expireAt = time + tcExpiry;
                MessageDao.getInstance().insertRecord(false, im, true);

                // Unlike saveIm, path holds the sender's display name here and description holds
                // the upload URL.
                file = new MocaMessageUtils.ShareRecord();
                file.title = fileId;
                file.subject = im.mobileno;
                file.path = senderDisplayName;
                file.url = groupId;
                file.description = uploadUrl;
                file.fileName = fileName;
                file.size = entry2.getFileSize();
                file.shareType = entry2.getMediaType();
                file.scope = MocaImpl.isGroupMember(fromUser) ? MocaCommon.TransferStatus.Sent : MocaCommon.TransferStatus.Alert;
                file.endTime = im.time;
                file.tag = im.ttl;
                file.startTime = im.expireAt;
                file.mode = slideCount;
                file.enabled = MocaImpl.isGroupMember(fromUser);
                FileRecordStore.getInstance().insert(file);

                // The listener gets a MOCA_IM built from the stored row with fileInfo attached,
                // after both rows exist.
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
            // In the completion branch an unparsable timestamp falls back to the passed time, not
            // the current clock.
            time = TritonUtil.parseUtcTimestamp(scb.get("timestamp"), time);
            if (fileRecord != null) {
                ContentValues values = new ContentValues();
                // stored value of TransferStatus.Sent
                values.put(FileRecordStore.FileColumn.Status.name(), 5);
                if (isPresentationShare && fileRecord.shareType == MocaCommon.MediaType.DocShare && !TextUtils.isEmpty(uploadUrl))
                    values.put(FileRecordStore.FileColumn.Url.name(), uploadUrl);
                // Slide count is written only when none is stored yet (mode 0 or less) and the
                // payload supplied one.
                if (fileRecord.mode <= 0 && slideCount != -1)
                    values.put(FileRecordStore.FileColumn.SlideCount.name(), slideCount);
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
                    // Falls back to the stored conversation number when the payload has no
                    // recipient.
                    String tmp = TextUtils.isEmpty(toUser) ? im.mobileno : toUser;
                    listener.onSentIM("success", tmp, fileId);
                }
            }
            // A completed presentation share is downloaded after both rows are marked sent.
            if (isPresentationShare && fileRecord != null && fileRecord.shareType == MocaCommon.MediaType.DocShare)
                session.downloadFile(fileId);
        }
    }

    /**
     * With shouldNotify false this returns at once. Only roles 1 and 2 produce text; any other
     * role leaves the message null and posts nothing.
     */
    private void notifyModeratorChange(boolean shouldNotify, String gid, String userId, int role, long time) {
        String message = null;
        if (!shouldNotify)
            return;

        if (MocaImpl.isGroupMember(userId)) {
            // 1: moderator, 2: participant
            if (role == 1)
                message = "You are Moderator for this conversation now";
            else if (role == 2)
                message = "You are no longer Moderator for this conversation now";
        }
        else {
            // Other users are named by display name, wrapped in bold tags in the info text.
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
}
