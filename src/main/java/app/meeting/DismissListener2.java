/*
 * Dialog dismiss listener whose constructor and onDismiss both have empty bodies, so a dismissal
 * triggers nothing.
 */
package app.meeting;

import android.content.DialogInterface;

public class DismissListener2 implements DialogInterface.OnDismissListener {

    public DismissListener2(CallFragment callFragment) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
