/*
 * Opens the more menu for a breakout row. It inflates the shared participant_more_menu anchored to
 * the row's more icon and hides the entries that do not apply to breakout sessions. The remove
 * entry is titled End for the session owner and Leave for anyone else. The chosen item goes to a
 * ParticipantMenuItemListener built for the same session.
 */
package app.meeting;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

public class ParticipantMenuOpener implements View.OnClickListener {
    public final BreakoutListAdapter owner;
    public final BreakoutListAdapter.BreakoutViewHolder holder;
    public final MeetingModels.MeetingSession breakout;

    public ParticipantMenuOpener(BreakoutListAdapter adapter, BreakoutListAdapter.BreakoutViewHolder holder, MeetingModels.MeetingSession session) {
        owner = adapter;
        this.holder = holder;
        breakout = session;
    }

    @Override
    public void onClick(View v) {
        // A new PopupMenu is built on every click, so visibility and title changes never carry
        // over between rows or sessions.
        PopupMenu pm = new PopupMenu(MainActivity.instance, holder.moreIcon);
        Menu menu = pm.getMenu();
        MenuInflater inflater = pm.getMenuInflater();
        inflater.inflate(R.menu.participant_more_menu, menu);
        menu.findItem(R.id.action_mute).setVisible(false);
        menu.findItem(R.id.action_moveTo).setVisible(false);
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_private_audio).setVisible(false);
        menu.findItem(R.id.action_private_chat).setVisible(false);
        // The title follows the same owner flag that ParticipantMenuItemListener checks to choose
        // between ending and leaving.
        menu.findItem(R.id.action_remove).setVisible(true).setTitle((breakout.info.owner ? "End" : "Leave"));
        pm.setOnMenuItemClickListener(new ParticipantMenuItemListener(owner, breakout));
        pm.show();
    }
}
