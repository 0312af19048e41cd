/*
 * Robolectric tests that drive a meeting's chat through the app's own views from a signed-in
 * MainActivity. ShadowMocaSDKInterface plays both the server and the other participant: it injects
 * incoming messages and records the requests the app sends. Each test signs in, starts a meeting
 * that the participant joins, then clicks, long-presses, answers dialogs and fires notification
 * actions. settle runs pending work after each step so that later assertions see the results. The
 * static helpers open chats, send text, find and press rows, and decode the last conference-unit
 * chat request, which most send assertions compare against.
 */
package app.meeting;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.nirvana.AppDriver;
import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.nirvana.Screens;
import com.pelvino.tritonsdk.TritonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.chat.media.MediaFiles;
import app.chat.media.MediaJobsTest;
import app.filepicker.FilePickerDialog;
import standin.ShadowMocaSDKInterface;

import static com.pelvino.nirvana.AppDriver.settle;
import static com.pelvino.nirvana.AppDriver.shown;
import static com.pelvino.nirvana.AppDriver.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat jobs of a meeting (issue 13), from MainActivity's start, with the engine stand-in as
 * the server and as Bob, the other participant: the meeting chat and a private chat, sending and
 * receiving through the meeting's conference unit, read state, reply, and the notification's
 * actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * The other participant's address, used both to inject his messages and to find his rows by
     * their shown text.
     */
    static final String BOB = "bob@example.com";

    @Before
    public void freshApp() {
        // Runs before each test, so every test begins from AppDriver's fresh app rather than from
        // what the previous test left behind.
        AppDriver.freshApp();
    }

    /** Starts a meeting (the call screen shows) that Bob joins; returns its id. */
    static String inMeeting(MainActivity activity) {
        // The meeting id comes from the call session; incoming messages, receipts and recalls
        // below all carry it.
        String id = InCallJobsTest.startMeeting(activity).callSession.meetingId;
        ShadowMocaSDKInterface.participantJoins(id, BOB);
        // Lets the join be processed before the caller opens chats or counts messages.
        settle();
        return id;
    }

    /** The drawer's Chat item, as the opened drawer shows it. */
    static String drawerChat(MainActivity activity) {
        // Opens the drawer without animation so the Chat item is laid out and its text, with any
        // unread count such as "Chat(1)", can be read. The drawer is closed again afterwards.
        activity.drawer.openDrawer(Gravity.LEFT, false);
        settle();
        String text = ((TextView) activity.findViewById(R.id.appNavTvChats)).getText().toString();
        activity.drawer.closeDrawer(Gravity.LEFT, false);
        return text;
    }

    static AppController openMeetingChat(MainActivity activity) {
        // Clicks the drawer's Chat item and casts whatever screen now shows to AppController; the
        // cast throws if another screen is shown.
        activity.findViewById(R.id.appNavTvChats).performClick();
        settle();
        return (AppController) shown(activity);
    }

    static void send(AppController chat, String text) {
        // Sets the text directly and clicks the send icon. settle lets the send and its
        // bookkeeping finish before callers assert.
        chat.inputField.setText(text);
        chat.getView().findViewById(R.id.fchIvSend).performClick();
        settle();
    }

    /** The texts of the chat's message rows. */
    static List<String> shownTexts(AppController chat) {
        return Screens.visibleTexts(chat.messageList);
    }

    /** The conference-unit chat messages sent (im or p2pim), each as its decoded payload with the text decompressed. */
    static String lastConferenceChat() {
        // Takes the last request recorded under 2373, and throws if none was sent.
        List<String> sent = ShadowMocaSDKInterface.sent(2373);
        String request = sent.get(sent.size() - 1);
        // The payload is base64 text inside the last <c> element. After decoding, the compressed
        // body of the first <msg> is swapped for its decompressed form, so an expected plain text
        // such as "<msg>hello all</msg>" can be compared whole. replace changes every copy of that
        // body in the payload.
        String payload = TritonUtil.base64DecodeString(request.substring(request.lastIndexOf("<c>") + 3, request.lastIndexOf("</c>")));
        String msg = payload.substring(payload.indexOf("<msg>") + 5, payload.indexOf("</msg>"));
        return payload.replace(msg, TritonUtil.compressOrDecompress(false, msg));
    }

    /** The list's row that shows that text. */
    static View row(RecyclerView list, String text) {
        // Only children currently attached to the list are searched, so a row outside the laid-out
        // area isn't found; the first matching row wins.
        for (int i = 0; i < list.getChildCount(); i++)
            if (Screens.visibleTexts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        // The failure lists every text the list shows, to show what was there instead.
        throw new AssertionError("no row shows " + text + ": " + Screens.visibleTexts(list));
    }

    /** Presses the list's row that shows that text for so long, as a finger does (700 ms is a long press). */
    static void press(RecyclerView list, String text, long millis) {
        View row = row(list, text);
        // Targets the row's centre in the list's coordinates. A row with left 0, width 400, top
        // 100 and height 80 is pressed at (200, 140).
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advances the main looper's clock by the press time between down and up, so callbacks due
        // within it fire. At 700 ms the row is long-pressed; the 50 ms presses on the share list
        // end as taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // The up event's time is the down time plus millis, matching the clock just advanced.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + millis, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The chat's message that shows that text. */
    static MeetingModels.ChatMessage message(AppController chat, String text) {
        // Matches displayText exactly and returns the first such message in the adapter's list.
        for (MeetingModels.ChatMessage message : chat.messageAdapter.messages)
            if (text.equals(message.displayText))
                return message;
        throw new AssertionError("not listed: " + text);
    }

    /** Taps an item of the selection's action bar. */
    static void action(AppController chat, int item) {
        // Calls the action-mode callback directly with the menu's item. actionMode must already
        // exist, which a long press on a message provides.
        chat.actionCallback.onActionItemClicked(chat.actionMode, chat.actionMode.getMenu().findItem(item));
        settle();
    }

    static Notification.Action notificationAction(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Searches every posted notification and returns the first action whose title matches.
        // contentEquals compares the CharSequence title by content.
        for (Notification notification : shadowOf(manager).getAllNotifications())
            if (notification.actions != null)
                for (Notification.Action action : notification.actions)
                    if (title.contentEquals(action.title))
                        return action;
        throw new AssertionError("no notification action " + title);
    }

    /** Opens the private chat with Bob from his row's menu in the participant list. */
    static void privateChatWithBob(ParticipantFragment participants) {
        // Clicks the "more" control on the row, then drives the most recently created popup menu,
        // which is that row's, as if its private chat item were tapped.
        row(participants.participantList, BOB).findViewById(R.id.piTvMore).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_private_chat));
        settle();
    }

    @Test
    public void aSentMessageShowsAsDelivered() {
        MainActivity activity = signIn();
        String id = inMeeting(activity);
        AppController chat = openMeetingChat(activity);
        // The meeting chat's conversation is the group id that ChatManager derives from the
        // meeting id.
        assertEquals(ChatManager.toGroupId(id), chat.conversationId);
        send(chat, "hello all");

        // It went to everyone in the meeting through the meeting's conference unit.
        MeetingModels.ChatMessage sent = message(chat, "hello all");
        // The message id is assigned on this side and must appear in the request, which ends with
        // a blank line ("\r\n\r\n").
        assertEquals("<mcugeneric><im><id>" + sent.id + "</id><msg>hello all</msg></im></mcugeneric>\r\n\r\n", lastConferenceChat());
        // Delivered right after settle, although the test injects no reply from the server.
        assertEquals(MeetingModels.MessageStatus.Delivered, sent.status);
        assertTrue(row(chat.messageList, "hello all").findViewById(R.id.cviIvMsgStatus).isShown());
        assertEquals("", chat.inputField.getText().toString());
    }

    @Test
    public void anEmptyMessageIsNotSent() {
        MainActivity activity = signIn();
        inMeeting(activity);
        AppController chat = openMeetingChat(activity);
        // Counts the SendViaTemplate calls made so far, so that any new call made by this
        // whitespace-only send would show as a difference.
        int requests = ShadowMocaSDKInterface.calls("SendViaTemplate").size();
        send(chat, "   ");

        assertEquals(requests, ShadowMocaSDKInterface.calls("SendViaTemplate").size());
        assertTrue(chat.messageAdapter.messages.isEmpty());
        assertTrue(chat.emptyHint.isShown());
    }

    @Test
    public void anIncomingMessageIsUnreadUntilItsChatOpens() {
        MainActivity activity = signIn();
        String id = inMeeting(activity);
        // incomingIm returns the id the message was given; the read receipt must carry it.
        String imId = ShadowMocaSDKInterface.incomingIm(BOB, id, "hi ann");
        settle();
        // The call screen stays; the drawer counts the message.
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof CallFragment);
        assertEquals("Chat(1)", drawerChat(activity));
        // Nothing is recorded under 1091 while the chat stays closed, so no receipt has gone yet.
        assertTrue(ShadowMocaSDKInterface.sent(1091).isEmpty());

        AppController chat = openMeetingChat(activity);
        assertTrue(shownTexts(chat).toString(), shownTexts(chat).contains("hi ann"));
        assertTrue(shownTexts(chat).contains(BOB));
        // Reading it sends the read receipt to the meeting and clears the count.
        assertEquals("<r><c></c><c>ann@example.com</c><c>" + id + "</c><c>" + imId + "</c></r>", ShadowMocaSDKInterface.sent(1091).get(0));
        activity.onBackPressed();
        settle();
        // After Back the count is gone, so "Chat" has no number.
        assertEquals("Chat", drawerChat(activity));
    }

    @Test
    public void aReplyQuotesTheMessage() {
        MainActivity activity = signIn();
        String id = inMeeting(activity);
        AppController chat = openMeetingChat(activity);
        ShadowMocaSDKInterface.incomingIm(BOB, id, "lunch at noon?");
        settle();
        // The long press selects the message and starts the action mode whose Reply item is then
        // tapped.
        press(chat.messageList, "lunch at noon?", 700);
        action(chat, AppController.ACTION_REPLY);
        assertTrue(chat.replyBar.isShown());
        assertEquals(BOB + ": lunch at noon?", chat.replyText.getText().toString());
        send(chat, "yes");

        String sent = lastConferenceChat();
        // The request quotes the original text, names the sender as both user and uid, and carries
        // the reply in rmsg.
        assertTrue(sent, sent.contains("<qmsg>lunch at noon?</qmsg><user>" + BOB + "</user><uid>" + BOB + "</uid>"));
        assertTrue(sent, sent.contains("<rmsg>yes</rmsg>"));
        assertFalse(chat.replyBar.isShown());
        // The reply shows its text under the quoted message.
        List<String> texts = shownTexts(chat);
        // The reply's text is shown, and the quoted text's last occurrence comes after the first
        // occurrence of the sender's name.
        assertTrue(texts.toString(), texts.contains("yes") && texts.lastIndexOf("lunch at noon?") > texts.indexOf(BOB));
    }

    @Test
    public void aQuickReplyFromTheNotificationIsSent() throws Exception {
        MainActivity activity = signIn();
        String id = inMeeting(activity);
        ShadowMocaSDKInterface.incomingIm(BOB, id, "are you there?");
        settle();
        replyFromNotification(activity, "on my way");

        // The notification reply goes out under 1089 with the meeting id and the reply text
        // compressed by compressOrDecompress(true, ...).
        List<String> sent = ShadowMocaSDKInterface.sent(1089);
        String request = sent.get(sent.size() - 1);
        assertTrue(request, request.contains("<c>" + id + "</c><c>" + TritonUtil.compressOrDecompress(true, "on my way") + "</c>"));
        // The notification stacks the reply under the message, once.
        List<String> stacked = new ArrayList<>();
        // The first stacked conversation's lines must be exactly the message and one copy of the
        // reply, so a reply added twice fails.
        for (MeetingModels.ChatMessage line : activity.notifyMessages.values().iterator().next())
            stacked.add(line.displayText);
        assertEquals(Arrays.asList("are you there?", "on my way"), stacked);
        // The reply to Bob's private message goes to him only.
        ShadowMocaSDKInterface.incomingPrivateIm(id, BOB, "just us?");
        settle();
        replyFromNotification(activity, "yes");
        assertTrue(lastConferenceChat(), lastConferenceChat().contains("</id><user>" + BOB + "</user><msg>yes</msg></p2pim>"));
        AppController chat = openMeetingChat(activity);
        // The meeting chat shows the earlier public reply but not the private one.
        assertTrue(shownTexts(chat).toString(), shownTexts(chat).contains("on my way") && !shownTexts(chat).contains("yes"));
    }

    static void replyFromNotification(MainActivity activity, String text) throws Exception {
        Notification.Action reply = notificationAction("Reply");
        // Builds the result the way the system does: the text is stored under the first remote
        // input's result key, added to a fresh intent, and that intent is sent as the fill-in of
        // the action's PendingIntent.
        Bundle typed = new Bundle();
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), text);
        Intent filled = new Intent();
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), filled, typed);
        reply.actionIntent.send(activity, 0, filled);
        settle();
    }

    @Test
    public void markAsReadFromTheNotificationSendsTheReceipt() throws Exception {
        MainActivity activity = signIn();
        String id = inMeeting(activity);
        String imId = ShadowMocaSDKInterface.incomingIm(BOB, id, "are you there?");
        settle();
        assertEquals("Chat(1)", drawerChat(activity));
        // Sent without a fill-in. It must produce the same receipt as opening the chat does, and
        // clear the count.
        notificationAction("Mark as read").actionIntent.send();
        settle();

        assertEquals("<r><c></c><c>ann@example.com</c><c>" + id + "</c><c>" + imId + "</c></r>", ShadowMocaSDKInterface.sent(1091).get(0));
        assertEquals("Chat", drawerChat(activity));
    }

    /** The recall goes to the server for everyone in the meeting (this side hears back only through the message store, see the README). */
    @Test
    public void aRecallOfTheUsersOwnMessageGoesToEveryone() {
        MainActivity activity = signIn();
        String id = inMeeting(activity);
        AppController chat = openMeetingChat(activity);
        send(chat, "wrong room");
        press(chat.messageList, "wrong room", 700);
        assertTrue(chat.actionMode.getMenu().findItem(AppController.ACTION_RECALL).isVisible());
        action(chat, AppController.ACTION_RECALL);
        List<String> asked = Screens.visibleTexts(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(asked.toString(), asked.contains("Recall 1 message(s) for everyone?"));
        // Taps the dialog's positive button to confirm the recall.
        InCallJobsTest.tapDialog(DialogInterface.BUTTON_POSITIVE);

        // The message is still listed after confirming, so its id can still be read.
        String imId = message(chat, "wrong room").id;
        // Unlike the read receipt, this request puts the message id before the meeting id.
        assertEquals("<r><c></c><c>ann@example.com</c><c>" + imId + "</c><c>" + id + "</c></r>", ShadowMocaSDKInterface.sent(1042).get(0));
        // Confirming the recall also ends selection mode.
        assertFalse(chat.inSelectionMode);
    }

    @Test
    public void aPrivateChatFromAParticipantsRow() {
        MainActivity activity = signIn();
        String id = inMeeting(activity);
        // A public message arrives first, so the private chat can be shown to leave it out.
        ShadowMocaSDKInterface.incomingIm(BOB, id, "hello everyone");
        activity.findViewById(R.id.appNavTvParticipant).performClick();
        settle();
        ParticipantFragment participants = (ParticipantFragment) shown(activity);
        privateChatWithBob(participants);
        AppController chat = (AppController) shown(activity);
        assertTrue(AppDriver.texts(activity).contains("Private chat"));
        send(chat, "just you");

        MeetingModels.ChatMessage sent = message(chat, "just you");
        // A private send is a p2pim that names the recipient as user.
        assertEquals("<mcugeneric><p2pim><id>" + sent.id + "</id><user>" + BOB + "</user><msg>just you</msg></p2pim></mcugeneric>\r\n\r\n", lastConferenceChat());
        ShadowMocaSDKInterface.incomingPrivateIm(id, BOB, "ok, only me");
        settle();
        assertTrue(shownTexts(chat).toString(), shownTexts(chat).contains("ok, only me"));
        assertFalse(shownTexts(chat).contains("hello everyone"));
        // A message to everyone meanwhile stays unread: this chat doesn't show it.
        String toAll = ShadowMocaSDKInterface.incomingIm(BOB, id, "for everyone");
        settle();
        // A public message that arrives while the private chat is open gets no receipt. The drawer
        // then counts it together with the earlier unread "hello everyone", giving 2.
        assertFalse(ShadowMocaSDKInterface.sent(1091).toString().contains(toAll));
        assertEquals("Chat(2)", drawerChat(activity));
        // The meeting's chat with everyone, switched to from the drawer, leaves both out; what it shows is not notified.
        AppController everyone = openMeetingChat(activity);
        List<String> all = shownTexts(everyone);
        // The meeting chat leaves out both private messages.
        assertFalse(all.toString(), all.contains("just you") || all.contains("ok, only me"));
        ShadowMocaSDKInterface.incomingIm(BOB, id, "all here");
        settle();
        assertTrue(shownTexts(everyone).contains("all here"));
        // A message that arrives while its chat is showing must not appear as any notification's
        // text.
        for (Notification notification : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            assertFalse("all here".contentEquals(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    /** A picture sent in a private chat of the meeting shows in that chat. */
    @Test
    public void aPictureSentInAPrivateChatShowsThere() throws Exception {
        MainActivity activity = signIn();
        inMeeting(activity);
        activity.findViewById(R.id.appNavTvParticipant).performClick();
        settle();
        privateChatWithBob((ParticipantFragment) shown(activity));
        MediaJobsTest.pickFromGallery(activity, MediaJobsTest.picture("beach.jpg"));
        // Sends the picked picture from the preview; the private chat must still be the shown
        // screen afterwards.
        activity.findViewById(R.id.ipvpfIvSend).performClick();
        settle();

        assertTrue(AppDriver.texts(activity).contains("Private chat"));
        assertNotNull(MediaJobsTest.lastMessage(MeetingModels.FileType.FtImage));
    }

    /** The meeting's chat that Back returns to, past a private chat, is the open chat again. */
    @Test
    public void theChatBackReturnsToTakesNewMessages() {
        MainActivity activity = signIn();
        String id = inMeeting(activity);
        AppController everyone = openMeetingChat(activity);
        send(everyone, "hello all");
        activity.findViewById(R.id.appNavTvParticipant).performClick();
        settle();
        privateChatWithBob((ParticipantFragment) shown(activity));
        // Two Backs pass the private chat and then the participant list, returning to the meeting
        // chat.
        activity.onBackPressed();
        settle();
        activity.onBackPressed();
        settle();

        // The very same chat instance is shown again, not a new one.
        assertSame(everyone, shown(activity));
        ShadowMocaSDKInterface.incomingIm(BOB, id, "all here");
        settle();
        assertTrue(shownTexts(everyone).toString(), shownTexts(everyone).contains("all here"));
        // Because that chat is showing, the new message posts no notification.
        assertTrue(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    /** A private message counts on its sender's row and in the drawer's private chat until it is read. */
    @Test
    public void aPrivateMessageIsUnreadUntilItsChatOpens() {
        MainActivity activity = signIn();
        String id = inMeeting(activity);
        ShadowMocaSDKInterface.incomingPrivateIm(id, BOB, "psst");
        settle();
        activity.findViewById(R.id.appNavTvParticipant).performClick();
        settle();
        ParticipantFragment participants = (ParticipantFragment) shown(activity);
        View bob = row(participants.participantList, BOB);
        // The sender's row counts one unread private message.
        assertEquals("1", ((TextView) bob.findViewById(R.id.piTvMsg)).getText().toString());
        privateChatWithBob(participants);
        activity.onBackPressed();
        settle();
        // After the private chat was opened and left, the row's count is hidden.
        assertFalse(row(participants.participantList, BOB).findViewById(R.id.piTvMsg).isShown());

        ShadowMocaSDKInterface.incomingPrivateIm(id, BOB, "still there?");
        settle();
        activity.drawer.openDrawer(Gravity.LEFT, false);
        settle();
        // A second private message shows in the drawer's private-chat entry with the sender and a
        // count of 1.
        assertEquals("Private chat - " + BOB + " (1)", ((TextView) activity.findViewById(R.id.pcirTvDisplayName)).getText().toString());
    }

    @Test
    public void aFileForwardedToAContactReachesTheServerForThem() throws Exception {
        MainActivity activity = signIn();
        String id = inMeeting(activity);
        AppController chat = openMeetingChat(activity);
        ShadowMocaSDKInterface.incomingIm(BOB, id, "send me the notes");
        settle();
        // A document sent to the meeting, through the attachment picker's Documents.
        File notes = new File(MediaFiles.getStorageDir(), "notes.txt");
        // The 9 bytes of "the notes" make the message's row read "9 B", which the long press below
        // looks for.
        Files.write(notes.toPath(), "the notes".getBytes(StandardCharsets.UTF_8));
        chat.getView().findViewById(R.id.fchIvAttach).performClick();
        GridView attachments = ShadowDialog.getLatestDialog().findViewById(R.id.apdGvAttachments);
        // Position 4 of the attachment grid is the Documents entry, which opens FilePickerDialog.
        attachments.performItemClick(null, 4, 4);
        settle();
        // The picker is reached through its static instance, the one just opened.
        FilePickerDialog picker = FilePickerDialog.sInstance;
        int file = 0;
        // Finds the written file's position among the listed items; runs past the end and throws
        // if the file isn't listed.
        while (!picker.listItems.get(file).file.equals(notes))
            file++;
        // The picker drops a click that comes within 500 ms of the one before.
        Thread.sleep(600);
        picker.fileListView.performItemClick(null, file, file);
        settle();

        press(chat.messageList, "9 B", 700);
        action(chat, AppController.ACTION_FORWARD);
        ShareFragment share = (ShareFragment) shown(activity);
        // The list's "Contacts" heading is no one to send to.
        press(share.contactList, "Contacts", 50);
        assertSame(share, shown(activity));
        // Tapping the contact forwards the file, returns to the content screen and shows a
        // confirmation naming the contact.
        press(share.contactList, BOB, 50);
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof ContentFragment);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Sent to " + BOB, shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // Uploaded to the server and announced to Bob.
        String announced = ShadowMocaSDKInterface.sent(1097).get(0);
        // The announcement names the contact and "upload".
        assertTrue(announced, announced.contains("</c><c>" + BOB + "</c><c>upload</c>"));
        // Splitting on "<c>" leaves the text before the first element at index 0, so index 3 is
        // the third element's content. For "<r><c>x</c><c>y</c><c>f1</c><c>…" this gives "f1" once
        // "</c>" is removed.
        String fileId = announced.split("<c>")[3].replace("</c>", "");
        // Once: leaving the screen doesn't ask again.
        activity.onBackPressed();
        settle();
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        // Only one announcement is recorded, so leaving the screen didn't send the file again.
        assertEquals(1, ShadowMocaSDKInterface.sent(1097).size());
        // The server copy holds exactly the file's bytes.
        assertArrayEquals("the notes".getBytes(StandardCharsets.UTF_8), ShadowMocaSDKInterface.storedFile(fileId));
    }
}
