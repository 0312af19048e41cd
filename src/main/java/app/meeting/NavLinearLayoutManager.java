/*
 * Vertical, non-reversed linear layout manager whose smooth scrolls run at a fixed pace of 25
 * milliseconds per inch of screen. The controller argument is not kept.
 */
package app.meeting;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.nirvana.MainActivity;

public class NavLinearLayoutManager extends LinearLayoutManager {

    public NavLinearLayoutManager(AppController controller, Context context) {
        super(context, VERTICAL, false);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(MainActivity.instance) {
            private static final float MILLISECONDS_PER_INCH = 25f;

            @Override
            protected float calculateSpeedPerPixel
                    (DisplayMetrics displayMetrics) {
                // Time per pixel is 25 divided by the screen density; at 400 dpi that is 0.0625 ms
                // per pixel, so 1000 px take about 62.5 ms.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
