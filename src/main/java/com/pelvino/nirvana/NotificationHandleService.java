/*
 * When the app's task is swiped away, this service calls Moca's finalize with "bykill" if
 * MainActivity has no instance, has no recorded lifecycle event, or was last destroyed. It then
 * cancels all of the app's notifications and stops itself. onBind returns null, so the service can
 * only be started, not bound.
 */
package com.pelvino.nirvana;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.pelvino.tritonsdk.Moca;

public class NotificationHandleService  extends Service {

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        if (MainActivity.instance == null || TextUtils.isEmpty(MainActivity.lastLifecycleEvent) || MainActivity.lastLifecycleEvent.equals("onDestroy")) {
            if (Moca.instance() != null) {
                Moca.instance().finalize("bykill");
            }
        }

        NotificationManager notificationManagerCompat = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManagerCompat != null) {
            notificationManagerCompat.cancelAll();
        }

        stopSelf();
    }
}
