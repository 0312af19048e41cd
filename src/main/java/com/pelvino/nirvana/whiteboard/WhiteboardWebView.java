package com.pelvino.nirvana.whiteboard;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import app.meeting.MeetingModels;
import app.ui.dialog.WhiteboardFragment;

public class WhiteboardWebView extends WebView {
    public WhiteboardWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean scrollable = false;

    /**
     * Over-scrolling is handled only while scrollable is true, and each accepted scroll position
     * is stored on the current session's ChatStyle. Otherwise the method returns false and the
     * view does not scroll.
     */
    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if(scrollable){
            // The result is dereferenced without a check, so a session must exist for
            // currentSessionId while the view is scrollable.
            MeetingModels.ChatStyle chatStyle = WhiteboardFragment.findSession(WhiteboardFragment.currentSessionId);
            chatStyle.scrollX = scrollX;
            chatStyle.scrollY = scrollY;
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }
        return false;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }
}
