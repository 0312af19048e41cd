package app.meeting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.meeting.MeetingModels.CallStatus;
import app.meeting.MeetingModels.ChatGroup;
import app.meeting.MeetingModels.ChatMessage;
import app.meeting.MeetingModels.ConferenceEntry;
import app.meeting.MeetingModels.ContactUser;
import app.meeting.MeetingModels.JoinedMeeting;
import app.meeting.MeetingModels.MeetingDetails;
import app.meeting.MeetingModels.MeetingState;
import app.meeting.MeetingModels.MessageGroup;
import app.meeting.MeetingModels.MessageStatus;
import app.meeting.MeetingModels.RecordingInfo;
import app.meeting.MeetingModels.ScheduledMeeting;

import com.pelvino.nirvana.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The in-memory registry of what the SDK reports: calls, scheduled meetings, contacts and groups,
 * conversations and their messages, recordings and joined meetings. MocaListener fills it and the
 * screens read it.
 */
public class ChatManager {

    public enum MessageAction { Sent, Read, Star }

    private static ChatManager instance;

    /** A launch intent waiting for the session, and the invite parsed from it. */
    public static Intent pendingIntent;
    public static ScheduledMeeting pendingInvite;

    public final ArrayList<MeetingState> calls = new ArrayList<>();
    /**
     * Every access here to calls holds this lock; contacts likewise hold contactsLock.
     */
    public final ReentrantLock callsLock = new ReentrantLock();
    public final ArrayList<ScheduledMeeting> meetings = new ArrayList<>();
    public final ArrayList<ContactUser> contacts = new ArrayList<>();
    public final ReentrantLock contactsLock = new ReentrantLock();
    public final ArrayList<ChatGroup> conversations = new ArrayList<>();
    public final ArrayList<MessageGroup> favorites = new ArrayList<>();
    public final ArrayList<RecordingInfo> presences = new ArrayList<>();
    public final ArrayList<ConferenceEntry> activeConferences = new ArrayList<>();
    public ArrayList<JoinedMeeting> joinedMeetings = new ArrayList<>();
    /** The meeting the user started or joined as an unscheduled or personal meeting. */
    public String selfId;
    /** The conversation the chat screen shows, or null. */
    public String openConversationId;

    /** Joins the meeting of a launch link once the user is signed in; the invite is used once. */
    public static void joinPendingInvite() {
        final ScheduledMeeting invite = pendingInvite;
        // When not signed in, both stay set for a later call.
        if (invite == null || !MainActivity.loginUser.IsActive)
            return;
        // The invite and intent are cleared before joining, so another call during the join finds
        // nothing and cannot join twice.
        pendingInvite = null;
        pendingIntent = null;
        CallNotifier.handleMeetingJoin(invite, true);
    }

    /** Joins a meeting by id (a reminder was tapped): the listed meeting, else one with just the id. */
    public static void openJoinMeeting(String meetingId) {
        ScheduledMeeting meeting = getInstance().findMeeting(meetingId);
        final boolean listed = meeting != null;
        if (!listed) {
            meeting = new ScheduledMeeting();
            meeting.meetingId = meeting.topic = meetingId;
        }
        CallNotifier.handleMeetingJoin(meeting, !listed);
    }

    /**
     * Synchronized so threads racing on first use still share one instance.
     */
    public static synchronized ChatManager getInstance() {
        if (instance == null)
            instance = new ChatManager();
        return instance;
    }

    // region Calls

    /** The call whose topic is topic, or else whose meeting id is meetingId; null arguments match nothing. */
    public MeetingState findCall(String topic, String meetingId) {
        callsLock.lock();
        try {
            // A topic match anywhere in the list wins over any meeting id match, hence two passes.
            for (MeetingState call : calls)
                if (topic != null && topic.equals(call.topic))
                    return call;
            for (MeetingState call : calls)
                if (meetingId != null && meetingId.equals(call.meetingId))
                    return call;
            return null;
        } finally {
            callsLock.unlock();
        }
    }

    /** A new group call with the peer (or owner) id and name; not listed until addCall. */
    public MeetingState createCall(String name, String id, boolean incoming) {
        MeetingState call = new MeetingState();
        call.isGroup = true;
        call.displayName = name;
        call.conferenceId = id;
        call.peerId = id;
        call.callStatus = incoming ? CallStatus.Incoming : CallStatus.Connecting;
        return call;
    }

    public void addCall(MeetingState call) {
        callsLock.lock();
        try {
            // A call already listed, by equals, is not added twice.
            if (!calls.contains(call))
                calls.add(call);
        } finally {
            callsLock.unlock();
        }
    }

