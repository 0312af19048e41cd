/*
 * Joins any pending invite, then returns if files were picked or the call screen is already
 * current. Otherwise it brings up the call screen for a media call: the one named by
 * CallFragment.callId if it resolves, else the call for the first caller ID. The invite join runs
 * even when the early return is taken.
 */
package app.meeting;

import android.text.TextUtils;

import com.pelvino.nirvana.MainActivity;

import java.util.List;

//resume all ongoing or incoming sessions
public class SessionResumeRunnable implements Runnable
{
    public final MainActivity activity;
    public SessionResumeRunnable(MainActivity from)
    {
        this.activity = from;
    }

    @Override
    public void run()
    {
        //join any pending calls
        app.meeting.ChatManager.joinPendingInvite();

        //check calls
        if (activity.hasPickedFiles || MainActivity.currentView == MeetingModels.Screen.CallView) return;

        //restore view session
        MeetingModels.MeetingState callState = null;
        // callId serves as both lookup keys, and a null callId skips the lookup.
        if (CallFragment.callId != null)
            callState = ChatManager.getInstance().findCall(CallFragment.callId, CallFragment.callId);
        // Falls back to the first caller ID when callId is empty or names no known call.
        if(TextUtils.isEmpty(CallFragment.callId) || callState == null)
        {
            List<String> sessions = ChatManager.getInstance().getCallerIds();
            if(sessions.size() != 0)
            {
                //resume first media call
                String conv = sessions.get(0);
                if(!TextUtils.isEmpty(conv))
                    callState = ChatManager.getInstance().findCall(conv, conv);
            }
        }
        // Only media calls navigate; a resolved whiteboard or other session leaves the screen as
        // is.
        if (callState != null && callState.isMediaCall() && MainActivity.currentView != MeetingModels.Screen.CallView)
        {
            MainActivity.instance.navigateTo(MeetingModels.Screen.CallView, callState.topic);
        }
    }
}
