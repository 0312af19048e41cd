/*
 * Handles server notifications for a messaging SDK: it reads the flag attributes attached to each
 * notification, updates the local contact, message, group and member stores, and reports each
 * change to an OnMocaListener. One long method checks the flags in a fixed order, and the first
 * flag found handles the notification and returns, so a notification carrying several flags is
 * handled only by the earliest branch. The branches share the static account state held in
 * MocaImpl.account and a static picture cache. Most branches write to the database before they
 * call the listener, so callbacks see stored data that is already updated.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import com.pelvino.tritonsdk.ContactRecord;
import com.pelvino.tritonsdk.GroupContactRecord;
import com.pelvino.tritonsdk.GroupRecord;
import com.pelvino.tritonsdk.ImMessage;
import com.pelvino.tritonsdk.RegistrationState;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Server-event callback object built on MocaJavaCB and also registered as a MocaFtListener; it
 * turns parsed server commands into store updates and OnMocaListener calls.
 */
public final class MocaImplCB extends MocaJavaCB  implements MocaFtListener
{
    private static final String logTag;

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * this object.
     */
    private final Handler handler = new Handler();

    /**
     * Static, so it is shared by every instance; keys are "c" plus a contact username for contact
     * picture URLs (stored base64-encoded) and "g" plus a group id for group picture data (stored
     * as received).
     */
    private static final HashMap<String,String> pictureCache;
    private final HashMap<String, TypingStatusTask> typingTasks = new HashMap<>();
    /**
     * Session used for contact lookups, group reloads, picture requests and account deletion.
     */
    private final MocaImpl session;
    /**
     * Receiver of every event this class reports; each branch below ends in one or more calls on
     * it or in a silent return.
     */
    private final OnMocaListener listener;

