/*
 * Delete button handler for one row. It removes the entry at its bound position from both the
 * adapter's names and the fragment's participants, then refreshes the list.
 */
package app.meeting;

import android.view.View;

import app.chat.media.ToastUtils;

public class ParticipantRemoveListener implements View.OnClickListener
{
    public final ParticipantListFragment.ParticipantAdapter adapter;
    public final int position;
    
    public ParticipantRemoveListener(final ParticipantListFragment.ParticipantAdapter adapter, final int position) {
        this.adapter = adapter;
        this.position = position;
    }
    
    @Override
    public void onClick(final View view) {
        ToastUtils.showToast("Removed");
        // Both lists hold the same order, so one position removes the same address from each.
        this.adapter.names.remove(this.position);
        this.adapter.fragment.participants.remove(this.position);
        this.adapter.notifyDataSetChanged();
        this.adapter.fragment.refreshList();
    }
}
