package com.pelvino.tritonsdk;

import android.widget.LinearLayout;

/**
 * Receives the local and remote video views, and stream information.
 */
public interface OnMocaVideoListener {
    /**
     * This method is called when the local video needs to be updated.
     */
    public void onUpdateLocalView(LinearLayout localVideo);
    
    /**
     * This method is called when there is a remote video.
     */
    public void onUpdateRemoteView(PanZoomImageView remoteVideo);
    
    /**
     * This method is called when there is info related to videos.
     */
    public void onUpdateVideoInfo(String stream, String info);
}
