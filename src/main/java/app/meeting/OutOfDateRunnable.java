/*
 * Posted task run when the app is reported out of date. If a login fragment exists, it ends any
 * active call through the SDK and then navigates to the AppOutOfDate screen.
 */
package app.meeting;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.tritonsdk.Moca;

public final class OutOfDateRunnable implements Runnable {

    @Override
    public void run() {
        if (LoginFragment.instance != null) {
            MeetingModels.MeetingState meeting = ChatManager.getInstance().getActiveCall();
            if (meeting != null) {
                // The call is ended before navigating, so the out-of-date screen is never reached
                // with a conference still running.
                Moca.instance().conferenceEnd(meeting.meetingId);
            }
            MainActivity.instance.navigateTo(MeetingModels.Screen.AppOutOfDate, null);
        }
    }
}
