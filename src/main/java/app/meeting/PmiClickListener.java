/*
 * Joins the user's personal meeting. It looks up the scheduled meeting whose id matches the
 * settings' personalMeetingId and joins it through CallNotifier, doing nothing when none matches.
 */
package app.meeting;

import android.view.View;

public class PmiClickListener implements View.OnClickListener {
    public final SettingsAdapter owner;

    public PmiClickListener(SettingsAdapter settingsAdapter) {
        this.owner = settingsAdapter;
    }

    @Override
    public void onClick(View view) {
        ChatManager manager = ChatManager.getInstance();
        MeetingModels.ScheduledMeeting selectedContact = manager.findMeeting(owner.settings.personalMeetingId);
        if (selectedContact != null) {
            CallNotifier.joinMeeting(true, selectedContact);
        }
    }
}
