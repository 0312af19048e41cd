package app.meeting;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.nirvana.AppDriver;
import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.nirvana.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import app.chat.media.Prefs;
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
 * The meetings jobs of the landing tabs (issue 11), from MainActivity's start, with the engine
 * stand-in as the server: a user signs in, lands on the tabs and works the meeting form.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingJobsTest {

    @Before
    public void freshApp() {
        AppDriver.freshApp();
    }

    /** Opens a form from the meetings tab's Start, Join or Schedule. */
    static MeetingDialog open(MainActivity activity, int button) {
        // Works on the static MeetingFragment.instance, the meetings tab of the shown tabs.
        MeetingFragment.instance.getView().findViewById(button).performClick();
        settle();
        return (MeetingDialog) shown(activity);
    }

    /** The settings list's (or form's) row for that key, scrolled into view. */
    static View row(SettingsFragment form, String key) {
        int position = 0;
        // Runs past the end with an IndexOutOfBoundsException if no item has that key.
        while (!form.items.get(position).key.equals(key))
            position++;
        // The scroll and looper idle bind the row, which is then found by the view id
        // key.hashCode(); unbound rows cannot be found.
        form.adapter.recyclerView.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return form.getView().findViewById(key.hashCode());
    }

    /** Types into the form's edit field for that key. */
    static void type(SettingsFragment form, String key, String text) {
        ((EditText) row(form, key).findViewById(("edittext" + key).hashCode())).setText(text);
    }

    /** Taps the row for that key as a finger does. */
    static void tap(SettingsFragment form, String key) {
        View row = row(form, key);
        RecyclerView list = (RecyclerView) row.getParent();
        // The tap is sent to the list at the row's centre rather than clicked on the row, so the
        // list's own touch handling sees a finger tap.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The action bar's right text (Done, Edit, Save). */
    static void right(MainActivity activity) {
        activity.findViewById(R.id.mainTvRight).performClick();
        settle();
    }

    /** The action bar's title and, when shown, its right text. */
    static String bar(MainActivity activity) {
        // Gives e.g. "Meetings|Refresh", or "Settings|" when the right text is hidden.
        return activity.titleText.getText() + "|" + (activity.rightText.isShown() ? activity.rightText.getText() : "");
    }

    /** Schedules a meeting with that title and two participants through the form (recorded if asked); returns its id. */
    static String schedule(MainActivity activity, String title, boolean recorded) {
        MeetingDialog form = open(activity, R.id.fmLlSchedule);
        type(form, "meetingTitle", title);
        if (recorded)
            row(form, "recordMeeting").findViewById(R.id.siSwSwitch).performClick();
        return submit(activity, form, title);
    }

    /** Adds two participants to the meeting form and sends it; returns the meeting's id. */
    static String submit(MainActivity activity, MeetingDialog form, String title) {
        tap(form, "participant");
        addParticipants(activity, "bob@example.com", "cy@example.com");
        right(activity);
        // The id is found by title, so titles must differ within a test.
        for (MeetingModels.ScheduledMeeting meeting : ChatManager.getInstance().meetings)
            if (title.equals(meeting.title))
                return meeting.meetingId;
        throw new AssertionError("not scheduled: " + title);
    }

    /** Adds the names on the open participant list and taps Done. */
    static void addParticipants(MainActivity activity, String... names) {
        ParticipantListFragment participants = (ParticipantListFragment) shown(activity);
        for (String who : names) {
            participants.nameInput.setText(who);
            participants.addButton.performClick();
        }
        right(activity);
    }

    /** The meeting list's row that shows that title. */
    static View listed(String title) {
        return ChatJobsTest.row(MeetingFragment.instance.meetingList, title);
    }

    /**
     * Counts the 2372 requests whose <c> content begins with that kind.
     */
    private static int meetingRequests(String kind) {
        int count = 0;
        for (String request : ShadowMocaSDKInterface.sent(2372))
            if (request.contains("<c>" + kind))
                count++;
        return count;
    }

    @Test
    public void scheduledMeetingWithTwoParticipantsIsListed() {
        MainActivity activity = signIn();
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof TabsFragment);
        String id = schedule(activity, "Design review", false);

        assertTrue(shown(activity) instanceof TabsFragment);
        assertTrue(texts(activity).toString(), texts(activity).contains("Design review"));
        // Refresh lists what the server keeps: the meeting, with both participants.
        right(activity);
        MeetingModels.ScheduledMeeting listed = ChatManager.getInstance().findMeeting(id);
        assertEquals("[bob@example.com, cy@example.com]", listed.participants.toString());
        assertTrue(texts(activity).contains("Meeting id:" + id));
    }

    @Test
    public void meetingWithoutTitleIsRefused() {
        MainActivity activity = signIn();
        // Counted before the form opens, so requests sent during sign-in do not matter.
        int created = meetingRequests("mgcreatemeeting");
        MeetingDialog form = open(activity, R.id.fmLlSchedule);
        right(activity);

        assertEquals("Please enter meeting title", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) == form);
        assertEquals(created, meetingRequests("mgcreatemeeting"));
    }

    @Test
    public void cancelledMeetingLeavesTheList() {
        MainActivity activity = signIn();
        String id = schedule(activity, "Retro", false);
        listed("Retro").performClick();
        settle();
        MeetingDialog info = (MeetingDialog) shown(activity);
        assertEquals("info", info.settingType);
        // The info form offers either cancel or delete; whichever is present is tapped.
        tap(info, info.findItem("cancelMeeting") != null ? "cancelMeeting" : "deleteMeeting");
        InCallJobsTest.tapDialog(DialogInterface.BUTTON_POSITIVE);

        assertTrue(shown(activity) instanceof TabsFragment);
        assertFalse(texts(activity).toString(), texts(activity).contains("Retro"));
        right(activity);
        assertEquals(null, ChatManager.getInstance().findMeeting(id));
    }

    @Test
    public void joinByIdReachesTheCallScreen() {
        MainActivity activity = signIn();
        // The user's personal meeting id, read from the stored preferences.
        String id = Prefs.currentInstance.getString("PERSONAL_MEETING_ID", "");
        MeetingDialog form = open(activity, R.id.fmLlJoin);
        type(form, "MEETING_ID", id);
        View join = row(form, "joinMeeting").findViewById(R.id.siBtnTitle);
        assertTrue(join.isEnabled());
        join.performClick();
        settle();

        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof CallFragment);
        assertEquals(id, CallFragment.callId);
        assertEquals(id, ChatManager.getInstance().joinedMeetings.get(0).meetingId);
    }

    /** Where the device writes digits in another script, a meeting is scheduled all the same. */
    @Test
    public void aMeetingIsScheduledWhereDigitsAreWrittenInAnotherScript() {
        Locale given = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in finally; otherwise it would carry
        // into later tests.
        Locale.setDefault(new Locale("fa", "IR"));
        try {
            MainActivity activity = signIn();
            schedule(activity, "Design review", false);
            assertTrue(texts(activity).toString(), texts(activity).contains("Design review"));
        } finally {
            Locale.setDefault(given);
        }
    }

    @Test
    public void recordingsTabListsTheServersRecordings() {
        ShadowMocaSDKInterface.enableRecording(true);
        MainActivity activity = signIn();
        assertEquals("Meetings|Refresh", bar(activity));
        TabsFragment tabs = (TabsFragment) shown(activity);
        // Tab 0 is Meetings, 1 Recordings and 2 Settings; Settings shows no right text.
        tabs.tabLayout.tabStrip.getChildAt(2).performClick();
        settle();
        assertEquals("Settings|", bar(activity));
        tabs.tabLayout.tabStrip.getChildAt(1).performClick();
        settle();
        assertEquals("Recordings|Refresh", bar(activity));
        assertTrue(RecordingListFragment.instance.noRecordText.isShown());

        tabs.tabLayout.tabStrip.getChildAt(0).performClick();
        String id = schedule(activity, "Board meeting", true);
        listed("Board meeting").findViewById(R.id.meetirTvType).performClick();
        settle();
        CallFragment call = (CallFragment) shown(activity);
        call.getView().findViewById(R.id.cfBtnLeave).performClick();
        InCallJobsTest.tapDialog(DialogInterface.BUTTON_POSITIVE);

        ((TabsFragment) shown(activity)).tabLayout.tabStrip.getChildAt(1).performClick();
        settle();
        right(activity);
        RecordingListFragment recordings = RecordingListFragment.instance;
        assertTrue(recordings.recordingList.isShown());
        // The recording carries the id of the recorded meeting just left.
        assertEquals(id, recordings.recordings.get(0).conferenceId);
        assertTrue(Screens.visibleTexts(recordings.recordingList).toString(), Screens.visibleTexts(recordings.recordingList).contains(id));

        recordingMenu(recordings, R.id.action_mute);
        assertTrue(recordings.playerHolder.isShown());
        activity.leftText.performClick();
        settle();
        assertTrue(recordings.recordingList.isShown());
        assertEquals("Recordings|Refresh", bar(activity));
        // After removal, a refresh still shows no recordings, so the removal held past a reload.
        recordingMenu(recordings, R.id.action_remove);
        assertTrue(recordings.noRecordText.isShown());
        right(activity);
        assertTrue(recordings.noRecordText.isShown());
    }

    /** Picks an item of the first recording's menu (action_mute plays it). */
    static void recordingMenu(RecordingListFragment recordings, int item) {
        recordings.recordingList.getChildAt(0).findViewById(R.id.recTvMore).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        settle();
    }
}
