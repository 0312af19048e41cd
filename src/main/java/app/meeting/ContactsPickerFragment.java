/*
 * Screen that lists a meeting's participants so some can be picked; in create-meeting mode it
 * passes the picks on to the breakout session screen. applyArguments sets the mode and the meeting
 * before the fragment starts. onStart backs out when no meeting was found; otherwise
 * refreshContacts filters and labels the participants into the adapter. The OK button copies the
 * adapter's selection into the create request.
 */
package app.meeting;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

import java.util.ArrayList;

import app.text.StringUtils;

public class ContactsPickerFragment extends BaseFragment implements View.OnClickListener
{
    public static final String TAG = ContactsPickerFragment.class.getSimpleName();
    /**
     * Last attached instance, set in onAttach so other code can reach the live screen.
     */
    public static ContactsPickerFragment instance = null;
    /**
     * Request being built in CreateMeeting mode; on OK its participants are replaced by the
     * selection.
     */
    public MeetingModels.MeetingSession createRequest;
    /**
     * Meeting participants other than self and those with a pending invite, rebuilt on each
     * refresh.
     */
    public final ArrayList<MeetingModels.Participant> contacts;
    public MeetingModels.MeetingState meeting;
    public Mode mode;
    public TextView noContactsText;
    public ContactsPickerAdapter adapter;
    public ImageButton okButton;
    public RecyclerView selectedList;
    
    public ContactsPickerFragment() {
        this.contacts = new ArrayList<MeetingModels.Participant>();
        this.mode = Mode.None;
        this.adapter = null;
        this.screenType = MeetingModels.Screen.ContactsPicker;
    }
    
    /**
     * A MeetingSession switches to CreateMeeting mode and resolves the meeting from its info's
     * mainConfId, which may give null. A MeetingState is used directly in None mode. Any other
     * argument leaves mode and meeting unchanged, and exceptions are swallowed.
     */
    public void applyArguments(final Object argument) {
        try {
            if (argument instanceof MeetingModels.MeetingSession) {
                this.mode = Mode.CreateMeeting;
                this.createRequest = (MeetingModels.MeetingSession)argument;
                this.meeting = ChatManager.getInstance().findCall(this.createRequest.info.mainConfId, null);
            }
            else if (argument instanceof MeetingModels.MeetingState) {
                this.meeting = (MeetingModels.MeetingState)argument;
                this.mode = Mode.None;
            }
        }
        catch (Exception ex) {}
    }
    
