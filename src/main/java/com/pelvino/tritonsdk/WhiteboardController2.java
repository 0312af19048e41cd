/*
 * Turns raw touch events on a whiteboard view into drawing, selection, zoom and pan operations on
 * a WhiteboardController page that is created lazily. attachListener must run first: it inflates
 * the layout, wires both gesture detectors to the touch area and creates the forwarding callbacks.
 * setWhiteboardVisible(true) then creates or reuses the page and sizes its holder through resize.
 * Every touch passes through dispatchTouch, which maps screen points to canvas points using the
 * page's scaleX, movePoint and pressPoint and writes the start and end points back onto the page.
 * Pinch and double-tap change the scale, while computeBounds and clampPan keep pressPoint inside
 * the pan limits.
 */
package com.pelvino.tritonsdk;

import static com.pelvino.tritonsdk.WhiteboardConstants.screenHeight;
import static com.pelvino.tritonsdk.WhiteboardConstants.screenWidth;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelvino.nirvana.R;
import com.pelvino.tritonsdk.WhiteboardConstants.ShapeType;

/**
 * Hosts the whiteboard view and turns touch gestures into drawing, selection,
 * zoom and pan actions on the page.
 */
public final class WhiteboardController2 {
    private static final String TAG = "bu";

    /**
     * The session key is used to look up the call session when the page is created, and it is
     * passed to the listener in attachListener.
     */
    private String sessionKey = "";
    private String sessionName = "";
    private Activity activity;
    private LinearLayout rootLayout;
    private LinearLayout wbHolderLayout;
    private LinearLayout wbHolderArea;
    private LinearLayout editTextLayout;

    private LinearLayout touchArea;
    public WhiteboardController page = null;

    private OverlayView surface = null;
    /**
     * Stays null until resize runs; dispatchTouch and onScale read its width and height as the
     * visible holder size.
     */
    private LinearLayout.LayoutParams holderParams = null;

    /**
     * Canvas coordinates of the current touch, set to -1 by resetTouchState; checkBounds tests
     * them against the screen size.
     */
    private PointF downPoint = new PointF();
    private PointF movePoint = new PointF();
    /**
     * Holds a pointer id, not an index, and is -1 until the first ACTION_DOWN. It is turned back
     * into an index on each event because indices shift as fingers lift.
     */
    private int primaryPointerId;


    public ForwardingWBListener callbacks;
    private final boolean active = true;
    /**
     * True between ACTION_DOWN and ACTION_UP.
     */
    public boolean touching = false;
    /**
     * Pan limits for page.pressPoint, recomputed by computeBounds on each down in zoom-pan and
     * selector modes and enforced by clampPan.
     */
    private Point minOffset = new Point();
    private Point maxOffset = new Point();
    /**
     * setShapeMode always leaves these two flags opposite to each other; the touch listener
     * dispatches when either one is set.
     */
    private boolean shapeEnabled = true;
    private boolean scribbleDisabled = false;
    /**
     * Set when setZoomPanActive switched the tool to zoom-pan on its own, so that deactivating it
     * knows to switch back to the selector.
     */
    private boolean zoomPanTemporary = false;
    /**
     * Position in the double-tap cycle, 0 to 3. onScale sets it to 999, so the next cycleZoom goes
     * past 3 and resets to scale 1.
     */
    private int zoomStep = 0;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    /**
     * touchX and touchY are raw screen coordinates; lastFocusX and lastFocusY hold the previous
     * one-finger pan position in scaled units and are used to compute pan deltas.
     */
    private float touchX, touchY, downY,
            lastFocusX, lastFocusY;



    /**
     * Only stores the arguments; no views or page exist until attachListener and
     * setWhiteboardVisible have run.
     */
    public WhiteboardController2(Activity activity, String sessionKey, String sessionName) {
        this.activity = activity;
        this.sessionKey = sessionKey;
        this.sessionName = sessionName;
        this.primaryPointerId = -1;
    }

