package app.meeting;

import android.view.MotionEvent;
import android.view.View;

//TouchForwarder - forwards touch events to call view handler
public class TouchForwarder implements View.OnTouchListener
{
    /**
     * Forwards every touch to the host's scale and gesture detectors and always consumes it.
     */
    public final CallFragment host;
    public CallFragment.CallGestureListener gestures;

    public TouchForwarder(final CallFragment host)
    {
        this.host = host;
        gestures = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent me)
    {
        //lazy init call gesture listener
        if(gestures == null)
            gestures = host.new CallGestureListener(1002);

        //do forward event
        gestures.scaleDetector.onTouchEvent(me);
        gestures.gestureDetector.onTouchEvent(me);

        //
        return true;
    }

}
