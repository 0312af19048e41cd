/*
 * Keeps one whiteboard page per owner and page key. The page holds its shapes, the shape being
 * drawn and the current selection, and local gestures and tool changes become commands that are
 * base64-encoded and sent through MocaMessages. Incoming encoded commands take the reverse path
 * through parseShape and fromMessage, which create, restyle, move, reorder or delete shapes by
 * component name (the shape's hint). Touch handling is split across onTouchAction, onPointerDown,
 * dragSelected and finishDrag, which share startX..endY (-1 when no gesture), the drag mode and
 * the selection copy. attach must run before anything is sent because it allocates the command
 * buffer, and initPaints sets the page filter used by drawing and hit-testing.
 */
package com.pelvino.tritonsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public final class WhiteboardController implements View.OnTouchListener, InlineEditor.InlineEditListener {
    private static final String LOG_TAG = WhiteboardController.class.getSimpleName();
    /**
     * Static registry shared by every caller: owner name maps to the list of boards created for
     * that owner, one per page key, filled by obtain and read by findBoard and findBoards.
     */
    private static Map<String, List<WhiteboardController>> boardsByKey = new HashMap<>();

    private Activity activity;
    private Bitmap background;
    private final boolean readOnly;

    private WhiteboardConstants.ShapeType defaultStampType;
    private WhiteboardConstants.ShapeType defaultShapeType;

    private List<DrawableShape> shapes;
    /**
     * drawingShape is the reusable in-progress shape for the current tool, created in the
     * constructor and reset rather than replaced. selectedShape is a copy taken when a resize or
     * rotate starts, so transforms are computed from the pre-drag geometry.
     */
    private DrawableShape drawingShape, selectedShape;
    private final Paint outlinePaint, guidePaint, laserPaint, fillPaint;

    private InlineEditor textEditor;
    private OverlayView view;
    private Context context;

    /**
     * Gesture coordinates; -1 in all four means no gesture, which is what redraw checks before
     * updating drawingShape bounds.
     */
    public int startX, startY, endX, endY;
    /**
     * Normalized bounding box of the gesture at press time (min/max unless rotating), used as the
     * reference size and position when rescaling or rotating.
     */
    private int origMinX, origMinY, origMaxX, origMaxY;
    public float scaleX, scaleY, offsetX, offsetY;
    /**
     * Besides its name, this value is compared with each shape's flags in draw and onPointerDown
     * to pick which shapes belong to the visible page; initPaints sets it to 1 and copies it into
     * drawingShape.
     */
    private short strokeWidth;
    private int pageId;
    public int lastIndex = -1;
    public int pageNo, pageIndex;

    private String pageKey;
    /**
     * selectorPending makes the selector need two presses to leave text editing: the first only
     * arms it, the second commits the outlined text.
     */
    private boolean rotateMode, selectorPending;
    public boolean locked;
    private String ownerName;
    private String ownerTag;

    private int baseStroke;

    private Handler handler;

    public static String getOwnerTag(WhiteboardController controller) {
        return controller.ownerTag;
    }
    private ForwardingWBListener listener;

    public boolean hostMode, dirty;
    private String textBuffer;
    private WhiteboardConstants.TransformMode dragMode;
    public boolean active;
    private boolean hidden;
    /**
     * Last pointer position applied by dragSelected, so each move event shifts the selection only
     * by the delta since the previous event.
     */
    private Point dragAnchor;
    public PointF pressPoint, movePoint;
    /**
     * Scratch buffer that outgoing commands are serialized into; allocated with 500 bytes in
     * attach and copied out per message in sendMessage.
     */
    private byte[] commandBuffer;
    public Rect canvasBounds;
    /**
     * Set when a remote laser pointer ends; the next redraw during a gesture clears it instead of
     * sending a local laser drag.
     */
    private boolean pendingLaserClear;

    /**
     * Only obtain calls this, and it registers the result. The tag argument is not stored; obtain
     * sets ownerTag itself afterwards.
     */
    private WhiteboardController(Context context, String ownerName, String pageKey, String tag, boolean hostMode) {
        readOnly = false;

        pageId = 1;
        defaultShapeType = WhiteboardConstants.ShapeType.ShapeScribble;
        defaultStampType = WhiteboardConstants.ShapeType.ShapeStampArrow;

        drawingShape = null;
        selectedShape = null;
        rotateMode = false;

        activity = null;
        textEditor = null;
        strokeWidth = 0;

        pressPoint = new PointF();
        movePoint = new PointF();

        dragAnchor = new Point(0, 0);
        dragMode = WhiteboardConstants.TransformMode.none;
        shapes = new ArrayList<>();

        startX = startY = endX = endY = -1;
        lastIndex = -1;
        origMinX = origMinY = origMaxX = origMaxY = -1;
        scaleX = scaleY = 1.0f;
        baseStroke = DeviceUtils.dpToPx(3);

        textBuffer = "";
        pageKey = "";
        selectorPending = false;
        locked = false;

        background = null;
        hostMode = false;

        canvasBounds = new Rect(0, 0, WhiteboardConstants.screenWidth, WhiteboardConstants.screenHeight);
        pendingLaserClear = false;

        hidden = false;
        active = false;

        // The no-argument Handler binds to the constructing thread's Looper, so the posted send
        // runnables run on that thread.
        handler = new Handler();

        this.ownerName = ownerName;
        this.context = context;
        // Created here so drawingShape is never null for the rest of the board's life; later code
        // resets it instead of reassigning it.
        drawingShape = new DrawableShape(context);

        defaultShapeType = WhiteboardConstants.ShapeType.ShapeScribble;
        defaultStampType = WhiteboardConstants.ShapeType.ShapeStampArrow;

        this.pageKey = pageKey;
        this.hostMode = hostMode;

        fillPaint = new Paint();
        outlinePaint = new Paint();
        laserPaint = new Paint();
        guidePaint = new Paint();

        textBuffer = "";
    }

    /**
     * Returns the board for this owner and page key, creating and registering one if needed. A
     * null pageKey is treated as "", the same key findBoard uses, so the two calls agree. A new
     * board is in host mode only when ownerTag is non-empty; a board that already exists keeps its
     * original ownerTag and host mode.
     */
    public static WhiteboardController obtain(Context context, String ownerName, String pageKey, String disallowLock, String ownerTag) {
        WhiteboardController controller;

        List<WhiteboardController> controllers = findBoards(ownerName);
        if (controllers == null) {
            // no boards registered for this owner yet
            controllers = new ArrayList<WhiteboardController>();
            boardsByKey.put(ownerName, controllers);
        }

        if(pageKey == null){
            pageKey = "";
        }

        controller = findBoard(ownerName, pageKey);

        if(controller == null){
            boolean hostMode = !TextUtils.isEmpty(ownerTag);
            controller = new WhiteboardController(context, ownerName, pageKey, disallowLock, hostMode);
            controller.ownerTag = ownerTag;
            controllers.add(controller);
        }

        return controller;
    }

    /**
     * Linear search of the owner's list; returns the first board whose page key equals the given
     * key (null normalized to ""), or null when the owner is unknown or has no boards.
     */
    public static WhiteboardController findBoard(String ownerName, String pageKey){
        List<WhiteboardController> controllers;

        controllers = boardsByKey.get(ownerName);
        if((controllers != null) && (controllers.size() > 0)){
            if(pageKey == null){
                pageKey = "";
            }

            for(WhiteboardController next : controllers){
                if(next.pageKey.equals(pageKey)){
                    return next;
                }
            }

            return null;
        }

        return null;
    }

    public static List<WhiteboardController> findBoards(String ownerName){
        return boardsByKey.get(ownerName);
    }


    /**
     * Matches on getHint, which holds the component name used on the wire; returns the first match
     * or null.
     */
    public DrawableShape findShape(String componentName) {
        if ((shapes == null) || shapes.size() == 0) {
            return null;
        }

        for (DrawableShape shape : shapes) {
            if (shape.getHint().equals(componentName)) {
                return shape;
            }
        }
        return null;
    }

    /**
     * Decodes base64, parses into a command scoped to this board's pageKey, then hands it to
     * fromMessage. Besides returning a shape, this can add, change or remove shapes on the board.
     * Any failure in decoding, parsing or applying is swallowed and reported as null.
     */
    public DrawableShape parseShape(String s, String callerId) {
        try {
            byte[] bytes = TritonUtil.base64Decode(s.getBytes());
            WhiteboardCommand command = new WhiteboardCommand();

            if (!command.parseFrom(bytes, bytes.length, callerId, pageKey)) {
                return null;
            }
            return fromMessage(command, callerId);
        } catch (Exception err) {
            return null;
        }
    }

    /**
     * Maps a shape to its outgoing command by type. Freehand and highlighter strokes of more than
     * two points go through splitShape: with a list given, the chunks land in it and the single
     * chunk is also returned when there is exactly one; with a null list, splitShape sends each
     * chunk itself and this returns null. Text goes to splitText and also returns null.
     * Rectangles, triangles, ovals and lines additionally get their corner points filled in below.
     */
    private WhiteboardCommand buildMessage(DrawableShape shape, ArrayList<WhiteboardCommand> messageList, int group) {
        WhiteboardCommand message = null;
        if (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeRectangle) {
            int color = GeometryUtils.colorWithAlpha(shape.getStrokeColor(), false);
            int fillColor = GeometryUtils.colorWithAlpha(shape.getFillColor(), shape.isFillEnabled());

            message = WhiteboardCommand.createRectangle(shape.getExtraData(), shape.getFlags(), pageId,
                    shape.getHint(), (short) 4, shape.getStartPoint().x, shape.getStartPoint().y, shape.getEndPoint().x, shape.getEndPoint().y,
                    (byte) shape.getStrokeWidth(), color, fillColor);
        } else if (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTriangle) {
            int color = GeometryUtils.colorWithAlpha(shape.getStrokeColor(), false);
            int fillColor = GeometryUtils.colorWithAlpha(shape.getFillColor(), shape.isFillEnabled());

            message = WhiteboardCommand.createTriangle(shape.getExtraData(), shape.getFlags(), pageId,
                    shape.getHint(), (short) 3, shape.getStartPoint().x, shape.getStartPoint().y, shape.getEndPoint().x, shape.getEndPoint().y,
                    (byte) shape.getStrokeWidth(), color, fillColor);
        } else if (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeOval) {
            int color = GeometryUtils.colorWithAlpha(shape.getStrokeColor(), false);
            int fillColor = GeometryUtils.colorWithAlpha(shape.getFillColor(), shape.isFillEnabled());

            message = WhiteboardCommand.createEllipse(shape.getExtraData(), shape.getFlags(), pageId,
                    shape.getHint(), (short) 4, shape.getStartPoint().x, shape.getStartPoint().y, shape.getEndPoint().x, shape.getEndPoint().y,
                    (byte) shape.getStrokeWidth(), color, fillColor);
        } else if (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeScribble) {
            // Strokes of two points or fewer produce no command at all, so message stays null and
            // callers send nothing.
            if (shape.getPoints().size() > 2) {
                splitShape(shape, messageList, group);
                if (messageList != null && messageList.size() == 1) {
                    message = messageList.get(0);
                }
            }
        } else if (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeHighlighter) {
            if (shape.getPoints().size() > 2) {
                splitShape(shape, messageList, group);
                if (messageList != null && messageList.size() == 1) {
                    message = messageList.get(0);
                }
            }
        } else if (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeLine) {
            int color = GeometryUtils.colorWithAlpha(shape.getStrokeColor(), false);

            message = WhiteboardCommand.createLine(shape.getExtraData(), shape.getFlags(), pageId,
                    shape.getHint(), (short) 2, shape.getStartPoint().x, shape.getStartPoint().y, shape.getEndPoint().x, shape.getEndPoint().y,
                    (byte) shape.getStrokeWidth(), color, (byte) 0, (byte) 0);
        } else if (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeSingleArrow) {
            int color = GeometryUtils.colorWithAlpha(shape.getStrokeColor(), false);

            message = WhiteboardCommand.createLine(shape.getExtraData(), shape.getFlags(), pageId,
                    shape.getHint(), (short) 2, shape.getStartPoint().x, shape.getStartPoint().y, shape.getEndPoint().x, shape.getEndPoint().y,
                    (byte) shape.getStrokeWidth(), color, (byte) 0, (byte) 3);
        } else if (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeDoubleArrow) {
            int color = GeometryUtils.colorWithAlpha(shape.getStrokeColor(), false);

            message = WhiteboardCommand.createLine(shape.getExtraData(), shape.getFlags(), pageId,
                    shape.getHint(), (short) 2, shape.getStartPoint().x, shape.getStartPoint().y, shape.getEndPoint().x, shape.getEndPoint().y,
                    (byte) shape.getStrokeWidth(), color, (byte) 3, (byte) 3);
        } else if (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeStampArrow) {
            message = WhiteboardCommand.createStamp(shape.getExtraData(), pageId, shape.getFlags(), shape.getHint(),
                    shape.getStartPoint().x, shape.getStartPoint().y, (byte) 1);
        } else if (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeStampCheck) {
            message = WhiteboardCommand.createStamp(shape.getExtraData(), pageId, shape.getFlags(), shape.getHint(),
                    shape.getStartPoint().x, shape.getStartPoint().y, (byte) 2);
        } else if (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeStampCross) {
            message = WhiteboardCommand.createStamp(shape.getExtraData(), pageId, shape.getFlags(), shape.getHint(),
                    shape.getStartPoint().x, shape.getStartPoint().y, (byte) 3);
        } else if (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTextArea) {
            splitText(shape, messageList);
        }

        if (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTriangle) {
            if (shape.getPoints().size() == 0) {
                // Without stored points, the triangle is derived from its bounds with the apex
                // centred on the top edge. For start (0,0) and end (100,80) the corners are
                // (50,0), (100,80), (0,80).
                Point a = new Point(shape.getStartPoint().x + (shape.getEndPoint().x - shape.getStartPoint().x) / 2, shape.getStartPoint().y);
                Point b = new Point(shape.getEndPoint().x, shape.getEndPoint().y);
                Point c = new Point(shape.getStartPoint().x, shape.getEndPoint().y);

                ArrayList<Point> points = new ArrayList<>();
                points.add(a);
                points.add(b);
                points.add(c);

                shape.setPoints(points);
                points.clear();
            }

            for (int i = 0; i < shape.getPoints().size(); ++i) {
                Point point = shape.getPoints().get(i);
                message.cornerPoints[i] = new Point(point.x, point.y);
            }
        } else if ((shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeRectangle) || (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeOval)) {
            // Corners go clockwise from the start point: start (10,20), end (110,70) gives
            // (10,20), (110,20), (110,70), (10,70).
            if (shape.getPoints().size() == 0) {
                Point a = new Point(shape.getStartPoint().x, shape.getStartPoint().y);
                Point b = new Point(shape.getEndPoint().x, shape.getEndPoint().y);

                ArrayList<Point> points = new ArrayList<>();
                points.add(new Point(a.x, a.y));
                points.add(new Point(b.x, a.y));
                points.add(new Point(b.x, b.y));
                points.add(new Point(a.x, b.y));

                shape.setPoints(points);
                points.clear();
            }

            for (int i = 0; i < shape.getPoints().size(); ++i) {
                Point point = shape.getPoints().get(i);
                message.cornerPoints[i] = new Point(point.x, point.y);
            }
        } else if ((shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeLine) || (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeSingleArrow)
                || (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeDoubleArrow)) {
            if (shape.getPoints().size() == 0) {
                ArrayList<Point> points = new ArrayList<>();
                points.add(new Point(shape.getStartPoint().x, shape.getStartPoint().y));
                points.add(new Point(shape.getEndPoint().x, shape.getEndPoint().y));
                shape.setPoints(points);
                points.clear();
            }

            for (int i = 0; i < shape.getPoints().size(); ++i) {
                Point point = shape.getPoints().get(i);
                message.cornerPoints[i] = new Point(point.x, point.y);
            }
        }
        return message;
    }

    /**
     * Applies one received command to the board. Text, scribble and pointer commands look up an
     * existing shape by component name, return early, and add shapes themselves. Rectangle,
     * triangle, ellipse, line and stamp commands build a new shape and break to the shared block
     * at the end, which stamps page and name metadata and adds it. Property, move, resize, rotate,
     * delete, clear and reorder commands change shapes in place and return null.
     */
    private DrawableShape fromMessage(WhiteboardCommand command, String callerId) {
        DrawableShape shape = null;
        if (command == null) {
            return null;
        }
        switch (command.actionType) {
            case WB_TEXT:
                if (command.fontName != null) {
                    command.fontName = command.fontName.trim();
                }
                // Removing inside the for-each is followed at once by break, so the iterator is
                // never advanced after the list changes.
                for (DrawableShape mapShape : shapes) {
                    if (mapShape.getHint().equals(command.componentName)) {
                        // colorFlags is used as the chunk order: order 0 drops any existing shape
                        // with this name so a fresh shape is rebuilt from the first chunk, while
                        // later chunks reuse the existing shape.
                        if (command.colorFlags == 0) {
                            shapes.remove(mapShape);
                        } else {
                            shape = mapShape;
                        }
                        break;
                    }
                }

                if (shape == null) {
                    shape = new DrawableShape(context);
                    shape.setExtraData(command.itemId);
                    shape.setFlags(command.pageIndex);
                    shape.setShapeType(WhiteboardConstants.ShapeType.ShapeTextArea);
                    shape.setBounds(new Point(command.startPoint.x, command.startPoint.y), new Point(command.endPoint.x, command.endPoint.y), false);
                    shape.setTextColor(GeometryUtils.toOpaqueRgb(command.fontColor));
                    shape.setFontFamily(command.fontName);
                    shape.setFontStyle(command.alignment);
                    shape.setFontSize((float) command.fontSize);

                    if (GeometryUtils.isOpaqueArgb(command.fillColor)) {
                        shape.setFillColor(GeometryUtils.toOpaqueRgb(command.fillColor));
                    } else {
                        shape.disableFill();
                    }

                    shape.setEnabled(false);
                    shape.setHint(command.componentName);
                    shape.setLabel(callerId);

                    if (canSend()) {
                        shapes.add(shape);
                        listener.uccOnShapeDrawn(shape.getHint());
                    }
                }

                byte action = command.styleFlags;
                int order = command.colorFlags;

                // Stores this chunk's payload at its order, then restoreBytes(styleFlags) decides
                // whether the text can be rebuilt; only then is local editing cancelled and the
                // view redrawn.
                shape.saveBytesAt(order, command.payload);

                boolean drawn = shape.restoreBytes(action);
                if (drawn) {
                    cancelTextEdit();
                    redraw();
                }
                // Early return skips the shared block after the switch, which would otherwise add
                // the shape to the list a second time.
                return shape;

            case WB_SCRIBBLE:
                for (DrawableShape mapShape : shapes) {
                    if (mapShape.getHint().equals(command.componentName)) {
                        shape = mapShape;
                        break;
                    }
                }

                if (shape == null) {
                    shape = new DrawableShape(context);
                    shape.setExtraData(command.itemId);
                    shape.setFlags(command.pageIndex);
                    // GeometryUtils.isOpaque on the received color chooses highlighter versus
                    // scribble; the stored color is then made opaque either way.
                    shape.setShapeType(GeometryUtils.isOpaque(command.color) ?
                            WhiteboardConstants.ShapeType.ShapeHighlighter : WhiteboardConstants.ShapeType.ShapeScribble);
                    shape.setStrokeWidth(command.lineWidth);
                    shape.setStrokeColor(GeometryUtils.toOpaqueRgb(command.color));

                    shape.setEnabled(false);
                    shape.setHint(command.componentName);
                    shape.setLabel(callerId);

                    if (canSend()) {
                        shapes.add(shape);
                        listener.uccOnShapeDrawn(shape.getHint());
                    }
                }

                byte styleFlags = command.styleFlags;
                int colorFlags = command.colorFlags;

                ArrayList<Point> points = new ArrayList<>();
                for (Point pt : command.pathPoints) {
                    points.add(new Point(pt.x, pt.y));
                }

                // Points are collected per chunk index (colorFlags) and restorePoints(styleFlags)
                // reports when the stroke should be redrawn, so strokes split by splitShape
                // reassemble here.
                shape.savePointsAt(colorFlags, points);
                points.clear();

                boolean restored = shape.restorePoints(styleFlags);
                if (restored) {
                    redraw();
                }

                return shape;

            case WB_RECTANGLE:
                shape = new DrawableShape(context);

                shape.setShapeType(WhiteboardConstants.ShapeType.ShapeRectangle);
                shape.setBounds(new Point(command.startPoint.x, command.startPoint.y), new Point(command.endPoint.x, command.endPoint.y), false);
                shape.setStrokeWidth(command.lineWidth);
                shape.setStrokeColor(GeometryUtils.toOpaqueRgb(command.color));

                if (GeometryUtils.isOpaqueArgb(command.fillColor)) {
                    shape.setFillColor(GeometryUtils.toOpaqueRgb(command.fillColor));
                } else {
                    shape.disableFill();
                }

                // Corner points come straight from the command instead of being derived from
                // bounds, which keeps any rotation the sender applied.
                points = new ArrayList<>();
                points.add(new Point(command.cornerPoints[0].x, command.cornerPoints[0].y));
                points.add(new Point(command.cornerPoints[1].x, command.cornerPoints[1].y));
                points.add(new Point(command.cornerPoints[2].x, command.cornerPoints[2].y));
                points.add(new Point(command.cornerPoints[3].x, command.cornerPoints[3].y));
                shape.setPoints(points);
                points.clear();

                break;

            case WB_TRIANGLE:
                shape = new DrawableShape(context);

                shape.setShapeType(WhiteboardConstants.ShapeType.ShapeTriangle);
                shape.setBounds(new Point(command.startPoint.x, command.startPoint.y), new Point(command.endPoint.x, command.endPoint.y), false);
                shape.setStrokeWidth(command.lineWidth);
                shape.setStrokeColor(GeometryUtils.toOpaqueRgb(command.color));

                if (GeometryUtils.isOpaqueArgb(command.fillColor)) {
                    shape.setFillColor(GeometryUtils.toOpaqueRgb(command.fillColor));
                } else {
                    shape.disableFill();
                }

                points = new ArrayList<>();
                points.add(new Point(command.cornerPoints[0].x, command.cornerPoints[0].y));
                points.add(new Point(command.cornerPoints[1].x, command.cornerPoints[1].y));
                points.add(new Point(command.cornerPoints[2].x, command.cornerPoints[2].y));
                shape.setPoints(points);
                points.clear();

                break;

            case WB_ELLIPSE:
                shape = new DrawableShape(context);

                shape.setShapeType(WhiteboardConstants.ShapeType.ShapeOval);
                shape.setBounds(new Point(command.startPoint.x, command.startPoint.y), new Point(command.endPoint.x, command.endPoint.y), false);
                shape.setStrokeWidth(command.lineWidth);
                shape.setStrokeColor(GeometryUtils.toOpaqueRgb(command.color));

                if (GeometryUtils.isOpaqueArgb(command.fillColor)) {
                    shape.setFillColor(GeometryUtils.toOpaqueRgb(command.fillColor));
                } else {
                    shape.disableFill();
                }

                points = new ArrayList<>();
                points.add(new Point(command.cornerPoints[0].x, command.cornerPoints[0].y));
                points.add(new Point(command.cornerPoints[1].x, command.cornerPoints[1].y));
                points.add(new Point(command.cornerPoints[2].x, command.cornerPoints[2].y));
                points.add(new Point(command.cornerPoints[3].x, command.cornerPoints[3].y));
                shape.setPoints(points);
                points.clear();

                break;

            case WB_LINE:
                shape = new DrawableShape(context);

                // Arrow codes follow the same pairs buildMessage writes: (3,3) double arrow, (0,3)
                // single arrow, anything else a plain line.
                if ((command.startArrow == 3 && command.endArrow == 3)) { // double-arrow
                    shape.setShapeType(WhiteboardConstants.ShapeType.ShapeDoubleArrow);
                } else if (command.startArrow == 0 && command.endArrow == 3) { // single-arrow
                    shape.setShapeType(WhiteboardConstants.ShapeType.ShapeSingleArrow);
                } else {
                    shape.setShapeType(WhiteboardConstants.ShapeType.ShapeLine);
                }

                shape.setBounds(new Point(command.startPoint.x, command.startPoint.y), new Point(command.endPoint.x, command.endPoint.y), false);
                shape.setStrokeWidth(command.lineWidth);
                shape.setStrokeColor(GeometryUtils.toOpaqueRgb(command.color));

                points = new ArrayList<>();
                points.add(new Point(shape.getStartPoint().x, shape.getStartPoint().y));
                points.add(new Point(shape.getEndPoint().x, shape.getEndPoint().y));
                shape.setPoints(points);
                points.clear();

                break;

            case WB_STAMP:
                shape = new DrawableShape(context);

                // A stampType other than 1, 2 or 3 leaves the shape type at whatever a new
                // DrawableShape starts with.
                if (command.stampType == 1) {
                    shape.setShapeType(WhiteboardConstants.ShapeType.ShapeStampArrow);
                } else if (command.stampType == 2) {
                    shape.setShapeType(WhiteboardConstants.ShapeType.ShapeStampCheck);
                } else if (command.stampType == 3) {
                    shape.setShapeType(WhiteboardConstants.ShapeType.ShapeStampCross);
                }

                // Stamps have a fixed 24 by 24 box from the received position, since the stamp
                // command carries only one point.
                shape.setBounds(new Point(command.stampPosition.x, command.stampPosition.y), new Point(command.stampPosition.x + 24, command.stampPosition.y + 24), false);

                break;

            case WB_SHAPE_PROP:
                for (DrawableShape mapShape : shapes) {
                    if (mapShape.getHint().equals(command.componentName)) {
                        mapShape.setStrokeWidth(command.lineWidth);
                        mapShape.setStrokeColor(GeometryUtils.toOpaqueRgb(command.color));

                        if (GeometryUtils.isOpaqueArgb(command.fillColor)) {
                            mapShape.setFillColor(GeometryUtils.toOpaqueRgb(command.fillColor));
                        } else {
                            mapShape.disableFill();
                        }

                        redraw();
                        break;
                    }
                }
                break;

            case WB_TEXT_PROP:
                for (DrawableShape mapShape : shapes) {
                    if (mapShape.getHint().equals(command.componentName)) {
                        mapShape.setFontFamily(command.fontName);
                        mapShape.setFontSize((float) command.fontSize);
                        mapShape.setFontStyle(command.alignment);
                        mapShape.setTextColor(GeometryUtils.toOpaqueRgb(command.fontColor));

                        if (GeometryUtils.isOpaqueArgb(command.fillColor)) {
                            mapShape.setFillColor(GeometryUtils.toOpaqueRgb(command.fillColor));
                            mapShape.setBounds(mapShape.getStartPoint(), mapShape.getEndPoint(), false);
                        } else {
                            mapShape.disableFill();
                            mapShape.setBounds(mapShape.getStartPoint(), mapShape.getEndPoint(), false);
                        }

                        redraw();
                        break;
                    }
                }
                break;

            // Closes the inline editor only when the deleted shape is an outlined text area, since
            // that is the only case where the editor can be showing it. The listener is told after
            // removal, using the removed shape's name.
            case WB_DELETE_COMP:
                for (DrawableShape mapShape : shapes) {
                    if (mapShape.getHint().equals(command.componentName)) {
                        if (mapShape.isOutlined()) {
                            if (mapShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTextArea) {
                                closeTextEditor();
                            }
                        }
                        shapes.remove(mapShape);
                        redraw();
                        // notify of deleted shape
                        listener.uccOnShapeDeleted(mapShape.getHint());
                        break;
                    }
                }
                break;

            case WB_MOVE_COMP:
                for (DrawableShape mapShape : shapes) {
                    if (mapShape.getHint().equals(command.componentName)) {
                        // Moves by the difference between the anchor and the current start point,
                        // so the start lands on the anchor: start (40,40) and anchor (100,70) give
                        // moveBy(60,30).
                        mapShape.moveBy(new Point(command.anchorPoint.x - mapShape.getStartPoint().x,
                                command.anchorPoint.y - mapShape.getStartPoint().y));
                        redraw();
                        break;
                    }
                }
                break;

            case WB_RESIZE_COMP:
                for (DrawableShape mapShape : shapes) {
                    if (mapShape.getHint().equals(command.componentName)) {
                        if (mapShape.resizeTo(new Point(command.startPoint.x, command.startPoint.y),
                                new Point(command.endPoint.x, command.endPoint.y))) {
                            redraw();
                        }
                        break;
                    }
                }
                break;

            case WB_ROTATE_COMP:
                for (DrawableShape mapShape : shapes) {
                    if (mapShape.getHint().equals(command.componentName)) {
                        if (mapShape.rotate(command.angle)) {
                            redraw();
                        }
                        break;
                    }
                }
                break;

            case WB_ROTATED_RESIZE:
                for (DrawableShape mapShape : shapes) {
                    if (mapShape.getHint().equals(command.componentName)) {
                        // Triangles take three corners, every other shape four; bounds are then
                        // re-applied from the shape's own start and end after the points change.
                        points = new ArrayList<>();
                        if (mapShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTriangle) {
                            for (int i = 0; i < 3; ++i) {
                                points.add(new Point(command.cornerPoints[i].x, command.cornerPoints[i].y));
                            }
                        } else {
                            for (int i = 0; i < 4; ++i) {
                                points.add(new Point(command.cornerPoints[i].x, command.cornerPoints[i].y));
                            }
                        }

                        mapShape.setPoints(points);
                        points.clear();
                        mapShape.setBounds(mapShape.getStartPoint(), mapShape.getEndPoint(), false);
                        redraw();
                        break;
                    }
                }
                break;

            case WB_CLEAR:
                cancelTextEdit();
                // A page index of -1 clears everything, laser pointers included. Otherwise only
                // shapes whose extra data equals the item id and whose flags equal the page index
                // are removed. The loop runs backwards so removals do not skip entries.
                if (command.pageIndex == -1) {
                    shapes.clear();
                } else {
                    for (int i = shapes.size() - 1; i >= 0; --i) {
                        DrawableShape mapShape = shapes.get(i);

                        if (mapShape.getExtraData().equals(command.itemId)) {
                            if (mapShape.getFlags() == command.pageIndex) {
                                shapes.remove(mapShape);
                            }
                        }
                    }
                }

                drawingShape.reset();
                redraw();

                listener.uccOnAllShapesDeleted();
                break;
            case WB_MOUSE_POINTER:
                // A remote pointer is matched on name, laser type and peer identifier together, so
                // each peer keeps its own pointer shape.
                for (DrawableShape mapShape : this.shapes) {
                    if (mapShape.getHint().equals(command.componentName) && mapShape.getShapeType()
                            == WhiteboardConstants.ShapeType.ShapeLaserPointer && mapShape.matchesIdentifier(command.peerId)) {
                        shape = mapShape;
                        break;
                    }
                }

                // State 1 or 2 creates the pointer if it is missing, 0 removes it and sets
                // pendingLaserClear, and any other value with an existing pointer moves it to the
                // anchor point. A state 0 for an unknown pointer does nothing but redraw.
                byte laserState = command.pointerType;
                if (shape == null) {
                    if (laserState == 1 || laserState == 2) { // pointer begin / drag
                        shape = new DrawableShape(context);

                        shape.setExtraData(command.itemId);
                        shape.setFlags(command.pageIndex);
                        shape.setShapeType(WhiteboardConstants.ShapeType.ShapeLaserPointer);
                        shape.setBounds(new Point(command.anchorPoint.x, command.anchorPoint.y),
                                new Point(command.anchorPoint.x, command.anchorPoint.y), false);
                        shape.setLabel(command.peerId);
                        shape.setIdentifier(command.peerId);

                        shapes.add(shape);
                        listener.uccOnShapeDrawn(shape.getHint());
                    }
                } else {
                    if (laserState == 0) { // pointer end
                        shapes.remove(shape);
                        pendingLaserClear = true;
                    } else {
                        shape.setFlags(command.pageIndex);
                        shape.setIdentifier(command.peerId);
                        shape.setBounds(new Point(command.anchorPoint.x, command.anchorPoint.y),
                                new Point(command.anchorPoint.x, command.anchorPoint.y), false);
                    }
                }
                redraw();

                return shape;

            case WB_FORWARD_BACKWARD:
                // The shape is copied and removed before reinsertion, so zOrder indexes the list
                // without it: 0 puts it first (drawn at the back), -1 appends it (drawn at the
                // front).
                DrawableShape mover = null;
                for (DrawableShape mapShape : shapes) {
                    if (mapShape.getHint().equals(command.componentName)) {
                        mover = mapShape.copy();
                        shapes.remove(mapShape);
                        break;
                    }
                }
                if (mover != null) {
                    if (command.zOrder == 0) { // drawn first, i.e. at the back
                        shapes.add(0, mover);
                    } else if (command.zOrder == -1) { // drawn last, i.e. at the front
                        shapes.add(mover);
                    } else {
                        shapes.add(command.zOrder, mover);
                    }
                    redraw();
                }
                break;
        }

        // Shared tail for the commands that build a new shape. It stamps item id, page index, name
        // and caller, adds the shape, and notifies the listener.
        if (shape != null) {
            shape.setExtraData(command.itemId);
            shape.setFlags(command.pageIndex);
            shape.setHint(command.componentName);
            shape.setLabel(callerId);

            if (canSend()) {
                shapes.add(shape);
                listener.uccOnShapeDrawn(command.componentName);
            }

            redraw();
        }

        return shape;
    }

    /**
     * Laser commands carry the pageKey and the strokeWidth page value together with a state byte;
     * setTool and redraw send 1 (begin), 2 (drag) and 0 (end).
     */
    private void sendLaser(int message, Point point) {
        send(WhiteboardCommand.createMousePointer(pageKey, pageId, strokeWidth, point, (byte) message));
    }

    private void send(WhiteboardCommand message) {
        sendMessage(message, "", false);
    }

    /**
     * Serializes into the shared commandBuffer, then copies exactly the written bytes so the
     * posted runnable is unaffected by later writes into that buffer. Encoding and sending happen
     * about 1 ms later on the handler's thread. Any exception, such as a missing buffer before
     * attach, is dropped silently, so a failed send leaves no trace. The action and persist
     * arguments are not used here.
     */
    private void sendMessage(final WhiteboardCommand message, String action, boolean persist) {
        if (message == null) {
            return;
        }

        try {
            int wrote = message.writeTo(commandBuffer);
            final byte[] buffer = new byte[wrote];

            System.arraycopy(commandBuffer, 0, buffer, 0, wrote);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String messageData = new String(TritonUtil.base64Encode(buffer, true));
                    MocaMessages.sendMcuChatOrWb("wb", ownerTag, null, TritonUtil.randomId(), messageData);
                }
            }, 1);
        } catch (Exception err) {
        }
    }

    /**
     * Splits a stroke into chunks of at most group points, numbered from 1 out of numMessages.
     * With 250 points and group 99: firstPass = (250+98)/99 = 3, spare = 250 - 2*99 = 52, so
     * chunks 1 and 2 carry points 0-98 and 99-197 and chunk 3 carries 198-249. With 50 points,
     * firstPass is 1 and spare is 50, so the loop is skipped and one chunk of all 50 points goes
     * out.
     */
    private void splitShape(DrawableShape shape, ArrayList<WhiteboardCommand> messageList, int group) {
        int pointCount = shape.getPoints().size();
        ArrayList<Point> points = new ArrayList<>();

        int firstPass = (pointCount + group - 1) / group;
        int spare = pointCount - (firstPass - 1) * group;
        int numMessages = firstPass;

        int index = 1;
        int offset = 0;
        // For group or fewer points only the final chunk below is built, and it carries every
        // point.
        if (pointCount > group) {
            for (; index < numMessages; ++index) {
                points.addAll(shape.getPoints().subList(offset, offset + group));
                offset += group;

                WhiteboardCommand message = WhiteboardCommand.createScribble(shape.getExtraData(), shape.getFlags(), pageId, shape.getHint(),
                        (short) group, shape.getStartPoint().x, shape.getStartPoint().y, shape.getEndPoint().x, shape.getEndPoint().y, (byte)
                                shape.getStrokeWidth(), GeometryUtils.colorWithAlpha(shape.getStrokeColor(),
                                shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeHighlighter), (byte)
                                numMessages, (byte) index, points);

                // Chunks are collected when a list is given (serializeShape, loadShapes through
                // buildMessage) and sent one by one otherwise.
                if (messageList != null) {
                    messageList.add(message);
                } else {
                    send(message);
                }

                points.clear();
            }
        }

        // After the loop, index equals numMessages, so the final chunk is always labelled as the
        // last one.
        points.addAll(shape.getPoints().subList(offset, offset + spare));

        WhiteboardCommand message = WhiteboardCommand.createScribble(shape.getExtraData(), shape.getFlags(), pageId, shape.getHint(),
                (short) spare, shape.getStartPoint().x, shape.getStartPoint().y, shape.getEndPoint().x, shape.getEndPoint().y,
                (byte) shape.getStrokeWidth(), GeometryUtils.colorWithAlpha(shape.getStrokeColor(), shape.getShapeType()
                        == WhiteboardConstants.ShapeType.ShapeHighlighter), (byte) numMessages, (byte) index, points);

        if (messageList != null) {
            messageList.add(message);
        } else {
            send(message);
        }

        points.clear();
    }

    private void sendDelete(DrawableShape shape, boolean persist) {
        sendMessage(WhiteboardCommand.createDeleteComp(shape.getExtraData(), shape.getFlags(), pageId, shape.getHint())
                , "delete", persist);
    }

    /**
     * Sent after a move drag. Triangles go out as a rotated-resize with their three corners padded
     * by a (0,0) fourth point, so rotated corners are kept. Every other type sends only its new
     * start point as a move.
     */
    private void sendUpdate(DrawableShape shape) {
        WhiteboardCommand message;

        if (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTriangle) {
            ArrayList<Point> points = new ArrayList<>();
            points.addAll(shape.getPoints());

            if (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTriangle && shape.getPoints().size() == 3) {
                points.add(new Point(0, 0));
            }

            message = WhiteboardCommand.createRotatedResize(shape.getExtraData(), pageId, shape.getFlags(), shape.getHint(), points);
        } else {
            message = WhiteboardCommand.createMoveComp(shape.getExtraData(), shape.getFlags(), pageId, shape.getHint(),
                    new Point(shape.getStartPoint().x, shape.getStartPoint().y));
        }

        send(message);
    }

    /**
     * When committed, the shape gets a fresh random component name before being stored and sent.
     * Invalid shapes are dropped silently. For scribbles, buildMessage with a null list sends the
     * chunks itself and returns null, which send ignores.
     */
    private void commitShape(DrawableShape shape, boolean committed) {
        if (shape == null) return;

        if (committed) {
            String componentName = TritonUtil.randomId();
            shape.setHint(componentName);
        }

        if (!shape.isValid()) {
            return;
        }
        // Re-applies the shape's own start and end so it is settled before it is stored and
        // serialized.
        shape.setBounds(shape.getStartPoint(), shape.getEndPoint(), false);

        boolean drawn = false;
        if (canSend()) {
            shapes.add(shape);
            send(buildMessage(shape, null, 99));
            drawn = true;
        }

        redraw();
        if (drawn && (listener != null)) {
            listener.uccOnShapeDrawn(shape.getHint());
        }
    }

    /**
     * Rectangles, triangles and ovals send their full corner list, with triangles padded to four
     * points, so rotation survives the resize. Lines and other types send only the new start and
     * end.
     */
    private void sendResize(DrawableShape shape) {
        WhiteboardCommand message;

        if (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeRectangle ||
                shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTriangle || shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeOval) {
            ArrayList<Point> points = new ArrayList<>();
            points.addAll(shape.getPoints());

            if (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTriangle && shape.getPoints().size() == 3) {
                points.add(new Point(0, 0));
            }

            message = WhiteboardCommand.createRotatedResize(shape.getExtraData(), pageId, shape.getFlags(), shape.getHint(), points);
            message.pointCount = (short) points.size();
        } else {
            message = WhiteboardCommand.createResizeComp(shape.getExtraData(), shape.getFlags(), pageId, shape.getHint(), shape.getStartPoint(), shape.getEndPoint());
        }

        send(message);
    }

    /**
     * Sends the shape's current rotation; finishDrag resets the rotation to 0 right after, so each
     * drag sends its own angle.
     */
    private void sendRotate(DrawableShape shape) {
        send(WhiteboardCommand.createRotateComp(shape.getExtraData(), shape.getHint(), shape.getRotation(), new Point(0, 0)));
    }

    /**
     * Text areas send font, style and text color. Other shapes send stroke width and colors, with
     * the highlighter flag passed to colorWithAlpha for highlighter strokes. Does nothing for
     * null.
     */
    private void sendStyle(DrawableShape shape) {
        if (shape == null) {
            return;
        }

        WhiteboardCommand message;
        if (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTextArea) {
            int color = GeometryUtils.colorWithAlpha(shape.getTextColor(), false);
            int fillColor = GeometryUtils.colorWithAlpha(shape.getFillColor(), shape.isFillEnabled());

            message = WhiteboardCommand.createTextProp(shape.getExtraData(), pageId, shape.getHint(), shape.getFlags(), color, fillColor,
                    (byte) shape.getFontStyle(), (short) shape.getFontSize(), shape.getFontFamily());
        } else {
            int color = GeometryUtils.colorWithAlpha(shape.getStrokeColor(), shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeHighlighter);
            int fillColor = GeometryUtils.colorWithAlpha(shape.getFillColor(), shape.isFillEnabled());

            message = WhiteboardCommand.createShapeProp(shape.getExtraData(), pageId, shape.getHint(), shape.getFlags(), (byte) shape.getStrokeWidth()
                    , color, fillColor);
        }

        send(message);
    }

    private void sendLongText(DrawableShape shape) {
        splitText(shape, null);
    }

    /**
     * Sends text in chunks of up to 100 characters, with the last chunk ending in a newline. For
     * 250 characters: group = 250/100 + 1 = 3, and chunks at counter 0, 100 and 200 get indices 0,
     * 1, 2, the last holding 50 characters plus the newline (length 51), which takes counter to
     * 251 and ends the loop. For exactly 100 characters a second chunk holding only the newline is
     * sent, matching group = 2. Empty content sends nothing.
     */
    private void splitText(DrawableShape shape, ArrayList<WhiteboardCommand> messageList) {
        int group = shape.getContent().length() / 100 + 1;
        int max = 100;

        int counter = 0;
        while (counter <= shape.getContent().length() && shape.getContent().length() > 0) {
            WhiteboardCommand message = WhiteboardCommand.createText(shape.getExtraData(), shape.getFlags(), pageId, shape.getHint(), shape.getStartPoint().x, shape.getStartPoint().y,
                    shape.getEndPoint().x, shape.getEndPoint().y, GeometryUtils.colorWithAlpha(shape.getTextColor(), false), GeometryUtils.colorWithAlpha(shape.getFillColor(), shape.isFillEnabled()),
                    shape.getFontFamily(), (short) shape.getFontSize(), (byte) shape.getFontStyle(), group, counter / max, "");

            String rem = shape.getContent().substring(counter);
            if (rem.length() >= max) {
                rem = rem.substring(0, max);
                message.text = rem;
                message.textLength = (short) max;
            } else {
                // the last chunk is terminated by a newline
                message.text = rem + "\n";
                message.textLength = (short) message.text.length();
            }
            counter += message.textLength;
            if (messageList != null) {
                messageList.add(message);
            } else {
                send(message);
            }
        }
    }

    private String normalizeText(String content) {
        return content;
    }

    /**
     * Gate for every local add and send of shapes in this class; it returns true unconditionally,
     * so all of those branches run.
     */
    private boolean canSend() {
        return true;
    }

    /**
     * A non-null textEditor is what marks an edit in progress; clearing it here makes other
     * methods see no open editor.
     */
    private void closeTextEditor() {
        if (textEditor != null) {
            textEditor.hide();
            textEditor = null;
        }
    }

    /**
     * Applied on release of a resize drag. It scales the selection copy's points by the ratio of
     * the new box (startX..endX, already normalized) to the press-time box. Example: press box 100
     * wide, release box 200 wide gives scaleX 2, so a point 30 from the start lands 60 from it.
     * The result is then shifted by how far the box's corner moved. Text and stamps are not
     * resized.
     */
    private void rescaleShapes() {
        if (selectedShape == null) {
            return;
        }

        if (selectedShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTextArea || selectedShape.getShapeType()
                == WhiteboardConstants.ShapeType.ShapeStampArrow || selectedShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeStampCheck ||
                selectedShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeStampCross) {
            return;
        }

        double newWidth = endX - startX;
        double newHeight = endY - startY;
        double origWidth = origMaxX - origMinX;
        double origHeight = origMaxY - origMinY;

        // avoid division by zero
        if (origWidth == 0) {
            origWidth = 1.0;
        }

        if (origHeight == 0) {
            origHeight = 1.0;
        }

        double scaleX = newWidth / origWidth;
        double scaleY = newHeight / origHeight;

        for (DrawableShape shape : shapes) {
            if (!shape.isOutlined()) {
                continue;
            }
            if (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeLine || shape.getShapeType()
                    == WhiteboardConstants.ShapeType.ShapeSingleArrow || shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeDoubleArrow) {
                // For lines, the scaling origin is the top-left of the endpoints (swapped into min
                // order) rather than the start point, since a line's start may lie right of or
                // below its end.
                Point copyStart = new Point(selectedShape.getStartPoint().x, selectedShape.getStartPoint().y);
                Point copyEnd = new Point(selectedShape.getEndPoint().x, selectedShape.getEndPoint().y);

                if (copyStart.x > copyEnd.x) {
                    int dummyX = copyStart.x;
                    copyStart.x = copyEnd.x;
                    copyEnd.x = dummyX;
                }
                if (copyStart.y > copyEnd.y) {
                    int dummyY = copyStart.y;
                    copyStart.y = copyEnd.y;
                    copyEnd.y = dummyY;
                }
                if ((copyEnd.y - copyStart.y) == 0) {
                    copyEnd.y = copyStart.y + 1;
                } else {
                    copyEnd.y = copyEnd.y - copyStart.y;

                }
                if ((copyEnd.x - copyStart.x) == 0) {
                    copyEnd.x = copyStart.x + 1;
                } else {
                    copyEnd.x = copyEnd.x - copyStart.x;
                }
                Point offset = new Point(copyStart.x + startX - origMinX, copyStart.y + startY - origMinY);
                ArrayList<Point> points = new ArrayList<>();

                for (Point point : selectedShape.getPoints()) {
                    Point scaledPt = new Point();
                    scaledPt.x = (int) (scaleX * (point.x - copyStart.x));
                    scaledPt.y = (int) (scaleY * (point.y - copyStart.y));

                    scaledPt.x += offset.x;
                    scaledPt.y += offset.y;

                    // If any scaled point would leave the screen, the method returns with this
                    // shape's points unchanged, so a resize past the edge is ignored as a whole.
                    if (scaledPt.x >= 0 && scaledPt.x <= WhiteboardConstants.screenWidth && scaledPt.y >= 0 &&
                            scaledPt.y <= WhiteboardConstants.screenHeight) {
                        points.add(new Point(scaledPt.x, scaledPt.y));
                    } else {
                        return;
                    }
                }

                shape.setPoints(points);
                points.clear();
                shape.setBounds(new Point(shape.getPoints().get(0).x, shape.getPoints().get(0).y),
                        new Point(shape.getPoints().get(1).x, shape.getPoints().get(1).y), false);
                shape.clampToBounds();
            } else {
                Point offset = new Point(selectedShape.getStartPoint().x + startX - origMinX, selectedShape.getStartPoint().y + startY - origMinY);
                ArrayList<Point> points = new ArrayList<>();

                for (Point point : selectedShape.getPoints()) {
                    Point scaledPt = new Point();

                    scaledPt.x = (int) (scaleX * (point.x - selectedShape.getStartPoint().x));
                    scaledPt.y = (int) (scaleY * (point.y - selectedShape.getStartPoint().y));

                    scaledPt.x += offset.x;
                    scaledPt.y += offset.y;

                    if (scaledPt.x >= 0 && scaledPt.x <= WhiteboardConstants.screenWidth && scaledPt.y >= 0
                            && scaledPt.y <= WhiteboardConstants.screenHeight) {
                        points.add(new Point(scaledPt.x, scaledPt.y));
                    } else {
                        return;
                    }

                }
                shape.setPoints(points);
                points.clear();

                shape.setBounds(shape.getStartPoint(), shape.getEndPoint(), false);
                shape.clampToBounds();
            }
        }
    }

    /**
     * Called on press. Returns 2 when the press ends or arms leaving text editing, 3 when the
     * selector hits a shape and starts a move, and 1 otherwise. Selection is cleared first in
     * every path.
     */
    public int onPointerDown(Point point) {
        selectedShape = null;

        // With the text tool and an open editor, a press commits non-empty text as a new shape (a
        // copy, so drawingShape can be reset) and closes the editor.
        if (drawingShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTextArea && textEditor != null) {
            if (drawingShape.getContent().length() > 0) {
                String content = normalizeText(drawingShape.getContent());
                drawingShape.setContent(content);
                if (TextUtils.isEmpty(content)) {
                    return 2;
                }
                drawingShape.setBodyText(drawingShape.getContent());
                commitShape(drawingShape.copy(), true);
            }
            drawingShape.reset();
            closeTextEditor();
            return 2;
        } else if ((drawingShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeSelector) && textEditor != null) {
            if (!selectorPending) {
                selectorPending = true;
                return 2;
            } else {
                selectorPending = false;
                if (shapes != null) {
                    boolean isDraw = false;
                    for (DrawableShape loopedShape : shapes) {
                        if (loopedShape.isOutlined()) {
                            if (loopedShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTextArea) {
                                DrawableShape copy = loopedShape.copy();
                                shapes.remove(loopedShape);
                                commitText(copy, true);
                                closeTextEditor();
                                isDraw = true;
                                break;
                            }
                        }
                    }
                    if (isDraw) {
                        redraw();
                    }
                    return 2;
                }
                return 2;
            }
        } else if (drawingShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeSelector && dragMode ==
                WhiteboardConstants.TransformMode.none) {
            deselectAll();

            // Iterates from the end because later shapes are drawn on top, so the topmost shape
            // under the press is selected. Only shapes on the visible page (extra data equals
            // pageKey, flags equal strokeWidth) can be hit.
            for (ListIterator<DrawableShape> iterator = shapes.listIterator(shapes.size()); iterator.hasPrevious(); ) {
                DrawableShape shape = iterator.previous();

                if (!shape.getExtraData().equals(pageKey) || shape.getFlags() != strokeWidth) {
                    continue;
                }
                if (shape.containsPoint(new Point(startX, startY))) {
                    dragMode = WhiteboardConstants.TransformMode.move;
                    shape.setOutlined(true);
                    selectedShape = shape;

                    dragAnchor.x = startX;
                    dragAnchor.y = startY;

                    listener.uccOnShapeSelected(shape.getHint());

                    redraw();
                    return 3;
                }
            }
        }
        redraw();
        return 1;
    }

    /**
     * Must run before shapes can be drawn or hit: strokeWidth becomes 1 and drawingShape gets the
     * same page key and page value that draw and onPointerDown filter on.
     */
    public void initPaints() {
        strokeWidth = 1;

        drawingShape.setExtraData(pageKey);
        drawingShape.setFlags(strokeWidth);

        outlinePaint.setStrokeWidth(1.0f);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setARGB(128, 70, 130, 180);

        guidePaint.setStrokeWidth(2.0f);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setColor(0xffcccccc);

        laserPaint.setStrokeWidth(5.0f);
        laserPaint.setStyle(Paint.Style.STROKE);
        laserPaint.setColor(0xffff0000);
    }

    /**
     * Sets the color for future shapes and recolors every outlined shape, sending one style
     * command per shape; redraws only if something changed.
     */
    public void setLineColor(int color) {
        drawingShape.setStrokeColor(color);

        boolean occurred = false;
        for (DrawableShape shape : shapes) {
            if (shape.isOutlined()) {
                shape.setStrokeColor(color);
                sendStyle(shape);
                occurred = true;
            }
        }

        if (occurred) {
            redraw();
        }
    }

    /**
     * Creates the overlay view that renders this board and allocates the 500-byte buffer
     * sendMessage serializes into, so sends depend on this having run.
     */
    public void attach(Activity activity) {
        this.activity = activity;

        view = new OverlayView(activity, this);
        view.setBackgroundColor(Color.WHITE);

        commandBuffer = new byte[500];
    }

    /**
     * Paints in a fixed order: background, committed shapes on the visible page (lasers skipped),
     * the in-progress shape, then laser pointers so they stay on top. outlinePaint's width is set
     * per shape to its stroke width plus 10 before each draw.
     */
    public void draw(Canvas canvas) {
        if (hidden) {
            return;
        }

        if (background != null) {
            canvas.drawBitmap(background, 0, 0, null);
        }

        for (DrawableShape shape : shapes) {
            if (!shape.getExtraData().equals(pageKey) || shape.getFlags() != strokeWidth || shape.getShapeType()
                    == WhiteboardConstants.ShapeType.ShapeLaserPointer) {
                continue;
            }

            outlinePaint.setStrokeWidth(shape.getStrokeWidth() + 10);
            shape.draw(canvas, fillPaint, outlinePaint);
        }

        if (drawingShape.getShapeType() != WhiteboardConstants.ShapeType.ShapeSelector && drawingShape.getShapeType() !=
                WhiteboardConstants.ShapeType.ShapeLaserPointer) {
            drawingShape.draw(canvas, fillPaint, outlinePaint);
        }

        // laser always drawn last
        for (DrawableShape shape : shapes) {
            if (shape.getExtraData().equals(pageKey) && shape.getFlags() == strokeWidth && shape.getShapeType() ==
                    WhiteboardConstants.ShapeType.ShapeLaserPointer) {
                shape.draw(canvas, fillPaint, outlinePaint);
            }
        }

        if (drawingShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeLaserPointer) {
            drawingShape.draw(canvas, fillPaint, outlinePaint);
        }
    }

    /**
     * Accepts one encoded command or several joined with "||", the separator serializeShape
     * produces. Each piece is applied locally through parseShape and fromMessage and then rebuilt
     * and sent out again.
     */
    public void loadShapes(WBShape wbShape) {
        if (!TextUtils.isEmpty(wbShape.data)) {
            if (wbShape.data.contains("||")) {
                String[] shapes = wbShape.data.split("\\|\\|");
                for (String shp : shapes) {
                    DrawableShape sh = parseShape(shp, "");
                    if (sh != null) {
                        send(buildMessage(sh, null, 99));
                    }
                }
            } else {
                DrawableShape shape = parseShape(wbShape.data, "");
                if (shape != null) {
                    send(buildMessage(shape, null, 99));
                }
            }
        }
    }

    public void setListener(ForwardingWBListener listener) {
        this.listener = listener;
    }

    /**
     * Order matters. The selection is dropped unless switching to the selector, pending text is
     * committed unless switching to text, and leaving the laser sends a pointer-end. Choosing the
     * current tool only redraws. Otherwise the outgoing tool is remembered as the default stamp or
     * default shape (text, selector, zoom-pan and laser are not remembered), and drawingShape is
     * reset with a new random name.
     */
    public void setTool(WhiteboardConstants.ShapeType shapeType) {
        if (shapeType != WhiteboardConstants.ShapeType.ShapeSelector) {
            deselectAll();
        }

        if (shapeType != WhiteboardConstants.ShapeType.ShapeTextArea) {
            finishEditing(true);
        }

        if ((drawingShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeLaserPointer) && (shapeType !=
                WhiteboardConstants.ShapeType.ShapeLaserPointer)) {
            sendLaser(0, new Point(0, 0)); // pointer end
        }

        if (drawingShape.getShapeType() == shapeType) {
            redraw();
            return;
        }

        if ((drawingShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeStampArrow) || (drawingShape.getShapeType() ==
                WhiteboardConstants.ShapeType.ShapeStampCross) || (drawingShape.getShapeType() ==
                WhiteboardConstants.ShapeType.ShapeStampCheck)) {
            defaultStampType = drawingShape.getShapeType();
        } else if (drawingShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTextArea || (drawingShape.getShapeType()
                == WhiteboardConstants.ShapeType.ShapeSelector) || (drawingShape.getShapeType()
                == WhiteboardConstants.ShapeType.ShapeZoomPan) || (drawingShape.getShapeType()
                == WhiteboardConstants.ShapeType.ShapeLaserPointer)) {
            // these tools are not remembered as the default shape
        } else {
            defaultShapeType = drawingShape.getShapeType();
        }

        drawingShape.reset();
        drawingShape.setShapeType(shapeType);
        drawingShape.setLabel(textBuffer);
        drawingShape.setHint(TritonUtil.randomId());

        if (drawingShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeLaserPointer) {
            sendLaser(1, new Point(0, 0)); // pointer begin
            redraw();
            return;
        }

        redraw();
    }

    public void updateShape(DrawableShape shape) {
        sendStyle(shape);
        redraw();
    }

    /**
     * Re-adds a text shape that the caller has already removed from the list. When committed, the
     * shape's own content is kept and sent in chunks. When not committed, content reverts to the
     * drawingShape description saved by editTextAt and is added without being sent. Empty content
     * restores the body text and sends a non-persistent delete instead, so the shape is gone
     * locally and remotely.
     */
    public void commitText(DrawableShape shape, boolean committed) {
        shape.setOutlined(false);
        listener.uccOnShapeSelected("");
        if (shape.getContent().length() > 0) {
            String content = shape.getContent();
            if (committed) {
                content = normalizeText(content);
            } else {
                content = normalizeText(drawingShape.getDescription());
            }

            shape.setContent(content);
            if (TextUtils.isEmpty(content)) {
                return;
            }
            shape.setBounds(shape.getStartPoint(), shape.getEndPoint(), false);

            if (canSend()) {
                // After these three calls both content and body text hold the normalized text.
                String tempClr = shape.getContent();
                shape.setContent(shape.getBodyText());
                shape.setContent(tempClr);
                shape.setBodyText(tempClr);

                shapes.add(shape);
                listener.uccOnShapeDrawn(shape.getHint());
                if (committed) {
                    sendLongText(shape);
                }
            }
        } else {
            shape.setContent(shape.getBodyText());
            sendDelete(shape, false);
        }
    }

    /**
     * Activating with no tool chosen selects the remembered default shape; deactivating finishes
     * any edit without committing it.
     */
    public void setActive(boolean active) {
        this.active = active;

        if (active) {
            if (drawingShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeUndefined) {
                drawingShape.setShapeType(defaultShapeType);
            }
        } else {
            finishEditing(false);
        }
    }

    public void setFill(boolean enabled, int color) {
        if (enabled) {
            drawingShape.setFillColor(color);
        } else {
            drawingShape.disableFill();
        }

        boolean occurred = false;
        for (DrawableShape shape : shapes) {
            if (shape.isOutlined()) {
                if (enabled) {
                    shape.setFillColor(color);
                } else {
                    shape.disableFill();
                }
                sendStyle(shape);
                occurred = true;
            }
        }
        if (occurred) {
            redraw();
        }
    }

    /**
     * Applies the size to future text and to the first outlined text area only (break after one),
     * re-applying its bounds and sending its style. The view is redrawn only when committed is
     * true.
     */
    public boolean setTextSize(float size, boolean committed) {
        drawingShape.setFontSize(size);

        boolean occurred = false;
        for (DrawableShape shape : shapes) {
            if (!shape.isOutlined() || shape.getShapeType() != WhiteboardConstants.ShapeType.ShapeTextArea) {
                continue;
            }

            shape.setFontSize(size);
            shape.setBounds(shape.getStartPoint(), shape.getEndPoint(), false);
            sendStyle(shape);
            occurred = true;
            break;
        }

        if (committed && occurred) {
            redraw();
        }

        return occurred;
    }

    /**
     * The value is passed to setTextColor on drawingShape and on every outlined shape. Unlike its
     * siblings, this returns true whether or not a shape changed.
     */
    public boolean setOpacity(int opacity, boolean committed) {
        drawingShape.setTextColor(opacity);

        boolean occurred = false;
        for (DrawableShape shape : shapes) {
            if (shape.isOutlined()) {
                shape.setTextColor(opacity);
                sendStyle(shape);
                occurred = true;
            }
        }
        if (committed && occurred) {
            redraw();
        }

        return true;
    }

    /**
     * Only with the selector. Finds the first text area whose bounds contain the container point
     * and opens an editor at point, sized to the shape plus 10 px each way. The original content
     * is stored in drawingShape's description so an uncommitted finish can revert to it. Returns
     * true on a hit even when an editor was already open.
     */
    public boolean editTextAt(LinearLayout holder, Point container, Point point) {
        closeTextEditor();
        if (drawingShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeSelector) { // edit existing text
            for (DrawableShape shape : shapes) {
                if (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTextArea) {
                    Rect bounds = new Rect(shape.getStartPoint().x, shape.getStartPoint().y,
                            shape.getEndPoint().x, shape.getEndPoint().y);
                    if (bounds.contains(container.x, container.y)) {
                        if (textEditor == null) {
                            drawingShape.setDescription(shape.getContent());
                            textEditor = new InlineEditor(activity, holder, this);
                            Rect offset = new Rect(point.x, point.y, (point.x + (shape.getEndPoint().x -
                                    shape.getStartPoint().x) + 10), (point.y + (shape.getEndPoint().y -
                                    shape.getStartPoint().y) + 10));
                            boolean result = textEditor.show(offset, shape.getContent(), false);
                            if (!result) {
                                closeTextEditor();
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Called on release. A selector move either sends the new position or, on cancel, removes the
     * moved shape locally; a resize sends the new geometry; a rotate sends the angle if it is
     * non-zero. The text tool with no editor open starts a new 100x100 editor at the release
     * point. Any other tool commits the drawn shape. Always returns true.
     */
    public boolean finishDrag(LinearLayout holder, Point point, boolean cancel) {
        if (drawingShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeSelector) {
            if (dragMode == WhiteboardConstants.TransformMode.move) {
                for (DrawableShape shape : shapes) {
                    if (!shape.isOutlined()) {
                        continue;
                    }

                    if (cancel) {
                        shapes.remove(shape);
                    } else {
                        sendUpdate(shape);
                    }
                    break;
                }
            } else if (dragMode == WhiteboardConstants.TransformMode.resize) {
                for (DrawableShape shape : shapes) {
                    if (shape.isOutlined()) {
                        sendResize(shape);
                        break;
                    }
                }
            } else if (dragMode == WhiteboardConstants.TransformMode.rotate) {
                for (DrawableShape shape : shapes) {
                    if (shape.isOutlined()) {
                        if (shape.getRotation() != 0.0) {
                            sendRotate(shape);
                        }
                        shape.setRotation(0.0);
                        break;
                    }
                }
            }
            dragMode = WhiteboardConstants.TransformMode.none;
        } else if ((drawingShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTextArea) && textEditor == null) {
            drawingShape.setBodyText(drawingShape.getContent());
            drawingShape.setBounds(new Point(startX, startY), new Point(startX, startY), false);
            textEditor = new InlineEditor(activity, holder, this);
            boolean result = textEditor.show(new Rect(point.x, point.y, point.x + 100, point.y + 100), null, true);
            if (!result) {
                closeTextEditor();
            }
        } else {
            commitDrawing();
            // The laser keeps its gesture coordinates after release, while other tools clear them
            // to -1 so the next redraw leaves drawingShape alone.
            if (drawingShape.getShapeType() != WhiteboardConstants.ShapeType.ShapeLaserPointer) {
                resetPointer();
            }
            redraw();
        }
        return true;
    }

    /**
     * Sets the font family to the given value for future text and for the first outlined text area
     * only, sending its style.
     */
    public boolean loadTextAt(String location, boolean committed) {
        drawingShape.setFontFamily(location);

        boolean occurred = false;
        for (DrawableShape shape : shapes) {
            if (!shape.isOutlined() || shape.getShapeType() != WhiteboardConstants.ShapeType.ShapeTextArea) {
                continue;
            }
            shape.setFontFamily(location);
            shape.setBounds(shape.getStartPoint(), shape.getEndPoint(), false);
            sendStyle(shape);
            occurred = true;
            break;
        }
        if (committed && occurred) {
            redraw();
        }

        return occurred;
    }

    public DrawableShape getDrawingShape() {
        return drawingShape;
    }

    public OverlayView getView() {
        return view;
    }

    public WhiteboardConstants.ShapeType getShapeType() {
        return drawingShape.getShapeType();
    }

    /**
     * Case-insensitive: "stamp" gives the remembered stamp type, and "shape" or anything else
     * gives the remembered shape type.
     */
    public WhiteboardConstants.ShapeType shapeTypeFor(String type) {
        if (type.equalsIgnoreCase("shape")) {
            return defaultShapeType;
        } else if (type.equalsIgnoreCase("stamp")) {
            return defaultStampType;
        }
        return defaultShapeType;
    }

    /**
     * Encodes a shape as base64 command text without sending it. Uses its own 500-byte buffer so
     * the shared send buffer is untouched. A single command is returned alone. Multi-part text and
     * strokes (message null, list filled) are joined with "||", the separator loadShapes splits
     * on. Returns "" when nothing was built.
     */
    public String serializeShape(DrawableShape shape) {
        ArrayList<WhiteboardCommand> messages = new ArrayList<>();
        WhiteboardCommand message = buildMessage(shape, messages, 99);
        String result = "";
        if (message != null) {
            byte[] buffer = new byte[500];
            int length = message.writeTo(buffer);
            byte[] bytes = new byte[length];
            System.arraycopy(buffer, 0, bytes, 0, length);
            result = new String(TritonUtil.base64Encode(bytes, true));
        } else if (messages.size() != 0) {
            byte[] buffer = new byte[500];
            for (WhiteboardCommand next : messages) {
                int length = next.writeTo(buffer);
                byte[] bytes = new byte[length];
                System.arraycopy(buffer, 0, bytes, 0, length);
                String encoded = new String(TritonUtil.base64Encode(bytes, true));
                if (!TextUtils.isEmpty(result)) {
                    result = result + "||" + encoded;
                } else {
                    result = encoded;
                }
            }
        }
        return result;
    }

    public void setLineWidth(int width) {
        drawingShape.setStrokeWidth(width);

        boolean occurred = false;
        for (DrawableShape shape : shapes) {
            if (shape.isOutlined()) {
                shape.setStrokeWidth(width);
                sendStyle(shape);
                occurred = true;
            }
        }

        if (occurred) {
            redraw();
        }
    }

    /**
     * Only "clear" has an effect. It removes every shape except laser pointers (backwards, so
     * removals skip nothing), drops in-progress drawing and editing, and sends a page-wide clear
     * with index -1, which fromMessage on the receiving side treats as removing all shapes.
     */
    public void runCommand(String command, boolean persist) {
        if (command.equals("clear")) {
            for (int i = shapes.size() - 1; i >= 0; --i) {
                DrawableShape shape = shapes.get(i);
                if (shape.getShapeType() != WhiteboardConstants.ShapeType.ShapeLaserPointer) {
                    shapes.remove(shape);
                }
            }
            drawingShape.reset();
            closeTextEditor();
            sendMessage(WhiteboardCommand.createClear(pageKey, (short) -1, pageId), "deleteall", persist);
            drawingShape.reset();
            redraw();
        }
        redraw();
    }

    /**
     * Rotates the outlined shape about the centre of the selection copy: the centroid for
     * triangles, for example (0,0), (60,0), (30,90) gives (30,30), and the box midpoint otherwise.
     * The angle is the one between the press-time segment and the current gesture segment. Points
     * come from the pre-drag copy, so angles never accumulate across move events.
     */
    public void rotateSelected() {
        if (selectedShape == null) {
            return;
        }

        for (DrawableShape shape : shapes) {
            if (!shape.isOutlined()) {
                continue;
            }

            Point center = new Point();
            if (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTriangle) {
                Point a = selectedShape.getPoints().get(0);
                Point b = selectedShape.getPoints().get(1);
                Point c = selectedShape.getPoints().get(2);
                center = new Point((a.x + b.x + c.x) / 3, (a.y + b.y + c.y) / 3);
            } else {
                center = new Point(selectedShape.getStartPoint().x + (selectedShape.getEndPoint().x -
                        selectedShape.getStartPoint().x) / 2, selectedShape.getStartPoint().y +
                        (selectedShape.getEndPoint().y - selectedShape.getStartPoint().y) / 2);
            }
            double oldAngle = shape.getRotation();
            Point a = new Point(origMinX, origMinY);
            Point b = new Point(origMaxX, origMaxY);
            Point c = new Point(startX, startY);
            Point d = new Point(endX, endY);

            double angle = GeometryUtils.angleBetween(a, b, c, d);
            shape.setRotation(angle);
            ArrayList<Point> points = new ArrayList<>();

            for (Point ptTemp : selectedShape.getPoints()) {
                Point pt = GeometryUtils.rotatePoint(ptTemp, center, angle);
                // A rotation that would push any point off screen restores the previous angle and
                // leaves the points untouched.
                if (pt.x < 0 || pt.x > WhiteboardConstants.screenWidth || pt.y < 0 || pt.y > WhiteboardConstants.screenHeight) {
                    shape.setRotation(oldAngle);
                    return;
                } else {
                    points.add(new Point(pt.x, pt.y));
                }
            }

            shape.setPoints(points);

            Point begin;
            Point finish;
            // Lines take their new bounds from the two rotated endpoints; other shapes re-apply
            // their existing start and end.
            if (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeLine ||
                    shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeSingleArrow ||
                    shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeDoubleArrow) {
                begin = new Point(points.get(0).x, points.get(0).y);
                finish = new Point(points.get(1).x, points.get(1).y);
            } else {
                begin = shape.getStartPoint();
                finish = shape.getEndPoint();
            }

            shape.setBounds(begin, finish, false);
        }
    }

    /**
     * Stops at the first shape that is outlined or locked, clearing both marks on it. The listener
     * hears an empty selection only if that shape was outlined.
     */
    public void deselectAll() {
        boolean occurred = false;
        boolean outlined = false;

        for (DrawableShape shape : shapes) {
            outlined = shape.isOutlined();
            if (!outlined && !shape.isLocked()) {
                continue;
            }
            shape.setOutlined(false);
            shape.setLocked(false);
            occurred = true;
            break;
        }
        if (occurred) {
            redraw();
            if (outlined) {
                listener.uccOnShapeSelected("");  // call when deselect
            }
        }
    }

    /**
     * Moves the outlined shape by the delta since the last anchor and then advances the anchor:
     * anchor (100,100) and pointer (110,95) move it by (10,-5) and leave the anchor at (110,95).
     */
    public void dragSelected() {
        if (drawingShape.getShapeType() != WhiteboardConstants.ShapeType.ShapeSelector
                || dragMode != WhiteboardConstants.TransformMode.move) {
            return;
        }

        for (DrawableShape shape : shapes) {
            if (shape.isOutlined()) {
                shape.moveBy(new Point(endX - dragAnchor.x, endY - dragAnchor.y));

                dragAnchor.x = endX;
                dragAnchor.y = endY;
                break;
            }
        }
    }

    public void resetPointer() {
        startX = startY = endX = endY = -1;
        if (drawingShape != null) {
            drawingShape.reset();
        }
        cancelTextEdit();
    }

    public void cancelTextEdit() {
        if (textEditor != null) {
            selectorPending = false;
            closeTextEditor();
        }
    }

    /**
     * Commits a copy so drawingShape can be reset and reused; laser strokes are never stored.
     */
    public void commitDrawing() {
        if (drawingShape.getShapeType() != WhiteboardConstants.ShapeType.ShapeLaserPointer) {
            commitShape(drawingShape.copy(), true);
        }
    }

    /**
     * Sends a persistent delete before removing the shape locally; returns false when no shape has
     * that name.
     */
    public boolean removeShape(String componentId) {
        boolean occurred = false;
        for (DrawableShape shape : shapes) {
            if (shape.getHint().equals(componentId)) {
                sendDelete(shape, true);
                shapes.remove(shape);
                occurred = true;
                break;
            }
        }
        if (occurred) {
            redraw();
            return true;
        }
        return false;
    }

    /**
     * With the text tool and an open editor, non-empty text becomes a new shape and the editor
     * closes. With the selector and an open editor, the first outlined text area is taken out of
     * the list and re-added through commitText, which reverts it when committed is false.
     */
    public void finishEditing(boolean committed) {
        if (drawingShape.getShapeType() ==  WhiteboardConstants.ShapeType.ShapeTextArea) {
            if (textEditor != null) {
                String content = drawingShape.getContent();
                content = normalizeText(content);

                drawingShape.setContent(content);
                if (content.length() > 0) {
                    commitShape(drawingShape.copy(), true);
                }
                drawingShape.reset();
                closeTextEditor();
                selectorPending = false;
                redraw();
            }
        } else if (drawingShape.getShapeType() ==  WhiteboardConstants.ShapeType.ShapeSelector && textEditor != null) {
            boolean occurred = false;
            for (DrawableShape shape : shapes) {
                if (shape.getShapeType() ==  WhiteboardConstants.ShapeType.ShapeTextArea && shape.isOutlined()) {
                    if (shape.isOutlined()) {
                        if (shape.getShapeType() ==  WhiteboardConstants.ShapeType.ShapeTextArea) {
                            DrawableShape copy = shape.copy();
                            shapes.remove(shape);
                            commitText(copy, committed);
                            closeTextEditor();
                            occurred = true;
                            selectorPending = false;
                        }
                        break;
                    }
                }
            }
            if (occurred) {
                redraw();
            }
        }
    }

    /**
     * Passes the value to setFontStyle for future text and the first outlined text area, which
     * sendStyle then sends as the style byte.
     */
    public boolean setFontSize(int size, boolean committed) {
        drawingShape.setFontStyle(size);

        boolean occurred = false;
        for (DrawableShape shape : shapes) {
            if (!shape.isOutlined() || shape.getShapeType() != WhiteboardConstants.ShapeType.ShapeTextArea) {
                continue;
            }
            shape.setFontStyle(size);
            shape.setBounds(shape.getStartPoint(), shape.getEndPoint(), false);
            sendStyle(shape);
            occurred = true;
            break;
        }

        if (committed && occurred) {
            redraw();
        }

        return occurred;
    }

    public boolean hasSelection() {
        return (selectedShape == null || !selectedShape.isOutlined()) ? false : true;
    }

    /**
     * Exactly one shape that is a laser pointer counts as empty; any other non-empty list counts.
     */
    public boolean hasShapes() {
        if (shapes.size() == 1 && shapes.get(0).getShapeType() == WhiteboardConstants.ShapeType.ShapeLaserPointer) {
            return false;
        }
        return shapes.size() >= 1;
    }

    /**
     * While a gesture is active, the laser tool moves drawingShape to the end point and broadcasts
     * a drag, unless a remote pointer just ended, in which case the flag is only cleared. Other
     * tools stretch drawingShape from start to end. The view is invalidated only once attach has
     * created it.
     */
    public void redraw() {
        if (startX != -1 && startY != -1 && endX != -1 && endY != -1) {
            if ((drawingShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeLaserPointer) && !pendingLaserClear) {
                drawingShape.setBounds(new Point(endX, endY), new Point(endX, endY), false);
                sendLaser(2, drawingShape.getStartPoint()); // pointer drag
            } else {
                pendingLaserClear = false;
                drawingShape.setBounds(new Point(startX, startY), new Point(endX, endY), true);
            }
        }

        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * Only the selector reacts. On press, the current outline is cleared and the topmost shape
     * containing either gesture point is outlined and copied into selectedShape, with the drag
     * mode set to rotate or resize. On release, the start and end are put into min/max order for
     * resize and the transform is applied.
     */
    public void onTouchAction(int action) {
        if (drawingShape.getShapeType() != WhiteboardConstants.ShapeType.ShapeSelector) {
            return;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            // dragMode is forced to none just before the check below, so the hit test runs on
            // every selector press.
            dragMode = WhiteboardConstants.TransformMode.none;
            if (dragMode == WhiteboardConstants.TransformMode.none) {
                for (DrawableShape shape : shapes) {
                    if (!shape.isOutlined()) {
                        continue;
                    }
                    shape.setOutlined(false);
                    listener.uccOnShapeSelected(""); //call when deselect
                    break;
                }
                for (ListIterator<DrawableShape> iterator = shapes.listIterator(shapes.size()); iterator.hasPrevious(); ) {
                    DrawableShape shape = iterator.previous();
                    if (shape.containsPoint(new Point(startX, startY)) || shape.containsPoint(new Point(endX, endY))) {
                        dragMode = rotateMode ? WhiteboardConstants.TransformMode.rotate : WhiteboardConstants.TransformMode.resize;
                        shape.setOutlined(true);
                        if (selectedShape != null) {
                            selectedShape = null;
                        }
                        selectedShape = shape.copy();
                        listener.uccOnShapeSelected(shape.getHint());

                        break;
                    }
                }
            }

            //Dont swap for rotation
            origMinX = startX;
            origMinY = startY;
            origMaxX = endX;
            origMaxY = endY;
            if (dragMode != WhiteboardConstants.TransformMode.rotate) {
                if (startX > endX) {
                    origMinX = endX;
                    origMaxX = startX;
                }
                if (startY > endY) {
                    origMinY = endY;
                    origMaxY = startY;
                }
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // user released resize drag
            if (dragMode == WhiteboardConstants.TransformMode.resize) {
                if (startX > endX) {
                    int dummyX = startX;
                    startX = endX;
                    endX = dummyX;
                }
                if (startY > endY) {
                    int dummyY = startY;
                    startY = endY;
                    endY = dummyY;
                }
                rescaleShapes();
            } else if (dragMode == WhiteboardConstants.TransformMode.rotate) {
                rotateSelected();
            }

            redraw();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onLiveChange(String page) {
        if (drawingShape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTextArea) {
            drawingShape.setContent("");
            drawingShape.setContent(page);
        }
    }

    @Override
    public void onDelayedChange(String page) {
        if (shapes == null) {
            return;
        }
        for (DrawableShape shape : shapes) {
            if (shape.isOutlined()) {
                if (shape.getShapeType() == WhiteboardConstants.ShapeType.ShapeTextArea) {
                    shape.setContent("");
                    shape.setContent(page);
                    break;
                }
            }
        }
    }

    @Override
    public void onSubmit(String page) {
        finishEditing(true);
    }
}
