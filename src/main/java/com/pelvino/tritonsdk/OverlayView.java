package com.pelvino.tritonsdk;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.View;

/**
 * The surface a whiteboard page draws on: each redraw of the page invalidates it, and drawing
 * hands its canvas to the page.
 */
public final class OverlayView extends View {
    private final WhiteboardController controller;

    public OverlayView(Activity activity, WhiteboardController controller) {
        super(activity);
        this.controller = controller;
        // Every touch on the surface goes to the controller.
        setOnTouchListener(controller);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The page draws after the view's own drawing, so it ends up on top.
        controller.draw(canvas);
    }
}