    @Override
    public void onAttach(final Activity activity) {
        ContactsPickerFragment.instance = this;
        super.onAttach(activity);
    }
    
    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.cpfIbOK) {
            // The request's participants are filled from the selection before the adapter's
            // selection is cleared, and the request then goes to the breakout session screen. In
            // None mode, OK just goes back.
            if (this.mode == Mode.CreateMeeting) {
                this.createRequest.participants.clear();
                this.createRequest.participants.addAll(this.adapter.selectedContacts);
                final ContactsPickerAdapter adapter = this.adapter;
                if (adapter != null) {
                    adapter.clearSelection();
                }
                MainActivity.instance.navigateTo(MeetingModels.Screen.BreakoutSession, this.createRequest);
            }
            else {
                MainActivity.instance.onBackPressed();
            }
        }
    }
    
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(R.layout.contacts_picker_fragment, viewGroup, false);
        this.selectedList = (RecyclerView)inflate.findViewById(R.id.cpfRvSelectedList);
        this.okButton = (ImageButton)inflate.findViewById(R.id.cpfIbOK);
        this.noContactsText = (TextView)inflate.findViewById(R.id.cpfTvNoContacts);
        this.okButton.setBackgroundResource(R.drawable.circle_bg);
        // SRC_ATOP tints the circle background with the splash colour while keeping its shape.
        this.okButton.getBackground().setColorFilter(MainActivity.getSplashColor(), PorterDuff.Mode.SRC_ATOP);
        this.selectedList.setLayoutManager(new LinearLayoutManager(MainActivity.instance));
        this.selectedList.setItemAnimator(new DefaultItemAnimator());
        // Orientation 1 is vertical, which draws a divider under each row.
        this.selectedList.addItemDecoration(new DividerItemDecoration(this.selectedList.getContext(), 1));
        return inflate;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Without a resolved meeting there is nothing to list, so the screen leaves;
        // applyArguments must therefore run before onStart.
        if (this.meeting == null) {
            MainActivity.instance.handleBack();
            return;
        }
        this.okButton.setOnClickListener(this);
        this.refreshContacts();
    }
    
    public void refreshContacts() {
        this.contacts.clear();
        for (final MeetingModels.Participant participant : this.meeting.participants) {
            if (!MainActivity.isSelf(participant.name) && TextUtils.isEmpty(participant.pendingInvite)) {
                this.contacts.add(participant);
            }
        }
        if (this.adapter == null) {
            this.adapter = new ContactsPickerAdapter();
            this.adapter.listener = new ContactsPickerAdapter.ContactsPickerListener(this);
        }
        final ContactsPickerAdapter adapter = this.adapter;
        final MeetingModels.MeetingState meeting = this.meeting;
        adapter.contacts.clear();
        adapter.selectedContacts.clear();
        for (final MeetingModels.Participant participant : this.contacts) {
            // Meeting details are looked up for each participant to get the host name and owner.
            final MeetingModels.MeetingDetails details = ChatManager.getInstance().findMeetingDetails(meeting.meetingId);
            boolean listed = true;
            // The participant whose name matches the details' trimmed host name, ignoring case, is
            // labelled as host when the meeting has a host and the current user is not the owner.
            // This case is checked before the media check, so a host is listed even with no media
            // types. For example, host "Alice " and participant "alice" match.
            if (details != null && participant.name.equalsIgnoreCase(details.hostName.trim()) && meeting.hasHost && !MainActivity.isSelf(details.ownerId)) {
                final StringBuilder builder = new StringBuilder();
                builder.append(participant.name);
                builder.append(" (");
                final int none = app.chat.media.StringUtils.NONE;
                participant.displayName = StringUtils.appendTwoAndReturn(builder, "Host", ")");
            }
            else if (!participant.name.equalsIgnoreCase(MainActivity.loginUser.mobileNo)) {
                if (participant.mediaTypes.size() > 0) {
                    participant.displayName = participant.name;
                }
                else {
                    listed = false;
                }
            }
            else {
                final StringBuilder builder = new StringBuilder();
                builder.append(participant.name);
                builder.append(" (");
                final int none = app.chat.media.StringUtils.NONE;
                participant.displayName = StringUtils.appendTwoAndReturn(builder, "You", ")");
            }
            if (listed) {
                // The current user is always listed first
                if (participant.name.equalsIgnoreCase(MainActivity.loginUser.mobileNo)) {
                    // Inserting at 0 puts the user's own entry first, and index -1 marks it.
                    adapter.contacts.add(0, participant);
                    participant.index = -1;
                    continue;
                }
                adapter.contacts.add(participant);
            }
        }
        adapter.notifyDataSetChanged();
        if (adapter.contacts.size() == 0) {
            this.noContactsText.setVisibility(View.VISIBLE);
            this.selectedList.setVisibility(View.GONE);
        }
        else {
            this.noContactsText.setVisibility(View.GONE);
            this.selectedList.setVisibility(View.VISIBLE);
        }
        this.selectedList.setAdapter(this.adapter);
        this.adapter.notifyDataSetChanged();
        // The title shows the selectedContacts count, which was cleared above, and the OK button
        // is hidden while that count is zero.
        MainActivity.instance.setActionBarTexts(null, StringUtils.newStringBuilder("Select contacts (").append(this.adapter.selectedContacts.size()).append(")").toString(), null, null);
        final ImageButton okButton = this.okButton;
        int visibility;
        if (this.adapter.selectedContacts.size() == 0) {
            visibility = View.GONE;
        }
        else {
            visibility = View.VISIBLE;
        }
        okButton.setVisibility(visibility);
    }
    
    /**
     * In None mode the list is only browsed; in CreateMeeting mode OK forwards the selection into
     * createRequest.
     */
    public enum Mode
    {
        None, 
        CreateMeeting;
    }
}
