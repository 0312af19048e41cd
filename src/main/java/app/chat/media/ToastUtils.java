/*
 * Toast helpers over a shared context and handler that init must set first. Calls on the main
 * thread show the toast directly. Calls from other threads are posted to handler, which runs on
 * the looper of the thread that called init. Both paths return early when MainActivity.instance is
 * finishing.
 */
package app.chat.media;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvino.nirvana.MainActivity;

/**
 * Helper class contains toast
 */
public class ToastUtils {
    public static Context appContext;
    public static Handler handler;

    /**
     * -1 means not yet computed. The first styled toast sets it to 10 dp in pixels and keeps that
     * value.
     */
    public static int padding = -1;

    public static void showToast(final String message){
        // Checked on the calling thread; ToastRunnable checks appContext again when it runs.
        if (MainActivity.instance.isFinishing()) return;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                if (!((Activity) appContext).isFinishing())
                    Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
            } catch(Exception e) { }
        }
        else
            handler.post(new ToastRunnable(message));
    }

    public static void showStyledToast(
            final String message,
            final boolean longToast,
            final int gravity,
            final int color) {
        try {
            if (MainActivity.instance.isFinishing()) return;

            if (padding == -1)
                padding = DensityUtils.dpToPx(10);

            final Toast toast = Toast.makeText(appContext, message, Toast.LENGTH_SHORT);
            // The vertical offset is five paddings, that is 50 dp from the gravity edge.
            toast.setGravity(gravity, 0, padding * 5);
            final TextView text = new TextView(appContext);
            text.setTextColor(color);
            if (longToast)
                toast.setDuration(Toast.LENGTH_LONG);

            text.setPadding(padding, padding, padding, padding);
            text.setText(message);
            // The plain TextView replaces the toast's default view, with the color and the same
            // padding on all four sides.
            toast.setView(text);
            toast.show();
        } catch(Exception e) { }
    }

    public static void showToastSafe(
            final String message,
            final boolean longToast,
            final int gravity,
            final int color,
            final int style) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showStyledToast(message, longToast, gravity, color);
        }
        else {
            // The posted call goes through showStyledToast, so the finishing check runs again on
            // the handler's thread.
            handler.post(new Runnable() {
	   	 		@Override
		 		public void run() {
           			showStyledToast(message, longToast, gravity, color);
		 		}
      		});
        }
    }    

    public static void init(Context context){
        appContext = context;
        // new Handler() with no argument binds to the calling thread's looper. init must therefore
        // run on a thread with a looper, and on the main thread for posted toasts to show there.
        handler = new Handler();
    }
}