    /**
     * Dispatches one notification by testing inlineAttributes for a marker key, one branch after
     * another, and returns from the first branch that matches. contentAttributes may be passed in
     * already parsed; when it is null it is parsed here from the XML body, so callers can skip a
     * second parse. fcmInfo is non-null for push-delivered events and supplies the event time.
     */
    private void handleServerNotification(MocaCommon.ServerCommand typeEnum, String content, HashMap<String,String> inlineAttributes, HashMap<String,String> contentAttributes, MOCA_FCM_INFO fcmInfo)
    {
        // A push-delivered event carries an "fcm" inline flag, and its body holds an empty fcm
        // element that is stripped before parsing so it does not show up among the child values.
        boolean isFcmEvent = inlineAttributes.containsKey("fcm");
        String xmlData = isFcmEvent ? content.replace("<fcm/>", "") : content;
        if (contentAttributes == null)
        {
            contentAttributes = MocaXmlParser.parseChildMap(typeEnum, true, xmlData);
        }

        // Event time used for edit times, info messages and timestamp fallbacks: the push's own
        // time when present, otherwise the time of handling.
        long when = fcmInfo != null ? fcmInfo.when : System.currentTimeMillis();

        // Device-list event: rebuilds the cached device list of the account from the devices
        // element of the body.
        String tmp = inlineAttributes.get("selfdevicelist");
        if (tmp != null)
        {
            String username = contentAttributes.get("username");
            String deviceList = XmlUtils.extractTag(xmlData, "devices");
            String deviceListXml = "<devices>" + deviceList + "</devices>";
            // The inner devices XML is wrapped again in a devices element so the item parser sees
            // one root; if no items are found the method returns before the cache is cleared, so
            // the old device list stays in place.
            List<Map<String,String>> list = MocaXmlParser.parseItemMaps(deviceListXml, "name", "udid");
            if (list == null || list.size() == 0)
            {
                return;
            }

            // get the timestamps of the devices that are currently cached
            HashMap<String, Long> whenMap = new HashMap<>();
            for (MOCA_DEVICE_INFO d : MocaImpl.account.devices)
            {
                whenMap.put(d.deviceKey, d.when);
            }

            // number of devices registered with the account
            String countStr = contentAttributes.get("registereddevices");
            // The registereddevices count is stored in account.unreadCount and passed to the
            // listener; the current value is given as the parse fallback argument.
            MocaImpl.account.unreadCount = TritonUtil.parseLong(countStr, MocaImpl.account.unreadCount);
            // Cleared only after the old timestamps have been copied into whenMap, so the rebuilt
            // entries can get them back.
            MocaImpl.account.devices.clear();

            if (list.size() > 1)
            {
                session.isSubscribed(MocaSettings.MOCA_FEATURE.MultiLogin);
            }

            ArrayList<MOCA_DEVICE_INFO> result = new ArrayList<>();
            for (Map<String,String> map : list)
            {
                String name = map.get("name");
                String id = map.get("udid");
                // Each device is built with the md5 hex of its udid plus the raw udid and name.
                String hashedId = TritonUtil.md5Hex(id);

                MOCA_DEVICE_INFO dev = new MOCA_DEVICE_INFO(hashedId, id, name);
                if (id != null)
                {
                    // Marks the device whose udid equals the account sessionId as this device; a
                    // null udid leaves the flag at its default.
                    dev.isSelf = id.equals(MocaImpl.account.sessionId);
                }

                // The old timestamp carries over only when a cached deviceKey equals the raw udid
                // reported now; other devices keep the when value set by the constructor.
                if (whenMap.containsKey(id))
                {
                    dev.when = whenMap.get(id);
                }

                result.add(dev);
            }

            MocaImpl.account.devices.addAll(result);
            // The listener gets the same list that was just stored and the count parsed above.
            listener.onActiveDevices(username, result, MocaImpl.account.unreadCount);
            return;
        }

        // Contact-info event: presence, status message and last-seen update for one contact.
        tmp = inlineAttributes.get("ctinfo");
        if (tmp != null)
        {

            // This the complete profile update for the contact , here we will be
            // getting updates like lastseen, presence, status message
            String from =  contentAttributes.get("contactusername");
            String presence =  contentAttributes.get("presence");
            String statusMessage = contentAttributes.get("statusmsg");

            // When the sender passes MocaImpl.isGroupMember, the still-encoded presence and status
            // go to updateProfile, because the base64 decoding happens only further down.
            if (MocaImpl.isGroupMember(from))
            {
                // this is my own profile info
                updateProfile(presence,statusMessage);
                return;
            }

            // Info about contacts not found through the session is dropped.
            MOCA_CONTACT contact = session.findContact(false, from);
            if (contact == null)
            {
                return;
            }

            String lastSeen = contentAttributes.get("lastseen");
            presence = TritonUtil.base64DecodeString(presence);
            statusMessage = TritonUtil.base64DecodeString(statusMessage);

            // Blocking in either direction hides the contact: presence is forced to Offline and
            // its downloaded custom picture file is deleted. If the stored presence is already
            // Offline the event is dropped, which avoids repeating the write and the file delete.
            boolean isBlocked = contact.isBlocked || contact.iAmBlocked;
            if (isBlocked)
            {
                if (contact.presence.equals("Offline"))
                    return;

                presence = "Offline";

                String picPath = SdkFileUtils.buildCustomPicPath(from, true);
                SdkFileUtils.deleteFile(picPath);
            }

            // Only the direction where this user is blocked by the contact also blanks the status
            // message.
            if (contact.iAmBlocked)
            {
                statusMessage = "";
            }

            // buildUpdateValues returns only the columns to write; an empty result means no
            // database write and no callback.
            ContentValues cv = contact.buildUpdateValues(presence, statusMessage, lastSeen);
            if (cv.size() != 0)
            {
                ContactDatabase.getInstance().updateContact(cv, from);

                // For blocked contacts the row is still updated, but the listener is not told.
                if (!isBlocked)
                {
                    listener.onContactInfo(contact.mobileNo, contact.presence, contact.statusMsg, contact.lastSeenAt);
                }
            }

            return;
        }

        // Block-status event; only payloads that carry an iamblocked or unblocked child are
        // handled, and all others return here.
        tmp = inlineAttributes.get("ctstatus");
        if (tmp != null)
        {
            if (!contentAttributes.containsKey("iamblocked") && !contentAttributes.containsKey("unblocked"))
            {
                return;
            }

            String from =  contentAttributes.get("fromuser");
            String username =  contentAttributes.get("username");

            boolean isMine =  MocaImpl.isGroupMember(from);
            // When the sender passes isGroupMember the action came from this account, and the
            // affected contact is the username field; otherwise the affected contact is the
            // sender.
            String xuser = isMine ? username : from;
            MOCA_CONTACT contact = session.findContact(false, xuser);
            if (contact == null)
            {
                return;
            }

            // A present iamblocked key means blocked; a payload with only unblocked means
            // unblocked, and that path writes no presence or status changes.
            boolean iamBlocked = contentAttributes.containsKey("iamblocked");

            // reflect changes into DB
            ContentValues cv = new ContentValues();
            if (iamBlocked)
            {
                contact.presence = "Offline";
                contact.statusMsg = "";

                cv.put(ContactDatabase.ContactColumn.Presence.name(), contact.presence);
                cv.put(ContactDatabase.ContactColumn.StatusMsg.name(), contact.statusMsg);
            }

            // Actions taken by this account set the Blocked column, and the final listener
            // argument is false. Actions taken by the contact set the IAB column, and that
            // argument is true.
            if (isMine)
            {
                cv.put(ContactDatabase.ContactColumn.Blocked.name(), iamBlocked);
                ContactDatabase.getInstance().updateContact(cv, contact.mobileNo);

                // reflect changes into in-memory objects
                session.findContact(true, null);

                // Blocking reports the Offline presence and empty status set above; unblocking
                // asks the server for fresh presence instead.
                if (iamBlocked)
                {
                    listener.onContactBlocked(true, contact.mobileNo, false);
                    listener.onContactInfo(contact.mobileNo, contact.presence, contact.statusMsg, contact.lastSeenAt);
                }
                else
                {
                    listener.onContactUnblocked(true, contact.mobileNo, false);

                    // get user presence
                    MocaMessages.getContactPresence(contact.mobileNo);
                }
            }
            else
            {
                // Same flow as above, but it writes the IAB column; on block the listener is also
                // told the contact picture is gone (null), and on unblock both presence and
                // picture are fetched again.
                cv.put(ContactDatabase.ContactColumn.IAB.name(), iamBlocked);

                ContactDatabase.getInstance().updateContact(cv, contact.mobileNo);
                session.findContact(true, null);

                if (iamBlocked)
                {
                    listener.onContactBlocked(true, contact.mobileNo, true);
                    listener.onContactInfo(contact.mobileNo, contact.presence, contact.statusMsg, contact.lastSeenAt);
                    listener.onReceivedContactPicture(contact.mobileNo, null);
                }
                else
                {
                    listener.onContactUnblocked(true, contact.mobileNo, true);

                    // get user presence
                    MocaMessages.getContactPresence(contact.mobileNo);

                    // get the user picture
                    MocaMessages.setUserPicture(contact.mobileNo, false);
                }
            }

            return;
        }

        // Location event: forwards a contact's coordinates unless the contact is unknown or
        // blocked in either direction.
        tmp = inlineAttributes.get("locationinfo");
        if (tmp != null)
        {
            String from =  contentAttributes.get("contactusername");

            MOCA_CONTACT contact = session.findContact(false, from);
            if (contact == null)
            {
                return;
            }

            String latitude =  contentAttributes.get("latitude");
            String longitude =  contentAttributes.get("longitude");
            String udid =  contentAttributes.get("udid");

            if (contact.isBlocked || contact.iAmBlocked)
            {
                return;
            }

            MocaSettings.MOCA_LOCATION location = new MocaSettings.MOCA_LOCATION();
            location.latitude = latitude;
            location.longitude = longitude;

            // The location id joins the username and the md5 hex of the reporting device's udid
            // with an underscore, so one contact's devices get separate ids, for example "alice_"
            // followed by the hash of that device's udid.
            String id = from + "_" + TritonUtil.md5Hex(udid);
            location.userId = id;
            location.user = from;

            listener.onLocation(location);
            return;
        }

        // Active-call event: only the count tag is read and forwarded as a string.
        tmp = inlineAttributes.get("activecallinfo");
        if (tmp != null)
        {
            // get the interesting values
            String count =  XmlUtils.extractTag(xmlData, "count");
            listener.onServerNotify("activecallinfo", "count", "" + count);

            return;
        }

        // Own-status events are passed to ignoreEvent with the cleaned body and are not reported.
        tmp = inlineAttributes.get("mystatus");
        if (tmp != null)
        {
            ignoreEvent(true, xmlData);
            return;
        }

        // Message-edit event: rewrites a stored message with the new text and reports it as
        // edited.
        tmp = inlineAttributes.get("imedit");
        if (tmp != null)
        {
            String imId = contentAttributes.get("imid");
            if (TextUtils.isEmpty(imId))
            {
                return;
            }

            String message = contentAttributes.get("msg");
            // Edits for messages not in the local store, or without an imid, are ignored.
            ImMessage local = MessageDao.getInstance().findByImId(imId);
            if (local == null)
            {
                return;
            }

            MOCA_IM im = new MOCA_IM(local, false);
            // The listener gets the text after TritonUtil.compressOrDecompress with false, while
            // the database Message column gets the text exactly as received.
            im.message = TritonUtil.compressOrDecompress(false,message);
            im.lastEditTime = when;
            im.isEdited = true;

            ContentValues cv = new ContentValues();
            cv.put(MessageDao.MessageColumn.Message.name(), message);
            cv.put(MessageDao.MessageColumn.IsEdited.name(), true);
            cv.put(MessageDao.MessageColumn.LastEditTime.name(), im.lastEditTime);
            // delivered
            cv.put(MessageDao.MessageColumn.Status.name(), 4);
            MessageDao.getInstance().update(cv, imId);

            // A non-empty group id on the stored message decides whether the group or the
            // one-to-one edit callback fires.
            if (!TextUtils.isEmpty(local.gid))
            {
                listener.onReceivedGroupEditIM(local.gid, imId, im);
            }
            else
            {
                listener.onReceivedEditIM(local.mobileno, imId, im);
            }

            return;
        }

        // Like event: reports like or dislike for a stored message; islike is parsed with false as
        // the fallback argument.
        tmp = inlineAttributes.get("likemessage");
        if (tmp != null)
        {
            String imId = contentAttributes.get("imid");
            if (TextUtils.isEmpty(imId))
            {
                return;
            }

            String xstatus = contentAttributes.get("islike");
            boolean like = TritonUtil.parseBool(xstatus, false);

            ImMessage rec = MessageDao.getInstance().findByImId(imId);
            if (rec == null)
            {
                return;
            }

            String mobileno = rec.mobileno;
            String gid = null;

            // Group messages are reported with the group id and a null mobile number; direct
            // messages with the mobile number and a null group id.
            if (!TextUtils.isEmpty(rec.gid))
            {
                gid = rec.gid;
                mobileno = null;
            }

            listener.onReceivedLikeDislikeInfo(true, mobileno, gid, imId, like);
            return;
        }

        String messageType;
        String imid;
        messageType = "deleteim";
        // Single delete event; the first deleteIm argument tells it whether the event came with
        // push info.
        if (inlineAttributes.get(messageType) != null)
        {
            imid =  contentAttributes.get("imid");
            deleteIm(fcmInfo != null, null, imid, null, true);
            return;
        }

        // Review event for a group message: any status other than a missing value or "ignored"
        // maps to ReviewStatus.None. For example "approved" gives None, and no status at all gives
        // Ignored.
        tmp = inlineAttributes.get("review");
        if (tmp != null)
        {
            // manage group im review status
            String imId = contentAttributes.get("imid");
            String gid = contentAttributes.get("groupid");
            String xstatus = contentAttributes.get("status");
            String from = contentAttributes.get("reviewby");

            MocaSettings.ReviewStatus newStatus = MocaSettings.ReviewStatus.None;
            if (xstatus == null || xstatus.equals("ignored"))
            {
                newStatus = MocaSettings.ReviewStatus.Ignored;
            }

            // update im in DB
            MessageDao.getInstance().updateReviewStatus(imId, newStatus, from);
            listener.onReceivedReviewIM(newStatus, gid, from, imId, from);
            return;
        }

        // Bulk deletion of group messages: the groupims element is re-wrapped for the item parser,
        // and each item is deleted with its reviewer passed along.
        tmp = inlineAttributes.get("messagedeleted");
        if (tmp != null)
        {
            String itemsXml = XmlUtils.extractTag(xmlData, "groupims");
            String groupXml = "<groupims>" + itemsXml + "</groupims>";
            List<Map<String,String>> list = MocaXmlParser.parseItemMaps(groupXml, "groupid", "imid", "reviewby");
            if (list == null || list.size() == 0) {
                return;
            }

            for (Map<String,String> map : list) {
                String imid1 = map.get("imid");
                String reviewby = map.get("reviewby");
                deleteIm(fcmInfo != null, null, imid1, reviewby, true);
            }

            return;
        }

        tmp = inlineAttributes.get("imrecalled");
        if (tmp != null) {
            String from =  contentAttributes.get("recalledmobile");
            String imid1 =  contentAttributes.get("imid");
            handleRecalledIm(from, imid1, true);
            return ;
        }

        // Deletion of a whole conversation with one contact; every locally stored message for that
        // contact is removed, whatever the action is.
        tmp = inlineAttributes.get("deleteimbycontact");
        if (tmp != null)
        {
            String from =  contentAttributes.get("contactusername");
            String xstatus = TritonUtil.lowerCaseOrEmpty(contentAttributes.get("action"));
            // The action is lowercased first, so "Clear" or "CLEARALL" both count as emptied,
            // while "delete" does not.
            boolean isEmptied = xstatus.contains("clear");
            List<ImMessage> records = MessageDao.getInstance().loadByContact(from, -1);
            // The listener fires even when there was nothing to delete locally.
            if (records != null && records.size() != 0)
            {
                ArrayList<String> deletedList = new ArrayList<>();
                for (ImMessage rec : records)
                {
                    deletedList.add(rec.imId);
                }
                MessageDao.getInstance().deleteByIds(deletedList, from, null, null);
            }

            listener.onDeleteIMByContact(true, from, isEmptied);
            return;
        }

        // Deletion of a group's messages; it is handled only when the sender passes isGroupMember,
        // and otherwise the notification is consumed silently.
        tmp = inlineAttributes.get("deleteimbygroupid");
        if (tmp != null)
        {
            String groupId = contentAttributes.get("groupid");
            String from = contentAttributes.get("fromuser");
            if (MocaImpl.isGroupMember(from))
            {
                String xstatus = TritonUtil.lowerCaseOrEmpty(contentAttributes.get("action"));
                boolean isEmptied = xstatus.contains("clear");

                // Delete group IMs from local DB
                List<ImMessage> list = MessageDao.getInstance().loadByGroupId(groupId, -1);
                if (list.size() != 0)
                {
                    ArrayList<String> selfIms = new ArrayList<>();
                    ArrayList<String> otherIms = new ArrayList<>();
                    for (ImMessage rec : list)
                    {
                        // Messages this account sent are removed outright; received ones are only
                        // marked deleted through markDeleted.
                        boolean isReceived = rec.received;
                        String imId = rec.imId;
                        if (isReceived)
                            otherIms.add(imId);
                        else
                            selfIms.add(imId);
                    }

                    MessageDao.getInstance().deleteByIds(selfIms, null, groupId, null);
                    MessageDao.getInstance().markDeleted(groupId, otherIms);
                }

                listener.onDeleteIMByGid(true, groupId, isEmptied);
            }

            return;
        }

        // Group membership and rename events share one block because they share the same
        // sentence-building and reporting flow; the flag chosen first (add, then rename, then
        // delete) decides the path.
        boolean hasAdd, hasDel, hasRename;
        hasAdd = inlineAttributes.get("groupadd") != null;
        hasDel = inlineAttributes.get("groupdelete") != null;
        hasRename = inlineAttributes.get("renamegroup") !=null;

        if (hasAdd || hasRename || hasDel)
        {
            String from =  contentAttributes.get("fromuser");
            // Events without a sender are ignored.
            if (TextUtils.isEmpty(from))
            {
                return;
            }

            String xregisterTime = contentAttributes.get("timestamp");
            // The event timestamp falls back to the event time when missing or unparsable, and it
            // is also the fallback for the group creation time.
            long registerTime = TritonUtil.parseUtcTimestamp(xregisterTime, when);

            // details of the contact who has been added or deleted
            String contact = TritonUtil.nonEmptyOrEmpty(contentAttributes.get("contactusername"));

            String groupId = contentAttributes.get("groupid");

            final String rawGroupName =  contentAttributes.get("groupname");
            final String owner =  contentAttributes.get("owner");

            // first decode the group name
            String groupName = TritonUtil.base64DecodeString(rawGroupName);

            // check for group already existance
            GroupContactRecord local = GroupStore.getInstance().findByGid(groupId);
            if (local != null)
            {
                // A rename to the name already stored is a no-op: isNotEqual false means the names
                // match, for example "Team" renamed to "Team" returns here.
                if (hasRename && !TritonUtil.isNotEqual(local.groupName, groupName))
                {
                    return;
                }


                if (TextUtils.isEmpty(from))
                {
                    from = local.mobileNo;
                }
            }

            // get the user in friendly form for display
            String user = from;
            user = ContactDatabase.getInstance().getDisplayName(user);
            // The sender's display name is HTML-escaped, bolded and given a trailing space, so the
            // sentences below can append "has renamed…" or "removed…" directly.
            user = "<b>" + htmlText(user) + "</b> ";

            MOCA_IM groupCreateIm = null;
            boolean groupEnabled;

            if (hasAdd)
            {
                // Groups are enabled unless the event says otherwise.
                groupEnabled = TritonUtil.parseBool(contentAttributes.get("enable"), true);

                if (local == null)
                {
                    long createTimestamp = TritonUtil.parseUtcTimestamp(contentAttributes.get("createtimestamp"), registerTime);
                    GroupContactRecord rec = new GroupContactRecord();
                    rec.groupId = groupId;
                    rec.groupName = groupName;
                    rec.mobileNo = owner;
                    rec.isEnabled = groupEnabled;

                    // A createtimestamp parse result of -1 leaves createdAt at the record default.
                    if (createTimestamp != -1)
                    {
                        rec.createdAt = createTimestamp;
                    }

                    GroupStore.getInstance().insert(rec);

                    // internally show ui group info, it has no imId
                    if (!MocaImpl.account.isSyncing())
                    {
                        MOCA_IM custInfo = createUiInfoMessage(null, groupId, "<b>" + htmlText(ContactDatabase.getInstance().getDisplayName(owner)) + "</b>" + " has created <b>" + htmlText(groupName) + "</b>" + " conversation", createTimestamp);
                        groupCreateIm = custInfo;
                    }
                }
                else
                {
                    // Adding to an existing group drops its cached picture and stored picture URL,
                    // so the picture is fetched again after the listener calls below.
                    pictureCache.remove("g" + groupId);
                    GroupStore.getInstance().updatePicUrl(groupId, "");

                    // group is already exist
                    if (local.isDeleted)
                    {
                        ContentValues cv = new ContentValues();
                        if (local.isEnabled != groupEnabled)
                        {
                            cv.put(GroupStore.GroupColumn.IsEnabled.name(), groupEnabled);
                        }

                        cv.put(GroupStore.GroupColumn.IsDeleted.name(), false);
                        cv.put(GroupStore.GroupColumn.Name.name(), groupName);
                        GroupStore.getInstance().updateValues(cv, groupId);
                    }
                }
            }
            else if (hasRename && local != null)
            {
                ContentValues cv = new ContentValues();
                cv.put(GroupStore.GroupColumn.Name.name(), groupName);
                GroupStore.getInstance().updateValues(cv, groupId);
            }

            StringBuilder sb = new StringBuilder();
            MOCA_IM im = null;
            // Snapshot of members stored before this event; the add loop checks against it, so
            // members already present produce no insert and no sentence entry.
            final List<String> groupMemebers = GroupMemberTable.getInstance().getRemoteUsernames(groupId);

            String tranid = null;

            if (hasAdd)
            {
                // add the contact as group member
                String contacts = XmlUtils.extractTag(xmlData, "contacts");
                contacts = "<contacts>" + contacts + "</contacts>";
                tranid =  contentAttributes.get("transactionid");
                tranid = TritonUtil.nonEmptyOrEmpty(tranid);

                List<Pair<String,String>> items = new ArrayList<>();

                // Two payload forms are accepted: item elements with username and displayname, or
                // a plain comma list in which each username also stands as its display name.
                if (contacts.contains("username"))
                {
                    List<Map<String,String>> contactInfoList = MocaXmlParser.parseItemMaps(contacts, "username", "displayname");
                    for (Map<String,String> map : contactInfoList)
                    {
                        items.add(new Pair<>(map.get("username"), map.get("displayname")));
                    }
                }
                else
                {
                    ArrayList<String> usernames = TritonUtil.splitCommaList(contacts);
                    if (usernames.size() != 0)
                    {
                        for (String username : usernames)
                            items.add(new Pair<>(username, username));
                    }
                }

                ArrayList<String> moderators = TritonUtil.splitCommaList(contentAttributes.get("moderators"));

                boolean isFirst = true;
                for (Pair<String,String> item : items)
                {
                    // if the contact already exist to this group then ignore it
                    if (groupMemebers.contains(item.first))
                    {
                        continue;
                    }

                    // In member records groupName holds the member username, name holds the
                    // transaction id and ownerId holds the display name; getMembersByTransaction
                    // and the isGroupMember checks below read the fields back that way.
                    GroupRecord record = new GroupRecord();
                    record.groupId = groupId;
                    record.groupName = item.first;
                    record.name = tranid;

                    boolean isOwner = item.first.equals(owner);

                    // Role 0 marks the owner and 1 a moderator; other members keep the record
                    // default.
                    if (isOwner)
                    {
                        // owner
                        record.role = 0;
                    }
                    else if (moderators.contains(item.first))
                    {
                        // moderator
                        record.role = 1;
                    }

                    // get the display name
                    String displayName = ContactDatabase.getInstance().getDisplayName(item.first);
                    record.ownerId = displayName;
                    // When no local display name exists (getDisplayName returns the username
                    // itself), contactdisplayname is used only if this item is the event's
                    // contact, otherwise the item's own display name. The chosen value is
                    // base64-decoded. For example, adding bob with event contact carol takes bob's
                    // item display name.
                    if (displayName.equals(item.first))
                    {
                        displayName = contentAttributes.get("contactdisplayname");
                        if (TextUtils.isEmpty(displayName) || !contact.equals(item.first))
                        {
                            displayName = item.second;
                        }

                        record.ownerId = TritonUtil.base64DecodeString(displayName);
                    }

                    GroupMemberTable.getInstance().insertMember(record);

                    // The owner is left out of the "added" sentence; isFirst puts commas only
                    // between names, giving for example "<b>Bob</b>, <b>you</b>".
                    if (!isOwner)
                    {
                        if (!isFirst)
                        {
                            sb.append(", ");
                        }

                        if (MocaImpl.isGroupMember(record.groupName))
                        {
                            sb.append("<b>you</b>");
                        }
                        else
                        {
                            sb.append("<b>").append(htmlText(record.ownerId)).append("</b>");
                        }

                        isFirst = false;
                    }
                }

                // When the transaction id matches a stored message and members are stored under
                // that transaction, the sentence is rebuilt from every member of the transaction
                // and the stored message is rewritten in place, so one info message grows as
                // further adds arrive.
                if (!TextUtils.isEmpty(tranid))
                {
                    ImMessage messageRec = MessageDao.getInstance().findByImId(tranid);


                    List<GroupRecord> adds;
                    StringBuilder sb1 = null;

                    if (messageRec != null && (adds = GroupMemberTable.getInstance().getMembersByTransaction(groupId, tranid)).size() != 0)
                    {
                        sb1 = new StringBuilder("<b>");
                        int addsCount  = 0;

                        for (GroupRecord rec : adds)
                        {
                            // skip the owner
                            if (rec.role == 0)
                                continue;

                            if (addsCount != 0)
                                sb1.append(", ");

                            if (MocaImpl.isGroupMember(rec.groupName))
                            {
                                sb1.append("<b>you</b>");
                            }
                            else
                            {
                                sb1.append(htmlText(rec.ownerId));
                            }

                            addsCount++;
                        }

                        sb1.append("</b>");
                    }

                    // sb1 stays null when either lookup above failed, and then the freshly built
                    // sentence is used instead of editing the stored message.
                    if (!TextUtils.isEmpty(sb1))
                    {
                        sb = new StringBuilder(user + " added " + sb1 + " to this conversation");
                        ContentValues cv = new ContentValues();
                        cv.put(MessageDao.MessageColumn.IsEdited.name(), true);
                        // The stored message text is base64-encoded, while the listener copy keeps
                        // the plain HTML sentence.
                        cv.put(MessageDao.MessageColumn.Message.name(), TritonUtil.base64EncodeText(sb.toString(),true));
                        MessageDao.getInstance().update(cv,tranid);

                        if (messageRec != null)
                        {
                            im = new MOCA_IM(messageRec, true);
                            im.isEdited = true;
                            im.message = sb.toString();
                        }


                    }
                }

                // The new-member sentence is wrapped only when no stored message was edited and at
                // least one non-owner was added.
                if (im == null && sb.length() != 0)
                {
                    sb = new StringBuilder(user + " added " + sb.toString() + " to this conversation");
                }
            }
            else if (hasRename)
            {
                sb = new StringBuilder(user + "has renamed the conversation to <b>" + htmlText(groupName) + "</b>");
            }
            else if (hasDel)
            {
                // A removal counts only if the contact was in the member snapshot and deleteMember
                // reports success; otherwise sb stays empty and no listener call below fires.
                if (groupMemebers.contains(contact))
                {
                    // delete the user from group member
                    if (GroupMemberTable.getInstance().deleteMember(groupId, contact))
                    {
                        if (MocaImpl.isGroupMember(contact))
                        {
                            sb = new StringBuilder(user + "removed <b>you</b> from this conversation");
                            // Being removed oneself marks the whole group deleted locally.
                            GroupStore.getInstance().setDeleted(groupId, true);

                        }
                        else
                        {
                            String name = contact;
                            name = ContactDatabase.getInstance().getDisplayName(name);
                            sb = new StringBuilder(user + "removed <b>" + htmlText(name) + "</b> from this conversation");
                        }

                    }
                }
            }

            // Reloads the session's group contacts after all database writes so in-memory state
            // matches before listeners run.
            session.loadGroupContacts();

            // The creation message is emitted even when no membership sentence was built.
            if (groupCreateIm != null)
            {
                listener.onReceivedGroupIM(groupCreateIm.gid, groupCreateIm.imId, groupCreateIm);
            }

            // Group callbacks fire only when a sentence exists; an add whose contacts were all
            // already members reports nothing beyond a possible creation message.
            if (sb.length() != 0)
            {
                if (im != null)
                {
                    listener.onReceivedGroupEditIM(im.gid, im.imId, im);
                }
                else
                {
                    String s = sb.toString();
                    // The transaction id doubles as the info message id for adds; it is null for
                    // renames and removals, so createUiInfoMessage gets no id there.
                    MOCA_IM im2 = createUiInfoMessage(tranid, groupId, s, when);
                    listener.onReceivedGroupIM(groupId, im2.imId, im2);
                }

                if (hasAdd)
                {
                    listener.onContactAddedToGroup(true, groupId, contact, from);
                    session.getGroupPicture(groupId, true);
                }
                else if (hasRename)
                {
                    listener.onRenamedGroup(true, groupId, groupName);
                }
                else if (hasDel)
                {
                    listener.onContactDeletedFromGroup(true, groupId, contact);
                }
            }

            return;
        }

        // Enable and disable events toggle the group flag; if both flags are present, enablegroup
        // wins.
        if (inlineAttributes.get("disablegroup") != null || inlineAttributes.get("enablegroup") != null)
        {
            String groupId = contentAttributes.get("groupid");
            String from = contentAttributes.get("fromuser");
            boolean enabled = inlineAttributes.get("enablegroup") != null;

            GroupStore.getInstance().setEnabled(groupId, enabled);
            listener.onChangeGroupStatus(groupId, from, enabled ? "enabled" : "disabled");
            return;
        }

        tmp = inlineAttributes.get("groupdeleted");
        if (tmp != null)
        {
            String groupId = contentAttributes.get("groupid");
            String from = contentAttributes.get("fromuser");

            // A deletion by this account goes to handleDeletedGroup. A deletion by someone else
            // marks the group deleted, removes its picture file and posts an info message, but
            // only for a group that is stored and not yet marked deleted.
            if (MocaImpl.isGroupMember(from))
            {
                handleDeletedGroup(groupId, true);
            }
            else
            {
                GroupContactRecord local = GroupStore.getInstance().findByGid(groupId);
                if (local != null && !local.isDeleted)
                {
                    SdkFileUtils.deleteFile(SdkFileUtils.buildGroupPicPath(groupId, true));
                    String name = ContactDatabase.getInstance().getDisplayName(from);
                    GroupStore.getInstance().setDeleted(groupId, true);

                    MOCA_IM im = createUiInfoMessage(null, groupId, "Group deleted by <b>" + htmlText(name) + "</b>", when);
                    listener.onReceivedGroupIM(groupId, im.imId, im);
                }

                // Queried again after the update; the final listener argument is true when the
                // group record still exists locally.
                boolean isRemoved = GroupStore.getInstance().findByGid(groupId) == null;
                listener.onDeletedGroup(true, groupId, from, !isRemoved);
            }

            return;
        }

        tmp = inlineAttributes.get("changegrouprole");
        if (tmp != null || inlineAttributes.get("grouprole") != null ||
                inlineAttributes.get("groupinfo") != null)
        {
            // Role events are applied only when the account is ready, except explicit
            // changegrouprole events, which are applied at any time.
            if (MocaImpl.account.isReady() || inlineAttributes.get("changegrouprole") != null)
            {
                String gid;
                String username;
                MOCA_GROUP_ROLE role;

                // groupinfo events always name a moderator; the other two kinds carry the role in
                // the payload.
                if (inlineAttributes.get("groupinfo") != null)
                {
                    gid = contentAttributes.get("groupid");
                    username = contentAttributes.get("moderator");
                    role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR;
                }
                else
                {
                    gid = contentAttributes.get("groupid");
                    username = contentAttributes.get("contactusername");
                    role = MOCA_GROUP_ROLE.get(contentAttributes.get("role"));
                }

                // check in local DB the role of this contact in group
                MOCA_GROUP_ROLE existRole = null;
                List<GroupRecord> list;

                list = GroupMemberTable.getInstance().getMembers(gid);
                for (int i = 0; i < list.size(); i++)
                {
                    if (!list.get(i).groupName.equals(username))
                    {
                        continue;
                    }

                    // Stored roles are ordinals and are turned back into enum values through their
                    // string form; if the member is not found existRole stays null and the update
                    // goes ahead.
                    existRole = MOCA_GROUP_ROLE.get(""+ list.get(i).role);
                    break;
                }

                // if the role is same as existed then no need to update
                if (role == existRole)
                {
                    return;
                }

                // role is different so update it a new one
                ContentValues cv = new ContentValues();
                // The role is written as its ordinal, the same form read back above.
                cv.put(GroupMemberTable.MemberColumn.Role.name(), role.ordinal());
                GroupMemberTable.getInstance().updateMember(cv, gid, username);

                // MUST report to GUI about this event
                listener.onChangeGroupRole(gid, username, role);

                // notify about changes in moderator
                notifyModeratorChange(true, gid, username, role.ordinal(), when);
            }

            return;
        }

        // Contact picture event: blocked contacts lose any downloaded picture, a missing file id
        // triggers a server request, and otherwise the download URL is cached and handed to
        // uploadPicture.
        tmp = inlineAttributes.get("custompicture");
        if (tmp != null)
        {
            String from =  contentAttributes.get("contactusername");
            if (TextUtils.isEmpty(from))
            {
                return;
            }

            ContactRecord rec = ContactDatabase.getInstance().getContact(from);
            if (rec != null && (rec.isBlocked || rec.iAmBlocked))
            {
                // remove the pic if already downloaded
                if (!TextUtils.isEmpty(rec.downloadPath))
                {
                    pictureCache.remove("c" + from);
                    ContactDatabase.getInstance().setDownloadPath(4, from, "");
                }

                return;
            }

            String picId =  contentAttributes.get("fileid");

            if (TextUtils.isEmpty(picId)) {
                // request the profile picture from server
                MocaMessages.setUserPicture(from, true);
                return;
            }

            // The URL is restBaseUrl followed by the downloadfile.php path with filename set to
            // the file id and custompic set to true; it is cached base64-encoded under "c" plus
            // the username.
            String url = MocaImpl.account.restBaseUrl + "downloadfile.php?filename=" + picId + "&custompic=true";

            pictureCache.put("c" + from, TritonUtil.base64EncodeString(url));
            uploadPicture(false, from);
            return;
        }

        tmp = inlineAttributes.get("customgrouppicture");
        if (tmp != null)
        {

            String groupId =  contentAttributes.get("groupid");

            if (TextUtils.isEmpty(groupId))
            {
                return;
            }

            // Picture events for unknown groups are ignored; inline picture data is cached as
            // received under "g" plus the group id, and without data a fetch is requested only for
            // groups not marked deleted.
            GroupContactRecord rec = GroupStore.getInstance().findByGid(groupId);
            if (rec == null)
                return;

            String data = contentAttributes.get("picturedata");
            if (!TextUtils.isEmpty(data))
            {
                pictureCache.put("g"+groupId, data);
                uploadPicture(true, groupId);
            }
            else if (!rec.isDeleted)
            {
                MocaMessages.setGroupPicture(groupId, true);
            }

            return;
        }

        tmp = inlineAttributes.get("deletecustompicture");
        if (tmp != null)
        {
            String from =  contentAttributes.get("contactusername");
            if (TextUtils.isEmpty(from))
            {
                return ;
            }

            // Removal of this account's own picture clears the local custom pictures path, the
            // account serverUrl and the Picture column of the own contact row before reporting.
            if (MocaImpl.isGroupMember(from))
            {
                String picPath = SdkFileUtils.buildCustomPicsPath(true);
                SdkFileUtils.deleteFile(picPath);

                MocaImpl.account.serverUrl = null;

                ContentValues cv = new ContentValues();
                cv.put(ContactsTable.ContactColumn.Picture.name(), "");
                ContactsTable.getInstance().updateContact(cv, MocaImpl.account.getUserId());
                listener.onProfilePictureChanged(true, picPath);
            }
            else
            {
                // case of contact
                String picPath = SdkFileUtils.buildCustomPicPath(from, true);
                // When clearing the stored download path changes nothing and no readable file
                // exists, there is nothing to remove and no callback fires.
                boolean isDeleted = ContactDatabase.getInstance().setDownloadPath(1, from, "");
                if (!isDeleted && !SdkFileUtils.isReadableFile(picPath))
                {
                    return;
                }

                SdkFileUtils.deleteFile(picPath);

                // call the listener api
                listener.onReceivedContactPicture(from, null);
            }

            return;
        }

        tmp = inlineAttributes.get("deletegrouppicture");
        if (tmp != null)
        {
            final String groupId = contentAttributes.get("groupid");
            if (TextUtils.isEmpty(groupId)) {
                return;
            }

            String picPath = SdkFileUtils.buildGroupPicPath(groupId, true);
            // Same check for groups: no stored URL cleared and no readable file means the event is
            // dropped.
            boolean isDeleted = GroupStore.getInstance().updatePicUrl(groupId, "");
            if (!isDeleted && !SdkFileUtils.isReadableFile(picPath))
            {
                return ;
            }

            SdkFileUtils.deleteFile(picPath);
            listener.onGroupPictureChanged(true, groupId, null);
            return;
        }

        // Group history toggle; it is ignored unless the named contact is a stored member of the
        // group.
        tmp = inlineAttributes.get("grouphistory");
        if (tmp != null)
        {
            String gid =  contentAttributes.get("groupid");
            String xstatus =  TritonUtil.lowerCaseOrEmpty(contentAttributes.get("history"));
            String fromUser = contentAttributes.get("enabledby");
            String contact = contentAttributes.get("contactusername");

            List<String> members = GroupMemberTable.getInstance().getRemoteUsernames(gid);
            if (!members.contains(contact))
            {
                return;
            }

            // When history is turned on by someone other than this account, group messages are
            // requested under the id "historyon" plus the group id.
            if (!MocaImpl.isGroupMember(fromUser))
            {
                if (xstatus.equals("true"))
                {
                    String id = "historyon" + gid;
                    MocaMessages.getGroupIm(id, gid);
                }
            }

            // The listener gets "on" for a history value of true and an empty string for anything
            // else.
            listener.onReceivedGroupHistory(xstatus.equals("true") ? "on" : "", contact, gid);
            return;
        }

        tmp = inlineAttributes.get("exitfromgroup");
        if (tmp != null)
        {
            String gid =  contentAttributes.get("groupid");
            String from =   contentAttributes.get("contactusername");

            // This account leaving is delegated to handleExitedGroup; another member leaving is
            // removed and announced only if it is currently stored as a member.
            if (MocaImpl.isGroupMember(from))
            {
                // "Me"
                handleExitedGroup(gid, true, when);
                return;
            }

            List<String> members = GroupMemberTable.getInstance().getRemoteUsernames(gid);
            if (members.contains(from))
            {
                GroupMemberTable.getInstance().deleteMember(gid, from);
                listener.onContactDeletedFromGroup(true, gid, from);

                final String name = ContactDatabase.getInstance().getDisplayName(from);
                MOCA_IM im = createUiInfoMessage(null, gid, "<b>" + htmlText(name) + "</b> have exited from this conversation", when);
                listener.onReceivedGroupIM(gid, im.imId, im);
            }

            return;
        }

        tmp = inlineAttributes.get("userstatus");
        if (tmp != null)
        {
            String xstatus = TritonUtil.lowerCaseOrEmpty(contentAttributes.get("status"));
            String username = contentAttributes.get("contactusername");

            // Status of this account: acted on only for an all-devices event whose udid,
            // lowercased, differs from the sessionId, whose status is unregistered, and while
            // loggedIn is false. In that case all cached account data is dropped.
            if (MocaImpl.isGroupMember(username))
            {
                // this is me
                boolean allDevices = TritonUtil.parseBool(contentAttributes.get("alldevice"),false);
                String udid = TritonUtil.lowerCaseOrEmpty(contentAttributes.get("udid"));

                // if logout command received from any other device (not this one)
                if (allDevices && !udid.equals(MocaImpl.account.sessionId))
                {
                    if (xstatus.equals("unregistered") && !MocaImpl.account.loggedIn)
                    {
                        // delete all the cached details
                        MocaImpl.account.setActive(false);
                        MocaImpl.account.devices.clear();
                        session.deleteAccount();

                        listener.onUserUnregistered(true, MocaImpl.account.userId);
                    }
                }

                return;
            }
            else
            {
                ContactRecord rec = ContactDatabase.getInstance().getContact(username);
                if (rec != null)
                {
                    // A repeated "registered" for an already registered contact returns without
                    // any write or callback.
                    if (rec.registrationState == RegistrationState.Registered && xstatus.equals("registered"))
                    {
                        // do nothing if the contact registered already
                        return;
                    }

                    ContentValues values = new ContentValues();

                    if (xstatus.equals("registered"))
                    {
                        values.put(ContactDatabase.ContactColumn.IsServerContact.name(), true);
                        // registered
                        values.put(ContactDatabase.ContactColumn.State.name(), 1);
                    }
                    else if (xstatus.equals("unregistered"))
                    {
                        // remove from all the group memberships
                        for (String gid : GroupMemberTable.getInstance().getGroupIdsForUser(username))
                        {
                            if (GroupMemberTable.getInstance().deleteMember(gid, username) && username != null)
                            {
                                String contactName = htmlText(ContactDatabase.getInstance().getDisplayName(username));
                                // The info message id joins the group id, the username hash and
                                // the event time, for example gid g1, hash 42 and time 1000 give
                                // "gidg1_removed42_1000".
                                MOCA_IM im = createUiInfoMessage( "gid" + gid + "_removed" + username.hashCode() + "_" + when,  gid, "<b>" + contactName + "</b> is left", when);
                                listener.onReceivedGroupIM(im.gid, im.imId, im);
                            }
                        }

                        values.put(ContactDatabase.ContactColumn.IsServerContact.name(), false);
                        // not registered
                        values.put(ContactDatabase.ContactColumn.State.name(), 0);
                    }


                    // For statuses other than registered or unregistered the values stay empty;
                    // the status is still forwarded below.
                    ContactDatabase.getInstance().updateContact(values, username);
                }


                // forward this event as it is
                listener.onReceivedUserStatus(username, xstatus);
            }

            return;
        }

        // Reached only when no earlier flag matched: without a user-state flag the notification is
        // a voicemail update or is dropped.
        if (inlineAttributes.get("deleteduser") == null && inlineAttributes.get("enableduser") == null
                && inlineAttributes.get("disableduser") == null)
        {
            if (inlineAttributes.get("voicemail") != null && (contentAttributes.containsKey("new")
                    || contentAttributes.containsKey("update") || contentAttributes.containsKey("delete")))
            {
                // forward the event to GUI
                listener.onServerNotify("voicemail", "inboxupdate", "new");
            }

            return;
        }

        // The status is read from the content keys; enableduser or disableduser overrides
        // deleteduser, and when none of them is present userStatus stays empty and the switch
        // below matches no case.
        String userStatus = "";
        if (contentAttributes.containsKey("deleteduser"))
        {
            userStatus = "deleted";
        }

        if (contentAttributes.containsKey("enableduser"))
        {
            userStatus = "enabled";
        }
        else if (contentAttributes.containsKey("disableduser"))
        {
            userStatus = "disabled";
        }

        String username1 = contentAttributes.get("username");

        // own account deleted
        if (MocaImpl.isGroupMember(username1) && userStatus.equals("deleted"))
        {
            // Deletion of this account wipes local data only while loggedIn is false.
            if (!MocaImpl.account.loggedIn)
            {
                // delete all the cached details
                MocaImpl.account.setActive(false);
                MocaImpl.account.devices.clear();
                session.deleteAccount();

                listener.onUserUnregistered(true, MocaImpl.account.userId);
            }

            return;
        }

        ContactRecord contact =  ContactDatabase.getInstance().getContact(username1);
        if (contact != null)
        {
            ContentValues cv = new ContentValues();

            switch (userStatus)
            {
                // A deleted contact leaves all its groups with "is left" messages, then is flagged
                // deleted and unregistered.
                case "deleted":
                    // remove the deleted contact from all its groups
                    for (String gid : GroupMemberTable.getInstance().getGroupIdsForUser(username1))
                    {
                        if (GroupMemberTable.getInstance().deleteMember(gid, username1) && username1 != null)
                        {
                            String contactName = htmlText(ContactDatabase.getInstance().getDisplayName(username1));
                            MOCA_IM im = createUiInfoMessage("gid" + gid + "_removed" + username1.hashCode() + "_" + when, gid, "<b>" + contactName + "</b> is left", when);
                            listener.onReceivedGroupIM(im.gid, im.imId, im);
                        }
                    }

                    cv.put(ContactDatabase.ContactColumn.Deleted.name(), true);
                    cv.put(ContactDatabase.ContactColumn.IsServerContact.name(), false);
                    // not registered
                    cv.put(ContactDatabase.ContactColumn.State.name(), 0);
                    break;

                case "enabled":
                    cv.put(ContactDatabase.ContactColumn.IsServerContact.name(), true);
                    // registered
                    cv.put(ContactDatabase.ContactColumn.State.name(), 1);
                    cv.put(ContactDatabase.ContactColumn.Disabled.name(), false);
                    break;

                case "disabled":
                    cv.put(ContactDatabase.ContactColumn.IsServerContact.name(), true);
                    // registered
                    cv.put(ContactDatabase.ContactColumn.State.name(), 1);
                    cv.put(ContactDatabase.ContactColumn.Disabled.name(), true);
                    break;
            }


            ContactDatabase.getInstance().updateContact(cv, username1);
        }

        // Fires for every user-state event that reaches here, whether or not the contact is stored
        // locally.
        listener.onReceivedUserStatus(username1, userStatus);
    }

    /**
     * HTML-escapes text for the bolded info messages, for example "A&B" becomes "A&amp;B"; null
     * passes through unchanged.
     */
    private static String htmlText(String text)
    {
        return text == null ? null : TextUtils.htmlEncode(text);
    }
}
