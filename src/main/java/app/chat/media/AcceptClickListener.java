/*
 * Handles the accept button of one row in the control request dialog. For a grant request it
 * rejects every other requesting participant, clears the request's participant list and then
 * accepts the chosen one. For a revoke request it only accepts the revoke. The dialog is dismissed
 * in both cases.
 */
package app.chat.media;

import android.view.View;

import app.meeting.PresentationManager;
import app.text.StringUtils;

import com.pelvino.tritonsdk.Moca;

public class AcceptClickListener implements View.OnClickListener {
    public final GrantControlDialog.ParticipantAdapter owner;
    public final int position;

    public AcceptClickListener(GrantControlDialog.ParticipantAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        ToastUtils.showToast(StringUtils.newStringBuilder("Accept - ").append(owner.items.get(position)).toString());
        // The row position indexes both the displayed names and the request's participant ids, so
        // the two lists must stay in the same order.
        String pid = owner.dialog.request.participantIds.get(position);
        if (owner.dialog.grant) {
            for (String participantId : owner.dialog.request.participantIds) {
                if (!participantId.equals(pid)) {
                    Moca.instance().rejectGrantControl(owner.dialog.request.meetingId, participantId);
                }
            }
            owner.dialog.request.participantIds.clear();
            if (PresentationManager.isPresenting(null))
                PresentationManager.instance.logEvent("rejectcontrol");
            Moca.instance().acceptGrantControl(owner.dialog.request.meetingId, pid);
        }
        else {
            Moca.instance().acceptRevokeControl(owner.dialog.request.meetingId, pid);
        }
        owner.dialog.dismiss();
    }
}
