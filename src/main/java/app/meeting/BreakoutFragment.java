package app.meeting;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.text.StringUtils;
import app.chat.media.ToastUtils;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Creates a breakout session or shows an existing one, with its participants, duration and state,
 * and ends, leaves or moves back from it.
 */
public class BreakoutFragment extends SettingsBaseFragment implements View.OnClickListener
{
    public static final String TAG = BreakoutFragment.class.getSimpleName();
    public static BreakoutFragment instance = null;

    /* ================= CLASS FIELDS ================= */

    /* ================= CONSTRUCTOR ================= */
    public BreakoutFragment()
    {
        this.screenType = MeetingModels.Screen.BreakoutSession;
    }

    /* ================= OVERRIDES ================= */
    @Override
    public void onAttach(Context context) {
        // The static instance is set before attach so isBreakoutActive can find this screen.
        instance = this;

        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_breakout, container, false);

        rvParticipants = (RecyclerView) view.findViewById(R.id.bofRvParticipantList);
        tvNoParticipants = (TextView) view.findViewById(R.id.bofTvNoParticipants);
        etTitle = (EditText) view.findViewById(R.id.bofEtTitle);
        rlAddParticipant = (RelativeLayout) view.findViewById(R.id.bofRlAddParticipant);
        tvCreate = (TextView) view.findViewById(R.id.bofTvCreate);
        tvCancel = (TextView) view.findViewById(R.id.bofTvCancel);
        llStateHolder = (LinearLayout) view.findViewById(R.id.bofLlStateHolder);
        tvState = (TextView) view.findViewById(R.id.bofTvState);
        vwState = view.findViewById(R.id.bofVwState);

        rlAddParticipant.setOnClickListener(this);
        tvNoParticipants.setOnClickListener(this);
        tvCreate.setOnClickListener(this);
        tvCancel.setOnClickListener(this);

        String breakoutTitle = "Create new breakout";
        // Both the screen's id and the session's own id must be present to count as an existing
        // breakout; breakout must be loaded before the view is built.
        if(!TextUtils.isEmpty(breakoutId) && !TextUtils.isEmpty(breakout.info.breakoutId))
            breakoutTitle = "Breakout Info";

        MainActivity.instance.setActionBarTexts(null, breakoutTitle, null, null);

        spDuration = (Spinner) view.findViewById(R.id.bofSpDurationHrs);

        // populate expiry options
        ArrayList<String> expiryLabels = new ArrayList<>();
        MeetingModels.ExpiryOption[] values = MeetingModels.ExpiryOption.values();

