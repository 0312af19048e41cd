/*
 * Shows the meetings home page: start, join and schedule buttons, a searchable list of scheduled
 * meetings, a row for the local user and an update banner. onCreateView binds the views and
 * listeners once. onResume reloads the meetings from ChatManager, sorts them and hands them to
 * MeetingListAdapter.applyFilter; search text later re-filters the same meetingItems list. Button
 * taps build a string map whose SETTING_TYPE selects the settings page that MainActivity opens.
 * The static instance lets other code ask whether this page is selected and reopen a running call.
 */
package app.meeting;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.meeting.MeetingModels.MeetingOptions;
import app.meeting.MeetingModels.MeetingState;
import app.meeting.MeetingModels.ScheduledMeeting;
import app.meeting.MeetingModels.Screen;
import app.meeting.util.Localization;
import app.chat.media.MeetingUtils;
import app.chat.media.Prefs;

public class MeetingFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {

        // Each handled id fills args with the page type, title and bar button texts before
        // navigating. An id that no case matches leaves args unused and navigates nowhere.
        Screen screen = Screen.SettingsItem;
        HashMap<String, String> args = new HashMap<>();
        int language;

        switch (v.getId()) {

            case R.id.fmLlSchedule:
                args.put("SETTING_TYPE", "schedule");
                language = Localization.languageIndex;
                args.put("SETTING_TITLE", "Schedule Meeting");
                args.put("SETTING_LEFT", "Cancel");
                args.put("SETTING_RIGHT", "Done");
                screen = Screen.SettingsItem;
                MainActivity.instance.navigateTo(screen, args);
                break;

            case R.id.fmLlMeeting:
                // While the local user is already in a call, this area reads "Move to Meeting" and
                // returns to that call instead of opening the start page.
                if (ChatManager.getInstance().isSelfInCall()) {
                    openCallIfActive(ChatManager.getInstance().selfId);
                    return;
                }

                args.put("SETTING_TYPE", "start");
                language = Localization.languageIndex;
                args.put("SETTING_TITLE", "Start a Meeting");
                args.put("SETTING_LEFT", "left");
                screen = Screen.SettingsItem;
                MainActivity.instance.navigateTo(screen, args);
                break;

            case R.id.fmLlJoin:

                args.put("SETTING_TYPE", "join");
                language = Localization.languageIndex;
                args.put("SETTING_TITLE", "Join a Meeting");
                args.put("SETTING_LEFT", "left");
                screen = Screen.SettingsItem;
                MainActivity.instance.navigateTo(screen, args);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_meeting, container, false);
        // Static reference read by isMeetingActive; it is replaced each time a view is inflated.
        instance = this;

        int language = Localization.languageIndex;
        // The pager builds the neighbouring pages too: only the shown page sets the bar.
        if (getUserVisibleHint())
            MainActivity.instance.setActionBarTexts(null, "Meetings",
                null, "Refresh");

        startLayout = v.findViewById(R.id.fmLlMeeting);
        meetingRoot = v.findViewById(R.id.fmRlMeeting);
        joinLayout = v.findViewById(R.id.fmLlJoin);
        scheduleLayout = v.findViewById(R.id.fmLlSchedule);
        meetingList = v.findViewById(R.id.fmRvMeeting);
        infoList = v.findViewById(R.id.fmRvInfo);
        startText = v.findViewById(R.id.fmTvStart);
        joinText = v.findViewById(R.id.fmTvJoin);
        scheduleText = v.findViewById(R.id.fmTvSchedule);
        joinText.setText("Join");
        scheduleText.setText("Schedule");
        startIcon = v.findViewById(R.id.fmIvStart);
        searchView = v.findViewById(R.id.fmSvContacts);
        meetingScroll = v.findViewById(R.id.fmSvMeeting);
        searchView.setQueryHint("Search Meeting");

        updateBanner = v.findViewById(R.id.fmRlUpdateAvailHolder);
        updateText = v.findViewById(R.id.fmTvUpdateAvail);
        updateIcon = v.findViewById(R.id.fmIvUpdateAvail);
        closeUpdateIcon = v.findViewById(R.id.fmIvCloseUpdateAvail);
        updateIcon.setColorFilter(MainActivity.getSplashColor());

