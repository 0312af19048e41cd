package app.draw;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class DrawBoard {
  public List<Shape> shapes = new ArrayList<>();
  public int startIndex = -1;
  public int endIndex = -1;
  public String label = null;

  /**
   * Supported shape types
   */
  public enum ShapeType {
    None, Line, Rect, Circle, Pen, BgColor, BgImage, Image
  }

  public List<Shape> selection = new ArrayList<>();
  
  /**
   * Copies colour, stroke width and transfer mode from the paint when one is given. A null paint
   * leaves the Shape's own defaults in place.
   */
  public final Shape createShape(ShapeType type, Paint paint) {
    Shape shape = new Shape(type);

    if (paint != null) {
      shape.color = paint.getColor();
      shape.strokeWidth = paint.getStrokeWidth();
      shape.xfermode = paint.getXfermode();
    }

    // A newly created shape always starts with an empty selection, even before it is added to
    // shapes.
    selection.clear();

    return shape;
  }

  public final void clear() {
    shapes.clear();
    selection.clear();
    label = null;
  }

  public final Shape findById(String id) {
    for (Shape shape : shapes) {
      if (shape.shapeId.equals(id)) {
        return shape;
      }
    }
    return null;
  }

  public final void removeById(String id) {
    Shape shape = findById(id);
    if (shape != null) {
      shapes.remove(shape);
    }
    if (id != null && id.equals(label)) {
      label = null;
    }
  }

  /**
   * Turns an image a quarter turn clockwise about the centre of its box; the box turns with it.
   */
  public final void rotate(String id) {
    Shape shape = findById(id);
    if (shape == null || shape.bitmap == null || shape.bounds == null) {
      return;
    }
    Matrix matrix = new Matrix();
    matrix.postRotate(90);
    shape.bitmap = Bitmap.createBitmap(shape.bitmap, 0, 0, shape.bitmap.getWidth(), shape.bitmap.getHeight(), matrix, true);
    float cx = shape.bounds.centerX();
    float cy = shape.bounds.centerY();
    float halfW = shape.bounds.height() / 2;
    float halfH = shape.bounds.width() / 2;
    shape.bounds.set(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
  }

  /**
   * Mirrors an image in its box: step 1 left to right, step 2 top to bottom, step 3 both ways.
   */
  public final void flip(String id, int step) {
    Shape shape = findById(id);
    if (shape == null || shape.bitmap == null) {
      return;
    }
    Matrix matrix = new Matrix();
    matrix.postScale(step == 2 ? 1 : -1, step == 1 ? 1 : -1);
    shape.bitmap = Bitmap.createBitmap(shape.bitmap, 0, 0, shape.bitmap.getWidth(), shape.bitmap.getHeight(), matrix, true);
  }

  /**
   * One background at a time: it replaces any earlier colour or image and sits behind the rest.
   */
  public final void setBackgroundColor(int color) {
    Shape shape = createShape(ShapeType.BgColor, null);
    shape.color = color;
    setBackground(shape);
  }

  /**
   * The image fills the canvas, whose size startIndex and endIndex hold.
   */
  public final void setBackgroundImage(Bitmap bitmap) {
    Shape shape = createShape(ShapeType.BgImage, null);
    shape.bitmap = bitmap;
    shape.bounds = new RectF(0, 0, startIndex, endIndex);
    setBackground(shape);
  }

  public final void setBackground(Shape shape) {
    for (int i = shapes.size() - 1; i >= 0; i--) {
      ShapeType type = shapes.get(i).shapeType;
      if (type == ShapeType.BgColor || type == ShapeType.BgImage) {
        shapes.remove(i);
      }
    }
    shapes.add(0, shape);
  }

  /**
   * Adds an image on top, centred, at its own size or shrunk to half the canvas.
   */
  public final void addImage(Bitmap bitmap) {
    if (bitmap == null) {
      return;
    }
    Shape shape = createShape(ShapeType.Image, null);
    shape.bitmap = bitmap;
    // Before the canvas has a size (startIndex and endIndex are -1) the image keeps its own.
    float scale = startIndex <= 0 || endIndex <= 0 ? 1f
        : Math.min(1f, Math.min(startIndex / 2f / bitmap.getWidth(), endIndex / 2f / bitmap.getHeight()));
    float w = bitmap.getWidth() * scale;
    float h = bitmap.getHeight() * scale;
    shape.bounds = new RectF((startIndex - w) / 2, (endIndex - h) / 2, (startIndex + w) / 2, (endIndex + h) / 2);
    shapes.add(shape);
  }
}