    /**
     * Drops the calls with this topic; the user's own meeting id goes with its call. A media call
     * still connecting or connected stays (its own end marks it ended first): a meeting's
     * whiteboard has the meeting's id, and ending the board leaves the meeting on.
     */
    public void endCall(String topic) {
        callsLock.lock();
        try {
            // Walks backwards so removing index i never shifts an unchecked call into the slot
            // just checked.
            for (int i = calls.size() - 1; i >= 0; i--)
                if (calls.get(i).topic != null && calls.get(i).topic.equals(topic) && !(calls.get(i).isMediaCall()
                        && (calls.get(i).callStatus == CallStatus.Connecting || calls.get(i).callStatus == CallStatus.Connected)))
                    calls.remove(i);
        } finally {
            callsLock.unlock();
        }
        // Runs after the unlock, as findCall takes the lock itself; selfId stays while a kept
        // media call still has this topic.
        if (selfId != null && selfId.equals(topic) && findCall(topic, null) == null)
            selfId = null;
    }

    /** The meeting ids of the listed calls, in the order they were added. */
    public ArrayList<String> getCallerIds() {
        ArrayList<String> ids = new ArrayList<>();
        callsLock.lock();
        try {
            for (MeetingState call : calls)
                ids.add(call.meetingId);
        } finally {
            callsLock.unlock();
        }
        return ids;
    }

    private MeetingState firstCall(CallStatus status, boolean mediaOnly) {
        callsLock.lock();
        try {
            for (MeetingState call : calls)
                if (call.callStatus == status && (!mediaOnly || call.isMediaCall()))
                    return call;
            return null;
        } finally {
            callsLock.unlock();
        }
    }

    public boolean hasRingingCall() {
        // A ringing call counts whether or not it is a media call; a connected one only if it is.
        return firstCall(CallStatus.Incoming, false) != null;
    }

    public boolean hasConnectedCall() {
        return firstCall(CallStatus.Connected, true) != null;
    }

    /** A media call that is connecting or connected. */
    public boolean hasOngoingCall() {
        return getActiveCall() != null;
    }

    /** The connected media call, or else the one connecting. */
    public MeetingState getActiveCall() {
        // Connected wins over connecting even if the connecting call was added earlier; within a
        // status the earliest listed wins.
        MeetingState call = firstCall(CallStatus.Connected, true);
        return call != null ? call : firstCall(CallStatus.Connecting, true);
    }

    /** A media call that was connecting or reconnecting when the connection went. */
    public MeetingState findPendingCall() {
        callsLock.lock();
        try {
            for (MeetingState call : calls)
                if (call.isMediaCall() && (call.callStatus == CallStatus.Connecting || call.reconnecting))
                    return call;
            return null;
        } finally {
            callsLock.unlock();
        }
    }

    /** Whether the user's own meeting (selfId) has a live call. */
    public boolean isSelfInCall() {
        if (TextUtils.isEmpty(selfId))
            return false;
        // selfId serves as both the topic and the meeting id of the user's own meeting.
        MeetingState call = findCall(selfId, selfId);
        return call != null && call.isCallActive();
    }

    // endregion

    // region Scheduled meetings

    public ScheduledMeeting findMeeting(String meetingId) {
        if (meetingId == null)
            return null;
        for (ScheduledMeeting meeting : meetings)
            if (meetingId.equalsIgnoreCase(meeting.meetingId))
                return meeting;
        return null;
    }

    /** Adds the meeting, or replaces the one with the same id. */
    public void addContact(ScheduledMeeting meeting) {
        for (int i = 0; i < meetings.size(); i++) {
            // A listed meeting with a null id is never replaced, and a meeting with a null id is
            // always appended.
            if (meetings.get(i).meetingId != null && meetings.get(i).meetingId.equalsIgnoreCase(meeting.meetingId)) {
                meetings.set(i, meeting);
                return;
            }
        }
        meetings.add(meeting);
    }

    public void removeMeetings(ArrayList<String> meetingIds) {
        for (String id : meetingIds) {
            // Ids not listed are skipped; as addContact keeps one meeting per id, each id removes
            // at most one.
            ScheduledMeeting meeting = findMeeting(id);
            if (meeting != null)
                meetings.remove(meeting);
        }
    }

