/*
 * Converts device angle events into a coarse screen rotation and, only when that rotation changes,
 * stores it and asks the given bridge to relayout after one second.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.view.OrientationEventListener;

// Orientation listener, which will be triggered when the screen is rotating
public class OrientationChangeListener extends OrientationEventListener {
    private final VideoBridge bridge;

    public OrientationChangeListener (VideoBridge bridge, Context context, int rate) {
        super(context, rate);
        this.bridge = bridge;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation != ORIENTATION_UNKNOWN) {
            // Known angles run 0 to 359, so dividing by 15 gives indexes 0 to 23; for example 50
            // gives index 3 and rotation 90, and 359 gives index 23 and rotation 0.
            int rotation = VideoBridge.getRotationTable()[orientation / 15];
            if (VideoBridge.getOrientation() != rotation) {
                VideoBridge.setOrientation(rotation);
                VideoBridge.schedulePostLayout(bridge, 1000);
            }
        }
    }
}
