/*
 * Handles the choice made in a participant's popup menu. Each item maps to one SDK request: move
 * out of a breakout, mute, remove or private audio. Private chat and the picker for moving into a
 * breakout open screens instead. SDK results are collected in res. Only a non-null status other
 * than OK produces the shared error toast, so items that never call the SDK cannot trigger it.
 */
package app.meeting;

import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;

import app.chat.media.ToastUtils;

public class ParticipantMenuItemListener2 implements PopupMenu.OnMenuItemClickListener {

    public final ParticipantFragment.ParticipantAdapter owner;
    public final MeetingModels.Participant participant;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Stays null for items that make no SDK call, which keeps them out of the error toast
        // below.
        MOCA_STATUS_CODE res = null;
        switch (item.getItemId()) {
            case R.id.action_moveTo:
                if (owner.fragment.meeting == null) {
                    return false;
                }

                // A participant in no breakout is offered the session picker to move in; one
                // already in a breakout is moved out of it.
                if (TextUtils.isEmpty(participant.breakoutId)) {
                    owner.fragment.showSessionsDialog(true, owner.fragment.meeting, participant, false);
                    break;
                }

                MeetingModels.MeetingSession session = owner.fragment.meeting.findSession(participant.breakoutId);

                // If the breakout id matches no known session, nothing is sent and res stays null,
                // so no toast appears.
                if (session != null) {
                    ArrayList<String> participants = new ArrayList<>();
                    participants.add(participant.id);
                    res = Moca.instance().breakoutMoveFrom(owner.fragment.meeting.meetingId, session.info.breakoutId, participants);
                    if (res == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        // Local state is updated only after the SDK accepts the move, keeping the
                        // list in step with the server.
                        ParticipantFragment.moveParticipant(owner.fragment, owner.fragment.meeting.meetingId, session, participant.id, "moveFrom");
                    }
                }
                break;

            case R.id.action_mute:
                // Mute and remove target the session id from getSessionId(false) rather than
                // meetingId.
                res = Moca.instance().conferenceMuteParticipant(owner.fragment.meeting.getSessionId(false), participant.id);
                break;

            case R.id.action_remove:
                ArrayList<String> participants = new ArrayList<>();
                participants.add(participant.id);
                res = Moca.instance().conferenceRemoveParticipants(owner.fragment.meeting.getSessionId(false), participants);
                break;

            case R.id.action_private_chat:
                owner.fragment.meeting.markChatOpened(participant.id);
                MainActivity.instance.moveToChat(MeetingModels.MessageTarget.Msg, owner.fragment.meeting.meetingId, participant.id, false);
                break;

            case R.id.action_private_audio:
                // While the user is self-muted, a dialog is shown instead of a request, and false
                // is returned so the click counts as unhandled.
                if (owner.fragment.meeting.isSelfMuted()) {
                    owner.fragment.showPrivateAudioDialog(true);
                    return false;
                }

                MeetingModels.SignalType type = MeetingModels.SignalType.Request;
                res = Moca.instance().conferencePrivateAudio(owner.fragment.meeting.meetingId, null, participant.id, "request");
                if (res == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    // The Request state is stored and pushed to the UI only when the SDK accepts
                    // the "request" signal.
                    owner.fragment.meeting.setPrivateAudioState(participant.id, type);
                    MainActivity.instance.updatePrivateAudio(participant.id, owner.fragment.meeting.meetingId, type, true);
                }
                break;
        }

        if (res != null && res != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            owner.fragment.screenType.ordinal();
            ToastUtils.showToast("Unable to process. Try again later");
        }

        return true;
    }

    public ParticipantMenuItemListener2(ParticipantFragment.ParticipantAdapter owner, MeetingModels.Participant participant) {
        this.owner = owner;
        this.participant = participant;
    }
}
