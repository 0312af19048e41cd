package app.chat.media;

import android.content.DialogInterface;

/**
 * Sends the popup's result with no selection when it is dismissed and no callback was sent before.
 */
public class DismissListener implements DialogInterface.OnDismissListener {
    public final PopupMenu2 owner;

    public DismissListener(PopupMenu2 owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // report the dismissal only once, without a selection
        if (!owner.callbackSent) {
            // The flag is set before calling out, so a dismiss triggered again from inside
            // onItemSelected does not report twice.
            owner.callbackSent = true;
            owner.listener.onItemSelected(owner.id, false, null);
        }
    }
}
