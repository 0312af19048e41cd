/*
 * Hosts a shared whiteboard: a WebView page draws shapes, and this fragment relays them to and
 * from the remote party through Moca.instance(), keeping per-session state in static ChatStyle
 * records. Local drawings reach Java as page navigations caught by WhiteboardWebViewClient, are
 * sent with sendWbMessage and are stored on the session. Incoming messages enter through
 * handleIncomingMessage and go back into the page through dispatchEvent and evaluateJs. Tool
 * settings live in static fields mirrored into each ChatStyle, so restoreSessionState can re-send
 * them after a page load or a session change. The static methods reach views only through
 * instance, which onAttach sets.
 */
package app.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.meeting.BaseFragment;
import app.meeting.CallBannerController;
import app.meeting.ChatManager;
import app.meeting.CallNotifier;
import app.colorpicker.ColorPickerDialog;
import app.colorpicker.ColorSwatchView;
import app.colorpicker.ColorTheme;
import app.meeting.MeetingModels.Attachment;
import app.meeting.MeetingModels.ChatStyle;
import app.meeting.MeetingModels.ContactUser;
import app.meeting.MeetingModels.MediaType;
import app.meeting.MeetingModels.MeetingState;
import app.meeting.MeetingModels.Screen;
import app.meeting.MeetingModels.WhiteboardAction;
import app.chat.media.AlertUtil;
import app.chat.media.DensityUtils;
import app.chat.media.MediaFiles;
import app.chat.media.MeetingUtils;
import app.chat.media.SslCancelListener;
import app.chat.media.SslProceedListener;
import app.chat.media.ToastUtils;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.nirvana.whiteboard.WhiteboardWebView;
import com.pelvino.tritonsdk.MOCA_IM;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import com.pelvino.tritonsdk.WebRTCWBListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements both click listeners itself, so one onClick switch serves the toolbar buttons and
 * also the three entries of the import/export dialog.
 */
public class WhiteboardFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {
    /***************************************************************************************
     *                                  CONSTANTS                                          *
     ***************************************************************************************/
    public static final String TAG = WhiteboardFragment.class.getSimpleName();

    /**
     * Font family names sent unchanged to the page by the FONT_NAME action; fontIndex indexes this
     * array and preselects the name spinner.
     */
    public static final String[] FONT_NAMES = { "Arial", "Times New Roman", "Verdana", "Courier" };

    /**
     * Sizes are kept as strings so the spinner can show them; the font dialog's OK handler parses
     * the chosen entry with Integer.parseInt, so every entry must stay numeric.
     */
    public static final String[] FONT_SIZES =
            { "12", "14", "16", "18", "20", "22", "24", "26", "28", "30", "32", "34", "36", "38", "40", "42", "44", "46", "48" };

    /**
     * Style names sent unchanged by FONT_STYLE; fontStyleIndex indexes this array, and its
     * position is also read back as the style number.
     */
    public static final String[] FONT_STYLES = { "Regular", "Bold", "Italic", "Bold Italic" };

    /**
     * Display labels only: the page receives the selected index plus one, not this text, so
     * picking the first entry sends "1".
     */
    public static final String[] LINE_WIDTHS = { "1px", "2px", "3px", "4px", "5px", "7px", "8px", "9px", "10px" };

    /**
     * SHAPE_LABELS, SHAPE_KEYS and SHAPE_ICONS are parallel arrays of ten entries each, and
     * shapeIndex selects the same slot in all three, so a new shape needs an entry at the same
     * position in every array.
     */
    public static final String[] SHAPE_LABELS =
            { "Scribble", "Highlighter", "Line", "Arrow Line", "Double Arrow Line", "Oval", "Rectangle", "Triangle", "TextArea", "Laser Pointer" };

    /**
     * Keys sent to the page by the SHAPES action and kept in shapeKey; uccOnShapeDrawn stores the
     * current key with each shape the SDK reports.
     */
    public static final String[] SHAPE_KEYS = { "scribble", "highlighter", "line", "sarrow", "darrow", "oval", "rectangle", "triangle", "text", "laserpointer" };

    /**
     * Icon shown on shapesButton for the selected shapeIndex, and listed next to each label in the
     * shape dialog.
     */
    public static final int SHAPE_ICONS[] =
            { R.drawable.wb_scribble, R.drawable.wb_highligther, R.drawable.wb_line, R.drawable.wb_sarrow, R.drawable.wb_darrow, R.drawable.wb_oval, R.drawable.wb_rectangle,
                    R.drawable.wb_triangle, R.drawable.wb_text, R.drawable.wb_laser_pointer };

    /***************************************************************************************
     *                                  VARIABLES                                          *
     ***************************************************************************************/

    public static List<ChatStyle> sessions = new ArrayList<>();

    /**
     * Id of the session the page currently shows; the static methods compare incoming ids against
     * it, ignoring case, to decide whether the page or the on-screen controls should change.
     */
    public static String currentSessionId = "";
    
    public static String currentSessionName = "";

    /**
     * Ids of sessions already announced; handleIncomingMessage adds an id before raising its
     * alert, so a listed session is not announced again, and buildSessionNames leaves listed
     * sessions out of the switcher.
     */
    public static List<String> activeSessionIds = new ArrayList<>();

    /**
     * Set in onAttach; static helpers reach views and the WebView only through it, and evaluateJs
     * drops page calls while it is null.
     */
    public static WhiteboardFragment instance = null;

    /**
     * Filled by the delayed task in onStart after layout; both stay zero until that task runs.
     */
    public int rootHeight = 0;
    public int rootWidth = 0;

    /**
     * 1 means drawing is on and 0 off; drawText shows the opposite word because it labels what a
     * tap on it will do.
     */
    public static int drawMode = 1;// on

    /**
     * Read and then flipped by toggleWbVisibility, so after each call it holds the state the next
     * call will show on the hide button.
     */
    public static boolean wbExpanded = true;

    public static boolean zoomed = false;

    /**
     * Set by GROUP_DISABLED on "disconnected" and cleared on "connected"; while set,
     * onPrepareOptionsMenu keeps the draw-mode item disabled.
     */
    public static boolean remoteDisconnected = false;

    /**
     * The tool fields below are one static set of working values for the visible session;
     * dispatchEvent copies them into that session's ChatStyle and restoreSessionState copies them
     * back, which keeps several sessions apart with a single set of fields.
     */
    public static int fillColor;

    public static int lineColor;

    public static boolean scrollable = false;
    /**
     * Indexes into LINE_WIDTHS, SHAPE_KEYS, FONT_NAMES, FONT_SIZES and FONT_STYLES; each must stay
     * within its array because restoreSessionState indexes the arrays directly.
     */
    public static int lineWidthIndex = 0;
    public static int shapeIndex = 0;
    public static int fontIndex = 0;
    public static int fontSizeIndex = 0;
    public static int fontStyleIndex = 0;
    public static int fontColor = Color.BLACK;

    /**
     * Each pending flag is set once a color is picked; the next tap on the matching button resets
     * the color to black instead of opening the picker, and clears the flag again.
     */
    public boolean fillPending = false;
    public boolean linePending = false;
    public boolean fontPending = false;

    /**
     * wbContainer receives the layout the SDK hands over in uccSetWBLayout; wbHolder wraps it and
     * is hidden in onCreateView while the WebView is shown.
     */
    public LinearLayout wbHolder;
    public LinearLayout wbContainer;

    public static ContactUser currentContactUser = null;

    public RelativeLayout rootLayout;
    public WhiteboardWebView webView;
    public WebSettings webSettings;

    public ImageView shapesButton;
    public TextView lineWidthText;

    /**
     * endIndicator shows end, disable and delete notices over the board; loadingIndicator is shown
     * only while the canvas page loads.
     */
    public TextView endIndicator;
    public TextView loadingIndicator;
    public ImageView fillColorButton;

    public ImageView lineColorButton;
    public ImageView fontColorButton;
    public ImageView fontPickerButton;

    public ImageView zoomButton;
    public ImageView deleteButton;
    public ImageView scrollButton;

    public TextView hideButton;
    public TextView drawText;
    /**
     * Names offered by the session switcher, rebuilt by buildSessionNames on each menu preparation
     * and dialog; null until the first call.
     */
    public List<String> wbNames = null;
    /**
     * The single open color picker or dialog; showColorPicker and showOptionsDialog dismiss the
     * previous one before creating another, and onPause closes both.
     */
    public ColorPickerDialog colorPicker = null;
    public AlertDialog dialog = null;
    public ChatStyle currentSession = null;

    public String shapeKey = SHAPE_KEYS[0];

    /**
     * Captures drawMode from the first restoreSessionState call only; later calls leave it
     * unchanged.
     */
    public int savedDrawMode = -1;

    /**
     * Folder for snapshots, PDFs and shape files; listTextFiles reads it when the import list is
     * built.
     */
    public final File wbDir = new File(MediaFiles.getWhiteboardPath());

    /**
     * Callback handed to the SDK by loadSession; every callback acts on the session whose id is
     * currentSessionId at that moment.
     */
    public WebRTCWBListener wbListener;

    /***************************************************************************************
     *                                   METHODS                                           *
     ***************************************************************************************/

