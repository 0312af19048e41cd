package com.pelvino.tritonsdk;

/**
 * Receives the remote screen-share view.
 */
public interface OnMocaScreenShareListener {
    /**
     * This method is called when there is a screen sharing.
     */
    public void onUpdateRemoteView(final PanZoomImageView remoteScreenShare);
}
