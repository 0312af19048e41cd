/*
 * Opens the "My Profile" settings page. It sends type "profile" to MainActivity's SettingsItem
 * screen. The adapter passed to the constructor is not kept.
 */
package app.meeting;

import android.view.View;

import com.pelvino.nirvana.MainActivity;

import java.util.HashMap;

import app.meeting.MeetingModels.Screen;
import app.meeting.util.Localization;

public class ProfileClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {

        HashMap<String, String> args = new HashMap<>();
        args.put("SETTING_LEFT", "left");
        args.put("SETTING_TYPE", "profile");
        int language = Localization.languageIndex;
        args.put("SETTING_TITLE", "My Profile");
        MainActivity.instance.navigateTo(Screen.SettingsItem, args);
    }

    public ProfileClickListener(ParticipantListAdapter participantListAdapter) {
    }
}
