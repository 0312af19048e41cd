package com.pelvino.nirvana.apputils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image fitted and centred in the view that zooms with a pinch or a double tap and pans while
 * zoomed. At normal size a sideways fling is reported to the one shared swipe listener as
 * "toleft" or "toright", with the same thresholds as GifImageView.
 */
public class TouchImageView extends ImageView {
    /**
     * Static, so one listener is shared by every instance and the last one set wins.
     */
    public static OnSwipeListener swipeListener;
    /**
     * fitMatrix places the drawable in the view. zoomMatrix is applied after it, in view
     * coordinates.
     */
    public Matrix fitMatrix = new Matrix();
    public Matrix zoomMatrix = new Matrix();
    /**
     * zoom stays between 1 and maxZoom. At 1 the image shows at the plain fit and zoomMatrix is
     * the identity.
     */
    public float zoom = 1f;
    public float maxZoom = 4f;
    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;

    public interface OnSwipeListener {
        void onSwipe(String side);
    }

    public static void setOnSwipeListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            // From zoom 3 the factor is 1/3, which lands exactly on 1 and drops the zoom. From 1
            // or below it doubles.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap zooms in to twice the size at the tapped point, or back out.
                zoomBy(zoom > 1f ? 1f / zoom : 2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning works only while zoomed. At the fit size applyMatrix would centre the
                // image again anyway.
                if (zoom > 1f) {
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Swipes count only at the fit size, where a drag can't pan. e1 is checked because
                // the distance is measured from it.
                if (zoom == 1f && swipeListener != null && e1 != null) {
                    float distanceX = e2.getX() - e1.getX();
                    float distanceY = e2.getY() - e1.getY();
                    // The fling must be mostly sideways, longer than 100 px and faster than 100
                    // px/s. A 150 px drag to the right at 300 px/s reports "toright".
                    if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > 100.0F && Math.abs(velocityX) > 100.0F) {
                        swipeListener.onSwipe(distanceX > 0 ? "toright" : "toleft");
                    }
                }
                return true;
            }
        });
    }

    /**
     * The fit depends on the drawable's size, so every new image refits and drops any zoom.
     */
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new view size needs a new fit.
        fitImage();
    }

    /**
     * Scales the image to fit inside the view, centred, and drops any zoom.
     */
    public void fitImage() {
        Drawable drawable = getDrawable();
        // Called from the super constructor too, before the matrices exist.
        if (fitMatrix == null || drawable == null || drawable.getIntrinsicWidth() <= 0 || getWidth() == 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        // Example: a 2000x1000 image in a 1000x1000 view scales by min(0.5, 1) = 0.5 and is drawn
        // 250 px below the top.
        float scale = Math.min(getWidth() / dw, getHeight() / dh);
        fitMatrix.setScale(scale, scale);
        fitMatrix.postTranslate((getWidth() - dw * scale) / 2f, (getHeight() - dh * scale) / 2f);
        // A refit starts from no zoom, so the matrix and the factor are reset together.
        zoomMatrix.reset();
        zoom = 1f;
        applyMatrix();
    }

    /**
     * Clamps the result to 1..maxZoom and scales about the focus point by only the step that is
     * left. At zoom 3 with maxZoom 4, a factor of 2 scales by 4/3.
     */
    public void zoomBy(float factor, float focusX, float focusY) {
        float target = Math.max(1f, Math.min(maxZoom, zoom * factor));
        zoomMatrix.postScale(target / zoom, target / zoom, focusX, focusY);
        zoom = target;
        // Back at 1, the reset drops any pan or rounding left in the matrix, so the image returns
        // exactly to the fit.
        if (zoom == 1f) {
            zoomMatrix.reset();
        }
        applyMatrix();
    }

    /**
     * Keeps a zoomed image covering the view where it is larger than the view, and centred where
     * it is smaller.
     */
    public void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // The correction is measured on the combined matrix and added to both it and zoomMatrix,
        // so the next gesture starts from the corrected position.
        Matrix matrix = new Matrix(fitMatrix);
        matrix.postConcat(zoomMatrix);
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        // Example: in a view 1000 wide, an image 2000 wide whose left edge is at 100 gets dx =
        // -100, so its left edge meets the view's edge.
        float dx = rect.width() <= getWidth() ? (getWidth() - rect.width()) / 2f - rect.left
                : rect.left > 0 ? -rect.left : rect.right < getWidth() ? getWidth() - rect.right : 0;
        float dy = rect.height() <= getHeight() ? (getHeight() - rect.height()) / 2f - rect.top
                : rect.top > 0 ? -rect.top : rect.bottom < getHeight() ? getHeight() - rect.bottom : 0;
        zoomMatrix.postTranslate(dx, dy);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    /**
     * While zoomed, a pager around the image leaves sideways drags to the pan.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return zoom > 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event. The gesture detector is skipped during a pinch, so
        // a pinch doesn't also pan or fling.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Every touch is consumed, so the rest of the gesture keeps coming to this view.
        return true;
    }
}
