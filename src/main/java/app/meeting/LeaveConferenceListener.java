/*
 * Confirm handler for leaving a conference. It closes the dialog, asks the SDK to leave the call
 * session's meeting, and records a "leave" end state when the call was reconnecting or had failed
 * to reconnect. It then hands the SDK status to the fragment's onCallEnded.
 */
package app.meeting;

import android.content.DialogInterface;

import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import app.chat.media.Prefs;

public class LeaveConferenceListener implements DialogInterface.OnClickListener {

    public final CallFragment owner;
    public final String participantId;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        MOCA_STATUS_CODE res = Moca.instance().conferenceLeave(owner.callSession.meetingId);
        if (owner.callSession.reconnecting || owner.callSession.reconnectFailed) {
            // The preference is written before onCallEnded runs, so that step can already see why
            // the reconnecting call ended.
            Prefs.currentInstance.putString("RECONNECT_CALL_END_STATE", "leave");
        }
        // Called whatever status the leave request returned; onCallEnded receives that status to
        // decide how to react.
        owner.onCallEnded(participantId, res);
    }

    public LeaveConferenceListener(CallFragment owner, String participantId) {
        this.owner = owner;
        this.participantId = participantId;
    }
}
