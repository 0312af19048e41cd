/*
 * Button handler that closes the owning MeetingDialog's photo dialog instead of the dialog passed
 * to onClick.
 */
package app.meeting;

import android.content.DialogInterface;

public class CloseDialogListener implements DialogInterface.OnClickListener {

    public final MeetingDialog dialog;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Uses the owner's photoDialog field, so the button closes that dialog even when it was
        // raised from a different dialog.
        this.dialog.photoDialog.dismiss();
    }

    public CloseDialogListener(MeetingDialog dialog) {
        this.dialog = dialog;
    }
}
