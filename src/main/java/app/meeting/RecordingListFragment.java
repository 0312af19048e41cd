/*
 * Lists meeting recordings and hosts a web player for one of them. Each start reloads the list
 * from the ChatManager singleton's presences, sorts it newest first and feeds it to a RecyclerView
 * through the inner adapter. Its rows open a popup menu via ParticipantMenuListener3. An empty
 * list swaps the RecyclerView for a no-recordings label. The showingPlayer flag decides both the
 * action bar texts and, in playRecording, whether the player or the list holder is visible.
 */
package app.meeting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.chat.media.MeetingUtils;

@SuppressLint({ "NonConstantResourceId", "NotifyDataSetChanged" })
public class RecordingListFragment extends BaseFragment
{
    // Set in onAttach and read by isFragmentActive, which reports false until a fragment has
    // attached.
    public static RecordingListFragment instance =null;

    //components
    public RecyclerView recordingList;
    public TextView noRecordText;

    //player components
    public RelativeLayout playerHolder;
    public RelativeLayout recordHolder;

    public WebView player;

    public RecordingAdapter adapter;

    //recordings shown in the list
    public List<MeetingModels.RecordingInfo> recordings= new ArrayList<>();

    // Read by updateActionBar and playRecording to pick the action bar texts and the visible
    // holder; neither method changes it.
    public boolean showingPlayer = false;
    // Holds the last popup opened from a row's more button; each new one replaces it.
    public PopupMenu moreMenu;

    public static boolean isFragmentActive()
    {
        if(instance == null)
            return false;

        return instance.isSelected();
    }

    public RecordingListFragment()
    {
        screenType = MeetingModels.Screen.Recording;
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        // The latest attached fragment becomes the static instance, replacing any earlier one.
        instance = this;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_recording_list, container, false);

        noRecordText = rootView.findViewById(R.id.frlTvNoRecord);
        recordingList = rootView.findViewById(R.id.frlRvRecording);

        playerHolder = rootView.findViewById(R.id.frlRlPlayerHolder);
        recordHolder = rootView.findViewById(R.id.frlRlRecordHolder);
        player =  rootView.findViewById(R.id.frlWbPlayer);

        //
        // Set by the shown page only (the pager builds its neighbours too).
        if (getUserVisibleHint())
            updateActionBar();
        //
        player.setWebViewClient(new PlayerWebViewClient());

        // The list uses the activity instance as its context, so MainActivity.instance must be set
        // before the view is built.
        recordingList.setLayoutManager(new LinearLayoutManager(MainActivity.instance));
        recordingList.setItemAnimator(new DefaultItemAnimator());
        recordingList.addItemDecoration(new DividerItemDecoration(recordingList.getContext(), DividerItemDecoration.VERTICAL));