    /** The host of a listed meeting, with the host's name as far as the contacts know it. */
    public MeetingDetails findMeetingDetails(String meetingId) {
        ScheduledMeeting meeting = findMeeting(meetingId);
        if (meeting == null)
            return null;
        MeetingDetails details = new MeetingDetails();
        details.ownerId = meeting.host;
        ContactUser host = findGroup(meeting.host);
        // Falls back to the raw host id when no contact has that id or its name is empty.
        details.hostName = host != null && !TextUtils.isEmpty(host.name) ? host.name : meeting.host;
        return details;
    }

    // endregion

    // region Contacts and groups

    public ContactUser findGroup(String id) {
        if (id == null)
            return null;
        contactsLock.lock();
        try {
            for (ContactUser contact : contacts)
                if (id.equals(contact.id))
                    return contact;
            return null;
        } finally {
            contactsLock.unlock();
        }
    }

    /** The contact with this id, made and listed if missing; a group id makes it a group (kept under toGroupId when no id is given). */
    public ContactUser getOrCreateGroup(String id, String name, String groupId) {
        // Only without an id: the contact is kept under the prefixed group id and named after the
        // group id when unnamed.
        if (id == null && !TextUtils.isEmpty(groupId)) {
            id = toGroupId(groupId);
            name = TextUtils.isEmpty(name) ? groupId : name;
        }
        ContactUser contact = findGroup(id);
        if (contact != null)
            return contact;
        contact = new ContactUser();
        contact.id = contact.userId = contact.contactId = id;
        contact.name = contact.displayName = TextUtils.isEmpty(name) ? id : name;
        contact.groupId = groupId;
        // Whether it is a group depends on groupId alone, even when an id was given.
        contact.isGroup = !TextUtils.isEmpty(groupId);
        contactsLock.lock();
        try {
            contacts.add(contact);
        } finally {
            contactsLock.unlock();
        }
        return contact;
    }

    // endregion

    // region Conversations and messages

    private static final String GROUP_PREFIX = "g:";

    /** The conversation id of a group: "42" gives "g:42"; an id already in that form is kept. */
    public static String toGroupId(String groupId) {
        // Null stays null and a prefixed id is returned as is, so a key can pass through again
        // unchanged.
        if (groupId == null || groupId.startsWith(GROUP_PREFIX))
            return groupId;
        return GROUP_PREFIX + groupId;
    }

    /** The conversation a message belongs to: its group's, or its peer's. */
    public static String conversationKey(ChatMessage message) {
        // For a group, the conversation id wins over the group id; either gets the prefix, so
        // conversationId "42" gives "g:42".
        if (message.isGroup || message.fromGroup)
            return toGroupId(!TextUtils.isEmpty(message.conversationId) ? message.conversationId : message.groupId);
        if (!TextUtils.isEmpty(message.conversationId))
            return message.conversationId;
        // For a peer: the conversation id, then the recipient, then the contact key.
        return !TextUtils.isEmpty(message.recipient) ? message.recipient : message.contactKey;
    }

    public ChatGroup findConversation(String id) {
        if (id == null)
            return null;
        for (ChatGroup group : conversations)
            if (id.equals(group.id))
                return group;
        return null;
    }

    /** A contact's conversation, or else the meeting's group conversation. */
    public String resolveConversationId(String contactId, String meetingId) {
        // An empty contact id gives the meeting's group key: meeting "42" gives "g:42".
        return !TextUtils.isEmpty(contactId) ? contactId : toGroupId(meetingId);
    }

    /**
     * Files the message in its conversation (replacing one with the same id). With notify, it tells
     * whether the chat open on screen shows it (a meeting's private chat is open under the
     * meeting's key); a message it doesn't show stays unread.
     */
    public boolean addMessage(ChatMessage message, boolean notify) {
        final String key = conversationKey(message);
        ChatGroup group = findConversation(key);
        if (group == null) {
            // A new conversation goes last; sendChatUpdate is what moves one to the front.
            group = new ChatGroup(key);
            conversations.add(group);
        }
        boolean replaced = false;
        for (int i = 0; i < group.messages.size(); i++) {
            // A message with a null id never replaces another and is always appended.
            if (message.id != null && message.id.equals(group.messages.get(i).id)) {
                group.messages.set(i, message);
                replaced = true;
                break;
            }
        }
        if (!replaced)
            group.messages.add(message);
        // Without notify nothing is marked or refreshed, and false is returned.
        if (!notify)
            return false;
        // The key must match the open conversation, the chat screen must be open and it must show
        // this message; a null key never counts as open.
        final boolean open = key != null && key.equals(openConversationId) && AppController.isChatOpen() && AppController.instance.shows(message);
        if (!open && !message.outgoing)
            message.markRead(false);
        AppController.update(true, key, message.contactKey, false);
        return open;
    }

