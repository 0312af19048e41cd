package com.pelvino.tritonsdk;

import android.graphics.Bitmap;

/**
 * Shows one received video stream: create gives the engine a bitmap of the stream's size to
 * decode into and puts it in the stream's view; each frame the engine reports redraws the view.
 */
public final class RemoteDisplayController {
    private final PanZoomImageView view;

    /** The logger (the stream's VideoBridge) takes display events; this display reports none. */
    public RemoteDisplayController(PanZoomImageView view, DisplayEventLogger logger) {
        this.view = view;
    }

    public void create(String streamId, int width, int height, String label, int frameHandle) {
        // ARGB_8888 uses 4 bytes per pixel, so a 640x480 stream takes 1,228,800 bytes. A new
        // bitmap is made on every create.
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.setImageBitmap(frame);
        // The view and the engine hold the same bitmap, so a decoded frame shows on the next
        // invalidate without a copy.
        VideoBridge.videoInterface.setIncomingVideoBitmap(streamId, frame, label, frameHandle);
    }

    /** A new frame is in the bitmap; frames are reported off the UI thread. */
    public void scheduleRefresh(int frameCount) {
        // postInvalidate may be called from any thread, unlike invalidate.
        view.postInvalidate();
    }

    /** The view is cleared, unless a new size is about to replace its picture (keepLastFrame). */
    public void reset(boolean keepLastFrame) {
        if (!keepLastFrame) {
            view.setImageDrawable(null);
        }
    }

    public interface DisplayEventLogger {
        void logEvent(String source, String state);
    }
}
