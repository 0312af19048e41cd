package app.meeting;

import android.content.DialogInterface;

/**
 * Dialog button that only closes the dialog; the owner (any screen) is not kept.
 */
public class DismissListener implements DialogInterface.OnClickListener
{
    public DismissListener(final Object owner) {
    }
    
    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
    }
}
