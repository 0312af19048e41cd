/*
 * Click handler holding one scheduled meeting. Each click opens the SettingsItem screen in info
 * mode with a fixed title and a Cancel left action, passing the meeting id under MEETING_INFO. The
 * right action is "Edit" only when the current user owns the meeting and it is not read-only;
 * otherwise it is an empty string. The adapter argument is not kept.
 */
package app.meeting;

import android.view.View;

import com.pelvino.nirvana.MainActivity;

import java.util.HashMap;

public class MeetingInfoClickListener implements View.OnClickListener {

        public final MeetingModels.ScheduledMeeting meetingItem;

        public MeetingInfoClickListener(MeetingListAdapter adapter, MeetingModels.ScheduledMeeting meeting) {
            super();
            meetingItem = meeting;
        }

        @Override
        public void onClick(View v) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("SETTING_TYPE", "info");
            String title = "Info about Meeting";
            params.put("SETTING_TITLE", title);
            params.put("SETTING_LEFT", "Cancel");
            boolean canEdit = MainActivity.isSelf(meetingItem.owner);
            params.put("SETTING_RIGHT", canEdit && !meetingItem.readOnly ? "Edit" : "");
            params.put("MEETING_INFO", meetingItem.meetingId);
            MainActivity.instance.navigateTo(MeetingModels.Screen.SettingsItem, params);
        }

    }
