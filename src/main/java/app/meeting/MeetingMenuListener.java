/*
 * Handles the popup-menu choices for one participant row of a breakout panel. Mute passes the main
 * conference id to the conference SDK. Remove drops the participant from the panel directly when
 * the panel is inactive. Otherwise it asks the SDK to move them out of the breakout, updates the
 * cached call state, and then drops them from the panel. Failures show a toast, and every path
 * reports the click as handled.
 */
package app.meeting;

import app.meeting.MeetingModels.MeetingSession;
import app.meeting.MeetingModels.MeetingState;
import app.meeting.MeetingModels.Participant;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.PopupMenu;

import app.chat.media.ToastUtils;
import com.pelvino.nirvana.R;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;

public class MeetingMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final Participant participant;
    public final BreakoutFragment.ParticipantAdapter owner;

    public MeetingMenuListener(BreakoutFragment.ParticipantAdapter owner, Participant participant) {
        this.owner = owner;
        this.participant = participant;
    }

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int itemId = item.getItemId();
		String msg = null;

		if (itemId==R.id.action_mute) {
			// Only the part of the id before the first underscore is sent, so "abc_2" becomes
			// "abc". A null or empty id sends null.
			String confId = !TextUtils.isEmpty(owner.panel.mainConfId) ? owner.panel.mainConfId.split("_")[0] : null;
			MOCA_STATUS_CODE result = Moca.instance().conferenceMuteParticipant(confId, participant.id);
			// A null result counts as success here, so no toast is shown.
			if (result != null && result != MOCA_STATUS_CODE.MOCA_STATUS_OK)
			{
				// Every panel mode shows the same message
				switch (owner.panel.mode) {
					default:
						msg = "Unable to process. Try again later";
						break;
				}
			}
		} else if (itemId==R.id.action_remove) {
			// An inactive panel has no live breakout, so removal is local only and the SDK is not
			// called.
			if (!owner.panel.active) {
				owner.panel.removeParticipant(participant.id);
			} else {
				ArrayList<String> items = new ArrayList<>();
				items.add(participant.id);
				MOCA_STATUS_CODE result = Moca.instance().breakoutMoveFrom(owner.panel.mainConfId, owner.panel.breakout.info.breakoutId, items);

				if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
					String confId = owner.panel.mainConfId;
					MeetingSession breakout = owner.panel.breakout;
					String participantId = participant.id;
					// After a successful move, the cached conference marks the participant as not
					// joined in that room and records the status "moveFrom". The method returns
					// before the toast check.
					MeetingState conference = ChatManager.getInstance().findCall(confId, null);
					if (conference != null) {
						MeetingSession room = conference.findSession(breakout.info.breakoutId);
						if (room != null) {
							String roomId = breakout.info.breakoutId;
							room.setJoined(participantId, false);
						}
						conference.setParticipantStatus(breakout.info.breakoutId, participantId, "moveFrom");
					}
					owner.panel.removeParticipant(participant.id);
					return true;
				}
				// Reached for any non-OK result, including null.
				msg = "Unable to process, try again later";
			}
		}
		if (msg != null) {
			ToastUtils.showToast(msg);
		}
		return true;
	}
}
