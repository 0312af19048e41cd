/*
 * Dialog click handler that holds a host controller, a checkbox and a message list, and on any
 * button press passes all three to a new DeleteMessagesListener, which dismisses the dialog and
 * deletes or recalls the messages.
 */
package app.meeting;

import android.content.DialogInterface;
import android.widget.CheckBox;

import java.util.ArrayList;

public class CheckedConfirmListener implements DialogInterface.OnClickListener {

    public final AppController host;
    public final CheckBox checkBox;
    public final ArrayList items;

    public CheckedConfirmListener(AppController host, CheckBox checkBox, ArrayList items) {
        this.host = host;
        this.checkBox = checkBox;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int index) {
        // The same steps as DeleteMessagesListener, the fuller copy, which does them.
        new DeleteMessagesListener(this.host, this.checkBox, this.items).onClick(dialog, index);
    }

}