        // Neither the list nor the search box takes focus when the page is built, so the
        // fullScroll below keeps the page at its top.
        meetingList.setFocusable(false);
        searchView.setFocusable(false);
        meetingScroll.fullScroll(ScrollView.FOCUS_UP);

        joinLayout.setVisibility(View.VISIBLE);
        startIcon.setImageResource(R.drawable.meeting);

        // In-call styling is decided only when the view is created; onResume does not re-run it.
        if (ChatManager.getInstance().isSelfInCall()) {
            joinLayout.setEnabled(false);
            startText.setText("Move to Meeting");
            startText.setTextColor(Color.RED);
            meetingRoot.setBackgroundColor(Color.RED);
        } else {
            joinLayout.setEnabled(true);
            startText.setText("Start Meeting");
            startText.setTextColor(Color.DKGRAY);
            meetingRoot.setBackgroundColor(Color.WHITE);
        }

        startLayout.setOnClickListener(this);
        scheduleLayout.setOnClickListener(this);
        joinLayout.setOnClickListener(this);

        // Each RecyclerView gets its own LinearLayoutManager because one layout manager cannot be
        // attached to two RecyclerViews.
        meetingList.setLayoutManager(new LinearLayoutManager(MainActivity.instance));
        meetingList.setItemAnimator(new DefaultItemAnimator());
        meetingList.addItemDecoration(new DividerItemDecoration(meetingList.getContext(),
                DividerItemDecoration.VERTICAL));
        meetingList.requestFocus();

