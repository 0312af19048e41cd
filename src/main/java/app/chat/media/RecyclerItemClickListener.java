/*
 * Turns raw touches on a RecyclerView into item click and long-click callbacks with the adapter
 * position. A GestureDetector sees every intercepted event: its onSingleTapUp returns true, so the
 * up event of a tap makes onInterceptTouchEvent report a click, while long presses are reported
 * from the detector's own callback. Interception always returns false, so scrolling and child
 * views still receive the events.
 */
package app.chat.media;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public OnItemClickListener listener;
    public GestureDetector detector;

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
        public void onItemLongClick(View view, int position);
    }

    /**
     * The long-press callback uses the listener passed here, while taps read the public field, so
     * replacing the field later changes only tap handling.
     */
    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, final OnItemClickListener listener) {
        this.listener = listener;

        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true here is what lets onInterceptTouchEvent detect a completed tap.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && listener != null) {
                    // The position is read once for the check and again for the argument. The callback only
                    // runs when that value is above -1.
                    if (recyclerView.getChildAdapterPosition(child) > -1) {
                        listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            }
        });

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

        // The detector is only fed while a child is under the touch, so gestures that start over
        // empty space are not tracked.
        if (child != null && listener != null && detector.onTouchEvent(motionEvent)) {
            // -1 is returned for a view that has no adapter position, for example during layout
            // changes, and no click is reported then.
            if (recyclerView.getChildAdapterPosition(child) > -1) {
                listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
            }
        }

        // Returning false never takes over the gesture, so the RecyclerView keeps scrolling and
        // onTouchEvent below is not used.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }

}
