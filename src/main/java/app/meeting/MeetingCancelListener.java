/*
 * Confirm handler that either cancels or deletes a scheduled meeting, depending on the delete
 * flag. It copies the owner dialog's meeting details into a new SDK schedule record and sends it
 * with the matching action string. On success it navigates back, and otherwise it shows an error
 * toast.
 */
package app.meeting;

import android.content.DialogInterface;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.tritonsdk.MOCA_SCHEDULE_MEETING;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import app.chat.media.ToastUtils;

public class MeetingCancelListener implements DialogInterface.OnClickListener {

    public final MeetingDialog owner;
    public final boolean delete;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        MOCA_SCHEDULE_MEETING meeting = new MOCA_SCHEDULE_MEETING();
        // The whole record is resent with the action, so every field is copied from the dialog's
        // meetingInfo.
        meeting.id = owner.meetingInfo.id;
        meeting.host = owner.meetingInfo.host;
        meeting.title = owner.meetingInfo.title;
        meeting.description = owner.meetingInfo.description;
        meeting.participants.addAll(owner.meetingInfo.participants);
        meeting.guestParticipants.addAll(owner.meetingInfo.guestParticipants);
        meeting.startTime = owner.meetingInfo.startTime;
        // The SDK record takes the duration option's label and the recurrence's kind rather than
        // the option objects.
        meeting.durationType = owner.meetingInfo.duration.label;
        meeting.recurrenceType = owner.meetingInfo.recurrence.kind;

        // The action string is "delete" when delete is true and "cancel" otherwise; only
        // MOCA_STATUS_OK counts as success.
        if (Moca.instance().updateMeeting(delete ? "delete" : "cancel", meeting) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            MainActivity.instance.onBackPressed();
        }
        else {
            ToastUtils.showToast("Unable to process");
        }
    }

    public MeetingCancelListener(MeetingDialog owner, boolean delete) {
        this.owner = owner;
        this.delete = delete;
    }
}
