package app.chat.media;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import app.meeting.CallNotifier;
import app.meeting.CallScreenHost;
import app.meeting.MeetingModels.ScheduledMeeting;

/**
 * Checks a typed meeting password against the scheduled meeting's password before joining; the
 * button argument is not kept.
 */
public final class MeetingPasswordListener implements android.content.DialogInterface.OnClickListener {
    public MeetingPasswordListener(EditText editText, int button, ScheduledMeeting t) {
        password = editText;
        meeting = t;
    }

    public final ScheduledMeeting meeting;

    public final EditText password;

    @Override
    public void onClick(DialogInterface dialog, int id) {
        String meetingPassword = password.getText().toString();
        // The length check runs first, so a wrong-length entry gets the length message rather than
        // the invalid-password one.
        if (TextUtils.isEmpty(meetingPassword) || meetingPassword.length() != 4) {
            ToastUtils.showToast("Meeting password should be 4 characters.");
        } else {
            if (CallScreenHost.isSettingsShowing()) {
                CallScreenHost.instance.showJoinStatus(false, false);
            }
            if (meeting.password.equals(meetingPassword)) {
                CallNotifier.joinMeeting(false, meeting);
            } else {
                ToastUtils.showToast("Invalid meeting password");
            }
        }
    }
}
