package com.pelvino.tritonsdk;

import android.widget.LinearLayout;

/**
 * Hands the whiteboard's layout and shape events on to the app's WebRTCWBListener; a board
 * attached without a listener (null) drops them.
 */
public final class ForwardingWBListener {
    /**
     * Fixed at construction. Forwarding to a different listener needs a new instance.
     */
    private final WebRTCWBListener listener;

    public ForwardingWBListener(WebRTCWBListener listener) {
        this.listener = listener;
    }

    public void uccSetWBLayout(LinearLayout view) {
        if (listener != null) listener.uccSetWBLayout(view);
    }

    public void uccOnShapeDrawn(String shapeId) {
        if (listener != null) listener.uccOnShapeDrawn(shapeId);
    }

    public void uccOnShapeSelected(String shapeId) {
        if (listener != null) listener.uccOnShapeSelected(shapeId);
    }

    public void uccOnShapeDeleted(String shapeId) {
        if (listener != null) listener.uccOnShapeDeleted(shapeId);
    }

    public void uccOnAllShapesDeleted() {
        if (listener != null) listener.uccOnAllShapesDeleted();
    }
}