    /** The message with this id, looked for in the two conversations named first, then everywhere. */
    public ChatMessage findMessage(String contactId, String groupId, String messageId) {
        if (messageId == null)
            return null;
        // Group conversations are keyed with the prefix, so groupId is tried both raw and as "g:"
        // + groupId; null keys match no conversation.
        for (String key : new String[]{contactId, groupId, toGroupId(groupId)}) {
            ChatMessage message = find(findConversation(key), messageId);
            if (message != null)
                return message;
        }
        for (ChatGroup group : conversations) {
            ChatMessage message = find(group, messageId);
            if (message != null)
                return message;
        }
        return null;
    }

    private static ChatMessage find(ChatGroup group, String messageId) {
        if (group != null)
            for (ChatMessage message : group.messages)
                if (messageId.equals(message.id))
                    return message;
        return null;
    }

    public void removeMessages(String conversationId, ArrayList<String> messageIds) {
        ChatGroup group = findConversation(conversationId);
        if (group == null)
            return;
        // Backwards, so removing by index skips nothing.
        for (int i = group.messages.size() - 1; i >= 0; i--)
            if (messageIds.contains(group.messages.get(i).id))
                group.messages.remove(i);
        // Refreshes even when no message matched; only a missing conversation returns before it.
        AppController.update(false, conversationId, null, false);
    }

    /**
     * Applies an SDK report to one message: Sent (a "sent" text with "fail" in it is a failure),
     * Read, or Star (the "star" flag).
     */
    public void handleMessageUpdate(MessageAction action, String conversationId, String messageId, Bundle extras) {
        // The group id is null here, so only conversationId is tried first; a message elsewhere is
        // found by the full scan.
        ChatMessage message = findMessage(conversationId, null, messageId);
        if (message == null)
            return;
        switch (action) {
            case Sent:
                String sent = extras != null ? extras.getString("sent") : null;
                // The match ignores case, so "Failed" gives SendFailed; no extras or no "sent"
                // value gives Delivered.
                if (sent != null && sent.toLowerCase().contains("fail")) {
                    message.status = MessageStatus.SendFailed;
                } else {
                    message.status = MessageStatus.Delivered;
                }
                break;
            case Read:
                message.status = MessageStatus.Read;
                message.read = true;
                break;
            case Star:
                message.isStarred = extras != null && extras.getBoolean("star");
                break;
        }
        AppController.update(false, conversationId, message.contactKey, false);
    }

    public void markMessagesRead(MessageAction action, String conversationId, List<String> messageIds) {
        if (messageIds == null)
            return;
        for (String id : messageIds)
            handleMessageUpdate(action, conversationId, id, null);
    }

    /** Moves the changed conversation to the front, so lists show the latest first. */
    public void sendChatUpdate(String conversationId, String contactKey) {
        ChatGroup group = findConversation(conversationId);
        // Tried in order: the conversation id, the contact key, then the conversation id as a
        // group key.
        if (group == null)
            group = findConversation(contactKey);
        if (group == null)
            group = findConversation(toGroupId(conversationId));
        // The group came from conversations, so it moves to index 0; the refresh runs even when
        // none was found.
        if (group != null && conversations.remove(group))
            conversations.add(0, group);
        AppController.update(false, conversationId, contactKey, false);
    }

    /** The conversations that hold an unread message. */
    public int countUnreadConversations() {
        int count = 0;
        for (ChatGroup group : conversations)
            for (ChatMessage message : group.messages)
                if (!message.read) {
                    count++;
                    break;
                }
        return count;
    }

    /** All unread messages of the user; reason names the caller only. */
    public int countUnreadForUser(String reason) {
        int count = 0;
        for (ChatGroup group : conversations)
            for (ChatMessage message : group.messages)
                if (!message.read)
                    count++;
        return count;
    }

    public void clearConversations() {
        conversations.clear();
        // Cleared too, so a later conversation under the same key is not taken as on screen.
        openConversationId = null;
    }

    public ArrayList<MessageGroup> getFavorites() {
        // A copy, so callers can change the list without changing favorites; the entries
        // themselves are shared.
        return new ArrayList<>(favorites);
    }

    // endregion

    /** "networklost" leaves the messages still being sent pending; other states change nothing here. */
    public void onNetworkChanged(String state) {
        // Only the exact state "networklost" acts; Sending becomes SendPending and every other
        // status stays.
        if (!"networklost".equals(state))
            return;
        for (ChatGroup group : conversations)
            for (ChatMessage message : group.messages)
                if (message.status == MessageStatus.Sending)
                    message.status = MessageStatus.SendPending;
    }
}