        // only the first six options are offered
        for(int i = 0; i < 6; i++) expiryLabels.add(values[i].label);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(MainActivity.instance, android.R.layout.simple_spinner_item, expiryLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spDuration.setAdapter(adapter);

        // ready the list
        rvParticipants.setLayoutManager(new LinearLayoutManager(MainActivity.instance));
        rvParticipants.setItemAnimator(new DefaultItemAnimator());
        rvParticipants.addItemDecoration(new DividerItemDecoration(rvParticipants.getContext(), DividerItemDecoration.VERTICAL));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without a main conference id there is nothing to show, so the screen closes at once.
        if(TextUtils.isEmpty(mainConfId)) {
            // no required details to proceed
            MainActivity.instance.onBackPressed();
            return;
        }

        // some info is available
        etTitle.setText(breakout.info.title);
        MeetingModels.ExpiryOption[] options = MeetingModels.ExpiryOption.values();

        // If the stored duration matches none of the first six options, the spinner keeps its
        // default selection.
        for(int idx = 0; idx < 6; idx++) {
            // only the first six options are offered
            if (options[idx].value == breakout.info.duration) {
                spDuration.setSelection(idx);
                break;
            }
        }

        // set up the buttons labels
        tvCreate.setVisibility(View.VISIBLE);
        tvCancel.setVisibility(View.VISIBLE);

        // Active needs a connected call and both ids, the same pair of ids as the title check.
        active = ((breakout.callStatus == MeetingModels.CallStatus.Connected) && !TextUtils.isEmpty(breakoutId) && !TextUtils.isEmpty(breakout.info.breakoutId));

        if(active) {
            // check if owner or not
            if(breakout.info.owner) {
                // An owner alone in the session can end it; with others present the owner can only
                // leave.
                if(!breakout.hasOtherParticipants()) {
                    tvCancel.setText("Join");
                    tvCreate.setText("End");
                } else {
                    tvCreate.setText("Leave");
                }
            } else {
                tvCancel.setText("Cancel");
                tvCancel.setVisibility(View.GONE);
                tvCreate.setText("Leave");
            }
        } else {
            tvCreate.setText("Create");
        }

        // refresh breakout info
        refreshParticipants();
        updateState(breakout.callStatus);

        // Editing is allowed only when creating, that is, while no breakout id is set.
        boolean ok = TextUtils.isEmpty(breakoutId);
        etTitle.setEnabled(ok);
        spDuration.setEnabled(ok);
        rlAddParticipant.setEnabled(ok);
        llStateHolder.setVisibility(ok?View.GONE:View.VISIBLE);
        vwState.setVisibility(ok?View.GONE:View.VISIBLE);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        boolean enableCreate = !active;
        if(enableCreate) {
            MeetingModels.MeetingState room = ChatManager.getInstance().findCall(mainConfId, null);
            // Create is offered only when not active and the main call exists and belongs to this
            // user.
            if(room == null || !room.isOwnerCall())
                enableCreate = false;
        }

        menu.findItem(R.id.action_create).setTitle("Create").setVisible(enableCreate);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if(itemId == R.id.action_create) {
            createBreakout();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bofRlAddParticipant:
            case R.id.bofTvNoParticipants: {
                // collect current data and launch contacts list
                breakout.info.mainConfId = mainConfId;
                breakout.info.breakoutId = breakoutId;
                breakout.info.title = etTitle.getText().toString();

                int value = spDuration.getSelectedItemPosition();
                // A position of -1 means nothing is selected and stores a duration of zero.
                value = (value != -1) ? MeetingModels.ExpiryOption.values()[value].value : 0;
                breakout.info.duration = value;

                MainActivity.instance.navigateTo(MeetingModels.Screen.ContactsPicker, breakout);
                return;
            }
            case R.id.bofTvCancel:
                // the owner moves back to the main conference
                if (breakout.info.owner) {
                    ArrayList<String> participant = new ArrayList<>();
                    participant.add(MainActivity.loginUser.mobileNo);

                    // Local state is updated only after the move request reports success.
                    if (Moca.instance().breakoutMoveTo(breakout.info.mainConfId, breakout.info.breakoutId, participant) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        MeetingModels.MeetingState room = ChatManager.getInstance().findCall(breakout.info.mainConfId, null);
                        if(room == null) return;

                        String sessionId = breakout.info.breakoutId;
                        MeetingModels.MeetingSession session = room.findSession(sessionId);
                        if(session != null) session.markParticipantLeft(MainActivity.loginUser.mobileNo, true);
                        room.setParticipantStatus(sessionId, MainActivity.loginUser.mobileNo, "moveTo");
                        MainActivity.instance.showBreakoutMessage("moveTo", breakout.info.title, true);
                    }
                }
                // A non-owner tap, or a failed move, still falls through to closing the screen.
                break;
            case R.id.bofTvCreate:
                // Without both ids no breakout exists yet, so this button creates one instead.
                if(TextUtils.isEmpty(breakoutId) || TextUtils.isEmpty(breakout.info.breakoutId)) {
                    // create a new request
                    createBreakout();
                    return;
                }

                MOCA_STATUS_CODE result;
                if(breakout.info.owner && !breakout.hasOtherParticipants()) {
                    // end the breakout session
                    result = Moca.instance().breakoutEnd(mainConfId, breakout.info.breakoutId);
                } else {
                    // leave the breakout
                    result = Moca.instance().breakoutLeave(mainConfId, breakout.info.breakoutId);
                }

                if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    MeetingModels.MeetingState room = ChatManager.getInstance().findCall(mainConfId, null);
                    if(room == null) return;

                    // The status is recorded under the screen's breakout id and as end or leave by
                    // ownership, not by which request was sent.
                    room.setParticipantStatus(breakoutId, MainActivity.loginUser.mobileNo, breakout.info.owner?"end":"leave");
                    room.lastStatus = "";
                    break;
                }

                // On failure the screen stays open so the user can retry.
                ToastUtils.showToast("Unable to process, try again later");
                return;
            default:
                return;
        }

