/*
 * When run, cancels the notification with the stored id. It then reads the intent's NTY_MSTYPE
 * extra and looks up a chat group by the payload, using neither result.
 */
package app.meeting;

import android.content.Intent;

import com.pelvino.nirvana.MainActivity;

public class NotifyRunnable implements Runnable {
    public final MainActivity activity;
    public final Intent intent;
    public final int notificationId;
    public final String payload;

    public NotifyRunnable(MainActivity activity, int notificationId, Intent intent, String payload) {
        this.activity = activity;
        this.notificationId = notificationId;
        this.intent = intent;
        this.payload = payload;
    }

    @Override
    public void run() {
        this.activity.cancelNotification(this.notificationId);
        this.intent.getStringExtra("NTY_MSTYPE");
        ChatManager.getInstance().findGroup(this.payload);
    }
}
