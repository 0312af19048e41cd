/*
 * Handles the reject button of one row in the control request dialog. It sends a grant or revoke
 * rejection for that participant and shows a toast when the call does not return OK.
 */
package app.chat.media;

import android.view.View;

import app.meeting.PresentationManager;

import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

public class RejectClickListener implements View.OnClickListener {
    public final GrantControlDialog.ParticipantAdapter owner;
    public final int position;

    public RejectClickListener(GrantControlDialog.ParticipantAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        String pid = owner.dialog.request.participantIds.get(position);
        MOCA_STATUS_CODE ret;
        if (owner.dialog.grant) {
            ret = Moca.instance().rejectGrantControl(owner.dialog.request.meetingId, pid);
        }
        else {
            ret = Moca.instance().rejectRevokeControl(owner.dialog.request.meetingId, pid);
        }
        if (ret != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            ToastUtils.showToast("Unable to process. Try again later");
        }
        else {
            // Only a grant rejection updates the dialog. The id and name at the same position are
            // removed, then the list refreshes, or the dialog closes once no ids remain. A
            // successful revoke rejection leaves the row in place.
            if (owner.dialog.grant) {
                owner.dialog.request.participantIds.remove(position);
                owner.items.remove(position);
                if (PresentationManager.isPresenting(null))
                    PresentationManager.instance.logEvent("rejectcontrol");

                if (owner.dialog.request.participantIds.size() != 0)
                    owner.notifyDataSetChanged();
                else owner.dialog.dismiss();
            }
        }
    }
}