        MainActivity.instance.onBackPressed();
    }

    /* ================= GETTERS & SETTERS ================= */

    /* ================= FUNCTIONS ================= */
    public static boolean isBreakoutActive(String mainConfId) {
        // Reports whether this screen is showing, and with an id given, whether it shows that
        // conference.
        SettingsBaseFragment fragment = BreakoutFragment.instance;
        if(fragment == null || !fragment.isSelected()) return false;

        // generic request to check currently active breakout
        if (TextUtils.isEmpty(mainConfId)) return true;

        // check if request for specific call
        MeetingModels.MeetingState room = BreakoutFragment.instance.breakout;
        return (room != null && room.conferenceId.equals(mainConfId));
    }

    public void loadBreakout(Object object) {
        participants.clear();

        // A map supplies only ids, while a session object supplies itself; any other type keeps
        // the previous breakout.
        if(object instanceof HashMap) {
            HashMap<String,String> data = (HashMap<String,String>) object;
            mainConfId = data.get("MainConfId");
            breakoutId = data.get("BreakoutId");

        } else if(object instanceof MeetingModels.MeetingSession) {
            breakout = (MeetingModels.MeetingSession) object;
            mainConfId = breakout.info.mainConfId;
            breakoutId = breakout.info.breakoutId;
        }

        // A session set earlier is kept when only ids arrive, so it is not looked up again.
        if(breakout == null) {
            // try to load call object
            MeetingModels.MeetingState room = ChatManager.getInstance().findCall(mainConfId, null);
            if(room != null) {
                for (MeetingModels.MeetingSession s : room.sessions) {
                    if (s.info.breakoutId.equals(breakoutId)) {
                        breakout = s;
                        break;
                    }
                }
            }
        }

        // As a last resort an empty session is made so later code can rely on breakout being set.
        if(breakout == null) {
            breakout = MeetingModels.MeetingSession.create(mainConfId, breakoutId, "", MainActivity.loginUser.mobileNo, 0, false, null);
        }
    }

    public void removeParticipant(String contact) {
        // Removal happens in three lists: the screen copy, the session itself, and the adapter;
        // each drops only the first match.
        for (MeetingModels.Participant p : participants) {
            if(p.id.equals(contact)) {
                participants.remove(p);
                break;
            }
        }

        // The loop breaks right after removing, which avoids a concurrent modification error from
        // the for-each iterator.
        if(breakout.participants.size() > 0) {
            for (MeetingModels.Participant p : breakout.participants) {
                if(p.id.equals(contact)) {
                    breakout.participants.remove(p);
                    break;
                }
            }
        }

        if(participantAdapter != null) {
            for (MeetingModels.Participant p : participantAdapter.participants) {
                if(p.id.equals(contact)) {
                    participantAdapter.participants.remove(p);
                    ToastUtils.showToast("Removed");
                    participantAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    public void refreshParticipants() {
        if(participantAdapter == null) {
            // setup the adapter
            participantAdapter = new ParticipantAdapter();
            rvParticipants.setAdapter(participantAdapter);
        }

        // ready the list of participants
        participants.clear();

        if(breakout.participants.size() != 0) {
            rvParticipants.setVisibility(View.VISIBLE);
            tvNoParticipants.setVisibility(View.GONE);
            participants.addAll(breakout.participants);
        } else {
            rvParticipants.setVisibility(View.GONE);
            tvNoParticipants.setVisibility(View.VISIBLE);
        }

        // The adapter holds its own copy, so its list is refilled from the screen list each time.
        participantAdapter.participants.clear();
        participantAdapter.participants.addAll(participants);
        participantAdapter.notifyDataSetChanged();
    }

    public final void createBreakout() {
        String value = etTitle.getText().toString();

        // A title of only spaces is rejected the same as an empty one.
        if(TextUtils.isEmpty(value) || value.trim().length() == 0) {
            ToastUtils.showToast("Please enter the breakout name");
            return;
        }

        if(breakout == null || breakout.participants.size() == 0) {
            // inform that participants are not selected
            ToastUtils.showToast("Select parties");
            return;
        }

        // At least two participants are needed; one gives its own message.
        if(breakout.participants.size() < 2) {
            ToastUtils.showToast("Select at least two parties");
            return;
        }

        // proceed with the request
        int duration = spDuration.getSelectedItemPosition();
        duration = (duration != -1) ? MeetingModels.ExpiryOption.values()[duration].value : 0;

        // build participant numbers list
        ArrayList<String> participants = new ArrayList<>();
        for (MeetingModels.Participant p : breakout.participants) {
            participants.add(p.id);
        }

        String confId = breakout.info.mainConfId;
        // The buffer receives the new breakout id from the create call.
        StringBuffer sb = new StringBuffer();
        MOCA_STATUS_CODE result = Moca.instance().breakoutCreate(confId, sb, value, duration, participants);

        if(result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            // success, update the call object
            breakout.info = new MeetingModels.ParticipantInfo(confId, sb.toString(), value, MainActivity.loginUser.mobileNo, duration);
            breakout.conferenceId = breakout.info.breakoutId;
            // The duration is set again after building the info object.
            breakout.info.duration = duration;

            breakout.callStatus = MeetingModels.CallStatus.Connecting;

            // mark the call reference
            MeetingModels.MeetingState room = ChatManager.getInstance().findCall(confId, null);
            if(room != null) {
                // Each participant is marked as waiting under the new breakout id.
                room.sessions.add(breakout);

                // mark each participant as waiting in the breakout
                for (String p : participants) {
                    room.setParticipantStatus(breakout.info.breakoutId, p, "waiting");
                }
            }
        } else {
            ToastUtils.showToast("Unable to create breakout. Try again later.");
        }

        // The screen closes whether or not creation succeeded.
        MainActivity.instance.onBackPressed();
    }

    public void updateState(MeetingModels.CallStatus state) {
        // An ended call closes the screen without recording the state.
        if(state == MeetingModels.CallStatus.End) {
            MainActivity.instance.handleBack();
            return;
        }

        breakout.callStatus = state;

        if(TextUtils.isEmpty(breakoutId)) {
            tvState.setVisibility(View.GONE);
            return;
        }

        // update the state text
        tvState.setVisibility(View.VISIBLE);
        // The None state is shown as Initiated; other states show their enum name.
        tvState.setText(breakout.callStatus == MeetingModels.CallStatus.None?"Initiated":breakout.callStatus.name());
    }

    /* ================= INNER CLASSES & INTERFACES ================= */
    public class ParticipantAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View contactView = StringUtils.inflateView(parent, R.layout.participant_item, parent, false);
            return new ParticipantViewHolder(contactView);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            ParticipantViewHolder phone = (ParticipantViewHolder) holder;
            MeetingModels.Participant cll = participants.get(position);

            phone.nameView.setText(cll.name);

            // A missing name shows a generic icon instead of initials.
            if(TextUtils.isEmpty(cll.name)) {
                phone.avatarView.setBackgroundResource(R.drawable.contact_icon);
                phone.avatarView.setText("");
            } else {
                phone.avatarView.setBackgroundResource(R.drawable.curved_rectangle_contact);
                phone.avatarView.setText(MeetingModels.initials(cll.name));
            }

            phone.moreView.setVisibility(View.VISIBLE);
            phone.moreView.setBackgroundResource(R.drawable.ic_more_vertical);
            phone.moreView.setOnClickListener(new ParticipantMenuListener(this, phone, cll));
        }

        @Override
        public int getItemCount() {
            return participants.size();
        }

        public final ArrayList<MeetingModels.Participant> participants = new ArrayList<>();

        public class ParticipantViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public TextView avatarView;
            public TextView moreView;

            public ParticipantViewHolder(View itemView) {
                super(itemView);

                nameView = (TextView) itemView.findViewById(R.id.piTvDisplayName);
                avatarView = (TextView) itemView.findViewById(R.id.piTvChar);
                moreView = (TextView) itemView.findViewById(R.id.piTvMore);
            }
        }
    }

    /* ================= OTHER CODE NOT SURE WHERE TO PUT YET ================= */
    public String mainConfId = null;
    public String breakoutId = null;
    public MeetingModels.MeetingSession breakout = null;

    public boolean active;

    public RecyclerView rvParticipants;
    public ParticipantAdapter participantAdapter;
    public final ArrayList<MeetingModels.Participant> participants = new ArrayList<>();

    public TextView tvNoParticipants;
    public EditText etTitle;
    public Spinner spDuration;
    public RelativeLayout rlAddParticipant;
    public LinearLayout llStateHolder;
    public TextView tvCreate;
    public TextView tvCancel;
    public TextView tvState;
    public View vwState;
}
