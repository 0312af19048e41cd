/*
 * Drives the participant screen of a meeting: it lists the people in the current MeetingState,
 * shows per-person unread counts and media icons, and gives the host controls to mute everyone,
 * invite, and open breakout sessions and session chats. onCreateView finds the views and calls
 * refreshParticipants, which rebuilds the list through ParticipantAdapter.setItems and then sets
 * the footer buttons from host and session state. The field meeting must be set before the view is
 * created or resumed, because onCreateView, onResume, onClick and refreshParticipants read it
 * without a null check. The static instance is set in onAttach, which is how isCurrentMeeting and
 * moveParticipant reach the live fragment. Dialogs are kept in fields so that onPause can dismiss
 * each one.
 */
package app.meeting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.media.CancelClickListener;
import app.chat.media.ConfirmClickListener;
import app.chat.media.ConfirmDialog;
import app.chat.media.DialogDismissListener;
import app.chat.media.MeetingUtils;
import app.chat.media.Prefs;
import app.chat.media.ToastUtils;
import app.meeting.MeetingModels.MeetingSession;
import app.meeting.MeetingModels.ChatGroup;
import app.meeting.MeetingModels.ChatMessage;
import app.meeting.MeetingModels.MeetingState;
import app.meeting.MeetingModels.MessageTarget;
import app.meeting.MeetingModels.Participant;
import app.meeting.MeetingModels.ScheduledMeeting;
import app.meeting.MeetingModels.Screen;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ParticipantFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * Milliseconds in 24 hours (24 × 60 × 60 × 1000), used to space out reappearances of the
     * update banner.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Working copy of meeting.participants, rebuilt on each refreshParticipants call and then
     * filtered and ordered by the adapter.
     */
    public final ArrayList<Participant> participants = new ArrayList<>();
    public final ArrayList<String> selectedNames = new ArrayList<>();

    public TextView chatsView;
    public TextView chatsOwnerView;
    public TextView inviteView;
    public TextView muteAllView;
    public TextView noPartyView;
    public TextView infoView;
    public TextView leaveView;
    public RelativeLayout footerLayout;

    public RecyclerView participantList;
    public MeetingState meeting;
    public ParticipantAdapter adapter;
    public ConfirmDialog mutedDialog;
    /**
     * Meeting record from ChatManager, looked up lazily by isHost when still null; options-menu
     * entries for adding people and for meeting info only appear once it is set.
     */
    public ScheduledMeeting currentSession = null;
    public AlertDialog privateAudioDialog;
    public AlertDialog sessionDialog;
    public AlertDialog phoneDialog;
    public RelativeLayout updateAvailLayout;
    public TextView updateAvailText;
    public ImageView updateAvailIcon;
    public ImageView closeUpdateIcon;
    /**
     * Set by refreshParticipants to choose what the second chat button opens: true opens the
     * to-owner chat, false opens the breakout session picker.
     */
    public boolean isOwnerChat;
    /**
     * Last fragment to be attached; static helpers use it to reach the on-screen list.
     */
    public static ParticipantFragment instance = null;

    public ParticipantFragment()
    {
        screenType = Screen.Participant;
    }

    /**
     * Returns true only when the attached fragment is selected and either no id is given or the id
     * equals the shown meeting's id; for example, an empty id with a selected fragment returns
     * true whatever meeting is shown.
     */
    public static boolean isCurrentMeeting(String meetingID)
    {
        if (instance != null && instance.isSelected()) {
            if (TextUtils.isEmpty(meetingID))
                return true;

            if (instance.meeting != null && instance.meeting.meetingId.equals(meetingID))
                return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Each found view is kept in a field, because refreshParticipants and the dialogs change
        // their visibility and listeners later.
        View view = inflater.inflate(R.layout.fragment_participant, container, false);

        participantList = view.findViewById(R.id.fpRvParticipant);
        chatsView = view.findViewById(R.id.fpTvChats);
        chatsOwnerView = view.findViewById(R.id.fpTvChatsOwner);
        inviteView = view.findViewById(R.id.fpTvInvite);
        muteAllView = view.findViewById(R.id.fpTvMuteAll);
        noPartyView = view.findViewById(R.id.fpTvNoParty);
        leaveView = view.findViewById(R.id.fpTvLeave);
        infoView = view.findViewById(R.id.fpTvInfo);
        footerLayout = view.findViewById(R.id.fpRlFooter);
        updateAvailLayout = view.findViewById(R.id.fpRlUpdateAvailHolder);
        updateAvailText = view.findViewById(R.id.fpTvUpdateAvail);
        updateAvailIcon = view.findViewById(R.id.fpIvUpdateAvail);
        closeUpdateIcon = view.findViewById(R.id.fpIvCloseUpdateAvail);

        // Only the icon is tinted here; the banner's text color and background are set in
        // updateKappUpdateBanner when the banner is shown.
        updateAvailIcon.setColorFilter(MainActivity.getSplashColor());

        chatsView.setOnClickListener(this);
        inviteView.setOnClickListener(this);
        muteAllView.setOnClickListener(this);
        leaveView.setOnClickListener(this);
        infoView.setOnClickListener(this);

        // The list must have a layout manager before refreshParticipants attaches the adapter, or
        // RecyclerView draws no rows.
        participantList.setLayoutManager(new LinearLayoutManager(MainActivity.instance));
        participantList.setItemAnimator(new DefaultItemAnimator());
        participantList.addItemDecoration(new DividerItemDecoration(participantList.getContext(), DividerItemDecoration.VERTICAL));
        refreshParticipants();

        updateKappUpdateBanner();

        return view;
    }

    /**
     * Shows the update banner only when an update is flagged and the user's update level is
     * "warning" or "notify", and enough time has passed since the banner was last closed: two days
     * for "notify", one day for "warning".
     */
    public void updateKappUpdateBanner()
    {
        boolean showUpdate = false;

        boolean updatePending = Prefs.currentInstance.getBoolean("KAPPUPDATE", false);
        String updateLevel = MainActivity.loginUser.updateLevel;
        if (updatePending && ("warning".equals(updateLevel) || "notify".equals(updateLevel))) {
            long currTime = System.currentTimeMillis();
            // With no stored close time the default is 30 days back, so the first check always
            // passes; for example, a banner closed at time T with level "notify" stays hidden
            // until after T plus 172,800,000 ms.
            long lastAt = Prefs.currentInstance.getLong("KAPPUPDATEAT", currTime - (30 * ONE_DAY));

            if ("notify".equals(updateLevel)) {
                if (currTime > lastAt + (2 * ONE_DAY))
                    showUpdate = true;
            } else {
                if (currTime > lastAt + ONE_DAY)
                    showUpdate = true;
            }
        }

        updateAvailLayout.setVisibility(showUpdate ? View.VISIBLE : View.GONE);
        if (showUpdate) {
            updateAvailText.setTextColor(Color.BLACK);
            if ("warning".equals(updateLevel)) {
                // Warning messages are shown in upper case and bold; notify messages keep their
                // text as given.
                updateAvailText.setText(MainActivity.loginUser.updateMessage.toUpperCase());
                updateAvailText.setTypeface(null, Typeface.BOLD);
            } else
                updateAvailText.setText(MainActivity.loginUser.updateMessage);
            updateAvailLayout.setBackgroundColor(MainActivity.instance.getResources().getColor(R.color.colorNotifyBg));
            updateAvailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MeetingUtils.openAppStore(MainActivity.instance);
                }
            });
            closeUpdateIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing stores the current time and clears the pending flag, then rerenders,
                    // so the banner hides at once and stays hidden while the flag is false.
                    Prefs.currentInstance.putLong2("KAPPUPDATEAT", System.currentTimeMillis());
                    Prefs.currentInstance.putBoolean("KAPPUPDATE", false);
                    updateKappUpdateBanner();
                }
            });
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        boolean canBreakout = false;

        // Sessions
        MenuItem sessionsItem = menu.findItem(R.id.action_sessions);
        // Sessions and About are always shown; the other items depend on ownership, call state and
        // whether currentSession is known.
        sessionsItem.setTitle("Sessions").setVisible(true);

        int sessCount = meeting.sessions.size();
        MenuItem breakoutItem = menu.findItem(R.id.action_breakout_sessions);
        // With three sessions the title reads "Breakout sessions(3)"; with none the count is left
        // off.
        String breakoutTitle = (sessCount != 0)? "Breakout sessions(" + sessCount + ")":"Breakout sessions";
        breakoutItem.setTitle(breakoutTitle).setVisible(true);

        if (meeting != null) {
            if (meeting.isOwnerCall())
                canBreakout = true;
        }

        // Add the menu item if owner only
        if (canBreakout)
            menu.findItem(R.id.action_breakout).setTitle("Breakout").setVisible(true);

        // Invite
        if (MainActivity.callActive) {
            // Adding people needs the meeting record, so these items stay hidden until
            // currentSession is found; the phone item also needs phoneEnabled on that record.
            menu.findItem(R.id.action_add_party).setTitle("Add participants").setVisible(currentSession != null);
            menu.findItem(R.id.action_add_phone).setTitle("Add phone number").setVisible(currentSession != null && currentSession.phoneEnabled);
        }

        // Meeting Info
        if (meeting != null && meeting.isConnected())
            menu.findItem(R.id.action_meeting_info).setTitle("Meeting Info").setVisible(currentSession != null);

        menu.findItem(R.id.action_share).setTitle("About").setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Screen settingsScreen = Screen.SettingsItem;

        // Every action except About needs a connected call; otherwise a toast is shown and false
        // is returned without running the action.
        if (!meeting.isCallConnected() && item.getItemId() != R.id.action_share) {
            ToastUtils.showToast("Meeting is not connected");
            return false;
        }

        // One map is reused as navigation arguments; each branch that uses it clears it first.
        HashMap<String, String> map = new HashMap<>();

        switch (item.getItemId()) {
            case R.id.action_breakout:
                // The boolean selects the breakout screen's mode: true for the owner's Breakout
                // item, false for the session list.
                MainActivity.instance.openBreakout(true, meeting.topic);

                break;

            case R.id.action_breakout_sessions:
                MainActivity.instance.openBreakout(false, meeting.topic);

                break;

            case R.id.action_add_phone:
                showAddPhoneDialog();

                break;

            case R.id.action_add_party:
                openExternalParticipantList(0);

                break;

            case R.id.action_meeting_info:
                map.clear();
                map.put("SETTING_TYPE", "meetingInfo");
                map.put("SETTING_TITLE", "Meeting Info");
                map.put("SETTING_LEFT", "Cancel");
                map.put("SETTING_RIGHT", "");
                // currentSession is not null here, because this item is only made visible when
                // currentSession is set.
                map.put("MEETING_INFO", currentSession.meetingId);

                MainActivity.instance.navigateTo(settingsScreen, map);
                break;

            case R.id.action_sessions:
                ChatManager chatManager = ChatManager.getInstance();
                // This local shadows the field; the lookup passes the field's topic for both
                // arguments and only shows the session menu when a call is found.
                MeetingState meeting = chatManager.findCall(this.meeting.topic, this.meeting.topic);
                if (meeting != null)
                    MeetingUtils.showSessionMenu(true, "participant", meeting);

                break;

            case R.id.action_share:
                map.clear();
                map.put("SETTING_LEFT", "left");
                map.put("SETTING_TYPE", "about");
                map.put("SETTING_TITLE", "About " + MainActivity.appName);

                MainActivity.instance.navigateTo(settingsScreen, map);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Records a participant move locally after the SDK accepted it: the host-side session is
     * marked with the move target, the meeting stores the participant's status under the breakout
     * id, and the given fragment rebuilds its list; nothing happens when the meeting id matches no
     * call.
     */
    public static void moveParticipant(ParticipantFragment instance, String meetingID, MeetingSession session, String participant, String action)
    {
        ChatManager chatManager = ChatManager.getInstance();
        MeetingState meeting = chatManager.findCall(meetingID, null);

        if (meeting != null) {
            // Any action other than "moveTo" clears the move target instead of setting it, but is
            // still stored as the status.
            boolean moveTo = action.equals("moveTo");

            MeetingSession hostSession = meeting.findSession(session.info.breakoutId);
            if (hostSession != null)
                hostSession.setMoveTarget(participant, moveTo);
            meeting.setParticipantStatus(session.info.breakoutId, participant, action);
            instance.refreshParticipants();
        }
    }

    /**
     * Opens the participant picker for the current meeting record; currentSession must be
     * non-null, and the type is passed on as a string.
     */
    public void openExternalParticipantList(final int type)
    {
        HashMap map = new HashMap();

        map.put("MEETING_ID", this.currentSession.meetingId);
        map.put("MEETING_TYPE", "" + type);

        MainActivity.instance.navigateTo(Screen.ParticipantList, map);
    }

    private void showAddPhoneDialog()
    {
        // Only one phone dialog is kept; an open one is closed before a new one is built so the
        // field never points at a hidden dialog that is still showing.
        if (phoneDialog != null && phoneDialog.isShowing())
            phoneDialog.dismiss();

        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
        LayoutInflater inflater = MainActivity.instance.getLayoutInflater();
        View convertView = inflater.inflate(R.layout.alert_dialog_edit, null);
        TextView titleView = convertView.findViewById(R.id.adeTvTitle);
        EditText editText = convertView.findViewById(R.id.adeEtEditText);

        // Phone input type brings up the dial-pad keyboard; the hint asks for several numbers
        // separated by commas.
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        titleView.setText("External Participants");
        editText.setHint("Enter phone number with comma");

        builder.setView(convertView);

        // -- OK Button
        builder.setPositiveButton("OK", new AddParticipantsConfirm(this, editText, 1));

        // -- Cancel Button
        builder.setNegativeButton("CANCEL", new DismissListener(this));

        phoneDialog = builder.create();
        phoneDialog.show();
    }

    @Override
    public void onClick(View view)
    {
        // All footer buttons need a connected call; when it is not connected a toast is shown and
        // the tap does nothing else.
        if (!meeting.isCallConnected()) {
            ToastUtils.showToast("Meeting is not connected");
            return;
        }

        switch (view.getId()) {
            case R.id.fpTvChats:
                // A host with an active session first chooses between main and joined session
                // chats; everyone else goes straight to the "Everyone" chat.
                if (meeting.isOwnerCall() && meeting.hasActiveSession())
                    showSessionsDialog(true, meeting, null, true);
                else
                    MainActivity.instance.moveToChat(MessageTarget.Msg, meeting.meetingId, "Everyone", false);
                break;

            case R.id.fpTvChatsOwner:
                // isOwnerChat reflects the icon set by the last refreshParticipants: the to-owner
                // icon opens the owner chat, the breakout icon opens the active-session picker.
                if (isOwnerChat)
                    MainActivity.instance.moveToChat(MessageTarget.ToOwner, meeting.meetingId, "Everyone", false);
                else
                    showSessionsDialog(true, meeting, null, false);

                break;

            case R.id.fpTvInvite:
                openExternalParticipantList(0);
                break;

            case R.id.fpTvMuteAll:
                setMuteAll(true);
                break;

            case R.id.fpTvLeave:
                // Leaving goes through the SDK; only a non-OK status gives feedback here.
                MOCA_STATUS_CODE statusCode = Moca.instance().conferenceLeave(meeting.meetingId);
                if (statusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    ToastUtils.showToast("Unable to process, try again later");
                break;

            case R.id.fpTvInfo:
                HashMap<String, String> map = new HashMap<>();
                map.put("SETTING_TYPE", "meetingInfo");
                map.put("SETTING_TITLE", "Meeting Info");
                map.put("SETTING_LEFT", "Cancel");
                map.put("SETTING_RIGHT", "");
                // Prefers the meeting record's id and falls back to the live meeting's id when no
                // record was found.
                map.put("MEETING_INFO", currentSession != null ? currentSession.meetingId : meeting.meetingId);

                MainActivity.instance.navigateTo(Screen.SettingsItem, map);
                break;
        }
    }

    @Override
    public void onAttach(Context context)
    {
        // Set before the superclass call so static helpers can reach this fragment from attachment
        // on.
        instance = this;
        super.onAttach(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Every dialog and menu this screen can open is closed on pause, so none stays over
        // another screen after the user leaves.
        setMuteAll(false);
        showSessionsDialog(false, null, null, false);
        MeetingUtils.showSessionMenu(false, null, null);
        showPrivateAudioDialog(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Leave the screen if the meeting is no longer valid
        ChatManager chatManager = ChatManager.getInstance();
        // Leaves the screen when ChatManager no longer knows the call, for example after it ended
        // while the fragment was paused.
        MeetingState test = chatManager.findCall(meeting.meetingId, meeting.meetingId);
        if (test == null) {
            MainActivity.instance.onBackPressed();
        }
    }

    /**
     * Rebuilds the list from meeting.participants, stores each other person's unread count, hands
     * the list to the adapter for filtering and ordering, and then updates the empty view, action
     * bar title, session chat button and host-only buttons.
     */
    public void refreshParticipants()
    {
        participants.clear();

        for (Participant participant : meeting.participants) {
            // Check for unread messages
            if (!participant.id.equals(MainActivity.loginUser.mobileNo)) {
                countUnread(participant.id, false);
                // Stored on the participant so onBindViewHolder can show the badge; the user's own
                // row is skipped here and later set to -1 by the adapter.
                participant.unreadCount = countUnread(participant.id, true);
            }

            participants.add(participant);
        }

        if (adapter == null)
            adapter = new ParticipantAdapter();

        adapter.setItems(participants);
        adapter.notifyDataSetChanged();

        // The count comes from the adapter's filtered list, so people the adapter leaves out are
        // not counted; for example, three kept rows give the title "Participant(3)".
        int count = adapter.participantItems.size();
        if (count == 0) {
            noPartyView.setVisibility(View.VISIBLE);
            participantList.setVisibility(View.GONE);
            footerLayout.setVisibility(View.GONE);
        } else {
            noPartyView.setVisibility(View.GONE);
            participantList.setVisibility(View.VISIBLE);
            footerLayout.setVisibility(View.VISIBLE);
        }

        // Title
        if (meeting != null) {
            String title;
            // The scheduled meeting's title wins over the call's display name; the host session
            // name, when present, is appended after " - ".
            ScheduledMeeting contact = ChatManager.getInstance().findMeeting(meeting.meetingId);
            if (contact != null)
                title = contact.title;
            else
                title = meeting.displayName;

            String sessionTitle = meeting.getHostSessionName();
            if (TextUtils.isEmpty(sessionTitle))
                MainActivity.instance.setActionBarTexts("Close", String.format("Participant(%s)", "" + count), title, null);
            else
                MainActivity.instance.setActionBarTexts("Close", String.format("Participant(%s)", "" + count), title + " - " + sessionTitle, null);
        }

        participantList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Show the to-owner chat icon when an owner session is open, or the breakout icon when sessions are active
        if (!TextUtils.isEmpty(meeting.ownerId)) {
            MeetingSession session = meeting.findSession(meeting.ownerId);
            if (session != null && session.isActive()) {
                chatsOwnerView.setVisibility(View.VISIBLE);
                chatsOwnerView.setText("");
                chatsOwnerView.setBackgroundResource(R.drawable.toowner_chat);
                chatsOwnerView.setOnClickListener(this);
                isOwnerChat = true;
            } else {
                chatsOwnerView.setVisibility(View.GONE);
                chatsOwnerView.setOnClickListener(null);
            }
        } else {
            if (meeting.sessions.size() == 0 || meeting.hasActiveSession() == false) {
                chatsOwnerView.setVisibility(View.GONE);
                chatsOwnerView.setOnClickListener(null);
            } else {
                chatsOwnerView.setVisibility(View.VISIBLE);
                chatsOwnerView.setText("");
                chatsOwnerView.setBackgroundResource(R.drawable.breakout);
                chatsOwnerView.setOnClickListener(this);
                isOwnerChat = false;
            }
        }

        // Mute All and invite are shown to the host only
        int inviteVisibility = View.VISIBLE;
        // Invite follows Mute All: both are shown only when the user is the host of a non-personal
        // owner meeting, as decided by isHost with self set to false.
        if (isHost(MainActivity.loginUser.mobileNo, false)) {
            muteAllView.setVisibility(View.VISIBLE);
            muteAllView.setBackgroundResource(R.drawable.muteall);
        } else {
            muteAllView.setVisibility(View.GONE);
            inviteVisibility = View.GONE;
        }

        inviteView.setVisibility(inviteVisibility);
    }

    /**
     * With doIt false it only dismisses an open confirm dialog; with true it builds a new
     * ConfirmDialog and shows it by hand, filling its title, subtitle and checkbox views.
     */
    public final void setMuteAll(boolean doIt)
    {
        if (mutedDialog != null)
            mutedDialog.dismiss();

        if (doIt) {
            String pinMsg = "Current and new participants will be muted";
            String subTitle = "";
            String pinHint = "";

            mutedDialog = new ConfirmDialog(getActivity(), pinMsg, subTitle, pinHint,
                    new ConfirmDialog.DialogListener() {
                        @Override
                        public void onResult(boolean confirm) {
                            // On confirm the SDK mutes the whole conference; on success the button
                            // is made invisible, which keeps its space in the footer.
                            if (confirm) {
                                MOCA_STATUS_CODE statusCode = Moca.instance().conferenceMuteAll(meeting.meetingId);
                                if (statusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                    ToastUtils.showToast("Mute All");

                                    // Hide Mute All button
                                    muteAllView.setVisibility(View.INVISIBLE);
                                }
                            } else
                                mutedDialog.dismiss();
                        }
                    });

            // Build and show the confirm dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(mutedDialog.context);
            builder.setTitle(null);
            View view = ((LayoutInflater) mutedDialog.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.alert_dialog, null);
            mutedDialog.titleView = view.findViewById(R.id.adTvTitle);
            mutedDialog.subTitleView = view.findViewById(R.id.adTvSubTitle);
            mutedDialog.checkBox = view.findViewById(R.id.adCbSubTitle);

            // Subtitle and checkbox texts are empty here, so those views are hidden and only the
            // title line shows.
            if (!TextUtils.isEmpty(pinMsg)) {
                mutedDialog.titleView.setVisibility(View.VISIBLE);
                mutedDialog.titleView.setText(pinMsg);
            }

            if (!TextUtils.isEmpty(subTitle)) {
                mutedDialog.subTitleView.setVisibility(View.VISIBLE);
                mutedDialog.subTitleView.setText(subTitle);
            } else
                mutedDialog.subTitleView.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(pinHint)) {
                mutedDialog.checkBox.setVisibility(View.VISIBLE);
                mutedDialog.checkBox.setText(pinHint);
            } else
                mutedDialog.checkBox.setVisibility(View.GONE);

            builder.setView(view);
            builder.setNegativeButton("Cancel", new CancelClickListener(mutedDialog));
            builder.setPositiveButton("OK", new ConfirmClickListener(mutedDialog));

            // The built dialog is stored on the ConfirmDialog so its click and dismiss listeners,
            // which receive mutedDialog, can act on it.
            mutedDialog.dialog = builder.create();
            mutedDialog.dialog.setCanceledOnTouchOutside(true);
            mutedDialog.dialog.setOnDismissListener(new DialogDismissListener(mutedDialog));
            mutedDialog.dialog.show();
        }
    }

    /**
     * Passing false only closes a showing dialog; passing true builds and shows a new one,
     * replacing the field.
     */
    public final void showPrivateAudioDialog(boolean visible)
    {
        if (!visible) {
            if (privateAudioDialog != null && privateAudioDialog.isShowing())
                privateAudioDialog.dismiss();
            return;
        }

        // Create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
        builder.setTitle("Private audio");
        builder.setMessage("Please unmute before making private audio");

        // -- Cancel Button
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        privateAudioDialog.dismiss();
                    }
                });

        privateAudioDialog = builder.create();
        // Taps outside do not close it; the Cancel button is the way out.
        privateAudioDialog.setCanceledOnTouchOutside(false);
        privateAudioDialog.show();
    }

    /**
     * With host true, lists "Main" and then the user's joined host sessions and opens the chosen
     * chat; with host false, lists active sessions and either moves the given participant there or
     * opens that session's breakout chat. The list is always built from this.meeting; the meeting
     * argument only decides, when null, that the dialog is closed instead.
     */
    public void showSessionsDialog(boolean show, final MeetingState meeting, final Participant participant, final boolean host)
    {
        if (!show || meeting == null) {
            if (sessionDialog != null && sessionDialog.isShowing())
                sessionDialog.dismiss();
            return;
        }

        // Create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
        ArrayList<String> displays = new ArrayList<>();
        final List<MeetingSession> sessions = new ArrayList<>();

        if (host) {
            builder.setTitle("Joined sessions");
            sessions.addAll(this.meeting.getHostSessions());

            // For main
            displays.add("Main[" + this.meeting.meetingId + "]");
            for (MeetingSession session : sessions)
                displays.add(session.info.title);
        } else {
            builder.setTitle("Breakout sessions");
            sessions.addAll(this.meeting.getActiveSessions());
            for (MeetingSession session : sessions)
                displays.add(session.info.title);
        }

        // -- Session list
        builder.setItems(displays.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (host) {
                    // Host lists hold "Main" at index 0, so session indexes are shifted by one;
                    // with two sessions, tapping index 2 picks sessions.get(1).
                    if (which == 0) {
                        // Main
                        MainActivity.instance.moveToChat(MessageTarget.ToMainConf, ParticipantFragment.this.meeting.meetingId, "Everyone", false);
                    } else {
                        // Breakout
                        MeetingSession session = sessions.get(which - 1);
                        MainActivity.instance.moveBreakoutToChat(MessageTarget.Msg, ParticipantFragment.this.meeting.meetingId, session, false);
                    }
                } else {
                    // Select for move participant
                    MeetingSession session = sessions.get(which);
                    if (participant != null) {
                        ArrayList<String> moveList = new ArrayList<>();
                        moveList.add(participant.id);

                        Moca moca = Moca.instance();
                        // Local state is changed only after the SDK accepts the move, through
                        // moveParticipant with the "moveTo" action.
                        MOCA_STATUS_CODE statusCode = moca.breakoutMoveTo(session.info.mainConfId, session.info.breakoutId, moveList);
                        if (statusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                            moveParticipant(ParticipantFragment.this, ParticipantFragment.this.meeting.meetingId, session, participant.id, "moveTo");
                    } else
                        MainActivity.instance.moveBreakoutToChat(MessageTarget.ToBreakout, ParticipantFragment.this.meeting.meetingId, session, false);
                }
            }
        });

        // -- Cancel Button
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sessionDialog.dismiss();
            }
        });

        sessionDialog = builder.create();
        sessionDialog.setCanceledOnTouchOutside(false);
        sessionDialog.show();
    }

    /**
     * Counts visible incoming messages from the given sender in the meeting's conversation; with
     * pending set, only those for which isPendingSend holds. For example, three such messages with
     * one pending give 3 without the flag and 1 with it; a null meeting or missing conversation
     * gives 0.
     */
    public final int countUnread(String id, boolean pending)
    {
        int count = 0;

        if (meeting == null)
            return count;

        String chatId = ChatManager.getInstance().resolveConversationId(null, meeting.meetingId);

        ChatGroup chat = ChatManager.getInstance().findConversation(chatId);
        if (chat != null) {
            for (int i = 0; i < chat.messages.size(); i++) {
                ChatMessage chatMessage = chat.messages.get(i);
                // Only visible incoming messages from this sender count; with pending set, only
                // those still unread are counted.
                if (!chatMessage.hidden && !chatMessage.outgoing && chatMessage.senderId.equals(id))
                    if (pending && !chatMessage.isPendingSend())
                        continue;
                    else
                        count++;
            }
        }

        return count;
    }

    /**
     * True when the id matches the trimmed host of the meeting record, case-insensitively, the
     * call is an owner meeting and the record is not a personal meeting; with self true, the
     * user's own number also qualifies.
     */
    public final boolean isHost(String id, boolean self)
    {
        // Fills currentSession on first use, so other code that needs the meeting record may
        // depend on this call having run.
        if (currentSession == null)
            currentSession = ChatManager.getInstance().findMeeting(meeting.meetingId);

        return (currentSession != null && id.equalsIgnoreCase(currentSession.host.trim()) && meeting.ownerMeeting && !MainActivity.isPersonalMeeting(currentSession.meetingId))
                || (id.equalsIgnoreCase(MainActivity.loginUser.mobileNo) && self);
    }

    /**
     * Binds filtered participants to rows; as an inner class it reads the fragment's meeting and
     * calls isHost directly.
     */
    public class ParticipantAdapter extends RecyclerView.Adapter<ParticipantAdapter.ParticipantViewHolder>
    {
        public final ParticipantFragment fragment = ParticipantFragment.this;
        public ArrayList<Participant> participantItems = new ArrayList<>();

        /**
         * Keeps a participant only if it is the meeting host, the user, or has at least one media
         * type, and sets its label with "(Host)" or "(You)" where that applies. The user's row is
         * moved to the top.
         */
        void setItems(ArrayList<Participant> items)
        {
            this.participantItems.clear();

            boolean owner = meeting.isOwnerCall();
            for (Participant participant : items) {
                boolean add = false;

                // The meeting record is looked up again for each participant; a host match takes
                // precedence over the "You" label when the user is the host.
                ScheduledMeeting contact = ChatManager.getInstance().findMeeting(ParticipantFragment.this.meeting.meetingId);
                if (contact != null && participant.id.equalsIgnoreCase(contact.host.trim()) && meeting.ownerMeeting && !MainActivity.isPersonalMeeting(contact.meetingId)) {
                    participant.label = participant.id + " (" + "Host" + ")";
                    add = true;
                } else if (participant.id.equalsIgnoreCase(MainActivity.loginUser.mobileNo)) {
                    participant.label = participant.id + " (" + "You" + ")";
                    add = true;
                } else if (participant.mediaTypes.size() > 0) {
                    participant.label = participant.id;
                    add = true;
                }

                if (add) {
                    owner = !TextUtils.isEmpty(meeting.ownerId);
                    boolean closed = !owner && !TextUtils.isEmpty(participant.status);
                }

                if (add) {
                    if (participant.id.equalsIgnoreCase(MainActivity.loginUser.mobileNo)) {
                        boolean video = meeting.isVideoCall();
                        // The user's own media tag follows whether the call is a video call, since
                        // the user's own entry carries the local state.
                        participant.updateMediaTag(video, "video");
                        this.participantItems.add(0, participant);
                        // -1 keeps the unread badge off for the user's row, since the badge only
                        // shows for counts above zero.
                        participant.unreadCount = -1;
                    } else
                        this.participantItems.add(participant);
                }
            }
        }

        @NonNull
        @Override
        public ParticipantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.participant_item, parent, false);
            return new ParticipantViewHolder(inflatedView);
        }

        @Override
        public void onBindViewHolder(@NonNull ParticipantViewHolder holder, final int position)
        {
            final Participant participant = this.participantItems.get(position);

            // A non-empty status, such as one set after a breakout move, turns the row light gray.
            if (TextUtils.isEmpty(participant.status))
                holder.rootLayout.setBackgroundColor(Color.WHITE);
            else
                holder.rootLayout.setBackgroundColor(Color.LTGRAY);

            holder.displayNameView.setText(participant.label);
            if (TextUtils.isEmpty(participant.name)) {
                holder.avatarCharView.setBackgroundResource(R.drawable.contact_icon);
                holder.avatarCharView.setText("");
            } else {
                holder.avatarCharView.setBackgroundResource(R.drawable.curved_rectangle_contact);
                holder.avatarCharView.setText(MeetingModels.initials(participant.name));
            }

            holder.audioIconView.setVisibility(View.VISIBLE);
            if (participant.remoteMuted)
                holder.audioIconView.setImageResource(R.drawable.remote_mute);
            else {
                // The tint is applied only in this branch, to the mute and unmute icons; the
                // remote-mute icon is set without it.
                holder.audioIconView.setImageResource(participant.unmuted ? R.drawable.unmute : R.drawable.mute);
                holder.audioIconView.setColorFilter(MainActivity.instance.getResources().getColor(R.color.colorSplash), PorterDuff.Mode.SRC_ATOP);
            }

            if (participant.mediaTypes.contains("video"))
                holder.videoIconView.setVisibility(View.VISIBLE);
            else
                holder.videoIconView.setVisibility(View.INVISIBLE);

            // The result is not used; the call fills currentSession if it is still null.
            isHost(MainActivity.loginUser.mobileNo, false);
            // The user's own row gets no options menu.
            if (!MainActivity.isSelf(participant.id)) {
                holder.moreButton.setVisibility(View.VISIBLE);
                holder.moreButton.setBackgroundResource(R.drawable.ic_more_vertical);
                // Each bind creates a new listener so the menu acts on this row's current
                // participant rather than one from a recycled view.
                holder.moreButton.setOnClickListener(new ParticipantMenuListener2(this, holder, participant));
            } else
                holder.moreButton.setVisibility(View.INVISIBLE);

            // The message area is hidden for the user's own row; for others the badge shows the
            // stored unread count when it is above zero.
            if (participant.id.equalsIgnoreCase(MainActivity.loginUser.mobileNo))
                holder.msgHolder.setVisibility(View.GONE);
            else {
                holder.msgHolder.setVisibility(View.VISIBLE);

                if (participant.unreadCount > 0) {
                    holder.unreadBadge.setVisibility(View.VISIBLE);
                    holder.unreadBadge.setText(new StringBuilder("").append(participant.unreadCount).toString());
                    holder.unreadBadge.setBackground(MainActivity.instance.getResources().getDrawable(R.drawable.circle_unread_bg));
                } else
                    holder.unreadBadge.setVisibility(View.INVISIBLE);
            }

            holder.msgHolder.setOnClickListener(new PrivateChatClickListener(this, participant));
            holder.msgHolder.setEnabled(true);
        }

        @Override
        public int getItemCount()
        {
            return this.participantItems.size();
        }

        /**
         * Holds the row views, found once when the row is created and reused on each bind.
         */
        public class ParticipantViewHolder extends RecyclerView.ViewHolder
        {
            public TextView displayNameView;
            public TextView avatarCharView;
            public TextView videoIconView;
            public ImageView audioIconView;
            public TextView moreButton;
            public TextView unreadBadge;
            public RelativeLayout msgHolder;
            public RelativeLayout rootLayout;

            public ParticipantViewHolder(View view)
            {
                super(view);

                this.displayNameView = view.findViewById(R.id.piTvDisplayName);
                this.avatarCharView = view.findViewById(R.id.piTvChar);
                this.videoIconView = view.findViewById(R.id.piTvVideo);
                this.audioIconView = view.findViewById(R.id.piIvAudio);
                this.moreButton = view.findViewById(R.id.piTvMore);
                this.unreadBadge = view.findViewById(R.id.piTvMsg);
                this.msgHolder = view.findViewById(R.id.piTvMsgHolder);
                this.rootLayout = view.findViewById(R.id.piRlRoot);
            }
        }
    }
}
