/*
 * Routes notification actions and system broadcasts to the MainActivity, which must be the
 * callback passed in because it is cast to MainActivity. The notification extras (id, type, user,
 * session, group) are read first for every action. Call answers, read marks, replies and callbacks
 * are queued on the activity's handler with short delays, while headset, noise, network, screen
 * and location events update shared flags, the Moca SDK or ongoing calls directly. A null or
 * unlisted action does nothing.
 */
package app.meeting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.chat.media.MeetingUtils;
import app.chat.media.Permission;
import app.chat.media.PermissionHelper;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.PendingIntentNotification;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.Locale;
import java.util.Objects;

public class SystemEventReceiver extends BroadcastReceiver {

    public static final int NONE = 0;
    public ReceiverCallback callback;

    public interface ReceiverCallback {
    }

    public SystemEventReceiver(ReceiverCallback listener) {
        this.callback = listener;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        // A null callback throws here, before any action is handled.
        final MainActivity mainActivity = (MainActivity) callback;
        Objects.requireNonNull(mainActivity);

        // The id defaults to -1 when the intent carries none.
        int controlId = intent.getIntExtra("NTY_ID", -1);
        String controlType = intent.getStringExtra("NTY_STYPE");
        String controlUser = intent.getStringExtra("NTY_USER");
        String controlSession = intent.getStringExtra("NTY_SID");
        String controlGroup = intent.getStringExtra("NTY_GROUP_ID");
        boolean controlIsGroup = intent.getBooleanExtra("NTY_IS_GROUP", false);
        String eventAction = intent.getAction();
        if (eventAction != null) {
            switch (eventAction) {
                case "AVCALLACCEPT":
                case "AVCALLREJECT":
                    // Accepting cancels the notification, opens PendingIntentNotification with the
                    // user, type and session, and runs the accept task 350 ms later; rejecting
                    // only queues the reject task after 10 ms.
                    if (eventAction.equals("AVCALLACCEPT")) {
                        mainActivity.cancelNotification(controlId);
                        Intent acceptActivityIntent = new Intent(mainActivity.getApplicationContext(), PendingIntentNotification.class);
                        acceptActivityIntent.putExtra("NTY_USER", controlUser);
                        acceptActivityIntent.putExtra("NTY_STYPE", controlType);
                        acceptActivityIntent.putExtra("NTY_SID", controlSession);
                        mainActivity.startActivity(acceptActivityIntent);
                        mainActivity.handler.postDelayed(new CallAcceptTask(mainActivity, controlType, controlSession), 350);
                    } else {
                        mainActivity.handler.postDelayed(new CallRejectTask(mainActivity, controlId, controlSession), 10);
                    }
                    break;
                case "NOTIFICATIONDISMISS":
                    mainActivity.clearNotifyMessages(controlId);
                    break;
                case "MARKASREAD":
                    mainActivity.handler.postDelayed(new ContentOpenTask(mainActivity, controlId, controlUser, controlIsGroup, controlGroup), 250);
                    break;
                case "CHATMSGREPLY":
                    // The intent itself goes to the task along with the id, user and group values.
                    mainActivity.handler.postDelayed(new SendMessageTask(mainActivity, controlId, intent, controlUser, controlIsGroup, controlGroup), 250);
                    break;
                case "CALLBACK":
                    // Opens the same activity as an accepted call, but the notification is not
                    // cancelled here and NotifyRunnable follows after 250 ms.
                    Intent callbackActivityIntent = new Intent(mainActivity.getApplicationContext(), PendingIntentNotification.class);
                    callbackActivityIntent.putExtra("NTY_USER", controlUser);
                    callbackActivityIntent.putExtra("NTY_STYPE", controlType);
                    callbackActivityIntent.putExtra("NTY_SID", controlSession);
                    mainActivity.startActivity(callbackActivityIntent);
                    mainActivity.handler.postDelayed(new NotifyRunnable(mainActivity, controlId, intent, controlUser), 250);
                    break;
                case AudioManager.ACTION_HEADSET_PLUG:
                    // state is 0 when a headset is unplugged and 1 when plugged in. A missing
                    // value, -1, still updates MeetingUtils.audioMode but does not reach Moca.
                    int audioMode = intent.getIntExtra("state", -1);
                    MeetingUtils.audioMode = audioMode;
                    if ((audioMode == NONE) || (audioMode == 1)) {
                        Moca.instance().updateBroadcastReceiver(intent);
                    }
                    // For each caller session with a media call whose speaker is on, the speaker
                    // is set to on after an unplug and off after a plug or a missing state; the
                    // speakerOn flag follows only when Moca reports success.
                    if (ChatManager.getInstance().hasOngoingCall()) {
                        for (String session : ChatManager.getInstance().getCallerIds()) {
                            // The session id is passed as both arguments of findCall.
                            MeetingModels.MeetingState callState = ChatManager.getInstance().findCall(session, session);
                            if (callState.isMediaCall()) {
                                if (callState.speakerOn && (Moca.instance().setSpeakerphoneOn(audioMode == NONE) == MOCA_STATUS_CODE.MOCA_STATUS_OK)) {
                                    callState.speakerOn = audioMode == NONE;
                                }
                                // The shared CallFragment is refreshed only when isCallActive
                                // reports this call's meeting id.
                                if (CallFragment.isCallActive(callState.meetingId)) {
                                    CallFragment fragment = CallFragment.instance;
                                    fragment.updateCallState("general", false);
                                    fragment.refreshViews();
                                }
                            }
                        }
                    }
                    break;
                case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                    Moca.instance().updateBroadcastReceiver(intent);
                    break;
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    // networkOk becomes true only for the CONNECTED state, and the intent goes to
                    // Moca either way.
                    NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get("networkInfo");
                    MainActivity.networkOk = networkInfo.getState() == NetworkInfo.State.CONNECTED;
                    Moca.instance().updateBroadcastReceiver(intent);
                    break;
                case Intent.ACTION_LOCALE_CHANGED:
                    Locale.getDefault().getDisplayLanguage();
                    break;
                case Intent.ACTION_SCREEN_ON:
                    // When the screen turns on during a ringing call, MainActivity is brought to
                    // the front, clearing any activities above it.
                    boolean hasCall = ChatManager.getInstance().hasRingingCall();
                    if (hasCall) {
                        Intent callIntent = new Intent(mainActivity.getApplicationContext(), MainActivity.class);
                        callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mainActivity.startActivity(callIntent);
                    }
                    break;
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    // Location is refreshed only while fine location permission is held.
                    boolean allowed = PermissionHelper.hasPermission(Permission.ACCESS_FINE_LOCATION, false);
                    if (allowed) {
                        MeetingUtils.updateLocation(3);
                    }
                    break;
            }
        }
    }

}
