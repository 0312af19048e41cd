package app.picker.touch;

import android.view.MotionEvent;
import android.view.View;

import com.pelvino.nirvana.filepicker.ui.HorizontalListView;

/**
 * Forwards the touch events of the list view to its gesture detector.
 */
public class HorizontalListTouchListener implements View.OnTouchListener {
    /**
     * The list view whose gesture detector receives every touch; set once in the constructor.
     */
    public final HorizontalListView listView;

    public HorizontalListTouchListener(HorizontalListView carousel) {
        listView = carousel;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Consuming the event depends entirely on the detector's return value.
        return listView.gestureDetector.onTouchEvent(event);
    }
}
