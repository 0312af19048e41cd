/*
 * Runs the screen for a single call or meeting, looked up again by callId each time the screen
 * starts. onStart asks ChatManager for the call and sends the user to the landing screen if there
 * is none or it carries no media. Otherwise it renders the call through refreshViews, whose
 * helpers all end in refreshState so that the buttons and the status line agree with the call's
 * stored flags. Button taps go through onClick to the media engine, and each toggle changes its
 * flag only when the engine answers OK. The video listener or the proximity wake lock is taken
 * once the call is connected, and onStop drops both.
 */
package app.meeting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.OnMocaVideoListener;
import com.pelvino.tritonsdk.PanZoomImageView;
import com.pelvino.tritonsdk.TritonUtil;

import java.util.ArrayList;

import app.chat.media.MeetingUtils;
import app.chat.media.SwipeGestureHandler;
import app.chat.media.ToastUtils;
import app.meeting.MeetingModels.CallStatus;
import app.meeting.MeetingModels.MeetingSession;
import app.meeting.MeetingModels.MeetingState;
import app.meeting.MeetingModels.Participant;
import app.meeting.MeetingModels.ScheduledMeeting;
import app.meeting.MeetingModels.Screen;

/**
 * The call screen (Screen.CallView): the call or meeting shown is the one whose topic or meeting id
 * is callId. It shows the call's state and participants, and offers mute, speaker, video, hold and
 * leave (a ringing call: answer and decline); MocaListener reaches it for the call's events while
 * it is showing (isCallActive).
 */
public class CallFragment extends BaseFragment implements View.OnClickListener, OnMocaVideoListener {

    /**
     * Set in onAttach and read by the static helpers; it can still point at this fragment after
     * the screen is left, so isCallActive also checks isSelected.
     */
    public static CallFragment instance = null;
    /** The topic (or meeting id) of the call shown; MainActivity sets it from navigateTo's argument. */
    public static String callId;

    /**
     * The call being shown, looked up again in onStart and switchToCall; nearly every method
     * returns early while it is null.
     */
    public MeetingState callSession;
    /** The user's own hold of the call. */
    public boolean holdState;

    /**
     * Banner for breakout moves, rejoin offers and ringing calls; showBreakoutMessage fills it and
     * sets its button.
     */
    public View joinBanner;
    public Button joinBannerButton;
    public TextView joinBannerText;
    public TextView titleText;
    public TextView statusText;
    public TextView participantCountText;
    public TextView qualityText;
    public TextView avatarText;
    public LinearLayout remoteVideo;
    public LinearLayout localVideo;
    public View videoFrame;
    public View controls;
    public ListView participantList;
    public ArrayAdapter<String> participantAdapter;
    public Button muteButton;
    public Button speakerButton;
    public Button videoButton;
    public Button holdButton;
    public Button leaveButton;
    /**
     * Kept so that a second Leave tap, onPause and leaveScreen can dismiss a dialog that is still
     * open.
     */
    public AlertDialog leaveDialog;
    /**
     * Created lazily by acquireSensor, and only on devices that support the proximity wake lock
     * level.
     */
    public PowerManager.WakeLock sensorLock;

    /**
     * Marks this fragment as the CallView screen for BaseFragment.
     */
    public CallFragment() {
        screenType = Screen.CallView;
    }

    /** Whether the call screen is showing the call with this topic or meeting id. */
    public static boolean isCallActive(String id) {
        // A call counts only while this screen is selected; both the topic and the meeting id are
        // matched against the same id.
        if (instance == null || !instance.isSelected() || instance.callSession == null || TextUtils.isEmpty(id))
            return false;
        return id.equals(instance.callSession.topic) || id.equals(instance.callSession.meetingId);
    }

