/*
 * Keeps a local device calendar for the app and schedules meeting reminder alarms. The constructor
 * picks an owner account in this order: the email of the last Google sign-in, the first visible
 * primary calendar's account name, an email-shaped calendar display name found in events, or the
 * app name. It then creates the local calendar if findCalendarId finds none. State lives in static
 * fields shared by all instances, so an instance must be constructed before addAttendees,
 * findCalendarId or scheduleAlarm, which read context and resolver. Calendar reads and writes
 * depend on the calendar permissions being granted at call time.
 */
package app.chat.media;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.core.content.ContextCompat;

import app.meeting.MeetingModels.ScheduledMeeting;

import com.pelvino.nirvana.AlarmNotifyReceiver;
import com.pelvino.nirvana.MainActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class CalendarSync {

    public static final String calendarName = MainActivity.appName + " Calendar";
    public static final String packageName = MainActivity.instance.getPackageName();
    /**
     * Set by the constructor; the other methods read these, so they need an instance to have been
     * built first.
     */
    public static ContentResolver resolver = null;
    public static Uri calendarUri = null;
    public static Context context = null;
    public static String accountName;
    /**
     * Both start as the app name. accountName is what findCalendarId matches, while the
     * constructor replaces ownerAccount with a detected account.
     */
    public static String ownerAccount = accountName = MainActivity.appName;

    public CalendarSync(Context context) {
        CalendarSync.context = context;
        resolver = CalendarSync.context.getContentResolver();
        String name;
        // A signed-in account wins outright and skips the calendar queries below.
        GoogleSignInAccount account = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(CalendarSync.context);
        if (account != null) {
            ownerAccount = account.getEmail();
        } else {
            String[] projection = new String[]{
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.ACCOUNT_NAME,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Calendars.OWNER_ACCOUNT};

            List<String> activeCalendars = null;
            // Without read permission, activeCalendars stays null and ownerAccount keeps its
            // current value.
            if (ContextCompat.checkSelfPermission(CalendarSync.context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, projection, CalendarContract.Calendars.VISIBLE + " = 1 AND " + CalendarContract.Calendars.IS_PRIMARY + "=1", null, null);
                activeCalendars = new ArrayList<>();
                while (cursor.moveToNext()) {
                    name = cursor.getString(1);
                    activeCalendars.add(name);
                }
                // When no primary calendar is visible, event rows are scanned instead, and only
                // display names that look like email addresses are kept.
                if (activeCalendars.size() == 0) {
                    projection = new String[]{
                            CalendarContract.Events.CALENDAR_ID,
                            CalendarContract.Events.CALENDAR_DISPLAY_NAME};
                    Cursor evcursor = resolver.query(CalendarContract.Events.CONTENT_URI, projection, null, null, null);
                    if (evcursor.moveToFirst()) {
                        do {
                            if (Patterns.EMAIL_ADDRESS.matcher(evcursor.getString(1)).matches()) {
                                activeCalendars.add(evcursor.getString(1));
                            }
                        } while (evcursor.moveToNext());
                    }
                }
                // The round trip through a LinkedHashSet removes duplicates but keeps first-seen
                // order. For example [a, b, a] becomes [a, b], so get(0) below is still the first
                // name found.
                Set<String> hashSet = new LinkedHashSet<>(activeCalendars);
                activeCalendars.clear();
                activeCalendars.addAll(hashSet);
            }
            if (activeCalendars == null || activeCalendars.size() == 0) {
                name = ownerAccount;
            } else {
                name = activeCalendars.get(0);
            }
            ownerAccount = name;
        }
        // A calendar is created only when no local calendar with accountName exists, so
        // constructing the class again does not add a second one.
        long calendarId = findCalendarId();
        if (calendarId == -1) {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
            values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
            values.put(CalendarContract.Calendars.NAME, calendarName);
            values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, calendarName);
            values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xE6A627);
            values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
            values.put(CalendarContract.Calendars.OWNER_ACCOUNT, ownerAccount);
            values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
            Uri.Builder builder = CalendarContract.Calendars.CONTENT_URI.buildUpon();
            builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, packageName);
            builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
            // The calendar provider accepts new calendar rows only from callers marked as a sync
            // adapter, which these query parameters declare.
            builder.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true");
            resolver.insert(builder.build(), values);
        }
    }

    public final void addAttendees(String eventId, List<String> toList) {
        try {
            // Each entry becomes an optional, invited attendee of the given event. Without write
            // permission the loop stops at the first entry and inserts nothing, and any exception,
            // such as from a null list, is swallowed.
            if (toList.size() > 0) {
                for (String to : toList) {
                    ContentValues values = new ContentValues();
                    values.put(CalendarContract.Attendees.ATTENDEE_NAME, to);
                    values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
                    values.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_OPTIONAL);
                    values.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_INVITED);
                    values.put(CalendarContract.Attendees.EVENT_ID, eventId);
                    if (ContextCompat.checkSelfPermission(MainActivity.instance, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                        resolver.insert(CalendarContract.Attendees.CONTENT_URI, values);
                    } else break;
                }
            }
        } catch (Exception ignored) {
        }
    }

    @SuppressWarnings("MissingPermission")
    public final long findCalendarId() {
        long calId = -1;
        String[] projection = new String[]{CalendarContract.Calendars._ID};
        String[] selectionArgs = new String[]{accountName, CalendarContract.ACCOUNT_TYPE_LOCAL};
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return -1;
        }
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, projection, "(" + CalendarContract.Calendars.ACCOUNT_NAME + " = ?) AND (" + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?)", selectionArgs, null);
        if (cursor.moveToFirst()) {
            calId = cursor.getLong(0);
        }
        return calId;
    }

    public final void scheduleAlarm(ScheduledMeeting meeting, long time) {
        long triggerTime;
        long requestCode;
        triggerTime = time;
        // The suffix is "2" when the trigger equals startTime and "1" otherwise, so one meeting
        // can hold two distinct pending alarms. Scheduling the same meeting and kind again
        // replaces the earlier alarm, because the PendingIntent matches and FLAG_UPDATE_CURRENT
        // reuses it.
        requestCode = (meeting.meetingId + (triggerTime == meeting.startTime ? "2" : "1")).hashCode();
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmNotifyReceiver.class);
        intent.putExtra("SM_TITLE", meeting.title);
        // Numeric meeting fields are sent as strings and participants as one comma-joined string,
        // so the receiver has to parse them back.
        intent.putExtra("SM_ID", String.valueOf(meeting.meetingId));
        intent.putExtra("SM_EVENT_ID", meeting.eventId);
        intent.putExtra("SM_STARTTIME", String.valueOf(meeting.startTime));
        intent.putExtra("SM_ENDTIME", String.valueOf(meeting.endTime));
        intent.putExtra("SM_HOST", meeting.host);
        intent.putExtra("SM_ALARMTIME", String.valueOf(triggerTime));
        intent.putExtra("SM_PARTICIPANTS", TextUtils.join(",", meeting.participants));
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, (int) requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP treats the trigger as wall-clock milliseconds and wakes the device; set()
        // lets the system deliver the alarm slightly late.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
    }
}
