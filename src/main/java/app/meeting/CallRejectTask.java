/*
 * Declines a call from its notification: the notification at the given index is cancelled first,
 * then the call is looked up. An unknown call is only rejected through the SDK. If the call is the
 * one shown on the active call screen, that screen hangs up with reason "reject"; otherwise the
 * call is rejected and the call for its topic is ended.
 */
package app.meeting;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.tritonsdk.Moca;

public class CallRejectTask implements Runnable
{
    public final MainActivity activity;
    public final int index;
    public final String callId;
    
    public CallRejectTask(final MainActivity activity, final int index, final String callId) {
        this.activity = activity;
        this.index = index;
        this.callId = callId;
    }
    
    @Override
    public void run() {
        this.activity.cancelNotification(this.index);
        final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(this.callId, null);
        if (call == null) {
            Moca.instance().callReject(this.callId);
            return;
        }
        int handledCall = 0;
        if (CallFragment.isCallActive(this.callId)) {
            final CallFragment callFragment = CallFragment.instance;
            final MeetingModels.MeetingState callSession = callFragment.callSession;
            if (callSession != null && callSession.meetingId.equals(this.callId)) {
                callFragment.hangUp("reject");
                handledCall = 1;
            }
        }
        if (handledCall == 0) {
            Moca.instance().callReject(this.callId);
            ChatManager.getInstance().endCall(call.topic);
        }
    }
}
