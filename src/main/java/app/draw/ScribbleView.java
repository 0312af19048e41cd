/*
 * Finger-drawing view that keeps its content as shapes in a DrawBoard and paints them into an
 * offscreen bitmap, which onDraw copies to the screen with the live stroke and the replay path on
 * top. In drawing mode a touch builds a smoothed path and a list of integer points. On release,
 * the points join strokes, and the path is painted into the bitmap and stored as a Pen shape. In
 * selection mode a touch picks the topmost non-background shape, drags move or resize it, and the
 * corner handles of a selected image rotate, flip or delete it on release. onSizeChanged must run
 * with a positive size first, since it creates the bitmap and canvas that redraw and touch
 * handling use.
 */
package app.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import app.chat.media.DensityUtils;
import app.draw.DrawBoard.ShapeType;

import java.util.ArrayList;
import java.util.List;

public class ScribbleView extends View {

    /**
     * Point lists of finished strokes in drawing order, kept apart from the DrawBoard shapes;
     * replay and both export methods read this list.
     */
    public List<List<ScribblePoint>> strokes;
    /**
     * Grows one point at a time during replay.
     */
    public Path path;
    public ReplayTask replayTask;
    public boolean replaying = false;

    public float startX = 0f;
    public float startY = 0f;

    /**
     * Half the side of each square handle hit area and the radius of the corner circles; a resize
     * that leaves a side no larger than this is undone.
     */
    public static float handleSize = DensityUtils.dpToPx(20);

    /**
     * Id of the selected shape or null; ACTION_DOWN keeps it equal to DrawBoard.label.
     */
    public String selectedId = null;


    // flags
    public boolean resizing = false;
    /**
     * These flags and resizing are set on ACTION_DOWN when the touch starts in a handle of the
     * selected image. At most one is set at a time, and ACTION_UP acts on it.
     */
    public boolean rotating = false;
    public boolean flipping = false;
    public boolean deleting = false;
    /**
     * Flip counter passed to DrawBoard.flip. Each flip press advances it through 1, 2, 3 and then
     * back to 1; other handle presses, deselection and mode changes reset it to 0.
     */
    public int transformStep = 0;
    
    /**
     * Chooses the wipe color in redraw: opaque black (255 << 24 in ARGB) when false, transparent
     * when true.
     */
    public boolean scribbled = false;
    public boolean ready = false;

    public DrawBoard shapesManager = new DrawBoard();

    // new canvas stuff
    public Bitmap bitmap;
    public Canvas canvas;
    
    public Paint bitmapPaint;
    public Paint selectionPaint;
    public Paint strokePaint;

    public Handler handler = new Handler();

    public Path selectionOutline;
    
    /**
     * Hit areas at the corners of the selected image. redraw empties them when it rebuilds a
     * non-empty list or is forced, and sets them again for a selected image.
     */
    public RectF deleteHandle;
    public RectF flipHandle;
    public RectF resizeHandle;
    public RectF rotateHandle;

    public boolean selectionMode = false;

    /**
     * Last accepted touch or replay point; ACTION_MOVE and replayFrom measure against it.
     */
    public float lastX;
    public float lastY;
    public Path currentPath;

    public Paint drawPaint;
    public List<ScribblePoint> currentPoints;

    /**
     * Each run advances the replay one point past the position stored by replayFrom.
     */
    public class ReplayTask implements Runnable {

        public int strokeIndex = -1;
        public int pointIndex = -1;

        @Override
        public void run() {
            replayFrom(strokeIndex, (pointIndex + 1));
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        try {
            if (w > 0 && h > 0) {
                // A new bitmap starts blank, so the shapes are painted again into it. The width
                // and height also become the drag limits used in ACTION_MOVE.
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                shapesManager.startIndex = w;
                shapesManager.endIndex = h;
                redraw(false);
                ready = true;
            } else {
                ready = false;
            }

        } catch (Exception ex) {
            // Any exception here leaves the view marked not ready.
            ready = false;
        }
    }

