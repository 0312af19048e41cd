/*
 * Collects static helpers that drive meeting, chat, presentation and sharing actions through the
 * Moca SDK singleton and then update the MeetingState rooms held by ChatManager and the
 * MainActivity screen stack. Most methods look up a room or message, make one or more Moca calls,
 * and change local state or the UI only when the returned status is MOCA_STATUS_OK, showing a
 * toast on some failures. Three static fields are shared between calls: activeDialog for the
 * session picker, pendingDownloads for file ids whose download request failed, and uiHandler for
 * delayed video requests. handleMeetingJoin runs joinMeeting with its checks enabled and then
 * records the joined meeting.
 */
package app.meeting;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import app.meeting.MeetingModels.MeetingState;
import app.meeting.MeetingModels.CallStatus;
import app.meeting.MeetingModels.ChatMessage;
import app.meeting.MeetingModels.ContactUser;
import app.meeting.MeetingModels.FileType;
import app.meeting.MeetingModels.JoinedMeeting;
import app.meeting.MeetingModels.MediaType;
import app.meeting.MeetingModels.MeetingSession;
import app.meeting.MeetingModels.MessageStatus;
import app.meeting.MeetingModels.MessageTarget;
import app.meeting.MeetingModels.Participant;
import app.meeting.MeetingModels.Recipient;
import app.meeting.MeetingModels.ScheduledMeeting;
import app.meeting.MeetingModels.Screen;
import app.meeting.MeetingModels.WhiteboardAction;
import app.meeting.MeetingModels.ChatStyle;
import app.ui.dialog.WhiteboardFragment;
import app.chat.media.CalendarSync;
import app.chat.media.AlertManager;
import app.chat.media.AudioRouteUtil;
import app.chat.media.MediaFiles;
import app.chat.media.MeetingPasswordListener;
import app.chat.media.MeetingUtils;
import app.meeting.media.PasswordShowListener;
import app.chat.media.Permission;
import app.chat.media.PermissionHelper;
import app.chat.media.Prefs;
import app.chat.media.ToastUtils;
import app.text.StringUtils;
import com.pelvino.nirvana.AlarmNotifyReceiver;
import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, so the three fields below are shared by all callers in the process, and
 * the methods dereference MainActivity.instance and CallFragment.instance without null checks.
 */
public class CallNotifier {

    /**
     * Holds the dialog last built by showSessionList, so showing a second list replaces the
     * reference to the first; the Cancel button and the hide branch of showSessionList dismiss it
     * through this field.
     */
    public static AlertDialog activeDialog;
    /**
     * queueDownload appends the file id here when downloadFile does not return OK; duplicates are
     * not filtered, and nothing in this class removes entries.
     */
    public static List<String> pendingDownloads = new ArrayList<>();
    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * first loads this class; scheduleVideoRequest posts its delayed runnables here.
     */
    public static Handler uiHandler = new Handler();

    /**
     * Turns local video of a connected call on or off with conferenceAddVideo or
     * conferenceDropVideo, then adjusts recvOnly and activityMode on success. It returns silently
     * when the call is missing, not connected, or already in the requested videoMode. A room
     * without videoEnabled makes no SDK call, so status stays null and the failure toast is shown.
     */
    public static void updateVideoState(final String sessionId, final String videoMode, final boolean enable) {
        MeetingState room = ChatManager.getInstance().findCall(sessionId, sessionId);
        if (room == null || !room.isConnected() || room.videoMode.equals(videoMode))
            return;

        // Stays null on every path that makes no Moca call, and the check below treats that the
        // same as a failed call.
        MOCA_STATUS_CODE status = null;

        if (room.videoEnabled) {
            // Only an existing video call can have its video dropped; an enable request on a video
            // call falls through to the add branch instead.
            if (room.isVideoCall() && !enable) {
                status = Moca.instance().conferenceDropVideo(room.getSessionId(true));
                if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK && videoMode.equals("sendrecv")) {

                }
            } else if (enable) {
                // Without camera permission no add call is made, so status remains null and the
                // failure toast appears while the permission request is shown.
                if (PermissionHelper.hasPermission(Permission.CAMERA, false)) {
                    // An empty mode is sent to the SDK as sendrecv; the value stored on the room
                    // afterwards is the passed mode as given.
                    if (TextUtils.isEmpty(videoMode))
                        status = Moca.instance().conferenceAddVideo(room.getSessionId(true), "sendrecv");
                    else
                        status = Moca.instance().conferenceAddVideo(room.getSessionId(true), videoMode);
                    room.videoMode = videoMode;
                } else {
                    // request code for the camera permission
                    PermissionHelper.requestPermissions(2016, Permission.CAMERA);
                }
            }
        }

