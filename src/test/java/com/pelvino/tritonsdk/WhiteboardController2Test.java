/*
 * Robolectric test that shows a whiteboard in a bare activity, feeds a synthetic one-finger stroke
 * into its touch area, and checks the single shape the board reports drawn.
 */
package com.pelvino.tritonsdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvino.nirvana.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A stroke drawn with a finger on a freshly shown board takes the board's default line: black, 8 wide.
 */
@RunWith(RobolectricTestRunner.class)
public class WhiteboardController2Test {

    @Test
    public void strokeOnNewBoardIsBlackAndEightWide() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> drawn = new ArrayList<>();
        WebRTCWBListener listener = new WebRTCWBListener() {
            // The board's layout becomes the activity's content here, which is what lets
            // findViewById find the touch area further down.
            @Override public void uccSetWBLayout(LinearLayout view) { activity.setContentView(view); }
            // Shape ids are collected in order, so the test can count how many shapes one gesture
            // produced.
            @Override public void uccOnShapeDrawn(String shapeId) { drawn.add(shapeId); }
            @Override public void uccOnShapeSelected(String shapeId) { }
            @Override public void uccOnShapeDeleted(String shapeId) { }
            @Override public void uccOnAllShapesDeleted() { }
        };
        WhiteboardController2 board = new WhiteboardController2(activity, "wb-test", "Board");
        board.attachListener(listener);
        board.setWhiteboardVisible(true);

        View touchArea = activity.findViewById(R.id.webrtcWblLlWbHolderTouchArea);
        long t = SystemClock.uptimeMillis();
        int[][] path = {{20, 20}, {60, 40}, {100, 70}, {140, 90}};
        for (int i = 0; i < path.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Every event shares the down time t, which marks them as one gesture; the first is
            // ACTION_DOWN at (20,20), and the rest are moves at t+1 to t+3 ms.
            touchArea.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, path[i][0], path[i][1], 0));
        }
        // Lifting at the last move's point, at t+9, ends the stroke.
        touchArea.dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, 140, 90, 0));

        // The whole gesture must report exactly one shape, not one per move.
        assertEquals(1, drawn.size());
        // The anonymous listener does not override uccGetShapeAttributes, so the interface's own
        // body answers it.
        WBShape stroke = listener.uccGetShapeAttributes(drawn.get(0));
        assertEquals("Scribble", stroke.type);
        assertEquals(Color.BLACK, stroke.color);
        assertEquals(8, stroke.width);
    }
}
