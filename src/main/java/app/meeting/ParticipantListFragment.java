/*
 * Screen for building or viewing a list of participant email addresses. loadSettings seeds the
 * list, meeting type and meeting id from a settings map before the view is made. onCreateView
 * decides from the type whether the screen is read-only ("meetingInfo"), and refreshList copies
 * participants into the adapter and sets the empty state and titles. Adding goes through onClick's
 * checks and then addParticipant. Removing goes through ParticipantRemoveListener, which edits
 * participants and the adapter's names at the same position.
 */
package app.meeting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.chat.media.MeetingUtils;
import app.chat.media.ToastUtils;
import app.text.StringUtils;

public class ParticipantListFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * Set when the view is created, so it points at the most recently created screen.
     */
    public static ParticipantListFragment instance = null;
    public ParticipantAdapter adapter;
    public Button addButton;
    public RelativeLayout addHolder;
    public Button clearButton;
    public TextView emptyText;
    public RelativeLayout listHolder;
    public EditText nameInput;
    public RecyclerView participantList;
    /**
     * Source list of addresses; the adapter's names are rebuilt from it on every refresh, so both
     * lists stay in the same order.
     */
    public final ArrayList<String> participants;
    /**
     * Map passed in through loadSettings; the keys read are SETTING_PARTICIPANT, MEETING_TYPE,
     * SETTING_TYPE and MEETING_ID.
     */
    public HashMap<String, String> settings;
    public TextView titleText;
    public String meetingId;
    public String meetingType;
    /**
     * True when the type is "meetingInfo", ignoring case; it hides the add row, the delete buttons
     * and the Done action.
     */
    public boolean isMeetingInfo = false;
    
    public ParticipantListFragment() {
        this.participants = new ArrayList<String>();
        this.settings = new HashMap<String, String>();
        this.screenType = MeetingModels.Screen.ParticipantList;
    }
    
    /**
     * Does nothing until an adapter exists. The address is appended to participants without a
     * duplicate check, since onClick checks beforehand; the adapter only gets it directly if no
     * exact match is present. refreshList then rebuilds names from participants either way.
     */
    public final void addParticipant(final String name) {
        if (this.adapter != null) {
            if (!MeetingUtils.isValidEmail(name)) {
                ToastUtils.showToast("Please enter valid email");
            }
            else {
                this.participants.add(name);
                final ParticipantAdapter adapter = this.adapter;
                final Iterator<String> iterator = adapter.names.iterator();
                boolean contains;
                while (true) {
                    contains = false;
                    if (!iterator.hasNext()) {
                        break;
                    }
                    final String existing = iterator.next();
                    if (name.equals(existing)) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    adapter.names.add(name);
                    adapter.notifyDataSetChanged();
                }
                this.adapter.notifyDataSetChanged();
                this.refreshList();
            }
        }
    }
    
    /**
     * A null argument empties the list, and any non-map argument leaves everything unchanged. The
     * participant value is split on commas and each part trimmed; parts failing isValidEmail are
     * dropped, and a present but empty value clears the list. MEETING_TYPE is preferred over
     * SETTING_TYPE when both are set.
     */
    public void loadSettings(final Object argument) {
        if (argument == null) {
            this.participants.clear();
        }
        else if (argument instanceof HashMap) {
            this.settings = (HashMap<String, String>)argument;
            if (this.settings.containsKey("SETTING_PARTICIPANT")) {
                final String participantList = this.settings.get("SETTING_PARTICIPANT");
                this.participants.clear();
                if (!TextUtils.isEmpty(participantList)) {
                    final String[] split = participantList.split(",");
                    for (int i = 0; i < split.length; ++i) {
                        final String trim = split[i].trim();
                        if (MeetingUtils.isValidEmail(trim)) {
                            this.participants.add(trim);
                        }
                    }
                }
            }
            if (this.settings.containsKey("MEETING_TYPE")) {
                this.meetingType = this.settings.get("MEETING_TYPE");
            }
            else if (this.settings.containsKey("SETTING_TYPE")) {
                this.meetingType = this.settings.get("SETTING_TYPE");
            }
            if (this.settings.containsKey("MEETING_ID")) {
                this.meetingId = this.settings.get("MEETING_ID");
            }
        }
    }
    
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.pfBtnAdd: {
                // The entry is trimmed before any check. An empty entry, the user's own name, or a
                // case-insensitive match of an existing entry each show a toast and return,
                // keeping the typed text.
                final String trim = this.nameInput.getText().toString().trim();
                if (TextUtils.isEmpty(trim)) {
                    ToastUtils.showToast("Field cannot be empty");
                    return;
                }
                if (MainActivity.isSelf(trim)) {
                    ToastUtils.showToast("Participant name is same as username");
                    return;
                }
                if (this.participants.size() != 0) {
                    boolean exists = false;
                    for (int i = 0; i < this.participants.size(); ++i) {
                        if (this.participants.get(i).trim().equalsIgnoreCase(trim)) {
                            ToastUtils.showToast("Already exists");
                            exists = true;
                            break;
                        }
                    }
                    if (exists) {
                        return;
                    }
                }
                // Reaching this point clears the input even when addParticipant rejects the
                // address as not a valid email.
                this.addParticipant(trim);
                break;
            }
            // Clear only empties the text field; it does not touch the list.
            case R.id.pfBtnClear:
                break;
            default:
                return;
        }
        this.nameInput.setText("");
    }
    
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(R.layout.fragment_participant_list, viewGroup, false);
        ParticipantListFragment.instance = this;
        this.nameInput = (EditText)inflate.findViewById(R.id.pfEtPartyName);
        this.addButton = (Button)inflate.findViewById(R.id.pfBtnAdd);
        this.clearButton = (Button)inflate.findViewById(R.id.pfBtnClear);
        this.titleText = (TextView)inflate.findViewById(R.id.pfTvTitle);
        this.participantList = (RecyclerView)inflate.findViewById(R.id.pfRvParticipant);
        this.listHolder = (RelativeLayout)inflate.findViewById(R.id.pfRlParticipantHolder);
        this.addHolder = (RelativeLayout)inflate.findViewById(R.id.pfRlAddHolder);
        this.emptyText = (TextView)inflate.findViewById(R.id.pfTvNoParticipant);
        this.addButton.setOnClickListener(this);
        this.clearButton.setOnClickListener(this);
        this.participantList.setLayoutManager(new LinearLayoutManager(MainActivity.instance));
        this.participantList.setItemAnimator(new DefaultItemAnimator());
        this.participantList.addItemDecoration(new DividerItemDecoration(this.participantList.getContext(), 1));
        // The type must already be set by loadSettings, since it is read only here, when the view
        // is created.
        this.isMeetingInfo = (!TextUtils.isEmpty(this.meetingType) && this.meetingType.equalsIgnoreCase("meetingInfo"));
        this.refreshList();
        // In meetingInfo mode the add row is hidden, which makes the list read-only.
        if (this.isMeetingInfo) {
            this.addHolder.setVisibility(View.GONE);
        }
        else {
            this.addHolder.setVisibility(View.VISIBLE);
        }
        return inflate;
    }
    
    public void refreshList() {
        if (this.adapter == null) {
            this.adapter = new ParticipantAdapter();
        }
        final ParticipantAdapter adapter = this.adapter;
        final boolean isMeetingInfo = this.isMeetingInfo;
        final ArrayList<String> participants = this.participants;
        // Names are replaced wholesale from participants, which keeps positions aligned for the
        // remove listener.
        adapter.names.clear();
        adapter.names.addAll(participants);
        adapter.hideDelete = isMeetingInfo;
        adapter.notifyDataSetChanged();
        final int itemCount = adapter.names.size();
        // The title count is only updated for a non-empty list; an empty list shows the
        // placeholder text instead.
        if (this.participants.size() == 0) {
            this.emptyText.setVisibility(View.VISIBLE);
            this.listHolder.setVisibility(View.GONE);
        }
        else {
            this.emptyText.setVisibility(View.GONE);
            this.listHolder.setVisibility(View.VISIBLE);
            this.titleText.setText("Participants (" + itemCount + ")");
        }
        // The right action reads "Done" only when editing is allowed.
        MainActivity.instance.setActionBarTexts(null, "Participant List", null, this.isMeetingInfo ? "" : "Done");
        this.participantList.setAdapter(this.adapter);
        this.adapter.notifyDataSetChanged();
    }
    
    /**
     * Adapter over plain address strings; the fragment link lets a removal update the fragment's
     * list too.
     */
    public class ParticipantAdapter extends RecyclerView.Adapter
    {
        public final ParticipantListFragment fragment;
        public boolean hideDelete;
        public final ArrayList<String> names;
        
        public ParticipantAdapter() {
            this.names = new ArrayList<String>();
            this.hideDelete = false;
            this.fragment = ParticipantListFragment.this;
        }
        
        @Override
        public int getItemCount() {
            return this.names.size();
        }
        
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            final ParticipantViewHolder participantViewHolder = (ParticipantViewHolder)viewHolder;
            final String name = this.names.get(position);
            participantViewHolder.nameView.setText(name);
            participantViewHolder.deleteView.setVisibility(this.hideDelete ? View.GONE : View.VISIBLE);
            // The listener keeps the position from bind time; refreshList after each removal
            // rebinds every row, so positions stay current.
            participantViewHolder.deleteView.setOnClickListener(new ParticipantRemoveListener(this, position));
        }
        
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
            return new ParticipantViewHolder(StringUtils.inflateView(viewGroup, R.layout.participant_list_item, viewGroup, false));
        }
        
        public class ParticipantViewHolder extends RecyclerView.ViewHolder
        {
            public TextView nameView;
            public TextView deleteView;
            
            public ParticipantViewHolder(final View view) {
                super(view);
                this.nameView = (TextView)view.findViewById(R.id.pliTvDisplayName);
                this.deleteView = (TextView)view.findViewById(R.id.pliTvDelete);
            }
        }
    }
}
