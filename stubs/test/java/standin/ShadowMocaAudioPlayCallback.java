package standin;

import com.pelvino.tritonsdk.MocaAudioPlayCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native engine's audio playout hook (MocaAudioPlayCallback's native), which
 * can't be had here: no audio is mixed or played on this host, so it does nothing.
 */
@Implements(value = MocaAudioPlayCallback.class, isInAndroidSdk = false)
public class ShadowMocaAudioPlayCallback {

    @Implementation
    protected static void playCallback(byte[] localAudioBuffer, int nSamples, byte[] remoteAudioBuffer, int nSamples2) {
    }
}
