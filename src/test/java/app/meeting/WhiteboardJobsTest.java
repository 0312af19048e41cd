/*
 * Drives the meeting whiteboard from a signed-in, joined meeting. Each test signs in, joins the
 * personal meeting through the join form, and then either opens the board from the in-call drawer
 * or accepts an incoming invite. The page side is played by calling the WebView's client with
 * wbmsg_ URLs and reading the last script evaluated on the WebView after the main looper advances.
 * The shadowed engine records outgoing requests by code and injects incoming whiteboard messages.
 * WhiteboardFragment keeps its sessions in static fields, so they are reset before every test.
 */
package app.meeting;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.pelvino.nirvana.AppDriver;
import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.nirvana.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import app.chat.media.MediaFiles;
import app.chat.media.Prefs;
import app.colorpicker.ColorPickerDialog;
import app.colorpicker.ColorSwatchView;
import app.colorpicker.ColorTheme;
import app.ui.dialog.WhiteboardFragment;
import standin.ShadowMocaSDKInterface;

import static com.pelvino.nirvana.AppDriver.settle;
import static com.pelvino.nirvana.AppDriver.shown;
import static com.pelvino.nirvana.AppDriver.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The whiteboard jobs (issue 15) from MainActivity's start, with the engine stand-in carrying the
 * meeting's whiteboard messages. The board's page is a WebView that Robolectric doesn't run: the
 * page's side is played by calling its WebViewClient as the page does and reading the JavaScript
 * the app hands it.
 */
@RunWith(RobolectricTestRunner.class)
public class WhiteboardJobsTest {

    @Before
    public void freshApp() {
        // AppDriver.freshApp resets the SDK singleton and the chat registry but not the
        // whiteboard's static registries, so those are cleared here; otherwise findSession could
        // return a session left by an earlier test in this JVM.
        AppDriver.freshApp();
        WhiteboardFragment.sessions.clear();
        WhiteboardFragment.activeSessionIds.clear();
        WhiteboardFragment.instance = null;
        // Empty so the later assertEquals on currentSessionId passes only if opening the board set
        // it.
        WhiteboardFragment.currentSessionId = "";
    }

    /** Signs in and joins the personal meeting through the join form; returns its id. */
    static String joinMeeting(MainActivity activity) {
        // Read from preferences after sign-in; if nothing is stored, the form is given an empty
        // id.
        String id = Prefs.currentInstance.getString("PERSONAL_MEETING_ID", "");
        MeetingDialog form = MeetingJobsTest.open(activity, R.id.fmLlJoin);
        MeetingJobsTest.type(form, "MEETING_ID", id);
        // The join is triggered by the title button inside the joinMeeting row, not the row
        // itself; settle lets the engine's answer land so the meeting is connected before the
        // caller goes on.
        MeetingJobsTest.row(form, "joinMeeting").findViewById(R.id.siBtnTitle).performClick();
        settle();
        return id;
    }

    /** The in-call drawer's "Whiteboard". */
    static WhiteboardFragment openBoard(MainActivity activity) {
        activity.navDrawer.whiteboardText.performClick();
        settle();
        // The cast throws if the drawer's click showed any other screen, so a wrong navigation
        // fails here rather than later.
        return (WhiteboardFragment) shown(activity);
    }

    static ShadowWebView page(WhiteboardFragment board) {
        // The field is cast to WebView so Robolectric's shadow can be read: loaded URL,
        // WebViewClient and evaluated scripts.
        return shadowOf((WebView) board.webView);
    }

    /** The script the page was last given (each goes after a 10 ms post). */
    static String lastScript(WhiteboardFragment board) {
        // Twenty ms covers the 10 ms post with a margin; without idling, the previous script would
        // be read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return page(board).getLastEvaluatedJavascript();
    }

    @Test
    public void drawerOpensTheMeetingsBoard() {
        MainActivity activity = signIn();
        String id = joinMeeting(activity);
        WhiteboardFragment board = openBoard(activity);

        assertEquals(id, WhiteboardFragment.currentSessionId);
        assertEquals(id, WhiteboardFragment.findSession(id).groupId);
        // The page comes from the user's whiteboard URL with a fixed 1000 by 1000 canvas in the
        // query.
        assertEquals(MainActivity.loginUser.wbUrl + "?canvaswidth=1000&canvasheight=1000", page(board).getLastLoadedUrl());
    }

    @Test
    public void strokesGoToTheMeetingAndTheirsAppear() {
        MainActivity activity = signIn();
        String id = joinMeeting(activity);
        WhiteboardFragment board = openBoard(activity);

        // Plays the page: a URL wbmsg_<session>#<stroke> handed to shouldOverrideUrlLoading is
        // taken as a stroke, and true means the app consumed it instead of navigating; here the
        // session is the meeting id and the stroke is line:10,10,90,40.
        assertTrue(page(board).getWebViewClient().shouldOverrideUrlLoading(board.webView, "wbmsg_" + id + "#line:10,10,90,40"));
        settle();
        // In a meeting the stroke goes out in the call's controls as a <wbim> element with the
        // stroke text in <msg>, and nothing is recorded under code 1116.
        assertTrue(InCallJobsTest.controls(), InCallJobsTest.controls().contains("<wbim><id>"));
        assertTrue(InCallJobsTest.controls().contains("<msg>line:10,10,90,40</msg></wbim>"));
        assertEquals(0, ShadowMocaSDKInterface.sent(1116).size());

        ShadowMocaSDKInterface.incomingWhiteboard(id, "bob@example.com", "oval:5,5,20,20");
        settle();
        // The other participant's stroke reaches the page as a ReceivedWBMsg call taking the
        // session id and stroke text, each single-quoted.
        assertEquals("ReceivedWBMsg( '" + id + "', 'oval:5,5,20,20' )", lastScript(board));
    }

