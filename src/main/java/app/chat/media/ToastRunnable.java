/*
 * Shows a short toast with a fixed message when posted to a Handler, skipping it when
 * ToastUtils.appContext is a finishing activity. Any exception is dropped, including appContext
 * not being an Activity.
 */
package app.chat.media;

import android.app.Activity;
import android.widget.Toast;

public final class ToastRunnable implements Runnable {
	public final String message;

	public ToastRunnable(String message) {
		this.message = message;
	}

	public void run() {
		try {
			if (!((Activity) ToastUtils.appContext).isFinishing())
				Toast.makeText(ToastUtils.appContext, message, Toast.LENGTH_SHORT).show();
		} catch (Exception e) { }
	}
}
