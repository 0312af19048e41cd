package standin;

import com.pelvino.tritonsdk.MocaAudioRecordCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native engine's audio capture hook (MocaAudioRecordCallback's native), which
 * can't be had here: no audio is encoded or sent on this host, so it does nothing.
 */
@Implements(value = MocaAudioRecordCallback.class, isInAndroidSdk = false)
public class ShadowMocaAudioRecordCallback {

    @Implementation
    protected static void recordCallback(byte[] buffer, byte[] playBuffer, int byteCount, int recordMode) {
    }
}
