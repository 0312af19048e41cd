/*
 * Turns touch gestures into callbacks tagged with a target string: single and double taps, pinch
 * zoom and four-direction swipes. Subclasses implement onTap, onZoom and onSwipe, which the inner
 * listeners call from the two detectors built in the constructor. The caller must feed
 * MotionEvents to gestureDetector and scaleDetector. The zoom level builds up across pinches in
 * the shared scale field.
 */
package app.chat.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public abstract class SwipeGestureHandler {

    public abstract boolean onTap(String target, String type, MotionEvent event);
    public abstract boolean onZoom(String target, float scale);
    public abstract boolean onSwipe(String target, String direction);

    public final GestureDetector gestureDetector;
    public ScaleGestureDetector scaleDetector;
    public String target = null;

    public float scale = 1.0f;
    public int minDistance = DensityUtils.dpToPx(100);
    public int minVelocity = DensityUtils.dpToPx(100);

    public SwipeGestureHandler(Context context, String target) {
        // The context must be an Activity, or this cast throws.
        final Activity activity = (Activity) context;

        // Replaces the dp defaults with a quarter of the display width; for example a 1080 px wide
        // display gives 270 px for both distance and velocity.
        minDistance = (int) (0.25 * activity.getWindowManager().getDefaultDisplay().getWidth());
        minVelocity = minDistance;

        gestureDetector = new GestureDetector(context, new GestureListener());
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.target = target;
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplying makes successive pinches compound rather than restart from 1.
            scale *= detector.getScaleFactor();

            scale = Math.max(0.1f, Math.min(scale, 25.0f));
            // Scale is clamped to 0.1 to 25 and divided by 25, so onZoom receives 0.004 to 1.0;
            // for example a scale of 5 is reported as 0.2.
            onZoom(target, scale / 25.0f);
            return true;
        }
    }

    public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        public PointF delta = new PointF();

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return onTap(target, "double", e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return onTap(target, "single", e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (e1 == null || e2 == null)
                    return false;

                delta.x = e2.getX() - e1.getX();
                delta.y = e2.getY() - e1.getY();

                // A horizontal swipe is rejected when the vertical drift exceeds half of
                // minVelocity, used here as a distance; with 270 that limit is 135 px.
                if (Math.abs(delta.y) < Math.abs(delta.x)) {
                    if (minVelocity / 2 < Math.abs(delta.y)) {
                        return false;
                    }
                    // Both travel and speed must exceed their thresholds before a left or right
                    // swipe is reported.
                    if (Math.abs(delta.x) > minDistance && Math.abs(velocityX) > minVelocity) {
                        if (delta.x > 0)
                            onSwipe(target, "right");
                        else
                            onSwipe(target, "left");

                        return true;

                    }
                } else {
                    // The vertical branch checks travel and speed first, then rejects the swipe if
                    // the sideways drift is too large.
                    if (Math.abs(delta.y) > minDistance && Math.abs(velocityY) > minVelocity) {
                        if (minVelocity / 2 < Math.abs(delta.x)) {
                            return false;
                        }
                        // Screen y grows downward, so a positive delta is reported as "bottom".
                        if (delta.y > 0) {
                            onSwipe(target, "bottom");
                        } else {
                            onSwipe(target, "top");
                        }
                        return true;
                    }
                }
            } catch (Exception e) {
            }
            // Reached when a threshold isn't met or an exception was caught.
            return false;
        }
    }
}
