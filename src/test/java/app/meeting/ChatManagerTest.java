package app.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelvino.tritonsdk.MOCA_IM;
import com.pelvino.tritonsdk.MOCA_IM_TYPE;
import com.pelvino.tritonsdk.MOCA_SCHEDULE_MEETING;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The registry's rules that MocaListener and the screens rest on (it tells the chat screen, an Android fragment, of changes). */
@RunWith(RobolectricTestRunner.class)
public class ChatManagerTest {
    /**
     * ChatManager is a singleton shared by every test in the run, so whatever one test files is
     * still there for the next unless cleared.
     */
    private final ChatManager manager = ChatManager.getInstance();

    @Before
    public void clear() {
        // Every collection and selfId are reset before each test; a call or message left over
        // would change results such as hasRingingCall or countUnreadConversations.
        manager.calls.clear();
        manager.meetings.clear();
        manager.contacts.clear();
        manager.clearConversations();
        manager.selfId = null;
    }

    /** As onReceivedCallRequest files a call: found by topic or meeting id until it ends. */
    @Test
    public void callsAreFoundByTopicOrMeetingIdUntilTheyEnd() {
        MeetingModels.ContactUser sender = manager.getOrCreateGroup("5551", null, null);
        MeetingModels.MeetingState call = manager.createCall(sender.name, sender.id, true);
        call.topic = "topic-1";
        call.meetingId = "meet-1";
        call.mediaType = MeetingModels.MediaType.Audio;
        manager.addCall(call);

        // findCall matches the first argument against the topic and the second against the meeting
        // id; either one alone is enough.
        assertSame(call, manager.findCall("topic-1", null));
        assertSame(call, manager.findCall(null, "meet-1"));
        // With the two values swapped, neither field matches, so no call is found.
        assertNull(manager.findCall("meet-1", "topic-1"));
        assertTrue(manager.hasRingingCall());
        assertFalse(manager.hasOngoingCall());
        // getCallerIds lists meeting ids, not the sender's id.
        assertEquals(Arrays.asList("meet-1"), manager.getCallerIds());

        call.callStatus = MeetingModels.CallStatus.Connected;
        assertTrue(manager.hasConnectedCall());
        assertSame(call, manager.getActiveCall());

        // As MocaListener.endCall ends it: marked ended, then dropped.
        call.callStatus = MeetingModels.CallStatus.End;
        // endCall is keyed by topic; afterwards neither the topic nor the meeting id finds the
        // call.
        manager.endCall("topic-1");
        assertNull(manager.findCall("topic-1", "meet-1"));
        assertFalse(manager.hasOngoingCall());
    }

    private static MOCA_IM im(String imId, String from, String gid, String text) {
        MOCA_IM im = new MOCA_IM(imId, gid, from, text);
        im.isReceived = true;
        im.type = MOCA_IM_TYPE.Text;
        im.time = 1000;
        return im;
    }

    /** As onReceivedIM and onReceivedGroupIM file messages with no chat on screen: unread until read or removed. */
    @Test
    public void receivedMessagesCountAsUnreadUntilReadOrRemoved() {
        MeetingModels.ChatMessage chat = new MeetingModels.ChatMessage(im("im1", "5551", "", "hello"));
        chat.markRead(true);
        assertFalse(manager.addMessage(chat, true));
        MeetingModels.ChatMessage group = new MeetingModels.ChatMessage(im("im2", "5552", "42", "hi all"));
        group.markRead(true);
        assertFalse(manager.addMessage(group, true));

        // A one-to-one message is looked up with an empty group id; a group message uses an empty
        // user id instead (see the null check below).
        assertEquals("hello", manager.findMessage("5551", "", "im1").displayText);
        // Group conversations are keyed by toGroupId(gid), not by the raw group id.
        assertNotNull(manager.findConversation(ChatManager.toGroupId("42")));
        // "test" matches neither sender, and both messages still count: 2 unread, one per
        // conversation.
        assertEquals(2, manager.countUnreadForUser("test"));
        assertEquals(2, manager.countUnreadConversations());

        // Marking im1 read leaves only the group conversation unread.
        manager.handleMessageUpdate(ChatManager.MessageAction.Read, "5551", "im1", null);
        assertEquals(1, manager.countUnreadConversations());

        // removeMessages takes the group's key and a modifiable list of message ids.
        manager.removeMessages(ChatManager.toGroupId("42"), new ArrayList<>(Arrays.asList("im2")));
        assertNull(manager.findMessage("", "42", "im2"));
        assertEquals(0, manager.countUnreadForUser("test"));
    }

    /** As onMeetings lists the SDK's meetings: one entry per id, looked up regardless of case. */
    @Test
    public void scheduledMeetingsComeFromTheSdkMeeting() {
        MOCA_SCHEDULE_MEETING info = new MOCA_SCHEDULE_MEETING();
        info.id = "M100";
        info.title = "Weekly";
        info.host = "5551";
        info.startTime = 2000;
        info.endTime = 5000;
        info.meetingPIN = "1234";
        info.participants.add("5552");
        MeetingModels.ScheduledMeeting meeting = new MeetingModels.ScheduledMeeting(info, true);

        assertEquals("M100", meeting.meetingId);
        assertEquals("Weekly", meeting.title);
        assertEquals("5551", meeting.host);
        assertEquals(2000, meeting.startTime);
        assertEquals(5000, meeting.endTime);
        assertTrue(meeting.joinable);
        // This meeting has a PIN set and reports not unlocked.
        assertFalse(meeting.isUnlocked());

        manager.addContact(meeting);
        MeetingModels.ScheduledMeeting again = new MeetingModels.ScheduledMeeting(info, false);
        // A second meeting with the same id replaces the first, so the size stays 1 and the newer
        // object is returned.
        manager.addContact(again);
        assertEquals(1, manager.meetings.size());
        // Lookup ignores case: "m100" finds "M100".
        assertSame(again, manager.findMeeting("m100"));
        // The details' ownerId comes from the SDK meeting's host.
        assertEquals("5551", manager.findMeetingDetails("M100").ownerId);

        manager.removeMeetings(new ArrayList<>(Arrays.asList("M100")));
        assertNull(manager.findMeeting("M100"));
    }
}
