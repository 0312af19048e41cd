/*
 * Dismiss listener that calls dismiss on the dialog it is handed; the controller argument is not
 * kept.
 */
package app.meeting;

import android.content.DialogInterface;

public class DialogDismissListener implements DialogInterface.OnDismissListener {
    public DialogDismissListener(AppController controller) {
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        dialogInterface.dismiss();
    }
}
