package com.pelvino.tritonsdk;

import android.content.Context;
import android.widget.ImageView;

/**
 * The view that shows one remote video or screen-share stream; VideoBridge creates one per stream
 * and hands it to the app's video listeners.
 */
public class PanZoomImageView extends ImageView {
    /**
     * The stream this view shows, fixed for the view's whole life.
     */
    public final String streamId;

    public PanZoomImageView(Context context, String streamId) {
        super(context);
        this.streamId = streamId;
    }
}
