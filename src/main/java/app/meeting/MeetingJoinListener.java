/*
 * Click handler for a joined-meeting row. It copies the row's meeting id and display name into the
 * adapter host's MEETING_ID and MEETING_DNAME fields, then asks the meeting dialog to rebuild if
 * its settings view is showing.
 */
package app.meeting;

import android.view.View;

public class MeetingJoinListener implements View.OnClickListener
{
    /* ================= CLASS FIELDS ================= */

    /* ================= CONSTRUCTOR ================= */
    public MeetingJoinListener(JoinedMeetingAdapter parentRef, MeetingModels.JoinedMeeting item)
    {
        this.owner = parentRef;
        this.entry = item;
    }

    /* ================= OVERRIDES ================= */
    @Override
    public void onClick(View v)
    {
        // With no host the tap does nothing.
        if(owner.host == null) return;

        // copy the meeting data into the settings fields
        owner.host.setFieldValue("MEETING_ID", entry.meetingId);
        owner.host.setFieldValue("MEETING_DNAME", entry.displayName);

        // The rebuild runs only while the settings view is up, and only after both fields are set.
        if(MeetingDialog.isSettingsShowing()) {
            MeetingDialog.instance.rebuildAfterJoin();
        }
    }

    /* ================= GETTERS & SETTERS ================= */

    /* ================= FUNCTIONS ================= */

    /* ================= INNER CLASSES & INTERFACES ================= */
    public final MeetingModels.JoinedMeeting entry;
    public final JoinedMeetingAdapter owner;
}
