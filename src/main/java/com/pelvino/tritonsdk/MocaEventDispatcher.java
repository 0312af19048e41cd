/*
 * Routes conference signalling events to session state and to the app listener. dispatchEvent
 * first matches the event name. For any other name it matches the event's "action" parameter
 * instead, which covers breakout rooms, host messages, view changes, stream control and private
 * audio. Handled events update the matching CallSession found through SessionManager, may call
 * back into MocaImplCB or MocaImpl, and end with a listener notification. The method returns false
 * only when the action is not recognised.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MocaEventDispatcher {

    private final static String TAG = "au";

    /**
     * Receives the app-facing notifications, while session and implCallback handle video setup and
     * conference and IM processing.
     */
    private final OnMocaListener listener;
    private final MocaImpl session;
    private final MocaImplCB implCallback;


    public MocaEventDispatcher(MocaImpl session, MocaImplCB implCallback, OnMocaListener listener) {
        this.session = session;
        this.implCallback = implCallback;
        this.listener = listener;
    }


    /**
     * Returns true once the event has been consumed and false when neither the name nor the action
     * matches. eventParams is changed in place for some events, so callers see the added keys
     * afterwards.
     */
    public boolean dispatchEvent(String confid, String eventName, HashMap<String, String> eventParams, String xml) {
        switch (eventName) {
            case "endconf":
                // The handler receives the conference id inside the parameter map rather than as
                // an argument.
                eventParams.put("confid", confid);
                // A missing or empty reason defaults to "dropped", so the end handler gets a
                // reason.
                if (TextUtils.isEmpty(eventParams.get("reason"))) {
                    eventParams.put("reason", "dropped");
                }
                // A conference id with an underscore names a breakout: for "123_4" the breakout id
                // becomes "4".
                if (confid.contains("_")) {
                    eventParams.put("breakoutid", confid.split("_")[1]);
                }

                implCallback.handleConference(true, "end", eventParams, null);
                return true;

            case "joinconf":
                // Sets a flag on the shared account settings before the join is handled; nothing
                // in this class clears it.
                MocaImpl.account.guestSettings.isNewSignallingMsg = true;
                eventParams.put("confid", confid);
                if(confid.contains("_")){
                    eventParams.put("breakoutid", confid.split("_")[1]);
                }

                implCallback.handleConference(true,"joinconf",eventParams,null);

                return true;
            case "breakoutim":
                implCallback.onReceivedPrivateIM("breakout", confid, eventParams);
                return true;

            case "participantstatus":
                implCallback.handleParticipant(confid, eventParams);
                return true;

            case "droppart": {
                // The participant is removed from local session state only if the session is
                // known, but the listener is notified either way.
                CallSession session = SessionManager.findSession(confid);
                if (session != null) {
                    session.setParticipant(false, eventParams.get("user"), "");
                }

                listener.onConferenceParticipantStatus(eventParams.get("status"), confid, "", "removed", eventParams.get("user"));
                return true;
            }

            case "unmutepart":
            case "mutepart":
                // The action comes from the event name: "mutepart" becomes "mute" and "unmutepart"
                // becomes "unmute".
                listener.onConferenceParticipantStatus(eventParams.get("status"), confid, "", eventName.replace("part", ""), eventParams.get("user"));
                return true;

            case "muteall":
            case "unmuteall":
                // Conference-wide mute changes carry no user, so the user argument is empty and
                // the raw event name is the action.
                listener.onConferenceParticipantStatus(eventParams.get("status"), confid, "", eventName, "");
                return true;

            case "dropas":
            {
                String targetUser = eventParams.get("user");
                // Without a user parameter, the stop applies to the local account's own app share.
                if (targetUser == null)
                {
                    targetUser = MocaImpl.account.getUserId();
                }
                CallSession callSession = SessionManager.findSession(confid);
                if (callSession != null) {
                    callSession.updateParticipant(targetUser, "appshare");
                }

                listener.onConferenceParticipantStatus(eventParams.get("status"), confid, "appshare", "sessionstopped", targetUser);
            }
            return true;

            default:
                // Events with other names are told apart by their "action" parameter.
                String event = TritonUtil.nonEmptyOrEmpty(eventParams.get("action"));
                switch (event) {

                    case "audiolist":
                        String listContent = MocaXmlParser.getTagContent(xml, "participants");
                        MocaXmlParser.getTagValues("<p>" + listContent + "</p>", "participant");
                        return true;

                    case "newbreakout":
                    case "movetobreakout":
                    case "leavebreakout":
                    case "movefrombreakout":
                    case "endbreakout":
                        {
                            // The part before the first underscore is the parent conference, so
                            // "123_4" maps to "123" and an id with no underscore maps to itself.
                            String parentConfId = confid.split("_")[0];

                            CallSession conf = SessionManager.findSession(parentConfId);

                            String breakoutId = TritonUtil.nonEmptyOrEmpty(eventParams.get("breakout"));
                            String status = TritonUtil.nonEmptyOrEmpty(eventParams.get("status"));
                            String leavingUser = TritonUtil.nonEmptyOrEmpty(eventParams.get("user"));
                            // A non-empty status with no user means the event concerns the local
                            // account, so its own user id is used.
                            if (!TextUtils.isEmpty(status) && TextUtils.isEmpty(leavingUser)) {
                                leavingUser = MocaImpl.account.getUserId();
                            }

                            // The user list stays null unless the parameters contain a userlist
                            // key. Its entries are then read from the raw XML after the list
                            // content is wrapped in a single enclosing element.
                            List<String> userList = null;
                            if (eventParams.containsKey("userlist")) {
                                listContent = MocaXmlParser.getTagContent(xml, "userlist");
                                userList = MocaXmlParser.getTagValues("<p>" + listContent + "</p>", "user");
                            }


                            switch (event) {
                                case "newbreakout":
                                    String host = TritonUtil.nonEmptyOrEmpty(eventParams.get("host"));
                                    String owner = TritonUtil.nonEmptyOrEmpty(eventParams.get("owner"));
                                    String title = TritonUtil.nonEmptyOrEmpty(eventParams.get("title"));
                                    // -1 is passed to TritonUtil.parseInt as the fallback timeout.
                                    int timeoutMinutes = TritonUtil.parseInt(eventParams.get("timeout"), -1);

                                    // An empty host falls back to the owner.
                                    if (TextUtils.isEmpty(host)) {
                                        host = owner;
                                    }

                                    // The title goes through TritonUtil.base64DecodeString before
                                    // it is stored on the stream and reported.
                                    title = TritonUtil.base64DecodeString(title);
                                    // The new breakout is registered as a stream of the parent
                                    // session and marked active; findStream relies on addStream
                                    // having just added it.
                                    if (conf != null) {
                                        conf.addStream(host, breakoutId, title, -1);
                                        conf.findStream(breakoutId).status = CallState.Active;
                                    }

                                    listener.onBreakoutCreate(status, parentConfId, breakoutId, host, title, timeoutMinutes, userList);
                                    break;
                                case "movefrombreakout":
                                    listener.onBreakoutMoveFrom(status, parentConfId, breakoutId, userList);
                                    break;
                                case "movetobreakout":
                                    // On a successful move with an empty or absent list, the local
                                    // user is taken to be the one moved, so the list becomes just
                                    // its own id. This also makes the joined-breakout tracking
                                    // below run for the local user.
                                    if ("success".equals(status)) {
                                        if (userList == null || userList.size() == 0) {
                                            if (userList == null) {
                                                userList = new ArrayList<>();
                                            }
                                            userList.add(MocaImpl.account.getUserId());
                                        }
                                    }

                                    listener.onBreakoutMoveTo(status, parentConfId, breakoutId, userList);
                                    break;
                                case "leavebreakout":
                                    listener.onBreakoutLeave(status, parentConfId, breakoutId, leavingUser);
                                    break;
                                case "endbreakout":
                                    if (conf != null) {
                                        conf.removeStream(breakoutId);
                                    }
                                    listener.onBreakoutEnd(status, parentConfId, breakoutId);
                                    break;
                            }

                            // Joining actions (newbreakout, movetobreakout) pass true with no
                            // leaving user; every other breakout action passes false together with
                            // the leaving user.
                            if (conf != null) {
                                if (event.equals("newbreakout") || event.equals("movetobreakout")) {
                                    conf.updateStreamCodecs(breakoutId, true, null, userList);
                                } else {
                                    conf.updateStreamCodecs(breakoutId, false, leavingUser, userList);
                                }
                            }

                            // Joined-breakout tracking runs only when the local user is in the
                            // list. For newbreakout or movetobreakout the breakout id is recorded;
                            // for the other actions it is cleared. If the parent session is
                            // unknown, siId stays empty, so the SDK is told no breakout is joined
                            // even on a join.
                            if (userList != null && userList.contains(MocaImpl.account.getUserId())) {
                                String siId = "";
                                if (conf != null) {
                                    if (event.equals("newbreakout") || event.equals("movetobreakout")) {
                                        siId = breakoutId;
                                        conf.statusMessage = siId;
                                    } else {
                                        conf.statusMessage = "";
                                    }
                                }

                                MocaImpl.sdkInterface.SetJoinedBreakoutId(parentConfId, siId);
                            }

                            return true;
                        }


                    case "msgfromhost": {
                        // A breakout host sent us a message
                        String breakoutId = eventParams.get("breakout");
                        // The sender name is looked up from the conference and breakout ids.
                        String fromId = SessionManager.getParticipantName(confid, breakoutId);
                        String message = eventParams.get("message");
                        // The message body goes through compressOrDecompress with false before the
                        // IM is built.
                        message = TritonUtil.compressOrDecompress(false, message);
                        MOCA_IM im = new MOCA_IM(TritonUtil.randomId(), confid, fromId, message);

                        // The IM is marked as a received live-conference message and stamped with
                        // the local arrival time.
                        im.localStatus = im.status = MOCA_DIRECTION_STATUS.Received;
                        im.isReceived = true;
                        im.isLiveConf = true;
                        im.time = System.currentTimeMillis();

                        listener.onBreakoutHostIm("", confid, breakoutId, im);
                        // falls through to apply any requested view change
                    }

                    case "changeview":
                    {
                        String viewMode = TritonUtil.nonEmptyOrEmpty(eventParams.get("view"));
                        // Only the grid view is applied; any other view value is ignored, though
                        // the event still counts as handled.
                        if (viewMode.equals("grid")) {
                            CallSession conf = SessionManager.findSession(confid);
                            if (conf != null) {
                                conf.videoLayout.layout = viewMode;
                                MocaMessages.changeView(confid, viewMode);
                            }
                        }
                    }   return true;

                    case "streamcontrol":
                    {
                        // Got a stream control request
                        String action = TritonUtil.nonEmptyOrEmpty(eventParams.get("streamaction"));
                        if (action.equals("on")) {
                            CallSession sess = SessionManager.findSession(confid);
                            // An unknown session consumes the event without starting video.
                            if (sess == null) return true;

                            if (sess.localId.equals("sendrecv") || sess.localId.equals("recvonly")) {
                                // video is already being received
                            } else {
                                // start receiving video
                                session.conferenceAddVideo(confid, "recvonly");
                            }
                        }
                        return true;
                    }

                    case "dropvideo": {
                        // We were told to drop video
                        listener.onReceivedCallVideoDropped(confid);
                        return true;
                    }

                    case "privateaudio":
                    {
                        String fromUsername = eventParams.get("fromuser");
                        String toUsername = eventParams.get("touser");
                        String privateAudioAction = eventParams.get("privateaudioaction");
                        // A request stores the marker "request" in userAgent and the requesting
                        // user in reasonPhrase, and end or reject clears both. Any other action
                        // leaves the session untouched.
                        if ("request".equals(privateAudioAction))
                        {
                            CallSession session = SessionManager.findSession(confid);
                            if (session != null) {
                                session.userAgent = "request";
                                session.reasonPhrase = fromUsername;
                            }
                        }
                        else if ("end".equals(privateAudioAction) || "reject".equals(privateAudioAction))
                        {
                            CallSession session = SessionManager.findSession(confid);
                            if (session != null) {
                                session.userAgent = "";
                                session.reasonPhrase = "";
                            }
                        }

                        // The listener hears about every private-audio action, including ones not
                        // matched above.
                        listener.onConferencePrivateAudio("", confid, "", fromUsername, privateAudioAction);
                        return true;
                    }
                }

                // Reached only when the action matches none of the cases, so the caller can treat
                // the event as unhandled.
                return false;
        }
    }
}
