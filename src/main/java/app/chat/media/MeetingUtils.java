/*
 * Static helpers for the meeting app's screens. They report the device location to Moca.instance()
 * with timed retries, show alert and join-progress dialogs, and build the per-meeting session
 * popup, whose choices route to the call, chat, whiteboard, file, doc-share and screen-share
 * screens. They also tear down meetings and sub-sessions, format dates, and provide file,
 * share-intent, keyboard, text-highlight and device utilities. Many helpers reach the UI through
 * the static MainActivity.instance, so they need that activity to exist. Dialogs, the session
 * menu, the screenshot guard and the calendars used by the date formatters live in static fields,
 * so one call can replace or read what an earlier call left behind.
 */
package app.chat.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.meeting.AppController;
import app.meeting.BreakoutsFragment;
import app.meeting.CallNotifier;
import app.meeting.ChatManager;
import app.meeting.ParticipantFragment;
import app.meeting.SignInController;
import app.meeting.MeetingModels.CallStatus;
import app.meeting.MeetingModels.ChatMessage;
import app.meeting.MeetingModels.ConferenceEntry;
import app.meeting.MeetingModels.ContactUser;
import app.meeting.MeetingModels.ContentItem;
import app.meeting.MeetingModels.ContentType;
import app.meeting.MeetingModels.MeetingState;
import app.meeting.MeetingModels.MessageTarget;
import app.meeting.MeetingModels.Recipient;
import app.meeting.MeetingModels.ScheduledMeeting;
import app.meeting.MeetingModels.Screen;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class MeetingUtils {

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. The field is public and not final, so other code can
     * change the limit at run time.
     */
    public static int maxFileSize = 10 * 1024 * 1024;

    /**
     * Holds the spinner most recently built by joinProgressRunnable, so that dismissJoinProgress
     * can close it.
     */
    public static ProgressDialog joinProgressDialog;
    public static boolean sessionActive = false;

    /**
     * Filled lazily by getDeviceName on its first call and reused after that.
     */
    public static BluetoothAdapter bluetoothAdapter;
    /**
     * dismissJoinProgress removes joinProgressRunnable only from this handler. Posting the
     * runnable here lets a spinner that is scheduled but not yet shown be cancelled before it
     * fires.
     */
    public static final Handler uiHandler = new Handler();
    /**
     * Each run builds a new non-cancelable spinner on MainActivity.instance and overwrites
     * joinProgressDialog, so only the latest spinner can still be dismissed through the field.
     */
    public static final Runnable joinProgressRunnable = new Runnable() {
        @Override
        public void run() {
            joinProgressDialog = new ProgressDialog(MainActivity.instance);
            joinProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            joinProgressDialog.setMessage("Joining with meeting id,please wait");
            joinProgressDialog.setCancelable(false);
            joinProgressDialog.show();
        }
    };

    public static HashMap<String, String> nameCache = null;
    /**
     * enableSpeakerIfNeeded acts only when this equals AudioManager.MODE_NORMAL (0). The starting
     * value of -1 therefore leaves the speaker alone until a real mode is stored here.
     */
    public static int audioMode = -1;

    /**
     * Sends the last known position to Moca.instance().setLocation and repeats every 5 seconds
     * until it succeeds or the retries run out. retryCount is the total number of attempts:
     * starting with 3, a failure schedules 2, a failure at 2 schedules 1, and a failure at 1
     * stops, so there are three tries at roughly 0, 5 and 10 seconds.
     */
    public static void updateLocation(final int retryCount) {

        // A previous success for this login sets locationSet, so later calls return without
        // calling the SDK again.
        if(MainActivity.loginUser.locationSet) return;

        // The coordinates stay empty strings when permission or a fix is missing, and the SDK is
        // still called with them, so every attempt reaches setLocation.
        String lat = "";
        String lon = "";

        if (PermissionHelper.hasPermission(Permission.ACCESS_FINE_LOCATION, false)) {

            Location loc = null;
            try {
                LocationManager mLocManager = (LocationManager) MainActivity.instance.getSystemService(MainActivity.instance.LOCATION_SERVICE);
                boolean isGPS = mLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isWifi = mLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                boolean isPassive = mLocManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
                // The position is looked up only if at least one of the three providers is
                // enabled. Otherwise loc stays null and empty coordinates are sent.
                if(isGPS || isWifi || isPassive) {

                    // The platform check fails only when both fine and coarse location are denied.
                    // In that case a toast is shown and no provider is queried.
                    if (ContextCompat.checkSelfPermission(MainActivity.instance, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MainActivity.instance, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ToastUtils.showToast("Required to access fine location permission");
                    } else {
                        // Providers are tried in the order GPS, network, passive, and a later one
                        // is asked only while loc is still null. getLastKnownLocation returns a
                        // cached fix, which may be null; it does not request a new one.
                        if (isGPS) {
                            loc = mLocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                        if (loc == null && isWifi) {
                            loc = mLocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }
                        if ((loc == null && isPassive)) {
                            loc = mLocManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                        }
                    }
                }
            }
            catch (Exception ex){}

            if(loc != null) {
                // String concatenation turns each double into its decimal text, for example 48.85
                // becomes "48.85".
                lat = "" + loc.getLatitude();
                lon = "" + loc.getLongitude();
            }
        }

        MOCA_STATUS_CODE res = Moca.instance().setLocation(lat, lon);
        // The flag becomes true only on MOCA_STATUS_OK. Any other status leaves it false, and that
        // keeps the retry below alive.
        MainActivity.loginUser.locationSet = (res == MOCA_STATUS_CODE.MOCA_STATUS_OK);
        // A retry is scheduled only while the user is active, the SDK call failed and more than
        // one attempt is left.
        if(MainActivity.loginUser.IsActive && !MainActivity.loginUser.locationSet && retryCount > 1) {
            if(MainActivity.instance != null) {
                MainActivity.instance.handler.postDelayed(new Runnable() {
                    public void run() {
                        // The conditions are checked again when the delayed run fires, because the
                        // user may have logged out, or another call may have set the location,
                        // during the 5 seconds.
                        if (MainActivity.loginUser.IsActive && !MainActivity.loginUser.locationSet && retryCount > 1) {
                            if (MainActivity.instance != null) {
                                updateLocation(retryCount - 1);
                            }
                        }
                    }
                }, 5000);
            }
        }
    }

    /**
     * Holds the dialog most recently built by showConnectionError or showJoinFailed. dismissAlert
     * closes whatever this field points to.
     */
    public static AlertDialog alertDialog;
    public static AlertDialog messageDialog = null;
    public static AlertDialog sslDialog;
    /** The meeting password prompt of a join (CallNotifier.joinMeeting). */
    public static AlertDialog passwordDialog;
    /**
     * isLogin picks the text: true gives the login-failure title and message, false gives the
     * network-failure ones. The sign-in progress and any showing alertDialog are dismissed first,
     * so the new error appears on its own.
     */
    public static void showConnectionError(boolean isLogin) {

        SignInController.dismissProgress();
        dismissAlert();

        AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.instance);
        builder1.setTitle(isLogin ? "Login Failed" : "Network Failed");
        builder1.setMessage(isLogin ? "Invalid email or password" : "Connection Failed. Please check your network connection and try again.");
        builder1.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alertDialog = builder1.create();
        alertDialog.show();
    }

    /**
     * This replaces the alertDialog reference without dismissing the previous dialog first, so
     * dismissAlert afterwards closes only this one.
     */
    public static void showJoinFailed() {

        AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.instance);
        builder1.setTitle("Join Failed");
        builder1.setMessage("Unable to join meeting!");
        builder1.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alertDialog = builder1.create();
        alertDialog.show();
    }

    /**
     * Holds at most one session popup. Each call to showSessionMenu dismisses and clears the
     * previous one before building anything.
     */
    public static PopupMenu2 sessionMenu = null;
    /**
     * A shared list that is cleared and refilled on every menu build. The popup gets this same
     * list object each time.
     */
    public static final List<PopupMenu2.PopupItem> menuItems = new ArrayList<>();
    /**
     * With join false or a null state, this only closes any open session menu. screen is the
     * current screen key, and the entry for the current screen is left out. A key of the form
     * "docshare::<id>" marks the document being shown.
     */
    static public void showSessionMenu(boolean join, final String screen, final MeetingState state) {

        if(sessionMenu != null) {
            sessionMenu.dismiss();
            sessionMenu = null;
        }
        if(!join || state == null) return;

        // refreshCounts runs before any label is built, so the counts shown in the headers are
        // current. The Call view entry appears only for a media call and only when not on the call
        // view, and it is enabled only while state.isConnected() is true.
        menuItems.clear();        state.refreshCounts();        if(!screen.equals("callview") && state.isMediaCall()) {

            menuItems.add(new PopupMenu2.PopupItem("conf call", -1,
                    "Call view", state.isConnected()));
        }
        if(!screen.equals("chatview")) {
            // The count is appended only when it is not zero. For example, chatCount 3 gives "Chat
            // (3)" and 0 gives "Chat". The last argument enables the entry only if "im" is among
            // the enabled features.
            String header = "Chat" + (state.chatCount == 0 ? "" : (" (" + state.chatCount + ")"));
            menuItems.add(new PopupMenu2.PopupItem(
                    "conf im", -1, header, state.enabledFeatures.contains("im")));
        }
        if(!screen.equals("whiteboard")) {
            String header = "Whiteboard" + (state.whiteboardCount == 0 ? "" : (" (" + state.whiteboardCount + ")"));
            menuItems.add(new PopupMenu2.PopupItem(
                    "conf wb", -1, header, state.enabledFeatures.contains("wb")));
        }
        // TextUtils.isEmpty treats both null and "" as empty, so the File transfer and Doc share
        // entries appear only when no presentation URL is set.
        if(TextUtils.isEmpty(state.presentationUrl)) {

            String header = "File transfer" + (state.fileCount == 0 ? "" : (" (" + state.fileCount + ")"));
            menuItems.add(new PopupMenu2.PopupItem(
                    "conf ft", -1, header, state.enabledFeatures.contains("ft")));

            header = "Doc share" + (state.docShareCount == 0 ? "" : (" (" + state.docShareCount + ")"));
            menuItems.add(new PopupMenu2.PopupItem(
                    "conf ds", -1, header, state.enabledFeatures.contains("ds")));
        }
        // ScreenShare is offered only when the screenshare screen is not already showing and
        // state.isRecordingOn() returns true.
        if(!screen.equals("screenshare") && state.isRecordingOn()) {
            String header = "ScreenShare" + (state.screenShareCount == 0 ? "" : (" (" + state.screenShareCount + ")"));
            menuItems.add(new PopupMenu2.PopupItem(
                    "conf ss", -1, header, state.enabledFeatures.contains("ss")));
        }
        if(state.contentItems.size() > 0) {

            List<PopupMenu2.PopupItem> openItems = new ArrayList<>();
            for(int i = 0; i < state.contentItems.size(); i++) {

                ContentItem c = state.contentItems.get(i);
                PopupMenu2.PopupItem item = new PopupMenu2.PopupItem(c.id, -1, c.text);
                // With screen "docshare::abc", split yields ["docshare", "abc"], and the item
                // keyed "abc" is marked and left out of openItems. It is not added to menuItems
                // either, so it never appears in the menu.
                if(screen.startsWith("docshare::") && item.key.equals(screen.split("::")[1])) {
                    item.clickable = false;
                    item.text = c.text + "[Present]";
                } else {
                    openItems.add(item);
                }
            }
            // The non-clickable "Joined DocShare's" heading is added only when at least one
            // document remains to list below it.
            if(openItems.size() > 0) {
                PopupMenu2.PopupItem item = new PopupMenu2.PopupItem("joined ds", -1, "Joined DocShare's");
                item.clickable = false;
                menuItems.add(item);
                menuItems.addAll(openItems);
            }
        }

        String title = state.displayName;
        ScheduledMeeting entry = ChatManager.getInstance().findMeeting(state.meetingId);
        // A scheduled meeting's displayName wins over its title, and both win over
        // state.displayName. The chosen name is trimmed for the "X's sessions" header.
        if(entry != null) title = TextUtils.isEmpty(entry.displayName) ? entry.title : entry.displayName;

        sessionMenu = new PopupMenu2(MainActivity.instance, 1001, null, String.format("%s's sessions", title.trim()));
        // counts as they were when the menu was built
        final int docShareCount = state.docShareCount;
        final int fileCount = state.fileCount;
        // The callback reads the snapshot counts taken above, so a count that changes while the
        // menu is open does not change which screen a click opens.
        sessionMenu.setItems(menuItems, new PopupMenu2.PopupCallback() {
            @Override
            public void onItemSelected(int position, boolean isChecked, PopupMenu2.PopupItem item) {

                // Starts as the normal message view. The ft and ds cases switch to the FT or
                // DocShare view when that meeting has nothing of that kind yet.
                MessageTarget target = MessageTarget.Msg;
                if(isChecked) {

                    // Zero means there is no notification to cancel. The cases that open a
                    // chat-backed view set it to the meeting's group-chat notification id.
                    int notificationId = 0;
                    switch(item.key) {

                        case "conf start ss":
                        {
                            break;
                        }
                        case "conf call":
                        {
                            MainActivity.instance.navigateTo(Screen.CallView, state.topic);
                            break;
                        }
                        // With fileCount 0, an active call only shows the pending notice, and
                        // otherwise the chat opens in FT mode. With files present, the chat opens
                        // in normal message mode. Each path only breaks out of the switch, so the
                        // notification is still cancelled.
                        case "conf ft":
                        {
                            state.setOpened(true, "ft");
                            notificationId = MainActivity.notificationId(state.topic, "gim", state.topic);

                            if(fileCount == 0) {
                                if(AppController.isInCall()) {
                                    AppController.instance.showPending();
                                    break;
                                }
                                target = MessageTarget.FT;
                                MainActivity.instance.moveToChat(target, state.topic, "Everyone", false);
                                break;
                            }
                            else {
                                MainActivity.instance.moveToChat(target, state.topic, "Everyone", false);
                            }
                            break;
                        }
                        case "conf ss":
                        {
                            shareScreen(state);
                            break;
                        }
                        // An empty wbUrl returns straight away, which also skips the notification
                        // cancel below and leaves the whiteboard unmarked as opened.
                        case "conf wb":
                        {
                            if(TextUtils.isEmpty(MainActivity.loginUser.wbUrl)) {
                                ToastUtils.showToast("Not Supported");
                                return;
                            }
                            state.setOpened(true, "wb");
                            MainActivity.instance.openWhiteboard(state);
                            notificationId = MainActivity.notificationId("wb", null, null);
                            break;
                        }
                        // During a call only the pending notice is shown. Otherwise, a
                        // docShareCount of 0 or less opens the chat in DocShare mode and any other
                        // count opens it in message mode.
                        case "conf ds":
                        {
                            state.setOpened(true, "ds");
                            notificationId = MainActivity.notificationId(state.topic, "gim", state.topic);
                            if(AppController.isInCall()) {
                                AppController.instance.showPending();
                                break;
                            }
                            if(docShareCount <= 0)
                                target = MessageTarget.DocShare;
                            MainActivity.instance.moveToChat(target, state.topic, "Everyone", false);
                            break;
                        }
                        case "conf im":
                        {
                            state.setOpened(true, "im");
                            MainActivity.instance.moveToChat(target, state.topic, "Everyone", false);
                            notificationId = MainActivity.notificationId(state.topic, "gim", state.topic);
                            break;
                        }
                        // Other keys are content item ids. The first item with a matching id opens
                        // on the DocShare screen. The inner break leaves only the for loop.
                        default:
                        {
                            for(int i = 0; i < state.contentItems.size(); i++) {

                                if(item.key.equals(state.contentItems.get(i).id)) {

                                    MainActivity.instance.navigateTo(Screen.DocShare, state.contentItems.get(i));
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    if(notificationId != 0)
                        MainActivity.instance.cancelNotification(notificationId);
                }
            }
        });

        //set ui
        {
            // 250 dp is converted to pixels so that the menu has the same physical width on every
            // screen density.
            sessionMenu.width  = DensityUtils.dpToPx(250);
            sessionMenu.cancelable = true;
        }

        //show
        {
            sessionMenu.show();
        }
    }

    /**
     * Returns false only when joining an incoming share is rejected. In that case nothing is
     * marked, nothing navigates and no notification is cancelled. In every other case it opens the
     * ScreenShare screen for state.topic, clears that share's notification and returns true.
     */
    static public boolean shareScreen(MeetingState state){

        Screen screen = Screen.ScreenShare;
        int notificationId = MainActivity.notificationId(state.topic, "ss", state.topic);

        // an incoming share has to be joined before it is opened
        if(state.shareState == CallStatus.Incoming) {
            if(Moca.instance().conferenceSharingJoin(state.toJoinParams(true)) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                ToastUtils.showToast("Unable to process, try again later");
                return false;
            }

            state.setOpened(true, "ss");
            // Marking the share as Connecting after a successful join request keeps a second tap
            // from sending the join again while the connection is set up.
            state.shareState = CallStatus.Connecting;
        }
        MainActivity.instance.navigateTo(screen, state.topic);
        MainActivity.instance.cancelNotification(notificationId);
        return true;
    }

    /**
     * Opens the file in an external viewer through a content URI. The authority is the package
     * name plus ".provider", which must match a FileProvider declared in the manifest, or
     * getUriForFile throws. A missing or unreadable file, a URI failure, or no app for the MIME
     * type each end in the same toast.
     */
    static public void openFile(Activity activity, String fullPath) {
        try {
            File file = new File(fullPath);
            if (!file.exists() || !MediaFiles.isReadableFile(fullPath)) {
                ToastUtils.showToast(
                        "Unable to find application to perform this action");
                return;
            }
            Uri contentUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);


            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(contentUri, MediaFiles.getMimeType(fullPath, false));
            // This grants the receiving app read access to the content URI. Without the flag, the
            // viewer could not open the file.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception ex) {
            ToastUtils.showToast(
                    "Unable to find application to perform this action");
        }
    }

    /**
     * Removes the meeting from the active conference list, then ends its presentation, whiteboard
     * and sharing, leaves the current screen if it belongs to the meeting or a call, and finally
     * clears notifications. Conversations and notifications are cleared for the whole app, not
     * only for this meeting.
     */
    public static void endMeeting(String meetingId) {
        MainActivity.instance.hideMessages();
        ChatManager.getInstance().clearConversations();
        ChatManager chatManager = ChatManager.getInstance();
        // The explicit iterator's remove is used because removing through the list during a
        // for-each loop would throw ConcurrentModificationException. Ids are compared ignoring
        // case.
        for (Iterator<ConferenceEntry> it = chatManager.activeConferences.iterator(); it.hasNext(); ) {
            ConferenceEntry conference = it.next();
            if (conference.id.equalsIgnoreCase(meetingId)) {
                it.remove();
            }
        }
        CallNotifier.endPresentation(meetingId, false);
        CallNotifier.endWhiteboard(meetingId);
        CallNotifier.endSharing(meetingId,"end");
        // A single back press leaves the current screen when it shows this meeting, its breakouts,
        // or any active call.
        if (ParticipantFragment.isCurrentMeeting(meetingId)|| AppController.isInCall() || BreakoutsFragment.isActiveMeeting(meetingId) ) {
            MainActivity.instance.onBackPressed();
        }
        MainActivity.instance.notificationManager.cancelAll();
    }

    /**
     * Sub-sessions are keyed as meetingId + "_" + subId, for example "m1" and "2" give "m1_2".
     * Only the whiteboard and the sharing are ended here, not the presentation.
     */
    public static void endSubSession(String meetingId, String subId) {
        String sessionKey = meetingId + "_" + subId;
        CallNotifier.endWhiteboard(sessionKey);
        CallNotifier.endSharing(sessionKey, "end");
    }

    /**
     * The default locale is read once, when the class loads, so a later change of device language
     * does not reach these formatters.
     */
    public static final SimpleDateFormat dayFormat = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault());
    public static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
    public static final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
    /**
     * These calendars and messageDate are reused by formatDate and formatDateTime, and each call
     * overwrites them.
     */
    public static final Calendar todayCalendar = Calendar.getInstance();
    /**
     * Stays null until the first call to refreshToday creates it.
     */
    public static Calendar yesterdayCalendar = null;
    public static final Calendar messageCalendar = Calendar.getInstance();
    public static final Date messageDate = new Date();

    /** Sets todayCalendar to the current time and yesterdayCalendar to one day before it. */
    public static void refreshToday() {
        todayCalendar.setTimeInMillis(System.currentTimeMillis());
        if (yesterdayCalendar == null) {
            yesterdayCalendar = Calendar.getInstance();
        }
        yesterdayCalendar.setTimeInMillis(todayCalendar.getTimeInMillis());
        yesterdayCalendar.add(Calendar.DAY_OF_YEAR, -1);
    }

    /**
     * A message from today gives "Today" when isToday is true, and otherwise the device's time
     * format. Yesterday gives "Yesterday". For example, a message 3 days back in the same year
     * gives datediff 3 and the "EEE, dd MMM" form.
     */
    public static String formatDate(final long datestamp, boolean isToday) {

        messageCalendar.setTimeInMillis(datestamp);
        messageDate.setTime(datestamp);
        // Refreshing here keeps "today" correct when the app stays open across midnight.
        refreshToday();

        if (isSameDay(todayCalendar, messageCalendar)) {
            return isToday ?
                    "Today" :
                    DateFormat.getTimeFormat(MainActivity.instance).format(messageDate);
        }

        if (isSameDay(yesterdayCalendar, messageCalendar)) {
            return "Yesterday";
        }

        // The difference uses day-of-year numbers only, and the year is not part of it.
        int datediff = todayCalendar.get(Calendar.DAY_OF_YEAR) - messageCalendar.get(Calendar.DAY_OF_YEAR);
        if (datediff < 300) {
            return dayFormat.format(new Date(datestamp));
        }

        // Falls back to the device locale's short numeric date.
        return DateFormat.getDateFormat(MainActivity.instance).format(messageDate);
    }

    /**
     * Same branches as formatDate, with the time added, for example "Today at 09:05 AM" or "Mar 02
     * at 06:40 PM" for an older day.
     */
    public static String formatDateTime(final long datestamp) {

        messageCalendar.setTimeInMillis(datestamp);
        messageDate.setTime(datestamp);

        refreshToday();
        if (isSameDay(todayCalendar, messageCalendar)) {
            return "Today at " + timeFormat.format(messageDate);
        }

        if (isSameDay(yesterdayCalendar, messageCalendar)) {
            return "Yesterday at " + timeFormat.format(messageDate);
        }

        int datediff = todayCalendar.get(Calendar.DAY_OF_YEAR) - messageCalendar.get(Calendar.DAY_OF_YEAR);
        if (datediff < 300) {
            Date dayDate = new Date(datestamp);
            return shortDateFormat.format(dayDate) + " at " + timeFormat.format(dayDate);
        }

        return DateFormat.getDateFormat(MainActivity.instance).format(messageDate);
    }

    /**
     * The ".gcm.dat" file goes under MediaFiles.rootPath. Every other name goes in the app's
     * internal files directory, or in a fixed internal path when no activity exists. mkdir creates
     * only the last directory level, not any missing parents.
     */
    public static String getFilePath(String filename) {

        String rootPath = "";
        if(filename.equals(".gcm.dat")) {
            rootPath = MediaFiles.rootPath;
        }
        else if(MainActivity.instance != null) {
            rootPath = MainActivity.instance.getFilesDir().getAbsolutePath() +  "/";
        }
        else {
            rootPath = "/data/data/com.pelvino.nirvana/files/";
        }

        File dir = new File(rootPath);
        if(!dir.exists() || !dir.isDirectory())
            dir.mkdir();

        return rootPath + filename;
    }

    /**
     * ClipData, which carries multi-item shares, is preferred. Without it, the single getData URI
     * is returned, and with neither the method returns null. At most 25 URIs are kept: 30 shared
     * items give the first 25, plus a toast posted 750 ms later.
     */
    public static List<Uri> getSharedUris(Intent intent) {

        List<Uri> uris = new ArrayList<>();
        ClipData clipData = intent.getClipData();
        if (clipData == null) {
            if (intent.getData() != null) {
                uris.add(intent.getData());
                return uris;
            }
            else if (uris.size() == 0) {
                return null;
            }
        }

        int count = clipData.getItemCount();
        if (count > 25) {
            MainActivity.instance.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast(String.format("Sending only first %s files..", String.valueOf(25)));
                }
            }, 750);
        }
        for (int i = 0; i < Math.min(count, 25); i++)
            uris.add(clipData.getItemAt(i ).getUri());

        return uris;
    }

    /**
     * If nothing in the main window has focus, the view is null and hideSoftInput does nothing.
     */
    public static void hideKeyboard() {
        hideSoftInput(MainActivity.instance.getWindow().getCurrentFocus());
    }

    /**
     * Any failure while hiding the keyboard is ignored, so the call never throws from here.
     */
    public static void hideSoftInput(View view) {
        if(view != null) {
            try {
                InputMethodManager imm = (InputMethodManager) MainActivity.instance.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if(imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch(Exception ex) {}
        }
    }

    public static void setMaxLength(EditText editText, int length) {

        // The field's existing filters are kept. Each call adds a new pair, so calling twice
        // stacks two length filters and two AllowedCharsFilter instances.
        ArrayList<InputFilter> filters = new ArrayList<>(Arrays.asList(editText.getFilters()));
        // Both filters go in at index 0, so the length filter, when added, runs first, then
        // AllowedCharsFilter, then the existing filters.
        filters.add(0, new AllowedCharsFilter());

        // A length of 0 or less adds only the AllowedCharsFilter.
        if (length > 0) {
            filters.add(0, new InputFilter.LengthFilter(length));
        }
        editText.setFilters(filters.toArray(new InputFilter[0]));
    }

    /**
     * The speaker is switched on only when the stored mode is MODE_NORMAL and the speakerphone is
     * currently off. In any other case the audio route is left as it is.
     */
    public static void enableSpeakerIfNeeded() {

        if(audioMode == AudioManager.MODE_NORMAL && !Moca.instance().isSpeakerphoneOn()){
            Moca.instance().setSpeakerphoneOn(true);
        }
    }

    /**
     * Guards captureScreenshot against a second capture while one is running. The flag is reset on
     * every exit path after it has been set.
     */
    public static boolean screenshotInProgress = false;
    /**
     * Draws the view into an ARGB_8888 bitmap the size of the view and saves it as a JPEG under
     * the sent-images folder. The path comes from MediaFiles.uniqueFileName, so an existing file
     * is not overwritten. It returns the saved path, or null when a capture is already running,
     * the view is null, or any step fails. A zero width or height makes createBitmap throw, and
     * the result is null.
     */
    public static String captureScreenshot(View view, String filename) {

        if(screenshotInProgress) return null;
        if(view == null) return null;

        Bitmap bitmap = null;
        String path = "";
        try {
            screenshotInProgress = true;
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Lays the view out at its current size before drawing, so the bitmap is drawn at
            // the view's current size.
            view.layout(0, 0, view.getWidth(), view.getHeight());
            view.draw(canvas);
            if(TextUtils.isEmpty(filename)) filename = "screenshot.jpg";
            path = MediaFiles.getSentImagesPath() + filename;
        }
        catch (Exception ex) {
            screenshotInProgress = false;
            return null;
        }
        String savedPath = null;
        try {
            path = MediaFiles.uniqueFileName(path);
            FileOutputStream fileStream = new FileOutputStream(path);
            // Quality 95 of 100. Returns the path only when compress reports success.
            if(bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fileStream))
                savedPath = path;
        }
        catch (Exception ex) {
            savedPath = null;
        }
        screenshotInProgress = false;
        return savedPath;
    }

    /**
     * A null email gives false. Otherwise the whole string must match emailPattern.
     */
    public static boolean isValidEmail(String email) {
        return email != null ? emailPattern.matcher(email).matches() : false;
    }
    /**
     * The pattern matches the whole string: a local part of letters, digits and _+&*- in
     * dot-separated runs, an @, one or more domain labels each followed by a dot, and a final run
     * of 2 to 7 letters. A domain with no dot fails.
     */
    public static final Pattern emailPattern = Pattern.compile("^[a-zA-Z0-9_+&*-]+(?:\\."+
            "[a-zA-Z0-9_+&*-]+)*@" +
            "(?:[a-zA-Z0-9-]+\\.)+[a-z"+
            "A-Z]{2,7}$");
    /**
     * Both the day of the year and the year must match, so the same day number in different years
     * is not the same day. Each calendar's own time zone is used.
     */
    public static boolean isSameDay(Calendar date1, Calendar date2) {
        return date1.get(Calendar.DAY_OF_YEAR) == date2.get(Calendar.DAY_OF_YEAR) &&
                date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR);
    }
    /**
     * Starts the launcher's home screen. NEW_TASK is needed when the context is not an Activity,
     * because startActivity from such a context requires it.
     */
    public static void goHome(Context context) {

        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startMain);
    }

    /**
     * The long division truncates before the result is widened to float. For example, 36 hours
     * gives 1.0, and a toDate earlier than fromDate gives a negative value.
     */
    public static float daysBetween(long fromDate, long toDate) {
        return (toDate - fromDate) / (24 * 60 * 60 * 1000);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Returns true only when an active network exists and reports that it is connected.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Removes every ".all" and ".stg" from the package name to form the store id. The market:
     * scheme is tried first, and if starting it throws, the same id is opened as a web store page
     * instead.
     */
    public static void openAppStore(Context context) {
        String uri = context.getPackageName();
        try {
            uri = uri.replace(".all","");
            uri = uri.replace(".stg","");
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + uri)));
        }
        catch (Exception ex){
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + uri)));
        }
    }
    /**
     * A full-alpha color parsed to a signed int. highlight writes it into the font tag as that
     * decimal int.
     */
    public static final int highlightColor = Color.parseColor("#9f1919");
    public static synchronized String highlightMatches(String buffer, String key) {
        return highlight(buffer, key, true);
    }
    /**
     * Finds each case-insensitive occurrence of key and wraps it in bold font markup, keeping the
     * original letters. A null or blank key returns buffer unchanged. For example, buffer "Abc
     * abc" with key "ab" wraps both "Ab" and "ab". With unified false, the color is written as 0.
     */
    public static synchronized String highlight(String buffer, String key, boolean unified) {

        if(key == null || key.trim().length() == 0) return buffer;

        StringBuilder s = new StringBuilder(buffer);
        StringBuilder searchKey = new StringBuilder(key);
        StringBuilder matchedString = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // The collected text is reset at every start position, so a partial match from the
            // last position cannot carry over.
            if (matchedString.length() != 0) matchedString.delete(0, matchedString.length());
            boolean stringcompare = true;

            for (int j = 0; j < searchKey.length(); j++) {
                // When the key no longer fits before the end, nothing is appended, the lengths
                // differ, and that position is not counted as a match.
                if(searchKey.length() + i <= s.length()) {
                    if (s.charAt(i + j) == Character.toLowerCase(searchKey.charAt(j)) || s.charAt(i + j) == Character.toUpperCase(searchKey.charAt(j))) {
                        matchedString.append(s.charAt(i + j));
                    }
                    else {
                        stringcompare = false;
                        break;
                    }
                }
            }

            if (stringcompare && matchedString.length() == searchKey.length()) {
                String replacement = "<b><font color=\"" + ((unified ? highlightColor : 0)) + "\">" + matchedString.toString() + "</font></b>";
                s.replace(i,i + searchKey.length(),replacement);
                // continue right after the inserted markup
                i += replacement.length() - 1;
            }
        }
        return s.toString();
    }
    /**
     * Day, month, two-digit year, hour and minute with no separators.
     */
    public static final  SimpleDateFormat timestampFormat = new SimpleDateFormat("ddMMyyHHmm", Locale.getDefault());
    /**
     * Parses "yyyy-MM-dd HH:mm:ss" as UTC into epoch milliseconds. Empty or unparseable input
     * gives -1.
     */
    public static long parseUtcTime(String utc) {

        if(TextUtils.isEmpty(utc)) return -1;

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dateFormat.parse(utc).getTime();
        }
        catch (Exception ex){}
        return -1;
    }

    /**
     * Formats the instant as text and parses it back, and both formatters use the device's default
     * time zone. The round trip drops the milliseconds, so a stamp ending in 789 ms comes back
     * ending in 000. On failure the stamp is returned unchanged.
     */
    public static long toLocalTime(long datestamp) {
        try {
            Date date= new Date(datestamp);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            readFormat.setTimeZone(TimeZone.getTimeZone(Calendar.getInstance().getTimeZone().getID()));

            return format.parse(readFormat.format(date)).getTime();
        }
        catch (Exception ex){}
        return datestamp;
    }

    /**
     * The dialog is closed only if it is showing. The reference stays set, so a later call does
     * nothing until a new dialog replaces it.
     */
    public static void dismissAlert() {
        if(alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }
    /**
     * The pending runnable is removed first, so that a spinner scheduled but not yet shown cannot
     * appear after the join has finished. Then the current spinner is closed.
     */
    public static void dismissJoinProgress() {

        uiHandler.removeCallbacks(joinProgressRunnable);
        if(joinProgressDialog != null && joinProgressDialog.isShowing())
            joinProgressDialog.dismiss();
    }

    /**
     * Uses the 12-hour clock with an AM/PM marker and the device locale.
     */
    public static String formatFullDate(long datestamp) {
        String formatedDate="";
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.getDefault());
        Date date = new Date(datestamp);
        formatedDate = formatter.format(date);
        return "" + formatedDate;
    }
    /**
     * stamp is in seconds and is multiplied by 1000 to get milliseconds for Date.
     */
    public static String formatUnixTime(long stamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yy HH:mm", Locale.getDefault());
        Date date = new Date(stamp * 1000);
        return formatter.format(date);
    }
    /**
     * An empty or null pattern falls back to a day/month/year form with milliseconds. A datestamp
     * of 0 or less formats the current time instead.
     */
    public static String formatWithPattern(String pattern, long datestamp) {

        if(TextUtils.isEmpty(pattern))
            pattern = "dd/MM/yy HH:mm.SSS";

        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
        return formatter.format(datestamp > 0 ? new Date(datestamp) : new Date());
    }

    /**
     * Returns null when the message has no shared file, an empty path, or a file that does not
     * exist on disk. Otherwise it builds one Recipient per slide at the temp path plus the message
     * id plus "slideN.png". For example, id "m7" with slideCount 3 gives m7slide1.png through
     * m7slide3.png, and a slideCount of 0 leaves items empty.
     */
    public static ContentItem buildDocShareItem(String conferenceId, ChatMessage m) {
        ContentItem item = null;
        if(m.sharedFile == null || TextUtils.isEmpty(m.sharedFile.path) || !new File(m.sharedFile.path).exists())
            return item;


        item = new ContentItem();
        item.text = m.sharedFile.title;
        item.id = m.id;
        item.senderId = m.senderId;
        // The item takes its conference id from the parameter, while each slide recipient below
        // takes the message's own conferenceId.
        item.conferenceId = conferenceId;
        item.senderName = m.senderName;
        item.time = m.timestamp;
        item.contentType = ContentType.DocShare;
        item.currentSlide = 0;

        item.items = new ArrayList<>();
        ArrayList<String> slides = new ArrayList<>();
        String slidePath = MediaFiles.getTempPath() + m.id + "slide1.png";
        for(int i = 1;i <= m.sharedFile.slideCount; i++) {
            slides.add(slidePath.replace("slide1.png", "slide" + i + ".png"));
        }

        for(String path: slides) {
            Recipient recipient = new Recipient();
            recipient.path = path;
            recipient.conferenceId = m.conferenceId;
            recipient.meetingId = m.meetingId;
            recipient.sessionId = m.sessionId;
            item.items.add(recipient);
        }
        return item;
    }

    /**
     * Returns the matching group's name, or the userId itself when findGroup finds nothing.
     */
    public static String getDisplayName(String userId) {

        String name = userId;
        ContactUser user = ChatManager.getInstance().findGroup(userId);
        if(user != null) name = user.name;
        return name;
    }
    /**
     * Uses the Bluetooth adapter's name, and the adapter's hardware address when the name is null.
     * The adapter is fetched once and cached in bluetoothAdapter.
     */
    public static String getDeviceName() {
        if(bluetoothAdapter == null)
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        String deviceName = bluetoothAdapter.getName();

        if (deviceName == null) deviceName = bluetoothAdapter.getAddress();

        return deviceName;
    }
}
