/*
 * Routes taps and long presses on chat message rows into AppController's selection mode. A long
 * press on a non-breakout message starts selection mode, opens the action mode if none exists, and
 * selects that row. While selection mode is on, each tap flips the row's membership in the
 * adapter's selectedMessageIds. Exceptions on either path are swallowed, so a failed lookup does
 * nothing.
 */
package app.meeting;

import android.view.View;

import app.chat.media.RecyclerItemClickListener;
import com.pelvino.nirvana.MainActivity;

import java.util.ArrayList;

public class ChatItemClickHandler implements RecyclerItemClickListener.OnItemClickListener {
    public final AppController fragment;

    public ChatItemClickHandler(AppController f) {
        fragment = f;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Negative positions are dropped before the adapter is queried.
        if (position < 0) return;
        try {
            if (fragment.inSelectionMode) {
                MeetingModels.ChatMessage msg = fragment.messageAdapter.getMessage(position);
                AppController.toggleSelection(fragment, !fragment.messageAdapter.selectedMessageIds.contains(msg.id), position);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        try {
            MeetingModels.ChatMessage msg = fragment.messageAdapter.getMessage(position);
            // A long press does nothing when selection mode is already active, so it cannot reset
            // selectedItems partway through a selection.
            if (msg == null || msg.isBreakoutMessage() || fragment.inSelectionMode)
                return;
            fragment.selectedItems = new ArrayList<>();
            fragment.inSelectionMode = true;
            if (fragment.actionMode == null) {
                fragment.actionMode = MainActivity.instance.startActionMode(fragment.actionCallback);
            }
            AppController.toggleSelection(fragment, true, position);
        } catch (Exception ignore) {
        }
    }
}
