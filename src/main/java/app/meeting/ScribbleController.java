package app.meeting;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import app.chat.media.AnimUtils;
import app.chat.media.DensityUtils;
import app.chat.media.MeetingUtils;
import app.chat.media.UiHandler;
import app.draw.ScribbleView;
import app.draw.Shape;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

import java.util.HashMap;

/**
 * Drives the scribble panel: pen colour buttons, draw and sticker modes, canvas resize, replay and
 * sending the drawing as an image. The listener, when set, must be an
 * AppController.ScribbleHandler, because every call through it casts to that type.
 */
public class ScribbleController implements View.OnClickListener, View.OnLongClickListener, UiHandler.ViewClickListener, AnimUtils.AnimationEndListener {

    public ImageView sendButton;
    public ImageView backgroundButton;
    public ImageView galleryButton;
    public ImageView playButton;
    public ImageView stickerButton;
    public ImageView hideButton;
    public ImageView resizeButton;
    public ImageView eraserButton;
    public ImageView overlay;
    public ScribbleView drawingView;
    public RelativeLayout toolbarContainer;
    public RelativeLayout canvasContainer;
    public SeekBar strokeSeekBar;
    public boolean resizing = false;
    public int selectedColor = Color.WHITE;
    public int strokeWidth = 5;
    public View rootView;
    public ScribbleCallback listener;
    /**
     * Shared across all instances and keyed by message id. Entries are added in setEditMode and
     * are never removed here.
     */
    public static HashMap<Integer, ScribbleView> scribbleViews = new HashMap<>();
    /**
     * The colour at each index belongs to the button id at the same index in penColorIds, so both
     * arrays must keep the same length and order.
     */
    public final int[] penColorValues = new int[]{Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
    public final int[] penColorIds = new int[]{R.id.spIvPenColor1, R.id.spIvPenColor2, R.id.spIvPenColor3, R.id.spIvPenColor4, R.id.spIvPenColor5};
    public ImageView[] penColorViews = new ImageView[penColorIds.length];

    /**
     * Animation end callback. It acts only on the "end" event and then handles the view as an
     * ordinary click.
     */
    @Override
    public void onAnimationEvent(String event, View view) {
        if (event.equals("end")) {
            onClick(view);
        }
    }

    public interface ScribbleCallback {
    }

    /**
     * Pen colour buttons are matched first. Any other id falls through to the switch, and ids not
     * listed there do nothing.
     */
    @Override
    public void handleClick(View view) {
        int id = view.getId();
        boolean matchFound = false;
        for (int i = 0; i < penColorIds.length; i++) {
            if (id == penColorIds[i]) {
                matchFound = true;
                selectedColor = penColorValues[i];
            }
        }
        if (matchFound) {
            applyPenSettings();
        } else {
            switch (id) {
                case R.id.spIvDrawMode:
                    // Toggles between drawing and sticker selection.
                    setStickerMode(!drawingView.selectionMode);
                    break;
                case R.id.spIvEraser:
                    drawingView.clear(true);
                    break;
                case R.id.spIvHide:
                    // Closing the panel needs the AppController behind the handler, so without a
                    // listener the button does nothing.
                    if (listener != null) {
                        AppController appController = ((AppController.ScribbleHandler) listener).appController;
                        if (appController.scribbleOpen) {
                            appController.scribbleOpen = false;
                        }
                        appController.hideScribble(true);
                    }
                    break;
                case R.id.spIvGallery:
                    if (listener == null) {
                        // Sticker mode is entered with or without a listener. Only the gallery
                        // request depends on one.
                        setStickerMode(true);
                    } else {
                        ((AppController.ScribbleHandler) listener).onScribbleAction("gallery");
                        setStickerMode(true);
                    }
                    break;
                case R.id.spIvBgGallery:
                    if (listener != null) {
                        ((AppController.ScribbleHandler) listener).onScribbleAction("bggallery");
                    }
                    break;
                case R.id.spIvPlay:
                    ScribbleView scribbleView = drawingView;
                    // Only plain strokes can be replayed; shape kinds 5 to 7 block it
                    boolean playable = false;
                    // An empty canvas is never playable. Setting ready is what arms the replay,
                    // and it also requires that something was scribbled.
                    if (scribbleView.shapesManager.shapes.size() != 0) {
                        playable = true;
                        for (Shape shape : scribbleView.shapesManager.shapes) {
                            int ordinal = shape.shapeType.ordinal();
                            if (ordinal == 5 || ordinal == 6 || ordinal == 7) {
                                playable = false;
                                break;
                            }
                        }
                    }
                    if (playable && scribbleView.scribbled) {
                        scribbleView.ready = true;
                        break;
                    }
                    break;
                case R.id.spIvSend:
                    // Nothing is captured from an empty canvas. The screenshot is taken even when
                    // there is no listener to receive the file name.
                    if (drawingView.getSize() != 0) {
                        String filename = MeetingUtils.captureScreenshot(drawingView, "scribble.jpg");
                        if (listener != null) {
                            ((AppController.ScribbleHandler) listener).onScribbleSaved(true, filename);
                            break;
                        }
                    }
                    break;
                case R.id.spIvResize:
                    boolean resize = !resizing;
                    applyResize(resize);
                    break;
                case R.id.spIvSticker:
                    if (listener == null) {
                        setStickerMode(true);
                    } else {
                        ((AppController.ScribbleHandler) listener).onScribbleAction("sticker");
                        setStickerMode(true);
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        handleClick(view);
    }

    /**
     * A TRANSPARENT colour turns on erase mode, but none of the pen buttons supplies it. Leaving
     * sticker mode also notifies the listener with "stickerclose".
     */
    public final void applyPenSettings() {
        drawingView.setStrokeColor(selectedColor);
        drawingView.setStrokeWidth(strokeWidth);
        drawingView.setEraseMode(selectedColor == Color.TRANSPARENT);
        setStickerMode(false);
    }

    /**
     * A long press on a pen colour sets the canvas background instead of the stroke colour. It
     * returns true only for pen colour ids, so other views keep their default long-press handling.
     */
    @Override
    public boolean onLongClick(View view) {
        int id = view.getId();
        for (int i = 0; i < penColorIds.length; i++) {
            if (id == penColorIds[i]) {
                int selectedColor = penColorValues[i];
                drawingView.setBackground(selectedColor);
                return true;
            }
        }
        return false;
    }

    /**
     * Enlarging fills the screen height minus a toolbar margin chosen by the density class. If no
     * class flag is set, height stays 0. Shrinking uses a fixed dp height plus 50. For example, a
     * small screen gets dp(250).
     */
    public final void applyResize(boolean isEnlarging) {
        DensityUtils.ScribbleScreenInfo info = DensityUtils.getScreenInfo();
        int height = 0;
        this.resizing = isEnlarging;
        if (isEnlarging) {
            if (DensityUtils.isLarge) {
                height = info.height - DensityUtils.dpToPx(115);
            } else if (DensityUtils.isMedium) {
                height = info.height - DensityUtils.dpToPx(110);
            } else if (DensityUtils.isSmall) {
                height = info.height - DensityUtils.dpToPx(105);
            }
        } else {
            int h = (DensityUtils.isSmall ? 200 : DensityUtils.isLarge ? 300 : 350) + 50;
            height = DensityUtils.dpToPx(h);
        }
        RelativeLayout.LayoutParams toolbarLp = (RelativeLayout.LayoutParams) toolbarContainer.getLayoutParams();
        // Only the toolbar's LayoutParams object is changed here; setLayoutParams and invalidate
        // are called on the drawing view alone.
        toolbarLp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        toolbarLp.height = height;
        // Screen width minus three 50dp columns.
        int w = info.width - DensityUtils.dpToPx(50) * 3;
        RelativeLayout.LayoutParams drawingLp = (RelativeLayout.LayoutParams) drawingView.getLayoutParams();
        drawingLp.width = w;
        drawingLp.height = height;
        drawingView.setLayoutParams(drawingLp);
        drawingView.invalidate();
    }

    /**
     * Turning fullscreen off wipes the drawing and shrinks the canvas back first, then hides the
     * root view and returns orientation to the user's choice.
     */
    public void setFullscreenMode(boolean enable) {
        if (!enable) {
            drawingView.clear(true);
            if (resizing) {
                applyResize(false);
            }
        }
        MainActivity.instance.setRequestedOrientation(!enable ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        rootView.setVisibility(!enable ? View.GONE : View.VISIBLE);
    }

    /**
     * Editing a message, rather than a normal edit, stores this canvas under the message id and
     * switches on selection mode.
     */
    public void setEditMode(boolean normalEdit, int msgId) {
        if (!normalEdit) {
            scribbleViews.put(msgId, drawingView);
        }
        MainActivity.instance.setRequestedOrientation(!normalEdit ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        drawingView.setSelectionMode(!normalEdit);
    }

    public final void setStickerMode(boolean enable) {
        drawingView.setSelectionMode(enable);
        // A nearly clear overlay in sticker mode and a darker one while drawing.
        int color = Color.parseColor(enable ? "#11444444" : "#aa444444");
        overlay.setBackgroundColor(color);
        if (!enable && listener != null) {
            ((AppController.ScribbleHandler) listener).onScribbleAction("stickerclose");
        }
    }

}
