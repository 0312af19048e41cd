package app.meeting.crop;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.pelvino.nirvana.crop.CropImageView;

/**
 * The crop box over the image. cropRect is in the coordinates of the shown (rotated) image and
 * stays inside imageRect; matrix maps it to the screen, where a drag inside moves it and a drag
 * on an edge resizes it.
 */
public class CropHighlight {
    /**
     * The edge hits are bit flags, so a corner grab combines two of them, e.g. HIT_LEFT | HIT_TOP
     * = 5. HIT_MOVE is only ever returned alone.
     */
    public static final int HIT_NONE = 0;
    public static final int HIT_LEFT = 1;
    public static final int HIT_RIGHT = 2;
    public static final int HIT_TOP = 4;
    public static final int HIT_BOTTOM = 8;
    public static final int HIT_MOVE = 16;

    public final CropImageView view;
    public Matrix matrix = new Matrix();
    public RectF imageRect = new RectF();
    public RectF cropRect = new RectF();
    public Rect drawRect = new Rect();
    public boolean focused;
    public Paint outlinePaint = new Paint();
    public Paint shadePaint = new Paint();

    public CropHighlight(CropImageView view) {
        this.view = view;
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(3f);
        outlinePaint.setAntiAlias(true);
        shadePaint.setColor(0x88000000);
    }

    public void setup(Matrix matrix, Rect imageRect, RectF cropRect, boolean maintainAspectRatio) {
        // These are copies, so dragging never changes the caller's matrix or rectangles.
        this.matrix = new Matrix(matrix);
        this.imageRect = new RectF(imageRect);
        this.cropRect = new RectF(cropRect);
        computeLayout();
    }

    public void computeLayout() {
        RectF r = new RectF(cropRect);
        matrix.mapRect(r);
        // Rounded to whole pixels, which drawing and hit tests both use.
        drawRect = new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    /**
     * The crop box in the pixels of the image the shown one was sampled down from.
     */
    public Rect getScaledCropRect(int sampleSize) {
        // A sample size below 1 counts as 1. Example: with sampleSize 4, a left of 10.5 becomes
        // 42.
        float scale = Math.max(1, sampleSize);
        return new Rect((int) (cropRect.left * scale), (int) (cropRect.top * scale),
                (int) (cropRect.right * scale), (int) (cropRect.bottom * scale));
    }

    public void draw(Canvas canvas) {
        // Shade the view outside the box: above, below, left and right of it.
        int w = view.getWidth();
        int h = view.getHeight();
        // The four bands leave the box unshaded: full width above and below it, and box height to
        // each side.
        canvas.drawRect(0, 0, w, drawRect.top, shadePaint);
        canvas.drawRect(0, drawRect.bottom, w, h, shadePaint);
        canvas.drawRect(0, drawRect.top, drawRect.left, drawRect.bottom, shadePaint);
        canvas.drawRect(drawRect.right, drawRect.top, w, drawRect.bottom, shadePaint);
        outlinePaint.setColor(focused ? Color.WHITE : Color.GRAY);
        canvas.drawRect(drawRect, outlinePaint);
    }

    /**
     * Which edges (or the inside) a touch at x, y grabs, with a margin of 20 px on each edge.
     */
    public int getHit(float x, float y) {
        final float margin = 20f;
        // Each edge grabs only along its own span plus the margin, so a touch on the edge's
        // extended line far from the box misses.
        boolean vertical = y >= drawRect.top - margin && y < drawRect.bottom + margin;
        boolean horizontal = x >= drawRect.left - margin && x < drawRect.right + margin;
        int hit = HIT_NONE;
        if (vertical && Math.abs(drawRect.left - x) < margin) hit |= HIT_LEFT;
        if (vertical && Math.abs(drawRect.right - x) < margin) hit |= HIT_RIGHT;
        if (horizontal && Math.abs(drawRect.top - y) < margin) hit |= HIT_TOP;
        if (horizontal && Math.abs(drawRect.bottom - y) < margin) hit |= HIT_BOTTOM;
        // A touch inside is a move only when no edge was grabbed; the cast truncates the touch
        // point.
        if (hit == HIT_NONE && drawRect.contains((int) x, (int) y)) hit = HIT_MOVE;
        return hit;
    }

    /**
     * Moves or resizes by a screen distance, turned into image units. The box never leaves the
     * image and never gets smaller than 25 image units a side.
     */
    public void handleMotion(int hit, float dx, float dy) {
        // Image units per screen pixel, taken from the box width; Math.max keeps a zero-width
        // drawRect from dividing by zero. Example: a 100-unit box drawn 200 px wide turns a 10 px
        // drag into 5 units.
        float scale = cropRect.width() / Math.max(1, drawRect.width());
        dx *= scale;
        dy *= scale;
        if (hit == HIT_MOVE) {
            // The offset is clamped so the box stops at the image edge and keeps its size.
            float ox = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, dx));
            float oy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, dy));
            cropRect.offset(ox, oy);
        } else {
            final float min = 25f;
            // Each edge stops at the image border and at least 25 units short of the opposite
            // edge.
            if ((hit & HIT_LEFT) != 0) cropRect.left = Math.max(imageRect.left, Math.min(cropRect.right - min, cropRect.left + dx));
            if ((hit & HIT_RIGHT) != 0) cropRect.right = Math.min(imageRect.right, Math.max(cropRect.left + min, cropRect.right + dx));
            if ((hit & HIT_TOP) != 0) cropRect.top = Math.max(imageRect.top, Math.min(cropRect.bottom - min, cropRect.top + dy));
            if ((hit & HIT_BOTTOM) != 0) cropRect.bottom = Math.min(imageRect.bottom, Math.max(cropRect.top + min, cropRect.bottom + dy));
        }
        // The layout is computed before invalidate so the redraw uses the new drawRect.
        computeLayout();
        view.invalidate();
    }
}
