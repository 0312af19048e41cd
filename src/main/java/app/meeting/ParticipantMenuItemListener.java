/*
 * Handles choices from a breakout session's popup menu. View and edit both open the
 * BreakoutSession screen with the session's main conference id and breakout id. Remove ends the
 * breakout for its owner and leaves it otherwise. Every item reports the click as handled, and the
 * adapter argument is not kept.
 */
package app.meeting;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.tritonsdk.Moca;

import java.util.HashMap;

public class ParticipantMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    public final MeetingModels.MeetingSession breakout;

    public ParticipantMenuItemListener(BreakoutListAdapter adapter, MeetingModels.MeetingSession session) {
        breakout = session;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_view:
            case R.id.action_edit:
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("MainConfId", breakout.info.mainConfId);
                inputs.put("BreakoutId", breakout.info.breakoutId);
                MainActivity.instance.navigateTo(MeetingModels.Screen.BreakoutSession, inputs);
                return true;
            case R.id.action_remove:
                // The room id is the text of mainConfId before the first underscore, so "abc_2"
                // gives "abc", and an id with no underscore is used whole.
                String roomId = breakout.info.mainConfId.split("_")[0];
                if (breakout.info.owner)
                    Moca.instance().breakoutEnd(roomId, breakout.info.breakoutId);
                else
                    Moca.instance().breakoutLeave(roomId, breakout.info.breakoutId);
                return true;
            default:
                return true;
        }
    }
}