        infoList.setLayoutManager(new LinearLayoutManager(MainActivity.instance));
        infoList.setItemAnimator(new DefaultItemAnimator());
        infoList.addItemDecoration(new DividerItemDecoration(infoList.getContext(),
                DividerItemDecoration.VERTICAL));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String text) {
                // applyFilter treats a blank query as no filter, so clearing the search box shows
                // every row again. Returning false leaves the SearchView's default handling in
                // place.
                if (meetingItems.size() > 0) {
                    meetingAdapter.applyFilter(meetingItems, true, text);
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String text) {
                return false;
            }
        });

        updateUpdateBanner();
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        MeetingUtils.hideKeyboard();
    }

    @Override
    public void onResume() {
        // Reloading on every resume picks up changes to ChatManager.meetings. It passes no query,
        // so any text left in the search box is not re-applied until it changes.
        loadMeetings();
        showLocalUser();
        meetingScroll.requestFocus();
        meetingScroll.scrollTo(0, 0);
        super.onResume();
    }

    /**
     * The info list holds exactly one entry, the local user. The profile nickname is used when it
     * is non-empty; otherwise the login display name is used. The list is cleared first so
     * repeated resumes do not add duplicates.
     */
    public void showLocalUser() {

            if (infoAdapter == null)
                infoAdapter = new ParticipantListAdapter();

            infoAdapter.names.clear();
            String userName = MainActivity.loginUser.displayName;
            MeetingOptions options = Preferences.instance.profile;
            if (options != null && !TextUtils.isEmpty(options.nickname))
                userName = options.nickname;

            infoAdapter.names.add(userName);
        infoList.setAdapter(infoAdapter);
    }

    /**
     * Refills meetingItems from a snapshot of the manager's list, sorts it, then lets the adapter
     * build its own visible list with filtering off.
     */
    public void loadMeetings () {

        if (meetingAdapter == null)
            meetingAdapter = new MeetingListAdapter(getContext());

        meetingItems.clear();

        ChatManager manager = ChatManager.getInstance();
        List<ScheduledMeeting> copy = new ArrayList<>();
        copy.addAll(manager.meetings);
        meetingItems.addAll(copy);
        if (meetingItems.size() != 0)
            Collections.sort(meetingItems,new StartTimeComparator());

        meetingAdapter.applyFilter(meetingItems, false, null);
        meetingList.setAdapter(meetingAdapter);
    }

    public static boolean isMeetingActive() {
        // Returns false until a MeetingFragment view has been created.
        if (instance == null)
            return false;
        return instance.isSelected();
    }

    // Sorts meetings by start time, newest first
    private static class StartTimeComparator implements java.util.Comparator {
        /**
         * Example: start times 100 and 200 return 1, so the meeting at 200 is placed first. Equal
         * times return 0, and because Collections.sort is stable those meetings keep their order.
         * Any element that is not a ScheduledMeeting fails the cast.
         */
        @Override
        public int compare(Object o1, Object o2) {
            ScheduledMeeting user1 = (ScheduledMeeting) o1;
            ScheduledMeeting user2 = (ScheduledMeeting) o2;
            return  user1.startTime < user2.startTime ? 1 :
                    user1.startTime > user2.startTime ? -1 : 0;
        }
    }

    /**
     * The banner is shown only when the KAPPUPDATE flag is set, updateStatus is "warning" or
     * "notify", and enough time has passed since KAPPUPDATEAT. "notify" waits 172800000 ms (48
     * hours) and "warning" waits 86400000 ms (24 hours). A missing timestamp defaults to
     * 2592000000 ms (30 days) before now, so either wait has already passed. Example: with a
     * stored time of t and status "notify", the banner appears only after t + 48 h.
     */
    public void updateUpdateBanner() {

        boolean status = false;
        if (Prefs.currentInstance.getBoolean("KAPPUPDATE", false)) {

            String strategy = MainActivity.loginUser.updateStatus;
            if ("warning".equals(strategy) ||
                    "notify".equals(strategy)) {

                long now = System.currentTimeMillis();
                long lastUpdateTime =
                        Prefs.currentInstance.getLong("KAPPUPDATEAT", now - 2592000000L);
                if ("notify".equals(strategy))
                    status = now > lastUpdateTime + 172800000L;
                else
                    status = now > lastUpdateTime + 86400000L;
            }
        }
        updateBanner.setVisibility(!status ? View.GONE : View.VISIBLE);
        if (status) {
            updateText.setTextColor(Color.BLACK);
            // A "warning" message is shown in upper case and bold, while a "notify" message is
            // shown as written.
            if ("warning".equals(MainActivity.loginUser.updateStatus)) {
                updateText.setText(MainActivity.loginUser.updateMessage.toUpperCase());
                updateText.setTypeface(null, Typeface.BOLD);
            } else {
                updateText.setText(MainActivity.loginUser.updateMessage);
            }
            updateBanner.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorNotifyBg));

            updateBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MeetingUtils.openAppStore(MainActivity.instance);
                }
            });
            closeUpdateIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing records the time and clears the flag. The re-check below then hides
                    // the banner until the flag is set again.
                    Prefs.currentInstance.putLong2("KAPPUPDATEAT", System.currentTimeMillis());
                    Prefs.currentInstance.putBoolean("KAPPUPDATE", false);
                    updateUpdateBanner();
                }
            });
        }
    }

    /**
     * Sorted source list that is kept for search; the adapter builds its own filtered copy from
     * it.
     */
    public final List<ScheduledMeeting> meetingItems = new ArrayList<>();

    public LinearLayout startLayout;
    public LinearLayout joinLayout;
    public LinearLayout scheduleLayout;

    public RelativeLayout updateBanner;
    public TextView updateText;
    public ImageView closeUpdateIcon;
    public ImageView updateIcon;
    public RelativeLayout meetingRoot;

    public TextView startText;
    public TextView joinText;
    public TextView scheduleText;

    public ImageView startIcon;

    public RecyclerView meetingList;
    public RecyclerView infoList;
    public MeetingListAdapter meetingAdapter;
    public ParticipantListAdapter infoAdapter;

    public SearchView searchView;

    public ScrollView meetingScroll;

    public MeetingFragment() {
        // screenType identifies this page as Screen.Meeting to the base class.
        screenType = Screen.Meeting;
    }

    public static MeetingFragment instance = null;

    /**
     * Looks up the call by passing the topic in both arguments. It opens the call view only when
     * the call is connected, active or hosted on this device; otherwise it does nothing.
     */
    public static void openCallIfActive(String topic) {

        MeetingState callState = ChatManager.getInstance().findCall(topic, topic);
        if (callState != null && (callState.isConnected() || callState.hostedHere || callState.isCallActive()))
            MainActivity.instance.navigateTo(Screen.CallView, callState.topic);
    }
}
