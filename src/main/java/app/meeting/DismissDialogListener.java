/*
 * Cancels the clicked dialog. The fragment passed to the constructor is not stored.
 */
package app.meeting;

import android.content.DialogInterface;

public class DismissDialogListener implements DialogInterface.OnClickListener {
    public DismissDialogListener(ParticipantFragment c) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
