/*
 * One drawable item; its type decides which fields are used. Pen strokes use path, color,
 * strokeWidth and an optional xfermode. Images and background images use bitmap and bounds, and
 * background colors use color. toString lists the non-null parts.
 */
package app.draw;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Xfermode;

import app.draw.DrawBoard.ShapeType;

public class Shape {
    public String shapeId = "";
    public ShapeType shapeType = ShapeType.None;
    public int color = Color.BLACK;
    public float strokeWidth = 3.0F;
    public Xfermode xfermode = null;
    public RectF bounds = null;
    public Path path = null;
    public Bitmap bitmap = null;
    public boolean selected = false;
    public RectF selectionBounds = new RectF();

    public Shape(ShapeType type) {
        // The id is the type name followed by the creation time in milliseconds, so two shapes of
        // the same type made in the same millisecond get the same id.
        shapeId = "" + type + System.currentTimeMillis();
        shapeType = type;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Shape{");
        sb.append("id='").append(shapeId).append('\'');
        sb.append(", type=").append(shapeType);
        if (bounds != null)
            sb.append(", rect=").append(bounds);
        if (path != null)
            sb.append(", path=").append(path);
        if (bitmap != null)
            sb.append(", bitmap=").append(bitmap);
        sb.append(", UndoRedoShapes");
        if (selected)
            sb.append(", SELECTED");
        if (selectionBounds != null)
            sb.append(", selectionRect=").append(selectionBounds);
        sb.append('}');
        return sb.toString();
    }
}
