package com.pelvino.tritonsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.pelvino.tritonsdk.WhiteboardConstants.ShapeType;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class DrawableShape{

    private Context context;

    private static boolean assetsListed = true;

    /**
     * Label and hint of the shape
     */
    private String label, hint;

    /**
     * The start and end point at which the shape must be drawn
     */
    private Point startPoint, endPoint;

    /**
     * Denotes what type of shape this is
     */
    private ShapeType shapeType;

    /**
     * The color to draw the shape in
     */
    private int strokeColor;

    /**
     * The color to fill the shape in
     */
    private int fillColor;

    /**
     * The color to use for text when the shape type is text
     */
    private int textColor;

    /**
     * Indicates whether to fill the shape with color when stroking it.
     * When disabled, shape is outlined using stroke color, not fill color
     */
    private boolean fillEnabled;

    /**
     * Stroke width of the shape. Used when stroking the shape outline
     */
    private int strokeWidth;

    /**
     * Identifier of the shape
     */
    private String identifier;

    /**
     * The list of points that form the shape
     */
    private List<Point> points;

    /**
     * Indicates whether to draw the shape
     */
    private boolean enabled;

    /**
     * String object storing content as text
     */
    private String content;

    /**
     * String object storing the body text content
     */
    private String bodyText;

    /**
     * Indicates whether this shape is locked
     */
    private boolean locked;

    /**
     * Indicates whether this shape is flagged
     */
    private boolean flagged;

    /**
     * Indicates whether this shape is outlined
     */
    private boolean outlined;

    private String alternateName;
    private String description;

    /**
     * Font family and Styling options. Used When we have a text shape.
     */
    private String fontFamily;
    private int fontStyle;
    private float fontSize;
    private double rotation;

    /**
     * Extra data associated with this shape
     */
    private String extraData;

    /**
     * Flags denoting extra information about this shape
     */
    private short flags;

    private static final String TAG = "bv";

    private TreeMap<Integer, List<Point>> savedPoints;
    private TreeMap<Integer, byte[]> savedBytes;

    private static float lineSpacing = 0.75f;
    // touch tolerance in pixels
    public static int randomSeed = -1;
    private float maxLineWidth = -1;
    private float lastMeasuredWidth = -1;
    private Paint textPaint = new Paint();
    private String extraKey;
    private HashMap<String, Typeface> typefaceCache = new HashMap<>();

    @SuppressLint("UseSparseArrays")
    public DrawableShape(Context _context, ShapeType _shapeType, int _strokeColor) {
        context = _context;
        shapeType = _shapeType;
        strokeColor = _strokeColor;
        fillColor = Color.TRANSPARENT;
        textColor = Color.BLACK;
        fillEnabled = false;
        strokeWidth = 2;
        identifier = "";
        label = "";
        hint = "";
        content = "";
        startPoint = new Point(0, 0);
        endPoint = new Point(0, 0);
        locked = false;
        flagged = false;
        outlined = false;
        enabled = true;
        alternateName = "";
        extraKey = "";
        extraData = "";
        rotation = 0;
        points = new ArrayList<Point>();
        fontFamily = "arial";
        fontStyle = 1;
        fontSize = 12f;
        flags = 0x00;

        savedPoints = new TreeMap<Integer, List<Point>>();
        savedBytes = new TreeMap<Integer, byte[]>();
    }

    @SuppressLint("UseSparseArrays")
    public DrawableShape(Context _context) {
        context = _context;
        if (randomSeed == -1) {
            randomSeed = DeviceUtils.dpToPx(10);
        }
        shapeType = ShapeType.ShapeScribble;
        strokeColor = Color.BLACK;
        fillColor = Color.TRANSPARENT;
        textColor = Color.BLACK;
        fillEnabled = false;
        strokeWidth = 2;
        identifier = "";
        label = "";
        hint = "";
        content = "";
        description = "";
        startPoint = new Point(0, 0);
        endPoint = new Point(0, 0);
        locked = false;
        flagged = false;
        outlined = false;
        enabled = true;
        alternateName = "";
        extraKey = "";
        extraData = "";
        rotation = 0;
        points = new ArrayList<Point>();
        fontFamily = "arial";
        fontStyle = 1;
        fontSize = 12f;
        flags = 0x00;
        savedPoints = new TreeMap<Integer, List<Point>>();
        savedBytes = new TreeMap<Integer, byte[]>();
    }

    /**
     * Returns a typeface for the family and style code, caching by font file and style; any
     * failure falls back to Typeface.DEFAULT.
     */
    private Typeface loadTypeface(int origin, String fontFamily, byte fontStyle) {
        try {
            String fontFile = fontFamily;
            int style = Typeface.NORMAL;

            // A non empty family is looked up as fonts/<family>.ttf in the assets; an empty or
            // null family is used as the file name unchanged.
            if (!TextUtils.isEmpty(fontFamily)) {
                fontFile = "fonts/" + fontFamily + ".ttf";
            }

            if (fontStyle == 2) {
                style = Typeface.BOLD;
            } else if (fontStyle == 3) {
                style = Typeface.ITALIC;
            } else if (fontStyle == 4) {
                style = Typeface.BOLD_ITALIC;
            }

            // cache typefaces by font file and style
            String fontKey = fontFile + ":" + style;
            Typeface ret = typefaceCache.get(fontKey);
            if (ret != null) {
                return ret;
            }

            Typeface newTypeFace = null;
            // If the asset cannot be opened the default typeface is used, and that fallback is
            // cached under the same key so the lookup is not repeated.
            if (assetExists(origin, context, fontFile)) {
                newTypeFace = Typeface.createFromAsset(context.getAssets(), fontFile);
            } else {
                newTypeFace = Typeface.DEFAULT;
            }

            newTypeFace = Typeface.create(newTypeFace, style);
            if (newTypeFace != null) {
                typefaceCache.put(fontKey, newTypeFace);
                ret = newTypeFace;
                return ret;
            }
        } catch (Exception e) {
            // fall back to the system default type face
        }
        return Typeface.DEFAULT;
    }

    /**
     * Draws the shape to the specified canvas.
     *
     * @param canvas the canvas to draw the shape on
     * @param paint the drawing brush
     * @param selectionPaint the drawing brush for the outline on selection
     */
    public void draw(Canvas canvas, Paint paint, Paint selectionPaint) {
        // Disabled shapes draw nothing; setEnabled and the restore methods turn drawing back on.
        if(!enabled){
            return;
        }
        try {
            // isValid also normalizes bounds for box shapes, so it must run before drawing those
            // shapes.
            if(!isValid()){
                return;
            }

            switch(shapeType){

                case ShapeScribble:
                case ShapeHighlighter:
                    drawHighlightStroke(canvas,paint);
                    break;

                case ShapeRectangle:

                    // if fill is enabled
                    if(isFillEnabled()){

                        // set paint brush style to fill
                        paint.setStyle(Paint.Style.FILL);

                        // use fill color when drawing shape
                        paint.setColor(fillColor);

                        // draw filled shape
                        drawClosedPath(canvas, paint);
                    }

                    // then draw the shape boundary using stroke paint style
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(strokeColor);
                    paint.setStrokeCap(Cap.ROUND);
                    paint.setStrokeWidth(strokeWidth);
                    drawClosedPath(canvas, paint);

                    // if shape is outlined
                    if (isOutlined()) {
                        selectionPaint.setStrokeCap(Cap.ROUND);
                        // The selection stroke is 10 pixels wider than the shape stroke so it
                        // shows around the outline.
                        selectionPaint.setStrokeWidth(strokeWidth + 10);
                        selectionPaint.setStyle(Paint.Style.STROKE);
                        selectionPaint.setARGB(128, 70, 130, 180); // steelblue
                        drawClosedPath(canvas, selectionPaint);
                    }

                    // Box shapes return here so the dashed selection border below is not drawn for
                    // them; their selection highlight is the wide translucent stroke.
                    return;

                case ShapeTriangle:

                    // if fill is enabled
                    if(isFillEnabled()){

                        // set paint brush style to fill
                        paint.setStyle(Paint.Style.FILL);

                        // use fill color when drawing shape
                        paint.setColor(fillColor);

                        // draw filled shape
                        drawOutline(canvas, paint);
                    }

                    // then draw the shape boundary using stroke paint style
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(strokeColor);
                    paint.setStrokeCap(Cap.ROUND);
                    paint.setStrokeWidth(strokeWidth);
                    drawOutline(canvas, paint);

                    // if shape is outlined
                    if(isOutlined()){
                        selectionPaint.setStrokeCap(Cap.ROUND);
                        selectionPaint.setStrokeWidth(strokeWidth+10);
                        selectionPaint.setStyle(Paint.Style.STROKE);
                        selectionPaint.setARGB(128, 70, 130, 180); // steelblue
                        drawOutline(canvas, selectionPaint);
                    }

                    return;

                case ShapeOval:

                    // if fill is enabled
                    if(isFillEnabled()){

                        // set paint brush style to fill
                        paint.setStyle(Paint.Style.FILL);

                        // use fill color when drawing shape
                        paint.setColor(fillColor);

                        // draw filled shape
                        drawEllipse(canvas, paint);
                    }

                    // then draw the shape boundary using stroke paint style
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(strokeColor);
                    paint.setStrokeCap(Cap.ROUND);
                    paint.setStrokeWidth(strokeWidth);
                    drawEllipse(canvas, paint);

                    // if shape is outlined
                    if(isOutlined()){
                        selectionPaint.setStrokeWidth(strokeWidth+10);
                        selectionPaint.setStrokeCap(Cap.ROUND);
                        selectionPaint.setStyle(Paint.Style.STROKE);
                        selectionPaint.setARGB(128, 70, 130, 180); // steelblue
                        drawEllipse(canvas, selectionPaint);
                    }

                    return;

                case ShapeLine:

                    drawStraightLine(canvas, paint);
                    break;

                case ShapeSingleArrow:

                    drawStraightLine(canvas, paint);
                    drawArrow(startPoint, endPoint, canvas, paint);
                    break;

                case ShapeDoubleArrow:

                    drawStraightLine(canvas, paint);

                    // align triangle on line drawn from shape start point to end point
                    Point[] pointsTriangle1 = new Point[3];
                    Point[] pointsTriangle2 = new Point[3];
                    GeometryUtils.alignTriangleToSegment(pointsTriangle1, GeometryUtils.rightArrowHeadPoints(),
                            startPoint, endPoint);

                    // align a second triangle on line drawn from two points by swapping the start and end
                    // points of the line
                    GeometryUtils.alignTriangleToSegment(pointsTriangle2, GeometryUtils.rightArrowHeadPoints(),
                            endPoint, startPoint);

                    drawArrow(startPoint, endPoint, canvas, paint);
                    drawArrow(endPoint, startPoint, canvas, paint);
                    break;

                case ShapeTextArea:

                    drawTextBlock(canvas, paint);
                    break;

                case ShapeLaserPointer:

                    drawLabelBadge(canvas, paint);
                    break;

                default:
                    break;

            }

            // if shape is outlined
            if(isOutlined()){
                drawSelectionBorder(canvas, paint);
            }
        }
        catch(Exception ex){
            // drawing errors are ignored
        }
    }

    /**
     * Draws the selection border around every shape to give the user
     * a clue that the shape is currently selected.
     */
    private void drawSelectionBorder(Canvas canvas, Paint paint) {

        // set up dash paint
        Paint dashPaint = new Paint();
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setARGB(255, 70, 130, 180); //steelblue
        dashPaint.setPathEffect(new DashPathEffect(new float[]{5,3},0));

        // boundaries that define where to draw the selection rectangle
        Rect boundaries = null;

        switch(shapeType){

            // draw selection border around rectangle
            case ShapeRectangle: {
                // Box shapes get a dashed rectangle 5 pixels outside their bounds.
                boundaries = new Rect(startPoint.x-5, startPoint.y-5, endPoint.x+5, endPoint.y+5);
                break;
            }

            // draw selection border around oval
            case ShapeOval: {
                boundaries = new Rect(startPoint.x-5, startPoint.y-5, endPoint.x+5, endPoint.y+5);
                break;
            }

            // draw selection border around lines and arrows
            case ShapeSingleArrow:
            case ShapeDoubleArrow:
            case ShapeLine: {
                Point[] p1 = new Point[3];
                Point[] p2 = new Point[3];
                // The edges of arrow head triangles placed at each end of the line give a band
                // around the line; the dashed border joins those corners.
                GeometryUtils.alignTriangleToSegment(p1, GeometryUtils.leftArrowHeadPoints(),
                        new Point(startPoint.x, startPoint.y), new Point(endPoint.x, endPoint.y));
                GeometryUtils.alignTriangleToSegment(p2, GeometryUtils.leftArrowHeadPoints(),
                        new Point(endPoint.x, endPoint.y), new Point(startPoint.x, startPoint.y));
                Point p1p1 = new Point(p1[1].x, p1[1].y);
                Point p1p2 = new Point(p1[2].x, p1[2].y);
                Point p2p1 = new Point(p2[1].x, p2[1].y);
                Point p2p2 = new Point(p2[2].x, p2[2].y);
                Path path = new Path();
                path.moveTo(p2p2.x, p2p2.y);
                path.lineTo(p1p1.x, p1p1.y);
                path.lineTo(p1p2.x, p1p2.y);
                path.lineTo(p2p1.x, p2p1.y);
                path.lineTo(p2p2.x, p2p2.y);
                canvas.drawPath(path, dashPaint);
                return;
            }

            // draw selection border around scribble
            case ShapeHighlighter:
            case ShapeScribble: {
                boundaries = new Rect(startPoint.x-5, startPoint.y-5, endPoint.x+5, endPoint.y+5);
                break;
            }

            // draw selection border around text block
            case ShapeTextArea: {
                // The text border uses the widest measured line from the last draw plus padding,
                // so it lags until the text has been drawn once.
                boundaries = new Rect(startPoint.x-5, startPoint.y-5, (int)(startPoint.x+maxLineWidth+10), endPoint.y+5);
                break;
            }
            case ShapeStampCheck:
            case ShapeStampArrow:
            case ShapeStampCross: {
                // Stamps are a fixed 24 pixel square from the start point; the border adds 5
                // pixels on each side.
                boundaries = new Rect(startPoint.x-5, startPoint.y-5, startPoint.x+24+5, startPoint.y+24+5);
                break;
            }
            default:
                return;

        }

        // draw rectangle around boundaries
        canvas.drawRect(boundaries, dashPaint);

    }

    /**
     * Draws an arrow head at point2
     */
    private void drawArrow(Point point1, Point point2, Canvas canvas, Paint paint) {

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeCap(Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);

        int length = 15;
        double degrees = 0.866;
        double arrowdegrees = 0.5;

        int dx = point2.x - point1.x;
        int dy = point2.y - point1.y;

        // A zero length segment gives mom of 0 and the divisions below yield NaN, so the arrow
        // head lines are drawn from NaN coordinates.
        float mom = (float) Math.sqrt(dy * dy + dx * dx);
        // The unit vector is scaled to 15 pixels and truncated to int, so the head length can vary
        // by up to a pixel with direction; a segment along +x gives xunit 15 and yunit 0.
        double xunit = (int) (dx / mom * length);
        double yunit = (int) (dy / mom * length);

        // 0.866 and 0.5 are the cosine and sine of 30 degrees, so each barb points back along the
        // line at 30 degrees on either side; for xunit 15, yunit 0 the barb ends about 13 pixels
        // back and 7.5 pixels to each side.
        double zx1 = -(yunit * arrowdegrees + degrees * xunit);
        double zy1 = xunit * arrowdegrees - degrees * yunit;
        float x1 = (float) (point2.x + zx1);
        float y1 = (float) (point2.y + zy1);
        double zx2 = yunit * arrowdegrees - degrees * xunit;
        double zy2 = -(xunit * arrowdegrees + degrees * yunit);
        float x2 = (float) (point2.x + zx2);
        float y2 = (float) (point2.y + zy2);

        // This path is built but never drawn; only the two barb lines below reach the canvas, so
        // the arrow head stays open.
        Path trianglePath = new Path();
        trianglePath.moveTo(point2.x, point2.y);
        trianglePath.lineTo(x1, y1);
        trianglePath.lineTo(x2, y2);
        trianglePath.lineTo(point2.x, point2.y);

        paint.setStyle(Paint.Style.STROKE);

        canvas.drawLine(point2.x, point2.y, x1, y1, paint);
        canvas.drawLine(point2.x, point2.y, x2, y2, paint);

    }

    /**
     * Returns true only if the named asset can be opened; any exception, including a null name,
     * yields false.
     */
    private static boolean assetExists(int origin, Context context, String filename) {
        boolean result = false;
        try {
            AssetManager mgr = context.getAssets();
            // The asset listing runs once for all instances because the static flag is cleared on
            // first use; the lists built here are not used.
            if (assetsListed) {
                assetsListed = false;
                List<String> _rootDirList = Arrays.asList(mgr.list(""));
                List<String> _fontsDirList = Arrays.asList(mgr.list("fonts"));
            }
            InputStream open = mgr.open(filename);
            open.close();
            result = true;
        } catch (Exception e) {
            // RETURN FALSE
        }

        return result;
    }

    private void drawLabelBadge(Canvas canvas, Paint paint) {
        Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

        Paint blackPaint = new Paint();
        blackPaint.setStyle(Paint.Style.STROKE);
        blackPaint.setColor(Color.BLACK);
        blackPaint.setTextSize(16f);
        blackPaint.setTypeface(tf);
        // The badge is 10 pixels wider than the label text.
        int textLen = (int) blackPaint.measureText(label);
        textLen += 10;

        // The colored dot is a 12 pixel circle at the start point, and the label box sits 15
        // pixels below and right of it.
        RectF coloredCircle = new RectF(startPoint.x, startPoint.y, startPoint.x + 12, startPoint.y + 12);
        RectF coloredRect = new RectF(
                startPoint.x - 5 + 20,
                startPoint.y - 5 + 20,
                startPoint.x - 5 + 20 + textLen,
                startPoint.y - 5 + 20 + 12 + 10);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GREEN);
        canvas.drawOval(coloredCircle, paint);
        canvas.drawRoundRect(coloredRect, 6, 6, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2.0f);
        canvas.drawOval(coloredCircle, paint);
        canvas.drawRoundRect(coloredRect, 6, 6, paint);
        canvas.drawText(label, startPoint.x + 20, startPoint.y + 30, blackPaint);
    }

    /**
     * Draws a closed polygon on specified canvas. Just connects the points of
     * the shape to form the enclosed structure
     *
     * @param canvas the canvas to add this polygon to
     * @param paint the paint to draw shape with
     */
    private void drawClosedPath(Canvas canvas, Paint paint) {

        // Without points the shape is drawn as its bounding rectangle.
        if (points.size() == 0) {
            canvas.drawRect(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);
        } else {
            Path path = new Path();
            boolean firstTime = true;
            for (Point point : points) {
                if(firstTime){
                    path.moveTo(point.x, point.y);
                    firstTime = false;
                }
                else{
                    path.lineTo(point.x, point.y);
                }
            }

            // connect first point with last one
            path.lineTo(points.get(0).x, points.get(0).y);
            canvas.drawPath(path, paint);

        }
    }

    /**
     * Draws an outline of the shape on the canvas specified by connecting
     * the points of the shape
     *
     * @param canvas the canvas to draw the triangle onto
     * @param paint the brush to draw outline with
     */
    private void drawOutline(Canvas canvas, Paint paint) {
        if (points.size() == 0) {
            canvas.drawRect(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);
        } else {

            Path path = new Path();
            boolean firstTime = true;
            for (Point point : points) {
                if(firstTime){
                    path.moveTo(point.x, point.y);
                    firstTime = false;
                }
                else{
                    path.lineTo(point.x, point.y);
                }
            }
            path.lineTo(points.get(0).x, points.get(0).y);

            canvas.drawPath(path, paint);
        }
    }

    /**
     * Draws an ellipse on the canvas specified based with bounds defined
     * by startPoint and endPoint
     *
     * @param canvas the canvas to draw the shape onto
     * @param paint the drawing brush
     */
    private void drawEllipse(Canvas canvas, Paint paint) {
        RectF rect = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
        canvas.drawOval(rect, paint);
    }

    /**
     * Draws the scribble/highlight onto current canvas
     */
    private void drawHighlightStroke(Canvas canvas, Paint paint) {

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getStrokeColor());
        paint.setStrokeCap(Cap.ROUND);

        if(shapeType == ShapeType.ShapeHighlighter){
            paint.setStrokeWidth(12);
            // The alpha is set after setColor, so the highlighter is always half transparent
            // whatever alpha the stroke color has.
            paint.setAlpha(128);
        }

        else{
            paint.setStrokeWidth(strokeWidth);
        }
        Path path = new Path();

        boolean firstTime = true;
        float previousX = 0;
        float previousY = 0;

        for (Point point : points) {
            if(firstTime){
                path.moveTo(point.x, point.y);
                previousX = point.x;
                previousY = point.y;
                firstTime = false;
            }
            else{
                // Points closer than 4 pixels on both axes to the last kept point are skipped to
                // reduce jitter; each kept point ends a quadratic curve at the midpoint between it
                // and the previous kept point.
                float dx = Math.abs(point.x - previousX);
                float dy = Math.abs(point.y - previousY);
                if(dx >=4 || dy >= 4){
                    // Because each curve ends at a midpoint, the stroke stops half a step short of
                    // the last kept point.
                    path.quadTo(previousX, previousY, (point.x+previousX)/2, (point.y+previousY)/2);
                    previousX = point.x;
                    previousY = point.y;
                }
            }
        }

        canvas.drawPath(path, paint);

        path.reset();

    }

    /**
     * Draws line to canvas specified based on
     * start and end points of this shape
     *
     * @param canvas the canvas onto which to draw this shape
     * @param paint the drawing brush
     */
    private void drawStraightLine(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Cap.ROUND);

        canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);
    }

    /**
     * Renders text in the shape to specified canvas
     * @param canvas  the canvas to draw the shape onto
     * @param paint the stroke paint
     */
    private void drawTextBlock(Canvas canvas, Paint paint) {

        // The text is split on newlines; trailing empty lines are dropped by split but empty lines
        // in the middle still advance y below.
        String[] lines = content.split("\n");
        Typeface tf = loadTypeface(0, fontFamily, (byte) fontStyle);

        textPaint.setColor(textColor);
        // The text size includes the line spacing, so fontSize 12 with spacing 0.75 renders at 21
        // pixels.
        textPaint.setTextSize(fontSize + fontSize * lineSpacing);
        textPaint.setTypeface(tf);
        textPaint.setFakeBoldText(false);
        textPaint.setTextSkewX(0f);

        // Style codes are 1 normal, 2 bold, 3 italic and 4 bold italic; the fake bold and skew
        // here are applied on top of the typeface style from loadTypeface.
        if (fontStyle == 2) {
            textPaint.setFakeBoldText(true);
        } else if (fontStyle == 3) {
            textPaint.setTextSkewX(-0.25f);
        } else if (fontStyle == 4) {
            textPaint.setFakeBoldText(true);
            textPaint.setTextSkewX(-0.25f);
        }

        int x = 5;

        maxLineWidth = -1;
        // now fill out the width
        for (String line : lines) {
            if (line != null && line.length() > 0) {
                maxLineWidth = (maxLineWidth < (lastMeasuredWidth = textPaint.measureText(line))) ? (lastMeasuredWidth) : maxLineWidth;
                // The fill rectangle is redrawn for each non empty line with the running widest
                // width, so the last draw covers the widest line seen so far.
                if(this.isFillEnabled()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(fillColor);
                    Rect fillRect = new Rect(startPoint.x-5, startPoint.y-5, (int)(startPoint.x+maxLineWidth+10), endPoint.y+5);
                    canvas.drawRect(fillRect, paint);
                }
            }

        }

        // and draw all the text lines
        float y = 0;

        // The first baseline sits one full line height below the start point, so text hangs down
        // from startPoint.
        y += (fontSize + fontSize * lineSpacing);

        // The width is reset and measured again while drawing, so maxLineWidth ends as the widest
        // non empty line and is used by the selection border.
        maxLineWidth = -1;
        for (String line : lines) {
            if (line != null && line.length() > 0) {
                String content = line;
                canvas.drawText(content, startPoint.x + x, startPoint.y + y, textPaint);
                maxLineWidth = (maxLineWidth < (lastMeasuredWidth = textPaint.measureText(line))) ? (lastMeasuredWidth) : maxLineWidth;
            }
            y += (fontSize + fontSize * lineSpacing);
        }
    }

    /**
     * Clamps the shape into valid bounds on the widget that the user is
     * drawing the shape onto
     * @return always true
     */
    public boolean clampToBounds() {

        // get the width, height and offsets of the shape
        int width = this.endPoint.x - this.startPoint.x;
        int height = this.endPoint.y - this.startPoint.y;
        int xOff = this.startPoint.x;
        int yOff = this.startPoint.y;

        // if the shape goes outside the bounds, clamp it
        if (xOff <= 0) {
            this.startPoint.x = 0;
            xOff = 0;
        }
        if (yOff <= 0) {
            this.startPoint.y = 0;
            yOff = 0;
        }
        // Moving the start left by the overflow keeps the width, so endPoint is rebuilt from the
        // start below.
        if (this.endPoint.x > WhiteboardConstants.DEFAULT_DELAY_MS) {
            this.startPoint.x = WhiteboardConstants.DEFAULT_DELAY_MS - width;
            xOff = this.startPoint.x;
        }
        if (this.endPoint.y > WhiteboardConstants.SHORT_DELAY_MS) {
            this.startPoint.y = WhiteboardConstants.SHORT_DELAY_MS - height;
            yOff = this.startPoint.y;
        }

        // set shape bounds based on our inputs
        this.endPoint.x = xOff + width;
        this.endPoint.y = yOff + height;

        return true;
    }

    public ShapeType getShapeType(){
        return this.shapeType;
    }

    public void setRotation(double rotation) {
        this.rotation = rotation;
    }

    public void setFontSize(float value) {
        this.fontSize = value;
    }

    public void setStrokeColor(int color){
        strokeColor = color;
    }

    /**
     * Moves a shape relative to its current position
     * @param displacement the number of pixels by which to move the shape
     */
    public void moveBy(Point displacement) {

        // if shape is a simple line, just translate it
        if(this.shapeType == ShapeType.ShapeLine || this.shapeType == ShapeType.ShapeSingleArrow ||
                this.shapeType == ShapeType.ShapeDoubleArrow){
            this.startPoint.x += displacement.x;
            this.startPoint.y += displacement.y;
            this.endPoint.x += displacement.x;
            this.endPoint.y += displacement.y;
            if(this.startPoint.x < 0 || this.startPoint.x > WhiteboardConstants.DEFAULT_DELAY_MS){
                this.startPoint.x -= displacement.x;
                this.endPoint.x -= displacement.x;
            }
            if(this.startPoint.y < 0 || this.startPoint.y > WhiteboardConstants.SHORT_DELAY_MS){
                this.startPoint.y -= displacement.y;
                this.endPoint.y -= displacement.y;
            }
            if(this.endPoint.x < 0 || this.endPoint.x > WhiteboardConstants.DEFAULT_DELAY_MS){
                this.endPoint.x -= displacement.x;
                this.startPoint.x -= displacement.x;
            }
            if(this.endPoint.y < 0 || this.endPoint.y > WhiteboardConstants.SHORT_DELAY_MS){
                this.endPoint.y -= displacement.y;
                this.startPoint.y -= displacement.y;
            }
            // A rotated line keeps its ends as its point list, and the end Point objects
            // themselves are stored.
            if(this.rotation != 0) {
                points.clear();
                points.add(startPoint);
                points.add(endPoint);
            }
            return;
        }

        // if shape is triangle, translate its points
        if(this.shapeType == ShapeType.ShapeTriangle){
            Point temp = new Point();
            temp.x = startPoint.x + displacement.x;
            temp.y = startPoint.y + displacement.y;
            if(temp.x < 0 || temp.x > WhiteboardConstants.DEFAULT_DELAY_MS ||
                    temp.y < 0 || temp.y > WhiteboardConstants.SHORT_DELAY_MS){
                return;
            }
            // check if we go out of bounds and cancel translation
            temp.x = endPoint.x + displacement.x;
            temp.y = endPoint.y + displacement.y;
            if(temp.x < 0 || temp.x > WhiteboardConstants.DEFAULT_DELAY_MS ||
                    temp.y < 0 || temp.y > WhiteboardConstants.SHORT_DELAY_MS){
                return;
            }

            if(points.size() != 0) {
                for (Point point : points) {
                    temp.x = point.x + displacement.x;
                    temp.y = point.y + displacement.y;

                    // check if we go out of bounds and cancel translation
                    if (temp.x < 0 || temp.x > WhiteboardConstants.DEFAULT_DELAY_MS ||
                            temp.y < 0 || temp.y > WhiteboardConstants.SHORT_DELAY_MS) {
                        return;
                    }

                }
            }


            // iterate over points and modify translation
            Point minCoordinates = new Point(999999, 999999);
            Point maxCoordinates = new Point(-1, -1);
            for (Point point : points) {
                point.x += displacement.x;
                point.y += displacement.y;
                if(minCoordinates.x > point.x){
                    minCoordinates.x = point.x;
                }
                if(minCoordinates.y > point.y){
                    minCoordinates.y = point.y;
                }
                if(maxCoordinates.x < point.x){
                    maxCoordinates.x = point.x;
                }
                if(maxCoordinates.y < point.y){
                    maxCoordinates.y = point.y;
                }
            }

            // reset other variables
            this.startPoint.set(minCoordinates.x, minCoordinates.y);
            this.endPoint.set(maxCoordinates.x, maxCoordinates.y);
            return;
        }

        // compute dimension of shape
        int width = this.endPoint.x - this.startPoint.x;
        int height = this.endPoint.y - this.startPoint.y;

        // iterate over points of scribble or highlight shape
        // and translate it to start at the origin
        if(this.shapeType == ShapeType.ShapeScribble ||
                this.shapeType == ShapeType.ShapeHighlighter ||
                this.shapeType == ShapeType.ShapeRectangle||
                this.shapeType == ShapeType.ShapeOval) {
            for (Point point : points) {
                point.x -= startPoint.x;
                point.y -= startPoint.y;
            }
        }

        // perform translation of top left point of shape
        this.startPoint.x += displacement.x;
        this.startPoint.y += displacement.y;

        // check if we go out of bounds and cancel translation
        if (this.startPoint.x < 0 ||
                (this.startPoint.x + width > WhiteboardConstants.DEFAULT_DELAY_MS)) {
            this.startPoint.x -= displacement.x;
        }
        if (this.startPoint.y < 0 ||
                (this.startPoint.y + height > WhiteboardConstants.SHORT_DELAY_MS)) {
            this.startPoint.y -= displacement.y;
        }

        // request end point to be a relative distance from start point
        this.endPoint.x = this.startPoint.x + width;
        this.endPoint.y = this.startPoint.y + height;

        // add top left point again to each point
        if(this.shapeType == ShapeType.ShapeScribble ||
                this.shapeType == ShapeType.ShapeHighlighter ||
                this.shapeType == ShapeType.ShapeRectangle||
                this.shapeType == ShapeType.ShapeOval) {
            for (Point point : points) {
                point.x += startPoint.x;
                point.y += startPoint.y;
            }
        }
    }

    /**
     * Sets the boundary of a shape given start and endpoints of rectangle
     * @param start start point of the new boundary
     * @param end end point of the new boundary
     * @param bAddToPointSet true - it's supposed to be added to pointset (otherwise just a redraw)
     */
    public void setBounds(Point start, Point end, boolean bAddToPointSet) {

        // set shape bounds
        Point s = start;
        this.startPoint = s;
        this.endPoint = end;

        // special handling for stamps
        if ((this.shapeType == ShapeType.ShapeStampArrow)
                || (this.shapeType == ShapeType.ShapeStampCheck)
                || (this.shapeType == ShapeType.ShapeStampCross)
                )

        {
            // Stamps always get a fresh start point and a fixed 24 by 24 box, so the caller's end
            // point is ignored and the caller's start point object is not kept.
            s = new Point(start.x, start.y);
            this.startPoint = s;
            end = new Point(start.x + 24, start.y + 24);
            this.endPoint = end;
        } else if (this.shapeType == ShapeType.ShapeTextArea) {
            final float currSize = fontSize + fontSize * lineSpacing;
            final String[] allLines = content.split("\n");
            final List<String> finalStrings = new ArrayList<String>();
            // String.split never returns null and returns at least one element, so this early
            // return is not reached for any content.
            if (allLines == null || allLines.length <= 0) {
                return;
            }

            if (allLines.length > 0 && finalStrings != null) {
                for (String line : allLines) {
                    finalStrings.add(line);
                }
                if (!finalStrings.isEmpty()) {

                    // offsetting the point to the top left
                    this.startPoint.x -= DeviceUtils.dpToPx(7);
                    this.startPoint.y -= DeviceUtils.dpToPx(5);
                    this.endPoint.x -= DeviceUtils.dpToPx(7);
                    this.endPoint.y -= DeviceUtils.dpToPx(5);

                    final Typeface tf = loadTypeface(1, fontFamily, (byte) fontStyle);
                    Paint blackPaint = new Paint();
                    blackPaint.setStyle(Paint.Style.STROKE);
                    blackPaint.setColor(textColor);  //default is black
                    blackPaint.setTextSize(fontSize + fontSize * lineSpacing);
                    blackPaint.setTypeface(tf);
                    blackPaint.setTextSkewX(-0.25f);
                    Collections.sort(finalStrings, new LengthComparator());
                    // Sorting by length ascending puts the longest line last, so only that line is
                    // measured for the box width; among equal lengths the lexicographically
                    // greatest one is measured, which may not be the widest in pixels.
                    int Xpixel = (int) blackPaint.measureText(finalStrings.get(finalStrings.size() - 1));
                    Xpixel = Xpixel + 10;
                    // The line height is cast to int before multiplying, so fractions are dropped
                    // per line; with fontSize 12 and lineSpacing 0.75 each line counts as 21
                    // pixels, giving 3 lines a height of 63 plus 10 padding.
                    int Ypixel = (int) (currSize) * allLines.length;
                    Ypixel = Ypixel + 10;

                    // Applying check for text boxes exceeding the page boundaries.
                    if (Xpixel > WhiteboardConstants.DEFAULT_DELAY_MS || Ypixel > WhiteboardConstants.SHORT_DELAY_MS) {
                        this.fontSize = 20f;
                        blackPaint.setTextSize(fontSize + fontSize * lineSpacing);
                        Xpixel = (int) blackPaint.measureText(finalStrings.get(finalStrings.size() - 1));
                        Xpixel = Xpixel + 10;
                        Ypixel = (int) (fontSize + fontSize * lineSpacing) * allLines.length;
                        Ypixel = Ypixel + 10;
                    }

                    if ((startPoint.x + Xpixel) > WhiteboardConstants.DEFAULT_DELAY_MS) {
                        // but if it doesn't even fit like that, set the end x to 1
                        if (Xpixel > WhiteboardConstants.DEFAULT_DELAY_MS) {
                            // If even the resized text is wider than the board, end x is set to 1,
                            // which leaves endPoint left of startPoint; isValid later swaps the
                            // pair for text areas.
                            this.endPoint.x = 1;
                        } else {
                            startPoint.x = WhiteboardConstants.DEFAULT_DELAY_MS - Xpixel;
                            this.endPoint.x = startPoint.x + Xpixel;
                        }
                    } else {
                        this.endPoint.x = startPoint.x + Xpixel;
                    }
                    if ((startPoint.y + Ypixel) > WhiteboardConstants.SHORT_DELAY_MS) {
                        // but if it doesn't even fit like that, set the end y to 1
                        if (Ypixel > WhiteboardConstants.SHORT_DELAY_MS) {
                            this.endPoint.y = 1;
                        } else {
                            startPoint.y = WhiteboardConstants.SHORT_DELAY_MS - Ypixel;
                            this.endPoint.y = startPoint.y + Ypixel;
                        }
                    } else {
                        this.endPoint.y = startPoint.y + Ypixel;
                    }
                }
            }
        } else if (this.shapeType == ShapeType.ShapeScribble ||
                this.shapeType == ShapeType.ShapeHighlighter) {


            // if we need to add point to point set
            if(bAddToPointSet){

                // if this is the first point for this object, also add start point
                if(points.size() == 0) {
                    // The first point added is the startPoint object itself, not a copy, so later
                    // edits to that Point change the stored stroke point too.
                    points.add(this.startPoint);
                }

                // add current end point to our point list
                points.add(this.endPoint);
            }

            // update bounds
            Point minPoint, maxPoint;
            // The sentinels of 9999 and -9999 mean coordinates beyond that range would not update
            // the bounds; with no points the bounds become start 9999 and end -9999, which isValid
            // then rejects.
            minPoint = new Point(9999, 9999); maxPoint = new Point(-9999, -9999);

            // compute minimum and maximum x,y
            for (Point point : points) {
                if(point.x < minPoint.x){
                    minPoint.x = point.x;
                }
                if(point.y < minPoint.y){
                    minPoint.y = point.y;
                }
                if(point.x > maxPoint.x){
                    maxPoint.x = point.x;
                }
                if(point.y > maxPoint.y){
                    maxPoint.y = point.y;
                }
            }

            this.startPoint = minPoint;
            this.endPoint = maxPoint;
        }

        else if (this.shapeType == ShapeType.ShapeRectangle ||
                this.shapeType == ShapeType.ShapeOval) {
            // Rectangles and ovals only recompute bounds from their points when exactly four
            // corners are present; otherwise the passed start and end stay as set above.
            if(points.size() != 4) {
                return;
            }

            // update bounds
            Point minPoint, maxPoint;
            minPoint = new Point(9999, 9999); maxPoint = new Point(-9999, -9999);

            // compute minimum and maximum x,y
            for (Point point : points) {
                if(point.x < minPoint.x){
                    minPoint.x = point.x;
                }
                if(point.y < minPoint.y){
                    minPoint.y = point.y;
                }
                if(point.x > maxPoint.x){
                    maxPoint.x = point.x;
                }
                if(point.y > maxPoint.y){
                    maxPoint.y = point.y;
                }
            }

            this.startPoint = minPoint;
            this.endPoint = maxPoint;

        }

        else if (this.shapeType == ShapeType.ShapeTriangle) {
            if (bAddToPointSet) {

                // if we have no points
                if (points.size() == 0) {

                    // add the three points that make up the triangle based on
                    // start and end points
                    Point point2 = new Point(
                            (this.endPoint.x - this.startPoint.x) / 2 + this.startPoint.x,
                            this.startPoint.y);
                    Point point3 = new Point(this.endPoint.x, this.endPoint.y);
                    Point point4 = new Point(this.startPoint.x, this.endPoint.y);
                    points.add(point2);
                    points.add(point3);
                    points.add(point4);
                } else {
                    // Later calls move the existing three vertices in place so outside references
                    // to these Point objects stay in step with the shape.
                    points.get(0).set((this.endPoint.x - this.startPoint.x) / 2 + this.startPoint.x, this.startPoint.y);
                    points.get(1).set(this.endPoint.x, this.endPoint.y);
                    points.get(2).set(this.startPoint.x, this.endPoint.y);
                }
            }
        }

    } // end setBounds( )

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
    }

    public void savePointsAt(Integer idx, List<Point> points) {
        List<Point> _pointsLocal = new ArrayList<Point>();
        // Points are copied so later changes to the caller's list or its Point objects do not
        // alter the saved chunk.
        for (Point p : points)
            _pointsLocal.add(new Point(p.x, p.y));

        savedPoints.put(idx, _pointsLocal);
    }

    public void saveBytesAt(Integer idx, byte[] bytes) {
        // The array is stored by reference, so the caller must not modify it before restoreBytes
        // runs.
        savedBytes.put(idx, bytes);
    }

    public void setFontFamily(String fontFamily){
        this.fontFamily = fontFamily;
    }

    public void setPoints(List<Point> points){

        // The list is cleared before copying, so passing this shape's own points list would leave
        // it empty.
        this.points.clear();
        for (Point point : points) {
            this.points.add(new Point(point.x,point.y));
        }

    }

    public void setFlags(short _flags) {
        flags = _flags;
    }

    public void setLocked(boolean isLocked) {
        locked = isLocked;
    }

    /**
     * Returns false for text areas and stamps, which keep their size.
     */
    public boolean resizeTo(Point newPointStart, Point newPointEnd) {
        // text areas and stamps cannot be resized
        if ((this.shapeType == ShapeType.ShapeTextArea)
                || (this.shapeType == ShapeType.ShapeStampArrow)
                || (this.shapeType == ShapeType.ShapeStampCheck)
                || (this.shapeType == ShapeType.ShapeStampCross)) {
            return false;
        }
        // if we use point sets (free-drawing, etc)
        else if(this.shapeType == ShapeType.ShapeScribble ||
                this.shapeType == ShapeType.ShapeHighlighter ||
                this.shapeType == ShapeType.ShapeTriangle ||
                this.shapeType == ShapeType.ShapeRectangle) {

            // compute original dimensions of object
            // and new dimensions of newly resized object
            double origWidth = this.endPoint.x - this.startPoint.x;
            double origHeight = this.endPoint.y - this.startPoint.y;
            double newWidth = newPointEnd.x - newPointStart.x;
            double newHeight = newPointEnd.y - newPointStart.y;

            // handle divide-by-zero
            origWidth = (origWidth > 0) ? origWidth : 1;
            origHeight = (origHeight > 0) ? origHeight : 1;

            // compute scale fraction
            double scaleByX = newWidth / origWidth;
            double scaleByY = newHeight / origHeight;

            // reset the free form points so they start at the origin
            // They are restored later
            for(Point p : points){
                p.x = p.x - startPoint.x;
                p.y = p.y - startPoint.y;
            }

            // move the bounds to the new location
            this.startPoint.x = newPointStart.x;
            this.startPoint.y = newPointStart.y;
            this.endPoint.x = newPointEnd.x;
            this.endPoint.y = newPointEnd.y;

            // iterate over points and modify their coordinates
            double newX, newY;
            for(Point p : points){
                // Scaled coordinates are truncated to int; scaling a point at 5 by a factor of 1.5
                // gives 7.
                newX = p.x * scaleByX;
                newY = p.y * scaleByY;
                p.x = (int)(startPoint.x + newX);
                p.y = (int)(startPoint.y + newY);
            }
        }

        // otherwise we use the points directly
        else {
            this.startPoint.x = newPointStart.x;
            this.startPoint.y = newPointStart.y;
            this.endPoint.x = newPointEnd.x;
            this.endPoint.y = newPointEnd.y;

            // Other shapes are reduced to two points at the new corners.
            List<Point> newPoints = new ArrayList<Point>();
            newPoints.add(new Point(startPoint.x,startPoint.y));
            newPoints.add(new Point(endPoint.x,endPoint.y));
            this.setPoints(newPoints);
            newPoints.clear();
        }

        return true;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    /**
     * Setting a fill color also turns filling on; disableFill turns it off again.
     */
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        this.fillEnabled = true;
    }

    public void setLabel(String labelString) {
        label = labelString;
    }

    public void setOutlined(boolean shouldOutline) {
        outlined = shouldOutline;
    }

    /**
     * Returns false for text areas and stamps; other types store the angle and may rotate their
     * points.
     */
    public boolean rotate(double degrees) {

        // if shape is a stamp or text area, return false
        if ((this.shapeType == ShapeType.ShapeTextArea)
                || (this.shapeType == ShapeType.ShapeStampArrow)
                || (this.shapeType == ShapeType.ShapeStampCheck)
                || (this.shapeType == ShapeType.ShapeStampCross)) {
            return false;
        }

        // update current rotation
        this.rotation = degrees;

        // init our rotation point
        Point rotationPoint;

        // if shape is triangle, rotation point is the midpoint of the
        // three points
        if(this.shapeType == ShapeType.ShapeTriangle) {
            // Triangles need at least three points here or get throws.
            Point point1 = this.points.get(0);
            Point point2 = this.points.get(1);
            Point point3 = this.points.get(2);
            // The centroid uses integer division, so the center is truncated toward zero.
            rotationPoint = new Point((point1.x + point2.x + point3.x) / 3,
                    (point1.y + point2.y + point3.y) / 3);
        }

        // otherwise use rectangular shape bounds
        else {

            // coordinates of rectangle bounding shape
            int x1 = this.startPoint.x;
            int x2 = this.endPoint.x;
            int y1 = this.startPoint.y;
            int y2 = this.endPoint.y;

            // compute midpoint
            int midX = (x2 - x1) / 2 + x1;
            int midY = (y2 - y1) / 2 + y1;
            rotationPoint = new Point(midX, midY);
        }

        // if this is a line or arrow
        if(this.shapeType == ShapeType.ShapeLine ||
                this.shapeType == ShapeType.ShapeSingleArrow ||
                this.shapeType == ShapeType.ShapeDoubleArrow){

            points.clear();
            Point newStartPoint = GeometryUtils.rotatePoint(this.startPoint, rotationPoint, degrees);
            points.add(newStartPoint);
            Point newEndPoint = GeometryUtils.rotatePoint(this.endPoint, rotationPoint, degrees);
            points.add(newEndPoint);
            // The rotated points become the new line ends, so the shape shares Point objects with
            // its point list.
            setBounds(points.get(0), points.get(1), false);
        }

        // if this is a rectangle/oval/triangle
        else if(this.shapeType == ShapeType.ShapeRectangle ||
                this.shapeType == ShapeType.ShapeTriangle ||
                this.shapeType == ShapeType.ShapeOval){
            for (int x = 0; x < getPoints().size(); x++) {
                        Point newPoint = GeometryUtils.rotatePoint(points.get(x), rotationPoint, degrees);
                        points.get(x).x = newPoint.x;
                        points.get(x).y = newPoint.y;
            }
            // set shape bounds
            setBounds(startPoint, endPoint,false);
        }

        // if this is a highlighter/free form, rotate points along angle
        else if(this.shapeType == ShapeType.ShapeScribble ||
                this.shapeType == ShapeType.ShapeHighlighter) {

            // update x and y coordinates of the points
            for (int x = 0; x < getPoints().size(); x++) {
                Point newPoint = GeometryUtils.rotatePoint(points.get(x), rotationPoint, degrees);
                points.get(x).x = newPoint.x;
                points.get(x).y = newPoint.y;
            }

            // set shape bounds
            setBounds(startPoint, endPoint,false);
        }

        // other shapes keep the rotation and their bounds
        else {
            // Other shapes keep the angle in the rotation field without moving any points.
            return true;
        }

        // After the points are rotated the stored angle goes back to 0, since the rotation is now
        // built into the points.
        setRotation(0);
        return true;
    }

    public boolean containsPoint(Point point) {

        // test based on rules for different shapes
        switch(shapeType){

            // if its scribble or highlighter, check whether the point lies
            // within the touch tolerance of any of its points
            case ShapeScribble:
            case ShapeHighlighter:

                for(Point p : points){
                    int distance = point.x - p.x;
                    int distance1 = point.y - p.y;
                    // Scribble hits use the distance to each recorded point, compared with the
                    // tolerance set from 10 dp.
                    distance = (int)Math.sqrt(distance1 * distance1 + distance * distance);
                    if(Math.abs(distance) < randomSeed)
                        return true;
                }
                return false;

                // include oval in geometry check
            case ShapeOval:
            case ShapeRectangle:
                {

                    // if point touches a border segment of the shape
                    for (int i = 1; i < points.size(); i++) {

                        // if point lies on border segment defined by shape
                        if (GeometryUtils.isPointOnSegment(point, new Point(points.get(i - 1)), new Point(points.get(i)))) {
                            return true;
                        }
                        // if we are currently at last segment of the shape
                        if (i == 3) {
                            // if point lies on segment joining last point with first point
                            if (GeometryUtils.isPointOnSegment(point, new Point(points.get(0)), new Point(points.get(i)))) {
                                return true;
                            }
                        }
                    }

                    // if shape is not hollow, use polygon intersection to detect
                    // if point is contained within polygon
                    if (isFillEnabled() && points.size() > 0) {

                        // draw a polygon from the rectangle
                        int x[] = new int[4];
                        int y[] = new int[4];
                        // The corners are passed in the order 1, 2, 3, 0, so at least four points
                        // are needed or get throws.
                        x[0] = points.get(1).x; y[0] = points.get(1).y;
                        x[1] = points.get(2).x; y[1] = points.get(2).y;
                        x[2] = points.get(3).x; y[2] = points.get(3).y;
                        x[3] = points.get(0).x; y[3] = points.get(0).y;

                        // if point lies within polygon
                        if (GeometryUtils.polygonCrossingParity(4, x, y, point.x, point.y) == 1) {
                            return true;
                        }
                        // A filled shape that misses the crossing test ends without the band test
                        // below.
                        break;
                    }

                    // otherwise test each border segment widened into a band
                    for (int i = 0; i < points.size(); i++) {
                        Point segmentStart = new Point(points.get(i).x, points.get(i).y);
                        Point segmentEnd;
                        // The band test also assumes four corners; i == 3 wraps to the first
                        // point.
                        if (i == 3) {
                            segmentEnd = new Point(points.get(0).x, points.get(0).y);
                        } else {
                            segmentEnd = new Point(points.get(i + 1).x, points.get(i + 1).y);
                        }
                        Point[] band1 = new Point[3];
                        Point[] band2 = new Point[3];
                        GeometryUtils.alignTriangleToSegment(band1, GeometryUtils.leftArrowHeadPoints(),
                                segmentStart, segmentEnd);
                        GeometryUtils.alignTriangleToSegment(band2, GeometryUtils.leftArrowHeadPoints(),
                                segmentEnd, segmentStart);
                        int x[] = new int[4];
                        int y[] = new int[4];
                        x[0] = band1[1].x; y[0] = band1[1].y;
                        x[1] = band1[2].x; y[1] = band1[2].y;
                        x[2] = band2[1].x; y[2] = band2[1].y;
                        x[3] = band2[2].x; y[3] = band2[2].y;
                        if (GeometryUtils.polygonCrossingParity(4, x, y, point.x, point.y) == 1) {
                            return true;
                        }
                    }
                }
                break;

                // include triangle in geometry test cases
            case ShapeTriangle: {

                // Hollow triangles hit only on their edges and filled ones anywhere inside; both
                // need three points.
                if(!isFillEnabled() || points.size() <= 0) {
                    // if point lies on any of the borders of the triangle
                    if(GeometryUtils.isPointOnSegment(point, points.get(0), points.get(1))){
                        return true;
                    }

                    if(GeometryUtils.isPointOnSegment(point, points.get(1), points.get(2))){
                        return true;
                    }
                    if(GeometryUtils.isPointOnSegment(point, points.get(2), points.get(0))){
                        return true;
                    }
                }

                //fill triangle
                else{
                    if(GeometryUtils.isPointInTriangle(point, points.get(0),
                            points.get(1), points.get(2))){
                        return true;
                    }
                }
                return false;
            }

                // include single, double, line in geometry check
            case ShapeSingleArrow:
            case ShapeLine:
            case ShapeDoubleArrow:
                return GeometryUtils.isPointOnSegment(point, this.startPoint, this.endPoint);

            case ShapeTextArea:
            // Check whether this point is inside the boundaries of the text area
            if (point.x > this.startPoint.x
            && point.y > this.startPoint.y
            && point.x < this.endPoint.x
            && point.y < this.endPoint.y ) {
                return true;
            }
            break;

            // For stamps, just check a 24x24 rect around the startpoint.
            case ShapeStampCheck:
            case ShapeStampCross:
            case ShapeStampArrow: {
                Rect touchArea = new Rect(startPoint.x,
                                          startPoint.y, 
                                          startPoint.x + 24,
                                          startPoint.y + 24);
                if ( touchArea.contains(point.x,point.y) ) {
                    return true;
                }
            }

            default:
                break;
            } //end switch
        return false;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setTextColor(int color) {
        textColor = color;

    }

    public void setIdentifier(String identifier){

        if(identifier != null){
            // An @ in the identifier is stored as $ so matching below uses the same form.
            identifier = identifier.replace("@", "$");
        }

        this.identifier = identifier;

    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;

    }

    public boolean matchesIdentifier(String identifier){

        // Empty identifiers never match, and the match ignores case.
        if(!TextUtils.isEmpty(identifier) && !TextUtils.isEmpty(this.identifier)){
            identifier = identifier.replace("@", "$");
            if(identifier.equalsIgnoreCase(this.identifier)){
                return true;
            }
        }

        return false;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setHint(String hintString) {
        hint = hintString;

    }


    public int getFontStyle() {
        return fontStyle;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public boolean restorePoints (int currIdx) {
        // Restoring only runs when the caller's index equals the number of saved chunks, so a
        // partial set of chunks is refused and kept.
        if (currIdx != savedPoints.size()) {
            return false;
        }

        this.enabled = true;
        this.points.clear();
        // TreeMap iterates in ascending key order, so chunks are appended in index order
        // regardless of the order they were saved in.
        for (Map.Entry<Integer, List<Point>> entry : savedPoints.entrySet()) {
            List<Point> _pointsSaved = entry.getValue();
            for (Point p : _pointsSaved) {
                points.add(new Point(p.x, p.y));
            }
        }
        savedPoints.clear();
        // Passing (0,0) for both bounds only matters for shapes whose bounds are not recomputed;
        // scribbles and highlighters rebuild their bounds from the restored points, and rectangles
        // and ovals do so when four points are restored.
        this.setBounds(new Point(0, 0), new Point(0, 0), false);
        return true;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean restoreBytes (int currIdx) {
        if (currIdx != savedBytes.size()) {
            return false;
        }
        this.enabled = true;

        int totalLen = 0;
        // Keys are assumed to be exactly 0 to currIdx-1; a missing key makes get return null and
        // the length lookup throws.
        for (int i = 0; i < currIdx; ++i) {
            totalLen += savedBytes.get(i).length;
        }
        ByteBuffer bb = ByteBuffer.allocate(totalLen);
        for (int i = 0; i < currIdx; ++i) {
            bb.put(savedBytes.get(i));
        }
        // The bytes are decoded with the platform default charset, so a multi byte character split
        // across chunks is only decoded correctly because all chunks are joined first.
        this.content = new String(bb.array());
        this.bodyText = this.content;
        savedBytes.clear();
        // The current bounds are passed back in so a text area is resized to fit the restored
        // content.
        this.setBounds(this.startPoint, this.endPoint, false);
        return true;
    }

    public void disableFill(){
        fillEnabled = false;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setBodyText(String body) {
        this.bodyText = body;
    }

    @Override
    public String toString() {
        return "";
    }

    public boolean isFillEnabled() {
        return fillEnabled;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isOutlined() {
        return outlined;
    }

    public String getLabel() {
        return label;
    }

    public String getHint() {
        return hint;
    }

    public String getExtraData() {
        return extraData;
    }

    public short getFlags() {
        return flags;
    }

    public String getContent() {
        return content;
    }

    public String getDescription() {
        return description;
    }

    public String getBodyText() {
        return bodyText;
    }

    public Point getStartPoint() {
        return startPoint;
    }

    public Point getEndPoint() {
        return endPoint;
    }

    public List<Point> getPoints() {
        return points;
    }

    public double getRotation() {
        return rotation;
    }

    public void reset() {
        // Reset moves the shape to -100, which isValid rejects, so it is no longer drawn.
        this.startPoint.x = -100;
        this.startPoint.y = -100;
        this.endPoint.x = -100;
        this.endPoint.y = -100;
        this.points.clear();
        this.content = "";
    }

    /**
     * Returns false if any corner is outside the board; box types also get their corners sorted
     * and are widened to at least 1 pixel.
     */
    public boolean isValid() {
        if (startPoint.x < 0 || startPoint.y < 0
                || endPoint.x < 0 || endPoint.y < 0
                || startPoint.x > WhiteboardConstants.DEFAULT_DELAY_MS
                || startPoint.y > WhiteboardConstants.SHORT_DELAY_MS
                || endPoint.x > WhiteboardConstants.DEFAULT_DELAY_MS
                || endPoint.y > WhiteboardConstants.SHORT_DELAY_MS ) {
            return false;

        }

        if ((getShapeType() == ShapeType.ShapeRectangle)
                || (getShapeType() == ShapeType.ShapeOval)
                || (getShapeType() == ShapeType.ShapeStampArrow)
                || (getShapeType() == ShapeType.ShapeStampCheck)
                || (getShapeType() == ShapeType.ShapeStampCross)
                || (getShapeType() == ShapeType.ShapeTextArea))

        {

            if (startPoint.x > endPoint.x ) {
                int temp = startPoint.x;
                startPoint.x = endPoint.x;
                endPoint.x = temp;
            }

           if (startPoint.y > endPoint.y ) {
                int temp = startPoint.y;
                startPoint.y = endPoint.y;
                endPoint.y = temp;
            }

            // A zero height or width is grown by one pixel so the box never collapses.
            if ( (endPoint.y - startPoint.y) == 0 ) {
                endPoint.y++;
             }

            if ( (endPoint.x - startPoint.x) == 0 ) {
                endPoint.x++;
            }
        }
        return true;
    }

    /**
     * Returns a new instance of a copy of the object
     * @return a copy of the current DrawableShape object
     */
    public DrawableShape copy() {
        // The copy gets new Point objects, so moving it does not move this shape.
        DrawableShape copy = new DrawableShape(context, shapeType, strokeColor);

        copy.label        = label;
        copy.hint         = hint;
        copy.startPoint   = new Point(startPoint);
        copy.endPoint     = new Point(endPoint);
        copy.alternateName= alternateName;
        copy.locked       = locked;
        copy.flagged      = flagged;
        copy.outlined     = outlined;
        copy.fillColor    = fillColor;
        copy.fillEnabled  = fillEnabled;
        copy.strokeWidth  = strokeWidth;
        copy.content      = content;
        copy.bodyText     = bodyText;
        copy.extraData    = extraData;
        copy.flags        = flags;
        for (Point p : points) {
            copy.points.add(new Point(p));
        }

        // Text settings are copied only for text areas; other types keep the constructor defaults.
        if ( copy.getShapeType() == ShapeType.ShapeTextArea ) {
            copy.textColor    = textColor;
            copy.fontSize     = fontSize;
            copy.fontStyle    = fontStyle;
            copy.fontFamily   = fontFamily;
        }
        return copy;
    }

    public class LengthComparator implements Comparator {

        private LengthComparator() {
        }

        public int compareByLength(String s, String s1) {
            if (s.length() > s1.length()) {
                return 1;
            } else if (s.length() < s1.length()) {
                return -1;
            } else {
                // Strings of equal length are ordered by compareTo so the order is fixed.
                return s.compareTo(s1);
            }
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            String s = (String)arg0;

            String s1 = (String)arg1;

            return compareByLength(s,s1);
        }

    }

}
