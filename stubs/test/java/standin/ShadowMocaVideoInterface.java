package standin;

import android.graphics.Bitmap;

import com.pelvino.tritonsdk.MocaVideoInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native engine's video layer (MocaVideoInterface's natives), which can't be had
 * here: there is no camera, codec or renderer on this host, so frames are taken and dropped and
 * nothing is drawn.
 */
@Implements(value = MocaVideoInterface.class, isInAndroidSdk = false)
public class ShadowMocaVideoInterface {

    @Implementation
    protected void setFlipCamera(int value) {
    }

    @Implementation
    protected boolean setCapturingView(String str, boolean enabled, String cameraType) {
        return true;
    }

    @Implementation
    protected boolean sendCapturedFrame(String str, byte[] encFrameBufferGrp, int numBytesEncoded, boolean enableRestructure,
                                        int frameWidthLocal, int frameHeightLocal) {
        return true;
    }

    @Implementation
    protected void setIncomingVideoBitmap(String str, Bitmap frame, String streamName, int frameHandle) {
    }
}
