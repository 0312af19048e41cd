package app.meeting;

import android.content.DialogInterface;

/**
 * Dialog button that only closes the dialog.
 */
public class DismissListener implements DialogInterface.OnClickListener
{
    public DismissListener(final CallFragment callFragment) {
    }
    
    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
    }
}
