/*
 * Click handler that opens a private chat with one breakout participant. It does nothing when the
 * owning fragment has no meeting. Otherwise it marks the chat opened under the meeting's
 * conferenceId and opens the message screen keyed by the meeting topic and the participant id.
 */
package app.meeting;

import android.view.View;

import com.pelvino.nirvana.MainActivity;

public class PrivateChatClickListener implements View.OnClickListener {

    public final ParticipantFragment.ParticipantAdapter owner;
    public final MeetingModels.Participant breakoutParticipant;

    @Override
    public void onClick(View v) {
        if (owner.fragment.meeting == null) {
            return;
        }

        // The opened mark is keyed by the conference id, not the participant's id as the popup
        // menu's chat item uses.
        owner.fragment.meeting.markChatOpened(owner.fragment.meeting.conferenceId);
        MainActivity.instance.moveToChat(MeetingModels.MessageTarget.Msg, owner.fragment.meeting.topic, breakoutParticipant.id, false );
    }

    public PrivateChatClickListener(ParticipantFragment.ParticipantAdapter owner, MeetingModels.Participant breakoutParticipant) {
        this.owner = owner;
        this.breakoutParticipant = breakoutParticipant;
    }
}
