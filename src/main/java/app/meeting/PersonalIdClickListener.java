/*
 * Tapping the personal meeting ID row asks the settings dialog to switch to the editPMI page. If
 * that dialog is not showing, the tap does nothing. The constructor does not keep the adapter.
 */
package app.meeting;

import android.view.View;

import java.util.HashMap;

import app.meeting.util.Localization;

public class PersonalIdClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {

        HashMap<String, String> args = new HashMap<>();
        int language = Localization.languageIndex;
        args.put("SETTING_LEFT", "Cancel");
        args.put("SETTING_RIGHT", "Save");
        args.put("SETTING_TITLE", "Personal Meeting ID");
        args.put("SETTING_TYPE", "editPMI");
        if (MeetingDialog.isSettingsShowing())
            MeetingDialog.instance.applyArguments(args, true);
    }

    public PersonalIdClickListener(SettingsAdapter settingsAdapter) {
    }
}
