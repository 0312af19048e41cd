package app.meeting;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

import app.meeting.MeetingModels.MeetingState;
import app.meeting.MeetingModels.Screen;

/**
 * The screen-share viewer (Screen.ScreenShare): the screen another participant shares in the call
 * callId is a page that the server serves, shown in a WebView once the share is joined.
 */
public class ScreenShareFragment extends BaseFragment {

    public static ScreenShareFragment instance = null;
    /** The topic of the call whose share is shown; MainActivity sets it from navigateTo's argument. */
    public static String callId;

    public WebView webView;
    public TextView stoppedText;

    public ScreenShareFragment() {
        screenType = Screen.ScreenShare;
    }

    /** Whether the viewer is showing the share of this call. */
    public static boolean isScreenShare(String id) {
        // An unselected viewer or an empty id never matches, and the call lookup is then skipped.
        if (instance == null || !instance.isSelected() || TextUtils.isEmpty(id))
            return false;
        // callId is passed as both lookup keys; the id then matches either the topic itself or the
        // found call's meetingId.
        MeetingState call = ChatManager.getInstance().findCall(callId, callId);
        return id.equals(callId) || call != null && id.equals(call.meetingId);
    }

    @Override
    public void onAttach(Activity activity) {
        // From attach on, isScreenShare sees this viewer. This class never clears the reference,
        // so isScreenShare also requires isSelected.
        instance = this;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_screen_share, container, false);
        webView = view.findViewById(R.id.ssfWvScreen);
        stoppedText = view.findViewById(R.id.ssfTvWaiting);
        // JavaScript is on for the served page, and a plain WebViewClient makes links load inside
        // this WebView instead of another app.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the call is no longer known, the viewer closes at once.
        MeetingState call = ChatManager.getInstance().findCall(callId, callId);
        if (call == null) {
            MainActivity.instance.onBackPressed();
            return;
        }
        MainActivity.instance.setActionBarTexts("Back", "Screen share", app.chat.media.MeetingUtils.getDisplayName(call.shareUserId), null);
        // Without a URL the waiting text stays and the WebView is left as laid out.
        if (!TextUtils.isEmpty(call.screenShareUrl)) {
            showWebView();
            webView.loadUrl(call.screenShareUrl);
        }
    }

    /** A share (again) under way: the page shows. */
    public void showWebView() {
        stoppedText.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    /** The sharer stopped: the page goes and the viewer says so. */
    public void hideWebView() {
        // Loading a blank page stops the shared page before the view is hidden.
        webView.loadUrl("about:blank");
        webView.setVisibility(View.GONE);
        stoppedText.setVisibility(View.VISIBLE);
    }

    /** The user left the share: the viewer closes and the call shows again. */
    public void stopSharing() {
        // The page is dropped before navigating back to the call of the same topic.
        hideWebView();
        MainActivity.instance.navigateTo(Screen.CallView, callId);
    }
}