    @Test
    public void pickedColourIsTheLineColour() {
        MainActivity activity = signIn();
        String id = joinMeeting(activity);
        WhiteboardFragment board = openBoard(activity);
        board.getView().findViewById(R.id.wbfIvLineColor).performClick();
        settle();
        ColorPickerDialog picker = (ColorPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("colorpicker");
        int red = ColorTheme.ThemeOption.Red.primaryColor;
        swatch(picker.colorPalette, red).performClick();
        // The dialog's custom title holds the confirming control as its second child; tapping it
        // applies the chosen swatch.
        ViewGroup title = (ViewGroup) shadowOf(picker.dialog).getCustomTitleView();
        title.getChildAt(1).performClick();
        settle();

        // The colour is formatted as #rrggbb: the mask drops the alpha byte, so for example
        // 0xFFFF0000 becomes #ff0000.
        assertEquals(String.format("ChangeLineColor( '%s', '#%06x' )", id, red & 0xffffff), lastScript(board));
        // A shape picked later draws in it too.
        board.getView().findViewById(R.id.wbfIvShapes).performClick();
        ((ListView) board.dialog.findViewById(R.id.wbdLvList)).performItemClick(null, 2, 2);
        // The same script being last shows that picking the shape at position 2 of the dialog's
        // list left the line colour as chosen.
        assertEquals(String.format("ChangeLineColor( '%s', '#%06x' )", id, red & 0xffffff), lastScript(board));
    }

    /**
     * Depth-first search for the swatch whose colour equals the given value; non-swatch groups are
     * descended into, and null comes back when none matches, which makes the caller's performClick
     * throw.
     */
    private static View swatch(ViewGroup palette, int color) {
        for (int i = 0; i < palette.getChildCount(); i++) {
            View child = palette.getChildAt(i);
            if (child instanceof ColorSwatchView && ((ColorSwatchView) child).color == color)
                return child;
            if (child instanceof ViewGroup && !(child instanceof ColorSwatchView)) {
                View found = swatch((ViewGroup) child, color);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void endingTheBoardLeavesTheMeetingOn() {
        MainActivity activity = signIn();
        String id = joinMeeting(activity);
        openBoard(activity);
        shadowOf(activity).clickMenuItem(R.id.action_wb_end);
        settle();

        // Ending removes the whiteboard session for the meeting id, while the call with that id
        // stays a connected media call and selfId is unchanged.
        assertEquals(null, WhiteboardFragment.findSession(id));
        MeetingModels.MeetingState call = ChatManager.getInstance().findCall(id, id);
        assertTrue(call != null && call.isMediaCall() && call.isConnected());
        assertEquals(id, ChatManager.getInstance().selfId);
    }

    /** The shape file (the "text" export); PDF and snapshot draw the WebView, which has no size on this host. */
    @Test
    public void textExportKeepsTheBoardsStrokes() {
        MainActivity activity = signIn();
        String id = joinMeeting(activity);
        WhiteboardFragment board = openBoard(activity);
        // A stroke is drawn first so the exported file has something to hold.
        page(board).getWebViewClient().shouldOverrideUrlLoading(board.webView, "wbmsg_" + id + "#line:10,10,90,40");
        settle();

        // Export and snapshot show in the board's menu; Import/Export is tapped there.
        Menu menu = activity.toolbar.getMenu();
        assertTrue(menu.findItem(R.id.action_wb_snapshot).isVisible() && menu.findItem(R.id.action_wb_import_export).isVisible());
        // Runs the item as a tap would, which opens the board's dialog holding the save-to-text
        // control.
        menu.performIdentifierAction(R.id.action_wb_import_export, 0);
        board.dialog.findViewById(R.id.wbdTvSaveToText).performClick();

        // The export is named after the session with _WB.txt in the whiteboard directory; a
        // nonzero length shows it was written.
        File file = new File(MediaFiles.getWhiteboardPath() + WhiteboardFragment.currentSessionName + "_WB.txt");
        assertTrue(file.length() > 0);
        // readShapeFile's result is cast to a list of Attachments, each holding a stroke's text in
        // message.
        List<?> shapes = (List<?>) WhiteboardFragment.readShapeFile(file.getPath());
        assertEquals("line:10,10,90,40", ((MeetingModels.Attachment) shapes.get(0)).message);
    }

    @Test
    public void inviteFromTheMeetingOpensItsBoard() {
        MainActivity activity = signIn();
        String id = joinMeeting(activity);
        // With no board open yet, an incoming stroke shows up as an invite in the progress dialog
        // rather than on a page.
        ShadowMocaSDKInterface.incomingWhiteboard(id, "bob@example.com", "oval:5,5,20,20");
        settle();

        assertTrue(activity.progressDialog.isShowing());
        // The adapter's first row is built directly with no convert view, since the list itself is
        // not laid out here.
        View row = activity.progressDialog.inviteList.getAdapter().getView(0, null, activity.progressDialog.inviteList);
        assertTrue(Screens.visibleTexts(row).contains(id));
        row.findViewById(R.id.wbiliBtnViewNow).performClick();
        settle();

        assertFalse(activity.progressDialog.isShowing());
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof WhiteboardFragment);
        assertEquals(id, WhiteboardFragment.currentSessionId);
        // Accepting through View Now leaves the meeting as the current session and
        // activeSessionIds empty.
        assertTrue(WhiteboardFragment.activeSessionIds.isEmpty());
    }
}