    /**
     * Rebuilds the bitmap from the shape list: one background pass, then every pen stroke and
     * image in list order. With an empty list it wipes only when forceSyncEvenWhenEmpty is true,
     * so redraw(false) on an empty list leaves the pixels untouched.
     */
    public final void redraw(boolean forceSyncEvenWhenEmpty) {
        List<Shape> list = shapesManager.shapes;
        int size = list.size();
        if (size != 0 || forceSyncEvenWhenEmpty) {
            // Clearing the stale handle areas keeps a later touch from hitting handles of a shape
            // that is no longer selected.
            selectionOutline.reset();
            deleteHandle.setEmpty();
            flipHandle.setEmpty();
            resizeHandle.setEmpty();
            rotateHandle.setEmpty();
        }

        if (bitmap == null) {
            return;
        }

        if (size == 0) {
            if (forceSyncEvenWhenEmpty) {
                bitmap.eraseColor(scribbled == false ? (255 << 24) : 0);
                invalidate();
            }
            return;
        }

        // wipe canvas
        bitmap.eraseColor(scribbled == false ? (255 << 24) : 0);

        // process bg colors
        for (int i = list.size() - 1; i >= 0; i--) {
            // Scans from the end, so only the most recent BgImage or BgColor is painted; setting i
            // to -1 ends the scan after it.
            Shape shape = list.get(i);
            switch (shape.shapeType) {
                case BgImage:
                    if (bitmap != null) {
                        canvas.drawBitmap(shape.bitmap, null, shape.bounds, null);
                    }
                    i = -1;
                    break;
                case BgColor:
                    if (bitmap != null) {
                        bitmap.eraseColor(shape.color);
                    }
                    i = -1;
                    break;
            }
        }

        // render all other shapes
        List<Shape> listOverlay = list;
        // Later shapes paint over earlier ones, which is why a newly selected shape is moved to
        // the end of the list.
        for (Shape shape : listOverlay) {
            // Resetting for each shape keeps one shape's color, width or transfer mode, such as an
            // eraser's CLEAR, from carrying over to the next.
            setDefaultPaint(strokePaint);
            switch (shape.shapeType) {
                case Pen:
                    Paint paint = strokePaint;
                    paint.setColor(shape.color);
                    paint.setStrokeWidth(shape.strokeWidth);
                    if (shape.xfermode != null) {
                        paint.setXfermode(shape.xfermode);
                    }
                    canvas.drawPath(shape.path, strokePaint);
                    break;
                case Image:
                    canvas.drawBitmap(shape.bitmap, null, shape.bounds, null);

                    if (shape.selected) {
                        RectF shapeBounds = shape.bounds;

                        // draw selectionOutline
                        canvas.drawRect(shapeBounds, selectionPaint);
                        canvas.drawCircle(shapeBounds.left, shapeBounds.top, handleSize, selectionPaint);
                        canvas.drawCircle(shapeBounds.right, shapeBounds.top, handleSize, selectionPaint);
                        canvas.drawCircle(shapeBounds.left, shapeBounds.bottom, handleSize, selectionPaint);
                        canvas.drawCircle(shapeBounds.right, shapeBounds.bottom, handleSize, selectionPaint);

                        // Each handle is a square of side 2 * handleSize centred on a corner:
                        // delete at top left, flip at top right, resize at bottom right, rotate at
                        // bottom left. With handleSize 40 and a top-left corner at (100, 50),
                        // deleteHandle is (60, 10, 140, 90).
                        deleteHandle.set(shapeBounds.left - handleSize, shapeBounds.top - handleSize, shapeBounds.left + handleSize, shapeBounds.top + handleSize);
                        flipHandle.set(shapeBounds.right - handleSize, shapeBounds.top - handleSize, shapeBounds.right + handleSize, shapeBounds.top + handleSize);
                        resizeHandle.set(shapeBounds.right - handleSize, shapeBounds.bottom - handleSize, shapeBounds.right + handleSize, shapeBounds.bottom + handleSize);
                        rotateHandle.set(shapeBounds.left - handleSize, shapeBounds.bottom - handleSize, shapeBounds.left + handleSize, shapeBounds.bottom + handleSize);
                    }
                    break;
            }
        }

        if (!selectionOutline.isEmpty()) {
            canvas.drawPath(selectionOutline, selectionPaint);
        }

        // update the framebuffer so that new changes can be displayed on the screen
        invalidate();
    }

    public DrawBoard getShapesManager() {
        return shapesManager;
    }

