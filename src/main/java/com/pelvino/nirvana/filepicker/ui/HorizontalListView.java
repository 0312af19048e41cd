package com.pelvino.nirvana.filepicker.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import app.picker.touch.HorizontalListTouchListener;

/**
 * A list laid out in one row, as the file picker's breadcrumb: a drag scrolls it sideways and a
 * tap reports the item under the finger through the item click listener. Every touch goes to
 * gestureDetector through HorizontalListTouchListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    public ListAdapter adapter;
    public GestureDetector gestureDetector;
    /** How far the row is scrolled to the left, between 0 and maxScroll. */
    public int scrollOffset = 0;
    /**
     * The children's total width minus the view's width, never below 0. Each layout sets it again.
     */
    public int maxScroll = 0;
    /** Set when the adapter or its data changed, so the next layout rebuilds the children. */
    public boolean dataChanged = false;

    public DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // A content change keeps the scroll. The next layout clamps it if the row has become
            // shorter.
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // Invalidated data starts again from the left edge.
            scrollOffset = 0;
            dataChanged = true;
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is positive when the finger moves left, so the row scrolls further
                // left. The result is clamped to 0..maxScroll.
                scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset + (int) distanceX));
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // There is one child per item, in adapter order, so the child index is also the
                // item position.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        performItemClick(child, i, adapter.getItemId(i));
                        break;
                    }
                }
                return true;
            }
        });
        setOnTouchListener(new HorizontalListTouchListener(this));
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter listAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = listAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // A new adapter starts at the left edge and is rebuilt on the next layout.
        scrollOffset = 0;
        dataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        // No selection is kept.
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /**
     * Builds one child per item when the data changed (a breadcrumb holds few), each as wide as it
     * wants and as high as the row, then places them side by side from the scrolled left edge.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int height = bottom - top;
        // A changed size also rebuilds the row, so every child is measured again against the new
        // height.
        if (dataChanged || changed) {
            dataChanged = false;
            removeAllViewsInLayout();
            // A null adapter leaves the row empty.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View child = adapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    // Items without layout params get their own width and the full row height.
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, -1, params, true);
                child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Example: children 100 and 150 wide with scrollOffset 40 are placed at -40 and 60.
            child.layout(x - scrollOffset, 0, x - scrollOffset + child.getMeasuredWidth(), height);
            x += child.getMeasuredWidth();
        }
        // Example: 250 px of children in a 200 px row give maxScroll 50. A row wider than its
        // children gives 0.
        maxScroll = Math.max(0, x - (right - left));
        // When the row has become shorter, the scroll is pulled back and the row is laid out again
        // at the clamped offset.
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
            requestLayout();
        }
    }
}
