package app.chat.media;

import android.content.Context;
import android.media.AudioManager;

import com.pelvino.nirvana.MainActivity;

import app.meeting.ChatManager;

/**
 * Who holds the phone's audio: a phone (GSM) call, an ongoing call of the app, or no one. The
 * argument asks for a toast that tells the user why.
 */
public class AudioRouteUtil {

    /** Whether a phone call is going on. */
    public static boolean isGsmCallActive(boolean notify) {
        // MainActivity.instance must already exist. The mode is read afresh on every check, so the
        // answer reflects the moment of the call.
        AudioManager audio = (AudioManager) MainActivity.instance.getSystemService(Context.AUDIO_SERVICE);
        // Only MODE_IN_CALL counts. A missing audio service reads as no phone call.
        boolean active = audio != null && audio.getMode() == AudioManager.MODE_IN_CALL;
        if (active && notify)
            ToastUtils.showToast("Gsm call is Active");
        return active;
    }

    /** True when the audio can't be had for a new call (a phone call holds it): the caller stops. */
    public static boolean isAudioBusy(boolean notify) {
        return isGsmCallActive(notify);
    }

    /** Whether a call, the phone's or a connected one of the app, has the audio. */
    public static boolean isAudioInUse(boolean notify) {
        // The phone call is checked first, so its toast is shown even when the app also holds a
        // connected call.
        return isGsmCallActive(notify) || ChatManager.getInstance().hasConnectedCall();
    }
}
