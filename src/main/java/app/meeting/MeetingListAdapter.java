/*
 * Builds the rows of the scheduled-meeting list. applyFilter rebuilds the visible list from a
 * source list: it drops the personal meeting ID, moves the meeting of the running call to the top
 * and marks it active, and with a non-blank query keeps only titles that have a word starting with
 * the query, highlighting the match. onBindViewHolder draws the title as HTML, colors the id by
 * the user's role, and labels the action button "Back" or "Start". Taps on a row go to
 * MeetingClickListener and MeetingInfoClickListener.
 */
package app.meeting;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.nirvana.R;

import java.util.ArrayList;
import java.util.List;

import app.text.StringUtils;
import app.meeting.MeetingModels.MeetingState;
import app.meeting.MeetingModels.ScheduledMeeting;
import app.meeting.util.Localization;
import app.chat.media.MeetingUtils;
import app.chat.media.Prefs;

public class MeetingListAdapter extends RecyclerView.Adapter {

    public final Context context;
    /**
     * Rows currently shown. applyFilter clears and refills this list; the caller's source list is
     * never altered in size.
     */
    public final List<ScheduledMeeting> meetings = new ArrayList<>();

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = StringUtils.inflateView(parent, R.layout.meeting_row, parent, false);
        return new MeetingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        MeetingViewHolder viewHolder = (MeetingViewHolder) holder;
        ScheduledMeeting meeting = meetings.get(position);
        // displayText holds either the plain title or the highlighted HTML from applyFilter, so it
        // is always parsed as HTML.
        if (!TextUtils.isEmpty(meeting.displayText))
            viewHolder.nameView.setText(Html.fromHtml(meeting.displayText));
        else
            viewHolder.nameView.setText("");
        // The id text is black when the user hosts the meeting, gray for an external organizer,
        // and light gray otherwise.
        viewHolder.idView.setTextColor(meeting.isHost ? Color.BLACK
                : meeting.isExternalOrganizer() ? Color.GRAY : Color.LTGRAY);
        int language = Localization.languageIndex;
        viewHolder.idView.setText("Meeting id:" + meeting.meetingId);
        viewHolder.timeView.setText(StringUtils.newStringBuilder("").append(MeetingUtils.formatFullDate(meeting.startTime)).toString());
        if (meeting.active) {
            viewHolder.typeView.setText("Back");
            viewHolder.typeView.setTextColor(ContextCompat.getColor(context, R.color.red));
            viewHolder.typeView.setBackgroundResource(R.drawable.back_btn_background);

        }
        else {
            viewHolder.typeView.setText("Start");
            viewHolder.typeView.setTextColor(ContextCompat.getColor(context, R.color.colorSplash));
            viewHolder.typeView.setBackgroundResource(R.drawable.start_btn_background);
        }

        // Listeners are created on every bind because a recycled holder may now show a different
        // meeting.
        viewHolder.typeView.setOnClickListener(new MeetingClickListener(this, meeting));
        viewHolder.rootLayout.setOnClickListener(new MeetingInfoClickListener(this, meeting));
    }

    @Override
    public int getItemCount() {
        return meetings.size();
    }

    /**
     * Returns the number of visible rows.
     */
    public int applyFilter(List<ScheduledMeeting> original, boolean filter, String text) {

        meetings.clear();


        String activeTopic = null;
        if  (original.size() != 0) {

            // A null, empty or whitespace-only query switches filtering off.
            if (filter && (TextUtils.isEmpty(text) || text.trim().length() == 0))
                filter = false;

            // The query is lowercased once so that it can be compared with the lowercased words of
            // each title.
            if (filter)
                text = text.toLowerCase();

            ChatManager manager = ChatManager.getInstance();
            // The lock is held while scanning the calls. Only the first call that is active or
            // connected and not finished supplies activeTopic.
            manager.callsLock.lock();
            if (manager.calls.size() != 0) {
                for (MeetingState call : manager.calls) {
                    if ((call.isCallActive() || call.isConnected()) && !call.finished) {
                        activeTopic = call.topic;
                        break;
                    }
                }
            }
            manager.callsLock.unlock();

            String personalId = Prefs.currentInstance.getString("PERSONAL_MEETING_ID", null);

            for (int i = 0; i < original.size(); i++) {

                ScheduledMeeting meeting = original.get(i);
                // equalsIgnoreCase(null) returns false, so nothing is skipped when no personal ID
                // is stored.
                if (meeting.meetingId.equalsIgnoreCase(personalId))
                    continue;

                // The flag is reset on every pass because these ScheduledMeeting objects are
                // shared with the fragment's list and keep the value from earlier passes.
                meeting.active = false;
                // The running call's meeting skips the search check and goes to index 0. Example:
                // with a query that matches only other meetings, it is still listed first.
                if (meeting.meetingId.equals(activeTopic)) {
                    MeetingState meetingState = ChatManager.getInstance().findCall(meeting.meetingId, null);
                    if (meetingState != null && (meetingState.isConnected() || meetingState.isCallActive() || meetingState.hostedHere)) {
                        meeting.active = true;
                        meetings.add(0, meeting);
                        continue;
                    }
                }
                // Resetting displayText removes any highlight left over from an earlier query.
                meeting.displayText = meeting.title;
                if (filter) {
                    boolean matched = false;
                    if (text != null && text.trim().length() != 0) {
                        String name = meeting.title;
                        if (name != null) {
                            // Titles are matched word by word on prefixes. Example: "Weekly Sync"
                            // with the query "sy" matches through "sync", while "eek" does not
                            // match. A query containing a space can never match, because each word
                            // has none.
                            String[] words = name.toLowerCase().split(" ");
                            for (String word : words) {
                                if (word.startsWith(text)) {
                                    meeting.displayText = MeetingUtils.highlightMatches(meeting.title , text);
                                    matched = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!matched)
                        continue;
                }
                meetings.add (meeting);
            }
        }
        // The whole data set is reported as changed, since rows may have been added, removed or
        // reordered.
        notifyDataSetChanged();
        return meetings.size();
    }

    public MeetingListAdapter(Context c) {
        context = c;
    }

    public static class MeetingViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout rootLayout;
        public TextView timeView;
        public TextView typeView;
        public TextView nameView;
        public TextView idView;

        public MeetingViewHolder(View view) {
            super(view);

            rootLayout = (RelativeLayout) view.findViewById(R.id.meetirRlRoot);
            timeView = (TextView) view.findViewById(R.id.meetirTvTime);
            timeView.setClipToOutline(true);
            typeView = (TextView) view.findViewById(R.id.meetirTvType);

            nameView = (TextView) view.findViewById(R.id.meetirTvDisplayName);
            idView = (TextView) view.findViewById(R.id.meetirTvId);
        }
    }
}
