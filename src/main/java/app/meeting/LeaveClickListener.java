/*
 * Dialog button handler that takes the signed-in user out of a breakout session. It dismisses the
 * dialog, asks the SDK to leave the target's breakout in the screen's meeting, and only on an OK
 * status updates local state: the user's participant status becomes "leave", the call's lastStatus
 * is cleared, the screen's header and state are redrawn, and a leave message is shown. Any other
 * status leaves everything as it was.
 */
package app.meeting;

import app.meeting.MeetingModels.MeetingSession;
import app.meeting.MeetingModels.MeetingState;
import android.content.DialogInterface;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

public class LeaveClickListener implements DialogInterface.OnClickListener {

    public final MeetingSession target;
    public final CallFragment screen;

    public LeaveClickListener(CallFragment screen, MeetingSession target) {
        this.screen = screen;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        MOCA_STATUS_CODE status = Moca.instance().breakoutLeave(screen.callSession.meetingId, target.info.breakoutId);
        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            MeetingState group = ChatManager.getInstance().findCall(screen.callSession.meetingId, null);
            if (group != null) {
                group.setParticipantStatus(target.info.breakoutId, MainActivity.loginUser.mobileNo, "leave");
                group.lastStatus = "";
            }

            screen.refreshHeader();
            screen.refreshState();

            MainActivity.instance.showBreakoutMessage("leave", null, true);
            // The call screen also gets the message, but only while that meeting's call is active.
            if (CallFragment.isCallActive(screen.callSession.meetingId)) {
                CallFragment.instance.showBreakoutMessage("leave", null);
            }
        }
    }
}
