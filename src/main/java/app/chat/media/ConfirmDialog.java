package app.chat.media;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * A confirm dialog built on the alert_dialog layout: the screen that opens it fills the views and
 * the dialog, and the OK, Cancel and dismiss listeners report the answer to the listener.
 */
public class ConfirmDialog {

    public interface DialogListener {
        void onResult(boolean confirm);
    }

    public final Context context;
    public final DialogListener listener;
    public TextView titleView;
    public TextView subTitleView;
    public CheckBox checkBox;
    /**
     * Null until the opening screen builds it; dismiss checks for that.
     */
    public AlertDialog dialog;

    /** The title, subtitle and check box hint are shown by the caller, which fills the views. */
    public ConfirmDialog(Context context, String title, String subTitle, String hint, DialogListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Does nothing when the dialog was never built or is already closed, so it may be called more
     * than once.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }
}
