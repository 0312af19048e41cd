/*
 * Shows or hides the ongoing-session banner from the call list kept by the ChatManager singleton.
 * updateBanner chooses between a single-session holder, with a status line naming the call, and a
 * multi-session holder, and it turns CallController's overlay on or off. onClick sends taps on
 * those holders to the call or whiteboard screen through MainActivity. The view fields are filled
 * outside this class and read on every update, and statusText must be set before a banner with
 * callers is shown.
 */
package app.meeting;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

import java.util.ArrayList;
import java.util.List;

import app.ui.dialog.WhiteboardFragment;

public class CallBannerController implements View.OnClickListener
{
    /**
     * Shared static handle to a controller; it is null until something assigns it.
     */
    public static CallBannerController instance = null;

    /**
     * Both holders are null-checked before most visibility changes, so either may be absent.
     */
    public LinearLayout multiSessionHolder;
    public RelativeLayout singleSessionHolder;
    public TextView statusText;


    /**
     * The final statement hides the single-session holder only when the banner is hidden, so
     * any VISIBLE set earlier is kept.
     */
    public void updateBanner(boolean hide)
    {
        //
        if (!hide){
            // Passing false lets the call state decide: hide becomes true whenever ChatManager
            // reports an ongoing call. A true value is what leads into the branches below that
            // fill and show the banner.
            hide = app.meeting.ChatManager.getInstance().hasOngoingCall();
        }

        //
        List<String> callersId = app.meeting.ChatManager.getInstance().getCallerIds();

        if (hide)
        {
            // While the call or whiteboard screen is already in front, the banner is cleared
            // instead. On the call screen the call view is also made draggable.
            if(MainActivity.isCurrentView(MeetingModels.Screen.CallView) ||
                    MainActivity.isCurrentView(MeetingModels.Screen.Whiteboard) )
            {
                if(MainActivity.isCurrentView(MeetingModels.Screen.CallView))
                    CallController.draggable = true;
                hide = false;
            }
        }
        
        // An empty caller list falls to the else branch even when hide is true, and that branch
        // hides both holders and the overlay.
        if (hide && callersId.size() > 0)
        {
            //
            if( callersId.size() == 1)
            {
                // A blank sole caller ID returns before any view is touched, so the banner keeps
                // its previous state.
                if(TextUtils.isEmpty(callersId.get(0)))
                    return;

                // A call that cannot be found also leaves the banner unchanged.
                MeetingModels.MeetingState state = app.meeting.ChatManager.getInstance().findCall(null, callersId.get(0));

                if(state != null)
                {
                    MeetingModels.ContactUser user;

                    // A self-hosted conference uses the current user. Otherwise the conference ID
                    // is looked up as a group, and a group is created for it if none exists.
                    if(state.isConference && MainActivity.isSelf(state.conferenceId))
                    {
                        user = MeetingModels.ContactUser.currentUser(false);
                    }
                    else
                    {
                        user= app.meeting.ChatManager.getInstance().findGroup(state.conferenceId);
                        if(user ==null)
                            user = app.meeting.ChatManager.getInstance().getOrCreateGroup(state.conferenceId, null, null);
                    }

                    //update status text
                    String statusString;

                    if(state.isWhiteboard())
                    {
                        //
                        statusString = state.isConference ? String.format("Whiteboard Conference with %s", state.displayName)
                                : String.format("Whiteboard with %s", state.displayName);
                    }
                    else
                    {
                        //
                        if(state.isConference)
                        {
                            // Both media types produce the same text: the host's name followed by
                            // "'s Conference...". The name is the login user's display name when
                            // self-hosted, otherwise the group's name.
                            if(state.mediaType == MeetingModels.MediaType.Audio)
                            {
                                statusString = MainActivity.isSelf(state.conferenceId) ? String.format("%s's Conference...", MainActivity.loginUser.displayName)
                                        : String.format("%s's Conference...", user.name);
                            }
                            else
                            {
                                statusString = MainActivity.isSelf(state.conferenceId) ? String.format("%s's Conference...", MainActivity.loginUser.displayName)
                                        : String.format("%s's Conference...", user.name);
                            }
                        }
                        else
                        {
                            // One-to-one calls name the other party, for example "Video call with"
                            // followed by the call's displayName.
                            statusString = state.isVideoCall() ? String.format("Video call with %s", state.displayName) :
                                    String.format("Audio call with %s", state.displayName);
                        }
                    }
                    //
                    statusText.setText(statusString);
                    //
                    if(multiSessionHolder != null) multiSessionHolder.setVisibility(View.GONE);
                    //
                    if(singleSessionHolder != null)
                    {
                        // At this point only a whiteboard session shows the single-session holder;
                        // media calls hide it and may show the overlay below.
                        if(state.isWhiteboard())
                            singleSessionHolder.setVisibility(View.VISIBLE);
                        else
                            singleSessionHolder.setVisibility(View.GONE);
                    }

                    if(state.isMediaCall()) {

                        // The overlay is shown unless this is an audio call while the screen-share
                        // view is up. An audio call on ScreenShare gives noPreview false and
                        // isVideoCall false, so the overlay stays as it was.
                        boolean noPreview = !MainActivity.isCurrentView(MeetingModels.Screen.ScreenShare);
                        if((noPreview || state.isVideoCall())) {
                            CallController.setOverlayVisible(true);
                        }
                    }
                    else {
                        // Any session that is not a media call shows the single-session holder,
                        // whether or not it is a whiteboard.
                        singleSessionHolder.setVisibility(View.VISIBLE);
                    }
                }
            }
            else
            {
                //
                statusText.setText(" Active sessions..");

                // Counts video calls among all sessions and skips IDs that resolve to no call. The
                // overlay turns on only when exactly one is video: a video plus an audio call
                // gives 1 and shows it, while two video calls give 2 and leave it unchanged.
                int videoCalls = 0;
                for (String item : callersId) {
                    MeetingModels.MeetingState call = app.meeting.ChatManager.getInstance().findCall(null, item);
                    if (call != null && call.isVideoCall())
                        videoCalls++;
                }

                if (videoCalls == 1) {
                    CallController.setOverlayVisible(true);
                }

                //show multi session holder
                if (multiSessionHolder != null) multiSessionHolder.setVisibility(View.VISIBLE);
                //hide single session holder
                if (singleSessionHolder != null) singleSessionHolder.setVisibility(View.GONE);
            }
        }
        else
        {
            //
            if(singleSessionHolder != null)
                singleSessionHolder.setVisibility(View.GONE);

            // With nothing to show, both holders and the overlay are hidden together.
            if(multiSessionHolder != null)
                multiSessionHolder.setVisibility(View.GONE);
            //
            CallController.setOverlayVisible(false);
        }

        //
        if(singleSessionHolder !=null && !hide)
            singleSessionHolder.setVisibility(View.GONE);
    }