    public void setShapesManager(DrawBoard shapesManager) {
        this.shapesManager = shapesManager;
    }

    public ScribbleView(Context context) {
        super(context);
        selectionOutline = new Path();
        deleteHandle = new RectF();
        flipHandle = new RectF();
        resizeHandle = new RectF();
        rotateHandle = new RectF();

        selectionPaint = new Paint();
        setDefaultPaint(selectionPaint);
        selectionPaint.setColor(Color.RED);
        selectionPaint.setStrokeWidth(3.0F);

        strokePaint = new Paint();

        drawPaint = new Paint();
        setDefaultPaint(drawPaint);

        strokes = new ArrayList<>();
        path = new Path();

        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        replayTask = new ReplayTask();

        currentPath = new Path();
    }

    /**
     * reset clears any earlier transfer mode, color and width before the anti-aliased,
     * round-ended, black 3 px stroke defaults are applied.
     */
    private void setDefaultPaint(Paint paint) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3.0F);
    }

    public void setEraseMode(boolean eraseMode) {
        // CLEAR makes drawPaint erase instead of paint, both for the live stroke and for the
        // stroke committed on release; false removes the mode.
        drawPaint.setXfermode(eraseMode == true ? (new PorterDuffXfermode(PorterDuff.Mode.CLEAR)) : null);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        canvas.drawPath(currentPath, drawPaint);
        canvas.drawPath(path, drawPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (selectionMode) {
                    resizing = false;
                    flipping = false;
                    rotating = false;
                    deleting = false;

                    if (selectedId != null) {
                        // precedence is for resize, rotate, flip then delete
                        if (resizeHandle.contains(x, y)) {
                            resizing = true;
                            transformStep = 0;
                        } else if (rotateHandle.contains(x, y)) {
                            rotating = true;
                            transformStep = 0;
                        } else if (flipHandle.contains(x, y)) {
                            flipping = true;
                            // Flip presses cycle 1, 2, 3, 1: from 3 the increment gives 4, which
                            // wraps to 1.
                            transformStep++;
                            if (transformStep == 4) {
                                transformStep = 1;
                            }
                        } else if (deleteHandle.contains(x, y)) {
                            deleting = true;
                            transformStep = 0;
                        }
                    }

                    if (!(resizing || rotating || flipping || deleting)) {
                        String selectedId = null;
                        int selectedIndex = -1;

                        // Walks from the top of the stack down, skipping backgrounds and shapes
                        // with null bounds. The first hit is selected, and every other visited
                        // shape is deselected.
                        for (int i = shapesManager.shapes.size() - 1; i >= 0; i--) {
                            Shape shape = shapesManager.shapes.get(i);
                            if (shape.shapeType != ShapeType.BgColor && shape.shapeType != ShapeType.BgImage && selectedId == null && shape.bounds != null && shape.bounds.contains(x, y)) {
                                // select the shape
                                shape.selected = true;
                                selectedId = shape.shapeId;
                                // Touching the shape that is already selected ends the scan at
                                // once, so it keeps its place and the shapes below keep their
                                // flags.
                                if (selectedId.equals(shapesManager.label)) {
                                    // do not re-order
                                    i = -1;
                                    break;
                                }
                                selectedIndex = i;
                            } else {
                                shape.selected = false;
                            }
                        }

                        // do it here so that we can re-render shapes with selection mark on top
                        if (selectedIndex >= 1) {
                            // Moving the hit to the end makes it draw on top; a hit at index 0
                            // stays where it is.
                            shapesManager.shapes.add(shapesManager.shapes.remove(selectedIndex));
                        }

                        shapesManager.label = selectedId;
                        this.selectedId = selectedId;

                        // Nothing was hit, so the view redraws here to remove the marks, because
                        // the redraw at the end of the method only runs with a selection.
                        if (selectedId == null) {
                            transformStep = 0;
                            redraw(false);
                        }
                    }
                } else {
                    // user is actually drawing (i.e. not manipulating the shapes)
                    currentPath.reset();
                    currentPath.moveTo(x, y);
                    currentPoints = new ArrayList<>();
                    currentPoints.add(new ScribblePoint((int) x, (int) y));
                }

                lastX = x;
                lastY = y;

                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(x - lastX);
                float dy = Math.abs(y - lastY);
                // Moves under 4 px on both axes are skipped without updating lastX and lastY, so
                // small motions add up until one axis reaches 4.
                if (dx >= 4 || dy >= 4) {
                    if (selectionMode) {
                        String selectedId = this.selectedId;
                        if (selectedId != null) {
                            boolean isResizing = resizing;
                            dx = x - lastX;
                            dy = y - lastY;

                            for (int i = 0; i < shapesManager.shapes.size(); i++) {
                                Shape shape = shapesManager.shapes.get(i);
                                if (shape.selected && shape.shapeId.equals(selectedId)) {
                                    RectF bounds = shape.bounds;
                                    // The change is applied only if the offset bounds stay inside
                                    // 0 to width and 0 to height. E.g. with width 1080, a right
                                    // edge at 1070 and dx 20, the drag step is dropped. The first
                                    // matching shape ends the loop either way.
                                    if ((bounds.left + dx >= 0) && (bounds.right + dx <= shapesManager.startIndex) && (bounds.top + dy >= 0) && (bounds.bottom + dy <= shapesManager.endIndex)) {
                                        if (isResizing) {
                                            // Negative insets push each side outward, e.g. dx 10
                                            // and dy 6 turn a 200 x 100 box into 220 x 112 around
                                            // the same centre; dragging left or up shrinks it.
                                            bounds.inset(-dx, -dy);
                                            if ((shape.bounds.width() <= handleSize) || (shape.bounds.height() <= handleSize)) {
                                                // too small
                                                shape.bounds.inset(dx, dy);
                                            }
                                        } else {
                                            // movement
                                            bounds.offset(dx, dy);
                                        }
                                        break;
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // Curves to the midpoint of the last and current points, with the last
                        // point as control. E.g. last (100, 100) and now (110, 120) ends the
                        // segment at (105, 110).
                        currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                        currentPoints.add(new ScribblePoint((int) x, (int) y));
                    }

                    lastX = x;
                    lastY = y;
                }

                break;
            case MotionEvent.ACTION_UP:
                if (selectionMode) {
                    if (rotating) {
                        // Rotate, flip and delete run on release through DrawBoard, keyed by the
                        // selected id; delete also clears the selection.
                        shapesManager.rotate(selectedId);
                    } else if (flipping) {
                        shapesManager.flip(selectedId, transformStep);
                    } else if (deleting) {
                        shapesManager.removeById(selectedId);
                        selectedId = null;
                    }

                    if (resizing || rotating || flipping || deleting) {
                        resizing = false;
                        rotating = false;
                        flipping = false;
                        // Forcing after a delete wipes the bitmap even when the deleted shape was
                        // the last one. deleting is cleared only afterwards because it is the
                        // argument.
                        redraw(deleting);
                        deleting = false;
                    }
                } else {
                    // The stroke ends at the last accepted point rather than the release position,
                    // and that point is recorded again, so a tap without movement yields two equal
                    // points.
                    currentPath.lineTo(lastX, lastY);
                    currentPoints.add(new ScribblePoint((int) lastX, (int) lastY));

                    strokes.add(currentPoints);
                    // Painted into the bitmap now. The stored Pen shape gets its own Path copy
                    // because currentPath is reset below for the next stroke.
                    canvas.drawPath(currentPath, drawPaint);

                    // add shape
                    Shape shape = shapesManager.createShape(ShapeType.Pen, drawPaint);
                    shape.path = new Path(currentPath);
                    shapesManager.shapes.add(shape);

                    currentPath.reset();
                }

                break;
            default:
                return true;
        }

        // Selection mode repaints the bitmap only while a shape is selected. Drawing mode only
        // invalidates, since onDraw paints the live path over the bitmap.
        if (selectionMode) {
            if (selectedId != null) {
                redraw(false);
            }
        } else {
            invalidate();
        }

        return true;
    }

    public int getSize() {
        return shapesManager.shapes.size();
    }

    public void clear(boolean eraseContents) {
        // Without eraseContents the shapes and strokes remain, and the next redraw paints them
        // back.
        if (bitmap != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
        }

        if (eraseContents) {
            strokes.clear();
            shapesManager.clear();
        }

        invalidate();
        System.gc();
    }

    public List<List<ScribblePoint>> getReplayListPoints() {
        // Copies the outer list and each stroke list; the ScribblePoint objects are shared with
        // strokes.
        ArrayList<List<ScribblePoint>> copyList = new ArrayList<>();
        for (List<ScribblePoint> list : strokes) {
            ArrayList<ScribblePoint> copy = new ArrayList<>();
            copy.addAll(list);
            copyList.add(copy);
        }
        return copyList;
    }

    public String getReplayListPointsAsString() {
        // Points within a stroke are separated by semicolons; strokes are separated by
        // newlines.
        StringBuffer values = new StringBuffer();
        // E.g. strokes [(1,2),(3,4)] and [(5,6)] give "1,2;3,4\n5,6\n"; an empty stroke adds only
        // a newline.
        for (List<ScribblePoint> list : strokes) {
            for (ScribblePoint p : list) {
                if (values.length() > 0 && values.charAt(values.length() - 1) != '\n') {
                    values.append(";");
                }
                values.append(p.pointX);
                values.append(",");
                values.append(p.pointY);
            }
            values.append("\n");
        }
        String result = values.toString();
        return result;
    }

    public void setBackground(Bitmap bm) {
        shapesManager.setBackgroundImage(bm);
        redraw(false);
    }

    public void setBackground(int color) {
        shapesManager.setBackgroundColor(color);
        redraw(false);
    }

    public void addImage(Bitmap bm) {
        shapesManager.addImage(bm);
        redraw(false);
    }

    public void setIsMyStatusScribbled(boolean scribbled) {
        this.scribbled = scribbled;
    }

    /**
     * Draws one point into path with the same 4 px tolerance and midpoint curve as live drawing,
     * then posts replayTask for the next point. Past the end of a stroke it moves to the next
     * stroke's first point, and past the last stroke it stops. With strokes of 2 and 1 points,
     * starting at (0, 0) it draws (0, 0), (0, 1) and (1, 0), then ends at (2, 0).
     */
    public final void replayFrom(int stroke, int point) {
        if (strokes.size() <= stroke) {
            return;
        } else {
            List<ScribblePoint> s = strokes.get(stroke);
            if (s.size() <= point) {
                replayFrom(stroke + 1, 0);
                return;
            }

            ScribblePoint p = s.get(point);
            if (point == 0) {
                path.moveTo(p.pointX, p.pointY);
                lastX = p.pointX;
                lastY = p.pointY;
            } else {
                final float TOUCH_TOLERANCE = 4;
                float dx = Math.abs(p.pointX - lastX);
                float dy = Math.abs(p.pointY - lastY);
                if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                    path.quadTo(lastX, lastY, (p.pointX + lastX) / 2, (p.pointY + lastY) / 2);
                    lastX = p.pointX;
                    lastY = p.pointY;
                }
            }

            invalidate();
            // Stores the current position and posts replayTask to draw the next point.
            replayTask.strokeIndex = stroke;
            replayTask.pointIndex = point;
            // Removing first keeps at most one replay step pending.
            handler.removeCallbacks(replayTask);
            handler.post(replayTask);
        }
    }

    /**
     * Runs only when the mode actually changes. It deselects the first selected shape while
     * DrawBoard.label is set, clears the view's selection and flip counter, and redraws without
     * marks.
     */
    public void setSelectionMode(boolean viewMode) {
        if (selectionMode != viewMode) {
            // cleanup
            String label = shapesManager.label;
            if (label != null) {
                for (int i = 0; i < shapesManager.shapes.size(); i++) {
                    Shape shape = shapesManager.shapes.get(i);
                    if (shape.selected) {
                        // found so deselect
                        shapesManager.label = null;
                        shape.selected = false;
                        break;
                    }
                }
            }
            
            selectedId = null;
            transformStep = 0;
            redraw(false);
        }
        
        this.selectionMode = viewMode;
    }

    /**
     * drawPaint is used for the live stroke and its commit into the bitmap, and is passed to
     * DrawBoard.createShape.
     */
    public void setStrokeWidth(int strokeWidth) {
        drawPaint.setStrokeWidth(strokeWidth);
    }

    public void setStrokeColor(int color) {
        drawPaint.setColor(color);
    }
}
