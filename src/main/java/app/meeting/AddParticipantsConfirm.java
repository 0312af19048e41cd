/*
 * Handles the confirm button of an add-participants dialog by reading a comma-separated list from
 * the text field into the owner fragment's selectedNames and sending it to the Moca SDK. Mode 1
 * passes every trimmed entry to the current conference as external participants. Any other mode
 * keeps only entries that MeetingUtils.isValidEmail accepts, then reissues the cached scheduled
 * meeting with them as participants. A toast reports success or failure.
 */
package app.meeting;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import app.chat.media.MeetingUtils;
import app.chat.media.ToastUtils;
import com.pelvino.tritonsdk.MOCA_SCHEDULE_MEETING;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

public class AddParticipantsConfirm implements DialogInterface.OnClickListener {
    public final EditText input;
    public final ParticipantFragment owner;
    public final int mode;

    public AddParticipantsConfirm(ParticipantFragment owner, EditText editText, int mode) {
        this.input = editText;
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String inputText = input.getText().toString();
        // Empty text returns before selectedNames is touched, so no SDK call is made and no toast
        // is shown.
        if (TextUtils.isEmpty(inputText)) return;
        String[] temp;
        String item;
        // selectedNames belongs to the fragment and may hold names from an earlier confirm, so it
        // is cleared first.
        owner.selectedNames.clear();
        temp = inputText.split(",");
        for (String s : temp) {
            item = s.trim();
            // Mode 1 does no validation, so blank entries are kept: "1, ,2" adds "1", an empty
            // string and "2".
            if (mode == 1) {
                owner.selectedNames.add(item);
                continue;
            }
            if (MeetingUtils.isValidEmail(item)) owner.selectedNames.add(item);
        }
        String msg;
        if (mode == 1) {
            boolean res = Moca.instance().conferenceAddExternalParticipants(owner.meeting.meetingId, owner.selectedNames) == MOCA_STATUS_CODE.MOCA_STATUS_OK;
            msg = res ? "Add external phone number" : "Unable to process";
        } else {
            // If ChatManager has no cached meeting for this id, the method returns with no SDK
            // call and no toast.
            MeetingModels.ScheduledMeeting selectedMeeting = ChatManager.getInstance().findMeeting(owner.meeting.meetingId);
            if (selectedMeeting == null) return;
            MOCA_SCHEDULE_MEETING meeting = new MOCA_SCHEDULE_MEETING();
            meeting.id = selectedMeeting.meetingId;
            meeting.host = selectedMeeting.host;
            meeting.title = selectedMeeting.title;
            meeting.description = selectedMeeting.description;
            // Every other field is copied from the cached meeting, and its guest participants are
            // kept, while the participants list is filled only from the new entries.
            meeting.participants.addAll(owner.selectedNames);
            meeting.guestParticipants.addAll(selectedMeeting.guestParticipants);
            meeting.startTime = selectedMeeting.startTime;
            meeting.durationType = selectedMeeting.durationType;
            meeting.recurrenceType = selectedMeeting.recurrenceType;
            boolean res = Moca.instance().conferenceInviteNirvanaParticipants(meeting) == MOCA_STATUS_CODE.MOCA_STATUS_OK;
            msg = res ? "Add party success" : "Unable to process";
        }
        ToastUtils.showToast(msg);
    }
}
