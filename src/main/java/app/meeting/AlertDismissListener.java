/*
 * Dialog button handler that only closes the dialog it was pressed in; the fragment argument is
 * not stored.
 */
package app.meeting;

import android.content.DialogInterface;

/**
 * Used as the "Ok" button of the license-expired alert, so pressing it simply dismisses that
 * alert.
 */
public class AlertDismissListener implements DialogInterface.OnClickListener {

    public AlertDismissListener(LoginFragment owner) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