    @Override
    public void onAttach(Activity activity) {
        // Set before super so the static helpers find this fragment as soon as it is attached.
        instance = this;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call, container, false);
        joinBanner = view.findViewById(R.id.cfLlJoinBanner);
        joinBannerText = view.findViewById(R.id.cfTvJoinBanner);
        joinBannerButton = view.findViewById(R.id.cfBtnJoinBanner);
        titleText = view.findViewById(R.id.cfTvTitle);
        statusText = view.findViewById(R.id.cfTvStatus);
        participantCountText = view.findViewById(R.id.cfTvParticipantCount);
        qualityText = view.findViewById(R.id.cfTvQuality);
        avatarText = view.findViewById(R.id.cfTvAvatar);
        remoteVideo = view.findViewById(R.id.cfLlRemoteVideo);
        localVideo = view.findViewById(R.id.cfLlLocalVideo);
        videoFrame = view.findViewById(R.id.cfFlVideo);
        controls = view.findViewById(R.id.cfLlControls);
        participantList = view.findViewById(R.id.cfLvParticipants);
        muteButton = view.findViewById(R.id.cfBtnMute);
        speakerButton = view.findViewById(R.id.cfBtnSpeaker);
        videoButton = view.findViewById(R.id.cfBtnVideo);
        holdButton = view.findViewById(R.id.cfBtnHold);
        leaveButton = view.findViewById(R.id.cfBtnLeave);

