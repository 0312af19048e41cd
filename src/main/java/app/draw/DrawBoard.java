package app.draw;

import android.graphics.Paint;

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
}
