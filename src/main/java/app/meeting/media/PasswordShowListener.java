/*
 * Set as an AlertDialog's show listener, onShow swaps in its own click handlers for OK and Cancel.
 * OK checks the typed length first, then the meeting's password, and only a match dismisses the
 * prompt and starts the join.
 */
package app.meeting.media;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import app.chat.media.ToastUtils;
import app.meeting.CallNotifier;
import app.meeting.MeetingDialog;
import app.meeting.MeetingModels.ScheduledMeeting;

/**
 * Gives the meeting password prompt its buttons once it shows, so a wrong entry keeps the prompt
 * open: OK joins only with the meeting's password, Cancel closes it.
 */
public class PasswordShowListener implements DialogInterface.OnShowListener {
    public final EditText password;
    public final int maxLength;
    public final ScheduledMeeting meeting;

    public PasswordShowListener(EditText password, int maxLength, ScheduledMeeting meeting) {
        this.password = password;
        this.maxLength = maxLength;
        this.meeting = meeting;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // getButton returns the buttons only once the dialog shows, which is why they are wired
        // here.
        final AlertDialog dialog = (AlertDialog) dialogInterface;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = password.getText().toString();
                // Length is checked first: with maxLength 6, typing "123" gives the length message
                // and never reaches the password compare.
                if (typed.length() != maxLength) {
                    ToastUtils.showToast(String.format("Meeting password should be %d characters.", maxLength));
                } else if (!meeting.password.equals(typed)) {
                    ToastUtils.showToast("Invalid meeting password");
                } else {
                    dialog.dismiss();
                    // The settings dialog's join status changes only while it is showing.
                    if (MeetingDialog.isSettingsShowing())
                        MeetingDialog.instance.showJoinStatus(false, false);
                    CallNotifier.joinMeeting(false, meeting);
                }
            }
        });
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
