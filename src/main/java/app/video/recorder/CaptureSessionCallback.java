package app.video.recorder;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;

/**
 * The session for one still picture: once it is configured the request is captured on the
 * dialog's background thread, and then the preview session is started again.
 */
public class CaptureSessionCallback extends CameraCaptureSession.StateCallback {
    public final CameraDialogBase dialog;
    public final CaptureRequest.Builder builder;

    public CaptureSessionCallback(CameraDialogBase dialog, CaptureRequest.Builder builder) {
        this.dialog = dialog;
        this.builder = builder;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        try {
            // The capture callback runs on the dialog's background handler thread, so startPreview
            // is called from that thread rather than the main thread.
            session.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession captureSession, CaptureRequest request, TotalCaptureResult result) {
                    dialog.startPreview();
                }
            }, dialog.backgroundHandler);
        } catch (Exception e) {
            Log.e("CaptureSessionCallback", "Still capture failed", e);
            // When capture throws, no completion callback will follow, so the picture button is
            // brought back and the preview restarted here.
            dialog.setReady(true);
            dialog.startPreview();
        }
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        // The picture button comes back so the user can try again.
        dialog.setReady(true);
    }
}
