/*
 * Handles meeting reminder broadcasts identified by the "SM_ID" extra. With no action it posts a
 * reminder notification, with SNOOZE it cancels that notification and schedules another alarm ten
 * minutes later, and with DISMISS it only cancels it. The incoming intent and a request id derived
 * from the meeting id are held in static fields that showNotification, actionIntent, copyExtras
 * and snooze all read, so onReceive must set them before any of those run. Every intent built here
 * gets the meeting extras through copyExtras, so the button broadcasts and the snoozed alarm come
 * back to this receiver with the same data.
 */
package com.pelvino.nirvana;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.chat.media.MeetingUtils;

import com.pelvino.tritonsdk.TritonUtil;

import java.util.Calendar;

public class AlarmNotifyReceiver extends BroadcastReceiver {
    /**
     * Reassigned on each showNotification call, and static, so it keeps the manager from the last
     * reminder shown.
     */
    public static NotificationManager notificationService;
    public Context context;
    public static Intent alarmIntent;
    /**
     * Stays -1 until a broadcast with a meeting id arrives. After that it holds the last meeting's
     * value for every instance, because it is static.
     */
    public static int requestId = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // These must be stored before any helper runs, because the helpers read the context and
        // intent from fields rather than from parameters.
        alarmIntent = intent;
        try {
            if (intent != null) {
                String meetingId = intent.getStringExtra("SM_ID");
                // A missing or empty meeting id ends the broadcast with no effect, and requestId
                // keeps its previous value.
                if (TextUtils.isEmpty(meetingId)) {
                    return;
                }
                // Hashing the meeting id gives each meeting a stable id, which is shared by its
                // notification, its button intents and its snooze alarm.
                requestId = meetingId.hashCode();
                String action = alarmIntent.getAction();
                if (action == null) {
                    this.showNotification();
                } else if (action.equals("SNOOZE")) {
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.context);
                    // The "RequestID" extra is the requestId that actionIntent stored, so this
                    // cancels the notification that showNotification posted under that id. If the
                    // extra is missing, id 0 is cancelled.
                    notificationManager.cancel(alarmIntent.getIntExtra("RequestID", 0));
                    this.snooze();
                } else if (action.equals("DISMISS")) {
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.context);
                    notificationManager.cancel(alarmIntent.getIntExtra("RequestID", 0));
                }
            }
        }
        catch (Exception exception) {
            // Any failure while handling the broadcast is swallowed, and no notification or alarm
            // results.
            return;
        }
    }

    public final void showNotification() {
        // -1 is passed as the fallback value, so formatTime receives -1 when the extra cannot be
        // read as a number.
        long startTime = TritonUtil.parseLong(alarmIntent.getStringExtra("SM_STARTTIME"), -1L);
        long endTime = TritonUtil.parseLong(alarmIntent.getStringExtra("SM_ENDTIME"), -1L);
        Intent intent = new Intent(this.context, PendingIntentNotification.class);
        this.copyExtras(intent);
        intent.putExtra("RequestID", requestId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT with the meeting's request id means a later reminder for the same
        // meeting replaces the extras in the existing pending intent instead of adding a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(this.context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String displayName = alarmIntent.getStringExtra("SM_HOST");
        // The organiser line shows "You" when the host is the current user, and the name from
        // MeetingUtils otherwise.
        if (MainActivity.isSelf(displayName)) {
            displayName = "You";
        } else {
            displayName = MeetingUtils.getDisplayName(displayName);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "meeting_reminders");
        builder.setContentTitle(alarmIntent.getStringExtra("SM_TITLE"));
        builder.setContentText("Organiser : " + displayName);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(new StringBuilder("Event Time : ").append(formatTime(startTime)).append(" - ").append(formatTime(endTime))
                .append("\nOrganiser : ").append(displayName).toString());
        builder.setStyle(style);
        builder.setSound(defaultSoundUri);
        builder.setSmallIcon(R.drawable.contact_icon);
        builder.setPriority(4);

        builder.addAction(R.drawable.snooze, "Snooze", actionIntent("SNOOZE"));
        builder.addAction(R.drawable.dismiss, "Dismiss", actionIntent("DISMISS"));
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);
        notificationService = (NotificationManager) this.context.getSystemService("notification");
        // From API 26 a notification is posted only through a channel.
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists does not add a second one, so repeating this
            // on every reminder still leaves a single "meeting_reminders" channel.
            notificationService.createNotificationChannel(new NotificationChannel("meeting_reminders", "Meeting reminders", NotificationManager.IMPORTANCE_HIGH));
        }
        // Posting under the meeting's request id replaces any earlier reminder for the same
        // meeting.
        notificationService.notify(requestId, builder.build());
    }

    public final String formatTime(long j) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(j);
        StringBuilder stringBuilder = new StringBuilder();
        // Local time; neither part is zero-padded, so 9:05 is shown as "9:5".
        stringBuilder.append(calendar.get(Calendar.HOUR_OF_DAY)).append(":").append(calendar.get(Calendar.MINUTE));
        return stringBuilder.toString();
    }

    public final PendingIntent actionIntent(String action) {
        Intent newIntent = new Intent(this.context, AlarmNotifyReceiver.class);
        this.copyExtras(newIntent);
        newIntent.setAction(action);
        // The SM_ID extra copied above is required, because onReceive returns early without it.
        // SM_STARTTIME is likewise needed by snooze.
        newIntent.putExtra("RequestID", requestId);
        // Both buttons use the same request id and differ only by action, so they stay separate
        // pending intents.
        return PendingIntent.getBroadcast(this.context, requestId, newIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Only string extras are copied. A key missing from the incoming intent is written as a null
     * string.
     */
    public final void copyExtras(Intent intent) {
        intent.putExtra("SM_TITLE", alarmIntent.getStringExtra("SM_TITLE"));
        intent.putExtra("SM_ID", alarmIntent.getStringExtra("SM_ID"));
        intent.putExtra("SM_HOST", alarmIntent.getStringExtra("SM_HOST"));
        intent.putExtra("SM_STARTTIME", alarmIntent.getStringExtra("SM_STARTTIME"));
        intent.putExtra("SM_ENDTIME", alarmIntent.getStringExtra("SM_ENDTIME"));
        intent.putExtra("SM_EVENT_ID", alarmIntent.getStringExtra("SM_EVENT_ID"));
        intent.putExtra("SM_ALARMTIME", alarmIntent.getStringExtra("SM_ALARMTIME"));
        intent.putExtra("SM_PARTICIPANTS", alarmIntent.getStringExtra("SM_PARTICIPANTS"));
    }

    public final void snooze() {
        // Worked case with a 10:00 start: at 9:55 no alarm is set and the notification, already
        // cancelled, simply goes away; at 9:40 the alarm is set for 9:50; at 10:05, past the
        // start, it is still set for 10:15. If the start time fell back to -1, the skip window
        // lies before the epoch, so snoozing always schedules.
        long startTime = TritonUtil.parseLong(alarmIntent.getStringExtra("SM_STARTTIME"), -1L);
        long now = System.currentTimeMillis();
        // No new alarm within the last ten minutes before the start
        if (now >= startTime - 600000L && now < startTime) {
            return;
        }
        // 600000 ms is ten minutes.
        long alarmTime = now + 600000L;
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService("alarm");
        // This intent has no action, so when the alarm fires onReceive takes the showNotification
        // branch again.
        Intent intent = new Intent(this.context, AlarmNotifyReceiver.class);
        this.copyExtras(intent);
        // The alarm time is written as a decimal string of epoch milliseconds, matching how the
        // other time extras are stored.
        intent.putExtra("SM_ALARMTIME", "" + alarmTime);
        // The same request id replaces any earlier pending alarm for this meeting.
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, PendingIntent.getBroadcast(this.context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
}
