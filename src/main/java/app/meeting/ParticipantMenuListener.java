/*
 * Handles the "more" button on a breakout participant row. It opens a popup menu anchored to the
 * row's moreView, hides the view, edit and move items, and titles the mute item by the
 * participant's current state. The chosen item is passed to MeetingMenuListener together with the
 * adapter and the participant.
 */
package app.meeting;

import android.view.View;
import android.widget.PopupMenu;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

import app.meeting.MeetingModels.Participant;
import app.meeting.util.Localization;

public class ParticipantMenuListener implements View.OnClickListener {

    public final BreakoutFragment.ParticipantAdapter.ParticipantViewHolder viewHolder;
    public final BreakoutFragment.ParticipantAdapter parent;
    public final Participant participant;

    @Override
    public void onClick(View v) {

        PopupMenu popupMenu = new PopupMenu(MainActivity.instance, viewHolder.moreView);
        popupMenu.getMenuInflater().inflate(R.menu.participant_more_menu, popupMenu.getMenu());

        // These three actions are removed from this menu, so only the remaining items of
        // participant_more_menu are offered.
        popupMenu.getMenu().findItem(R.id.action_view).setVisible(false);
        popupMenu.getMenu().findItem(R.id.action_edit).setVisible(false);
        popupMenu.getMenu().findItem(R.id.action_moveTo).setVisible(false);
        int language = Localization.languageIndex;
        // The title shows the opposite of the current state. A muted participant is offered
        // "Unmute".
        popupMenu.getMenu().findItem(R.id.action_mute).setTitle(participant.muted ? "Unmute" : "Mute");

        popupMenu.setOnMenuItemClickListener(new MeetingMenuListener(parent, participant));
        popupMenu.show();
    }

    public ParticipantMenuListener(BreakoutFragment.ParticipantAdapter adapter, BreakoutFragment.ParticipantAdapter.ParticipantViewHolder viewHolder, Participant item) {
        parent = adapter;
        this.viewHolder = viewHolder;
        participant = item;
    }
}