        // The list starts empty; updateParticipants fills it with display strings.
        participantAdapter = new ArrayAdapter<>(MainActivity.instance, android.R.layout.simple_list_item_1, new ArrayList<String>());
        participantList.setAdapter(participantAdapter);
        muteButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);
        holdButton.setOnClickListener(this);
        leaveButton.setOnClickListener(this);
        // Touches on the video area go to TouchForwarder, which is handed this fragment.
        videoFrame.setOnTouchListener(new TouchForwarder(this));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // callId is passed as both topic and meeting id, so either kind of identifier finds the
        // call.
        callSession = ChatManager.getInstance().findCall(callId, callId);
        if (callSession == null || !callSession.isMediaCall()) {
            // leaveScreen posts the navigation, so returning right after it lets onStart finish
            // first.
            leaveScreen();
            return;
        }
        // The screen's hold flag starts from the call's stored local hold, so a hold made before
        // the screen opened still shows.
        holdState = callSession.localHold;
        joinBanner.setVisibility(View.GONE);
        // "general" only rebuilds the status text; passing the live connection state lets a call
        // that is already connected get its video listener or sensor straight away.
        updateCallState("general", callSession.isConnected());
        refreshViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes an open leave dialog so it is not left behind the paused screen.
        if (leaveDialog != null && leaveDialog.isShowing())
            leaveDialog.dismiss();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The proximity lock must not outlast the visible screen, or the display could keep
        // turning off near the ear.
        releaseSensor();
        if (callSession != null && callSession.isVideoCall())
            Moca.instance().setVideoListener(callSession.meetingId, null);
    }

    @Override
    public void onClick(View view) {
        // Leave is handled before the connection check so that a ringing or still-connecting call
        // can always be declined or left.
        if (callSession == null)
            return;
        int id = view.getId();
        if (id == R.id.cfBtnLeave) {
            if (callSession.callStatus == CallStatus.Incoming)
                hangUp("reject");
            else
                showLeaveDialog();
            return;
        }
        if (!callSession.isConnected()) {
            ToastUtils.showToast("Meeting is not connected");
            return;
        }
        if (id == R.id.cfBtnMute)
            toggleMute();
        else if (id == R.id.cfBtnSpeaker) {
            // The stored flag changes only if the engine accepts the change; refreshState then
            // draws the button from that flag either way.
            boolean speaker = !callSession.speakerOn;
            if (Moca.instance().setSpeakerphoneOn(speaker) == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                callSession.speakerOn = speaker;
            refreshState();
        } else if (id == R.id.cfBtnHold)
            toggleHold();
        else if (id == R.id.cfBtnVideo) {
            if (isSendingVideo())
                stopVideo();
            else
                requestVideo("sendrecv");
        }
    }

    // region Call actions

    public void toggleMute() {
        // Group calls use the conference mute calls and one-to-one calls use the call mute calls;
        // both take the meeting id.
        boolean mute = !callSession.selfMuted;
        String id = callSession.meetingId;
        MOCA_STATUS_CODE res;
        if (callSession.isGroup)
            res = mute ? Moca.instance().conferenceSelfMute(id) : Moca.instance().conferenceSelfUnmute(id);
        else
            res = mute ? Moca.instance().callMute(id) : Moca.instance().callUnmute(id);
        if (res == MOCA_STATUS_CODE.MOCA_STATUS_OK)
            callSession.selfMuted = mute;
        else
            ToastUtils.showToast("Unable to process, try again later");
        // Runs on failure too, so the button goes back to the unchanged stored state.
        updateMuteState();
    }

    /**
     * Toggles the screen's own holdState, not the call's flag directly; both are updated only when
     * the engine returns OK.
     */
    public void toggleHold() {
        boolean hold = !holdState;
        String id = callSession.meetingId;
        MOCA_STATUS_CODE res;
        if (callSession.isGroup)
            res = hold ? Moca.instance().conferenceHold(id) : Moca.instance().conferenceUnHold(id);
        else
            res = hold ? Moca.instance().callHold(id) : Moca.instance().callUnhold(id);
        if (res == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            callSession.localHold = hold;
            updateHold(hold);
        } else
            ToastUtils.showToast("Unable to process, try again later");
    }

    public boolean isSendingVideo() {
        // A video call sends video unless its mode is "recvonly", compared without case; for
        // example "sendrecv" counts as sending.
        return callSession.isVideoCall() && !"recvonly".equalsIgnoreCase(callSession.videoMode);
    }

    /**
     * Asks for video in this mode ("sendrecv" or "" sends and receives, "recvonly" only receives);
     * with "", a receive-only call that no one sends video to any more gives its video up instead.
     */
    public void requestVideo(String mode) {
        // Called from onClick and from outside, so the session is checked here again.
        if (callSession == null)
            return;
        if (!callSession.isGroup) {
            // A one-to-one call ignores mode and always asks the engine to add video.
            if (Moca.instance().callAddVideo(callSession.meetingId) != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                ToastUtils.showToast("Unable to process.");
        } else if (TextUtils.isEmpty(mode) && callSession.recvOnly && !hasRemoteVideo())
            CallNotifier.updateVideoState(callSession.meetingId, "", false);
        else
            CallNotifier.updateVideoState(callSession.meetingId, mode, true);
        // Redraws the video button from the session, which holds whatever mode the engine or
        // notifier has applied.
        refreshState();
    }

    /** Stops sending video and keeps receiving it. */
    public void stopVideo() {
        // One-to-one calls remove the video outright; group calls switch to "recvonly" so others'
        // video still arrives.
        if (!callSession.isGroup)
            Moca.instance().callRemoveVideo(callSession.meetingId);
        else
            CallNotifier.updateVideoState(callSession.meetingId, "recvonly", true);
        refreshState();
    }

    public boolean hasRemoteVideo() {
        // True when any participant other than the user lists video among their media types; the
        // user's own video is not counted.
        for (Participant p : callSession.participants)
            if (!MainActivity.isSelf(p.id) && p.mediaTypes.contains("video"))
                return true;
        return false;
    }

    /** Ends the call shown: "reject" declines a ringing call, anything else leaves or ends it. */
    public void hangUp(String action) {
        if (callSession == null)
            return;
        // A decline reaches the engine as a reject only while the call is still Incoming; at any
        // other point the same action leaves a group call or ends a one-to-one call.
        String id = callSession.meetingId;
        boolean reject = "reject".equals(action);
        MOCA_STATUS_CODE res;
        if (callSession.isGroup)
            res = reject && callSession.callStatus == CallStatus.Incoming ? Moca.instance().conferenceReject(id) : Moca.instance().conferenceLeave(id);
        else
            res = reject && callSession.callStatus == CallStatus.Incoming ? Moca.instance().callReject(id) : Moca.instance().callEnd(id);
        // On success the listener ends the call with the reason "reject" or "leave"; on failure
        // the call stays up and only a toast is shown.
        if (res == MOCA_STATUS_CODE.MOCA_STATUS_OK)
            MocaListener.instance.endCall(id, reject ? "reject" : "leave");
        else
            ToastUtils.showToast("Unable to process, try again later");
    }

    /** The result of leaving or ending the call: the call ends here once the server took it. */
    public void onCallEnded(String id, MOCA_STATUS_CODE status) {
        // An empty id falls back to the call being shown.
        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
            MocaListener.instance.endCall(TextUtils.isEmpty(id) ? callSession.meetingId : id, "leave");
        else
            ToastUtils.showToast("Unable to process, try again later");
    }

    /**
     * Leave asks first: in a breakout room, whether to leave the room; the meeting's owner may end
     * the meeting for everyone or only leave it; others leave it. A one-to-one call just ends.
     */
    public void showLeaveDialog() {
        // A one-to-one call skips the dialog and ends straight away through hangUp with "end".
        if (!callSession.isGroup) {
            hangUp("end");
            return;
        }
        // Prevents two leave dialogs from stacking when Leave is tapped twice.
        if (leaveDialog != null && leaveDialog.isShowing())
            leaveDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
        // The breakout check comes first, so an owner who is inside a breakout room is offered to
        // leave that room rather than to end the meeting.
        MeetingSession room = callSession.findSession(callSession.activeBreakoutId);
        if (room != null) {
            builder.setTitle("Leave breakout");
            builder.setMessage(String.format("Leave the breakout session %s?", room.info.title));
            builder.setPositiveButton("Leave", new LeaveClickListener(this, room));
        } else if (callSession.isOwnerCall()) {
            builder.setTitle("End meeting");
            builder.setMessage("End the meeting for all participants, or leave it?");
            builder.setPositiveButton("End for all", new ConferenceEndListener(this, callSession.meetingId));
            builder.setNeutralButton("Leave", new LeaveConferenceListener(this, callSession.meetingId));
        } else {
            builder.setTitle("Leave meeting");
            builder.setMessage("Leave the meeting?");
            builder.setPositiveButton("Leave", new LeaveConferenceListener(this, callSession.meetingId));
        }
        // Cancel is wired to DismissListener with this fragment.
        builder.setNegativeButton("Cancel", new DismissListener(this));
        leaveDialog = builder.create();
        leaveDialog.show();
    }

    /** A join of the call shown while it is showing: the screen shows it again as it is now. */
    public void switchToCall() {
        // Looked up again because the join may have produced a new session object for the same id.
        callSession = ChatManager.getInstance().findCall(callId, callId);
        updateCallView();
    }

    // endregion

    // region Views

    /** Leaves the screen when the call has ended; otherwise refreshes all of it. */
    public void updateCallView() {
        // The screen closes when the call has ended or was rejected, or when ChatManager no longer
        // finds it by topic and meeting id.
        if (callSession == null || callSession.callStatus == CallStatus.End || callSession.callStatus == CallStatus.Rejected
                || ChatManager.getInstance().findCall(callSession.topic, callSession.meetingId) == null) {
            // A group call also has its meeting ended through MeetingUtils before the screen
            // closes.
            if (callSession != null && callSession.isGroup)
                MeetingUtils.endMeeting(callSession.meetingId);
            leaveScreen();
            return;
        }
        refreshViews();
    }

    /** Goes to the landing screen, posted so that it runs after the screen's own start or refresh. */
    public final void leaveScreen() {
        // The wake lock and dialog are released at once; only the navigation is posted.
        releaseSensor();
        if (leaveDialog != null && leaveDialog.isShowing())
            leaveDialog.dismiss();
        MainActivity.instance.handler.post(new Runnable() {
            @Override
            public void run() {
                // Skips the navigation if another call screen has taken instance or this one is no
                // longer selected by the time the post runs.
                if (instance == CallFragment.this && isSelected())
                    MainActivity.instance.navigateTo(Screen.Landing, null);
            }
        });
    }

    public void refreshViews() {
        // titleText is null until onCreateView has run, so this guards calls that arrive before
        // the views exist.
        if (callSession == null || titleText == null)
            return;
        refreshHeader();
        updateParticipants();
        updateLayout();
        // Goes last because it sets the status line and then runs refreshState.
        updateReconnectState();
    }

    /** The meeting's name and, inside a breakout room, the room's title. */
    public void refreshHeader() {
        if (callSession == null || titleText == null)
            return;
        ScheduledMeeting meeting = ChatManager.getInstance().findMeeting(callSession.meetingId);
        // The title falls back from the scheduled meeting's title to the call's display name and
        // then to the meeting id.
        String title = meeting != null && !TextUtils.isEmpty(meeting.title) ? meeting.title : callSession.displayName;
        if (TextUtils.isEmpty(title))
            title = callSession.meetingId;
        String room = callSession.getHostSessionName();
        // Inside a room the header reads, for example, "Weekly sync - Room 2"; outside one it is
        // just "Weekly sync".
        titleText.setText(TextUtils.isEmpty(room) ? title : title + " - " + room);
        avatarText.setText(MeetingModels.initials(title));
        MainActivity.instance.setActionBarTexts(null, title, callSession.meetingId, null);
        updateParticipantCount();
    }

    /** The buttons show the call's mute, speaker, video and hold state; they work once connected. */
    public void refreshState() {
        if (callSession == null || muteButton == null)
            return;
        boolean connected = callSession.isConnected();
        // The four call buttons work only while connected; Leave stays enabled so a call can
        // always be ended.
        for (Button b : new Button[]{muteButton, speakerButton, videoButton, holdButton})
            b.setEnabled(connected);
        updateMuteState();
        speakerButton.setActivated(callSession.speakerOn);
        videoButton.setActivated(isSendingVideo());
        videoButton.setText(isSendingVideo() ? "Stop video" : "Video");
        // Draws the hold button from the screen's holdState, which can differ from the call's
        // localHold until the engine confirms a change.
        updateHold(holdState);
        // A ringing call is answered from the banner and declined with Leave.
        boolean incoming = callSession.callStatus == CallStatus.Incoming;
        leaveButton.setText(incoming ? "Decline" : "Leave");
        if (incoming)
            showBreakoutMessage("incoming", null);
        else if ("Accept".contentEquals(joinBannerButton.getText()))
            joinBanner.setVisibility(View.GONE);
        boolean video = callSession.isVideoCall();
        // Audio calls show the initials avatar, while video calls show both video containers
        // instead.
        avatarText.setVisibility(video ? View.GONE : View.VISIBLE);
        localVideo.setVisibility(video ? View.VISIBLE : View.GONE);
        remoteVideo.setVisibility(video ? View.VISIBLE : View.GONE);
    }

    /** Shows what just happened to the call; "general" only refreshes. Connected calls get their media. */
    public void updateCallState(String action, boolean connected) {
        if (callSession == null || statusText == null)
            return;
        String status;
        // Known actions map to fixed messages; any other action string is shown as it is.
        switch (action) {
            case "active": status = "Connected"; break;
            case "join": status = "Joined"; break;
            case "waiting": status = "Waiting in lobby"; break;
            case "appshare": status = "Screen sharing stopped"; break;
            case "general": status = describeStatus(); break;
            default: status = action;
        }
        statusText.setText(status);
        // Either the caller's flag or the session's own state is enough to start media for the
        // call.
        if (connected || callSession.isConnected()) {
            // Video calls register this fragment to receive the video views; audio calls take the
            // proximity lock instead.
            if (callSession.isVideoCall())
                Moca.instance().setVideoListener(callSession.meetingId, this);
            else
                acquireSensor();
        }
        refreshState();
        refreshHeader();
    }

    public String describeStatus() {
        // Waiting in the lobby is reported ahead of any call status.
        if (callSession.waitingForLobby)
            return "Waiting in lobby";
        switch (callSession.callStatus) {
            case Incoming: return "Incoming call";
            case Connecting: return "Connecting...";
            case Connected: return "Connected";
            // Any status not listed here, such as End or Rejected, reads as ended.
            default: return "Call ended";
        }
    }

    /** The participants as the call knows them: the user first, then the others. */
    public void updateParticipants() {
        if (callSession == null || participantAdapter == null)
            return;
        ArrayList<String> names = new ArrayList<>();
        for (Participant p : callSession.participants) {
            // The participant id is shown when there is no display name.
            String name = TextUtils.isEmpty(p.displayName) ? p.id : p.displayName;
            if (p.muted)
                name += " (muted)";
            if (MainActivity.isSelf(p.id))
                names.add(0, name + " (You)");
            else
                names.add(name);
        }
        participantAdapter.clear();
        participantAdapter.addAll(names);
        participantAdapter.notifyDataSetChanged();
        updateParticipantCount();
    }

    public void updateParticipantCount() {
        if (callSession == null || participantCountText == null)
            return;
        // The count covers every participant in the session, the user included.
        participantCountText.setText(String.format("Participants (%s)", callSession.participants.size()));
    }

    public void updateMuteState() {
        if (callSession == null || muteButton == null)
            return;
        muteButton.setActivated(callSession.selfMuted);
        muteButton.setText(callSession.selfMuted ? "Unmute" : "Mute");
    }

    /** The hold button shows the user's hold; the status tells whose hold stops the call. */
    public void updateHold(boolean localHold) {
        // Recorded before the view check so the state is kept even while the views do not exist
        // yet.
        holdState = localHold;
        if (callSession == null || holdButton == null)
            return;
        holdButton.setActivated(localHold);
        holdButton.setText(localHold ? "Resume" : "Hold");
        if (localHold)
            statusText.setText("On hold");
        else if (callSession.remoteHold)
            statusText.setText(String.format("%s has put you on hold", MeetingUtils.getDisplayName(callSession.conferenceId)));
        else if (statusText.getText().toString().toLowerCase().endsWith("on hold"))
            statusText.setText(describeStatus());
    }

    /** The video area takes the proportions of the layout the server sends. */
    public void updateLayout() {
        if (callSession == null || videoFrame == null)
            return;
        // Unparseable sizes become 0, and the method then returns without resizing.
        int width = TritonUtil.parseInt(callSession.layoutInfo.screenWidth, 0);
        int height = TritonUtil.parseInt(callSession.layoutInfo.screenHeight, 0);
        // The frame has width 0 before its first layout pass, so the resize waits for a later
        // call.
        if (width <= 0 || height <= 0 || videoFrame.getWidth() == 0)
            return;
        ViewGroup.LayoutParams params = videoFrame.getLayoutParams();
        // Keeps the server's aspect ratio with integer division; for example, a 1080 wide frame
        // with a 1280 by 720 layout gets a height of 1080 * 720 / 1280 = 607.
        params.height = videoFrame.getWidth() * height / width;
        videoFrame.setLayoutParams(params);
    }

    public void updateReconnectState() {
        if (callSession == null || statusText == null)
            return;
        // Reconnecting takes priority over a failed reconnect, which takes priority over
        // connecting; otherwise the plain status is shown.
        if (callSession.reconnecting)
            statusText.setText("Reconnecting...");
        else if (callSession.reconnectFailed)
            statusText.setText("Unable to reconnect");
        else if (callSession.connecting)
            statusText.setText("Connecting...");
        else
            statusText.setText(describeStatus());
        // The quality line is hidden while the media is being re-established or has failed to come
        // back.
        if (callSession.reconnecting || callSession.reconnectFailed)
            qualityText.setVisibility(View.GONE);
        // refreshState ends in updateHold, so an active hold replaces the text set just above.
        refreshState();
    }

    /**
     * The quality of the media as the engine reports it: r* is packet loss, y* weak, g* recovered,
     * nd no media at all; video pauses on heavy loss.
     */
    public void showMediaQuality(String event) {
        if (qualityText == null || TextUtils.isEmpty(event))
            return;
        String text = null;
        int color = Color.YELLOW;
        // The whole-word events ignore case, but the r and y prefix checks do not; anything else,
        // g events included, hides the line.
        if (event.equalsIgnoreCase("videopause"))
            text = "Video paused: poor network";
        else if (event.equalsIgnoreCase("nd"))
            text = "No media received";
        else if (event.startsWith("r")) {
            text = "Poor network";
            color = Color.RED;
        } else if (event.startsWith("y"))
            text = "Weak network";
        qualityText.setVisibility(text == null ? View.GONE : View.VISIBLE);
        if (text != null) {
            qualityText.setText(text);
            qualityText.setTextColor(color);
        }
    }

    /**
     * Tells of a move between the meeting and its breakout rooms in the banner; "rejoin" offers to
     * join the meeting again, "incoming" to answer a ringing call.
     */
    public void showBreakoutMessage(String action, String room) {
        // Calls made before onCreateView find no banner and do nothing.
        if (joinBanner == null)
            return;
        String text;
        switch (action) {
            case "moveTo": text = String.format("You are in the breakout session %s", room); break;
            case "moveFrom": text = "You are back in the main meeting"; break;
            case "end": text = String.format("The breakout session %s has ended", room); break;
            case "leave": text = "You left the breakout session"; break;
            case "rejoin": text = "You were disconnected from the meeting"; break;
            case "incoming": text = describeStatus(); break;
            default: text = action;
        }
        joinBannerText.setText(text);
        joinBanner.setVisibility(View.VISIBLE);
        // Copied into finals so the click listener keeps this message's kind; each call replaces
        // the previous listener.
        final boolean rejoin = "rejoin".equals(action);
        final boolean incoming = "incoming".equals(action);
        joinBannerButton.setText(rejoin ? "Join" : incoming ? "Accept" : "OK");
        joinBannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinBanner.setVisibility(View.GONE);
                // The call type is built from two parts: for example, a group video call gives
                // "groupvideo" and a one-to-one audio call gives "call".
                if (incoming && callSession != null)
                    new CallAcceptTask(MainActivity.instance, (callSession.isGroup ? "group" : "") + (callSession.isVideoCall() ? "video" : "call"), callSession.meetingId).run();
                if (rejoin && callSession != null) {
                    ScheduledMeeting meeting = ChatManager.getInstance().findMeeting(callSession.meetingId);
                    // With no scheduled meeting on record, a minimal one is built that uses the
                    // meeting id as both id and topic and the call's owner as host.
                    if (meeting == null) {
                        meeting = new ScheduledMeeting();
                        meeting.meetingId = meeting.topic = callSession.meetingId;
                        meeting.host = callSession.ownerId;
                    }
                    CallNotifier.joinMeeting(false, meeting);
                }
            }
        });
        // Also refreshes the header and the participant count.
        refreshHeader();
    }

    // endregion

    // region Proximity sensor and video

    /** Audio calls turn the screen off while held to the ear. */
    public void acquireSensor() {
        PowerManager power = (PowerManager) MainActivity.instance.getSystemService(Context.POWER_SERVICE);
        // The lock is created once, only when the device supports proximity screen-off; later
        // calls reuse it.
        if (sensorLock == null && power != null && power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK))
            sensorLock = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "nirvana:call");
        // The isHeld check keeps repeated connects from stacking acquisitions; the lock has no
        // timeout and is released by releaseSensor.
        if (sensorLock != null && !sensorLock.isHeld())
            sensorLock.acquire();
    }

    public void releaseSensor() {
        // Safe to call repeatedly; it does nothing if no lock was created or it is not held.
        if (sensorLock != null && sensorLock.isHeld())
            sensorLock.release();
    }

    @Override
    public void onUpdateLocalView(LinearLayout view) {
        // Clears the old view first, so a null view just empties the container.
        localVideo.removeAllViews();
        if (view == null)
            return;
        // A view can have only one parent, and adding one that is still attached elsewhere would
        // throw.
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        localVideo.addView(view);
    }

    @Override
    public void onUpdateRemoteView(PanZoomImageView view) {
        remoteVideo.removeAllViews();
        if (view == null)
            return;
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        // The received video is stretched to fill the container, which is what the pinch zoom
        // scales.
        remoteVideo.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onUpdateVideoInfo(String stream, String info) {
    }

    /** Touches on the video: a tap shows or hides the buttons, a pinch zooms the received video. */
    public class CallGestureListener extends SwipeGestureHandler {

        public CallGestureListener(int viewId) {
            // The view id is passed to the handler as a string, which comes back as the target.
            super(MainActivity.instance, String.valueOf(viewId));
        }

        @Override
        public boolean onTap(String target, String type, MotionEvent event) {
            if ("double".equals(type)) {
                // A double tap resets the scale to 1, and onZoom gets 1 / 25, which multiplies
                // back to a zoom of exactly 1.
                scale = 1.0f;
                onZoom(target, scale / 25.0f);
            } else
                controls.setVisibility(controls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return true;
        }

        @Override
        public boolean onZoom(String target, float scale) {
            // The handler's scale is multiplied by 25 and kept at 1 or more, so the video is never
            // shrunk; for example, 0.08 gives a zoom of 2.
            float zoom = Math.max(1.0f, scale * 25.0f);
            remoteVideo.setScaleX(zoom);
            remoteVideo.setScaleY(zoom);
            return true;
        }

        @Override
        public boolean onSwipe(String target, String direction) {
            // Swipes are not handled and are passed on.
            return false;
        }
    }

    // endregion
}
