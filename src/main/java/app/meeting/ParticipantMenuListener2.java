/*
 * Builds and shows the popup menu for one participant row. All host-only items start hidden.
 * Private audio and chat appear for anyone except the signed-in user. Mute, remove and the
 * breakout move item are revealed only when the user is a host and the target is not. Clicks are
 * then handled by ParticipantMenuItemListener2.
 */
package app.meeting;

import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

import java.util.Objects;

public class ParticipantMenuListener2 implements View.OnClickListener {

    public final ParticipantFragment.ParticipantAdapter owner;
    public final ParticipantFragment.ParticipantAdapter.ParticipantViewHolder holder;
    public final MeetingModels.Participant participant;

    @Override
    public void onClick(View v) {
        final ParticipantFragment.ParticipantAdapter owner = this.owner;
        final ParticipantFragment.ParticipantAdapter.ParticipantViewHolder holder = this.holder;
        final MeetingModels.Participant participant = this.participant;

        Objects.requireNonNull(owner);
        PopupMenu popup = new PopupMenu(MainActivity.instance, holder.moreButton);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.participant_more_menu, popup.getMenu());

        // Every host action starts hidden, so a non-host never sees them even if the host branch
        // is skipped.
        MenuItem menuItem = popup.getMenu().findItem(R.id.action_mute);
        menuItem.setVisible(false);
        MenuItem rmItem = popup.getMenu().findItem(R.id.action_remove);
        rmItem.setVisible(false);
        popup.getMenu().findItem(R.id.action_edit).setVisible(false);
        popup.getMenu().findItem(R.id.action_view).setVisible(false);
        popup.getMenu().findItem(R.id.action_moveTo).setVisible(false);
        popup.getMenu().findItem(R.id.action_private_audio).setVisible(!MainActivity.isSelf(participant.id));
        popup.getMenu().findItem(R.id.action_private_chat).setVisible(!MainActivity.isSelf(participant.id));

        // Host actions need the user to be a host and the target to be a non-host; the two isHost
        // calls pass different flags.
        if (owner.fragment.isHost(MainActivity.loginUser.mobileNo, false) && !owner.fragment.isHost(participant.id, true)) {
            // Mute and Remove share one flag, shown only for a target that is neither muted nor
            // locked.
            boolean visible = owner.fragment.isHost(MainActivity.loginUser.mobileNo, false) && !participant.muted && !participant.locked;
            menuItem.setTitle("Mute").setVisible(visible);
            rmItem.setTitle("Remove").setVisible(visible);

            MenuItem moveItem = popup.getMenu().findItem(R.id.action_moveTo);

            // Without a meeting or any breakout session, there is nowhere to move anyone, so the
            // item stays hidden.
            if (owner.fragment.meeting == null || owner.fragment.meeting.sessions.size() == 0) {
                 moveItem.setVisible(false);
            }
            else if (!TextUtils.isEmpty(participant.breakoutId)) {
                MeetingModels.MeetingSession breakout = owner.fragment.meeting.findSession(participant.breakoutId);
                if (breakout != null) {
                    if (breakout.isActive()) {
                        // For a participant in an active breakout titled "Room A", the item reads
                        // "Remove from Room A"; an inactive or unknown breakout hides it.
                        moveItem.setTitle(String.format("Remove from %s", breakout.info.title)).setVisible(true);
                    }
                    else {
                        moveItem.setVisible(false);
                    }
                }
                else {
                    moveItem.setVisible(false);
                }
            }
            else {
                // A participant in no breakout gets "Move to", shown only when some session is
                // active.
                moveItem.setTitle("Move to").setVisible(owner.fragment.meeting.hasActiveSession());
            }
        }

        popup.setOnMenuItemClickListener(new ParticipantMenuItemListener2(owner, participant));
        popup.show();
    }

    public ParticipantMenuListener2(ParticipantFragment.ParticipantAdapter owner, ParticipantFragment.ParticipantAdapter.ParticipantViewHolder holder, MeetingModels.Participant participant) {
        this.owner = owner;
        this.holder = holder;
        this.participant = participant;
    }
}
