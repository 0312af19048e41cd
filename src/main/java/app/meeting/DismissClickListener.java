/*
 * Closes the dialog whose button was clicked, whichever button it was.
 */
package app.meeting;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {
    public DismissClickListener(final CallFragment callFragment) {
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