        // On OK the room's flags are brought in line with the new media state; a null or non-OK
        // status goes to the toast.
        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            if (room.videoEnabled) {
                if (room.isVideoCall()) {
                    // An active spotlight is cleared by passing an empty user to
                    // conferenceSpotlight, keyed by meetingId rather than the session id used for
                    // the add and drop calls.
                    if (!TextUtils.isEmpty(room.spotlightUser)) {
                        Moca.instance().conferenceSpotlight(room.meetingId, "");
                    }
                    room.recvOnly = false;
                } else if (videoMode.equalsIgnoreCase("recvonly")) {
                    room.recvOnly = true;
                }

                // Every successful change forces the activity mode to vad; because the comparison
                // ignores case, a stored value such as VAD is kept unchanged.
                if (!room.activityMode.equalsIgnoreCase("vad")) {
                    room.activityMode = "vad";
                }
            }
        } else {
            ToastUtils.showToast("Unable to process.");
        }
    }

    /**
     * Works out where a file message's thumbnail or file lives locally and starts any download
     * that is still needed. A message past the age limit whose original and local files are both
     * unreadable is marked failed and not downloaded. Otherwise localPath is set to an existing
     * local file or to a derived thumbnail path, and then either a thumbnail or the full file is
     * requested.
     */
    public static void prepareThumbnail(ChatMessage msg) {
        boolean supportThumb;
        String path = null;

        // Example: with neither path readable and daysBetween reporting 5 for the message time and
        // now, errorText and failed are set and the method returns; at 2 it carries on and may
        // download again.
        if (!MediaFiles.isReadableFile(msg.sharedFile.path) && !MediaFiles.isReadableFile(msg.sharedFile.localPath)
                && MeetingUtils.daysBetween(msg.timestamp, System.currentTimeMillis()) > 3.0f) {
            msg.errorText = "File is not available";
            msg.failed = true;
            return;
        }

        // Audio and document-share messages have no thumbnail, so they skip the thumbnail branch
        // and go straight to a full-file download when the original is missing.
        if (msg.fileType == FileType.FtAudio || msg.fileType == FileType.DocShare)
            supportThumb = false;
        else
            supportThumb = true;

        // A readable localPath is kept; otherwise a name is derived from the media folder for the
        // file type, the message id and a _thumbnail. suffix.
        if (MediaFiles.isReadableFile(msg.sharedFile.localPath)) {
            path = msg.sharedFile.localPath;
        }
        else {
            // Images and videos have their own folders; every other type, including audio and
            // generic files, uses the documents folder.
            String base = msg.fileType == FileType.FtImage ? MediaFiles.getImagesPath()
                    : msg.fileType == FileType.FtVideo ? MediaFiles.getVideosPath()
                    : MediaFiles.getDocsPath();
            base = StringUtils.appendTwoAndReturn(new StringBuilder().append(base), msg.id, "_thumbnail.");

            // The png name is tried first, then jpg, and when neither exists the png name becomes
            // the target, so localPath names a thumbnail location even before anything is
            // downloaded.
            if (MediaFiles.isReadableFile(base + "png")) {
                path = StringUtils.appendTwoAndReturn(new StringBuilder(), base, "png");
            }
            else if (MediaFiles.isReadableFile(base + "jpg")) {
                path = StringUtils.concatTwo(base, "jpg");
            }
            else
                path = StringUtils.appendTwoAndReturn(new StringBuilder(), base, "png");
        }

        // localPath is overwritten for every message that passes the age check, so later readers
        // see the path chosen above.
        msg.sharedFile.localPath = path;

        // True only for types that have thumbnails when neither the original file nor the chosen
        // local path is readable, so nothing is on disk to show yet.
        boolean hasThumb = supportThumb && !MediaFiles.isReadableFile(msg.sharedFile.path) && !MediaFiles.isReadableFile(msg.sharedFile.localPath);

        if (hasThumb) {
            // Messages created on this device (isLocal) start no download here.
            if (msg.isLocal) return;

            // Generic files are fetched in full through queueDownload with the original path,
            // while images and videos request only a thumbnail by message id.
            if (msg.fileType == FileType.FtFile)
                queueDownload(msg.id, msg.sharedFile.path);
            else
                Moca.instance().downloadThumbnail(msg.id);
            return;
        }else if (MediaFiles.isReadableFile(msg.sharedFile.path)) {
            return;
        }

        String fileId = msg.sharedFile.fileId;

        // The message id is used as the download id, and queueDownload skips the request when the
        // path is already readable or the user is not active.
        queueDownload(msg.id, msg.sharedFile.path);
    }

    /**
     * Ends the presentation for everyone when endAll is set, otherwise only leaves it, and on OK
     * deletes the related message by IM id. If this device is presenting, it also removes the
     * slide files, removes an uploaded presentation from the active call, and pops one screen, or
     * two when endAll is set.
     */
    public static void endPresentation(String sessionId, boolean endAll) {
        MOCA_STATUS_CODE status = endAll ? Moca.instance().presentationEnd(sessionId)
                : Moca.instance().presentationLeave(sessionId);

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            Moca.instance().deleteMessageByImId(sessionId);
            if (PresentationManager.isPresenting(null)) {
                PresentationManager manager = PresentationManager.instance;
                List<Recipient> recipients = manager.state.recipients;
                // A null or empty recipient list skips file cleanup entirely.
                if (recipients != null && recipients.size() != 0) {
                    // The first recipient path is taken as the slide folder: stripping /slide1.png
                    // from it gives the directory whose remaining files are deleted, so
                    // /x/slides/slide1.png yields /x/slides. A first path without that suffix is
                    // passed on unchanged.
                    String _path = "";
                    for (Recipient r : manager.state.recipients) {
                        MediaFiles.deleteFile(r.path);
                        if (TextUtils.isEmpty(_path)) _path = r.path;
                    }
                    _path = _path.replace("/slide1.png", "");
                    MediaFiles.deleteFilesIn(_path);
                }
                // The presentation id is removed from the active call only when state.uploaded is
                // set and getActiveCall returns a room.
                if (manager.state.uploaded) {
                    MeetingState room = ChatManager.getInstance().getActiveCall();
                    if (room != null)
                        room.removePresentation(manager.state.id);
                }
                // Each onBackPressed leaves one screen; ending for everyone backs out of a second
                // screen as well.
                MainActivity.instance.onBackPressed();
                if (endAll) {
                    MainActivity.instance.onBackPressed();
                }
            }
        }
    }

    /**
     * Leaves a share for a call when type is reject or end; any other type does nothing. The part
     * of sessionId before the first underscore is the call id, so abc_2 looks up call abc, while
     * the full abc_2 is passed to conferenceSharingLeave and the sound and fragment checks.
     */
    public static void endSharing(String sessionId, String type) {
        String callId = sessionId.contains("_") ? sessionId.split("_")[0] : sessionId;
        MeetingState room = ChatManager.getInstance().findCall(callId, null);
        // A room with neither docShareId nor wbId set is left untouched.
        if (room == null || (TextUtils.isEmpty(room.docShareId) && TextUtils.isEmpty(room.wbId)))
            return;

        switch (type) {
            case "reject":
            case "end":
                Moca.instance().conferenceSharingLeave(sessionId);
                // The share sound is stopped and shareState set to End before updateSharing runs;
                // the screen-share fragment is stopped only when it is showing this same session.
                AlertManager.getInstance().stopSound(sessionId, "ss");
                room.shareState = CallStatus.End;
                room.updateSharing(false, "ss");

                if (ScreenShareFragment.isScreenShare(sessionId))
                    ScreenShareFragment.instance.stopSharing();
                break;
        }
    }

    /**
     * Ends a whiteboard only while WhiteboardFragment still has its session: it sends a fixed
     * payload over whiteboard IM, ends the board in the SDK, ends the matching call entry,
     * dispatches END_SESSION, clears the session and leaves the board screen if it is active.
     */
    public static void endWhiteboard(String wbId) {
        ChatStyle session = WhiteboardFragment.findSession(wbId);

        if (session != null) {
            Moca.instance().sendWbIM(wbId, "RW5k", new StringBuffer());
            Moca.instance().endWb(wbId);

            ChatManager.getInstance().endCall(wbId);
            WhiteboardFragment.dispatchEvent(WhiteboardAction.END_SESSION, wbId, null);
            WhiteboardFragment.clearSession(wbId, false);

            if (WhiteboardFragment.isWbActive())
                MainActivity.instance.onBackPressed();

            ToastUtils.showToast("WB session ended");
        }
    }

    /**
     * Runs the checked join, then, when joinMeeting returned true and newEntry is set, records the
     * meeting in ChatManager.joinedMeetings and writes the whole list to .jmeeting.dat. A false
     * result updates an open settings dialog and, with no call active, drops the registration.
     */
    public static void handleMeetingJoin(ScheduledMeeting meeting, boolean newEntry) {
        boolean joined = joinMeeting(true, meeting);

        // When the meeting settings dialog is open, a refused join is shown in its join status.
        if (MeetingDialog.isSettingsShowing() && !joined) {
            MeetingDialog.instance.showJoinStatus(false, false);
        }

        if (joined && newEntry) {
            Preferences settings = Preferences.instance;
            // The display name falls back to test when preferences are missing or the stored name
            // is empty.
            String dispName = settings == null ? null : settings.getString("MEETING_DNAME");
            if (TextUtils.isEmpty(dispName)) dispName = "test";

            ChatManager registry = ChatManager.getInstance();
            JoinedMeeting jm = new JoinedMeeting(dispName, meeting);
            boolean updated = false;
            // Meeting ids are compared ignoring case; an existing entry with the same id is
            // replaced by the new JoinedMeeting rather than added a second time.
            for (int i = 0; i < registry.joinedMeetings.size(); i++) {
                if (registry.joinedMeetings.get(i).meetingId.equalsIgnoreCase(jm.meetingId)) {
                    registry.joinedMeetings.set(i, jm);
                    updated = true;
                    break;
                }
            }
            if (!updated) registry.joinedMeetings.add(jm);
            Prefs.saveObject(".jmeeting.dat", registry.joinedMeetings);

            if (MeetingDialog.isSettingsShowing()) {
                MeetingDialog.instance.refreshJoinedList();
            }
        }

        // leaveRegistration unregisters only for logins that are not guest-by-user, so for those
        // logins this step does nothing.
        if (!joined && !MainActivity.callActive) {
            leaveRegistration();
        }
    }

    /**
     * Checks and starts a join to a scheduled meeting. With check set it refuses on a connected or
     * ongoing call, the out-of-date screen, busy audio, or an already open room, and hands off to
     * a permission request or password dialog when needed. It then cancels this meeting's calendar
     * alarms, waits for the connection if required, and joins receive-only. It returns false only
     * for the refusals and true once a prompt is shown or the SDK join has been called, whatever
     * its status.
     */
    public static boolean joinMeeting(boolean check, ScheduledMeeting meeting) {
        if (check) {
            if (ChatManager.getInstance().hasConnectedCall() || ChatManager.getInstance().hasOngoingCall()) {
                ToastUtils.showToast("Leave current meeting and start another");
                return false;
            }
            if (AppOutOfDateFragment.instance != null && AppOutOfDateFragment.instance.isSelected()) {
                return false;
            }
            if (!PermissionHelper.hasPermission(Permission.RECORD_AUDIO, false)) {
                // The meeting is stored in PermissionHelper.pendingCall and the join stops here,
                // returning true while the record-audio request is shown.
                PermissionHelper.pendingCall = meeting;
                // request code for the record audio permission
                PermissionHelper.requestPermissions(2021, Permission.RECORD_AUDIO);
                return true;
            }

            ChatManager registry = ChatManager.getInstance();
            MeetingState room = registry.findCall(meeting.meetingId, meeting.meetingId);
            // A room that is open and not minimized is just brought to the front; a minimized one
            // continues through the join path below.
            if (room != null && !room.minimized) {
                MainActivity.instance.navigateTo(Screen.CallView, room.topic);
                return false;
            }

            if (AudioRouteUtil.isAudioBusy(true))
                return false;

            // A password-protected meeting that is not yet unlocked gets a password prompt instead
            // of joining now, and the method returns true.
            if (!TextUtils.isEmpty(meeting.password) && !meeting.isUnlocked()) {

                // The prompt is kept in the shared MeetingUtils.passwordDialog field, so any
                // prompt already showing is dismissed first and only the new one remains.
                if (MeetingUtils.passwordDialog != null && MeetingUtils.passwordDialog.isShowing())
                    MeetingUtils.passwordDialog.dismiss();

                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.instance);
                LayoutInflater inflater = MainActivity.instance.getLayoutInflater();
                final View dialogView = inflater.inflate(R.layout.alert_dialog_edit, null);

                TextView tvTitle = dialogView.findViewById(R.id.adeTvTitle);
                final EditText etPassword = dialogView.findViewById(R.id.adeEtEditText);

                int maxLength = 4;
                String hint = String.format("Meeting password with %s characters", maxLength);

                // Input is limited to digits and to maxLength characters, matching the hint built
                // from the same value.
                etPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
                etPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                tvTitle.setText("Meeting password");
                etPassword.setHint(hint);

                alertDialog.setView(dialogView);

                // Guest-by-user logins attach MeetingPasswordListener directly to OK, which
                // AlertDialog dismisses after the click; other logins create buttons without
                // handlers and pass the field to PasswordShowListener when the dialog is shown.
                if (MainActivity.loginUser.guest.isByUser) {
                    alertDialog.setPositiveButton("OK", new MeetingPasswordListener(etPassword, maxLength, meeting));
                    alertDialog.setNegativeButton("CANCEL", new DismissListener(null));
                    MeetingUtils.passwordDialog = alertDialog.create();
                } else {
                    alertDialog.setPositiveButton("Ok", null);
                    alertDialog.setNegativeButton("Cancel", null);
                    MeetingUtils.passwordDialog = alertDialog.create();
                    MeetingUtils.passwordDialog.setOnShowListener(new PasswordShowListener(etPassword, maxLength, meeting));
                }
                MeetingUtils.passwordDialog.show();
                return true;
            }
        }

        // User calendar check
        if (Prefs.currentInstance != null && Prefs.currentInstance.getBoolean("ADDCALENDER", false) && PermissionHelper.hasPermission(Permission.WRITE_CALENDAR, true)) {
            // The instance is built before CalendarSync.context is read below, and the instance
            // itself is not kept.
            new CalendarSync(MainActivity.instance);
            // cancel the alerts already scheduled for this meeting
            String meetingId = meeting.meetingId;
            final AlarmManager alarmManager = (AlarmManager) CalendarSync.context.getSystemService(Context.ALARM_SERVICE);
            final Intent my_intent = new Intent(CalendarSync.context, AlarmNotifyReceiver.class);
            // AlarmManager.cancel only matches a PendingIntent with the same request code and an
            // equal intent, so the codes are rebuilt from the meeting id: its hash for the main
            // alert and the hashes of id+1 and id+2 for the two reminders.
            final int requestCode = meetingId.hashCode();

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(CalendarSync.context);
            // Any notification whose id equals the main request code is removed as well.
            notificationManager.cancel(requestCode);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(CalendarSync.context, requestCode, my_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntent);

            int reminderRequestCode = (meetingId + "1").hashCode();
            PendingIntent pendingIntentReminder = PendingIntent.getBroadcast(CalendarSync.context, reminderRequestCode, my_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntentReminder);

            reminderRequestCode = (meetingId + "2").hashCode();
            pendingIntentReminder = PendingIntent.getBroadcast(CalendarSync.context, reminderRequestCode, my_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntentReminder);
        }

        // While the app is still waiting for its connection, the join is refused unless the user
        // is active and MocaListener reports connected as 1.
        if (MainActivity.waitForConnection && !(MainActivity.loginUser.IsActive && MocaListener.instance.connected == 1)) {
            ToastUtils.showToast("Initializing, please wait..");
            return false;
        }

        String userName = TextUtils.isEmpty(null) ? MainActivity.loginUser.mobileNo : null;
        // Joins in recvonly mode, passes whether the signed-in user is the host, and passes the
        // inverse of locked as the last argument; the room is then set up to match.
        MOCA_STATUS_CODE status = Moca.instance().joinScheduledMeeting(
                userName, meeting.meetingId, "recvonly", MainActivity.isSelf(meeting.host), !meeting.locked);

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            if (!TextUtils.isEmpty(null))
                ToastUtils.showToast("Old username already exists in meeting so user name changed to new username");

            boolean isNewRoom = false;
            // The host group is looked up or created first because a new call room is created from
            // its name and id.
            ContactUser host = ChatManager.getInstance().findGroup(meeting.host);
            if (host == null) {
                host = ChatManager.getInstance().getOrCreateGroup(meeting.host, null, null);
            }

            // An existing room for this meeting is reused and reset, with its participants
            // replaced by an empty list and its media fields overwritten; only a newly created
            // room is registered through addCall.
            MeetingState room = ChatManager.getInstance().findCall(meeting.meetingId, meeting.meetingId);
            if (room == null) {
                isNewRoom = true;
                room = ChatManager.getInstance().createCall(host.name, host.id, false);
            }

            room.topic = meeting.meetingId;
            room.meetingId = meeting.meetingId;
            room.mediaType = MediaType.Video;
            room.videoEnabled = true;
            room.videoMode = "recvonly";
            room.participants = new ArrayList<>();

            // Whether ChatManager knows the meeting decides isScheduled; a scheduled meeting sets
            // selfId only when it is the stored personal meeting id, while an unscheduled one
            // always sets it.
            ScheduledMeeting scheduledMeeting = ChatManager.getInstance().findMeeting(meeting.meetingId);
            if (scheduledMeeting != null) {
                room.isScheduled = true;
                room.applyMeetingInfo(scheduledMeeting.host, scheduledMeeting.title);
            }
            else
                room.isScheduled = false;

            if (room.isScheduled) {
                if (Prefs.currentInstance != null && meeting.meetingId.equals(Prefs.currentInstance.getString("PERSONAL_MEETING_ID", ""))) {
                    ChatManager.getInstance().selfId = meeting.meetingId;
                }
            } else {
                ChatManager.getInstance().selfId = meeting.meetingId;
            }

            room.refreshState();
            if (isNewRoom) {
                ChatManager.getInstance().addCall(room);
            }
            // Set after refreshState, so Connecting is the status the room holds when the call
            // screen is shown.
            room.callStatus = CallStatus.Connecting;

            // If the call screen already shows this topic, it is un-minimized and switched in
            // place with the join banner hidden and its click handler removed; otherwise the app
            // navigates to the call view.
            if (CallFragment.isCallActive(room.topic)) {
                if (room.minimized)
                    room.minimized = false;
                CallFragment conference = CallFragment.instance;
                conference.switchToCall();
                conference.joinBanner.setVisibility(View.GONE);
                conference.joinBannerButton.setOnClickListener(null);
            } else {
                MainActivity.instance.navigateTo(Screen.CallView, room.topic);
            }
        } else {
            ToastUtils.showToast("Meeting join failed");
        }
        return true;
    }

    /**
     * Sends a read receipt for a received message that is not yet Read, using the group call for
     * group messages and the conversation call otherwise; a null or locally created message is
     * ignored.
     */
    public static void markMessageRead(String userOrGroupId, String callerId, ChatMessage msg) {
        if (msg == null) return;

        // mark message as read
        if (!msg.isLocal && msg.status != MessageStatus.Read) {
            // With no user or group id, a message whose caller is the signed-in user is not
            // marked.
            if (TextUtils.isEmpty(userOrGroupId) && MainActivity.isSelf(callerId))
                return;

            if (msg.isGroup)
                Moca.instance().markGroupIMAsRead(msg.hasFileContent(), msg.groupId, msg.id);
            else
                Moca.instance().markIMAsRead(msg.hasFileContent(), msg.conversationId, msg.id);
        }
    }

    /**
     * Uploads the picture at path through the SDK and returns true on OK; any other status shows a
     * retry toast and returns false.
     */
    public static boolean setPicture(Screen screen, String userOrGroupId, String path) {
        MOCA_STATUS_CODE status = !TextUtils.isEmpty(null) ?
                Moca.instance().setGroupPicture(null, path) : Moca.instance().setProfilePicture(path);

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            return true;
        } else {
            ToastUtils.showToast("Try again later");
        }
        return false;
    }

    /**
     * Shows a picker of chat targets for a call, or dismisses the current one when show is false
     * or room is null. With main set, row 0 is the main conference and rows 1 to n map to host
     * sessions at which-1; otherwise rows map straight to active breakout sessions. Example: main
     * with two host sessions gives three rows, and tapping row 2 opens sessions.get(1).
     */
    public static void showSessionList(boolean show, final MeetingState room, final boolean main) {
        if (show && room != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
            String[] menu;
            final List<MeetingSession> sessions = new ArrayList<>();
            final ArrayList<String> perms = new ArrayList<>();

            if (main) {
                builder.setTitle("Joined sessions");
                sessions.addAll(room.getHostSessions());
                // This extra Main row shifts every session index by one, which the click handler
                // undoes with which - 1.
                perms.add("Main[" + room.meetingId + "]");
                for (MeetingSession ms : sessions)
                    perms.add(ms.info.title);
            } else {
                builder.setTitle("Breakout sessions");
                sessions.addAll(room.getActiveSessions());
                for (MeetingSession ms : sessions)
                    perms.add(ms.info.title);
            }
            menu = perms.toArray(new String[0]);
            builder.setItems(menu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (main) {
                        if (which == 0) {
                            MainActivity.instance.moveToChat(MessageTarget.ToMainConf, room.meetingId, "Everyone", true);
                        } else {
                            MainActivity.instance.moveBreakoutToChat(MessageTarget.Msg, room.meetingId, sessions.get(which - 1), true);
                        }
                    } else {
                        MeetingSession session = sessions.get(which);
                        MainActivity.instance.moveBreakoutToChat(MessageTarget.ToBreakout, room.meetingId, session, true);
                    }

                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // activeDialog is assigned below before show(), so it is set by the time this
                    // button can be tapped.
                    activeDialog.dismiss();
                }
            });
            activeDialog = builder.create();
            // Taps outside do not close the list; Cancel or an item tap, which AlertDialog
            // dismisses, does.
            activeDialog.setCanceledOnTouchOutside(false);
            activeDialog.show();
        } else {
            // The hide branch does nothing when no dialog has been built or it is already closed.
            if (activeDialog != null) {
                if (activeDialog.isShowing())
                    activeDialog.dismiss();
            }
        }
    }

    /**
     * Requests a download only for an active user and a path that is not already readable, and
     * records the id in pendingDownloads when downloadFile returns anything but OK. Because &&
     * short-circuits, downloadFile is not called at all when either earlier condition fails.
     */
    public static void queueDownload(String fileId, String path) {
        if (MainActivity.loginUser.IsActive && !MediaFiles.isReadableFile(path) && Moca.instance().downloadFile(fileId) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            pendingDownloads.add(fileId);
        }
    }

    /** The thumbnail of message messageId has come (the message already shows it): nothing more to record (see ThumbnailStore). */
    public static void updateThumbnail(String messageId, String path) {
    }

    /**
     * Returns the scheduled meeting's display name, or an empty string when ChatManager has no
     * meeting with that id.
     */
    public static String getDisplayName(String id) {
        ScheduledMeeting sm = ChatManager.getInstance().findMeeting(id);
        return sm != null ? sm.displayName : "";
    }

    /**
     * Calls unregister only for logins that are not guest-by-user.
     */
    public static void leaveRegistration() {
        if (!MainActivity.loginUser.guest.isByUser)
            Moca.instance().unregister(2);
    }

    /**
     * Decides whether to change video 500 ms later from whether another participant is sending
     * video. A room that is not receive-only, with remote video present and a changed role, asks
     * for video; a receive-only room with no remote video and an unchanged role makes an
     * empty-mode request instead. Any other combination posts nothing.
     */
    public static void scheduleVideoRequest(final String meetingId, boolean roleChanged) {
        if (TextUtils.isEmpty(meetingId))
            return;

        MeetingState room = ChatManager.getInstance().findCall(meetingId, null);

        if (room == null)
            return;

        boolean videoAvailable = false;

        for (int i = 0; i < room.participants.size(); i++) {
            Participant p = room.participants.get(i);
            // A participant counts only if it is not the signed-in user and its mediaTypes include
            // video; the first match ends the scan.
            if (!MainActivity.isSelf(p.id) && p.mediaTypes.size() != 0 && p.mediaTypes.contains("video")) {
                videoAvailable = true;
                break;
            }
        }

        // Example: recvOnly false, one remote participant sending video and roleChanged true takes
        // this branch; the same room with roleChanged false takes neither branch.
        if (!room.recvOnly && videoAvailable && roleChanged) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The call screen may have changed by the time the runnable fires, so it is
                    // checked again; without it the request falls back to updateVideoState with
                    // recvonly.
                    if (CallFragment.isCallActive(meetingId)) {
                        CallFragment host = CallFragment.instance;
                        if (!host.callSession.isConnected())
                            return;

                        // Video is requested only when the call is not already a sendrecv video
                        // call; a party role asks with an empty mode and any other role with
                        // recvonly.
                        if (!host.callSession.isVideoCall() || !host.callSession.videoMode.equals("sendrecv"))
                            host.requestVideo(host.callSession.role.equals("party") ? "" : "recvonly");
                    } else {
                        updateVideoState(meetingId, "recvonly", true);
                    }
                }
            }, 500);
        } else if (room.recvOnly && !videoAvailable && !roleChanged) {
            // In this case the call screen, if active, is asked for video with an empty mode, and
            // otherwise updateVideoState is called with an empty mode and enable false.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (CallFragment.isCallActive(meetingId)) {
                        CallFragment.instance.requestVideo("");
                    } else {
                        updateVideoState(meetingId, "", false);
                    }
                }
            }, 500);
        }
    }

}
