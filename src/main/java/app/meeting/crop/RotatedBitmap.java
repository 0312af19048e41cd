package app.meeting.crop;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with the rotation it is shown at. Width and height are those of the rotated picture,
 * so a quarter turn swaps them.
 */
public class RotatedBitmap {
    public Bitmap bitmap;
    public int rotation;

    public RotatedBitmap(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        // Example: 450 becomes 90. A negative rotation keeps its sign, e.g. -90 stays -90.
        this.rotation = rotation % 360;
    }

    public boolean isOrientationChanged() {
        // An odd number of quarter turns swaps width and height: 90, 270 and -90 do, and 180 does
        // not.
        return (rotation / 90) % 2 != 0;
    }

    /**
     * Turns the bitmap about its centre and moves the result back to start at the origin.
     */
    public Matrix getRotateMatrix() {
        Matrix matrix = new Matrix();
        if (bitmap != null && rotation != 0) {
            // The steps are: centre to the origin, rotate, then onto the centre of the rotated
            // size. Example: a 400x300 bitmap at 90 ends up centred at 150, 200.
            matrix.preTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
            matrix.postRotate(rotation);
            matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        }
        return matrix;
    }

    public int getWidth() {
        if (bitmap == null) {
            return 0;
        }
        return isOrientationChanged() ? bitmap.getHeight() : bitmap.getWidth();
    }

    public int getHeight() {
        if (bitmap == null) {
            return 0;
        }
        return isOrientationChanged() ? bitmap.getWidth() : bitmap.getHeight();
    }

    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            // Nulled so the sizes report 0 and a second recycle does nothing.
            bitmap = null;
        }
    }
}