    public WhiteboardFragment() {
        // Built in the constructor, so loadSession can register it whenever it runs; its layout
        // callback uses wbContainer, which only onCreateView sets.
        wbListener = new WebRTCWBListener() {
            @Override
            public void uccSetWBLayout(LinearLayout wbLayout) {

                // Emptied first so the container holds at most the one layout passed in; a null
                // layout just leaves it empty.
                wbContainer.removeAllViews();

                if (wbLayout != null) {
                    // A view that already has a parent cannot be added to another group, so it is
                    // detached from its old parent before addView.
                    if (wbLayout.getParent() != null) {
                        ((ViewGroup) wbLayout.getParent()).removeView(wbLayout);
                    }

                    wbContainer.addView(wbLayout);

                    // Re-applies the current session's tool settings to the page once the SDK
                    // layout is in place.
                    if (currentSession != null) {
                        restoreSessionState(currentSession);
                    }

                }
            }

            @Override
            public void uccOnShapeDrawn(String imID) {
                // Shapes reported by the SDK are filed under currentSessionId; if that id matches
                // no session, the report is dropped.
                final ChatStyle session = findSession(currentSessionId);
                final String key = shapeKey;

                if (session != null) {
                    final Attachment attachment = new Attachment();

                    attachment.imId = imID;
                    // Stores the shape key, not the drawing data, as the message of this entry.
                    attachment.message = key;
                    session.shapes.add(attachment);
                }

            }

            @Override
            public void uccOnShapeDeleted(String imID) {
                final ChatStyle session = findSession(currentSessionId);

                if (session != null) {
                    // Removes only the first entry whose imId matches, ignoring case, and stops;
                    // an unknown id changes nothing.
                    for (int i = 0; i < session.shapes.size(); i++) {
                        if (session.shapes.get(i).imId.equalsIgnoreCase(imID)) {
                            session.shapes.remove(i);
                            break;
                        }
                    }

                }
            }

            @Override
            public void uccOnAllShapesDeleted() {
                final ChatStyle session = findSession(currentSessionId);

                // Nothing happens when the session is unknown or already has no shapes.
                if (session != null && session.shapes.size() > 0) {
                    session.shapes.clear();
                }

            }

            // Selections are reported by the SDK but ignored here.
            @Override
            public void uccOnShapeSelected(String imID) {

            }
        };

        // Tags the fragment for BaseFragment as the whiteboard screen.
        screenType = Screen.Whiteboard;
    }