    //ongoing session click listener
    @Override
    public void onClick(final View v)
    {
        List<String> callerIds;
        MeetingModels.MeetingState callInfo;

        // Each case looks up its call by position in getCallerIds, so the list order decides which
        // session a button opens.
        switch (v.getId())
        {
            //multi session buttons
            case R.id.cmRlReturnToCall:
            {
                //hide dialog
                updateBanner(false);
                // The first button maps to the first caller ID, so the list must not be empty when
                // it is tapped.
                callerIds = app.meeting.ChatManager.getInstance().getCallerIds();
                callInfo = app.meeting.ChatManager.getInstance().findCall(null, callerIds.get(0));
                // A missing call ends the click without navigation.
                if (callInfo == null) return;

                //switch call
                MainActivity.instance.navigateTo(MeetingModels.Screen.CallView, callInfo.topic);
            }
            break;
            case R.id.cmRlReturnToCall2: {
                //hide dialog
                updateBanner(false);
                callerIds = app.meeting.ChatManager.getInstance().getCallerIds();
                // The second button reads index 1, so at least two sessions must exist when it is
                // tapped.
                callInfo = app.meeting.ChatManager.getInstance().findCall(null, callerIds.get(1));
                if (callInfo == null) return;

                //switch call
                MainActivity.instance.navigateTo(MeetingModels.Screen.CallView, callInfo.topic);
            }
            break;

            //single session buttons
            case R.id.cmRlActiveSessionHolder: {
                callerIds = app.meeting.ChatManager.getInstance().getCallerIds();
                // The single-session holder acts only when exactly one session exists; with two or
                // more sessions the tap does nothing.
                if (callerIds.size() == 1) {
                    //get call info
                    MeetingModels.MeetingState info = app.meeting.ChatManager.getInstance().findCall(null,
                            callerIds.get(0));

                    if (info != null) {
                        // Non-media sessions open only as whiteboards, and a non-media session
                        // that is not a whiteboard is ignored.
                        if (!info.isMediaCall()) {
                            //
                            if(info.isWhiteboard())
                            {
                                //find corresponding whiteboard session
                                MeetingModels.ChatStyle session = WhiteboardFragment.findSession(info.meetingId);
                                if(session != null)
                                {
                                    //if session is loading, toggle progress
                                    if(session.isLoading)
                                    {
                                        // While the whiteboard session is still loading, the tap
                                        // toggles the progress dialog instead of navigating. The
                                        // dialog is passed the number of active whiteboard
                                        // sessions.
                                        MainActivity.instance.toggleProgressDialog(WhiteboardFragment.activeSessionIds.size(), true);
                                        return;
                                    }

                                    //switch session
                                    MainActivity.instance.navigateTo(MeetingModels.Screen.Whiteboard, session);
                                }
                            }
                        } else {
                            //switch call
                            MainActivity.instance.navigateTo(MeetingModels.Screen.CallView, info.topic);
                        }
                    }
                }
            }
            break;

        }

    }

    /**
     * Returns on an empty list. Otherwise it reads the first session's conference ID, and the
     * second's when there are exactly two sessions. Each call looked up must exist, because
     * conferenceId is read straight from findCall's result. With three or more sessions, confId2
     * stays null.
     */
    public void previewSession()
    {
        //
        ArrayList<String> sessions = app.meeting.ChatManager.getInstance().getCallerIds();

        if(sessions.size() == 0)
            return;

        String confId1 = app.meeting.ChatManager.getInstance().findCall(null, sessions.get(0)).conferenceId;
        String confId2 = null;

        if(sessions.size() == 2)
            confId2 = app.meeting.ChatManager.getInstance().findCall(null, sessions.get(1)).conferenceId;
    }
}
