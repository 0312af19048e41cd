/*
 * Shows the start screen before sign-in. onCreateView wires the sign-in, join and settings
 * controls and the tappable version label. It shows either the normal layout or a WebView with the
 * privacy page, depending on showPrivacy at view creation. Taps navigate through
 * MainActivity.navigateTo: sign-in goes to the SignIn screen when a network is available, while
 * join and the version label open a SettingsItem screen chosen by the SETTING_TYPE key. The static
 * instance, set on attach, lets other code ask whether this screen is selected.
 */
package app.meeting;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chat.media.MeetingUtils;
import app.text.StringUtils;
import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class LoginFragment extends SettingsBaseFragment implements View.OnClickListener {
    public TextView signUpText;
    public TextView joinText;
    public TextView versionText;
    public ImageView settingsIcon;
    public WebView privacyWeb;
    public RelativeLayout rootLayout;
    /**
     * Set in onAttach and read by isLoginShowing.
     */
    public static LoginFragment instance = null;
    /**
     * Read only in onCreateView, so a change affects the next view created. The sign-in tap resets
     * it to false.
     */
    public boolean showPrivacy = false;
    public AlertDialog dialog;

    public LoginFragment() {
        super();
        screenType = MeetingModels.Screen.Login;
    }

    public static boolean isLoginShowing() {
        // With no attached instance yet, the login screen is reported as not showing.
        if (instance == null) {
            return false;
        }

        return instance.isSelected();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        instance = this;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        // Closes this fragment's dialog and any MeetingUtils alert on pause, so neither stays on
        // screen over a paused fragment.
        if (dialog != null)
            if (dialog.isShowing())
                dialog.dismiss();
        MeetingUtils.dismissAlert();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        rootLayout = v.findViewById(R.id.flRlRoot);
        privacyWeb = v.findViewById(R.id.flWbSignUp);
        signUpText = v.findViewById(R.id.flTvSignUp);
        versionText = v.findViewById(R.id.flTvVersion);
        joinText = v.findViewById(R.id.flTvJoinMeeting);
        settingsIcon = v.findViewById(R.id.flIvSettings);
        signUpText.setOnClickListener(this);
        settingsIcon.setOnClickListener(this);
        TextView tv = v.findViewById(R.id.flTvAppName);
        tv.setText(String.valueOf(StringUtils.newStringBuilder("Get ").append(MainActivity.appName).append("!")));
        joinText.setText("Join a Meeting");
        joinText.setOnClickListener(this);
        signUpText.setText("Sign In");
        updateVersionText();
        // The version label opens the About page, whose title is built from MainActivity.appName,
        // for example "About X" when the name is X.
        versionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("SETTING_LEFT", "left");
                inputs.put("SETTING_TYPE", "about");
                inputs.put("SETTING_TITLE", "About " + MainActivity.appName);
                MainActivity.instance.navigateTo(MeetingModels.Screen.SettingsItem, inputs);
            }
        });
        // The client is set before any load, so pages opened from links stay inside this WebView.
        privacyWeb.setWebViewClient(new LoginWebViewClient());
        if (showPrivacy) {
            rootLayout.setVisibility(View.GONE);
            privacyWeb.setVisibility(View.VISIBLE);
            privacyWeb.getSettings().setLoadsImagesAutomatically(true);
            privacyWeb.getSettings().setJavaScriptEnabled(true);
            privacyWeb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            String url = String.format("https://%s/privacy.html", getActivity().getResources().getString(R.string.app_primary_sub_domain));
            privacyWeb.loadUrl(url);
        } else {
            rootLayout.setVisibility(View.VISIBLE);
            privacyWeb.setVisibility(View.GONE);
        }
        return v;
    }

    public void updateVersionText() {
        SpannableString content = new SpannableString("Version: 3.1.18221103");
        // The span runs from 0 to the text length, so the whole label is underlined.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        versionText.setText(content);
    }

    @Override
    public void onClick(View v) {
        boolean network;
        switch (v.getId()) {
            case R.id.flTvSignUp:
                showPrivacy = false;
                // Without a network, sign-in shows a connection error instead of navigating.
                network = MeetingUtils.isNetworkAvailable(MainActivity.instance);
                if (network)
                    MainActivity.instance.navigateTo(MeetingModels.Screen.SignIn, true);
                else
                    MeetingUtils.showConnectionError(false);
                break;
            case R.id.flIvSettings:
                // switches the default night mode and re-applies it to every active delegate
                androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode() == androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
                        ? androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO : androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case R.id.flTvJoinMeeting:
                // Uses the same SettingsItem route as the version label, with SETTING_TYPE set to
                // "join".
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("SETTING_TYPE", "join");
                inputs.put("SETTING_TITLE", "Join a Meeting");
                inputs.put("SETTING_LEFT", "left");
                MainActivity.instance.navigateTo(MeetingModels.Screen.SettingsItem, inputs);
                break;
        }
    }

    public static class LoginWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels the original load, and the explicit loadUrl loads the same
            // URL again in this view.
            view.loadUrl(url);
            return true;
        }
    }
}
