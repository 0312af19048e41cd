package com.pelvino.nirvana.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import app.meeting.crop.CropHighlight;
import app.meeting.crop.RotatedBitmap;

import java.util.ArrayList;

/**
 * Shows a RotatedBitmap fitted and centred in the view, with the crop boxes over it. A drag grabs
 * the box under the finger and moves or resizes it.
 */
public class CropImageView extends ImageView {
    /**
     * Receives the bitmap that was shown before a different one replaced it.
     */
    public interface Recycler {
        void recycle(Bitmap bitmap);
    }

    /**
     * Boxes are drawn in list order. A touch goes to the first box in this order that reports a
     * hit.
     */
    public ArrayList<CropHighlight> highlightViews = new ArrayList<>();
    public RotatedBitmap displayed;
    public Recycler recycler;
    /** Fits the rotated image into the view. */
    public Matrix baseMatrix = new Matrix();
    /** Zoom and pan on top of the fit (scale 1 unless centre moved it). */
    public Matrix suppMatrix = new Matrix();
    /**
     * The box being dragged and the part of it that was hit. motionHighlight is null between
     * gestures and after a down outside every box.
     */
    public CropHighlight motionHighlight;
    public int motionEdge;
    /**
     * The last touch position, so each move passes only the step since the previous event.
     */
    public float lastX;
    public float lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setRecycler(Recycler recycler) {
        this.recycler = recycler;
    }

    public void addRegion(CropHighlight highlight) {
        highlightViews.add(highlight);
        invalidate();
    }

    /**
     * Shows the bitmap at its rotation. A bitmap that is replaced by another goes to the recycler.
     */
    public void setImageRotateBitmap(RotatedBitmap bitmap, boolean resetSupp) {
        Bitmap old = displayed != null ? displayed.bitmap : null;
        displayed = bitmap;
        // The old bitmap goes to the recycler only after the view has stopped showing it. Setting
        // the same bitmap again doesn't recycle it.
        super.setImageBitmap(bitmap != null ? bitmap.bitmap : null);
        if (old != null && recycler != null && (bitmap == null || old != bitmap.bitmap)) {
            recycler.recycle(old);
        }
        // With resetSupp false the current zoom and pan carry over to the new image.
        if (resetSupp) {
            suppMatrix.reset();
        }
        updateMatrix();
    }

    public void clearImage() {
        setImageRotateBitmap(null, true);
    }

    public void updateMatrix() {
        if (displayed != null && displayed.bitmap != null) {
            buildBaseMatrix(baseMatrix, true);
        } else {
            baseMatrix.reset();
        }
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(suppMatrix);
        setImageMatrix(matrix);
    }

    /**
     * Scales the rotated image to fit the view (at most 3 times its size) and centres it; with
     * includeRotation false the matrix maps the rotated image's own coordinates.
     */
    public void buildBaseMatrix(Matrix matrix, boolean includeRotation) {
        matrix.reset();
        float w = displayed.getWidth();
        float h = displayed.getHeight();
        // An empty image or a view that hasn't been laid out leaves the matrix at identity instead
        // of scaling by an infinite factor.
        if (w <= 0 || h <= 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Example: a 200x100 image in a 1000x1000 view gets min(min(5, 3), min(10, 3)) = 3. It is
        // drawn 600x300 at (200, 350) instead of being stretched to the full width.
        float scale = Math.min(Math.min(getWidth() / w, 3f), Math.min(getHeight() / h, 3f));
        if (includeRotation) {
            // The rotation comes first, in the image's own coordinates, before the scale and the
            // centring.
            matrix.postConcat(displayed.getRotateMatrix());
        }
        matrix.postScale(scale, scale);
        matrix.postTranslate((getWidth() - w * scale) / 2f, (getHeight() - h * scale) / 2f);
    }

    /**
     * The matrix from the rotated image's coordinates to the screen, as crop boxes use it.
     */
    public Matrix getUnrotatedMatrix() {
        Matrix matrix = new Matrix();
        if (displayed != null && displayed.bitmap != null) {
            buildBaseMatrix(matrix, false);
        }
        matrix.postConcat(suppMatrix);
        return matrix;
    }

    public float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        // This is only the supplementary zoom, not the fit. It is 1 while nothing is zoomed.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Moves the image so that it is centred where it is smaller than the view.
     */
    public void center() {
        if (displayed == null || displayed.bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(suppMatrix);
        RectF rect = new RectF(0, 0, displayed.bitmap.getWidth(), displayed.bitmap.getHeight());
        matrix.mapRect(rect);
        // Only a dimension smaller than the view is moved. A larger one keeps its pan.
        float dx = rect.width() < getWidth() ? (getWidth() - rect.width()) / 2f - rect.left : 0;
        float dy = rect.height() < getHeight() ? (getHeight() - rect.height()) / 2f - rect.top : 0;
        suppMatrix.postTranslate(dx, dy);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
        for (CropHighlight highlight : highlightViews) {
            // Each box's matrix is replaced so that it follows the new fit before its layout is
            // recomputed.
            highlight.matrix.set(getUnrotatedMatrix());
            highlight.computeLayout();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (CropHighlight highlight : highlightViews) {
            highlight.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down outside every box leaves this null, so the moves of that gesture are
                // ignored.
                motionHighlight = null;
                for (CropHighlight highlight : highlightViews) {
                    int edge = highlight.getHit(event.getX(), event.getY());
                    if (edge != CropHighlight.HIT_NONE) {
                        motionHighlight = highlight;
                        motionEdge = edge;
                        break;
                    }
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (motionHighlight != null) {
                    // The deltas are measured from the previous event, not from the down, so the
                    // box moves by each step only once.
                    motionHighlight.handleMotion(motionEdge, event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            // Up and cancel both end the drag.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                motionHighlight = null;
                break;
        }
        return true;
    }
}
