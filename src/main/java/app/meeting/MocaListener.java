/*
 * Turns SDK events into app state: each handled callback finds the matching MeetingState,
 * ChatMessage, scheduled meeting or recording held by ChatManager, updates its fields, then
 * refreshes whichever screen singleton (CallFragment, ParticipantFragment, MeetingDialog,
 * MainActivity and others) currently shows it. A call moves through onReceivedCallRequest or
 * onReceivedConferenceRequest, onReceivedCallAccepted, onConferenceJoining and
 * onReceivedCallConnected, and ends in endCall, which the end, reject, timeout and fail callbacks
 * call. Many chat, file, breakout and presentation callbacks split ids that contain "_" and keep
 * one half before any lookup. Login and connection callbacks set static flags here and on
 * MainActivity (licenseState, connected, scheduledMeetingId, loginUser.currentCallId) that later
 * callbacks read, and delayed follow-up work is posted on the shared handler.
 */
package app.meeting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.tritonsdk.MOCA_CONTACT;
import com.pelvino.tritonsdk.MOCA_DEVICE_INFO;
import com.pelvino.tritonsdk.MOCA_GROUP_CONTACT;
import com.pelvino.tritonsdk.MOCA_GROUP_ROLE;
import com.pelvino.tritonsdk.MOCA_IM;
import com.pelvino.tritonsdk.MOCA_IM_TYPE;
import com.pelvino.tritonsdk.MOCA_LOGIN_USER;
import com.pelvino.tritonsdk.MOCA_MEDIA_QUALITY_INFO;
import com.pelvino.tritonsdk.MOCA_MYSTATUS_INFO;
import com.pelvino.tritonsdk.MOCA_SCHEDULE_MEETING;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.MOCA_USER_PRESENCE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import com.pelvino.tritonsdk.OnMocaListener;

import app.text.StringUtils;
import app.chat.media.AlertManager;
import app.chat.media.Prefs;
import com.pelvino.tritonsdk.TritonUtil;
import app.meeting.util.LinkPreview;
import app.chat.media.MediaFiles;
import app.chat.media.MeetingUtils;
import app.chat.media.Permission;
import app.chat.media.PermissionHelper;
import app.meeting.util.ThumbnailStore;
import app.chat.media.ToastUtils;
import app.ui.dialog.WhiteboardFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the whole OnMocaListener interface; many callbacks have empty bodies, and the rest
 * share the ChatManager lookups and UI refresh pattern described above.
 */
public class MocaListener implements OnMocaListener
{
    // region Fields
    public static final String TAG = "i2";
    /**
     * Assigned by the instance initializer, so it points at whichever listener object was
     * constructed most recently.
     */
    public static MocaListener instance;
    /**
     * -1 after onInitialized, 1 after a failed certificate check in onCertVerifyStatus, 2 after
     * onLicenseExpired. getLicenseMessage turns 1 and 2 into text, and onSDKConnected only runs
     * its rejoin logic while the value is 0 or below.
     */
    public static int licenseState = -1;

    /**
     * -1 until the first connection event; onSDKConnected writes 1 or 0 and onNetworkStatus writes
     * 0 when the network is lost.
     */
    public int connected = -1;

