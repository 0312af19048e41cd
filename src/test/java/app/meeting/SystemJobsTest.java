/*
 * Tests the entry points that Android calls rather than the user: alarms that post meeting
 * reminders, taps on notifications, the connectivity broadcast and the picture-in-picture player.
 * Reminders are set up by scheduling a meeting through the form with its calendar switch on, then
 * fired through Robolectric's ShadowAlarmManager, and the posted notification is found under the
 * meeting id's hashCode. Notification and snooze PendingIntents are sent directly, and
 * AppDriver.openStartedNotificationScreen is called before the shown screen is checked. Checks
 * read MainActivity's static state and the notification and alarm shadows.
 */
package app.meeting;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvino.nirvana.AppDriver;
import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.PicInPicActivity;
import com.pelvino.nirvana.R;
import standin.ShadowMocaSDKInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import static app.meeting.MeetingJobsTest.open;
import static app.meeting.MeetingJobsTest.row;
import static app.meeting.MeetingJobsTest.tap;
import static app.meeting.MeetingJobsTest.type;
import static com.pelvino.nirvana.AppDriver.settle;
import static com.pelvino.nirvana.AppDriver.shown;
import static com.pelvino.nirvana.AppDriver.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The system jobs (issue 17) from their Android entry points: meeting reminders (alarms and their
 * notification), notification taps, system broadcasts and the picture-in-picture player.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {

    @Before
    public void freshApp() {
        AppDriver.freshApp();
    }

    /**
     * Short access to the Robolectric application, used for system services and files.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Schedules a meeting at that time through the form, added to the calendar (which the user allows); returns its id. */
    static String scheduleWithReminder(MainActivity activity, String title, Calendar start) {
        // Calendar write permission is granted up front so that switching on addToCalender raises
        // no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        MeetingDialog form = open(activity, R.id.fmLlSchedule);
        type(form, "meetingTitle", title);
        row(form, "addToCalender").findViewById(R.id.siSwSwitch).performClick();
        tap(form, "startTime");
        // The start row opens a date picker and, after its confirm and settle, a time picker; each
        // is the latest dialog when it is read.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects, so it passes through unchanged.
        date.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // MeetingJobsTest.submit sends the form and returns the new meeting's id.
        return MeetingJobsTest.submit(activity, form, title);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The next alarm goes off; returns the reminder it posted. */
    private static Notification reminderFires(String meetingId) {
        // Only the earliest scheduled alarm is fired, and its PendingIntent must be immutable.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertTrue(alarm.operation.isImmutable());
        alarms().fireAlarm(alarm);
        settle();
        // Reminders are posted with the meeting id's hashCode as notification id, so the same id
        // finds them and later shows them gone.
        return notifications().getNotification(meetingId.hashCode());
    }

    @Test
    public void reminderFiresSnoozesTenMinutesAndItsTapJoinsTheMeeting() throws Exception {
        MainActivity activity = signIn();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 0);
        String id = scheduleWithReminder(activity, "Standup", tomorrow);
        // Scheduling for tomorrow at 10:00 leaves two alarms set.
        assertEquals(2, alarms().getScheduledAlarms().size());
        Notification reminder = reminderFires(id);
        assertEquals("Standup", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Snooze", reminder.actions[0].title.toString());
        assertEquals("Dismiss", reminder.actions[1].title.toString());

        // The snooze time is checked against a window of 600000 ms, ten minutes, after clock reads
        // taken before and after the send, since time passes while it runs.
        long before = System.currentTimeMillis();
        reminder.actions[0].actionIntent.send();
        settle();
        long after = System.currentTimeMillis();
        // Snoozing removes the shown reminder.
        assertEquals(null, notifications().getNotification(id.hashCode()));
        ShadowAlarmManager.ScheduledAlarm snoozed = alarms().peekNextScheduledAlarm();
        assertTrue(snoozed.triggerAtTime >= before + 600000L && snoozed.triggerAtTime <= after + 600000L);

        // The snoozed reminder goes off; a tap on it joins the meeting, which drops the alarm still set for the start.
        PendingIntent tap = reminderFires(id).contentIntent;
        // The tap intent must be immutable too; once the meeting opens, every notification and
        // every alarm is gone.
        assertTrue(tap.isImmutable());
        tap.send();
        AppDriver.openStartedNotificationScreen();
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof CallFragment);
        assertEquals(id, CallFragment.callId);
        assertEquals(0, notifications().size());
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void noSnoozeInTheLastTenMinutes() throws Exception {
        MainActivity activity = signIn();
        Calendar soon = Calendar.getInstance();
        // Five minutes ahead falls inside the last ten minutes, so pressing Snooze adds no alarm.
        soon.add(Calendar.MINUTE, 5);
        String id = scheduleWithReminder(activity, "Quick sync", soon);
        reminderFires(id).actions[0].actionIntent.send();
        settle();
        // Only the alarm at the start is left.
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void tapOnAMeetingChatNotificationOpensTheMeetingChat() throws Exception {
        MainActivity activity = signIn();
        // ChatJobsTest.inMeeting joins a meeting and returns its id; an incoming IM for that id
        // then posts a notification.
        String id = ChatJobsTest.inMeeting(activity);
        ShadowMocaSDKInterface.incomingIm("bob@example.com", id, "Slides are up");
        settle();
        // The tap of the first posted notification is sent.
        notifications().getAllNotifications().get(0).contentIntent.send();
        AppDriver.openStartedNotificationScreen();

        // The meeting's chat (not a private one with the sender), its stacked lines cleared.
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof AppController);
        assertTrue(AppDriver.texts(activity).toString(), AppDriver.texts(activity).contains("Slides are up"));
        assertEquals(0, notifications().size());
        // The activity's notifyMessages list must be emptied as well.
        assertTrue(activity.notifyMessages.isEmpty());
    }

    /** The broadcast the system sends when the network comes or goes. */
    private static void networkChanges(boolean connected) {
        // Builds an available Wi-Fi NetworkInfo that is either connected or disconnected, with
        // detailed and coarse state matching.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Sent as the CONNECTIVITY_ACTION broadcast with the info in EXTRA_NETWORK_INFO; settle
        // lets receivers run.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        settle();
    }

    @Test
    public void connectivityChangeSetsTheNetworkState() {
        MainActivity activity = signIn();
        // Losing the network clears MainActivity.networkOk and shows "Network disconnected".
        networkChanges(false);
        assertFalse(MainActivity.networkOk);
        assertTrue(AppDriver.texts(activity).toString(), AppDriver.texts(activity).contains("Network disconnected"));

        networkChanges(true);
        assertTrue(MainActivity.networkOk);
        // The engine's link to the server comes back too, and the user is signed in again.
        assertTrue(MainActivity.loginUser.IsActive);
    }

    @Test
    public void videoPlaysInPictureInPictureAndLeavesOnAnError() throws Exception {
        // No sign-in is needed, since the content view is reached through navigateTo.
        MainActivity activity = AppDriver.start();
        File clip = new File(app().getCacheDir(), "clip.mp4");
        // Four bytes make a file that exists but holds no playable video; the error is then raised
        // by the test itself.
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24});
        MeetingModels.ChatMessage message = new MeetingModels.ChatMessage();
        message.fileType = MeetingModels.FileType.FtVideo;
        message.sharedFile = new MeetingModels.SharedFile(true, clip.getName());
        message.sharedFile.path = clip.getPath();
        // A video chat message with a local path opens in ContentView, and clicking its view
        // starts PicInPicActivity.
        activity.navigateTo(MeetingModels.Screen.ContentView, message);
        settle();
        shown(activity).getView().findViewById(R.id.ctvfTvView).performClick();
        // The started intent is read from the application shadow and used to build the player;
        // setup runs it through to resumed.
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PicInPicActivity player = Robolectric.buildActivity(PicInPicActivity.class, play).setup().get();

        // The player must be in picture-in-picture mode, load the file's Uri and have the video in
        // START state.
        assertTrue(player.isInPictureInPictureMode());
        ShadowVideoView video = shadowOf(player.videoView);
        assertEquals(Uri.fromFile(clip).toString(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The device's player can't decode it.
        video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // After the error, settle lets the toast show, and the player must be finishing.
        settle();
        assertEquals("Unable to play", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }
}
