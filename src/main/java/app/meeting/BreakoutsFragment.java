/*
 * Screen listing the breakout sessions of one meeting. The meeting field must be set before the
 * fragment starts, because onStart calls refreshList, which copies meeting.sessions into the
 * adapter and toggles between the list and the empty view. The views used by refreshList come from
 * onCreateView, which runs before onStart. The static instance, set in onAttach, lets
 * isActiveMeeting test from elsewhere whether this screen is showing a given meeting. Only the
 * meeting owner sees the Create menu item, and it works only while the call is connected.
 */
package app.meeting;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

import java.util.ArrayList;

import app.chat.media.ToastUtils;
import app.text.StringUtils;

public class BreakoutsFragment extends BaseFragment {

    public RecyclerView breakoutList;
    public BreakoutListAdapter adapter;
    public TextView emptyView;
    /**
     * Most recently attached instance; it is not reset here when the fragment goes away.
     */
    public static BreakoutsFragment instance = null;
    public final ArrayList<MeetingModels.MeetingSession> breakouts = new ArrayList<>();
    public MeetingModels.MeetingState meeting;

    /**
     * Rebuilds everything from meeting.sessions, so it needs meeting and both views set before it
     * is called.
     */
    public void refreshList() {
        if (adapter == null) {
            adapter = new BreakoutListAdapter();
        }

        breakouts.clear();
        breakouts.addAll(meeting.sessions);
        // The adapter copies this list again, so later edits to breakouts do not change the rows
        // until the next refresh.
        adapter.setBreakouts(breakouts, false);

        if (breakouts.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            breakoutList.setVisibility(View.GONE);
        }
        else {
            emptyView.setVisibility(View.GONE);
            breakoutList.setVisibility(View.VISIBLE);
        }

        // Title shows the count, e.g. three sessions give "List of breakout(3)".
        MainActivity.instance.setActionBarTexts(null, String.format("List of breakout(%s)", StringUtils.newStringBuilder("").append(breakouts.size()).toString()), null, null);
        // The adapter is set again on every refresh; the notify call that follows is what makes
        // the new rows appear.
        breakoutList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        // Published before super.onAttach so isActiveMeeting can see this fragment as soon as it
        // attaches.
        instance = this;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_breakouts, container, false);
        breakoutList = view.findViewById(R.id.fboRvBreakouts);
        emptyView = view.findViewById(R.id.fboTvNoParty);

        breakoutList.setLayoutManager(new LinearLayoutManager(MainActivity.instance));
        breakoutList.setItemAnimator(new DefaultItemAnimator());
        RecyclerView recyclerView = breakoutList;
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), 1));
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the call is not connected, no menu item is handled and false is returned after a
        // toast.
        if (!meeting.isCallConnected()) {
            ToastUtils.showToast("Meeting is not connected");
            return false;
        }

        if (item.getItemId() == R.id.action_create) {
            MainActivity.instance.openBreakout(true, meeting.topic);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs on each menu preparation, so Create shows or hides as the user's owner status
        // changes.
        menu.findItem(R.id.action_create).setTitle("Create").setVisible(meeting != null && meeting.isOwnerCall());
    }

    public BreakoutsFragment() {
        super();
        screenType = MeetingModels.Screen.BreakoutSessions;
    }

    /**
     * True only when this fragment exists and is selected, and the id is empty or equals the
     * meeting topic; with topic "abc", "" and "abc" match but "xyz" does not.
     */
    public static boolean isActiveMeeting(String meetingId) {
        return instance != null && instance.isSelected() && (TextUtils.isEmpty(meetingId) || (instance.meeting != null && instance.meeting.topic.equals(meetingId)));
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshList();
    }
}