    /**
     * Needs inflateLayout to have run first, because touchArea is assigned there.
     */
    private void initGestures() {
        scaleDetector = new ScaleGestureDetector(activity, new ScaleListener());
        gestureDetector = new GestureDetector(activity, new GestureListener());

        touchArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isShapeEnabled(WhiteboardController2.this) || isScribbleDisabled(WhiteboardController2.this))
                    dispatchTouch(event);
                // Consuming every event keeps the rest of each gesture coming to this view, since
                // Android stops sending later events of a gesture whose ACTION_DOWN was not
                // consumed.
                return true;
            }
        });
    }

    /**
     * Inflates the whiteboard layout and looks up its views.
     */
    private void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.webrtcsdk_whiteboard_layout, null);
        rootLayout = (LinearLayout) view.findViewById(R.id.webrtcWblLlRoot);
        wbHolderLayout = (LinearLayout) view.findViewById(R.id.webrtcWblLlWbHolder);
        wbHolderArea = (LinearLayout) view.findViewById(R.id.webrtcWblLlWbHolderArea);
        touchArea = (LinearLayout) view.findViewById(R.id.webrtcWblLlWbHolderTouchArea);
        editTextLayout = (LinearLayout) view.findViewById(R.id.webrtcWblLlWbEditText);
        // Stays hidden until the page opens it for text editing through finishDrag or editTextAt.
        editTextLayout.setVisibility(View.GONE);

    }

    /**
     * Dispatches by action and tool. Most branches write page.startX/startY/endX/endY in canvas
     * coordinates and then redraw, either directly or through the shared redraw after the switch.
     */
    private boolean dispatchTouch(MotionEvent event) {
        // The gesture detector sees every event, even before a page exists, so double-tap timing
        // stays consistent; the scale detector is fed only once a page exists.
        gestureDetector.onTouchEvent(event);
        if (page == null) return true;
        scaleDetector.onTouchEvent(event);

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                resetTouchState();
                // lastIndex stores the pointer id of a second finger; -1 means there is none.
                page.lastIndex = -1;
                primaryPointerId = event.getPointerId(0);

        /* compute the touch position relative on the canvas */
                int pointerIndex = event.findPointerIndex(primaryPointerId);
                // Worked example: x 300, movePoint.x 100, scaleX 2 gives panX 100; with
                // pressPoint.x 50, startX is 100 + 50 + 100 = 250. Both axes divide by scaleX.
                float touchPanX = event.getX(pointerIndex);
                float panX = (touchPanX - page.movePoint.x) / page.scaleX;
                float touchPanY = event.getY(pointerIndex);
                float panY = (touchPanY - page.movePoint.y) / page.scaleX;
                page.startX = (int) (panX + page.pressPoint.x + page.movePoint.x);
                page.startY = (int) (panY + page.pressPoint.y + page.movePoint.y);
                downPoint.x = page.startX;
                downPoint.y = page.startY;

                // Stored in the same scaled units as panX and panY, so the pan deltas in
                // ACTION_MOVE subtract like from like.
                lastFocusX = panX;
                lastFocusY = panY;

                // The zoom-pan tool does no page pointer-down. pageNo 41 arms one-finger panning
                // for the following moves, and computeBounds prepares the limits that clampPan
                // uses.
                if (page.getDrawingShape().getShapeType() == WhiteboardConstants.ShapeType.ShapeZoomPan) {
                    page.pageNo = 41;
                    page.redraw();
                    computeBounds();
                    return true;
                }
                if (page.getDrawingShape().getShapeType() == WhiteboardConstants.ShapeType.ShapeSelector) {
                    // The selector passes the raw screen point. A result of 1 switches to
                    // temporary zoom-pan and arms panning, so this drag pans the view instead of
                    // moving a selection.
                    int action2 = page.onPointerDown(new Point((int) event.getX(), (int) event.getY()));
                    if (action2 == 1) {
                        setZoomPanActive(true);
                        page.pageNo = 41;
                    }

                    page.redraw();
                    computeBounds();
                    return true;
                }
                // Drawing tools ignore touches that begin outside the canvas, unless the page is
                // dirty.
                if (!checkBounds("Down", true, false)) {
                    return true;
                }
                page.onPointerDown(new Point((int) event.getX(), (int) event.getY()));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (page.getShapeType() == WhiteboardConstants.ShapeType.ShapeZoomPan) {
                    // Two fingers are down and a scale is running: the start and end points track
                    // the primary and secondary pointers. The y terms subtract movePoint.y,
                    // matching the other two-finger branches.
                    if (scaleDetector.isInProgress() && page.lastIndex != -1) {
                        pointerIndex = event.findPointerIndex(primaryPointerId);
                        panX = event.getX(pointerIndex);
                        float x = (panX - page.movePoint.x) / page.scaleX;
                        panY = event.getY(pointerIndex);
                        float y = (panY - page.movePoint.y) / page.scaleX;
                        page.startX = (int) (x + page.pressPoint.x + page.movePoint.x);
                        page.startY = (int) (y + page.pressPoint.y + page.movePoint.y);
                        pointerIndex = event.findPointerIndex(page.lastIndex);
                        panX = event.getX(pointerIndex);
                        x = (panX - page.movePoint.x) / page.scaleX;
                        panY = event.getY(pointerIndex);
                        y = (panY - page.movePoint.y) / page.scaleX;
                        page.endX = (int) (x + page.pressPoint.x + page.movePoint.x);
                        page.endY = (int) (y + page.pressPoint.y + page.movePoint.y);
                        // Keeps pressPoint within the limits computed on ACTION_DOWN before the
                        // redraw.
                        clampPan();
                        page.redraw();
                    } else if (page.pageNo == 41) {
                        touchX = event.getX();
                        touchY = event.getY();
                        panX = (event.getX() - page.movePoint.x) / page.scaleX;
                        panY = (event.getY() - page.movePoint.y) / page.scaleX;
                        float dx = panX - lastFocusX,
                                dy = panY - lastFocusY;
                        // Subtracting makes the content follow the finger. Moving right 40 px at
                        // scale 2 gives dx 20, so pressPoint.x falls by 20 before clampPan.
                        page.pressPoint.x -= dx;
                        page.pressPoint.y -= dy;
                        clampPan();
                        lastFocusX = panX;
                        lastFocusY = panY;
                        page.endX = (int) (panX + page.pressPoint.x + page.movePoint.x);
                        page.endY = (int) (panY + page.pressPoint.y + page.movePoint.y);
                        page.redraw();
                    }
                    return true;
                }
                if (page.getShapeType() == WhiteboardConstants.ShapeType.ShapeSelector) {
                    // While two fingers pinch, start and end follow the primary and secondary
                    // fingers and are passed to page.onTouchAction(1).
                    if (scaleDetector.isInProgress() && page.lastIndex != -1) {
                        pointerIndex = event.findPointerIndex(primaryPointerId);
                        panX = event.getX(pointerIndex);
                        float x = (panX - page.movePoint.x) / page.scaleX;
                        panY = event.getY(pointerIndex);
                        float y = (panY - page.movePoint.y) / page.scaleX;
                        page.startX = (int) (x + page.pressPoint.x + page.movePoint.x);
                        page.startY = (int) (y + page.pressPoint.y + page.movePoint.y);
                        pointerIndex = event.findPointerIndex(page.lastIndex);
                        panX = event.getX(pointerIndex);
                        x = (panX - page.movePoint.x) / page.scaleX;
                        panY = event.getY(pointerIndex);
                        y = (panY - page.movePoint.y) / page.scaleX;
                        page.endX = (int) (x + page.pressPoint.x + page.movePoint.x);
                        page.endY = (int) (y + page.pressPoint.y + page.movePoint.y);
                        page.onTouchAction(1);
                    } else {
                        // A one-finger drag updates the end point in canvas coordinates, and
                        // dragSelected moves the selection toward it.
                        touchX = event.getX();
                        touchY = event.getY();
                        movePoint.x = (touchX - page.movePoint.x) / page.scaleX;
                        movePoint.y = (touchY - page.movePoint.y) / page.scaleX;
                        movePoint.x = (int) (movePoint.x + page.pressPoint.x + page.movePoint.x);
                        movePoint.y = (int) (movePoint.y + page.pressPoint.y + page.movePoint.y);
                        page.endX = (int) movePoint.x;
                        page.endY = (int) movePoint.y;
                        page.dragSelected();
                    }
                    page.redraw();
                    return true;
                }
                // Drawing tools skip moves during a pinch and skip strokes whose down point failed
                // the bounds check.
                if (scaleDetector.isInProgress() || !checkBounds("Move", true, false)) {
                    return true;
                }
                touchX = event.getX();
                touchY = event.getY();
                // Precondition: resize has set holderParams. Capping y at the holder height keeps
                // strokes from going below the visible area.
                if (touchY > holderParams.height) {
                    touchY = holderParams.height;
                }
                movePoint.x = (touchX - page.movePoint.x) / page.scaleX;
                movePoint.y = (touchY - page.movePoint.y) / page.scaleX;
                movePoint.x = (int) (movePoint.x + page.pressPoint.x + page.movePoint.x);
                movePoint.y = (int) (movePoint.y + page.pressPoint.y + page.movePoint.y);
                // A move that falls outside the screen bounds keeps the previous end point and
                // skips the redraw.
                if (!checkBounds("Move", false, true)) {
                    return true;
                }
                page.endX = (int) movePoint.x;
                page.endY = (int) movePoint.y;
                // Breaks to the shared redraw after the switch.
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                page.lastIndex = -1;
                downY = event.getY();
                // Zoom-pan ends with a last redraw if panning was armed. setZoomPanActive(false)
                // then returns to the selector only if zoom-pan was temporary.
                if (page.getDrawingShape().getShapeType() == WhiteboardConstants.ShapeType.ShapeZoomPan) {
                    if (page.pageNo == 41) {
                        page.redraw();
                        page.pageNo = -1;
                    }
                    setZoomPanActive(false);
                    return true;
                }
                // Drawing tools finish through finishDrag and return without the shared redraw;
                // both outcomes return true.
                if (page.getDrawingShape().getShapeType() != WhiteboardConstants.ShapeType.ShapeSelector) {
                    if (holderParams != null && downY > holderParams.height) downY = holderParams.height;
                    if (page.finishDrag(editTextLayout, new Point((int) event.getX(), (int) event.getY()), false)) {
                        return true;
                    }
                    return true;
                }
                // The selector finishes its drag and re-clamps the pan, then breaks to the shared
                // redraw.
                page.finishDrag(editTextLayout, new Point((int) event.getX(), (int) event.getY()), false);
                clampPan();

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerIndex = event.findPointerIndex(primaryPointerId);
                // Index of the finger that just went down, taken from the action bits: action
                // 0x0105 gives index 1.
                int secondIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                // Kept as an id so later moves can still find this finger after indices shift.
                page.lastIndex = event.getPointerId(secondIndex);
                // On a locked page a second finger only sets pageNo 40 and redraws.
                if (page.locked) {
                    page.pageNo = 40;
                    page.redraw();
                    return true;
                }
                // Only the selector reacts to a second finger beyond recording its id.
                if (page.getShapeType() != WhiteboardConstants.ShapeType.ShapeSelector) {
                    return true;
                }

                // Start comes from the primary finger and end from the new finger, both mapped
                // into canvas coordinates.
                panX = event.getX(pointerIndex);
                float x = (panX - page.movePoint.x) / page.scaleX;
                panY = event.getY(pointerIndex);
                float y = (panY - page.movePoint.y) / page.scaleX;

                touchPanX = event.getX(secondIndex);
                float touchY = event.getY(secondIndex);
                float x2 = (touchPanX - page.movePoint.x) / page.scaleX;
                float y2 = (touchY - page.movePoint.y) / page.scaleX;

                page.startX = (int) (x + page.pressPoint.x + page.movePoint.x);
                page.startY = (int) (y + page.pressPoint.y + page.movePoint.y);
                page.endX = (int) (x2 + page.pressPoint.x + page.movePoint.x);
                page.endY = (int) (y2 + page.pressPoint.y + page.movePoint.y);

                /* set Start and End Points */
                page.onTouchAction(MotionEvent.ACTION_DOWN);
                // Clearing pageNo disarms one-finger panning, so later moves use the two-finger
                // branch.
                page.pageNo = -1;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (page.getDrawingShape().getShapeType() == WhiteboardConstants.ShapeType.ShapeZoomPan) {
                    if (page.pageNo == 41) {
                        page.redraw();
                    }
                    // pageIndex receives the pageNo from before the reset to -1.
                    page.pageIndex = page.pageNo;
                    page.pageNo = -1;
                }
                if (page.getDrawingShape().getShapeType() == WhiteboardConstants.ShapeType.ShapeSelector) {
                    page.pageIndex = page.pageNo;
                    page.pageNo = -1;
                }
                pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pointerIdUp = event.getPointerId(pointerIndex);
                // If the primary finger lifts, the other of the first two pointers becomes
                // primary: index 0 picks the id at 1, any other picks the id at 0. Clearing
                // lastIndex stops the two-finger move branches.
                if (pointerIdUp == primaryPointerId) {
                    primaryPointerId = event.getPointerId(pointerIndex == 0 ? 1 : 0);
                    page.lastIndex = -1;
                } else if (pointerIdUp == page.lastIndex) {
                    page.lastIndex = -1;
                }
                return true;
            default:
                return true;
        }
        // Shared redraw for every branch that breaks out of the switch.
        page.redraw();
        return true;
    }

    /**
     * Sets -1 as the marker for "no point yet" on both the page's start and end and on the local
     * points.
     */
    private void resetTouchState() {
        if (page != null) {
            page.startX = page.startY = page.endX = page.endY = -1;
        }

        if (downPoint != null) {
            movePoint.x = movePoint.y = downPoint.x = downPoint.y = -1;
        }
    }

    /**
     * Returns whether the down point and/or the move point lie on the canvas;
     * always true while the page's dirty flag is set.
     */
    private boolean checkBounds(String mes, boolean chkDown, boolean chkUp) {
        // While the page is dirty, every bounds check passes.
        if (!page.dirty) {
            // The limits include their ends: points from 0 to screenWidth and from 0 to
            // screenHeight pass.
            if (chkDown && (downPoint.x < 0.0f || downPoint.y < 0.0f || downPoint.x > screenWidth || downPoint.y > screenHeight))
                return false;
            if (chkUp && (movePoint.x < 0.0f || movePoint.y < 0.0f || movePoint.x > screenWidth || movePoint.y > screenHeight))
                return false;
        }
        return true;
    }

    /**
     * The static accessors below forward to private members of the controller passed to them.
     */
    public static boolean isShapeEnabled(WhiteboardController2 page) {
        return page.shapeEnabled;
    }

    public static boolean isScribbleDisabled(WhiteboardController2 page) {
        return page.scribbleDisabled;
    }

    public static boolean dispatchTouch(WhiteboardController2 page, MotionEvent event) {
        return page.dispatchTouch(event);
    }

    public static void clampPanFor(WhiteboardController2 page) {
        page.clampPan();
    }

    public static void cycleZoomFor(WhiteboardController2 page) {
        page.cycleZoom();
    }

    /**
     * Returns the value just assigned.
     */
    public static int setZoomStep(WhiteboardController2 page, int zoomStep) {
        return page.zoomStep = zoomStep;
    }

    public static LinearLayout.LayoutParams getHolderParams(WhiteboardController2 page) {
        return page.holderParams;
    }

    public static LinearLayout getEditTextLayout(WhiteboardController2 page) {
        return page.editTextLayout;
    }

    /**
     * Computes the minimum and maximum pan offsets for the current scale.
     */
    private void computeBounds() {
        if (page.scaleX == 1) {
            minOffset.x = minOffset.y = 0;
            maxOffset.x = (int) (screenWidth - page.offsetX);
            maxOffset.y = (int) (screenHeight - page.offsetY);
        } else {
            minOffset.x = (int) (page.pressPoint.x - page.canvasBounds.left);
            minOffset.y = (int) (page.pressPoint.y - page.canvasBounds.top);
            maxOffset.x = (int) (minOffset.x + screenWidth - (page.offsetX / page.scaleX));
            maxOffset.y = (int) (minOffset.y + screenHeight - (page.offsetY / page.scaleX));
        }
    }

    /**
     * The minimum is applied before the maximum, so when the minimum exceeds the maximum, the
     * maximum wins.
     */
    private void clampPan() {
        if (page.pressPoint.x < minOffset.x) page.pressPoint.x = minOffset.x;
        if (page.pressPoint.y < minOffset.y) page.pressPoint.y = minOffset.y;

        if (page.pressPoint.x > maxOffset.x) page.pressPoint.x = maxOffset.x;
        if (page.pressPoint.y > maxOffset.y) page.pressPoint.y = maxOffset.y;
    }

    /**
     * Each call steps the scale through 1.5, 2 and 3, then back to 1 with both offsets cleared.
     * Zooming is anchored at the start point of the last touch.
     */
    private void cycleZoom() {
        zoomStep++;
        if (zoomStep > 3) {
            zoomStep = 0;
            page.scaleX = 1;
            page.movePoint.x = page.movePoint.y = 0;
            page.pressPoint.x = page.pressPoint.y = 0;
        } else {
            switch (zoomStep) {
                case 3:
                    page.scaleX = 3;
                    break;
                case 2:
                    page.scaleX = 2;
                    break;
                case 1:
                    page.scaleX = 1.5f;
                    break;
            }
            page.movePoint.x = page.startX;
            page.movePoint.y = page.startY;
            page.scaleY = page.scaleX;
            page.movePoint.x -= page.pressPoint.x;
            page.movePoint.y -= page.pressPoint.y;
        }
        clampPan();
        page.redraw();
    }

    /**
     * Uses the same anchoring as cycleZoom. Resetting zoomStep to 0 makes the next double tap go
     * to 1.5.
     */
    public void setZoom(float level) {
        page.scaleY = page.scaleX = level;
        page.movePoint.x = page.startX;
        page.movePoint.y = page.startY;
        page.scaleY = page.scaleX;
        page.movePoint.x -= page.pressPoint.x;
        page.movePoint.y -= page.pressPoint.y;
        clampPan();
        page.redraw();
        zoomStep = 0;

    }

    /**
     * Writes static fields in WhiteboardConstants, so it changes the screen size for every user of
     * them and the caps used by resize.
     */
    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Must be called before the other public methods. A null listener is still wrapped, but then
     * uccSetSession is not called.
     */
    public void attachListener(WebRTCWBListener listener) {
        inflateLayout();
        initGestures();
        callbacks = new ForwardingWBListener(listener);
        if (listener != null) {
            listener.uccSetSession(sessionKey, this);
        }
    }

    /**
     * Needs attachListener first, because it uses the inflated views and the callbacks.
     */
    public void setWhiteboardVisible(boolean val) {
        if (val) {
            wbHolderLayout.setVisibility(View.VISIBLE);
            showWhiteboard();
            callbacks.uccSetWBLayout(rootLayout);
        } else {
            wbHolderLayout.setVisibility(View.GONE);
            callbacks.uccSetWBLayout(null);
        }
    }

    /**
     * The page is created once and reused on later shows. The tool, colour and line width are
     * reset to scribble, black and 8 on every show.
     */
    private void showWhiteboard() {
        wbHolderArea.removeAllViews();
        // A View can have only one parent, so the surface is detached from any earlier parent
        // before it is added again.
        if (surface != null && surface.getParent() != null) {
            ((ViewGroup) surface.getParent()).removeView(surface);
        }
        wbHolderArea.setVisibility(View.VISIBLE);

        if (page == null) {
            CallSession session = SessionManager.findSession(sessionKey);
            // The session id stays null when no session matches the key.
            String sId = null;
            if (session != null) {
                sId = session.getSessionId();
            }
            page = WhiteboardController.obtain(activity, sessionKey, "", sessionName, sId);
            page.initPaints();
            page.attach(activity);
            page.setActive(true);
        }
        surface = page.getView();
        wbHolderArea.addView(surface, screenWidth, screenHeight);
        surface.setBackgroundColor(Color.WHITE);

        ShapeType defaultShape = ShapeType.ShapeScribble;

        page.setTool(defaultShape);
        page.setLineColor(Color.BLACK);
        page.setLineWidth(8);
        // Sizes the holder before setting the listener.
        applyScreenSize();
        page.setListener(callbacks);
    }

    /**
     * Needs the page that showWhiteboard creates. In shape mode the tool comes from
     * page.shapeTypeFor("shape"); otherwise the given shape is used.
     */
    public void setShapeMode(boolean shapeMode, ShapeType scribbleShape) {
        shapeEnabled = shapeMode;
        scribbleDisabled = !shapeEnabled;
        if (shapeMode) {
            ShapeType shapeTyp = page.shapeTypeFor("shape");
            page.setTool(shapeTyp);
        } else {
            page.setTool(scribbleShape);
        }
    }

    private void applyScreenSize() {
        int[] screenSize = DeviceUtils.getScreenSize();
        resize(screenSize[0], screenSize[1]);
    }

    /**
     * Caps the size at the screen constants: 1200x2000 on a 1080x1920 screen becomes 1080x1920.
     * offsetX and offsetY record the visible size that computeBounds uses.
     */
    public void resize(int width, int height) {
        if (width > screenWidth) width = screenWidth;
        if (height > screenHeight) height = screenHeight;

        holderParams = (LinearLayout.LayoutParams) wbHolderArea.getLayoutParams();
        holderParams.width = width;
        holderParams.height = height;
        wbHolderArea.setLayoutParams(holderParams);

        page.offsetX = width;
        page.offsetY = height;
    }

    /**
     * Turning it on marks zoom-pan as temporary only when another tool is current. Turning it off
     * does something only when it was temporary, and then it selects the selector tool instead of
     * the earlier one.
     */
    public void setZoomPanActive(boolean active) {
        if (active) {
            if (page.getDrawingShape().getShapeType() != ShapeType.ShapeZoomPan) {
                zoomPanTemporary = true;
                setShapeMode(false, ShapeType.ShapeZoomPan);
            }

        } else if (zoomPanTemporary) {
            zoomPanTemporary = false;
            setShapeMode(false, ShapeType.ShapeSelector);
        }
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        public boolean scaling = false;

        private ScaleListener() {}

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Pinch is honoured in zoom-pan mode, or outside shape mode when nothing is selected,
            // in which case it switches to temporary zoom-pan.
            scaling = (page.getDrawingShape().getShapeType() == ShapeType.ShapeZoomPan);
            if (!isShapeEnabled(WhiteboardController2.this) && !scaling) {
                if (page.hasSelection()) {
                    return false;
                }
                scaling = true;
                setZoomPanActive(true);
            }
            if (!scaling) return false;
            page.scaleX *= detector.getScaleFactor();
            // Before resize has run, the scale is changed but no limits or focus are applied.
            if (holderParams == null) return false;
            // A holder wider than the scaled screen reverts the scale but still goes on to update
            // the focus.
            if (holderParams.width > (screenWidth * page.scaleX))
                page.scaleX = page.scaleY;
            else if (holderParams.height > (screenHeight * page.scaleX)) {
                page.scaleX = page.scaleY;
                // Returning false tells ScaleGestureDetector the event was not handled, so it
                // keeps accumulating the scale factor from the last handled event.
                return false;
            } else if (page.scaleX < 0.25f) {
                page.scaleX = 0.25f;
                page.scaleY = 0.25f;
                return false;
            } else if (page.scaleX > 4.0f) {
                page.scaleX = 4.0f;
                page.scaleY = 4.0f;
                return false;
            }
            zoomStep = 999;

            // The zoom anchors at the pinch focus. Above scale 1 it is shifted by pressPoint;
            // below 1 it is pinned to 0; at exactly 1 the raw focus is kept.
            page.movePoint.x = detector.getFocusX();
            page.movePoint.y = detector.getFocusY();

            page.scaleY = page.scaleX;
            if (page.scaleX != 1)
                if (page.scaleX < 1) {
                    page.movePoint.y = page.movePoint.x = 0;
                } else {
                    page.movePoint.x -= page.pressPoint.x;
                    page.movePoint.y -= page.pressPoint.y;
                }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // In selector mode, a pinch finishes any drag at the current anchor and re-clamps the
            // pan.
            if (page.getDrawingShape().getShapeType() == ShapeType.ShapeSelector) {

                page.finishDrag(editTextLayout, new Point((int) page.movePoint.x, (int) page.movePoint.y), false);

                clampPan();
                page.redraw();
            }
            super.onScaleEnd(detector);
            // Ends temporary zoom-pan started by onScale or by a selector pointer-down.
            setZoomPanActive(false);
        }
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private GestureListener() {}

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // In zoom-pan mode a double tap cycles the zoom. In selector mode it first tries to
            // edit text at the tapped canvas point and cycles the zoom only if editTextAt returns
            // false; other tools leave the tap unhandled.
            if(page != null && page.active) {
                if(page.getShapeType() == ShapeType.ShapeZoomPan) {
                    cycleZoom();
                } else if (page.getShapeType() == ShapeType.ShapeSelector) {
                    float touchX = event.getX();
                    float x = (touchX - page.movePoint.x) / page.scaleX;
                    float touchY = event.getY();
                    float y = (touchY - page.movePoint.y) / page.scaleX;
                    Point p = new Point();
                    p.x = (int) (x + page.pressPoint.x + page.movePoint.x);
                    p.y = (int) (y + page.pressPoint.y + page.movePoint.y);
                    if(!page.editTextAt(editTextLayout, p, new Point((int) event.getX(), (int) event.getY()))) {
                        cycleZoom();
                    }
                } else {
                    return false;
                }
                return true;
            }
            return false;
        }
    }
}
