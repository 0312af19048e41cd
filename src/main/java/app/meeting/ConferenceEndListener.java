/*
 * Dialog button handler that ends the conference of the call screen's current session and passes
 * the SDK's status code to the screen's onCallEnded.
 */
package app.meeting;

import android.content.DialogInterface;

import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import app.chat.media.Prefs;

public class ConferenceEndListener implements DialogInterface.OnClickListener
{
    public final String callId;
    public final CallFragment manager;
    
    public ConferenceEndListener(final CallFragment manager, final String callId) {
        this.manager = manager;
        this.callId = callId;
    }
    
    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
        final MOCA_STATUS_CODE conferenceEnd = Moca.instance().conferenceEnd(this.manager.callSession.meetingId);
        final MeetingModels.MeetingState callSession = this.manager.callSession;
        // While the session is reconnecting, or its reconnect has failed, the "endall" end state
        // is stored under RECONNECT_CALL_END_STATE before the screen is told the call ended.
        if (callSession.reconnecting || callSession.reconnectFailed) {
            Prefs.currentInstance.putString("RECONNECT_CALL_END_STATE", "endall");
        }
        this.manager.onCallEnded(this.callId, conferenceEnd);
    }
}
