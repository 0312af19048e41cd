package com.pelvino.tritonsdk;

/**
 * A camera driven through its own session (VideoBridge.viewController): the calls VideoBridge
 * makes on one. VideoBridge itself captures through CameraSurfaceView and never sets one.
 */
public interface CameraSession {
    void setDisplayRotation(int rotation);

    void release();

    void startPreview(boolean mirrored);

    void stopBackgroundThread();

    void startBackgroundThread();
}
