/*
 * Acts as a short-lived activity opened from notifications that routes their extras into
 * MainActivity. For an FCM call, a reject or dismiss action just closes it. If MainActivity
 * already exists, it is brought to the front, and 250 ms later the target is opened by session
 * type, or a scheduled meeting is joined. Otherwise MainActivity is started with all extras
 * forwarded so it can handle them itself. Either way this activity finishes itself after 750 or
 * 500 ms.
 */
package com.pelvino.nirvana;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import app.meeting.AppController;
import app.meeting.ChatManager;
import app.meeting.MeetingModels;
import app.chat.media.MeetingUtils;

public class PendingIntentNotification extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        final boolean notify = intent.getBooleanExtra("NOTIFY", false);
        final boolean fromFCM = intent.getBooleanExtra("NTY_FCM", false);
        final String user = intent.getStringExtra("NTY_USER");
        final String sid = intent.getStringExtra("NTY_SID");
        final boolean isGroup = intent.getBooleanExtra("NTY_IS_GROUP", false);
        final String groupId = intent.getStringExtra("NTY_GROUP_ID");
        final String sType = intent.getStringExtra("NTY_STYPE");
        final long time = intent.getLongExtra("NTY_TIME", -1);
        // -1 stands for no notification id and stops the message clearing in the delayed dispatch.
        final int notificationId = intent.getIntExtra("NTY_ID", -1);

        long delay;
        if (fromFCM) {
            String action = intent.getAction();
            if (action != null) {
                boolean isAccept = action.equals("AVCALLACCEPT"),
                        isReject = action.equals("AVCALLREJECT"),
                        isDismiss = action.equals("AVCALLDISMISS"),
                        isContent = action.equals("AVCONTENT");
                // Accept and content actions fall through to the normal routing below. Actions are
                // examined only when NTY_FCM is true.
                if (isAccept || isReject || isDismiss || isContent) {
                    if (isReject || isDismiss) {
                        finish();
                        return;
                    }
                }
            }
        }

        // A Handler made with no looper argument uses the current thread's looper, so both delayed
        // runnables run on the main thread in time order.
        Handler handler = new Handler();
        if (MainActivity.instance != null) {
            Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(activityIntent);
            // Finishing at 750 ms comes after the routing runnable posted for 250 ms, so the
            // routing runs while this activity still exists.
            delay = 750;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Meeting reminders from AlarmNotifyReceiver carry only SM_ extras and no
                    // NTY_SID, so they take the else branch that joins a scheduled meeting.
                    if (!TextUtils.isEmpty(sid)) {
                        if ("ss".equals(sType)) {
                            // Screen share is routed without a group id and without cancelling its
                            // notification.
                            dispatch(sid, user, sType, null);
                        } else {
                            MainActivity.instance.cancelNotification(notificationId);
                            // For chat and file notifications with a known id, the stored messages
                            // for that notification are cleared as well.
                            if (sType.equals("im") || sType.equals("gim") || sType.equals("ft") || sType.equals("gft")) {
                                if (notificationId != -1) {
                                    MainActivity.instance.clearNotifyMessages(notificationId);
                                }
                            }
                            dispatch(sid, user, sType, groupId);
                        }
                    } else {
                        // Every app notification is cleared, not only the tapped reminder.
                        MainActivity.instance.notificationManager.cancelAll();
                        MeetingModels.ScheduledMeeting meeting = MainActivity.getSessionFromIntent(intent);
                        if (meeting != null) {
                            // The session is marked active before the join call. If no meeting can
                            // be read from the intent, nothing is opened.
                            MeetingUtils.sessionActive = true;
                            ChatManager.openJoinMeeting(meeting.meetingId);
                        }
                    }
                }
            }, 250);
        } else {
            Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
            // The action, the extras and the data URI are all forwarded, so MainActivity can run
            // the same routing once it starts.
            activityIntent.setAction(intent.getAction());
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activityIntent.putExtra("NTY_FCM", fromFCM);
            activityIntent.putExtra("NTY_USER", user);
            activityIntent.putExtra("NTY_SID", sid);
            activityIntent.putExtra("NTY_IS_GROUP", isGroup);
            activityIntent.putExtra("NTY_GROUP_ID", groupId);
            activityIntent.putExtra("NTY_STYPE", sType);
            activityIntent.putExtra("NTY_TIME", time);
            activityIntent.putExtra("NOTIFY", notify);
            activityIntent.putExtra("SM_TITLE", intent.getStringExtra("SM_TITLE"));
            activityIntent.putExtra("SM_ID", intent.getStringExtra("SM_ID"));
            activityIntent.putExtra("SM_HOST", intent.getStringExtra("SM_HOST"));
            activityIntent.putExtra("SM_STARTTIME", intent.getStringExtra("SM_STARTTIME"));
            activityIntent.putExtra("SM_ENDTIME", intent.getStringExtra("SM_ENDTIME"));
            activityIntent.putExtra("SM_ALARMTIME", intent.getStringExtra("SM_ALARMTIME"));
            activityIntent.putExtra("SM_PARTICIPANTS", intent.getStringExtra("SM_PARTICIPANTS"));
            activityIntent.putExtra("customAppUri", intent.getStringExtra("customAppUri"));
            activityIntent.setData(intent.getData());

            startActivity(activityIntent);
            delay = 500;
        }


        // Both branches end here, after 500 or 750 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, delay);

    }

    public static void dispatch(String sid, String user, String sType, String groupId) {
        // An sType that matches no case does nothing. A null sType throws a NullPointerException
        // from the string switch.
        switch (sType) {
            case "ss":
                // Screen share looks up the call with the sid in both arguments, whereas the
                // whiteboard lookup passes null as the second argument.
                MeetingModels.MeetingState screenCall = ChatManager.getInstance().findCall(sid, sid);
                if (screenCall != null) {
                    MeetingUtils.shareScreen(screenCall);
                }
                break;
            case "wbim":
            case "groupwbim":
                MeetingModels.MeetingState whiteboardCall = ChatManager.getInstance().findCall(sid, null);
                if (whiteboardCall != null) {
                    MainActivity.instance.openWhiteboard(whiteboardCall);
                }
                break;
            case "im":
            case "gim":
            case "ft":
            case "gft":
                if (AppController.isChatOpen()) {
                    if (MainActivity.instance != null) {
                        // If a chat is open, it is closed with a back press before moving to the
                        // target chat.
                        MainActivity.instance.onBackPressed();
                    }
                }
                // user must be non-null here, because it is trimmed.
                MainActivity.instance.moveToChat(MeetingModels.MessageTarget.Msg, groupId, user.trim(), false);
                break;
            case "call":
            case "video":
            case "groupaudio":
            case "groupvideo":
                // All four call types open the call screen for the same sid.
                MainActivity.instance.navigateTo(MeetingModels.Screen.CallView, sid);
                break;
        }
    }
}
