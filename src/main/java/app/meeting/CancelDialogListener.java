/*
 * Dialog button handler that only dismisses the dialog that was clicked; the owner argument is not
 * stored.
 */
package app.meeting;

import android.content.DialogInterface;

public class CancelDialogListener implements DialogInterface.OnClickListener {

    public CancelDialogListener(MeetingDialog owner) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
