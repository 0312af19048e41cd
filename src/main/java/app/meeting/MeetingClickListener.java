/*
 * Click handler for one scheduled meeting in the meeting list. An active meeting passes its id to
 * MeetingFragment.openCallIfActive. Any other meeting is joined through CallNotifier.joinMeeting
 * with true as the first argument.
 */
package app.meeting;

import android.view.View;

import app.chat.media.ToastUtils;

public class MeetingClickListener implements View.OnClickListener {
    public final MeetingListAdapter owner;
    public final MeetingModels.ScheduledMeeting meeting;

    public MeetingClickListener(MeetingListAdapter meetingListAdapter, MeetingModels.ScheduledMeeting meeting) {
        this.owner = meetingListAdapter;
        this.meeting = meeting;

    }

    @Override
    public void onClick(View view) {
        if (meeting.active) {
            MeetingFragment.openCallIfActive(meeting.meetingId);
        } else {
            if (meeting != null) {
                CallNotifier.joinMeeting(true, meeting);
            } else {
                ToastUtils.showToast("Meeting is not available");
            }
        }
    }
}
