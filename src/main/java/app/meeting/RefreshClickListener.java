/*
 * On click, calls MeetingUtils.shareScreen with the stored meeting state. Only when that returns
 * true is the activity's hideInfoBarTask reposted.
 */
package app.meeting;

import android.view.View;

import com.pelvino.nirvana.MainActivity;

import app.chat.media.MeetingUtils;

public class RefreshClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final MeetingModels.MeetingState meetingState;

    public RefreshClickListener(final MainActivity activity, final MeetingModels.MeetingState meetingState) {
        this.activity = activity;
        this.meetingState = meetingState;
    }

    @Override
    public void onClick(final View v) {
        if (MeetingUtils.shareScreen(this.meetingState)) {
            // Pending posts of the task are removed first, so any queued or delayed run is
            // replaced by a single immediate one.
            this.activity.handler.removeCallbacks(this.activity.hideInfoBarTask);
            this.activity.handler.post(this.activity.hideInfoBarTask);
        }
    }
}
