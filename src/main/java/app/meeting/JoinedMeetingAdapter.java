/*
 * A RecyclerView adapter that lists previously joined meetings from its meetings list, inflating
 * one joined_meeting_row for each entry. A bound row shows the name, the id and the joined time
 * formatted by MeetingUtils.formatFullDate. Its remove text gets a RemoveEntryListener and its
 * container a MeetingJoinListener, both built with this adapter and that entry. The list starts
 * empty and is filled from outside, and getItemCount follows its size.
 */
package app.meeting;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.media.MeetingUtils;
import app.text.StringUtils;
import com.pelvino.nirvana.R;

import java.util.ArrayList;

public class JoinedMeetingAdapter extends RecyclerView.Adapter {
    public final SettingsAdapter host;
    public final ArrayList<MeetingModels.JoinedMeeting> meetings;

    public JoinedMeetingAdapter(SettingsAdapter a) {
        meetings = new ArrayList<>();
        host = a;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = StringUtils.inflateView(parent, R.layout.joined_meeting_row, parent, false);
        return new MeetingRowHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MeetingRowHolder h = (MeetingRowHolder) holder;
        MeetingModels.JoinedMeeting current = meetings.get(position);
        h.meetingName.setText(current.meetingName);
        h.meetingId.setText(current.meetingId);
        h.joinedTime.setText(String.valueOf(StringUtils.newStringBuilder("").append(MeetingUtils.formatFullDate(current.joinedTime))));
        // Listeners are rebuilt on every bind because recycled holders must act on the entry now
        // at this position, not the one they showed before.
        h.removeButton.setOnClickListener(new RemoveEntryListener(this, current));
        h.container.setOnClickListener(new MeetingJoinListener(this, current));
    }

    @Override
    public int getItemCount() {
        return meetings.size();
    }

    /**
     * Looks up a row's views once when the row is inflated, so binding only sets text and
     * listeners.
     */
    public static class MeetingRowHolder extends RecyclerView.ViewHolder {
        public TextView meetingName, meetingId, joinedTime, removeButton;
        public LinearLayout container;

        public MeetingRowHolder(View view) {
            super(view);
            container = view.findViewById(R.id.jmLlMeetingHolder);
            meetingName = view.findViewById(R.id.jmTvMeetingName);
            meetingId = view.findViewById(R.id.jmTvMeetingId);
            joinedTime = view.findViewById(R.id.jmTvJoinedTime);
            removeButton = view.findViewById(R.id.jmTvRemove);
        }
    }
}
