/*
 * Handles the confirm button of a delete dialog: it closes the dialog, leaves the host's selection
 * mode and removes each chosen chat message through the Moca SDK. The checkbox state is stored in
 * the shared MeetingModels.isDownloading flag before the loop, failed SDK calls are counted, and
 * one toast is shown if any of them failed.
 */
package app.meeting;

import android.content.DialogInterface;
import android.widget.CheckBox;

import app.chat.media.ToastUtils;

import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.Objects;

public class DeleteMessagesListener implements DialogInterface.OnClickListener {

    public final AppController host;
    public final CheckBox checkBox;
    /**
     * Elements are cast to MeetingModels.ChatMessage, so the list must hold only those.
     */
    public final ArrayList messages;

    public DeleteMessagesListener(AppController appController, CheckBox checkBox, ArrayList messgeIds) {
        this.host = appController;
        this.checkBox = checkBox;
        this.messages = messgeIds;
    }

    @Override
    public void onClick(DialogInterface dialog, int index) {
        dialog.dismiss();
        this.host.exitSelectionMode();
        MeetingModels.isDownloading = this.checkBox.isChecked();
        BaseFragment fragment = this.host;
        ArrayList list = messages;
        Objects.requireNonNull(fragment);
        // A null or empty list skips every SDK call and the toast.
        if (list != null && list.size() != 0) {
            int failures = 0;
            for (int i = 0; i < list.size(); i++) {
                MeetingModels.ChatMessage message = (MeetingModels.ChatMessage) list.get(i);
                // Recalled messages are withdrawn at the peer; others are only deleted locally
                if (message.recall ? Moca.instance().recallIM(message.peerId, message.sessionId, message.id) != MOCA_STATUS_CODE.MOCA_STATUS_OK
                        : Moca.instance().deleteMessageByImId(message.id) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    failures++;
                }
            }
            // One toast covers any number of failures, e.g. 3 failed out of 5 still shows it once.
            if (failures != 0) {
                fragment.screenType.ordinal();
                ToastUtils.showToast("Unable to process. Try again later");
            }
        }
    }

}
