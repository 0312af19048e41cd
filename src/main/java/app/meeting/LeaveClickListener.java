package app.meeting;

import android.content.DialogInterface;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

public class LeaveClickListener implements DialogInterface.OnClickListener {

    public final CallSession target;
    public final CallFragment screen;

    public LeaveClickListener(CallFragment screen, CallSession target) {
        this.screen = screen;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        MOCA_STATUS_CODE status = Moca.instance().breakoutLeave(screen.callSession.callId, target.info.participantId);
        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            CallGroup group = ChatManager.getInstance().findCall(screen.callSession.callId, null);
            if (group != null) {
                group.updateParticipant(target.info.participantId, MainActivity.loginUser.mobileNo, "leave");
                group.lastAction = "";
            }

            screen.refreshHeader();
            screen.refreshState();

            MainActivity.instance.showBreakoutMessage("leave", null, true);
            if (CallFragment.isCallActive(screen.callSession.callId)) {
                CallFragment.instance.showBreakoutMessage("leave", null);
            }
        }
    }
}
