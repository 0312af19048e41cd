/*
 * Abstract camera and display callbacks that a subclass implements. Each takes a camera or view
 * id, and most also take a width, height and device rotation.
 */
package com.pelvino.tritonsdk;

public abstract class MocaVideoCB {
    /**
     * Returns the camera details as a single string that the implementation builds.
     */
    public abstract String GetCameraInfo();

    public abstract void CreateDisplay(String viewId, int width, int height, int deviceRot);

    public abstract void ResumeCamera(String cameraId, int width, int height, int deviceRot);

    public abstract void RecreateDisplay(String viewId, int width, int height, int deviceRot);

    public abstract void SetNativeBitmap(boolean captureAnatomy);

    public abstract void StartCamera(String cameraId, int width, int height, int deviceRot);

    public abstract void StopCamera(String cameraId);

    public abstract void UpdateView(String viewId, boolean isActive, int deviceRot);

    public abstract void stopReceivingFrames(boolean isActive);
}