        //
        return rootView;
    }

    // While the player is showing, the left slot reads "left" and there is no right action.
    // Otherwise the right slot offers Refresh.
    public final void updateActionBar()
    {
        if(showingPlayer)
        {
            MainActivity.instance.setActionBarTexts("left", "Recordings", null, null);
        }
        else
        {
            MainActivity.instance.setActionBarTexts(null, "Recordings", null, "Refresh");
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Reloads on every start, so the list reflects presences each time the page returns.
        // onCreateView has already assigned the views that loadRecordings touches.
        loadRecordings();
    }

    // Rebuilds the list from scratch: it clears recordings, copies presences in, sorts, resets the
    // adapter and toggles the empty label. The adapter is created once and reused across reloads.
    public void loadRecordings()
    {
        //clear records
        recordings.clear();

        if(adapter == null)
            adapter = new RecordingAdapter();

        // A snapshot of presences is copied, so sorting reorders only recordings.
        recordings.addAll(new ArrayList<>(app.meeting.ChatManager.getInstance().presences));

        if (0 != recordings.size())
        {
            // Newest first: times 100, 300 and 200 come out as 300, 200, 100.
            Collections.sort(recordings, new RecordingTimeComparator());
        }

        //reset content
        adapter.reset(recordings);


        if(recordings.size() == 0)
        {
            noRecordText.setVisibility(View.VISIBLE);
            recordingList.setVisibility(View.GONE);
        }
        else
        {
            noRecordText.setVisibility(View.GONE);
            recordingList.setVisibility(View.VISIBLE);
        }

        // The adapter is set again on each load and then notified, so the RecyclerView rebinds
        // every row.
        recordingList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


    public class RecordingAdapter extends RecyclerView.Adapter<RecordingAdapter.RecordingViewHolder>
    {
        //fragment owning this adapter
        public final RecordingListFragment fragment = RecordingListFragment.this;

        /**
         * The adapter keeps its own list, filled by reset, so later changes to recordings don't
         * reach it until the next reset.
         */
        public List<MeetingModels.RecordingInfo> items = new ArrayList<>();

        final SparseBooleanArray selected;

        public RecordingAdapter()
        {
            selected = new SparseBooleanArray();
        }

        /**
         * An empty source just leaves items cleared.
         */
        public void reset(List<MeetingModels.RecordingInfo> objects)
        {
            items.clear();
            if(objects.size() != 0) items.addAll(objects);
        }

        @NonNull
        @Override
        public RecordingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recording_row, parent, false);
            return new RecordingViewHolder(itemView);
        }

        /**
         * Row names are parsed as HTML and times are formatted as full dates. New listeners are
         * made on every bind, so a recycled row's menu targets the item now bound to it.
         */
        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull RecordingViewHolder viewHolder, int position)
        {
            //
            MeetingModels.RecordingInfo item = items.get(position);

            //bind title
            viewHolder.displayName.setText(Html.fromHtml(item.name));

            //bind time
            viewHolder.timeText.setText("" + MeetingUtils.formatFullDate(item.time));

            //bind click listener
            viewHolder.root.setOnClickListener(new NoopClickListener(this));

            //more menu listener
            viewHolder.moreButton.setOnClickListener(new ParticipantMenuListener3(this, viewHolder, item));
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        public class RecordingViewHolder extends RecyclerView.ViewHolder
        {
            public RelativeLayout root;
            public TextView displayName;
            public TextView timeText;
            public TextView moreButton;

            public RecordingViewHolder(@NonNull View itemView)
            {
                super(itemView);
                //
                root = itemView.findViewById(R.id.recirRlRoot);
                displayName = itemView.findViewById(R.id.recirTvDisplayName);
                timeText = itemView.findViewById(R.id.recirTvTime);
                moreButton = itemView.findViewById(R.id.recTvMore);
            }
        }
    }

    // Shows the player holder and hides the list holder when showingPlayer is true, and the
    // reverse otherwise. It then enables JavaScript and automatic image loading, loads
    // recordingLink and refreshes the action bar.
    public final void playRecording(String recordingLink)
    {
        if(showingPlayer)
        {
            playerHolder.setVisibility(View.VISIBLE);
            recordHolder.setVisibility(View.GONE);
        }
        else
        {
            playerHolder.setVisibility(View.GONE);
            recordHolder.setVisibility(View.VISIBLE);
        }

        player.getSettings().setLoadsImagesAutomatically(true);
        player.getSettings().setJavaScriptEnabled(true);
        player.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        player.loadUrl(recordingLink);

        updateActionBar();
    }

    // Sorts by time, descending. A left record older than the right returns 1, which places it
    // after; equal times return 0.
    public static class RecordingTimeComparator implements Comparator<MeetingModels.RecordingInfo>
    {
        @Override
        public int compare(MeetingModels.RecordingInfo leftRecord, MeetingModels.RecordingInfo rightRecord)
        {
            if (leftRecord.time < rightRecord.time)
                return 1;

            if (leftRecord.time > rightRecord.time)
                return -1;

            return 0;
        }
    }

    // Returning true after loading the URL itself keeps every followed link inside this WebView
    // rather than handing it elsewhere.
    public class PlayerWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            view.loadUrl(url);
            return true;
        }
    }


}
