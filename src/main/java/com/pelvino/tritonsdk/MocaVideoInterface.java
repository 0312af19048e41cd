/*
 * Declares native entry points through which Java drives the video engine: setting camera flip,
 * registering a capturing view, passing encoded captured frames with their size, and handing over
 * incoming video bitmaps.
 */
package com.pelvino.tritonsdk;

import android.graphics.Bitmap;

/**
 * MocaVideoInterface
 * Defines the Java -> Native interfaces for MOCA Video
 */
public class MocaVideoInterface {
    public native void setFlipCamera(
            int value);

    public native boolean setCapturingView(
            String str,
            boolean enabled,
            String cameraType);
    
    public native boolean sendCapturedFrame(
            String str,
            byte[] encFrameBufferGrp,
            int numBytesEncoded, boolean enableRestructure,
            int frameWidthLocal, int frameHeightLocal);

    public native void setIncomingVideoBitmap(
            String str, Bitmap frame, String streamName,
            int frameHandle);

}
