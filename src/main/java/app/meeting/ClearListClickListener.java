/*
 * Dialog button handler that closes the dialog and then empties the list it was given, so every
 * holder of that same list sees it cleared.
 */
package app.meeting;

import android.content.DialogInterface;

import java.util.ArrayList;

public class ClearListClickListener implements DialogInterface.OnClickListener {

    public final ArrayList items;

    public ClearListClickListener(AppController appController, ArrayList items) {
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.items.clear();
    }
}
