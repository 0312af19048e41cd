package app.meeting;

import android.text.TextUtils;
import android.view.View;

import app.chat.media.Prefs;

/**
 * Removes one joined meeting from the registry by id, persists the list, and refreshes settings if
 * they are on screen.
 */
public class RemoveEntryListener implements View.OnClickListener
{
    /* ================= CLASS FIELDS ================= */

    /* ================= CONSTRUCTOR ================= */
    public RemoveEntryListener(JoinedMeetingAdapter parentRef, MeetingModels.JoinedMeeting item)
    {
        this.entry = item;
    }

    /* ================= OVERRIDES ================= */
    @Override
    public void onClick(View v)
    {
        ChatManager registry = ChatManager.getInstance();
        String meetingId = entry.meetingId;

        // An entry without an id changes nothing and is not saved.
        if(!TextUtils.isEmpty(meetingId)) {
            for (int i = 0; i < registry.joinedMeetings.size(); i++) {
                // Ids match without regard to case, and only the first match is removed.
                if(registry.joinedMeetings.get(i).meetingId.equalsIgnoreCase(meetingId)) {
                    registry.joinedMeetings.remove(i);
                    break;
                }
            }

            // The list is saved even when no match was found.
            Prefs.saveObject(".jmeeting.dat", registry.joinedMeetings);
            if(CallScreenHost.isSettingsShowing()) {
                CallScreenHost.instance.refreshJoinedMeetings();
            }
        }
    }

    /* ================= GETTERS & SETTERS ================= */

    /* ================= FUNCTIONS ================= */

    /* ================= INNER CLASSES & INTERFACES ================= */
    public final MeetingModels.JoinedMeeting entry;
}