    /**
     * Posted by onUserLoggedIn five seconds after login, after removing any earlier copy, so only
     * one pending run exists at a time.
     */
    public final Runnable handleIntentTask = new Runnable()
    {
        @Override
        public void run()
        {
            // The pending intent is read from ChatManager and parsed into a pending invite before
            // the join is attempted.
            final Intent intent = ChatManager.pendingIntent;
            if (intent != null)
                ChatManager.pendingInvite = MainActivity.parseInvite(intent);
            else
                ChatManager.pendingIntent = null;

            // The join is attempted whether or not an intent was waiting; with no intent,
            // pendingInvite keeps whatever value it already had.
            ChatManager.joinPendingInvite();
        }
    };
    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that created this listener; every postDelayed task in this class runs on that thread.
     */
    public final Handler handler = new Handler();
    /**
     * Holds the previous message after translation, so onNetworkStatus can tell when it is coming
     * out of a "Server not reachable" state.
     */
    public String lastNetworkMessage = "";
    /**
     * One reusable task; onReceivedCallFailed removes it before reposting, so at most one rejoin
     * is pending.
     */
    public final RejoinTask rejoinTask = new RejoinTask();
    /**
     * Debounced refresh of the participant list: onReceivedCallConnected removes and reposts it
     * with a 100 ms delay each time it adds the self participant.
     */
    public final Runnable refreshTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (ParticipantFragment.isCurrentMeeting(null))
                ParticipantFragment.instance.refreshParticipants();
        }
    };
    /**
     * Set by onReceivedScheduleMeeting to the meeting a guest was sent; onServerNotify reads it on
     * a successful "turn" notice, joins that meeting, and resets it to "".
     */
    public String scheduledMeetingId = "";

    // endregion

    { instance = this; }

    // region Static Methods
    public static String getLicenseMessage()
    {
        // Any state other than 1 or 2 (including the initial -1) yields null, so a null result
        // means there is no certificate or license message to show.
        switch (licenseState)
        {
            case 1:
                return "Certificate error. Contact your administrator.";

            case 2:
                return "License Expired. Contact your administrator.";
        }
        return null;
    }

    // endregion

    // region IncomingCall Helpers
    public void addVideo(String callId)
    {
        // Upgrades an already connected audio call to video; a missing call, a call that is not
        // Connected, or one that is already video leaves everything unchanged, and any exception
        // is swallowed.
        try
        {
            final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(null, callId);
            if (call == null)
                return;

            // Both the media type and the pending video action are reset, so the call now reports
            // itself as video and no request is outstanding.
            if (call.callStatus == MeetingModels.CallStatus.Connected && !call.isVideoCall())
            {
                call.mediaType = MeetingModels.MediaType.Video;
                call.videoAction = MeetingModels.VideoAction.None;

                // When the call screen shows this call only its status line changes; otherwise the
                // toast, banner, overlay and participant list are refreshed instead.
                if (CallFragment.isCallActive(callId))
                {
                    CallFragment.instance.updateCallState("Video added", false);
                } else
                {
                    ToastUtils.showToast("Video added");
                    CallBannerController.instance.updateBanner(true);

                    // True when a CallController exists and either no call id was given or the
                    // active session's meetingId equals it; for example callId "abc" with
                    // activeSession.meetingId "abc" gives true, while a different meeting id gives
                    // false.
                    final boolean callPreview = CallController.instance != null &&
                            (TextUtils.isEmpty(callId) || (CallController.activeSession != null &&
                            CallController.activeSession.meetingId.equals(callId)));

                    if (callPreview)
                    {
                        // Marked hidden so that showing it again redraws it as a video call.
                        CallController.overlayShown = false;
                        CallController.setOverlayVisible(true);
                    }
                    if (ParticipantFragment.isCurrentMeeting(call.meetingId))
                    {
                        ParticipantFragment.instance.refreshParticipants();
                    }
                }
            }
        } catch (Exception ignored) { }
    }

    public final void dropVideo(String callId)
    {
        try
        {
            // Keeps only the part before the first "_", so a breakout-style id such as "1234_2" is
            // looked up as "1234".
            if (callId.contains("_"))
                callId = callId.split("_")[0];

            final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(null, callId);
            // Nothing happens when the call is unknown or is still a connected video call; in the
            // other cases only the participant list is refreshed, and the call's media type is
            // left as it was.
            if (call == null || (call.callStatus == MeetingModels.CallStatus.Connected && call.isVideoCall()))
                return;

            if (ParticipantFragment.isCurrentMeeting(call.meetingId))
                ParticipantFragment.instance.refreshParticipants();
        } catch (Exception ignored) { }
    }

    /**
     * Computes the next call id for the login user by raising the numeric suffix after "_":
     * "5551234_3" becomes "5551234_4". Any id that does not split into exactly two parts restarts
     * at mobileNo followed by "_1".
     */
    public static class RejoinTask implements Runnable
    {
        /**
         * Set by onReceivedCallFailed before posting; used only to decide whether the open call
         * screen shows the rejoin message.
         */
        public String callId;

        @Override
        public void run()
        {
            String meetingId = MainActivity.loginUser.currentCallId;
            // onReceivedCallConnected clears currentCallId, so after a successful connection the
            // next rejoin starts again from the mobile number.
            if (TextUtils.isEmpty(meetingId))
                meetingId = MainActivity.loginUser.mobileNo;

            String newId;
            // A mobile number without "_" gives one part, and an id such as "a_b_c" gives three;
            // both take the else branch.
            final String[] parts = meetingId.split("_");
            if (parts.length == 2)
            {
                int number = TritonUtil.parseInt(parts[1], 1000);
                newId = parts[0] + "_" + (number + 1);
            } else
            {
                newId = StringUtils.appendTwoAndReturn(new StringBuilder(), MainActivity.loginUser.mobileNo, "_1");
            }
            // The new id is stored on loginUser; onSDKConnected passes currentCallId to
            // joinMeetingNirvana on the guest-by-meeting path.
            MainActivity.loginUser.currentCallId = newId;

            if (CallFragment.isCallActive(callId))
            {
                CallFragment.instance.showBreakoutMessage("rejoin", null);
            }
        }
    }

    /**
     * Shared teardown for the end, reject, timeout and failed callbacks. endAction "reject" marks
     * the call Rejected and every other value marks it End; "preend" stops after the state cleanup
     * and skips alerts and screen changes.
     */
    public void endCall(String callId, String endAction)
    {
        final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(null, callId);
        if (call == null)
            return;

        // Messages are hidden before any branch runs, so this happens even for a call that is not
        // a media call.
        MainActivity.instance.hideMessages();

        boolean incoming = false;
        if (call.isMediaCall())
        {
            // A call still Connecting when an exact "end" arrives never reached the connected
            // state, which the toast reports.
            if (call.callStatus == MeetingModels.CallStatus.Connecting && endAction.equals("end"))
                ToastUtils.showToast("Unable to connect the meeting");

            AlertManager.getInstance().stopSound(call.topic, "audio");

            // Must be captured before the next line overwrites callStatus; afterwards the status
            // is End or Rejected and the Incoming state is lost.
            incoming = call.callStatus == MeetingModels.CallStatus.Incoming && endAction.equals("end");

            call.callStatus = endAction.equals("reject") ? MeetingModels.CallStatus.Rejected : MeetingModels.CallStatus.End;
            ChatManager.getInstance().endCall(call.topic);

            // Meetings flagged fromInfo were added only from a lookup (onMeetingInfo or
            // onReceivedScheduleMeeting), so they are dropped from the meeting list once their
            // call ends.
            final MeetingModels.ScheduledMeeting meeting = ChatManager.getInstance().findMeeting(call.topic);
            if (meeting != null && meeting.fromInfo)
            {
                ArrayList<String> meetingIds = new ArrayList<>();
                meetingIds.add(meeting.meetingId);
                ChatManager.getInstance().removeMeetings(meetingIds);
            }

            // The call screen's sensor is released only once no other call in ChatManager is still
            // ringing.
            if (!ChatManager.getInstance().hasRingingCall() && CallFragment.instance != null)
                CallFragment.instance.releaseSensor();

            // With "preend" the sound, status, ChatManager entry and temporary meeting have been
            // cleaned up, but no alert, notification cancel, audio reset or view change happens.
            if (endAction.equals("preend"))
                return;

            // A call that was still ringing when an "end" arrived gets an alert afterwards,
            // labelled by kind.
            if (incoming)
            {
                // Chooses the alert label from two flags: a group video call gives "video
                // conference", a group audio call "audio conference", a one-to-one video call
                // "video" and a one-to-one audio call "call".
                String type = call.isGroup ? call.isVideoCall() ? "video conference" : "audio conference" : call.isVideoCall() ? "video" : "call";
                MainActivity.instance.showCallAlert(call.topic, type, call.conferenceId, null, true);
            }

            // For an ended or rejected call, every notification of the app is cancelled, the audio
            // mode is reset and the session list is refreshed.
            if (call.callStatus == MeetingModels.CallStatus.End || call.callStatus == MeetingModels.CallStatus.Rejected)
            {
                MainActivity.instance.notificationManager.cancelAll();
                MainActivity.instance.setAudioMode("reset");
                CallNotifier.showSessionList(false, null, false);
            }

            // If the call screen shows this call it redraws itself; otherwise a group meeting is
            // closed through MeetingUtils.endMeeting.
            if (CallFragment.isCallActive(call.meetingId))
            {
                CallFragment.instance.updateCallView();
            } else if (call.isGroup)
            {
                MeetingUtils.endMeeting(call.meetingId);
            }
        } else if (endAction.contains("end"))
        {
            CallNotifier.showSessionList(false, null, false);
        }

        if (call.isMediaCall() && (CallFragment.isCallActive(call.meetingId) || CallFragment.isCallActive(call.meetingId)))
        {
            if (!TextUtils.isEmpty(null))
                MainActivity.instance.navigateTo(MeetingModels.Screen.CallView, null);
            else if (incoming)
                MainActivity.instance.navigateToView(MeetingModels.Screen.CallView);
        }
        // The banner is hidden and the session preview refreshed for every found call, whatever
        // its kind or action.
        CallBannerController.instance.updateBanner(false);
        CallBannerController.instance.previewSession();
    }

    /**
     * Screen-share start and stop notices. A call id such as "777_2" is split into the meeting
     * "777" and the breakout "2".
     */
    @Override
    public void onConferenceSharingNotify(String callId, String userId, String status)
    {
        String breakoutId = null;
        if (callId.contains("_"))
        {
            breakoutId = callId.split("_")[1];
            callId = callId.split("_")[0];
        }
        final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(callId, null);
        if (call == null)
            return;

        final String activeId = MainActivity.instance.getActiveCallKey();
        // When the app has an active call key, notices are dropped unless they carry a breakout id
        // equal to that key; for example activeId "2" with "777_2" passes, while plain "777"
        // returns. With no active key every notice passes.
        if (activeId != null && !TextUtils.isEmpty(activeId) && (TextUtils.isEmpty(breakoutId) || !breakoutId.equals(activeId)))
        {
            return;
        }
        // A repeat of the same user and status is ignored, so the toast and alert are not shown
        // twice.
        if (call.shareUserId != null && call.shareUserId.equals(userId) && call.shareStatus != null && call.shareStatus.equals(status))
            return;

        // The sharer and status are stored before the self check below, so the app's own share is
        // recorded even though it gets no alert.
        call.shareUserId = userId;
        call.shareStatus = status;
        if (status.equalsIgnoreCase("on"))
        {
            if (MainActivity.isSelf(userId))
                return;

            ToastUtils.showToast(String.format("Screen sharing started from %s", MeetingUtils.getDisplayName(userId)));
            call.shareState = MeetingModels.CallStatus.Incoming;
            MainActivity.instance.showCallAlert(call.topic, "ss", null, callId, true);

            MainActivity.instance.resumeLanding();
            // An open share screen just shows its web view; otherwise the status bar is replaced
            // by an info bar that offers a button to follow the share.
            if (ScreenShareFragment.isScreenShare(callId))
                ScreenShareFragment.instance.showWebView();
            else
            {
                final MainActivity activity = MainActivity.instance;
                final String name = MeetingUtils.getDisplayName(userId);
                // The status bar is swapped for the info bar.
                activity.statusBar.setVisibility(View.GONE);
                activity.infoBar.setVisibility(View.VISIBLE);
                activity.infoText.setVisibility(View.VISIBLE);
                activity.infoButton.setVisibility(View.VISIBLE);
                activity.infoText.setText(String.format("%s has initiated screenshare", name));
                activity.infoButton.setOnClickListener(new RefreshClickListener(activity, call));
                // The hide task is removed and reposted, so the info bar disappears 10 seconds
                // after the most recent notice.
                activity.handler.removeCallbacks(activity.hideInfoBarTask);
                activity.handler.postDelayed(activity.hideInfoBarTask, 10000);
            }
        }
        else
        {
            // Any other status than "on" ends the share: its "ss" notification, whose id is built
            // from the call topic, is cancelled.
            MainActivity.instance.cancelNotification(MainActivity.notificationId(call.topic, "ss", call.topic));
            call.shareState = MeetingModels.CallStatus.End;
            if (ScreenShareFragment.isScreenShare(callId))
                ScreenShareFragment.instance.hideWebView();
            else if (CallFragment.isCallActive(callId))
            {
                CallFragment.instance.updateCallState("appshare", false);
                CallFragment.instance.updateParticipantCount();
            }
        }
    }

    /**
     * Result of joining or leaving a screen share; only "joined", "left" and "failed" are acted
     * on, compared ignoring case.
     */
    @Override
    public void onConferenceSharingStatus(String callId, String screenShareId, String status, String url)
    {
        final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(callId, null);
        if (call == null)
            return;

        if (status.equalsIgnoreCase("joined"))
        {
            call.screenShareUrl = url;
            call.shareState = MeetingModels.CallStatus.Connected;

            if (ScreenShareFragment.isScreenShare(callId))
            {
                // An already open share screen loads the URL in place instead of navigating again;
                // an empty URL leaves the page as it is.
                if (!TextUtils.isEmpty(url))
                    ScreenShareFragment.instance.webView.loadUrl(url);
                return;
            }
            MainActivity.instance.navigateTo(MeetingModels.Screen.ScreenShare, call.topic);
        }
        else if (status.equalsIgnoreCase("left") || status.equalsIgnoreCase("failed"))
        {
            // A failure with no URL ever stored means the share was never reachable, which the
            // toast reports.
            if (TextUtils.isEmpty(call.screenShareUrl) && status.equalsIgnoreCase("failed"))
                ToastUtils.showToast("Screenshare is not available to join");

            // All share fields are cleared, so a later "on" notice from the same user is no longer
            // treated as a duplicate.
            call.screenShareUrl = null;
            call.shareUserId = null;
            call.shareStatus = null;
            call.shareState = MeetingModels.CallStatus.None;

            // Only an open share screen is replaced by the call view; otherwise nothing else
            // changes.
            if (!ScreenShareFragment.isScreenShare(callId))
                return;

            MainActivity.instance.navigateTo(MeetingModels.Screen.CallView, call.topic);
        }
    }

    @Override
    public void onConferencePrivateAudio(String from, String callId, String to, String userId, String status)
    {
        // An empty status is dropped before the call lookup.
        if (TextUtils.isEmpty(status))
            return;

        final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(callId, null);
        if (call == null)
            return;

        if (status.equals("request"))
        {
            // Only one private audio requester is held at a time: a new request while another is
            // recorded is rejected back through the SDK and not recorded.
            if (!TextUtils.isEmpty(call.privateAudioRequester))
            {
                Moca.instance().conferencePrivateAudio(callId, null, userId, "reject");
                return;
            }
        }

        // An "end" or "reject" from the current requester clears the state with End under the
        // stored requester; any other status is recorded for the sending user as parsed by
        // SignalType.fromString.
        if (userId.equals(call.privateAudioRequester) && ("end".equals(status) || "reject".equals(status)))
            call.setPrivateAudioState(call.privateAudioRequester, MeetingModels.SignalType.End);
        else
            call.setPrivateAudioState(userId, MeetingModels.SignalType.fromString(status));

        MainActivity.instance.updatePrivateAudio(userId, callId, MeetingModels.SignalType.fromString(status), false);
    }

    /**
     * Finishes the move to Connected: applies meeting info, stops ringing, records the first
     * connect time, adds the self participant once, sets the speaker, then schedules a one-time
     * self mute and a video start.
     */
    @Override
    public void onReceivedCallConnected(final String callId, boolean videoCall)
    {
        try
        {
            final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(null, callId);
            if (call == null)
                return;

            // Clearing the call id means the next RejoinTask run builds its id from the mobile
            // number.
            MainActivity.loginUser.currentCallId = "";

            // Clears the flag that onReceivedCallFailed set when it scheduled a rejoin.
            if (call.retryPending)
            {
                call.retryPending = false;
            }

            final MeetingModels.ScheduledMeeting meeting = ChatManager.getInstance().findMeeting(callId);
            if (meeting != null)
            {
                // The role is only set when recording is enabled for the login user: "host" for
                // the app's own meeting hosted by itself, "party" for its own meeting hosted by
                // someone else, and "" for other meetings.
                call.applyMeetingInfo(meeting.host, meeting.title);
                if (MainActivity.loginUser.meetingRecordingOn)
                    call.role = meeting.isOwnerMeeting ? MainActivity.isSelf(meeting.host) ? "host" : "party" : "";
            }
            // onConferenceJoining turns the speaker on while waiting in the lobby; it is switched
            // off here before the speaker choice below.
            if (call.waitingForLobby && call.speakerOn)
                Moca.instance().setSpeakerphoneOn(false);

            AlertManager.getInstance().stopSound(callId, "audio");
            call.callStatus = MeetingModels.CallStatus.Connected;
            // -1 marks a call that has never connected, so a reconnect keeps the first connect
            // time.
            if (call.connectedAt == -1)
                call.connectedAt = System.currentTimeMillis();

            call.connecting = false;

            //avoid duplicate for self
            boolean exists = false;
            String selfId = MainActivity.loginUser.mobileNo;
            for (MeetingModels.Participant participant : call.participants)
            {
                if (participant.id.equals(selfId))
                {
                    exists = true;
                    break;
                }
            }
            // The self participant is added only when it is not already in the list, followed by a
            // participant refresh 100 ms later.
            if (!exists)
            {
                call.addParticipantEvent(MainActivity.loginUser.mobileNo, "joined");
                handler.removeCallbacks(refreshTask);
                handler.postDelayed(refreshTask, 100);
            }

            // The speaker is on only for a video call while MeetingUtils.audioMode is 0 or below;
            // an audio call, or a video call with audioMode 1, gets the earpiece.
            boolean speakerOn = true;
            if (MeetingUtils.audioMode > 0 || !call.isVideoCall())
                speakerOn = false;

            // call.speakerOn changes only when the SDK reports success, so it keeps matching the
            // device's actual output.
            if (Moca.instance().setSpeakerphoneOn(speakerOn) == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                call.speakerOn = speakerOn;

            // 50 ms later the call is looked up again, since it may have ended in the meantime,
            // and a group call is muted on entry.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    final MeetingModels.MeetingState current = ChatManager.getInstance().findCall(null, callId);
                    if (current == null)
                        return;

                    // selfMuteResult -1 means the mute was never tried; success stores 1 and
                    // failure -2, so this step runs at most once per call. Held or already muted
                    // calls are skipped.
                    if (current.selfMuteResult == -1 && current.isGroup && !current.hold && !current.selfMuted)
                    {
                        MOCA_STATUS_CODE result = Moca.instance().conferenceSelfMute(current.meetingId);
                        if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                        {
                            current.selfMuteResult = 1;
                            current.selfMuted = true;

                            if (CallFragment.isCallActive(current.meetingId))
                                CallFragment.instance.updateMuteState();
                        } else
                        {
                            current.selfMuteResult = -2;
                        }
                    }
                }
            }, 50);

            // 100 ms later, video is requested only when the saved meeting profile belongs to this
            // call, asks for video, and the call screen shows the call.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    final MeetingModels.MeetingOptions profile = Preferences.instance.profile;
                    if (profile != null && callId.equals(profile.meetingId) && profile.videoOn && CallFragment.isCallActive(callId))
                    {
                        CallFragment.instance.requestVideo("");
                    }
                }
            }, 100);


            // The open call screen gets the active state, the join sound and a drawer lock update;
            // otherwise a toast and the banner report the connection.
            if (CallFragment.isCallActive(call.meetingId))
            {
                CallFragment.instance.updateCallState("active", true);
                MainActivity.instance.playJoinLeaveSound(callId, true);
                MainActivity.instance.updateDrawerLock();
            }
            else
            {
                ToastUtils.showToast("Call Connected");
                CallBannerController.instance.previewSession();
                CallBannerController.instance.updateBanner(true);
            }

            // Video requests for this meeting are scheduled with true on every connection.
            CallNotifier.scheduleVideoRequest(call.meetingId, true);

            MainActivity.instance.handleShareAction("enable");
        } catch (Exception ignored) { }
    }

    @Override
    public void onReceivedCallEnd(String callId, String endAction)
    {
        endCall(callId, endAction);
    }

    /**
     * Retry notices are not acted on; retryPending is set only in onReceivedCallFailed.
     */
    @Override
    public void onReceivedCallRetrying(String callId, String reason)
    {

    }

    /**
     * Shows the reason, or "Call failed" when none is given. The one case kept alive is a guest
     * joining by meeting whose reason is exactly "User already in meeting": a rejoin with a new
     * call id is scheduled one second later instead of ending the call.
     */
    @Override
    public void onReceivedCallFailed(String callId, String reason)
    {
        final String message = TextUtils.isEmpty(reason) ? "Call failed" : reason;
        ToastUtils.showToast(message);

        final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(null, callId);
        if (call != null && "User already in meeting".equals(reason) && MainActivity.loginUser.guest.isByMeeting)
        {
            // The task is removed before being reposted, so repeated failures leave one pending
            // rejoin.
            handler.removeCallbacks(rejoinTask);
            rejoinTask.callId = callId;
            handler.postDelayed(rejoinTask, 1000);
            // Marks the call so onReceivedCallConnected can clear the flag once the rejoin
            // succeeds.
            call.retryPending = true;
            CallNotifier.showSessionList(false, null, false);
        }
        else
            endCall(callId, "failed");
    }


    /**
     * The three video-dropped callbacks below share dropVideo, which only refreshes the
     * participant list.
     */
    @Override
    public void onReceivedNetworkVideoDropped(String callId)
    {
        dropVideo(callId);
    }

    @Override
    public void onReceivedNetworkDropVideo(String callId)
    {
        dropVideo(callId);
    }

    @Override
    public void onReceivedDropVideo(String callId)
    {
        dropVideo(callId);
    }

    @Override
    public void onReceivedPreCallConnected(String callId, boolean videoCall, int direction)
    {


    }


    /**
     * Local hold state is recorded only for connected calls and only for the exact statuses "hold"
     * and "unhold"; this callback does not refresh any screen.
     */
    @Override
    public void onReceivedHold(String callId, String status, boolean found)
    {
        try
        {
            final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(null, callId);
            if (call == null)
                return;

            if (call.callStatus != MeetingModels.CallStatus.Connected)
                return;

            boolean hold;
            if (status.equals("hold"))
            {
                hold = true;
            } else if (status.equals("unhold"))
            {
                hold = false;
            } else
            {
                return;
            }

            call.hold = hold;
        } catch (Exception ignored) { }

    }

    /**
     * The far side holding the call: any status other than "unhold" counts as a hold. The toast
     * names the peer through call.conferenceId.
     */
    @Override
    public void onReceivedRemoteHold(String callId, String status, boolean found)
    {
        try
        {
            final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(null, callId);
            if (call == null)
                return;

            if (call.callStatus == MeetingModels.CallStatus.Connected)
            {
                final String name = MeetingUtils.getDisplayName(call.conferenceId);
                if (status.equals("unhold"))
                {
                    ToastUtils.showToast(String.format("%s is active now", name));
                    call.remoteHold = false;
                } else
                {
                    ToastUtils.showToast(String.format("%s has put you on hold", name));
                    call.remoteHold = true;
                }

                if (CallFragment.isCallActive(callId))
                {
                    final CallFragment fragment = CallFragment.instance;
                    // The fragment redraws with its own holdState, not with the remoteHold value
                    // set above.
                    fragment.updateHold(fragment.holdState);
                }
            }
        } catch (Exception ignored) { }
    }

    @Override
    public void onReceivedRemotePause(String callId)
    {
        try
        {
            ChatManager.getInstance().findCall(null, callId);
        } catch (Exception ignored) { }
    }

    @Override
    public void onReceivedRemoteResume(String callId)
    {
        try
        {
            ChatManager.getInstance().findCall(null, callId);
        } catch (Exception ignored) { }
    }

    @Override
    public void onReceivedRemoteMute(String mobileNo, String option, boolean muted)
    {

    }



    @Override
    public void onReceivedFeccZoom(String callId, float offset)
    {

    }

    @Override
    public void onReceivedFeccReset(String callId, boolean resetZoom)
    {

    }

    /**
     * Without camera permission the callback name and call id are stored in
     * PermissionHelper.pendingAction and camera access is requested with code 2019; addVideo is
     * not called on that path.
     */
    @Override
    public void onReceivedAddVideo(String callId)
    {
        if (!PermissionHelper.hasPermission(Permission.CAMERA, false))
        {
            PermissionHelper.pendingAction = StringUtils.concatTwo("onReceivedAddVideo::", callId);
            PermissionHelper.requestPermissions(2019, Permission.CAMERA);
        } else
            addVideo(callId);
    }

    /**
     * Same permission gate as onReceivedAddVideo, differing only in the callback name stored in
     * pendingAction.
     */
    @Override
    public void onReceivedCallVideoAdded(String callId)
    {
        if (!PermissionHelper.hasPermission(Permission.CAMERA, false))
        {
            PermissionHelper.pendingAction = StringUtils.concatTwo("onReceivedCallVideoAdded::", callId);
            PermissionHelper.requestPermissions(2019, Permission.CAMERA);
        } else
            addVideo(callId);
    }

    /**
     * The drop is handled 500 ms later on the handler thread; callId is final so the inner
     * Runnable can read it.
     */
    @Override
    public void onReceivedCallVideoDropped(final String callId)
    {
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                dropVideo(callId);
            }
        }, 500);
    }

    @Override
    public void onReceivedCallTransferring(String callId)
    {

    }

    @Override
    public void onReceivedCallForwardSetting(boolean forwardVoiceCall, String callNo, String forwardVideoCall, String forwardVideoCallNo)
    {

    }

    @Override
    public void onReceivedCallTransfer(String from, String to, boolean recursive, String callStatus, String errorMessage, String action)
    {

    }

    /**
     * A conference that ended is torn down like a plain "end", whatever the reason.
     */
    @Override
    public void onReceivedConferenceEnded(String callId, String reason)
    {
        endCall(callId, "end");
    }

    @Override
    public void onReceivedConferenceReject(String callId)
    {
        endCall(callId, "reject");
    }

    @Override
    public void onReceivedConferenceRequest(String callId, String mediaType, String from)
    {
        // An invitation into a conference rings as a group call, with its Accept and Reject actions.
        MeetingModels.ContactUser sender = ChatManager.getInstance().getOrCreateGroup(from, null, null);
        // The call id is passed as both lookup keys, so an entry known under either one is reused.
        MeetingModels.MeetingState call = ChatManager.getInstance().findCall(callId, callId);
        if (call == null)
        {
            // A new entry uses the inviting contact's name and id, with the call id as both topic
            // and meetingId; the media type is video only for the exact string "video".
            call = ChatManager.getInstance().createCall(sender.name, sender.id, true);
            call.topic = callId;
            call.meetingId = callId;
            call.mediaType = "video".equals(mediaType) ? MeetingModels.MediaType.Video : MeetingModels.MediaType.Audio;
            ChatManager.getInstance().addCall(call);
        }
        // Only a call still in Incoming state rings, so a repeated request for a call already past
        // that state does not alert again.
        if (call.callStatus == MeetingModels.CallStatus.Incoming)
            MainActivity.instance.showCallAlert(callId, call.isVideoCall() ? "video conference" : "audio conference", from, null, true);
    }

    /**
     * Maps the reconnect status onto three exclusive flags: "tryingtoreconnect" sets only
     * reconnecting, "connecting" only connecting, "failed" only reconnectFailed. Any non-null
     * status also marks audio and video events as "disabled"; a null status only clears
     * connecting.
     */
    @Override
    public void onReconnect(String callId, boolean success, String status)
    {
        final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(null, callId);
        if (call == null)
            return;

        if (status != null)
        {
            call.reconnecting = status.equals("tryingtoreconnect");
            call.connecting = status.equals("connecting");
            call.reconnectFailed = status.equals("failed");
            call.audioEvent = "disabled";
            call.videoEvent = "disabled";
            if (status.equals("failed"))
                ToastUtils.showToast("Unable to reconnect");
        } else
        {
            call.connecting = false;
        }

        final CallFragment fragment = CallFragment.instance;
        // The call screen refreshes only when it is selected and its static callId is this call.
        if (fragment != null && fragment.isSelected() && callId.equals(CallFragment.callId))
            fragment.updateReconnectState();
    }

    // endregion

    // region IncomingIM Helpers
    @Override
    public void onSentIM(String status, final String contactId, String imId)
    {
        Bundle bundle = null;
        // As for group messages, only a send that did not succeed puts its status in the bundle.
        if (!status.equals("success"))
        {
            bundle = new Bundle();
            bundle.putString("sent", status);
        }

        // A null bundle stands for a successful send; the contact id is passed as received, while
        // onSentGroupIM converts its gid first.
        ChatManager.getInstance().handleMessageUpdate(ChatManager.MessageAction.Sent, contactId, imId, bundle);
    }

    @Override
    public void onReceivedIMRead(String contactId, String imId, boolean outgoing)
    {
        ChatManager.getInstance().handleMessageUpdate(ChatManager.MessageAction.Read, contactId, imId, null);
    }

    /**
     * Batch read receipt for one contact; the read flag is not consulted.
     */
    @Override
    public void onReceivedIMsRead(String contactId, List<String> imIds, boolean read)
    {
        ChatManager.getInstance().markMessagesRead(ChatManager.MessageAction.Read, contactId, imIds);
    }

    @Override
    public void onReceivedEditIM(String imId, String callId, MOCA_IM message)
    {
        // Looked up with imId first, an empty second key and the edited message's own imId as the
        // third.
        final MeetingModels.ChatMessage chat = ChatManager.getInstance().findMessage(imId, "", message.imId);
        if (chat != null)
        {
            chat.displayText = message.message;
            chat.edited = true;
            chat.status = MeetingModels.MessageStatus.Delivered;
            // A link preview is built only if the message had none, so an edit that removes a link
            // keeps the old preview.
            if (chat.linkPreview == null && LinkPreview.hasLink(chat.displayText))
                chat.linkPreview = LinkPreview.build(chat.displayText);

            ChatManager.getInstance().sendChatUpdate(chat.conversationId, chat.contactKey);

            // When the sharing screen for this conversation is open, the edited message is marked
            // read at once.
            if (AppController.isSharingOpen(chat.contactKey, chat.conversationId))
                CallNotifier.markMessageRead(null, chat.contactKey, chat);
        }
    }

    @Override
    public void onReceivedDeleteIM(boolean sending, String contactId, String imId)
    {
        // The single deleted id is wrapped in a list because removeMessages takes a batch.
        ArrayList<String> ids = new ArrayList<>();
        ids.add(imId);
        ChatManager.getInstance().removeMessages(contactId, ids);
    }

    @Override
    public void onReceivedRecallIM(String sender, String receiver, String imId, String recalled)
    {
        // recalled is compared with the string "true"; any other value means the recall failed.
        if (recalled.equals("true"))
        {
            final MeetingModels.ChatMessage chat = ChatManager.getInstance().findMessage(receiver, sender, imId);
            if (chat != null)
            {
                // The message stays in the conversation but shows placeholder text for its
                // direction, hides its body, and its files are deleted with deleteFiles(false).
                chat.deleted = true;
                chat.displayText = chat.outgoing ? "You have deleted this message" : "This message has been deleted";
                chat.showBody = false;
                chat.deleteFiles(false);

                ChatManager.getInstance().sendChatUpdate(chat.conversationId, chat.contactKey);
            }
        }
        else
        {
            ToastUtils.showToast("Unable to recall the message");
        }
    }

    @Override
    public void onReceivedWBIM(String action, String imId, String id, MOCA_IM im)
    {
        // Whiteboard messages without an action are dropped; the rest go straight to
        // WhiteboardFragment.
        if (action != null)
            WhiteboardFragment.handleIncomingMessage(action, im);
    }

    @Override
    public void onReceivedPrivateIM(String imId, String callId, MOCA_IM im)
    {
        // Private meeting chat: imId is passed into the contactId slot, with privateIm true and
        // breakout false.
        handleIncomingIm(imId, im, true, false, null);
    }

    @Override
    public void onReceivedIM(String msisdn, String imId, MOCA_IM im)
    {
        // One-to-one chat. The sender is the current user for outgoing messages, otherwise a known
        // contact or one created on the spot.
        final MeetingModels.ChatMessage chat = new MeetingModels.ChatMessage(im);
        chat.markRead(true);

        MeetingModels.ContactUser sender;
        if (chat.outgoing)
            sender = MeetingModels.ContactUser.currentUser(true);
        else
        {
            sender = ChatManager.getInstance().findGroup(chat.contactKey);
            if (sender == null)
                sender = ChatManager.getInstance().getOrCreateGroup(chat.contactKey, null, null);
        }
        chat.applySender(sender);

        final boolean added = ChatManager.getInstance().addMessage(chat, true);

        // Only text messages reach the read or notify step; other types are added to the
        // conversation and nothing more.
        if (im.type == MOCA_IM_TYPE.Text)
        {
            // When addMessage returns true the message is marked read through CallNotifier; when
            // it returns false, a live received message (not one from a push) raises an "im" alert
            // and the unread count is stored.
            if (added)
            {
                CallNotifier.markMessageRead(null, sender.name, chat);
            } else
            {
                if (!im.isFcm && im.isReceived)
                    MainActivity.instance.showCallAlert(chat.id, "im", chat.contactKey, null, true);

                int unread = ChatManager.getInstance().countUnreadForUser("onReceivedIm");
                // The count is written under "UNREAD_CHAT_COUNT" via putLong2.
                Prefs.currentInstance.putLong2("UNREAD_CHAT_COUNT", unread);
            }
        }
    }

    @Override
    public void onReceivedGroupDeleteIM(boolean sending, String contactId, String imId)
    {
        // Group deletions are applied only for groups known as meetings, and the removal uses the
        // group form of the id from toGroupId.
        final MeetingModels.ScheduledMeeting contact = ChatManager.getInstance().findMeeting(contactId);
        if (contact != null)
        {
            ArrayList<String> ids = new ArrayList<>();
            ids.add(imId);
            ChatManager.getInstance().removeMessages(ChatManager.toGroupId(contactId), ids);
        }
    }

    @Override
    public void onReceivedGroupIM(String gid, String imId, MOCA_IM im)
    {
        // Group chat goes through handleIncomingIm with the gid as contactId and both flags false.
        handleIncomingIm(gid, im, false, false, null);
    }

    /**
     * Host broadcast into a breakout room. A contactId such as "777_2" gives meeting "777" and
     * room "2"; without "_" the room comes from callId.
     */
    @Override
    public void onBreakoutHostIm(String imId, String contactId, String callId, MOCA_IM im)
    {
        String roomId = callId;
        if (contactId.contains("_"))
        {
            roomId = contactId.split("_")[1];
            contactId = contactId.split("_")[0];
        }

        final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(contactId, null);
        if (call == null)
            return;

        // Only messages with an empty imId and a known room are shown, prefixed with the host's
        // number: "hi" from 555 becomes "[Host:555] hi".
        if (TextUtils.isEmpty(imId))
        {
            if (!TextUtils.isEmpty(roomId))
            {
                final MeetingModels.MeetingSession session = call.findSession(roomId);
                if (session != null)
                {
                    im.message = "[Host:" + im.mobileno + "] " + im.message;
                    handleIncomingIm(contactId, im, false, true, roomId);
                }
            }
        }
    }

    /**
     * Private message inside a breakout. A contactId such as "777_2" gives meeting "777" and room
     * "2"; without a room the sessions are searched for the sender.
     */
    @Override
    public void onBreakoutPrivateIm(String imId, String contactId, String roomId, MOCA_IM im)
    {
        if (contactId.contains("_"))
        {
            final String[] parts = contactId.split("_");
            contactId = parts[0];
            roomId = parts[1];
        }

        String roomName = null;
        final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(contactId, null);
        if (call == null)
            return;

        if (TextUtils.isEmpty(roomId))
        {
            // The inner break stops at the sender's session and the outer check then stops the
            // session loop, so the first session holding the sender wins.
            for (MeetingModels.MeetingSession session : call.sessions)
            {
                for (final MeetingModels.Participant participant : session.participants)
                {
                    if (participant.id.equals(im.mobileno))
                    {
                        roomId = session.info.breakoutId;
                        roomName = session.info.title;
                        break;
                    }
                }
                if (!TextUtils.isEmpty(roomId))
                    break;
            }
        }

        // When the room id was already known, its title is looked up directly; if neither lookup
        // finds a title, roomName stays null and string concatenation writes it as "null".
        if (TextUtils.isEmpty(roomName))
        {
            MeetingModels.MeetingSession session = call.findSession(roomId);
            if (session != null)
                roomName = session.info.title;
        }
        im.message = "[Breakout:" + roomName + "] " + im.message;
        handleIncomingIm(contactId, im, true, false, roomId);
    }

    // endregion

    // region IncomingGroupIM Helpers
    @Override
    public void onReceivedGroupIMRead(String gid, String from, String imId, boolean read)
    {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);

        // A group read receipt names the reader under "from" and uses the group form of the id.
        ChatManager.getInstance().handleMessageUpdate(ChatManager.MessageAction.Read, ChatManager.toGroupId(gid), imId, bundle);
    }

    @Override
    public void onReceivedGroupIMsRead(String gid, List<String> imIds, boolean read)
    {
        ChatManager.getInstance().markMessagesRead(ChatManager.MessageAction.Read, ChatManager.toGroupId(gid), imIds);
    }

    /**
     * Group media read receipts are handled exactly like group message read receipts.
     */
    @Override
    public void onReceivedGroupMediaRead(String gid, String from, String imId, boolean read)
    {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);

        ChatManager.getInstance().handleMessageUpdate(ChatManager.MessageAction.Read, ChatManager.toGroupId(gid), imId, bundle);
    }

    @Override
    public void onReceivedMediaRead(String contactId, String imId, boolean outgoing)
    {
        ChatManager.getInstance().handleMessageUpdate(ChatManager.MessageAction.Read, contactId, imId, null);
    }

    @Override
    public void onReceivedGroupEditIM(String imId, String msisdn, MOCA_IM message)
    {
        // The group edit passes an empty first key and imId second, the reverse order of
        // onReceivedEditIM.
        final MeetingModels.ChatMessage chat = ChatManager.getInstance().findMessage("", imId, message.imId);
        if (chat != null)
        {
            chat.displayText = message.message;
            chat.edited = true;
            chat.status = MeetingModels.MessageStatus.Delivered;
            if (chat.linkPreview == null && LinkPreview.hasLink(chat.displayText))
                chat.linkPreview = LinkPreview.build(chat.displayText);

            ChatManager.getInstance().sendChatUpdate(chat.conversationId, chat.contactKey);

            if (AppController.isSharingOpen(chat.contactKey, chat.conversationId))
                CallNotifier.markMessageRead(null, chat.contactKey, chat);
        }
    }

    @Override
    public void onReceivedGroupWBIM(String action, String msisdn, String imId, MOCA_IM im)
    {
        if (action != null)
            WhiteboardFragment.handleIncomingMessage(action, im);
    }

    @Override
    public void onReceivedGroupHistory(String callId, String groupId, String systemMsg)
    {

    }

    // endregion

    // region Meeting Helpers
    public final void handleIncomingIm(String contactId, MOCA_IM im, boolean privateIm, boolean breakout, String roomId)
    {
        if (im.message.contains("nirvana:update available"))
        {
            Prefs.currentInstance.putBoolean("KAPPUPDATE", true);

            if (MeetingFragment.isMeetingActive())
                MeetingFragment.instance.updateUpdateBanner();
            else if (MeetingDialog.isSettingsShowing())
                MeetingDialog.instance.processJoinSetting();

            return;
        }

        // A group id such as "777_2" keeps only the part after the first "_", here "2".
        if (im.gid.contains("_"))
            im.gid = im.gid.split("_")[1];

        final MeetingModels.ChatMessage chat = new MeetingModels.ChatMessage(im);
        chat.isPrivate = privateIm;
        chat.isBreakout = breakout;
        chat.markRead(true);
        // Incoming group messages are stored as Delivered, unlike onReceivedIM, which leaves the
        // status set by the ChatMessage constructor.
        chat.status = MeetingModels.MessageStatus.Delivered;

        MeetingModels.ContactUser sender;
        if (chat.outgoing)
            sender = MeetingModels.ContactUser.currentUser(true);
        else
        {
            sender = ChatManager.getInstance().findGroup(chat.contactKey);
            if (sender == null)
                sender = ChatManager.getInstance().getOrCreateGroup(chat.contactKey, null, null);
        }
        chat.applySender(sender);

        final boolean added = ChatManager.getInstance().addMessage(chat, true);

        if (im.type == MOCA_IM_TYPE.Text)
        {
            if (MainActivity.instance != null)
                MainActivity.instance.hideInfoBar();
            // When addMessage returns true the message is marked read with contactId as the group
            // key; when it returns false, a live received message raises a "gim" notification
            // flagged private or not, and the unread count and landing screen are refreshed.
            if (added)
                CallNotifier.markMessageRead(contactId, null, chat);
            else
            {
                if (!im.isFcm && im.isReceived)
                {
                    MainActivity.instance.showCallNotification("gim", "gim", chat.contactKey, contactId, true, chat.isPrivate);
                }

                int unread = ChatManager.getInstance().countUnreadForUser("onReceivedGroupIM");
                Prefs.currentInstance.putLong2("UNREAD_CHAT_COUNT", unread);
                MainActivity.instance.resumeLanding();
            }
        }
    }

    /**
     * Reply to a meeting change request; failures are ignored. "delete" and "cancel" remove the
     * meeting locally, "update" asks for fresh details whose answer arrives in onMeetingInfo, and
     * the meeting list reloads for every successful action.
     */
    @Override
    public void onMeetingUpdateInfo(boolean success, String action, String meetingId)
    {
        if (!success)
            return;

        if (action.equalsIgnoreCase("delete") || action.equalsIgnoreCase("cancel"))
        {
            final MeetingModels.ScheduledMeeting meeting = ChatManager.getInstance().findMeeting(meetingId);
            if (meeting != null)
            {
                final ChatManager manager = ChatManager.getInstance();
                if (!TextUtils.isEmpty(meetingId))
                {
                    // The first meeting whose id matches ignoring case is removed and the loop
                    // stops, so the index shift after removal does not matter.
                    for (int i = 0; i < manager.meetings.size(); i++)
                    {
                        if (manager.meetings.get(i).meetingId.equalsIgnoreCase(meetingId))
                        {
                            manager.meetings.remove(i);
                            ToastUtils.showToast("Meeting removed");
                            break;
                        }
                    }
                }
            }
        } else if (action.equalsIgnoreCase("update"))
        {
            Moca.instance().getMeetingInfo(meetingId);
        }

        if (MeetingFragment.isMeetingActive())
            MeetingFragment.instance.loadMeetings();
    }

    /**
     * Handles meeting lookups; an empty or "fail" action only resets a visible join dialog. Start
     * and end times are converted to local time before each meeting is stored.
     */
    @Override
    public void onMeetingInfo(String status, MOCA_SCHEDULE_MEETING info, String action)
    {
        if (TextUtils.isEmpty(action) || action.equalsIgnoreCase("fail"))
        {
            if (MeetingDialog.isSettingsShowing())
            {
                MeetingDialog.instance.resetJoinState();
            }
            return;
        }

        if (action.equalsIgnoreCase("new"))
        {
            MeetingModels.ScheduledMeeting meeting = new MeetingModels.ScheduledMeeting(info, true);
            meeting.startTime = MeetingUtils.toLocalTime(meeting.startTime);
            meeting.endTime = MeetingUtils.toLocalTime(meeting.endTime);

            ChatManager.getInstance().addContact(meeting);
            // A new meeting hosted by the login user is stored but does not reload the meeting
            // list.
            if (MainActivity.instance != null && !MainActivity.isSelf(meeting.host))
            {
                if (MeetingFragment.isMeetingActive())
                {
                    MeetingFragment.instance.loadMeetings();
                }
            }
        }
        else if (action.equalsIgnoreCase("info"))
        {
            if (MeetingDialog.isSettingsShowing())
            {
                // For "info" the status argument carries the meeting id: it is looked up, stored
                // as a temporary fromInfo meeting if unknown, and then opened in the join dialog.
                // An empty status means the lookup failed.
                if (!TextUtils.isEmpty(status))
                {
                    // The outer test ignores case but this one does not, so an "INFO" action opens
                    // the meeting without storing it.
                    if (action.equals("info"))
                    {
                        final MeetingModels.ScheduledMeeting temp = ChatManager.getInstance().findMeeting(status);
                        if (temp == null)
                        {
                            MeetingModels.ScheduledMeeting meeting = new MeetingModels.ScheduledMeeting(info, true);
                            meeting.startTime = MeetingUtils.toLocalTime(meeting.startTime);
                            meeting.endTime = MeetingUtils.toLocalTime(meeting.endTime);

                            // fromInfo marks the entry as temporary; endCall removes it once its
                            // call ends.
                            meeting.fromInfo = true;
                            ChatManager.getInstance().addContact(meeting);
                        }
                    }
                    MeetingDialog.instance.openMeeting(status, true);
                }
                else
                {
                    MeetingUtils.showJoinFailed();
                }
            }
            else if (MeetingFragment.isMeetingActive())
            {
                if (!TextUtils.isEmpty(status))
                {
                    MeetingModels.ScheduledMeeting meeting = new MeetingModels.ScheduledMeeting(info, true);
                    meeting.startTime = MeetingUtils.toLocalTime(meeting.startTime);
                    meeting.endTime = MeetingUtils.toLocalTime(meeting.endTime);

                    ChatManager.getInstance().addContact(meeting);
                }
            }
        }
    }

    /**
     * Full sync of the scheduled meetings. ids starts with every known meeting and loses each one
     * the server still sends; whatever remains is removed. For example, known A, B, C with server
     * A, C leaves B to be removed.
     */
    @Override
    public void onMeetings(List<MOCA_SCHEDULE_MEETING> meetings)
    {
        ChatManager manager = ChatManager.getInstance();
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < manager.meetings.size(); i++)
        {
            ids.add(manager.meetings.get(i).meetingId);
        }

        for (MOCA_SCHEDULE_MEETING info : meetings)
        {
            MeetingModels.ScheduledMeeting meeting = new MeetingModels.ScheduledMeeting(info, true);

            meeting.startTime = MeetingUtils.toLocalTime(meeting.startTime);
            meeting.endTime = MeetingUtils.toLocalTime(meeting.endTime);

            // Meetings hosted by the login user are marked not joinable.
            if (MainActivity.isSelf(meeting.host))
                meeting.joinable = false;

            ChatManager.getInstance().addContact(meeting);
            // Removes the first equal id string, so a server meeting that was not known locally
            // leaves the list unchanged.
            ids.remove(meeting.meetingId);
        }

        if (ids.size() != 0)
            ChatManager.getInstance().removeMeetings(ids);

        if (MeetingFragment.isMeetingActive())
            MeetingFragment.instance.loadMeetings();
    }

    @Override
    public void onReceivedScheduleMeeting(final MOCA_SCHEDULE_MEETING scheduledInfo)
    {
        // Scheduled-meeting pushes matter only to guests who signed in by meeting.
        if (!MainActivity.loginUser.guest.isByMeeting)
            return;

        MeetingModels.ScheduledMeeting meeting = new MeetingModels.ScheduledMeeting(scheduledInfo, true);
        meeting.startTime = MeetingUtils.toLocalTime(meeting.startTime);
        meeting.endTime = MeetingUtils.toLocalTime(meeting.endTime);

        if (MainActivity.instance != null)
        {
            if (MainActivity.isSelf(meeting.host))
                meeting.joinable = false;
            // Stored as a temporary fromInfo meeting, and its id is remembered so the next
            // successful "turn" notice in onServerNotify can join it.
            meeting.fromInfo = true;
            ChatManager.getInstance().addContact(meeting);
            scheduledMeetingId = meeting.meetingId;
        }
    }

    // endregion

    // region SDK Helpers

    @Override
    public void onNetworkStatus(boolean status, final String message)
    {
        // Messages tagged "SdkIgnore" are never shown. Every tagged message other than
        // "SdkIgnore:Network connected" clears hasSettingsPending and rebuilds a visible join
        // dialog.
        if (message.contains("SdkIgnore"))
        {
            if (!message.contains("SdkIgnore:Network connected"))
            {
                MainActivity.hasSettingsPending = false;
                if (MeetingDialog.isSettingsShowing())
                {
                    MeetingDialog.instance.rebuildAfterJoin();
                }
            }
            return;
        }

        // Only the exact text "Unable to reach server." is replaced, with "Server not reachable";
        // other messages pass through unchanged.
        final String newMessage = message.equals("Unable to reach server.") ? "Server not reachable" : message;

        MainActivity.networkOk = status;


        // The meeting, recording and settings screens show "Connecting.." for every untagged
        // network notice, whatever its status.
        if (MainActivity.isCurrentScreen(MeetingModels.Screen.Meeting) || MainActivity.isCurrentScreen(MeetingModels.Screen.Recording) || MainActivity.isCurrentScreen(MeetingModels.Screen.Settings))
            MainActivity.instance.setActionBarTexts("","Connecting..",null,"");

        // Read before the overwrite below: while the previous notice was "Server not reachable", a
        // failure is silent and a recovery only shows its message, and the lost-network handling
        // is skipped.
        final boolean unreachable = lastNetworkMessage.equals("Server not reachable");
        lastNetworkMessage = newMessage;

        if (unreachable)
        {
            if (status)
                MainActivity.instance.showNetworkMessage(newMessage, status ? 3000 : -1);
            return;
        }

        // A lost network marks the SDK as disconnected and the user inactive, tells ChatManager,
        // and closes any join progress.
        if (!status)
        {
            connected = 0;
            MainActivity.loginUser.IsActive = false;
            ChatManager.getInstance().onNetworkChanged("networklost");
            MeetingUtils.dismissJoinProgress();
        }

        // Good news is shown for 3000 ms; bad news is passed -1 as its duration.
        MainActivity.instance.showNetworkMessage(newMessage, status ? 3000 : -1);
    }

    /**
     * Records the connection state and, while there is no certificate or license problem, resumes
     * work: refreshes an active session, joins a pending call, or schedules a reconnect when a
     * login is still needed. It then updates the sign-in screen or join dialog, or rejoins as a
     * guest.
     */
    @Override
    public void onSDKConnected(boolean connected, List<MOCA_LOGIN_USER> devices)
    {
        this.connected = connected ? 1 : 0;
        MainActivity.hasSettingsPending = connected;
        if (connected)
        {
            final MainActivity activity = MainActivity.instance;
            if (licenseState <= 0)
            {
                if (!MainActivity.needsLogin)
                {
                    if (MeetingUtils.sessionActive)
                        activity.refreshSession();
                    else if (!MainActivity.callActive)
                    {
                        final MeetingModels.MeetingState call = ChatManager.getInstance().findPendingCall();
                        if (call != null)
                        {
                            final Preferences preferences = Preferences.instance;
                            // The saved display name is used, falling back to "Test" when none is
                            // stored.
                            final String name = preferences != null ? preferences.getString("MEETING_DNAME") : "";
                            Moca.instance().joinMeetingNirvana(TextUtils.isEmpty(name) ? "Test" : name, call.meetingId, MeetingUtils.getDeviceName());
                        }
                    }
                }
                else
                    activity.handler.postDelayed(new ActivityReconnectRunnable(activity), 100);
            }

            if (SignInController.isSignInVisible())
                SignInController.instance.updateSignInButton();
            else if (MeetingDialog.isSettingsShowing())
                MeetingDialog.instance.rebuildAfterJoin();
            else if (MainActivity.loginUser.guest.isByMeeting && !TextUtils.isEmpty(MainActivity.loginUser.currentCallId))
            {
                final Preferences preferences = Preferences.instance;
                final String meetingId = preferences != null ? preferences.getString("MEETING_ID") : null;
                MOCA_STATUS_CODE status = Moca.instance().joinMeetingNirvana(MainActivity.loginUser.currentCallId, meetingId, MeetingUtils.getDeviceName());
                if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                {
                    MainActivity.callActive = false;
                } else
                    ToastUtils.showToast("Unable to process");
            }
        }
    }

    /**
     * Only "turn" notices are handled, and only while ChatManager has no selfId. A "success" refId
     * joins the meeting remembered in scheduledMeetingId; any other refId shows an error and
     * unregisters with argument 2.
     */
    @Override
    public void onServerNotify(String status, String refId, String message)
    {
        if (TextUtils.isEmpty(status))
            return;
        if (status.equals("turn"))
        {
            if (!TextUtils.isEmpty(ChatManager.getInstance().selfId))
                return;

            if (refId.equals("success"))
            {
                // The guest's join by id is answered: its progress ends, as MeetingDialog.openMeeting ends a user's.
                MeetingUtils.dismissJoinProgress();
                final MeetingModels.ScheduledMeeting meeting = ChatManager.getInstance().findMeeting(scheduledMeetingId);
                // The remembered id is consumed here, so a later notice cannot join the same
                // meeting again.
                scheduledMeetingId = "";
                if (meeting != null)
                {
                    boolean active = false;
                    if (!MainActivity.callActive)
                    {
                        final ChatManager manager = ChatManager.getInstance();
                        String id = null;
                        // callsLock is held while scanning calls; the first connected call's topic
                        // is taken as the active meeting.
                        manager.callsLock.lock();
                        for (MeetingModels.MeetingState call : manager.calls)
                        {
                            if (call.isConnected())
                            {
                                id = call.topic;
                                break;
                            }
                        }
                        manager.callsLock.unlock();
                        // The meeting counts as already active only when the connected call's
                        // topic equals its id ignoring case, for example topic "ABC" and meeting
                        // "abc"; otherwise handleMeetingJoin starts the join.
                        active = !TextUtils.isEmpty(id) && id.equalsIgnoreCase(meeting.meetingId);
                    }
                    if (!active)
                    {
                        CallNotifier.handleMeetingJoin(meeting, true);
                    }
                }
                return;
            }
            ToastUtils.showToast("Unable to connect");
            Moca.instance().unregister(2);
        }
    }

    @Override
    public void onErrorOccurred(String id, int code, String message)
    {
        if (message == null)
            return;

        // Only a failed registration is handled; every other error message is ignored.
        if (message.contains("Registration is not successful"))
        {
            if (SignInController.isSignInVisible())
            {
                MeetingUtils.showConnectionError(true);
            }
            else if (MeetingDialog.isSettingsShowing())
            {
                MeetingDialog.instance.resetJoinState();
            }
            else
            {
                // After navigating to the login screen, the error is first shown with false and,
                // 250 ms later, shown with true once the sign-in screen is visible.
                MainActivity.instance.navigateTo(MeetingModels.Screen.Login, null);
                MeetingUtils.showConnectionError(false);
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (SignInController.isSignInVisible())
                            MeetingUtils.showConnectionError(true);
                    }
                }, 250);
            }
        }
    }

    @Override
    public void onLoginStatus(String status, MOCA_LOGIN_USER user, int errorCode, String message)
    {
        // Any status containing "fail" shows the server's message, then the same three-way choice
        // as onErrorOccurred: the sign-in error, a join dialog reset, or navigation to sign-in.
        if (status.contains("fail"))
        {
            ToastUtils.showToast(message);
            if (SignInController.isSignInVisible())
            {
                MeetingUtils.showConnectionError(true);
            }
            else if (MeetingDialog.isSettingsShowing())
            {
                MeetingDialog.instance.resetJoinState();
            }
            else
            {
                MeetingUtils.showConnectionError(true);
                MainActivity.instance.navigateTo(MeetingModels.Screen.SignIn, null);
            }
        }
    }

    @Override
    public void onInitialized(MOCA_STATUS_CODE code, MOCA_LOGIN_USER user)
    {
        // Each initialization resets the license state, clearing an earlier certificate or expiry
        // result.
        licenseState = -1;
    }

    @Override
    public void onLicenseExpired(String message)
    {
        // Waits 250 ms when it first has to navigate to the login screen, and 1 ms when that
        // screen is already showing.
        long delay = 250;
        if (!LoginFragment.isLoginShowing())
            MainActivity.instance.navigateTo(MeetingModels.Screen.Login, null);
        else
            delay = 1;

        MainActivity.instance.handler.postDelayed(new LicenseExpiredRunnable(), delay);

        // Set after the runnable is posted; getLicenseMessage reads this value to report "License
        // Expired".
        licenseState = 2; // ExpiredStatus
    }

    @Override
    public void onUserUnregistered(boolean status, String message)
    {
        // On a successful unregister the user goes inactive, conversations are cleared, a back
        // action runs one second later, and the login screen is opened unless already showing.
        if (status)
        {
            MainActivity.loginUser.IsActive = false;
            ChatManager.getInstance().clearConversations();

            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    MainActivity.instance.handleBack();
                }
            }, 1000);

            if (!LoginFragment.isLoginShowing())
            {
                MainActivity.instance.navigateTo(MeetingModels.Screen.Login, null);
            }
        }
    }
    // endregion

    // region File and Doc Share
    @Override
    public void onFileRequest(String contactId, MOCA_IM im)
    {
        // One-to-one file offer. Document shares copy their slide count from the file info before
        // the message is stored.
        MeetingModels.ChatMessage chat = new MeetingModels.ChatMessage(im);
        chat.markRead(true);
        if (chat.isDocShare())
            chat.sharedFile.slideCount = im.fileInfo.slideCount;

        MeetingModels.ContactUser sender = ChatManager.getInstance().findGroup(chat.contactKey);
        if (sender == null)
            sender = ChatManager.getInstance().getOrCreateGroup(chat.contactKey, null, null);
        chat.applySender(sender);

        final boolean added = ChatManager.getInstance().addMessage(chat, true);
        if (!added)
        {
            // Only a live received offer that addMessage did not report as added raises an "ft"
            // alert.
            if (!im.isFcm && im.isReceived)
                MainActivity.instance.showCallAlert("ft", "ft", chat.contactKey, null, true);
        }
        // A thumbnail is prepared only for a sender whose hasBeenShown flag is false and a file
        // with a non-zero size.
        if (!sender.hasBeenShown && chat.hasFileContent() && chat.sharedFile != null && chat.sharedFile.fileSize != 0)
        {
            CallNotifier.prepareThumbnail(chat);
        }
        // Unread totals here come from countUnreadConversations rather than countUnreadForUser
        // used by the chat paths.
        int unread = ChatManager.getInstance().countUnreadConversations();
        Prefs.currentInstance.putLong2("UNREAD_CHAT_COUNT", unread);
    }

    @Override
    public void onFileRequestGroup(String groupId, MOCA_IM im)
    {
        // A group id such as "777_2" keeps the part after the first "_".
        if (groupId.contains("_"))
        {
            groupId = groupId.split("_")[1];
        }
        MeetingModels.ChatMessage chat = new MeetingModels.ChatMessage(im);
        chat.markRead(true);
        // A fresh SharedFile holding only the file name replaces whatever the constructor built
        // from the message.
        chat.sharedFile = new MeetingModels.SharedFile(false, im.fileInfo.name);
        if (chat.isDocShare())
        {
            chat.sharedFile.slideCount = im.fileInfo.slideCount;
        }
        chat.status = MeetingModels.MessageStatus.Delivered;
        chat.fromGroup = true;
        chat.conversationId = groupId;

        MeetingModels.ContactUser sender = ChatManager.getInstance().findGroup(chat.contactKey);
        if (sender == null)
            sender = ChatManager.getInstance().getOrCreateGroup(chat.contactKey, null, null);
        chat.applySender(sender);

        final boolean added = ChatManager.getInstance().addMessage(chat, true);
        if (!added)
        {
            if (!im.isFcm && im.isReceived)
                MainActivity.instance.showCallAlert("gft", "gft", null, chat.conversationId, true);
        }
        // Here the thumbnail is prepared when the known size is 0 or below.
        if (chat.hasFileContent() && chat.sharedFile != null && chat.sharedFile.fileSize <= 0)
        {
            CallNotifier.prepareThumbnail(chat);
        }

        int unread = ChatManager.getInstance().countUnreadConversations();
        Prefs.currentInstance.putLong2("UNREAD_CHAT_COUNT", unread);
        MainActivity.instance.resumeLanding();
    }

    @Override
    public void onReceivedPresentationShare(String callId, String userId, String tid, int slide, int maxSlide, byte[] image)
    {
        // A user id such as "777_555" keeps the part after the first "_" for the lookup.
        if (!TextUtils.isEmpty(userId) && userId.contains("_"))
            userId = userId.split("_")[1];
        final MeetingModels.ChatMessage chat = ChatManager.getInstance().findMessage(callId, userId, tid);
        if (chat == null || chat.sharedFile == null)
            return;

        // Receiving a slide marks the shared file complete and available.
        chat.sharedFile.status = "complete";
        chat.sharedFile.downloading = false;
        chat.sharedFile.isAvailable = true;

        if (chat.fileType == MeetingModels.FileType.DocShare)
        {
            // The slide image bytes are kept as the presentation thumbnail; for slide 1 they are
            // also written as a PNG named after tid with "slide1.png" in the temp folder.
            chat.upload.thumbnail = image;
            if (slide == 1)
            {
                chat.sharedFile.path = MediaFiles.getTempPath() + tid + "slide1.png";
                try
                {
                    final Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length);

                    File file = new File(chat.sharedFile.path);
                    // The old file is deleted first; decode or write failures are swallowed, so
                    // the path is set even if no file was written.
                    file.delete();
                    FileOutputStream out = new FileOutputStream(file.getAbsolutePath());
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (Exception ignored)
                {
                }

            }
            // The slide count is filled only while unknown (0 or below), from maxSlide when that
            // is positive.
            if (chat.sharedFile.slideCount <= 0 && maxSlide > 0)
                chat.sharedFile.slideCount = maxSlide;

            if (PresentationManager.isPresenting(tid))
                PresentationManager.instance.logEvent("slide");
        }

        // An open sharing screen for this chat is refreshed and the message is marked read.
        if (AppController.isSharingOpen(callId, userId))
        {
            AppController.update(false, userId, callId, false);
            CallNotifier.markMessageRead(userId, callId, chat);
        }
    }

    /**
     * File transfer stage updates, matched by sender, group and transfer id. Stages are compared
     * in lower case: "complete", "active", "init" and "failed" change the file; any other stage
     * changes nothing and skips the screen update.
     */
    @Override
    public void onFileStatus(String gid, String from, String tid, String filePath, String status, int slideCount, String info)
    {
        if (TextUtils.isEmpty(status))
            return;

        try
        {
            boolean updated = false;
            // A gid such as "777_2" keeps the part after the first "_".
            if (!TextUtils.isEmpty(gid) && gid.contains("_"))
                gid = gid.split("_")[1];
            final MeetingModels.ChatMessage chat = ChatManager.getInstance().findMessage(from, gid, tid);
            if (chat != null && chat.sharedFile != null)
            {
                updated = true;
                switch (status.toLowerCase())
                {
                    case "complete":
                        chat.sharedFile.status = status;
                        chat.sharedFile.downloading = false;
                        chat.sharedFile.isAvailable = true;
                        // A completed thumbnail is not marked as the downloaded file. Only the
                        // full file sets isAvailable to true.
                        if (filePath.contains("_thumbnail."))
                            chat.sharedFile.isAvailable = !filePath.contains("_thumbnail.");
                        // A file path containing "_thumbnail." is the preview: it becomes the
                        // local path and the thumbnail view is updated. Any other path is the full
                        // file, stored as an absolute path when it exists on disk.
                        if (filePath.contains("_thumbnail."))
                        {
                            chat.sharedFile.localPath = filePath;
                            CallNotifier.updateThumbnail(tid, chat.sharedFile.path);
                        }
                        else
                        {
                            chat.sharedFile.path = !TextUtils.isEmpty(filePath) && new File(filePath).exists() ? new File(filePath).getAbsolutePath() : filePath;
                        }

                        // For an outgoing file, when no readable thumbnail exists one is
                        // generated: the pair of thumbnail path and source path is queued, and a
                        // ThumbnailTask is started unless one is already running.
                        if (chat.outgoing)
                        {
                            if (!MediaFiles.isReadableFile(chat.sharedFile.localPath))
                            {
                                //source FT thumbnail
                                chat.sharedFile.localPath = MediaFiles.getThumbnailFileName(chat.fileType, chat.id);
                                if (!MediaFiles.isReadableFile(chat.sharedFile.localPath))
                                {
                                    MediaFiles.pendingThumbs.add(new Pair<>(chat.sharedFile.localPath, chat.sharedFile.path));
                                    if (MediaFiles.thumbnailTask == null || !MediaFiles.thumbnailTask.running)
                                    {
                                        MediaFiles.thumbnailTask = new MediaFiles.ThumbnailTask();
                                        MediaFiles.thumbnailTask.execute();
                                    }
                                }
                            }
                        } else if (!filePath.contains("_thumbnail.") && chat.fileType == MeetingModels.FileType.FtImage)
                        {
                            if (MediaFiles.isReadableFile(chat.sharedFile.localPath))
                                MediaFiles.deleteFile(chat.sharedFile.localPath);

                            MeetingModels.NameValue tag = new MeetingModels.NameValue();
                            tag.source = chat.sharedFile.path;
                            tag.thumbnail = MediaFiles.getThumbnailPath(chat);
                            ThumbnailStore.save(tag);

                            chat.sharedFile.localPath = tag.thumbnail;
                        }

                        if (MainActivity.instance != null)
                            MainActivity.instance.hideInfoBar();

                        // For a document share the slide count is filled only while unknown, and
                        // the downloaded file itself is deleted.
                        if (chat.fileType == MeetingModels.FileType.DocShare)
                        {
                            if (chat.sharedFile.slideCount <= 0 && slideCount > 0)
                                chat.sharedFile.slideCount = slideCount;

                            if (!TextUtils.isEmpty(filePath))
                                MediaFiles.deleteFile(filePath);
                        }

                        break;
                    case "active":
                        chat.sharedFile.status = status;
                        // Starting a transfer resets progress to 0 and marks it downloading.
                        chat.sharedFile.progress = 0;
                        chat.sharedFile.downloading = true;

                        break;
                    case "init":
                        chat.sharedFile.status = status;
                        chat.sharedFile.downloading = false;
                        // A thumbnail's size is read but not stored, so fileSize keeps the size of
                        // the real file.
                        if (filePath.contains("_thumbnail."))
                            MediaFiles.getFileSize(filePath);
                        else
                            chat.sharedFile.fileSize = MediaFiles.getFileSize(filePath);
                        break;
                    case "failed":
                        // Failure marks the message SendFailed or ReceiveFailed depending on its
                        // direction.
                        chat.status = chat.outgoing ? MeetingModels.MessageStatus.SendFailed : MeetingModels.MessageStatus.ReceiveFailed;
                        chat.sharedFile.status = status;
                        chat.sharedFile.downloading = false;

                        break;
                    default:
                        updated = false;
                        break;
                }
            }
            // Screen updates need a handled stage and an open sharing screen; a completed transfer
            // also sets the progress to its full size, for example 5000 of 5000 bytes, and marks
            // the message read.
            if (updated && AppController.isSharingOpen(from, gid))
            {
                AppController.update(false, gid, from, false);
                if (status.equalsIgnoreCase("complete"))
                {
                    AppController.updateProgress(tid, chat.sharedFile.fileSize, chat.sharedFile.fileSize);
                    CallNotifier.markMessageRead(gid, from, chat);
                }
            }
        } catch (Exception ignored) { }
    }

    /**
     * Byte progress for a transfer; "mystatus" transfers are ignored.
     */
    @Override
    public void onFileTransferStatus(String gid, String from, String tid, String type, long transferred, long total, String action)
    {
        try
        {
            if (action.equalsIgnoreCase("mystatus"))
                return;

            if (!TextUtils.isEmpty(gid) && gid.contains("_"))
                gid = gid.split("_")[1];

            final MeetingModels.ChatMessage chat = ChatManager.getInstance().findMessage(from, gid, tid);
            if (chat == null || chat.sharedFile == null)
                return;

            chat.sharedFile.progress = transferred;

            // Progress for a thumbnail updates transferred bytes but not fileSize, so the label
            // keeps the size of the real file.
            if (!type.contains("_thumbnail."))
                chat.sharedFile.fileSize = total;

            chat.sharedFile.sizeLabel = MediaFiles.formatFileSize(chat.sharedFile.fileSize);

            // The progress view gets the raw counts, including those of a thumbnail transfer.
            if (AppController.isSharingOpen(from, gid))
                AppController.updateProgress(tid, transferred, total);
        } catch (Exception ignored) { }
    }

    /**
     * Presenter control replies for a document share. "accept" makes the login user owner and
     * announces upload.presenterId to all; "request" records the asking participant once; "reject"
     * only shows a toast.
     */
    @Override
    public void onPresentationGrantControl(String callId, String userId, String tid, String fromUser, String action)
    {
        if (!TextUtils.isEmpty(userId) && userId.contains("_"))
            userId = userId.split("_")[1];

        final MeetingModels.ChatMessage chat = ChatManager.getInstance().findMessage(callId, userId, tid);
        if (chat == null || chat.fileType != MeetingModels.FileType.DocShare)
            return;
        switch (action)
        {
            case "accept":
                ToastUtils.showToast("Your presentation request is accepted");
                chat.upload.setOwner(MainActivity.loginUser.mobileNo);
                Moca.instance().notifyPresenterToAll(tid, chat.upload.presenterId);

                break;
            case "request":
                if (!chat.upload.participantIds.contains(fromUser))
                    chat.upload.participantIds.add(fromUser);
                break;
            case "reject":
                ToastUtils.showToast("Your presentation request is not accepted");
                break;
        }
        if (PresentationManager.isPresenting(tid))
            PresentationManager.instance.logEvent("grantcontrol");

    }

    /**
     * Revoke requests from others are accepted automatically through acceptRevokeControl; an
     * accepted revoke makes the login user owner and announces the presenter to all.
     */
    @Override
    public void onPresentationRevokeControl(String callId, String userId, String tid, String fromUser, String action)
    {
        if (!TextUtils.isEmpty(userId) && userId.contains("_"))
            userId = userId.split("_")[1];

        final MeetingModels.ChatMessage chat = ChatManager.getInstance().findMessage(callId, userId, tid);
        if (chat == null || chat.fileType != MeetingModels.FileType.DocShare)
            return;
        switch (action)
        {
            case "accept":
                chat.upload.setOwner(MainActivity.loginUser.mobileNo);
                Moca.instance().notifyPresenterToAll(tid, chat.upload.presenterId);

                break;
            case "request":
                Moca.instance().acceptRevokeControl(tid, fromUser);
                break;
            case "reject":
                ToastUtils.showToast("Your presentation request is not accepted");
                break;
        }
        if (PresentationManager.isPresenting(tid))
            PresentationManager.instance.logEvent("revokecontrol");
    }

    @Override
    public void onPresentationMoveToSlide(String callId, String userId, String tid, int slide)
    {
        if (!TextUtils.isEmpty(userId) && userId.contains("_"))
            userId = userId.split("_")[1];
        final MeetingModels.ChatMessage chat = ChatManager.getInstance().findMessage(callId, userId, tid);
        if (chat == null || chat.fileType != MeetingModels.FileType.DocShare)
            return;
        // Repeated moves to the current slide are ignored, so the presentation logs "movetoslide"
        // only on a real change.
        if (chat.upload.slide == slide)
            return;
        chat.upload.slide = slide;
        if (PresentationManager.isPresenting(tid))
            PresentationManager.instance.logEvent("movetoslide");
    }

    @Override
    public void onPresenterNotify(String callId, String userId, String tid, String presenterId)
    {
        // A user id such as "777_555" gives the call key "777" and the user "555"; without "_"
        // both are the same value.
        String callKey = userId;
        if (!TextUtils.isEmpty(userId) && userId.contains("_"))
        {
            final String[] parts = userId.split("_");
            callKey = parts[0];
            userId = parts[1];
        }

        final MeetingModels.ChatMessage chat = ChatManager.getInstance().findMessage(callId, userId, tid);
        if (chat == null || chat.fileType != MeetingModels.FileType.DocShare)
            return;

        final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(callKey, null);
        if (call != null)
            call.presenterName = presenterId;

        // presenterIsHost is true only when the presenter is the login user.
        chat.upload.presenterId = presenterId;
        chat.upload.presenterIsHost = MainActivity.isSelf(presenterId);

        if (PresentationManager.isPresenting(tid))
            PresentationManager.instance.logEvent("presenternotify");
    }

    /**
     * Viewer joins and leaves for a document share. When the login user leaves, or the owner ends
     * it for all, the server message, slide images and files are deleted and the message is
     * removed from the group chat.
     */
    @Override
    public void onPresentationStatus(String callId, String userId, String tid, String participantId, String status)
    {
        String callKey = userId;
        if (!TextUtils.isEmpty(userId) && userId.contains("_"))
        {
            final String[] parts = userId.split("_");
            callKey = parts[0];
            userId = parts[1];
        }

        final MeetingModels.ChatMessage chat = ChatManager.getInstance().findMessage(callId, userId, tid);
        if (chat == null || chat.fileType != MeetingModels.FileType.DocShare)
            return;

        // Participant ids are trimmed, and an empty or null id becomes "", so list checks compare
        // trimmed values.
        participantId = !TextUtils.isEmpty(participantId) ? participantId.trim() : "";

        if (status.equals("join"))
        {
            if (!chat.upload.viewers.contains(participantId))
            {
                chat.upload.viewers.add(participantId);
                // The first viewer of the login user's own group share with no presenter yet makes
                // the login user the announced presenter.
                if (chat.fromGroup && chat.outgoing && TextUtils.isEmpty(chat.upload.presenterId))
                    Moca.instance().notifyPresenterToAll(tid, MainActivity.loginUser.mobileNo);
            }
        } else if (status.equals("endall") || status.equals("left") || status.equals("leave"))
        {
            final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(callKey, null);
            if (call != null)
            {
                // "endall" clears the presenter name; "left" and "leave" store the leaving
                // participant instead.
                call.presenterName = status.equalsIgnoreCase("endall") ? "" : participantId;
                call.removePresentation(tid);
            }

            chat.upload.viewers.remove(participantId);

            final MeetingModels.Presentation upload = chat.upload;
            // True only for statuses containing "all", here "endall"; allLeft is set when that
            // comes from the owner.
            final boolean all = status.contains("all");
            if (MainActivity.isSelf(participantId))
                upload.hostLeft = true;
            else if (!upload.allLeft && all && upload.owner.equals(participantId))
                upload.allLeft = true;

            if (chat.upload.hostLeft || chat.upload.allLeft)
            {
                Moca.instance().deleteMessageByImId(chat.id);

                // Slides are numbered from 1: with slideCount 3 the files for slides 1, 2 and 3
                // are deleted from both the DocShare folder and the temp folder.
                int index = 1;
                while (index <= chat.sharedFile.slideCount)
                {
                    final String filename = chat.id + "slide" + index + ".png";
                    MediaFiles.deleteFile(MediaFiles.rootPath + "DocShare/" + filename);
                    MediaFiles.deleteFile(MediaFiles.getTempPath() + chat.id + "slide" + index + ".png");

                    index += 1;
                }

                MediaFiles.deleteFilesIn(chat.sharedFile.path);
                if (!TextUtils.isEmpty(userId))
                {
                    ArrayList<String> ids = new ArrayList<>();
                    ids.add(chat.id);
                    ChatManager.getInstance().removeMessages(ChatManager.toGroupId(userId), ids);
                }

                if (PresentationManager.isPresenting(tid))
                    ToastUtils.showToast("Document share end");
            }
        }
        // An open presentation closes itself with a back press when the share has ended, and
        // otherwise logs the status change.
        if (PresentationManager.isPresenting(tid))
        {
            if (chat.upload.hostLeft || chat.upload.allLeft)
                MainActivity.instance.onBackPressed();
            else
                PresentationManager.instance.logEvent("status");
        }
    }

    // endregion

    // region ServerDetail Helpers
    @Override
    public void onServerInfo(String version, String licenseExpiry, String status)
    {
        // Server details only refresh the version text, and only while the login screen is
        // showing.
        if (LoginFragment.isLoginShowing())
            LoginFragment.instance.updateVersionText();
    }
    // endregion


    // region unused
    @Override
    public void onForgetPassword(boolean success)
    {
        // A successful password reset returns to the login screen; a failure shows "Unable to
        // process".
        if (success)
        {
            MainActivity.instance.navigateTo(MeetingModels.Screen.Login, null);
            return;
        }

        ToastUtils.showToast("Unable to process");
    }

    @Override
    public void onChangePassword(boolean success)
    {
    }

    @Override
    public void onUpdateVoicemailInfo(boolean success, String voicemail, String header)
    {
    }

    @Override
    public void onVisualVoicemails(boolean success, List<MocaSettings.VisualVoicemail> list)
    {

    }

    @Override
    public void onReceiveIMTypingStatus(boolean status, String from)
    {
    }

    @Override
    public void onReceiveIMGroupTypingStatus(boolean status, String gid, String from)
    {
    }

    @Override
    public void onProfileInfoChanged(String status, MOCA_USER_PRESENCE userPresence, String errorMessage)
    {
    }

    @Override
    public void onMessageUsers(String msisdn, String gid, List<String> users)
    {
    }

    @Override
    public void onCheckUsers(String gid, String partId, List<String> exists, List<String> nonexists)
    {
    }

    @Override
    public void onCertVerifyStatus(boolean valid, String errorMessage)
    {
        // A valid certificate does not reset licenseState; only onInitialized does that.
        if (!valid)
        {
            ToastUtils.showToast("Certificate error");
            licenseState = 1; //CertErrorStatus
        }
    }

    @Override
    public void onGatewayInfo(String ip, String address, int status)
    {
    }

    @Override
    public void onServerTime(long utc, long loc, long calc)
    {
    }

    @Override
    public void onContact(MOCA_CONTACT contact, String status)
    {
    }

    @Override
    public void onReceivedPushCallRequest(String callId, String callerNo, boolean videoCall, String callerName, String otherInfo)
    {

    }

    @Override
    public void onReceivedPushConferenceRequest(String callId, String action, boolean videoCall)
    {

    }

    @Override
    public void onSentGroupIM(String status, String gid, String imId)
    {
        Bundle bundle = null;
        // A null bundle means the group send succeeded, as in onSentIM.
        if (!status.equals("success"))
        {
            bundle = new Bundle();
            bundle.putString("sent", status);
        }

        // A gid such as "777_2" keeps the part after "_", and the result is turned into its group
        // id form.
        final String contactId = ChatManager.toGroupId(gid.contains("_") ? gid.split("_")[1] : gid);

        ChatManager.getInstance().handleMessageUpdate(ChatManager.MessageAction.Sent, contactId, imId, bundle);
    }

    /**
     * Redraws the profile picture row: in the join dialog the first "profilePhoto" item, otherwise
     * in a selected settings screen every "profile" item.
     */
    @Override
    public void onProfilePictureChanged(boolean self, String msisdn)
    {
        if (MeetingDialog.isSettingsShowing())
        {
            if (MeetingDialog.instance.adapter != null)
            {
                for (int i = 0; i < MeetingDialog.instance.items.size(); i++)
                {
                    if (MeetingDialog.instance.items.get(i).key.equalsIgnoreCase("profilePhoto"))
                    {
                        MeetingDialog.instance.adapter.notifyItemChanged(i);
                        return;
                    }
                }
                return;
            }
        }
        else if (SettingsFragment.instance != null && SettingsFragment.instance.isSelected())
        {
            if (SettingsFragment.instance.adapter != null)
            {
                for (int i = 0; i < SettingsFragment.instance.items.size(); i++)
                {
                    if (SettingsFragment.instance.items.get(i).key.equalsIgnoreCase("profile"))
                        SettingsFragment.instance.adapter.notifyItemChanged(i);
                }
            }
        }
    }

    @Override
    public void onActiveDevices(String callId, List<MOCA_DEVICE_INFO> deviceInfoList, int size)
    {

    }

    @Override
    public void onUserLoggedIn(final MOCA_LOGIN_USER user)
    {
        // Copies the logged-in user's fields onto the shared loginUser; the display name falls
        // back to the trimmed mobile number, and the profile picture is fetched only when none is
        // stored.
        MeetingModels.AppUser info = MainActivity.loginUser;
        info.loggingIn = false;

        info.mobileNo = user.mobileNo.trim();
        info.displayName = TextUtils.isEmpty(user.displayName) ? MainActivity.loginUser.mobileNo : user.displayName;

        if (TextUtils.isEmpty(MainActivity.loginUser.profilePicture))
            MainActivity.loginUser.profilePicture = Moca.instance().getProfilePicture(true);
        info.email = user.email.trim();
        info.IsActive = user.IsActive;
        info.time = user.time;
        info.deviceName = user.deviceName;
        info.statusMsg = user.statusMsg;
        info.presence = user.presence;
        info.baseUrl = user.baseUrl;
        info.mapUrl = user.mapUrl;

        info.meetingRecordingOn = user.meetingRecordingOn;
        info.guest.set(user.guest);
        info.wbUrl = user.wbUrl;
        MainActivity.loggedIn = true;

        // Meeting links are built from the user's base URL; the prefix ends with "meetingid=",
        // ready for a meeting id to be appended.
        MeetingUrls.baseUrl = StringUtils.concatTwo(MainActivity.loginUser.baseUrl, "web/meeting.php?action=joinmeeting&owner=false&meetingid=");
        MediaFiles.initDirectories(MainActivity.appName);
        // Posted rather than called, so the sign-in progress is dismissed on the handler's thread.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                SignInController.dismissProgress();
            }
        });

        // blocked is set by onLatestClientInfo for client code "3003"; a blocked user still has
        // credentials saved when active as a user guest, but nothing below runs.
        if (info.blocked)
        {
            if (user.IsActive && info.guest.isByUser)
                SignInController.saveCredentials();
            return;
        }

        // An active user triggers a location update with argument 3 and tells ChatManager it is
        // logged in.
        if (user.IsActive)
        {
            MeetingUtils.updateLocation(3);
            ChatManager.getInstance().onNetworkChanged("loggedin");
        }

        if (user.IsActive && info.guest.isByUser)
        {
            // needsLogin makes onSDKConnected schedule ActivityReconnectRunnable instead of
            // joining pending calls.
            MainActivity.needsLogin = true;
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The condition is checked again a second later because loginUser may have
                    // changed while the task waited.
                    if (user.IsActive && MainActivity.loginUser.guest.isByUser)
                    {
                        SignInController.saveCredentials();
                        Moca.instance().getMeetings();
                        if (MeetingFragment.isMeetingActive())
                        {
                            MainActivity.instance.setActionBarTexts(null,"Meetings", null, "Refresh");
                            MeetingFragment.instance.loadMeetings();
                        }

                        // The preference prefix is switched to this user's number before
                        // preferences are loaded, so the values below are stored per user.
                        Prefs.setPrefix(user.mobileNo);
                        // A personal meeting id supplied by the server is simply stored; otherwise
                        // one is derived from the email by onPersonalMeeting.
                        if (user.guest != null && !TextUtils.isEmpty(user.guest.personalMeetingId))
                        {
                            Preferences.load();
                            Prefs.currentInstance.putString("PERSONAL_MEETING_ID", user.guest.personalMeetingId);
                        } else
                        {
                            Preferences.load();
                            final String meetingId = onPersonalMeeting(user.email);
                            final String previous = Prefs.currentInstance.getString("PERSONAL_MEETING_ID", null);
                            String personalMeeting = meetingId;
                            // Acts when at least one of the derived and stored ids exists and they
                            // differ, preferring the stored one. For example stored "123456" with
                            // derived "654321" creates meeting "123456" again; equal ids, or two
                            // empty ones, do nothing.
                            if ((!TextUtils.isEmpty(meetingId) || !TextUtils.isEmpty(previous))
                                    && (TextUtils.isEmpty(previous) || !previous.equals(meetingId)))
                            {
                                if (!TextUtils.isEmpty(previous))
                                    personalMeeting = previous;

                                MOCA_SCHEDULE_MEETING meeting = MeetingDialog.personalMeeting(personalMeeting);

                                // If creating the meeting fails, joining it and then ending it is
                                // tried instead; the id is stored only when one of the two SDK
                                // calls succeeds.
                                MOCA_STATUS_CODE result = Moca.instance().updateMeeting("create", meeting);
                                if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                                {
                                    Prefs.currentInstance.putString("PERSONAL_MEETING_ID", personalMeeting);
                                } else
                                {
                                    result = Moca.instance().joinMeetingNirvana(personalMeeting, personalMeeting, MeetingUtils.getDeviceName());
                                    if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                                    {
                                        Prefs.currentInstance.putString("PERSONAL_MEETING_ID", personalMeeting);
                                        Moca.instance().conferenceEnd(personalMeeting);
                                    }
                                }
                            }
                        }

                        // The landing screen opens unless a settings item or the call view is
                        // showing.
                        if (!MainActivity.isScreenOpen(MeetingModels.Screen.SettingsItem) && !MainActivity.isScreenOpen(MeetingModels.Screen.CallView))
                            MainActivity.instance.navigateTo(MeetingModels.Screen.Landing, null);
                    }
                }
            }, 1000);

            // Recordings are fetched half a second later, only when recording is enabled for the
            // user.
            if (MainActivity.loginUser.meetingRecordingOn)
            {
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Moca.instance().getRecordings();
                    }
                }, 500);
            }
        }

        // Every login that was not blocked refreshes the session one second later.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                MainActivity.instance.refreshSession();
            }
        }, 1000);

        if (TabsFragment.instance != null)
            TabsFragment.instance.updateTabVisibility();

        // Any earlier intent task is removed, so pending invites are processed once, five seconds
        // after the latest login.
        handler.removeCallbacks(handleIntentTask);
        handler.postDelayed(handleIntentTask, 5000);
    }

    // Derives a 6-digit personal meeting id from the MD5 of the given value
    private String onPersonalMeeting(String userId)
    {
        try
        {
            // A missing email makes getBytes throw, and the catch below then returns null.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(userId.getBytes());

            byte byteData[] = md.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte b : byteData)
            {
                // Masking with 0xff reads the byte as unsigned, so -1 becomes 255 and prints as
                // "ff" rather than a negative value.
                String hex = Integer.toHexString(0xff & b);
                // Single-digit values get a leading zero, for example 0x0a becomes "0a", so each
                // byte adds exactly two characters and the digest gives 32.
                if (hex.length() == 1)
                {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            userId = hexString.toString();
            // toHexString writes the letters a to f in lower case, so removing them leaves only
            // the decimal digits of the hex text.
            userId = userId.replaceAll("[a-z]", "");
            // Longer digit strings keep their first six digits.
            if (userId.length() > 6)
                userId = userId.substring(0, 6);
            else if (userId.length() < 6)
            {
                int count = 6 - userId.length();
                int index = 0;
                while (index < count)
                {
                    userId += userId + "0";
                    index++;
                }
            }
        } catch (Exception ex)
        {
            userId = null;
        }
        return userId;
    }

    @Override
    public void onDeviceToken(boolean status, String message)
    {
    }

    @Override
    public void onUpdateDepositVoicemail(boolean status, boolean disable)
    {
    }

    // endregion

    @Override
    public void onProfileDetails(MocaSettings.ProfileDetail detail)
    {
        MainActivity.loginUser.profileDetail.set(detail);

        // The limit is converted from megabytes to bytes: 25 MB gives 25 * 1024 * 1024 = 26214400.
        MeetingUtils.maxFileSize = detail.maxFtSizeInMb * 1024 * 1024;
        int max = MeetingUtils.maxFileSize / 1024 / 1024;
    }

    /**
     * One-to-one call request. A request whose sender is the login user is stored with incoming
     * false and does not ring.
     */
    @Override
    public void onReceivedCallRequest(String senderId, String callId, boolean video, String callType, String callerName)
    {
        try
        {
            MeetingModels.ContactUser sender = ChatManager.getInstance().findGroup(senderId);
            if (sender == null)
                sender = ChatManager.getInstance().getOrCreateGroup(senderId, null, null);

            boolean incoming = !MainActivity.isSelf(senderId);
            MeetingModels.MeetingState call = ChatManager.getInstance().findCall(callId, callId);
            if (call == null)
            {
                call = ChatManager.getInstance().createCall(sender.name, sender.id, incoming);
                call.topic = callId;
                call.meetingId = callId;
                call.mediaType = video ? MeetingModels.MediaType.Video : MeetingModels.MediaType.Audio;
                call.isGroup = false;

                ChatManager.getInstance().addCall(call);
            }

            // Channel details are kept only for a non-empty call type other than "pushcall"; the
            // caller name is stored in display form.
            if (!TextUtils.isEmpty(callType) && !callType.equalsIgnoreCase("pushcall"))
            {
                if (call.channel == null)
                {
                    call.channel = new MeetingModels.Channel();
                    if (!TextUtils.isEmpty(callerName))
                        call.channel.callerName = MeetingUtils.getDisplayName(callerName);
                }
                if (!TextUtils.isEmpty(callerName))
                    call.channel.callerName = MeetingUtils.getDisplayName(callerName);
            }
            // A ringing call is shown with its Accept and Reject actions.
            if (incoming && call.callStatus == MeetingModels.CallStatus.Incoming)
                MainActivity.instance.showCallAlert(callId, video ? "video" : "call", senderId, null, true);
        } catch (Exception ignored) { }
    }

    @Override
    public void onSdkComplete(String networkManager, String message)
    {

    }

    @Override
    public void onLatestClientInfo(String clientType, String clientVersion, String updateURL, String clientVersionCode, String resultString)
    {
        TritonUtil.parseInt(clientType, -1);
        // blocked is reset on every client info result; only code "3003" sets it again.
        MainActivity.loginUser.blocked = false;
        if (updateURL == null) updateURL = "";

        // "3002" and "3004" announce an available update, "3003" blocks the client; every code is
        // saved afterwards as "clientversioncode".
        switch (clientVersionCode)
        {
            case "3002":
            case "3004":
            {
                long lastToast = Prefs.currentInstance.getLong("lcvtoastat", -1);
                // The toast is shown at most once a day: with the last one 23 hours ago,
                // 82,800,000 ms is below 86,400,000 ms and it is skipped.
                if ((System.currentTimeMillis() - lastToast) > (24 * 3600 * 1000))
                {
                    Prefs.currentInstance.putLong2("lcvtoastat", System.currentTimeMillis());
                    ToastUtils.showToast(resultString);
                }

                // updateURL serves as the update type; "notify" and "warning" also set KAPPUPDATE
                // and refresh the first visible banner.
                MainActivity.loginUser.updateType = updateURL;
                MainActivity.loginUser.updateMessage = TextUtils.isEmpty(resultString) ? "Please download the latest version" : resultString;

                if (updateURL.equals("notify") || updateURL.equals("warning"))
                {
                    Prefs.currentInstance.putBoolean("KAPPUPDATE", true);

                    if (MeetingFragment.isMeetingActive())
                    {
                        MeetingFragment.instance.updateUpdateBanner();
                    }
                    else if (MeetingDialog.isSettingsShowing())
                        MeetingDialog.instance.processJoinSetting();
                    else if (ParticipantFragment.isCurrentMeeting(null))
                        ParticipantFragment.instance.updateKappUpdateBanner();
                }
                break;
            }

            case "3003":
            {
                // The blocked flag makes onUserLoggedIn stop early; the login screen is shown and
                // the message stays on screen with a -1 duration.
                MainActivity.loginUser.blocked = true;

                ToastUtils.showToast(resultString);

                long delay = 250;
                if (!LoginFragment.isLoginShowing())
                    MainActivity.instance.navigateTo(MeetingModels.Screen.Login, null);
                else
                    delay = 1;

                // Same timing as onLicenseExpired: 250 ms when navigation was needed, 1 ms when
                // the login screen was already showing.
                MainActivity.instance.handler.postDelayed(new OutOfDateRunnable(), delay);

                MainActivity.instance.showNetworkMessage(resultString, -1);
                break;
            }
        }
        Prefs.currentInstance.putString("clientversioncode", clientVersionCode);
    }

    @Override
    public void onHttpProgress(String fileName, String method, long transfered, long expected, long transferSpeed, long timeElapsed, boolean isDownload)
    {

    }

    @Override
    public void onInitializePreparing(MOCA_LOGIN_USER user)
    {

    }

    @Override
    public void onReceivedCallAccepted(String callId)
    {
        try
        {
            final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(null, callId);
            if (call == null)
                return;

            // The accepted call moves to Connecting; endCall reports "Unable to connect the
            // meeting" if it ends in this state.
            call.callStatus = MeetingModels.CallStatus.Connecting;

            if (CallFragment.isCallActive(call.meetingId))
                CallFragment.instance.updateCallView();
            else
                CallBannerController.instance.updateBanner(true);

            CallBannerController.instance.previewSession();
        } catch (Exception ignored) { }
    }

    @Override
    public void onRecording(boolean success, MocaSettings.MOCA_RECORDING record)
    {
        if (success)
        {
            // A successful recording result replaces the entry with the same id (compared ignoring
            // case) or is appended; the list screen reloads even when the result failed.
            MeetingModels.RecordingInfo info = new MeetingModels.RecordingInfo(record);
            ChatManager manager = ChatManager.getInstance();

            boolean added = false;
            for (int i = 0; i < manager.presences.size(); i++)
            {
                if (manager.presences.get(i).id.equalsIgnoreCase(info.id))
                {
                    manager.presences.set(i, info);
                    added = true;
                    break;
                }
            }
            if (!added)
                manager.presences.add(info);
        }

        if (RecordingListFragment.isFragmentActive())
            RecordingListFragment.instance.loadRecordings();
    }

    @Override
    public void onRecording(boolean status, String recordId, String action, String message)
    {

    }

    @Override
    public void onRecordingDelete(boolean status, String recordId)
    {
        // Only a successful delete with a non-empty id removes the first matching recording.
        if (status)
        {
            ChatManager manager = ChatManager.getInstance();
            if (!TextUtils.isEmpty(recordId))
            {
                for (int i = 0; i < manager.presences.size(); i++)
                {
                    if (manager.presences.get(i).id.equalsIgnoreCase(recordId))
                    {
                        manager.presences.remove(i);
                        break;
                    }
                }
            }

            if (RecordingListFragment.isFragmentActive())
                RecordingListFragment.instance.loadRecordings();
        }
    }

    @Override
    public void onRecordings(final List<MocaSettings.MOCA_RECORDING> items)
    {
        List<MeetingModels.RecordingInfo> recordings = new ArrayList<>();

        if (items.size() > 0)
        {
            // The list is reversed: items [r1, r2, r3] are stored as [r3, r2, r1], and the stored
            // list is replaced as a whole.
            for (int i = items.size() - 1; i >= 0; i--)
            {
                MeetingModels.RecordingInfo info = new MeetingModels.RecordingInfo(items.get(i));
                recordings.add(info);
            }
        }

        ChatManager manager = ChatManager.getInstance();
        manager.presences.clear();
        manager.presences.addAll(recordings);

        if (RecordingListFragment.isFragmentActive())
            RecordingListFragment.instance.loadRecordings();
    }

    @Override
    public void onDebugInfo(MocaSettings.DebugInfo info)
    {

    }

    @Override
    public void onSpecialDialPlan(String dnis, MocaSettings.SpecialDialPlan specialDialPlan)
    {

    }

    @Override
    public void onSpecialDialPlans(boolean status, List<MocaSettings.SpecialDialPlan> specialDialPlans)
    {

    }

    @Override
    public void onCallLog(MocaSettings.MOCA_CALL_LOG log)
    {

    }

    @Override
    public void onCallLogs(List<MocaSettings.MOCA_CALL_LOG> callLogs)
    {

    }

    @Override
    public void onPlayVoicemail(String localPath)
    {

    }

    @Override
    public void onPersonalContacts(boolean status, List<MocaSettings.PersonalContact> contacts)
    {

    }

    @Override
    public void onReceivedCallReject(String callId)
    {
        endCall(callId, "reject");
    }

    @Override
    public void onReceivedCallTerminated(String callId)
    {
        // A terminated call is torn down with the "timeout" action, so it ends as End.
        endCall(callId, "timeout");
    }

    // region Group Implements

    @Override
    public void onMessageCount(String gid, String mobileNo, String offlineIds, int unreadCount)
    {

    }

    @Override
    public void onProgressStatus(String tid, String msisdn, int percent, int totalSize, boolean download)
    {

    }

    @Override
    public void onPredefinedUiText(List<String> items)
    {

    }

    @Override
    public void onPaginationData(String gid, int start, int count, String from, String tid, List<MOCA_IM> items)
    {

    }

    @Override
    public void onExitedFromGroup(boolean status, String from, String actor)
    {

    }

    @Override
    public void onDeletedGroup(boolean status, String actor, String from, boolean forAll)
    {

    }

    @Override
    public void onDeleteIMByContact(boolean status, String contactId, boolean forAll)
    {

    }

    @Override
    public void onDeleteIMByGid(boolean status, String groupId, boolean forAll)
    {

    }

    @Override
    public void onCreatedGroup(boolean status, String groupId, String groupName)
    {

    }

    @Override
    public void onGroupPictureChanged(boolean status, String msisdn, String gid)
    {

    }

    @Override
    public void onGroupContactList(List<MOCA_GROUP_CONTACT> gci)
    {

    }

    @Override
    public void onContactInfo(String name, String pictureUrl, String msisdn, long statusTime)
    {

    }

    @Override
    public void onReceivedContactPicture(String msisdn, String pictureUrl)
    {

    }

    @Override
    public void onRenamedGroup(boolean status, String gid, String groupName)
    {

    }

    @Override
    public void onContactAddedToGroup(boolean status, String gid, String msisdn, String displayName)
    {

    }

    @Override
    public void onContactDeletedFromGroup(boolean status, String gid, String msisdn)
    {

    }

    @Override
    public void onChangeGroupRole(String group, String userId, MOCA_GROUP_ROLE groupRole)
    {

    }

    @Override
    public void onChangeGroupStatus(String group, String userId, String roleStatus)
    {

    }

    @Override
    public void onLocations(List<MocaSettings.MOCA_LOCATION> info)
    {

    }

    @Override
    public void onLocation(MocaSettings.MOCA_LOCATION info)
    {

    }


    @Override
    public void onMessageList(List<MOCA_IM> items)
    {

    }

    @Override
    public void onContactAdded(boolean status, String mobileNo)
    {

    }

    @Override
    public void onContactDeleted(boolean status, String mobileNo)
    {

    }

    @Override
    public void onContactInvited(boolean status, String mobileNo)
    {

    }

    @Override
    public void onContactBlocked(boolean status, String mobileNo, boolean showImmediate)
    {

    }

    @Override
    public void onContactUnblocked(boolean status, String mobileNo, boolean unfetch)
    {

    }

    @Override
    public void onContactMuted(boolean status, String mobileNo, MocaSettings.MOCA_NOTIFICATIONS options)
    {

    }

    @Override
    public void onGroupMuted(boolean status, String mobileNo, MocaSettings.MOCA_NOTIFICATIONS options)
    {

    }

    @Override
    public void onContactList(List<MOCA_CONTACT> finalList, List<MOCA_CONTACT> remove)
    {

    }

    @Override
    public void onReceivedReviewIM(MocaSettings.ReviewStatus reviewStatus, String mobileNo, String gid, String successIds, String failedIds)
    {

    }

    @Override
    public void onStarIM(boolean status, String groupId, String imId, String operation)
    {
        if (status && !TextUtils.isEmpty(groupId))
        {
            Bundle bundle = new Bundle();
            // true for "add" in any case, false for every other operation.
            bundle.putBoolean("star", operation.equalsIgnoreCase("add"));
            ChatManager.getInstance().handleMessageUpdate(ChatManager.MessageAction.Star, groupId, imId, bundle);
        }
    }

    @Override
    public void onStarGroupIM(boolean status, String groupId, String imId, String operation)
    {
        if (status && !TextUtils.isEmpty(groupId))
        {
            final MeetingModels.ContactUser group = ChatManager.getInstance().findGroup(ChatManager.toGroupId(groupId));
            if (group != null)
            {
                Bundle bundle = new Bundle();
                bundle.putBoolean("star", operation.equalsIgnoreCase("add"));
                // The group is found through the group form of the id, but the update is keyed by
                // the group's name.
                ChatManager.getInstance().handleMessageUpdate(ChatManager.MessageAction.Star, group.name, imId, bundle);
            }
        }
    }

    @Override
    public void onReceivedPrivacyStatus(boolean status, MocaSettings.MOCA_PRIVACY info)
    {

    }

    @Override
    public void onMyStatusList(List<MOCA_MYSTATUS_INFO> myStatusIds)
    {

    }

    @Override
    public void onMyStatusUpdate(boolean status, String message)
    {

    }

    @Override
    public void onMyStatusMutedContacts(List<String> mutedList)
    {

    }

    @Override
    public void onReceivedMyStatusList(List<MOCA_MYSTATUS_INFO> myStatusIds)
    {

    }

    @Override
    public void onReceivedMyStatusViewDetails(boolean success, MOCA_MYSTATUS_INFO viewDetails)
    {

    }

    @Override
    public void onReceivedMyStatusLikeDislikeInfo(boolean status, String id, String message, String likeJson, String dislikeJson)
    {

    }

    @Override
    public void onReceivedMyStatusDelete(boolean status, String message, String id)
    {

    }

    @Override
    public void onReceivedMyStatusViewCount(boolean status, String id, String message, int viewCount)
    {

    }

    @Override
    public void onReceivedUserStatus(String mobileNo, String status)
    {

    }

    @Override
    public void onVideoLayoutInfo(String meetingId, MocaSettings.VideoLayoutInfo info)
    {
        if (TextUtils.isEmpty(meetingId))
            return;

        // The meeting id is used as both lookup keys, and the layout is copied into the call's own
        // layoutInfo before the call screen redraws.
        final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(meetingId, meetingId);
        if (call == null)
            return;

        call.layoutInfo.set(info);

        if (CallFragment.isCallActive(meetingId))
            CallFragment.instance.updateLayout();
    }

    @Override
    public void onContactClientInfo(boolean status, String mobileNo, List<MocaSettings.ClientInfo> clientInfos)
    {

    }

    @Override
    public void onReceivedLikeDislikeInfo(boolean status, String id, String message, String likeJson, boolean fromStatusId)
    {

    }

    @Override
    public void onReceivedHostNotify(String mobileNo, String message)
    {

    }

    @Override
    public void onReceivedMediaQuality(MOCA_MEDIA_QUALITY_INFO info)
    {
        final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(null, info.getCallId());
        if (call == null)
            return;

        // Audio and video quality events are stored per call; the call screen shows them only when
        // it belongs to this call.
        if (info.isAudio())
            call.audioEvent = info.getEvent();
        else if (info.isVideo())
        {
            call.videoEvent = info.getEvent();

            // "videopause" sets the paused flag, "videoresume" clears it, and any other video
            // event keeps it; for example a paused call stays paused on a "videolow" event.
            call.videoPaused = info.getEvent().equalsIgnoreCase("videopause") || !info.getEvent().equalsIgnoreCase("videoresume") && call.videoPaused;
        }

        if (CallFragment.instance == null)
            return;

        if (info.getCallId().equals(CallFragment.callId))
        {
            final boolean audio = info.isAudio();
            CallFragment.instance.showMediaQuality(info.getEvent());
        }
    }

    @Override
    public void onReceivedUiFeatureMsg(boolean status, String msgId, String result, String msg)
    {

    }

    @Override
    public void onRestStatus(boolean status, String message)
    {

    }

    /**
     * An empty action announces a new breakout room, and any other action is the result of
     * starting an existing one. Afterwards the first screen that shows this meeting (breakout
     * list, participants, call header) is refreshed.
     */
    @Override
    public void onBreakoutCreate(final String action, final String id, final String roomId, String time, String roomName, int duration, final List<String> members)
    {
        final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(id, null);
        if (call == null)
            return;

        if (TextUtils.isEmpty(action))
        {
            final MeetingModels.MeetingSession session = MeetingModels.MeetingSession.create(id, roomId, roomName, time, duration, true, members);
            call.sessions.add(session);

            // If the login user is among the members it is moved to the room at once; otherwise
            // each member is marked "moveTo" in the main call.
            if (members != null && members.size() != 0)
            {
                if (members.contains(MainActivity.loginUser.mobileNo))
                {
                    MainActivity.instance.showBreakoutMessage("moveTo", roomName, true);
                    if (CallFragment.isCallActive(id))
                        CallFragment.instance.showBreakoutMessage("moveTo", roomName);
                    call.activeBreakoutId = roomId;
                }
                else
                {
                    for (String m : members)
                        call.setParticipantStatus(session.info.breakoutId, m, "moveTo");
                }
            }
        }
        else
        {
            final MeetingModels.MeetingSession session = call.findSession(roomId);
            if (session != null)
            {
                // "success" starts the room now and marks it Connected; any other action marks it
                // End. The active breakout id follows that result only for the session the user is
                // in.
                final boolean success = "success".equals(action);
                if (success)
                    session.startTime = System.currentTimeMillis();
                session.callStatus = success ? MeetingModels.CallStatus.Connected : MeetingModels.CallStatus.End;
                session.info.breakoutId = roomId;
                if (session.isActive())
                {
                    call.activeBreakoutId = success ? roomId : "";
                    if (success)
                    {
                        MainActivity.instance.showBreakoutMessage("moveTo", session.info.title, true);
                        if (CallFragment.isCallActive(id))
                            CallFragment.instance.showBreakoutMessage("moveTo", session.info.title);
                    }
                }

                if (BreakoutFragment.isBreakoutActive(session.topic))
                    BreakoutFragment.instance.updateState(session.callStatus);
            }
        }

        if (BreakoutsFragment.isActiveMeeting(id))
            BreakoutsFragment.instance.refreshList();
        else if (ParticipantFragment.isCurrentMeeting(id))
            ParticipantFragment.instance.refreshParticipants();
        else if (CallFragment.isCallActive(id))
            CallFragment.instance.refreshHeader();
    }

    @Override
    public void onBreakoutEnd(String status, String id, String roomId)
    {
        final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(id, null);
        if (call == null)
            return;

        // A non-empty status other than "success" ignores the end notice.
        if (!TextUtils.isEmpty(status) && !"success".equals(status))
        {
            return;
        }

        final MeetingModels.MeetingSession session = call.findSession(roomId);
        if (session != null && session.isActive())
        {
            MainActivity.instance.showBreakoutMessage("end", null, true);
            if (CallFragment.isCallActive(id))
                CallFragment.instance.showBreakoutMessage("end", session.info.title);
        }

        final MeetingModels.MeetingState mainSession = call.findSession(roomId);
        if (mainSession != null)
        {
            // Participant ids are copied first so setParticipantStatus runs over the copy rather
            // than while participants is being iterated; a self participant also clears the active
            // breakout id.
            final ArrayList<String> ids = new ArrayList<>();
            for (final MeetingModels.Participant i : mainSession.participants)
            {
                if (MainActivity.isSelf(i.id))
                    call.activeBreakoutId = "";
                ids.add(i.id);
            }

            for (final String i : ids)
                call.setParticipantStatus(roomId, i, "end");
        }

        // The first session for the room is removed and the loop stops at once, since continuing a
        // for-each after a removal would throw ConcurrentModificationException.
        for (final MeetingModels.MeetingSession s : call.sessions)
        {
            if (s.info.breakoutId.equals(roomId))
            {
                call.sessions.remove(s);
                break;
            }
        }

        MeetingUtils.endSubSession(id, roomId);
        if (BreakoutsFragment.isActiveMeeting(id))
            BreakoutsFragment.instance.refreshList();
        else if (BreakoutFragment.isBreakoutActive(id))
            BreakoutFragment.instance.updateState(MeetingModels.CallStatus.End);
        else if (ParticipantFragment.isCurrentMeeting(id))
            ParticipantFragment.instance.refreshParticipants();
        else if (CallFragment.isCallActive(id))
            CallFragment.instance.updateCallView();
    }

    @Override
    public void onBreakoutLeave(String status, String id, String roomId, String memberId)
    {
        final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(id, null);
        if (call == null)
            return;

        // A non-empty status other than "success" ignores the leave notice.
        if (!TextUtils.isEmpty(status) && !"success".equals(status))
            return;

        call.setParticipantStatus(roomId, memberId, "leave");
        // When the login user leaves, its active breakout id is cleared and the sub-session is
        // ended locally.
        if (MainActivity.isSelf(memberId))
        {
            call.activeBreakoutId = "";
            MainActivity.instance.showBreakoutMessage("leave", null, true);
            MeetingUtils.endSubSession(id, roomId);
        }

        final MeetingModels.MeetingSession session = call.findSession(roomId);
        if (session != null && !TextUtils.isEmpty(memberId))
        {
            session.setJoined(memberId, false);
        }

        if (BreakoutsFragment.isActiveMeeting(id))
            BreakoutsFragment.instance.refreshList();
        else if (BreakoutFragment.isBreakoutActive(roomId))
            BreakoutFragment.instance.refreshParticipants();
        else if (ParticipantFragment.isCurrentMeeting(id))
            ParticipantFragment.instance.refreshParticipants();
    }

    @Override
    public void onBreakoutMoveTo(String status, String id, String roomId, List<String> members)
    {
        // An empty member list is dropped before the call lookup.
        if (members == null || members.size() == 0)
            return;

        final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(id, null);
        if (call == null)
            return;

        if (!TextUtils.isEmpty(status) && !"success".equals(status))
            return;

        final MeetingModels.MeetingSession session = call.findSession(roomId);
        if (session != null)
        {
            boolean self = false;
            // Each member is marked joined and moved; if the login user is among them, the room
            // becomes its active breakout and the move message is shown once after the loop.
            for (final String m : members)
            {
                if (MainActivity.isSelf(m))
                {
                    call.activeBreakoutId = roomId;
                    self = true;
                }
                session.setJoined(m, true);
                call.setParticipantStatus(session.info.breakoutId, m, "moveTo");
            }

            if (self)
            {
                MainActivity.instance.showBreakoutMessage("moveTo", session.info.title, true);
                if (CallFragment.isCallActive(id))
                    CallFragment.instance.showBreakoutMessage("moveTo", session.info.title);
            }
        }

        if (BreakoutsFragment.isActiveMeeting(id))
            BreakoutsFragment.instance.refreshList();
        else if (ParticipantFragment.isCurrentMeeting(id))
            ParticipantFragment.instance.refreshParticipants();
    }

    @Override
    public void onBreakoutMoveFrom(String status, String id, String roomId, List<String> members)
    {
        if (!TextUtils.isEmpty(status) && !"success".equals(status))
            return;

        final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(id, null);
        if (call == null)
            return;

        if ((TextUtils.isEmpty(status) || "success".equals(status)) && members != null && members.size() > 0)
        {
            final MeetingModels.MeetingSession session = call.findSession(roomId);
            if (session != null)
            {
                boolean self = false;
                // Each member is marked as having left the room; if the login user is among them,
                // its active breakout id is cleared.
                for (final String m : members)
                {
                    if (MainActivity.isSelf(m))
                    {
                        call.activeBreakoutId = "";
                        self = true;
                    }
                    session.setJoined(m, false);
                    call.setParticipantStatus(session.info.breakoutId, m, "moveFrom");
                }

                if (self)
                {
                    MainActivity.instance.showBreakoutMessage("moveFrom", null, true);
                    if (CallFragment.isCallActive(id))
                        CallFragment.instance.showBreakoutMessage("moveFrom", session.info.title);
                }
            }

            // The first matching screen refreshes; an open breakout room screen instead removes
            // each moved member one by one.
            if (BreakoutsFragment.isActiveMeeting(id))
                BreakoutsFragment.instance.refreshList();
            else if (ParticipantFragment.isCurrentMeeting(id))
                ParticipantFragment.instance.refreshParticipants();
            else if (BreakoutFragment.isBreakoutActive(roomId))
            {
                for (final String m : members)
                    BreakoutFragment.instance.removeParticipant(m);
            }
        }
    }

    /**
     * Participant events for a conference. Ids with a breakout suffix are handled apart and return
     * early; whiteboard joins open a whiteboard session; the rest update participants, mute,
     * recording and media state, and then one visible screen is refreshed.
     */
    @Override
    public void onConferenceParticipantStatus(String from, String callId, String mediaType, String ptype, String userId)
    {
        String callKey = callId;
        String breakoutId = null;
        if (callKey.contains("_"))
        {
            final String[] parts = callKey.split("_");
            callKey = parts[0];
            breakoutId = parts[1];
        }
        final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(callKey, null);
        if (call == null)
            return;

        if (!TextUtils.isEmpty(breakoutId))
        {
            boolean started = ptype.equals("sessionstarted");
            call.setParticipantStatus(breakoutId, userId, ptype);
            call.updateSessionState(userId, mediaType, started);

            // A started or stopped video session schedules a video request unless the call already
            // sends and receives video ("sendrecv").
            if ((ptype.equals("sessionstarted") || ptype.equals("sessionstopped")) && call.isConnected())
            {
                if (mediaType.equals("video"))
                {
                    if (!call.videoDirection.equals("sendrecv"))
                        CallNotifier.scheduleVideoRequest(callKey, started);
                }
            }

            if (CallFragment.isCallActive(call.meetingId))
                CallFragment.instance.updateParticipants();
            return;
        }

        // The user id is trimmed, and an empty or null id becomes "".
        String id = TextUtils.isEmpty(userId) ? "" : userId.trim();

        if (!TextUtils.isEmpty(mediaType) && mediaType.equals("wb"))
        {
            switch (ptype)
            {
                case "joinsuccess":
                    if (callKey != null)
                    {
                        WhiteboardFragment.switchSession(callKey);

                        // Rings unless the joining user is the login user: an empty own number, or
                        // an id that differs from it, gives true.
                        final boolean ring = TextUtils.isEmpty(MainActivity.loginUser.mobileNo) || !MainActivity.loginUser.mobileNo.equals(id);

                        final MeetingModels.ChatStyle activeConversation = new MeetingModels.ChatStyle();
                        activeConversation.isGroup = true;
                        activeConversation.sessionId = callKey;
                        activeConversation.userId = id;
                        activeConversation.id = callKey;
                        activeConversation.displayName = id;
                        activeConversation.isActive = true;
                        WhiteboardFragment.sessions.add(activeConversation);

                        final MeetingModels.MeetingState wbCall = ChatManager.getInstance().createCall(id, activeConversation.displayName, true);
                        wbCall.topic = activeConversation.id;
                        wbCall.meetingId = activeConversation.id;
                        wbCall.peerId = activeConversation.displayName;
                        wbCall.isGroup = activeConversation.isGroup;
                        wbCall.sessionId = activeConversation.sessionId;
                        wbCall.mediaType = MeetingModels.MediaType.WB;
                        ChatManager.getInstance().addCall(wbCall);

                        // A session id already in activeSessionIds is not alerted again, so one
                        // alert per whiteboard session.
                        if (activeConversation.isActive && !WhiteboardFragment.activeSessionIds.contains(activeConversation.id))
                        {
                            WhiteboardFragment.activeSessionIds.add(activeConversation.id);

                            if (ring)
                            {
                                MainActivity.instance.resumeLanding();
                                MainActivity.instance.showCallAlert(activeConversation.id, "groupwbim", null, callKey, true);
                            }
                        }
                    }
                    break;
            }
        }

        switch (ptype)
        {
            case "reject":
            {
                call.addParticipantEvent(id, ptype);

                // Only the first participant with this id is removed, and the loop stops at once,
                // because removing inside a for-each and continuing would throw.
                for (final MeetingModels.Participant participant : call.participants)
                {
                    if (participant.id.equals(id))
                    {
                        call.participants.remove(participant);
                        MainActivity.instance.playJoinLeaveSound(call.meetingId, false);
                        break;
                    }
                }
                break;
            }
            case "joined":
            {
                call.addParticipantEvent(id, ptype);
                MainActivity.instance.playJoinLeaveSound(call.meetingId, true);

                // While in the lobby, the waiting sound stops when the joining id equals the
                // call's conferenceId.
                if (call.waitingForLobby && call.conferenceId.equals(id))
                {
                    AlertManager.getInstance().stopSound(call.meetingId, "audio");
                }
                break;
            }
            case "speaking":
            {
                call.setSpeaking(id);
                break;
            }
            case "mute":
            case "unmute":
            case "muted":
            case "unmuted":
            {
                // "mute" and "muted" mean muted, "unmute" and "unmuted" unmuted; when setMuted
                // returns false the method returns before any screen refresh.
                boolean mute = ptype.equals("mute") || ptype.equals("muted");

                if (!call.setMuted(id, mute))
                    return;

                // A host mute of the login user is recorded in mutedByHost and reported with a
                // toast.
                if (call.isOwner && MainActivity.isSelf(id))
                {
                    call.mutedByHost = mute;
                    if (mute)
                        ToastUtils.showToast("You have been muted by host");
                }

                break;
            }
            case "selfmuted":
            case "selfunmuted":
            {
                if (call.setMuted(id, false))
                {
                    if (ParticipantFragment.isCurrentMeeting(call.meetingId))
                        ParticipantFragment.instance.refreshParticipants();
                    else if (CallFragment.isCallActive(call.meetingId))
                        CallFragment.instance.updateParticipants();
                }

                boolean mute = ptype.equals("selfmuted");

                // Only a real change to the participant's muted flag continues; an unchanged flag
                // returns before the screen refresh, and an owner's own change is copied to
                // selfMuted.
                boolean updated = false;
                for (final MeetingModels.Participant participant : call.participants)
                {
                    if (participant.id.equals(id))
                    {
                        if (participant.muted != mute)
                        {
                            participant.muted = mute;
                            updated = true;
                        }
                        break;
                    }
                }

                if (!updated)
                    return;

                if (call.isOwner && MainActivity.isSelf(id))
                    call.selfMuted = mute;
                break;
            }
            case "recordstarted":
            {
                call.recording = true;
                break;
            }
            case "recordcanceled":
            case "recordstopped":
            case "canceled":
            // Pausing a recording counts as stopped here, the same as cancel and stop.
            case "recordpaused":
            {
                call.recording = false;
                break;
            }
            case "timeout":
            case "removed":
            case "left":
            {
                call.addParticipantEvent(id, ptype);
                for (MeetingModels.Participant participant : call.participants)
                {
                    if (participant.id.equals(id))
                    {
                        call.participants.remove(participant);

                        MainActivity.instance.playJoinLeaveSound(call.meetingId, false);
                        break;
                    }
                }
                break;
            }
            case "sessionstarted":
            {
                call.updateSessionState(id, mediaType, true);
                if (call.isConnected() && mediaType.equals("video"))
                {
                    // A call already sending and receiving video needs no request, so the break
                    // skips it.
                    if (call.videoDirection.equals("sendrecv"))
                        break;

                    CallNotifier.scheduleVideoRequest(callKey, true);
                }
                break;
            }
            case "sessionstopped":
            {
                call.updateSessionState(id, mediaType, false);

                if (call.isConnected() && mediaType.equalsIgnoreCase("video"))
                {
                    if (call.videoDirection.equals("sendrecv"))
                        break;

                    CallNotifier.scheduleVideoRequest(callKey, false);
                }
                break;
            }
        }

        // Only the first matching target is refreshed: the call screen, then the participant list,
        // then a running AppController, then a visible contact picker.
        if (CallFragment.isCallActive(call.meetingId))
        {
            CallFragment.instance.updateParticipants();
        } else if (ParticipantFragment.isCurrentMeeting(call.meetingId))
            ParticipantFragment.instance.refreshParticipants();
        else if (AppController.isRunning())
            AppController.mediaSaver.toggle(true, null);
        else if (ContactsPickerFragment.instance != null && ContactsPickerFragment.instance.isSelected())
            ContactsPickerFragment.instance.refreshContacts();


        if (MainActivity.instance != null)
            MainActivity.instance.hideInfoBar();
    }

    @Override
    public void onConferenceSpotlight(boolean status, String message, String callId)
    {

    }

    @Override
    public void onConferenceLectureMode(boolean status, String message, String callId)
    {

    }

    @Override
    public void onConferenceChangeRole(boolean status, String message, String callId)
    {

    }

    /**
     * Join confirmation. An id with "_" keeps the part before it.
     */
    @Override
    public void onConferenceJoined(String callId)
    {
        String path = callId;
        if (path.contains("_"))
            path = path.split("_")[0];

        final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(path, null);
        if (call == null)
        {
            // With no tracked call, a meeting id saved under RECONNECT_CALLID is ended ("endall"
            // saved state) or left as soon as the SDK reports joining it; the keys are cleared
            // only when that SDK call returns OK, so a failure keeps them for the next report.
            final String key1 = Prefs.currentInstance.getString("RECONNECT_CALLID", null);
            final String key2 = Prefs.currentInstance.getString("RECONNECT_CALL_END_STATE", null);
            if (TextUtils.isEmpty(key1) || !key1.equalsIgnoreCase(path))
                return;
            boolean ended = !TextUtils.isEmpty(key2) && key2.equalsIgnoreCase("endall") ? Moca.instance().conferenceEnd(key1) == MOCA_STATUS_CODE.MOCA_STATUS_OK : Moca.instance().conferenceLeave(key1) == MOCA_STATUS_CODE.MOCA_STATUS_OK;
            if (!ended)
                return;

            Prefs.currentInstance.putString("RECONNECT_CALLID", "");
            Prefs.currentInstance.putString("RECONNECT_CALL_END_STATE", "");
            return;
        }

        // The camera is checked only for video calls and the microphone for every joined call.
        if (call.isVideoCall())
            PermissionHelper.hasPermission(Permission.CAMERA, true);
        PermissionHelper.hasPermission(Permission.RECORD_AUDIO, true);

        call.connecting = false;
        if (call.waitingForLobby)
            call.waitingForLobby = false;

        if (CallFragment.isCallActive(path))
        {
            CallFragment.instance.updateCallState("join", false);
        }

        CallBannerController.instance.updateBanner(false);
    }

    /**
     * Join progress for a meeting or one of its breakouts. A breakout id marks that session
     * Connected and returns without touching sounds or the lobby state.
     */
    @Override
    public void onConferenceJoining(String callId, String action)
    {
        String callKey = callId;
        String breakoutId = null;
        if (callKey.contains("_"))
        {
            final String[] parts = callKey.split("_");
            callKey = parts[0];
            breakoutId = parts[1];
        }

        final MeetingModels.MeetingState call = ChatManager.getInstance().findCall(callKey, null);
        if (call == null)
            return;

        if (!TextUtils.isEmpty(breakoutId))
        {
            final MeetingModels.MeetingSession session = call.findSession(breakoutId);
            if (session != null)
            {
                session.callStatus = MeetingModels.CallStatus.Connected;
                if (CallFragment.isCallActive(callKey))
                    CallFragment.instance.updateCallState(action, false);
            }
            return;
        }


        // The ringing sound stops for every main-meeting joining update.
        AlertManager.getInstance().stopSound(callKey, "audio");

        // In the lobby the waiting sound plays and the speaker is forced on;
        // onReceivedCallConnected turns the speaker off again if the call is still waiting when it
        // connects.
        if (action.equals("waiting"))
        {
            call.waitingForLobby = true;

            ToastUtils.showToast("Waiting in lobby");

            AlertManager.getInstance().playSound(callKey, "audio", false, R.raw.waiting_in_the_lobby, "");

            Moca.instance().setSpeakerphoneOn(true);
            call.speakerOn = true;
        }
        if (CallFragment.isCallActive(callKey))
            CallFragment.instance.updateCallState(action, false);
    }

    @Override
    public void onReceivedLikeDislikeInfo(boolean status, String statusId, String message, List<String> userDisplayList, List<String> userMobileNoList)
    {
    }

    //endregion
}
