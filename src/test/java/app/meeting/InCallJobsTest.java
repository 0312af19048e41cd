/*
 * Runs in-call flows through MainActivity with the SDK interface shadowed: starting, leaving and
 * ending meetings, inviting and muting participants, private audio, breakouts, screen share,
 * incoming calls and invitations answered from notifications or the ringing screen, and the
 * preview shown while away from the call. Tests push server events through the shadow's static
 * methods, settle, then check both the shown screen and what the app sent, either as recorded SDK
 * method calls with their arguments or as raw requests listed by numeric type. Helpers build on
 * MeetingJobsTest and ChatJobsTest to schedule and join meetings, and several tests read or set
 * static call state such as CallController's preview fields and CallFragment.callId directly.
 */
package app.meeting;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.nirvana.AppDriver;
import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.PendingIntentNotification;
import com.pelvino.nirvana.R;
import com.pelvino.nirvana.Screens;
import com.pelvino.tritonsdk.TritonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.ShadowMocaSDKInterface;

import static com.pelvino.nirvana.AppDriver.settle;
import static com.pelvino.nirvana.AppDriver.shown;
import static com.pelvino.nirvana.AppDriver.signIn;
import static com.pelvino.nirvana.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs in a meeting or call (issue 12), from MainActivity's start, with the engine stand-in as
 * the server and the other users: the call screen, leaving, participants, breakouts, incoming calls
 * and invites, and the preview of the call while away from its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallJobsTest {

    @Before
    public void freshApp() {
        // Runs the shared reset before every test so calls, notifications and static screens from
        // one test don't reach the next.
        AppDriver.freshApp();
    }

    /** Schedules a meeting and starts it from the meetings list; returns the call screen. */
    static CallFragment startMeeting(MainActivity activity) {
        // Schedules through the meeting tests' helper, then taps the listed meeting's type label,
        // which starts it; the cast fails if the call screen did not come up.
        MeetingJobsTest.schedule(activity, "Standup", false);
        MeetingJobsTest.listed("Standup").findViewById(R.id.meetirTvType).performClick();
        settle();
        return (CallFragment) shown(activity);
    }

    /** Opens an item of the in-call drawer. */
    static void drawer(MainActivity activity, int item) {
        // The drawer is opened and settled first so its item views are laid out and take the
        // click.
        activity.drawer.openDrawer(Gravity.LEFT);
        settle();
        activity.findViewById(item).performClick();
        settle();
    }

    /** The list's row that shows a text starting with this. */
    static View row(RecyclerView list, String text) {
        // Only attached children are scanned, so the row must be on screen; the first row with any
        // visible text starting with the prefix wins.
        for (int i = 0; i < list.getChildCount(); i++)
            for (String shown : Screens.visibleTexts(list.getChildAt(i)))
                if (shown.startsWith(text))
                    return list.getChildAt(i);
        throw new AssertionError("no row " + text + " in " + Screens.visibleTexts(list));
    }

    static void tapDialog(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    /** The conference-unit requests (2373) sent, decoded. */
    static String controls() {
        // Each request's payload is the <c> element that closes just before </r> at its end; (?s)
        // lets the match cross line breaks, and the decoded payloads are joined in the order sent.
        StringBuilder all = new StringBuilder();
        for (String request : ShadowMocaSDKInterface.sent(2373))
            all.append(TritonUtil.base64DecodeString(request.replaceAll("(?s).*<c>(.*?)</c></r>$", "$1")));
        return all.toString();
    }

    /** In a meeting with Bob and Cy, the owner creates breakout "Design" with both of them. */
    static CallFragment createBreakout(MainActivity activity) {
        CallFragment call = startMeeting(activity);
        // Two participants join through the shadow before the form opens, so both can be picked
        // for the breakout.
        ShadowMocaSDKInterface.participantJoins(call.callSession.meetingId, "bob@example.com");
        ShadowMocaSDKInterface.participantJoins(call.callSession.meetingId, "cy@example.com");
        settle();
        drawer(activity, R.id.appNavTvParticipant);
        // The breakout form opens from the participant screen's menu, reached through the drawer
        // just above.
        shadowOf(activity).clickMenuItem(R.id.action_breakout);
        settle();
        BreakoutFragment form = (BreakoutFragment) shown(activity);
        form.etTitle.setText("Design");
        form.rlAddParticipant.performClick();
        settle();
        ContactsPickerFragment picker = (ContactsPickerFragment) shown(activity);
        // Tapping a row in the picker toggles that participant; OK then returns the choice to the
        // form.
        row(picker.selectedList, "bob@example.com").performClick();
        row(picker.selectedList, "cy@example.com").performClick();
        picker.okButton.performClick();
        settle();
        ((BreakoutFragment) shown(activity)).tvCreate.performClick();
        settle();
        return call;
    }

    /** Taps Accept (0) or Reject (1) on the call notification, and lets the tap open what it opens. */
    static void answer(MainActivity activity, int action) throws Exception {
        // Exactly one notification must be showing, with Accept at action 0 and Reject at action
        // 1, matching the argument's meaning.
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Accept", shown.get(0).actions[0].title.toString());
        assertEquals("Reject", shown.get(0).actions[1].title.toString());
        // Sends the action's PendingIntent as a tap would; the settle runs whatever it triggers.
        shown.get(0).actions[action].actionIntent.send();
        settle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // When the tap started the notification-handling activity, it is built and set up so its
        // handling runs; when nothing started, there is nothing to open.
        if (opened != null && PendingIntentNotification.class.getName().equals(opened.getComponent().getClassName())) {
            Robolectric.buildActivity(PendingIntentNotification.class, opened).setup();
            settle();
        }
    }

    @Test
    public void joinedMeetingShowsTheCallScreenWithTheUser() {
        MainActivity activity = signIn();
        CallFragment call = startMeeting(activity);

        // The call screen's own selected state is checked besides the shown screen and the
        // Connected status.
        assertTrue(call.isSelected());
        assertEquals("Connected", call.statusText.getText().toString());
        // Item 0 of the participant list is the user, labelled with her address and ending in
        // (You).
        String self = call.participantAdapter.getItem(0);
        assertTrue(self, self.startsWith("ann@example.com") && self.endsWith("(You)"));
        assertTrue(texts(activity).contains(self));
        // The app mutes the user on joining her own meeting: no host did.
        assertEquals("Unmute", call.muteButton.getText().toString());
        assertFalse(ShadowToast.showedToast("You have been muted by host"));
    }

    @Test
    public void leaveReturnsToTheLandingScreen() {
        MainActivity activity = signIn();
        String id = startMeeting(activity).callSession.meetingId;
        ((CallFragment) shown(activity)).leaveButton.performClick();
        // The neutral button leaves without ending the meeting; the call is dropped locally and a
        // request of type 1073 carries the meeting id.
        tapDialog(DialogInterface.BUTTON_NEUTRAL);

        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof TabsFragment);
        assertEquals(null, ChatManager.getInstance().findCall(id, id));
        assertTrue(ShadowMocaSDKInterface.sent(1073).get(0).contains("<c>" + id + "</c>"));
    }

    @Test
    public void ownerEndsTheMeetingForAll() {
        MainActivity activity = signIn();
        String id = startMeeting(activity).callSession.meetingId;
        ((CallFragment) shown(activity)).leaveButton.performClick();
        // The positive button ends the meeting; the same local removal happens, and the request
        // sent is of type 1072 with the meeting id.
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof TabsFragment);
        assertEquals(null, ChatManager.getInstance().findCall(id, id));
        assertTrue(ShadowMocaSDKInterface.sent(1072).get(0).contains("<c>" + id + "</c>"));
    }

    @Test
    public void invitedParticipantIsListedAndMuteReachesTheServer() {
        MainActivity activity = signIn();
        CallFragment call = startMeeting(activity);
        // The user mutes herself before inviting, so the mute asserted later on the contact's row
        // is a separate action.
        call.muteButton.performClick();
        settle();
        drawer(activity, R.id.appNavTvParticipant);
        ParticipantFragment participants = (ParticipantFragment) shown(activity);
        participants.inviteView.performClick();
        settle();
        MeetingJobsTest.addParticipants(activity, "bob@example.com");
        // The first argument recorded for AddPartyToConf is the invitee's address.
        assertEquals("bob@example.com", ShadowMocaSDKInterface.calls("AddPartyToConf").get(0)[0]);
        // The same participant screen instance comes back after adding, rather than a new one.
        assertTrue(shown(activity) == participants);
        assertTrue(texts(activity).toString(), texts(activity).contains("bob@example.com"));

        row(participants.participantList, "bob@example.com").findViewById(R.id.piTvMore).performClick();
        MenuItem mute = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_mute);
        assertTrue(mute.isVisible());
        // Calls the popup's click listener directly with the item, as a tap on that menu entry
        // would.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(mute);
        settle();

        // The mute reaches the server as a decoded control request naming the participant, and the
        // local participant is marked muted too.
        assertTrue(controls(), controls().contains("<mutepart>") && controls().contains("<user>bob@example.com</user>"));
        assertTrue(call.callSession.findParticipant("bob@example.com").muted);

        // Private audio with Bob, who accepts: the drawer shows the private call.
        row(participants.participantList, "bob@example.com").findViewById(R.id.piTvMore).performClick();
        MenuItem talk = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_private_audio);
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(talk);
        settle();
        // The shadow reports the contact accepting the private audio; no reject request may
        // follow.
        ShadowMocaSDKInterface.privateAudioAnswered(call.callSession.meetingId, "bob@example.com", true);
        settle();
        assertFalse(controls(), controls().contains("<privateaudioaction>reject"));
        // Opening the drawer without animation makes its texts visible at once for the check
        // below.
        activity.drawer.openDrawer(Gravity.LEFT, false);
        settle();
        assertTrue(texts(activity).toString(), texts(activity).contains("Private - bob@example.com"));
    }

    @Test
    public void breakoutWithTwoParticipantsIsListed() {
        MainActivity activity = signIn();
        CallFragment call = createBreakout(activity);
        // Create leads back to the participant screen the form was opened from.
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof ParticipantFragment);
        drawer(activity, R.id.appNavTvParticipant);
        shadowOf(activity).clickMenuItem(R.id.action_breakout_sessions);
        settle();

        BreakoutsFragment list = (BreakoutsFragment) shown(activity);
        // Exactly one session exists, and its room id is then looked for in the decoded control
        // requests.
        assertEquals(1, call.callSession.sessions.size());
        String roomId = call.callSession.sessions.get(0).info.breakoutId;
        assertTrue(controls(), controls().contains("<breakout>" + roomId + "</breakout>"));
        List<String> listed = Screens.visibleTexts(list.breakoutList);
        // The row shows the title, room id, both participants joined by a comma, and the room's
        // status.
        assertTrue(listed.toString(), listed.contains("Design") && listed.contains(roomId)
                && listed.contains("bob@example.com, cy@example.com") && listed.contains("Connected"));

        // Bob, placed in the running room when it was made, is offered the move out of it.
        activity.onBackPressed();
        settle();
        row(((ParticipantFragment) shown(activity)).participantList, "bob@example.com").findViewById(R.id.piTvMore).performClick();
        MenuItem move = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_moveTo);
        assertTrue(move.isVisible());
        // The move item is titled with the room's name, since the participant was placed in it
        // when the room was made.
        assertEquals("Remove from Design", move.getTitle().toString());
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(move);
        settle();
        // The decoded request must hold the action, room id and user list in this exact order.
        assertTrue(controls(), controls().contains("<action>movefrombreakout</action><breakout>" + roomId
                + "</breakout><userlist><user>bob@example.com</user></userlist>"));
    }

    @Test
    public void leavingTheBreakoutKeepsTheMeeting() {
        MainActivity activity = signIn();
        CallFragment call = createBreakout(activity);
        // The drawer's call item returns to the call screen; the cast asserts that.
        drawer(activity, R.id.appNavTvCall);
        call = (CallFragment) shown(activity);
        // Creating the breakout also put the user in it, so an active breakout id is set.
        assertFalse(call.callSession.activeBreakoutId.isEmpty());
        call.leaveButton.performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        // Leaving a breakout keeps the same call screen instance, clears the breakout id and shows
        // the banner below.
        assertTrue(shown(activity) == call);
        assertEquals("", call.callSession.activeBreakoutId);
        assertTrue(controls(), controls().contains("<action>leavebreakout</action>"));
        assertEquals("You left the breakout session", call.joinBannerText.getText().toString());
    }

    @Test
    public void screenSharedByAnotherIsViewedUntilItStops() {
        MainActivity activity = signIn();
        String id = ChatJobsTest.inMeeting(activity);
        // The shadow returns the address the share is viewed at, which the web view must load.
        String address = ShadowMocaSDKInterface.screenShareStarts(id, "bob@example.com");
        settle();
        // The share is first announced in the activity's info bar; its button opens the viewer.
        assertEquals("bob@example.com has initiated screenshare", activity.infoText.getText().toString());
        activity.infoButton.performClick();
        settle();

        ScreenShareFragment viewer = (ScreenShareFragment) shown(activity);
        assertTrue(viewer.webView.isShown());
        assertEquals(address, shadowOf(viewer.webView).getLastLoadedUrl());
        ShadowMocaSDKInterface.screenShareStops(id, "bob@example.com");
        settle();
        // When the share stops, the viewer gives way to the call screen.
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof CallFragment);
    }

    @Test
    public void incomingCallAcceptedConnects() throws Exception {
        MainActivity activity = signIn();
        // A caller the SDK would look up in its contact store is dropped there (see the README).
        String id = ShadowMocaSDKInterface.incomingCall("", false);
        settle();
        answer(activity, 0);

        // CallAccept's second recorded argument is the call id.
        assertEquals(id, ShadowMocaSDKInterface.calls("CallAccept").get(0)[1]);
        CallFragment call = (CallFragment) shown(activity);
        assertEquals(id, call.callSession.meetingId);
        assertEquals("Connected", call.statusText.getText().toString());
    }

    @Test
    public void meetingInviteAcceptedJoins() throws Exception {
        MainActivity activity = signIn();
        String id = ShadowMocaSDKInterface.incomingConferenceInvite("", false);
        settle();
        answer(activity, 0);

        // ConferenceJoin's first recorded argument is the meeting id.
        assertEquals(id, ShadowMocaSDKInterface.calls("ConferenceJoin").get(0)[0]);
        CallFragment call = (CallFragment) shown(activity);
        assertEquals(id, call.callSession.meetingId);
        assertTrue(call.callSession.isConnected());
        // The joined call lists the user first, marked (You).
        assertTrue(call.participantAdapter.getItem(0).endsWith("(You)"));
        // The participant list's Info shows the meeting's info, which the meetings list doesn't hold.
        drawer(activity, R.id.appNavTvParticipant);
        activity.findViewById(R.id.fpTvInfo).performClick();
        settle();
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof MeetingDialog);
        assertTrue(texts(activity).toString(), texts(activity).contains("Meeting Info"));
    }

    /** Accepted before the sign-in's step to the landing tabs (which then leaves the call screen), a meeting's message keeps the call screen too. */
    @Test
    public void aMessageKeepsACallAcceptedRightAfterSignIn() throws Exception {
        MainActivity activity = AppDriver.submitSignIn();
        // Only the SDK-side settle is run, not the full settle, so the sign-in's step to the
        // landing tabs is still pending when the invitation is accepted.
        ShadowMocaSDKInterface.settle();
        String id = ShadowMocaSDKInterface.incomingConferenceInvite("", false);
        ShadowMocaSDKInterface.settle();
        // Fires the Accept action of the first active notification, then opens the screen the tap
        // started.
        activity.notificationManager.getActiveNotifications()[0].getNotification().actions[0].actionIntent.send();
        ShadowMocaSDKInterface.settle();
        AppDriver.openStartedNotificationScreen();
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof CallFragment);

        // A chat message for the meeting's id arrives while the call screen is shown; the screen
        // must stay.
        ShadowMocaSDKInterface.incomingIm("bob@example.com", id, "hi ann");
        settle();
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof CallFragment);
    }

    /** The screen a tap on a ringing notification's body opens, and the ringing call screen it shows. */
    static CallFragment openRinging(MainActivity activity) throws Exception {
        // contentIntent is the tap on the notification's body, not one of its action buttons.
        activity.notificationManager.getActiveNotifications()[0].getNotification().contentIntent.send();
        AppDriver.openStartedNotificationScreen();
        CallFragment call = (CallFragment) shown(activity);
        // The banner text shows the screen is in its ringing state.
        assertEquals("Incoming call", call.joinBannerText.getText().toString());
        return call;
    }

    /** From its notification's body, an invitation is declined and a later call answered on the call screen. */
    @Test
    public void ringingScreenOpenedFromTheNotificationDeclinesOrAnswers() throws Exception {
        MainActivity activity = signIn();
        String invite = ShadowMocaSDKInterface.incomingConferenceInvite("", false);
        settle();
        // On the ringing screen of an invitation, the leave button declines it, recorded as
        // ConferenceReject with the meeting id.
        openRinging(activity).leaveButton.performClick();
        settle();
        assertEquals(invite, ShadowMocaSDKInterface.calls("ConferenceReject").get(0)[0]);
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof TabsFragment);

        String id = ShadowMocaSDKInterface.incomingCall("", false);
        settle();
        CallFragment call = openRinging(activity);
        // The banner's button answers the call; CallAccept carries the id and no CallEnd may be
        // sent.
        call.joinBannerButton.performClick();
        settle();
        assertEquals(id, ShadowMocaSDKInterface.calls("CallAccept").get(0)[1]);
        assertEquals("Connected", call.statusText.getText().toString());
        assertEquals(0, ShadowMocaSDKInterface.calls("CallEnd").size());
    }

    /** A call answered on the user's other device stops ringing here, no reject goes out, and the next call rings. */
    @Test
    public void aCallAnsweredOnAnotherDeviceStopsRinging() throws Exception {
        MainActivity activity = signIn();
        String id = ShadowMocaSDKInterface.incomingCall("", false);
        settle();
        // The ringing call is tracked before the answered-elsewhere event, so the emptiness check
        // below shows it was removed.
        assertFalse(ChatManager.getInstance().calls.isEmpty());
        ShadowMocaSDKInterface.callAnsweredElsewhere(id);
        settle();

        assertTrue(ChatManager.getInstance().calls.isEmpty());
        // No reject may go out for a call answered on another device.
        assertEquals(0, ShadowMocaSDKInterface.calls("CallReject").size());
        assertTrue(shown(activity) instanceof TabsFragment);
        // The next call rings as usual, and is rejected from its notification.
        String next = ShadowMocaSDKInterface.incomingCall("", false);
        settle();
        // Action 1 is Reject, recorded as CallReject with the new call's id.
        answer(activity, 1);
        assertEquals(next, ShadowMocaSDKInterface.calls("CallReject").get(0)[1]);
    }

    /** A meeting its host ends for everyone closes the call screen. */
    @Test
    public void aMeetingEndedByItsHostClosesTheCallScreen() {
        MainActivity activity = signIn();
        CallFragment call = startMeeting(activity);
        // The shadow reports the meeting ended, as its host ending it for everyone would.
        ShadowMocaSDKInterface.conferenceEnds(call.callSession.meetingId);
        settle();

        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof TabsFragment);
        assertTrue(ChatManager.getInstance().calls.isEmpty());
    }

    @Test
    public void rejectedCallLeavesNoCall() throws Exception {
        MainActivity activity = signIn();
        String id = ShadowMocaSDKInterface.incomingCall("", true);
        settle();
        answer(activity, 1);

        assertEquals(id, ShadowMocaSDKInterface.calls("CallReject").get(0)[1]);
        assertTrue(ChatManager.getInstance().calls.isEmpty());
        // Rejecting also removes the call's notification and leaves the landing tabs shown.
        assertTrue(shadowOf(activity.notificationManager).getAllNotifications().isEmpty());
        assertTrue(shown(activity) instanceof TabsFragment);
    }

    @Test
    public void awayFromTheCallItsPreviewLeadsBack() {
        MainActivity activity = signIn();
        // The static overlay flag is cleared before the call starts, so the preview's state in
        // this test is not inherited.
        CallController.overlayShown = false;
        CallFragment call = startMeeting(activity);
        activity.onBackPressed();
        settle();
        assertTrue(shown(activity) instanceof TabsFragment);
        // Leaving the call screen with back keeps the call and shows its preview over the tabs.
        assertTrue(CallController.previewRoot.isShown());

        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point form a tap on the preview.
        CallController.previewRoot.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        CallController.previewRoot.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        settle();

        CallFragment back = (CallFragment) shown(activity);
        // Coming back shows the same call session object, and the preview is hidden again.
        assertEquals(call.callSession, back.callSession);
        assertFalse(CallController.previewRoot.isShown());
    }

    /** Resuming the session (as on reconnecting) shows a meeting's call screen even when no call id is stored yet. */
    @Test
    public void aResumedSessionShowsTheOngoingCallWithoutAStoredCallId() {
        MainActivity activity = signIn();
        CallFragment call = startMeeting(activity);
        activity.onBackPressed();
        settle();
        // Clearing the static call id leaves the resume with only the ongoing meeting to find the
        // call by.
        CallFragment.callId = null;
        activity.refreshSession();
        settle();
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof CallFragment);
        // The call screen shown after the refresh holds the same session that was started.
        assertEquals(call.callSession, ((CallFragment) shown(activity)).callSession);
    }
}
