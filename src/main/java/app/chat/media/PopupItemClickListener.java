/*
 * Click handler for one popup row: it reports the row as selected to the popup's listener at most
 * once per showing, then closes the popup.
 */
package app.chat.media;

import android.view.View;

public class PopupItemClickListener implements View.OnClickListener {
    public final PopupMenu2.PopupItem item;
    public final PopupMenu2 popup;

    @Override
    public void onClick(View v) {
        // callbackSent is set before dismiss, so dismiss skips its nothing-selected call and the
        // listener hears only this selection.
        if (!popup.callbackSent) {
            popup.callbackSent = true;
            popup.listener.onItemSelected(popup.id, true, item);
        }

        popup.dismiss();
    }

    public PopupItemClickListener(PopupMenu2 popup, PopupMenu2.PopupItem item2) {
        this.popup = popup;
        this.item = item2;
    }
}
