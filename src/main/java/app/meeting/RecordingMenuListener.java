/*
 * Handles a recording's popup menu. The action_mute item sets showingPlayer and plays the
 * recording's path in the list fragment. The action_remove item sends Moca an updateRecording call
 * with "recorddelete" and the recording's conference id, recording id and file name. Every click
 * reports handled.
 */
package app.meeting;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.pelvino.nirvana.R;
import com.pelvino.tritonsdk.Moca;

public class RecordingMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final RecordingListFragment listFragment;
    public final MeetingModels.RecordingInfo recordingInfo;

    public RecordingMenuListener(RecordingListFragment fragment, MeetingModels.RecordingInfo recordingInfo2) {
        this.listFragment = fragment;
        this.recordingInfo = recordingInfo2;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != R.id.action_mute) {
            if (itemId == R.id.action_remove) {
                Moca.instance().updateRecording(this.recordingInfo.conferenceId, this.recordingInfo.recordingId, "recorddelete", this.recordingInfo.fileName);
            }
        } else {
            this.listFragment.showingPlayer = true;
            this.listFragment.playRecording(this.recordingInfo.path);
        }
        return true;
    }
}