    /**
     * The SDK writes the new session id into the StringBuffer; the id is returned only when the
     * status is MOCA_STATUS_OK, otherwise null. Group sessions start by groupId, one-to-one
     * sessions by accountId.
     */
    public static String startWbSession(String accountId, String groupId, boolean isGroupSession) {
        StringBuffer sessionId = new StringBuffer();

        MOCA_STATUS_CODE status;

        if (isGroupSession) {
            status = Moca.instance().startGroupWb(groupId, sessionId);
        } else {
            status = Moca.instance().startWb(accountId, sessionId);
        }

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) return sessionId.toString();
        return null;
    }

    /**
     * Reads one serialized object, the shape list written by the save-to-text action, from
     * fileName; any failure, such as a missing file or an unreadable class, is swallowed and gives
     * null.
     */
    public static Object readShapeFile(String fileName) {
        Object shapes = null;

        File file = new File(fileName);

        try {
            FileInputStream fileIn = new FileInputStream(file);
            ObjectInputStream in = new ObjectInputStream(fileIn);
            shapes = in.readObject();
            in.close();
        } catch (Exception e) {
        }

        return shapes;
    }

    /**
     * Linear search by id, ignoring case; returns the first match, or null for an empty or null id
     * or when no session matches.
     */
    public static ChatStyle findSession(String sessionId) {
        if (!TextUtils.isEmpty(sessionId)) {
            for (int i = 0; i < sessions.size(); i++) {
                ChatStyle session = sessions.get(i);

                if (session.sessionId.equalsIgnoreCase(sessionId)) return session;
            }
        }

        return null;
    }

    /**
     * Group lookups use the id converted by ChatManager.toGroupId and one-to-one lookups the
     * mobile number; when nothing is found, getOrCreateGroup is called with the raw groupId or the
     * mobile number instead.
     */
    public static ContactUser resolveChannel(String groupId, String mobileNo) {
        boolean groupScreen = !TextUtils.isEmpty(groupId);
        final String entityId = groupScreen ? ChatManager.toGroupId(groupId) : mobileNo;

        ContactUser channel = ChatManager.getInstance().findGroup(entityId);

        if (channel == null) {
            channel = groupScreen ? ChatManager.getInstance().getOrCreateGroup(null, null, groupId) : ChatManager.getInstance().getOrCreateGroup(mobileNo, null, null);
        }

        return channel;
    }

    /**
     * True only while a fragment is attached and BaseFragment's isSelected reports it as selected.
     */
    public static boolean isWbActive() {
        if (instance == null) return false;

        return instance.isSelected();
    }

    /**
     * Handles every whiteboard message from the remote side. Two fixed marker strings are consumed
     * first: one marks the session as left by the participant, the other marks its shapes deleted.
     * Any other text is shape data, appended to a known session or used to create a new session
     * and call. The shape is then drawn if its session is on screen, or the session is announced
     * once if it is not.
     */
    public static void handleIncomingMessage(String sessionId, MOCA_IM msg) {
        boolean consumed = false;
        boolean notify = false;
        ContactUser channel = null;

        // Compared by exact match. With a call still registered, the page is updated through
        // END_RECEIVED only when the fragment exists; without a call the flags are still stored so
        // a later restore can show them.
        if (msg.message.equals("RW5k")) {
            consumed = true;
            MeetingState call = ChatManager.getInstance().findCall(sessionId, sessionId);
            final ChatStyle style = findSession(sessionId);

            if (call != null) {
                if (instance != null && style != null) {
                    style.mobileNo = msg.mobileno;
                    style.participantLeft = true;
                    dispatchEvent(WhiteboardAction.END_RECEIVED, style.sessionId, null);
                }
            } else if (style != null) {
                style.mobileNo = msg.mobileno;
                style.participantLeft = true;
            }
        }
        if (consumed) return;

        // Remote clear: shapesDeleted makes restoreSessionState clear the page later, and the page
        // is cleared right away only when this session is the one on screen.
        if (msg.message.equals("RGVsZXRl")) {
            consumed = true;
            ChatStyle style = findSession(sessionId);

            if (style != null) {
                style.shapesDeleted = true;
            }

            if (instance != null && currentSessionId.equalsIgnoreCase(sessionId)) {
                dispatchEvent(WhiteboardAction.DELETE_SHAPES, sessionId, null);
            }
        }
        if (consumed) return;

        // From here on the message is ordinary shape data.
        ChatStyle style = findSession(sessionId);

        if (style != null) {
            // A shape arriving after the participant left means the session is live again: the
            // flag is reset, the stored shapes and the page canvas are cleared, and END_RECEIVED
            // re-enables the controls.
            if (style.participantLeft) {
                style.participantLeft = false;
                clearSession(style.sessionId, true);
                evaluateJs(" DeleteallShapes( '" + escapeJs(style.sessionId) + "' )");
                dispatchEvent(WhiteboardAction.END_RECEIVED, style.sessionId, null);
            }

            String imId = msg.imId;
            String message = msg.message;
            List<Attachment> shapes = style.shapes;

            // addShape appends in place and returns the same list, so reassigning it keeps the
            // reference unchanged.
            shapes = addShape(imId, message, shapes);

            style.shapes = shapes;
            style.mobileNo = msg.mobileno;

            if (MainActivity.instance != null) {
                MainActivity.instance.hideInfoBar();
            }

        } else {
            // notify stays false for known sessions, so only the message that creates a session
            // can raise a call alert below.
            notify = true;
            channel = resolveChannel(msg.gid, msg.mobileno);

            // First message of an unknown session: register the session and its call
            if (channel != null) {
                // The new session takes its group flag and name from the resolved channel and
                // starts with this first shape already stored.
                style = new ChatStyle();
                List<Attachment> shapes = style.shapes;
                style.isGroup = channel.isGroup;
                style.groupId = msg.gid;
                style.mobileNo = msg.mobileno;
                style.sessionId = sessionId;
                style.sessionName = channel.name;
                shapes = addShape(msg.imId, msg.message, shapes);
                style.shapes = shapes;
                // Marks the session as not yet opened; loadSession and
                // receiveShapeInCurrentSession clear it.
                style.notifyPending = true;

                sessions.add(style);

                // Registers a WB call whose meeting id and topic are the session id; other methods
                // here look calls up with findCall(sessionId, sessionId) and leave the screen when
                // none is found. The call banner is refreshed afterwards.
                MeetingState call = ChatManager.getInstance().createCall(style.sessionName, channel.id, true);
                call.meetingId = call.topic = style.sessionId;
                call.displayName = style.sessionName;
                call.isGroup = style.isGroup;
                call.groupId = style.groupId;
                call.mediaType = MediaType.WB;

                ChatManager.getInstance().addCall(call);
                CallBannerController.instance.updateBanner(true);
            }
        }

        // Fresh session or continue session
        if (style != null) {
            // Draws directly only when the fragment is selected and this is the session on screen;
            // otherwise the session is announced, but only while notifyPending is set and its id
            // is not yet in activeSessionIds.
            if (!isWbActive() || !currentSessionId.equalsIgnoreCase(style.sessionId)) {
                if (style.notifyPending && !activeSessionIds.contains(style.sessionId)) {
                    activeSessionIds.add(style.sessionId);

                    // Only a newly created session shows the call alert; group sessions pass the
                    // channel's group id, one-to-one sessions the channel id.
                    if (notify) {
                        MainActivity.instance.resumeLanding();

                        if (style.isGroup) {
                            MainActivity.instance.showCallAlert(style.sessionId, "groupwbim", null, channel.groupId, true);
                        } else {
                            MainActivity.instance.showCallAlert(style.sessionId, "wbim", channel.id, null, true);
                        }
                    }
                }

            } else {
                // The session is on screen, so the fragment forwards the newly stored shape to the
                // page.
                instance.receiveShapeInCurrentSession(style, msg.imId);
            }
        }

    }

    /**
     * Central path from Java to the page: each action first copies the matching static tool value
     * into the session's ChatStyle when the session is known, then calls a page function through
     * evaluateJs. Session ids pass through escapeJs; values are inserted as given except for
     * START_SESSION and RECEIVED_MSG. Several actions also change views through instance.
     */
    public static void dispatchEvent(WhiteboardAction event, String sessionId, String value) {
        final ChatStyle style = findSession(sessionId);

        switch (event) {
            case DRAW_MODE:
                if (style != null) {
                    style.drawMode = drawMode;
                }
                // value is "on" or "off" at every call site in this class.
                evaluateJs("WBDrawMode( '" + escapeJs(sessionId) + "', '" + value + "' )");
                break;

            // Sends the shape and then re-sends the session's stored line color, both only when
            // the session is known.
            case SHAPES:
                if (style != null) {
                    style.shapeIndex = shapeIndex;

                    final String style_lineColor = instance.toHexColor(style.lineColor);
                    final String set_lineColor = "ChangeLineColor( " + "'" + escapeJs(sessionId) + "', " + "'" + style_lineColor + "' )";

                    evaluateJs("ShapeToDraw( '" + value + "', '" + escapeJs(sessionId) + "' )");
                    evaluateJs(set_lineColor);
                }

                break;

            // END_SESSION, CHANGE_SESSION and START_SESSION are the three page calls switchSession
            // issues, in that order.
            case END_SESSION:
                evaluateJs("EndWBSession( '" + escapeJs(sessionId) + "' )");
                break;

            case CHANGE_SESSION:
                evaluateJs("ChangeSession( '" + escapeJs(sessionId) + "' )");
                break;

            case START_SESSION:
                // value carries the local user's display name at both call sites.
                evaluateJs("StartWBSession( '" + escapeJs(sessionId) + "', '" + escapeJs(value) + "' )");
                break;

            case RECEIVED_MSG:
                // value is a stored shape message, escaped so it stays inside the quoted argument.
                evaluateJs("ReceivedWBMsg( '" + escapeJs(sessionId) + "', '" + escapeJs(value) + "' )");
                break;

            // Marks the session as deleted; controls are disabled and the notice is shown only
            // when it is on screen, and restoreSessionState repeats this later from the flag.
            case GROUP_DELETED:
                if (style == null) return;

                style.groupDeleted = true;

                if (currentSessionId.equalsIgnoreCase(sessionId)) {
                    instance.setControlsEnabled(false);
                    instance.endIndicator.setVisibility(View.VISIBLE);
                    instance.endIndicator.setText("'" + style.sessionName + "' group deleted");
                }
                break;

            // Group sessions: a set participantLeft produces a toast naming the participant and is
            // cleared without touching the controls; otherwise controls are enabled and the notice
            // hidden. One-to-one sessions on screen: controls follow participantLeft. Example:
            // one-to-one with participantLeft true disables the controls and shows the end notice.
            case END_RECEIVED:
                if (style != null) {
                    if (style.isGroup) {
                        if (style.participantLeft) {
                            if (!TextUtils.isEmpty(style.mobileNo)) {
                                String participant = MeetingUtils.getDisplayName(style.mobileNo);
                                ToastUtils.showToast(String.format("%s has left from %s WB Conference", participant, style.sessionName));
                            }

                            style.participantLeft = false;
                            return;
                        }

                        instance.setControlsEnabled(true);
                        instance.endIndicator.setVisibility(View.GONE);
                        return;
                    }

                    if (currentSessionId.equalsIgnoreCase(sessionId)) {
                        instance.setControlsEnabled(!style.participantLeft);
                        instance.endIndicator.setVisibility(style.participantLeft ? View.VISIBLE : View.GONE);
                        instance.endIndicator.setText("Remote party has ended the WB Session");
                    }
                }

                break;

            // Two value families share this action: "connected"/"disconnected" for the network,
            // then "enabled"/"disabled" for group sessions. Any other value, such as the "true"
            // sent by restoreSessionState, changes no flag but still refreshes controls and notice
            // from the stored groupDisabled when that group session is on screen.
            case GROUP_DISABLED:
                if (value.equalsIgnoreCase("connected")) {
                    instance.setControlsEnabled(true);
                    remoteDisconnected = false;

                    if (instance != null) {
                        instance.webView.reload();
                    }

                } else if (value.equalsIgnoreCase("disconnected")) {
                    instance.setControlsEnabled(false);
                    remoteDisconnected = true;
                    ToastUtils.showToast("WB session is inactive due to network connection");
                }

                if (style != null && style.isGroup) {
                    if (value.equalsIgnoreCase("enabled")) {
                        style.groupDisabled = false;
                    } else if (value.equalsIgnoreCase("disabled")) {
                        style.groupDisabled = true;
                    }

                    if (currentSessionId.equalsIgnoreCase(sessionId)) {
                        instance.setControlsEnabled(!style.groupDisabled);
                        instance.endIndicator.setVisibility(style.groupDisabled ? View.VISIBLE : View.GONE);
                        instance.endIndicator.setText("'" + style.sessionName + "' group disabled");
                    }
                }

                break;

            // Turning scrolling on forces the page out of draw mode without touching
            // style.drawMode, so turning it off restores the draw mode the session had; a drawMode
            // already 0 skips the page call.
            case SCROLLABLE:
                if (style != null) {
                    style.scrollable = scrollable;

                    instance.scrollButton.setColorFilter(scrollable ? Color.LTGRAY : Color.BLACK);
                    instance.webView.setScrollable(style.scrollable);

                    if (scrollable) {
                        if (drawMode != 0) {
                            drawMode = 0;

                            String json = "WBDrawMode( '" + escapeJs(style.sessionId) + "', 'off" + "' )";
                            evaluateJs(json);
                        }
                    } else {
                        drawMode = style.drawMode;
                        dispatchEvent(WhiteboardAction.DRAW_MODE, style.sessionId, drawMode == 0 ? "off" : "on");
                    }
                }
                // Refreshes the menu so the draw-mode item matches the mode just set.
                MainActivity.instance.invalidateOptionsMenu();
                break;

            case FILL_COLOR:
                if (style != null) {
                    style.fillColor = fillColor;
                }
                evaluateJs("ChangeFillColor( '" + escapeJs(sessionId) + "', '" + value + "' )");
                break;

            case LINE_WIDTH:
                if (style != null) {
                    style.lineWidthIndex = lineWidthIndex;
                }
                evaluateJs("ChangeLineWidth( '" + escapeJs(sessionId) + "', '" + value + "' )");
                break;

            // Unlike the neighbouring actions, the line color reaches the page only when the
            // session is known.
            case LINE_COLOR:
                if (style != null) {
                    style.lineColor = lineColor;
                    evaluateJs("ChangeLineColor( '" + escapeJs(sessionId) + "', '" + value + "' )");
                }
                break;

            case FONT_COLOR:
                if (style != null) {
                    style.fontColor = fontColor;
                }
                evaluateJs("ChangeFontColor( '" + escapeJs(sessionId) + "', '" + value + "' )");
                break;

            case FONT_NAME:
                if (style != null) {
                    style.fontIndex = fontIndex;
                }
                evaluateJs("ChangeFontName( '" + escapeJs(sessionId) + "', '" + value + "' )");
                break;

            case FONT_SIZE:
                if (style != null) {
                    style.fontSizeIndex = fontSizeIndex;
                }
                evaluateJs("ChangeFontSize( '" + escapeJs(sessionId) + "', '" + value + "' )");
                break;

            case FONT_STYLE:
                if (style != null) {
                    style.fontStyleIndex = fontStyleIndex;
                }
                evaluateJs("ChangeFontStyle( '" + escapeJs(sessionId) + "', '" + value + "' )");
                break;

            // Clears shapesDeleted before clearing, so restoreSessionState does not clear the page
            // again for the same remote delete.
            case DELETE_SHAPES:
                if (style != null) style.shapesDeleted = false;

                clearSession(sessionId, true);
                evaluateJs(" DeleteallShapes( '" + escapeJs(sessionId) + "' )");
                break;

            // wbExpanded takes the zoom state and is then flipped by toggleWbVisibility; without a
            // fragment only the navigation is updated.
            case ZOOM_IN_OUT:
                if (style != null) {
                    style.zoomed = zoomed;
                    wbExpanded = zoomed;

                    if (instance != null) {
                        instance.toggleWbVisibility();
                    } else {
                        MainActivity.instance.updateNavigation(zoomed);
                    }
                }
                break;

            // fillFlag holds the text "true" or "false" and decides in restoreSessionState whether
            // the fill color is re-sent.
            case CHANGE_FILL_COLOR:
                if (style != null) {
                    style.fillFlag = value;
                }
                evaluateJs("ChangeFill( '" + escapeJs(sessionId) + "', '" + value + "' )");
                break;

        }

    }

    /**
     * Runs page calls only when the fragment exists, is selected and has its WebView; otherwise
     * the call is dropped, and the page catches up later through restoreSessionState and
     * replayShapes.
     */
    public static void evaluateJs(String json) {
        if (instance == null || !instance.isSelected() || instance.webView == null) return;

        // Posted 10 ms later through the view, so the JsEvaluator runs on the UI thread whichever
        // thread called in.
        instance.webView.postDelayed(new JsEvaluator(json), 10);
    }

    private static String escapeJs(String value) {
        if (value == null) return "null";

        StringBuilder sb = new StringBuilder(value.length() + 16);

        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);

            if (c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>' || c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Acts on the first session with the id, ignoring case: shapesOnly empties its shape list,
     * otherwise the whole session is removed from sessions. An empty id or an empty session list
     * does nothing.
     */
    public static void clearSession(String sessionId, boolean shapesOnly) {
        if (sessions.size() == 0 || TextUtils.isEmpty(sessionId)) return;

        for (int i = 0; i < sessions.size(); i++) {
            ChatStyle session = sessions.get(i);

            if (session.sessionId.equalsIgnoreCase(sessionId)) {
                if (shapesOnly) {
                    session.shapes.clear();
                } else {
                    sessions.remove(i);
                }

                return;
            }
        }
    }

    /**
     * Appends a new entry to the given list, which must not be null, and returns that same list.
     */
    public static List<Attachment> addShape(String imId, String message, List<Attachment> shapes) {
        Attachment attachment = new Attachment();
        attachment.imId = imId;
        attachment.message = message;
        shapes.add(attachment);

        return shapes;
    }

    /**
     * Order matters: the page ends the old session before currentSessionId changes, then switches
     * to and starts the new id, and only then are settings and shapes re-sent. Any exception stops
     * the switch silently, possibly part way through.
     */
    public static void switchSession(String sessionId) {
        try {
            final ChatStyle session = findSession(sessionId);

            if (session == null) return;

            dispatchEvent(WhiteboardAction.END_SESSION, currentSessionId, null);
            currentContactUser = resolveChannel(session.groupId, session.mobileNo);

            currentSessionId = sessionId;
            currentSessionName = currentContactUser.name;
            instance.currentSession = session;

            dispatchEvent(WhiteboardAction.CHANGE_SESSION, currentSessionId, null);
            dispatchEvent(WhiteboardAction.START_SESSION, currentSessionId, MainActivity.loginUser.displayName);
            MainActivity.instance.setActionBarTexts("left", "Whiteboard", currentContactUser.name, null);
            instance.restoreSessionState(session);
            instance.replayShapes(session.shapes);

        } catch (Exception e) {

        }
    }

    /**
     * Opens a session either from a contact, which starts a new SDK session, or from an existing
     * ChatStyle. It leaves the screen when no call is registered, creates and registers a
     * ChatStyle if none was found, clears notifyPending, adds a WB call when getCallerIds lacks
     * the session id, and finally hands wbListener to the SDK.
     */
    public void loadSession(final Object session) {
        if (session instanceof ContactUser) {
            currentContactUser = (ContactUser) session;
            currentContactUser.formatTimestamp();

            currentSessionName = currentContactUser.name;
            // startWbSession returns null on failure; findSession then gives null and a new
            // ChatStyle carrying that id is created below.
            currentSessionId = startWbSession(currentContactUser.id, currentContactUser.groupId, currentContactUser.isGroup);
            currentSession = findSession(currentSessionId);

        } else if (session instanceof ChatStyle) {
            currentSession = (ChatStyle) session;
            currentSessionId = currentSession.sessionId;

            currentContactUser = new ContactUser(currentSessionId, true);
            currentSessionName = currentSession.sessionName;
        }

        // Without a registered call for the contact's group id the fragment backs out before any
        // session state is stored.
        if (ChatManager.getInstance().findCall(currentContactUser.groupId, currentContactUser.groupId) == null) {
            MainActivity.instance.onBackPressed();
            return;
        }

        if (currentSession == null && currentContactUser != null) {
            currentSession = new ChatStyle();
            currentSession.groupId = currentContactUser.groupId;
            currentSession.isGroup = currentContactUser.isGroup;
            currentSession.mobileNo = currentContactUser.id;
            currentSession.sessionId = currentSessionId;
            currentSession.sessionName = currentSessionName;

            sessions.add(currentSession);
        }

        // Opening the session counts as having seen it, so no later alert is raised for it.
        if (currentSession != null && currentSession.notifyPending) {
            currentSession.notifyPending = false;
        }

        ArrayList<String> callerIds = ChatManager.getInstance().getCallerIds();
        boolean exists = false;

        // Linear scan of caller ids by exact, case-sensitive match, unlike the case-insensitive
        // session lookups elsewhere.
        for (String id : callerIds) {
            if (id.equals(currentSession.sessionId)) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            MeetingState call = ChatManager.getInstance().createCall(currentSession.sessionName, currentSession.mobileNo, true);
            call.meetingId = call.topic = currentSession.sessionId;
            call.displayName = currentSession.sessionName;
            call.isGroup = currentSession.isGroup;
            call.groupId = currentSession.groupId;
            call.mediaType = MediaType.WB;

            ChatManager.getInstance().addCall(call);
        }

        // Registered last, so SDK callbacks find currentSessionId and currentSession already set.
        Moca.instance().uccSetWBInterface(currentSessionId, wbListener);
    }

    @Override
    public void onAttach(Activity activity) {
        // Publishes this fragment to the static helpers before the superclass runs its attach
        // steps.
        instance = this;

        super.onAttach(activity);
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whiteboard is held in landscape; onStart and onConfigurationChanged request it
        // again.
        MainActivity.instance.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        final View view = inflater.inflate(R.layout.whiteboard_fragment, container, false);

        // Resets all three colors to black on each view creation; restoreSessionState later
        // overwrites them from the session.
        fillColor = lineColor = fontColor = Color.BLACK;

        rootLayout = (RelativeLayout) view.findViewById(R.id.wbfRlWBRoot);
        shapesButton = (ImageView) view.findViewById(R.id.wbfIvShapes);
        lineWidthText = (TextView) view.findViewById(R.id.wbfTvPixel);

        endIndicator = (TextView) view.findViewById(R.id.wbfTvEndIndicator);
        loadingIndicator = (TextView) view.findViewById(R.id.wbfTvIndicator);

        lineColorButton = (ImageView) view.findViewById(R.id.wbfIvLineColor);
        fontColorButton = (ImageView) view.findViewById(R.id.wbfIvFontColor);
        fontPickerButton = (ImageView) view.findViewById(R.id.wbfIvFontPicker);
        fillColorButton = (ImageView) view.findViewById(R.id.wbfIvFillColor);
        zoomButton = (ImageView) view.findViewById(R.id.wbfIvZoomInOut);
        scrollButton = (ImageView) view.findViewById(R.id.wbfIvScroll);
        deleteButton = (ImageView) view.findViewById(R.id.wbfIvDeleteShapes);
        hideButton = (TextView) view.findViewById(R.id.wbfTvAB);
        drawText = (TextView) view.findViewById(R.id.wbfTvDraw);

        webView = (WhiteboardWebView) view.findViewById(R.id.wbfWvLoadWB);
        webSettings = webView.getSettings();
        // The page is a JavaScript app that uses DOM storage; page zoom stays off, and the zoom
        // button instead changes the layout through ZOOM_IN_OUT.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(false);

        // Applies the current wbExpanded to the label and navigation, then flips it.
        toggleWbVisibility();
        drawText.setText(drawMode == 1 ? "Off" : "On");

        webView.setBackgroundColor(Color.WHITE);
        lineColorButton.setColorFilter(Color.WHITE);

        shapesButton.setOnClickListener(this);
        lineWidthText.setOnClickListener(this);
        fillColorButton.setOnClickListener(this);
        fontPickerButton.setOnClickListener(this);
        fontColorButton.setOnClickListener(this);
        lineColorButton.setOnClickListener(this);
        zoomButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        deleteButton.setOnLongClickListener(this);
        scrollButton.setOnClickListener(this);
        drawText.setOnClickListener(this);
        hideButton.setOnClickListener(this);

        // Shows the static tool state left from the last session until restoreSessionState runs
        // for this one.
        shapesButton.setImageResource(SHAPE_ICONS[shapeIndex]);
        lineWidthText.setText(LINE_WIDTHS[lineWidthIndex]);
        fillColorButton.setColorFilter(fillColor);
        fontColorButton.setColorFilter(fontColor);
        lineColorButton.setColorFilter(lineColor);

        wbHolder = (LinearLayout) view.findViewById(R.id.ewrtcLlWbHolder);
        wbContainer = (LinearLayout) view.findViewById(R.id.ewrtcLlWbHolderArea);

        webView.setVisibility(View.VISIBLE);
        wbHolder.setVisibility(View.GONE);

        // The client handles shape messages from the page and load failures; the chrome client
        // leaves console messages to default handling.
        webView.setWebViewClient(new WhiteboardWebViewClient());
        webView.setWebChromeClient(new WhiteboardChromeClient());

        return view;
    }

    /**
     * Label and navigation use the value before the flip: with wbExpanded true the button reads
     * "Hide", navigation gets true and the field becomes false.
     */
    public final void toggleWbVisibility() {
        hideButton.setText(wbExpanded ? "Hide" : "Show");
        MainActivity.instance.updateNavigation(wbExpanded);
        wbExpanded = !wbExpanded;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Reinvite only resets local state: it clears participantLeft, the stored shapes and
            // the canvas, then re-evaluates the end notice, and it needs the whiteboard feature
            // subscription.
            case R.id.action_wb_reinvite:
                if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Whiteboard)) {
                    final ChatStyle style = findSession(currentSessionId);

                    if (style != null) {
                        style.participantLeft = false;
                        clearSession(style.sessionId, true);
                        evaluateJs(" DeleteallShapes( '" + escapeJs(style.sessionId) + "' )");
                        dispatchEvent(WhiteboardAction.END_RECEIVED, style.sessionId, null);
                    }
                }

                break;

            // Saves a PNG named WB_ plus the current time in milliseconds; a failed write sets
            // file to null, so showSavedNotification posts nothing. Notification id 1 makes each
            // snapshot notice replace the previous one.
            case R.id.action_wb_snapshot:
                File file = null;
                Bitmap bitmap = captureBitmap();

                if (bitmap != null) {
                    String fileName = "WB_" + System.currentTimeMillis() + ".png";
                    file = new File(MediaFiles.getWhiteboardPath() + fileName);

                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();

                    } catch (IOException e) {
                        file = null;
                    }

                    showSavedNotification(file, bitmap, 1);
                }

                break;

            case R.id.action_breakout:
                MainActivity.instance.openBreakout(true, currentSessionId);
                break;

            case R.id.action_breakout_sessions:
                MainActivity.instance.openBreakout(false, currentSessionId);
                break;

            case R.id.action_wb_end:
                CallNotifier.endWhiteboard(currentSessionId);
                break;

            case R.id.action_add_party:
                final MeetingState meeting = ChatManager.getInstance().findCall(currentSessionId, currentSessionId);
                MainActivity.instance.openParticipant(meeting);
                break;

            case R.id.action_wb_expand:
                // Setting false before the toggle makes the label "Show", passes false to
                // navigation and leaves wbExpanded true.
                wbExpanded = false;
                toggleWbVisibility();
                break;

            case R.id.action_wb_count:
                // The type number picks the dialog content in showOptionsDialog: 3 is the session
                // switcher and 5 the import/export entries.
                showOptionsDialog(true, 3, "WB Active List");
                break;

            case R.id.action_wb_import_export:
                showOptionsDialog(true, 5, "Import/Export");
                break;

            case R.id.action_wb_draw_mode:
                // Toggles without the block check, then titles the item from the new mode: mode 0
                // offers "Draw On".
                toggleDrawMode(false);
                item.setTitle(drawMode == 0 ? "Draw On" : "Draw Off");
                break;

            case R.id.action_sessions:
                final MeetingState call = ChatManager.getInstance().findCall(currentSessionId, currentSessionId);
                if (call != null) MeetingUtils.showSessionMenu(true, "whiteboard", call);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Rebuilds wbNames so the count in the title is current; the lookup below expects a
        // registered call for the current session.
        buildSessionNames();
        final MeetingState call = ChatManager.getInstance().findCall(currentSessionId, currentSessionId);
        final int sessionCount = wbNames.size();

        menu.findItem(R.id.action_sessions).setTitle("Sessions").setVisible(true);
        menu.findItem(R.id.action_add_party).setTitle("Participant List").setVisible(true);
        menu.findItem(R.id.action_wb_count).setVisible(sessionCount != 0);
        menu.findItem(R.id.action_wb_count).setTitle("Whiteboards(" + sessionCount + ")");

        final int breakoutSessions = call.sessions.size();
        menu.findItem(R.id.action_breakout_sessions).setTitle(breakoutSessions == 0 ? "Breakout sessions" : "Breakout sessions(" + breakoutSessions + ")").setVisible(true);

        // The breakout item is made visible only for calls where isOwnerCall is true.
        if (call.isOwnerCall()) {
            menu.findItem(R.id.action_breakout).setTitle("Breakout").setVisible(true);
        }

        menu.findItem(R.id.action_wb_expand).setVisible(false);
        menu.findItem(R.id.action_wb_end).setTitle("End");
        menu.findItem(R.id.action_wb_end).setVisible(true);
        menu.findItem(R.id.action_wb_snapshot).setTitle("Snapshot").setVisible(true);
        menu.findItem(R.id.action_wb_import_export).setTitle("Import/Export").setVisible(true);

        final ChatStyle style = findSession(currentSessionId);
        // Reinvite applies to one-to-one sessions and is visible only once the participant has
        // left.
        if (style != null && !style.isGroup) {
            menu.findItem(R.id.action_wb_reinvite).setTitle("Reinvite");
            menu.findItem(R.id.action_wb_reinvite).setVisible(style.participantLeft);

        }

        menu.findItem(R.id.action_wb_expand).setVisible(false);
        menu.findItem(R.id.action_wb_draw_mode).setVisible(true);

        // Drawing can be toggled only for a known session that is not deleted, disabled or left,
        // and only while the network is connected.
        final boolean notSession = style == null || style.groupDeleted || style.groupDisabled || style.participantLeft;

        menu.findItem(R.id.action_wb_draw_mode).setEnabled(!notSession && !remoteDisconnected);
        menu.findItem(R.id.action_wb_draw_mode).setTitle(drawMode == 0 ? "Draw On" : "Draw Off");
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onStart() {
        super.onStart();

        // Nothing loads until loadSession has set a session.
        if (currentSession == null) return;

        // The title falls back to the raw session id when CallNotifier has no display name for it.
        final String label = CallNotifier.getDisplayName(currentSession.sessionId);

        if (TextUtils.isEmpty(label)) {
            MainActivity.instance.setActionBarTexts("left", "Whiteboard", currentSession.sessionId, null);
        } else {
            MainActivity.instance.setActionBarTexts("left", "Whiteboard", label, null);
        }

        MainActivity.instance.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Delayed by 500 ms so the root has been laid out before it is measured; the canvas size
        // in the URL is fixed at 1000 by 1000 regardless.
        rootLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                rootHeight = rootLayout.getHeight();
                rootWidth = rootLayout.getWidth();

                float height = rootHeight / Resources.getSystem().getDisplayMetrics().density;
                float width = rootWidth / Resources.getSystem().getDisplayMetrics().density;
                String url = MainActivity.loginUser.wbUrl;

                if (!TextUtils.isEmpty(url)) {
                    url = url + "?canvaswidth=1000&canvasheight=1000";
                }

                // An empty wbUrl shows an inline "Server not found" page instead of the
                // whiteboard.
                if (!TextUtils.isEmpty(url)) {
                    webView.loadUrl(url);
                } else {
                    String summary =
                            "<html><body><center><h1> </h1>" + "<h2>Server not found</h2>" + "</center></body></html>";

                    webView.loadData(summary, "text/html", "UTF-8");
                }
            }
        }, 500);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        MainActivity.instance.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Leaves the screen once no call is registered for the current session.
        if (currentSession != null
                && ChatManager.getInstance().findCall(currentSession.sessionId, currentSession.sessionId) == null) {
            MainActivity.instance.onBackPressed();
            return;
        }
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes any open options dialog, color picker and session menu so none stays open over
        // the paused screen.
        showOptionsDialog(false, 0, null);

        if (colorPicker != null) {
            if (colorPicker.dialog != null && colorPicker.dialog.isShowing()) {
                colorPicker.dismiss();
            }

            colorPicker = null;
        }

        MeetingUtils.showSessionMenu(false, null, null);
    }

    @Override
    public void onClick(View view) {
        // Toolbar taps and the three import/export entries share this switch; cases that return
        // leave any dialog open, while cases that break reach the closing call at the end.
        switch (view.getId()) {
            case R.id.wbfIvShapes:
                // Tool buttons first call toggleDrawMode(true), which shows a toast when drawing
                // is off.
                toggleDrawMode(true);
                showOptionsDialog(true, 1, "Select Shape");
                return;

            case R.id.wbfTvDraw:
                toggleDrawMode(false);
                return;

            case R.id.wbfTvPixel:
                toggleDrawMode(true);
                showOptionsDialog(true, 2, "Select Pixel");
                return;

            case R.id.wbfTvAB:
                toggleWbVisibility();
                return;

            case R.id.wbfIvLineColor:
                toggleDrawMode(true);

                // The first tap opens the picker; after a color was picked, the next tap resets to
                // black and sends "#000000" instead.
                if (linePending) {
                    lineColor = Color.BLACK;
                    lineColorButton.setColorFilter(lineColor);

                    dispatchEvent(WhiteboardAction.LINE_COLOR, currentSessionId, "#000000");
                    linePending = false;
                    return;
                }

                showColorPicker(true, lineColor, "Select Line Color");
                return;

            case R.id.wbfIvFontColor:
                toggleDrawMode(true);

                if (fontPending) {
                    fontColor = Color.BLACK;
                    fontColorButton.setColorFilter(fontColor);

                    dispatchEvent(WhiteboardAction.FONT_COLOR, currentSessionId, "#000000");
                    fontPending = false;
                    return;
                }

                showColorPicker(true, fontColor, "Select Font Color");
                return;

            case R.id.wbfIvFontPicker:
                toggleDrawMode(true);
                showOptionsDialog(true, 4, "Font Picker");
                return;

            case R.id.wbfIvZoomInOut:
                // Flips the zoom flag, refreshes density-dependent sizes, and lets ZOOM_IN_OUT
                // store the flag and toggle the layout.
                zoomed = !zoomed;
                DensityUtils.refreshZoom();
                dispatchEvent(WhiteboardAction.ZOOM_IN_OUT, currentSessionId, null);
                return;

            case R.id.wbfIvFillColor:
                toggleDrawMode(true);

                // Fill works as a toggle: once a fill color was chosen, the next tap turns filling
                // off with "false"; otherwise filling is switched on with "true" before the picker
                // opens.
                if (fillPending) {
                    fillColor = Color.BLACK;
                    fillColorButton.setColorFilter(fillColor);
                    dispatchEvent(WhiteboardAction.CHANGE_FILL_COLOR, currentSessionId, "false");
                    fillPending = false;
                    return;
                }

                dispatchEvent(WhiteboardAction.CHANGE_FILL_COLOR, currentSessionId, "true");
                showColorPicker(true, fillColor, "Select Fill Color");
                return;

            case R.id.wbfIvScroll:
                scrollable = !scrollable;
                dispatchEvent(WhiteboardAction.SCROLLABLE, currentSessionId, null);
                return;

            case R.id.wbfIvDeleteShapes:
                // A short tap is ignored while drawing is off; otherwise the remote side receives
                // the delete marker and the local shapes and canvas are cleared.
                if (drawMode == 0) return;

                final ChatStyle style = findSession(currentSessionId);

                if (style != null) {
                    sendWbMessage(style.sessionId, "RGVsZXRl");
                }

                dispatchEvent(WhiteboardAction.DELETE_SHAPES, currentSessionId, null);
                return;

            case R.id.wbdTvSaveToText:
                // Serializes the session's shape list with ObjectOutputStream into the session
                // name plus "_WB.txt"; the content is a serialized object despite the extension,
                // and readShapeFile reads it back. Failures are swallowed.
                ChatStyle session = findSession(currentSessionId);

                if (session == null || session.shapes == null) return;

                String fullPath = MediaFiles.getWhiteboardPath() + currentSessionName + "_WB.txt";

                int count = session.shapes.size();

                AlertUtil.reset();

                List<Attachment> shapes = session.shapes;
                File file = new File(fullPath);
                FileOutputStream fileOut = null;

                try {
                    fileOut = new FileOutputStream(file);
                    ObjectOutputStream out;
                    out = new ObjectOutputStream(fileOut);

                    out.writeObject(shapes);
                    out.close();
                    out.flush();
                } catch (Exception e) {
                }

                break;

            case R.id.wbdTvLoadShapeFile:
                // Lists the .txt files in wbDir and opens nothing when there are none. A file is
                // replayed at most once per session: names already in loadedFiles, compared
                // ignoring case, show a message instead.
                if (listTextFiles(wbDir).size() != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
                    builder.setTitle("Export");

                    final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                            android.R.layout.simple_list_item_1);

                    int count1 = listTextFiles(wbDir).size();

                    for (int i = 0; i < count1; i++) {
                        String fName = listTextFiles(wbDir).get(i);

                        AlertUtil.reset();
                        adapter.add(listTextFiles(wbDir).get(i));
                    }

                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String savedShapeFile = listTextFiles(wbDir).get(which);

                            if (currentSession.loadedFiles.size() == 0) {
                                currentSession.loadedFiles.add(savedShapeFile);

                                // Shapes from the file are replayed into the current page as
                                // received messages but are not added to the session's shape list.
                                Object shapes = WhiteboardFragment.readShapeFile(wbDir + "/" + savedShapeFile);

                                if (shapes != null) {
                                    List<Attachment> savedShapes = (List<Attachment>) shapes;

                                    replayShapes(savedShapes);
                                }
                            } else {
                                for (int i = 0; i < currentSession.loadedFiles.size(); i++) {
                                    String fileName = currentSession.loadedFiles.get(i);

                                    if (fileName.equalsIgnoreCase(savedShapeFile)) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                                                R.style.MyDialogTheme);

                                        builder.setMessage("Some of the shapes are already availabe/saved shapes loaded.")
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int i) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();

                                        return;
                                    }
                                }

                                currentSession.loadedFiles.add(savedShapeFile);

                                Object shapes = readShapeFile(wbDir + "/" + savedShapeFile);

                                if (shapes != null) {
                                    List<Attachment> savedShapes = (List<Attachment>) shapes;
                                    replayShapes(savedShapes);
                                }
                            }

                        }
                    }).show();
                }

                break;

            case R.id.wbdTvSaveToPDF:
                // Builds a one-page PDF sized to the snapshot: white background and the bitmap at
                // the origin, written to the session name plus "_WB.pdf" and announced with
                // notification id 2.
                Bitmap saveToPdf_bitmap = captureBitmap();
                if (saveToPdf_bitmap == null) {
                    return;
                }

                // WB pdf page name
                String userName = currentSessionName;

                // Device DisplayMetrics
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                // create a new document
                PdfDocument document = new PdfDocument();

                // page info sized to the captured bitmap
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(saveToPdf_bitmap.getWidth(), saveToPdf_bitmap.getHeight(), 1).
                        create();

                // start a page
                PdfDocument.Page page = document.startPage(pageInfo);

                // draw something on the page
                Canvas canvas = page.getCanvas();
                Paint paint = new Paint();
                paint.setColor(Color.parseColor("#ffffff"));
                canvas.drawPaint(paint);

                // Whiteboard image will be drawn here
                saveToPdf_bitmap =
                        Bitmap.createScaledBitmap(saveToPdf_bitmap, saveToPdf_bitmap.getWidth(),
                                saveToPdf_bitmap.getHeight(), true);
                paint.setColor(Color.BLUE);
                canvas.drawBitmap(saveToPdf_bitmap, 0, 0, null);

                // finish the page
                document.finishPage(page);

                // write the file
                File file2 = new File(MediaFiles.getWhiteboardPath() + userName + "_WB.pdf");
                // A write failure is swallowed; document.close still runs, and
                // showSavedNotification checks that the file exists.
                try {
                    document.writeTo(new FileOutputStream(file2));
                } catch (IOException e) {

                }

                // Important: close the document
                document.close();

                showSavedNotification(file2, null, 2);
                break;

            default:
                return;
        }

        showOptionsDialog(false, 0, null);
    }

    @Override
    public boolean onLongClick(View view) {
        // A long press clears shapes even while drawing is off, unlike the short tap, which checks
        // drawMode first.
        switch (view.getId()) {

            case R.id.wbfIvDeleteShapes:
                final ChatStyle style = findSession(currentSessionId);

                if (style != null) {
                    sendWbMessage(style.sessionId, "RGVsZXRl");
                }

                dispatchEvent(WhiteboardAction.DELETE_SHAPES, currentSessionId, null);
                break;

            default:
                // Do nothing
        }
        return false;
    }

    /**
     * Only one picker exists at a time: any open one is dismissed first, and enabled false just
     * closes it. The title also picks the target: it must contain "Fill", "Line" or "Font",
     * checked in that order, to route the chosen color.
     */
    public final void showColorPicker(boolean enabled, int defaultValue, final String title) {
        if (colorPicker != null) {
            colorPicker.dismiss();
            colorPicker = null;
        }

        if (!enabled) return;

        colorPicker = new ColorPickerDialog();
        colorPicker.dayNightEnabled = false;
        colorPicker.columns = 3;
        colorPicker.swatchMode = 2;
        colorPicker.titleText = title;

        // Preselects the current color, repopulating the palette if it already exists.
        if (colorPicker.selectedSwatch != defaultValue) {
            colorPicker.selectedSwatch = defaultValue;

            if (colorPicker.colorPalette != null) {
                colorPicker.colorPalette.populate(colorPicker.selectedSwatch);
            }
        }

        colorPicker.colorListener = new ColorSwatchView.OnColorSelectedListener() {
            @Override
            public void onColorSelected(boolean swatch, ColorTheme.ThemeOption theme, boolean secondary) {
                // Only swatch picks are applied: the color is stored, sent to the page as hex,
                // shown on the button, and the pending flag arms the reset for the next tap.
                if (swatch) {
                    int color = theme.primaryColor;
                    String hex = toHexColor(color);

                    if (title.contains("Fill")) {
                        fillColor = color;
                        dispatchEvent(WhiteboardAction.FILL_COLOR, currentSessionId, hex);
                        fillColorButton.setColorFilter(color);
                        fillPending = true;

                    } else if (title.contains("Line")) {
                        lineColor = color;
                        dispatchEvent(WhiteboardAction.LINE_COLOR, currentSessionId, hex);
                        lineColorButton.setColorFilter(color);
                        linePending = true;

                    } else if (title.contains("Font")) {
                        fontColor = color;
                        dispatchEvent(WhiteboardAction.FONT_COLOR, currentSessionId, hex);
                        fontColorButton.setColorFilter(color);
                        fontPending = true;
                    }
                }

            }
        };

        colorPicker.show(MainActivity.instance.getSupportFragmentManager(), "colorpicker");
        MeetingUtils.hideKeyboard();
    }

    /**
     * Drops alpha and formats red, green and blue as two lowercase hex digits each; Color.rgb(255,
     * 0, 128) gives "#ff0080".
     */
    public final String toHexColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        return String.format("#%02x%02x%02x", red, green, blue);
    }

    /**
     * Lists the names of sessions other than the current one, compared by name ignoring case, then
     * drops any whose id is in activeSessionIds.
     */
    public final void buildSessionNames() {
        wbNames = new ArrayList<>();

        for (int i = 0; i < sessions.size(); i++) {
            String sId = sessions.get(i).sessionId;
            String sName = sessions.get(i).sessionName;

            if (!sName.equalsIgnoreCase(currentSessionName)) {
                wbNames.add(sName);
            }

            for (int j = 0; j < activeSessionIds.size(); j++) {
                String id = activeSessionIds.get(j);

                if (id.equalsIgnoreCase(sId)) {
                    wbNames.remove(sName);
                    break;
                }
            }
        }
    }

    /**
     * Besides enabling or disabling the buttons, installs a touch listener on the page that
     * consumes every touch while disabled so no drawing reaches it; while enabled it returns false
     * and touches pass through.
     */
    public final void setControlsEnabled(final boolean enabled) {
        shapesButton.setEnabled(enabled);
        lineWidthText.setEnabled(enabled);
        fillColorButton.setEnabled(enabled);
        fontColorButton.setEnabled(enabled);
        fontPickerButton.setEnabled(enabled);
        lineColorButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !enabled;
            }
        });

        MainActivity.instance.invalidateOptionsMenu();
    }

    /**
     * Posts a notice that opens the file through a FileProvider URI with read permission; nothing
     * happens when the file is null or missing. The title depends on whether the path contains
     * ".png", and only snapshots use the bitmap, so it may be null for PDFs.
     */
    public final void showSavedNotification(File file, Bitmap bitmap, int notifyId) {
        if (file != null && file.exists()) {
            NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intentOpen = new Intent();
            intentOpen.setAction(Intent.ACTION_VIEW);
            Uri uri = FileProvider.getUriForFile(MainActivity.instance, MainActivity.instance.getPackageName() + ".provider", file);
            intentOpen.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentOpen.setDataAndType(uri, "*/*");
            String NOTIFICATION_KEY_NAME = "";
            if (file.getPath().contains(".png")) {
                NOTIFICATION_KEY_NAME = "Whiteboard snapshot is taken";
            } else {
                NOTIFICATION_KEY_NAME = "Whiteboard PDF file is created";
            }

            // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
            // there; FLAG_UPDATE_CURRENT updates an earlier matching intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, intentOpen, PendingIntent.FLAG_UPDATE_CURRENT
                    | (android.os.Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE : 0));

            // From API 26 a notification is posted only through a channel.
            boolean channels = android.os.Build.VERSION.SDK_INT >= 26;
            Notification.Builder builder = (channels ? new Notification.Builder(getActivity(), "whiteboard_files") : new Notification.Builder(getActivity())).setContentTitle(NOTIFICATION_KEY_NAME)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.app_icon);

            if (NOTIFICATION_KEY_NAME.contains("snapshot")) {
                builder.setLargeIcon(bitmap).setStyle(new Notification.BigPictureStyle().bigPicture(bitmap));
            }

            if (nm != null) {
                if (channels) {
                    // Creating a channel with an existing id does not add a second channel, so it
                    // is created before every post.
                    nm.createNotificationChannel(new android.app.NotificationChannel("whiteboard_files", "Whiteboard files", NotificationManager.IMPORTANCE_DEFAULT));
                }
                nm.notify(notifyId, builder.build());
            }

        }

    }

    /**
     * With blockMode false the mode flips between 1 and 0, the page is told, scrolling is switched
     * off if it was on, and the menu is refreshed. With blockMode true both checks return early: a
     * toast appears when drawing is off and nothing happens when it is on, so the mode does not
     * flip on that path.
     */
    public final void toggleDrawMode(boolean blockMode) {
        if (blockMode) {
            if (drawMode == 0) {
                ToastUtils.showToast("Draw mode is off");
                return;
            }

            if (drawMode != 0) {
                return;
            }

            ToastUtils.showToast("Draw mode is off, Now change to draw on");
        }

        drawMode = drawMode == 1 ? 0 : 1;
        drawText.setText(drawMode == 1 ? "Off" : "On");
        dispatchEvent(WhiteboardAction.DRAW_MODE, currentSessionId, drawMode == 0 ? "off" : "on");

        final ChatStyle style = findSession(currentSessionId);

        // Drawing and scrolling exclude each other, so after a toggle scrolling is always off.
        if (scrollable) {
            scrollable = false;

            if (style != null) {
                style.scrollable = scrollable;

                scrollButton.setColorFilter(scrollable ? Color.LTGRAY : Color.BLACK);
                webView.setScrollable(style.scrollable);
            }
        }

        MainActivity.instance.invalidateOptionsMenu();
    }

    /**
     * Re-sends to the page every stored shape whose imId matches, ignoring case, which includes
     * the shape handleIncomingMessage has just appended.
     */
    private void receiveShapeInCurrentSession(ChatStyle session, String imId) {
        if (currentSessionId.equalsIgnoreCase(session.sessionId)) {
            session.notifyPending = false;

            for (int i = 0; i < session.shapes.size(); i++) {

                if (session.shapes.get(i).imId.equalsIgnoreCase(imId)) {
                    String data = session.shapes.get(i).message;
                    dispatchEvent(WhiteboardAction.RECEIVED_MSG, session.sessionId, data);
                }
            }
        } else if (session.notifyPending) {
            if (!activeSessionIds.contains(session.sessionId) && !MainActivity.instance.isAppInBackground()) {
                activeSessionIds.add(session.sessionId);
            }
        }

    }

    /**
     * Renders the WebView into its drawing cache in software and returns a bitmap created from it,
     * or null when no cache could be built.
     */
    public Bitmap captureBitmap() {
        webView.setDrawingCacheEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.buildDrawingCache();

        Bitmap screenshot = webView.getDrawingCache();

        if (screenshot == null) return null;

        return Bitmap.createBitmap(screenshot);
    }

    /**
     * Any existing dialog is closed first, so enabled false, a null title or type 0 only closes.
     * Types: 1 shapes, 2 line width, 3 session switcher, 4 font picker with OK and Cancel, 5
     * import/export entries handled by onClick. The window is set to 380 dp wide after show.
     */
    public final void showOptionsDialog(boolean enabled, final int dialogType, final String title) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            dialog = null;
        }

        if (!enabled || title == null || dialogType == 0) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        final LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        final View layout = inflater.inflate(R.layout.whiteboard_dialog, null);
        final TextView titleText = (TextView) layout.findViewById(R.id.wbdTvDialogTitle);
        final ListView listView = (ListView) layout.findViewById(R.id.wbdLvList);

        final LinearLayout fontPickerLayout = (LinearLayout) layout.findViewById(R.id.wbdLlFontPickerContainer);
        final LinearLayout importExportLayout = (LinearLayout) layout.findViewById(R.id.wbdLlImportExportContainer);
        final LinearLayout buttonLayout = (LinearLayout) layout.findViewById(R.id.wbdBtnContainer);

        final Button cancelButton = (Button) layout.findViewById(R.id.wbdBtnCancel);
        final Button okButton = (Button) layout.findViewById(R.id.wbdBtnOk);

        final Spinner fontNameSpinner = (Spinner) layout.findViewById(R.id.wbdSpFontName);
        final Spinner fontStyleSpinner = (Spinner) layout.findViewById(R.id.wbdSpFontStyle);
        final Spinner fontSizeSpinner = (Spinner) layout.findViewById(R.id.wbdSpFontSize);

        titleText.setBackgroundColor(Color.GRAY);
        String appTitle = MainActivity.wbTitle;
        buttonLayout.setBackgroundColor(Color.WHITE);

        cancelButton.setBackground(null);
        okButton.setBackground(null);
        listView.setBackgroundColor(Color.WHITE);
        fontPickerLayout.setBackgroundColor(Color.WHITE);
        importExportLayout.setBackgroundColor(Color.WHITE);

        listView.setVisibility(View.VISIBLE);
        fontPickerLayout.setVisibility(dialogType == 4 ? View.VISIBLE : View.GONE);
        importExportLayout.setVisibility(dialogType == 5 ? View.VISIBLE : View.GONE);
        buttonLayout.setVisibility(dialogType == 4 ? View.VISIBLE : View.GONE);

        switch (dialogType) {
            case 1:
                titleText.setText(title);
                listView.setAdapter(new WhiteboardListAdapter(getActivity(), SHAPE_ICONS, SHAPE_LABELS, true));

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int which, long pos) {
                        // shapeIndex and shapeKey must change together, since the SDK callback
                        // reads shapeKey when it records the next drawn shape.
                        shapeIndex = which;
                        shapesButton.setImageResource(SHAPE_ICONS[which]);
                        shapeKey = SHAPE_KEYS[which];
                        String key = SHAPE_KEYS[which];
                        dispatchEvent(WhiteboardAction.SHAPES, currentSessionId, key);

                        showOptionsDialog(false, 0, null);
                    }
                });
                break;

            case 2:
                titleText.setText(title);
                listView.setAdapter(new WhiteboardListAdapter(getActivity(), null, LINE_WIDTHS, true));

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int which, long pos) {
                        lineWidthIndex = which;
                        lineWidthText.setText(LINE_WIDTHS[which]);
                        // The page gets the index plus one, so the first entry sends "1".
                        dispatchEvent(WhiteboardAction.LINE_WIDTH, currentSessionId, "" + (which + 1));

                        showOptionsDialog(false, 0, null);
                    }
                });
                break;

            case 3:
                buildSessionNames();
                titleText.setText(title + "(" + wbNames.size() + ")");

                int count = wbNames.size();
                final String[] list = new String[count];

                if (sessions.size() != 0) {
                    for (int i = 0; i < count; i++) {
                        list[i] = wbNames.get(i);
                    }
                }

                listView.setAdapter(new WhiteboardListAdapter(getActivity(), null, list, true));

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int which, long pos) {
                        // The tap is mapped back to an id by name, taking the first session whose
                        // name matches ignoring case.
                        final String displayName = wbNames.get(which);
                        String id = null;

                        for (int i = 0; i < sessions.size(); i++) {
                            ChatStyle session = sessions.get(i);

                            if (session.sessionName.equalsIgnoreCase(displayName)) {
                                id = session.sessionId;
                                showOptionsDialog(false, 0, null);
                                break;
                            }
                        }

                        if (!TextUtils.isEmpty(id)) {
                            WhiteboardFragment.switchSession(id);
                        }
                    }
                });

                break;

            case 4:
                titleText.setText(title);

                if (fontPickerLayout.getVisibility() == View.VISIBLE) {
                    final ArrayAdapter<String> fontNameAdapter = new ArrayAdapter<>(getActivity(),
                            android.R.layout.simple_spinner_item, FONT_NAMES);

                    final ArrayAdapter<String> fontSizeAdapter = new ArrayAdapter<>(getActivity(),
                            android.R.layout.simple_spinner_item, FONT_SIZES);

                    final ArrayAdapter<String> fontStyleAdapter = new ArrayAdapter<>(getActivity(),
                            android.R.layout.simple_spinner_item, FONT_STYLES);

                    fontNameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    fontSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    fontStyleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    fontNameSpinner.setAdapter(fontNameAdapter);
                    fontStyleSpinner.setAdapter(fontStyleAdapter);
                    fontSizeSpinner.setAdapter(fontSizeAdapter);

                    // The spinners open on the stored indexes.
                    fontSizeSpinner.setSelection(fontSizeIndex);
                    fontNameSpinner.setSelection(fontIndex);
                    fontStyleSpinner.setSelection(fontStyleIndex);

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showOptionsDialog(false, 0, null);
                        }
                    });

                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Stores all three indexes, then sends name, style and size to the
                            // page as their display text.
                            fontSizeIndex = fontSizeSpinner.getSelectedItemPosition();
                            fontIndex = fontNameSpinner.getSelectedItemPosition();
                            fontStyleIndex = fontStyleSpinner.getSelectedItemPosition();

                            final int fontSize = Integer.parseInt(fontSizeSpinner.getSelectedItem().toString());
                            final String fontName = fontNameSpinner.getSelectedItem().toString();
                            final int fontStyle = fontStyleSpinner.getSelectedItemPosition();

                            dispatchEvent(WhiteboardAction.FONT_NAME, currentSessionId, fontNameSpinner.getSelectedItem().toString());
                            dispatchEvent(WhiteboardAction.FONT_STYLE, currentSessionId, fontStyleSpinner.getSelectedItem().toString());
                            dispatchEvent(WhiteboardAction.FONT_SIZE, currentSessionId, fontSizeSpinner.getSelectedItem().toString());

                            showOptionsDialog(false, 0, null);
                        }
                    });
                }

                break;

            case 5:
                titleText.setText(title);

                TextView pdfText = (TextView) layout.findViewById(R.id.wbdTvSaveToPDF);
                TextView textText = (TextView) layout.findViewById(R.id.wbdTvSaveToText);
                TextView fileChooser = (TextView) layout.findViewById(R.id.wbdTvLoadShapeFile);

                // The three entries route to this fragment's onClick, which closes the dialog
                // after handling them.
                pdfText.setOnClickListener(this);
                textText.setOnClickListener(this);
                fileChooser.setOnClickListener(this);
                break;

            default:
        }

        builder.setView(layout);
        dialog = builder.create();
        dialog.show();

        // Attributes are copied after show so the width override applies to the window already
        // created.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = DensityUtils.dpToPx(380);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Returns the names of files directly inside dir that end in ".txt"; a missing or unreadable
     * dir gives an empty list.
     */
    public List<String> listTextFiles(File dir) {
        File[] files = dir.listFiles();

        ArrayList<String> fileList = new ArrayList<>();

        if (files == null) return fileList;

        for (File f : files) {
            if (f.isDirectory()) {
                listTextFiles(f);
            } else {
                String file = f.getName();

                if (file.endsWith(".txt")) {
                    fileList.add(file);
                }
            }
        }

        return fileList;
    }

    /**
     * The SDK fills messageId, which is then discarded; only the status is returned.
     */
    public final MOCA_STATUS_CODE sendWbMessage(String sessionId, String data) {
        StringBuffer messageId = new StringBuffer();

        return Moca.instance().sendWbIM(sessionId, data, messageId);
    }

    /**
     * Sends each stored message to the page in list order as RECEIVED_MSG for currentSessionId,
     * whatever session the list came from; null is ignored.
     */
    public final void replayShapes(List<Attachment> savedShapes) {
        if (savedShapes == null) {
            return;
        }

        for (int i = 0; i < savedShapes.size(); i++) {
            String data = savedShapes.get(i).message;
            dispatchEvent(WhiteboardAction.RECEIVED_MSG, currentSessionId, data);
        }
    }

    /**
     * Copies the session's tool state into the static fields and buttons, re-sends every setting
     * to the page, then the session flags: end notice, zoom, draw mode, scrolling, group disabled,
     * pending delete, group deleted and the fill toggle. Runs after the SDK layout arrives, after
     * page load and on a session switch; null does nothing.
     */
    public void restoreSessionState(ChatStyle session) {
        if (session == null) return;

        shapeIndex = session.shapeIndex;
        lineWidthIndex = session.lineWidthIndex;
        fillColor = session.fillColor;
        lineColor = session.lineColor;
        fontIndex = session.fontIndex;
        fontSizeIndex = session.fontSizeIndex;
        fontStyleIndex = session.fontStyleIndex;
        fontColor = session.fontColor;
        drawMode = session.drawMode;

        zoomed = session.zoomed;
        scrollable = session.scrollable;
        // The stored indexes must be within their arrays: shapeIndex for SHAPE_KEYS and
        // SHAPE_ICONS, lineWidthIndex for LINE_WIDTHS, and the font indexes for their arrays
        // below.
        shapeKey = SHAPE_KEYS[shapeIndex];

        shapesButton.setImageResource(SHAPE_ICONS[shapeIndex]);
        lineWidthText.setText(LINE_WIDTHS[lineWidthIndex]);
        fillColorButton.setColorFilter(fillColor);
        fontColorButton.setColorFilter(fontColor);
        lineColorButton.setColorFilter(lineColor);

        if (savedDrawMode == -1) {
            savedDrawMode = drawMode;
        }

        webView.setScrollX(session.scrollX);
        webView.setScrollY(session.scrollY);

        dispatchEvent(WhiteboardAction.SHAPES, session.sessionId, SHAPE_KEYS[shapeIndex]);
        dispatchEvent(WhiteboardAction.LINE_WIDTH, session.sessionId, "" + (lineWidthIndex + 1));
        dispatchEvent(WhiteboardAction.LINE_COLOR, session.sessionId, toHexColor(lineColor));

        dispatchEvent(WhiteboardAction.FONT_NAME, session.sessionId, FONT_NAMES[fontIndex]);
        dispatchEvent(WhiteboardAction.FONT_SIZE, session.sessionId, FONT_SIZES[fontSizeIndex]);
        dispatchEvent(WhiteboardAction.FONT_STYLE, session.sessionId, FONT_STYLES[fontStyleIndex]);
        dispatchEvent(WhiteboardAction.FONT_COLOR, session.sessionId, toHexColor(fontColor));

        dispatchEvent(WhiteboardAction.END_RECEIVED, session.sessionId, "");
        // ZOOM_IN_OUT also flips the layout through toggleWbVisibility each time it runs.
        dispatchEvent(WhiteboardAction.ZOOM_IN_OUT, currentSessionId, null);
        dispatchEvent(WhiteboardAction.DRAW_MODE, session.sessionId, drawMode == 0 ? "off" : "on");

        // Scrolling on goes through SCROLLABLE, which also turns drawing off on the page;
        // scrolling off only resets the button and the view.
        if (session.scrollable) {
            dispatchEvent(WhiteboardAction.SCROLLABLE, session.sessionId, null);
        } else {
            instance.scrollButton.setColorFilter(Color.BLACK);
            instance.webView.setScrollable(false);
        }

        if (session.groupDisabled) {
            dispatchEvent(WhiteboardAction.GROUP_DISABLED, session.sessionId, "" + session.groupDisabled);
        }

        if (session.shapesDeleted) {
            dispatchEvent(WhiteboardAction.DELETE_SHAPES, session.sessionId, "");
        }

        if (currentSession.groupDeleted) {
            dispatchEvent(WhiteboardAction.GROUP_DELETED, currentSession.sessionId, "");
        }

        // With fill off the button goes back to black and only the flag is sent; with fill on the
        // flag and the stored fill color are both sent.
        if (session.fillFlag.equalsIgnoreCase("false")) {
            fillColor = Color.BLACK;
            fillColorButton.setColorFilter(fillColor);
            dispatchEvent(WhiteboardAction.CHANGE_FILL_COLOR, currentSessionId, session.fillFlag);
        } else {
            fillColorButton.setColorFilter(fillColor);
            dispatchEvent(WhiteboardAction.CHANGE_FILL_COLOR, currentSessionId, session.fillFlag);
            dispatchEvent(WhiteboardAction.FILL_COLOR, session.sessionId, toHexColor(fillColor));
        }

        MainActivity.instance.invalidateOptionsMenu();
    }

    /**
     * Receives page navigations that carry drawn shapes and reports load failures; loadFailed is
     * reset at each page start and checked when the page finishes.
     */
    public class WhiteboardWebViewClient extends WebViewClient {
        public boolean loadFailed = false;

        /**
         * A URL is a shape message when its first underscore-separated part contains "wbmsg". The
         * session id lies between the first '_' and the first '#', the data after the last '#':
         * "wbmsg_s1#abc" gives session "s1" and data "abc". A URL with no '#' throws, which
         * shouldOverrideUrlLoading catches.
         */
        public final boolean handleWbUrl(String url) {
            String[] urlParts = url.split("_");

            if (urlParts.length == 0) {
                return false;
            }

            if (!urlParts[0].contains("wbmsg")) {
                return false;
            }

            String sessionId = url.substring(url.indexOf('_') + 1, url.indexOf('#'));
            final String data = url.substring(url.lastIndexOf('#') + 1);
            final ChatStyle session = findSession(sessionId);

            // Returns true even for an unknown session, so every wbmsg URL is kept from loading.
            if (session != null) {
                // Send the drawn shape to the other party and keep it in the session
                if (sendWbMessage(session.sessionId, data) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    List<Attachment> shapes = session.shapes;
                    shapes = addShape("", data, shapes);
                    session.shapes = shapes;
                } else {
                    dispatchEvent(WhiteboardAction.LINE_COLOR, currentSessionId, toHexColor(getResources().getColor(R.color.colorAccentIndigo)));
                }
            }

            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (handleWbUrl(url)) return true;

                if (url.startsWith("mocawbservices://")) {
                    return true;
                }

            } catch (Exception e) {
            }

            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            loadFailed = false;

            // The loading indicator covers only the canvas page, found by this part of its URL.
            if (url.contains("WBCanvas.php?canvaswidth")) {
                loadingIndicator.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Once the canvas page is ready the session is started on it, then tool state and all
            // stored shapes are replayed so the fresh page matches the session.
            if (url.contains("WBCanvas.php?canvaswidth")) {
                loadingIndicator.setVisibility(View.GONE);
                dispatchEvent(WhiteboardAction.START_SESSION, currentSessionId, MainActivity.loginUser.displayName);

                restoreSessionState(currentSession);
                replayShapes(currentSession.shapes);

            }

            // Replaces a failed page with a local notice; loading that notice starts a new page,
            // which clears loadFailed again.
            if (loadFailed) {
                String summary =
                        "<html><body><center><h1> </h1>" + "<h2>Server not found</h2>"
                                + "<h5>If you are unable to load any pages, check your device's data or Wi-Fi connection.</h5>"
                                + "</center></body></html>";

                webView.loadData(summary, "text/html", "UTF-8");
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            loadFailed = true;

            if (error != null) {
                ToastUtils.showToast("Unable to load WB. Try again later.");
            }

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The load is cancelled rather than continued, and the alert is kept in
            // MeetingUtils.sslDialog.
            loadFailed = true;

            // The page is not loaded when the certificate cannot be verified
            handler.cancel();
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
            builder.setMessage("SSL error found!!");
            builder.setPositiveButton("OK", null);
            (MeetingUtils.sslDialog = builder.create()).show();
        }

    }

    /**
     * Returning false from onConsoleMessage leaves console messages to the WebView's default
     * handling.
     */
    public static class WhiteboardChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return false;
        }
    }

}
