/*
 * A ViewPager that ignores touch input unless paging is enabled. Both touch hooks pass the event
 * to the stock ViewPager only while pagingEnabled is true, and otherwise report it as unhandled,
 * so swipes cannot turn pages. Paging starts off and is switched with setPagingEnabled.
 */
package com.pelvino.nirvana.apputils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    public boolean pagingEnabled = false;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            this.pagingEnabled = true;
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(
            MotionEvent event) {
        if (this.pagingEnabled) {
            this.pagingEnabled = true;
            return super.onTouchEvent(event);
        }
        return false;
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean b) {
        this.pagingEnabled = b;
    }
}
