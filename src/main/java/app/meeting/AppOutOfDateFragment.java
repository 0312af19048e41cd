/*
 * Full-screen notice that the installed app version is no longer supported. The layout is inflated
 * and filled in onCreateView. The title and first message carry the app name, and the download
 * icon is tinted grey. A second message shows the phone's current date, and a clickable span
 * inside it opens the system date settings. The download icon and the download button both open
 * the app store through MeetingUtils. The attached fragment is stored in the static instance
 * field, and onStart asks the main activity to update its navigation with false each time the
 * screen starts.
 */
package app.meeting;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.chat.media.MeetingUtils;
import app.text.StringUtils;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AppOutOfDateFragment extends BaseFragment {

    /**
     * Most recently attached fragment; onAttach assigns it before calling the superclass.
     */
    public static AppOutOfDateFragment instance = null;

    public TextView titleView, outOfDateView, dateSettingsView;
    public AppOutOfDateFragment() {
        // Stores the AppOutOfDate screen value in the inherited screenType field as soon as the
        // fragment is constructed.
        screenType = MeetingModels.Screen.AppOutOfDate;
    }

    @Override
    public void onAttach(Context context) {
        instance = this;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.app_out_of_date_fragment, container, false);
        ScrollView root = (ScrollView) rootView.findViewById(R.id.aoodfSvRoot);
        titleView = (TextView) rootView.findViewById(R.id.aoodfTvUpdateTitle);
        ImageView downloadImage = (ImageView) rootView.findViewById(R.id.aoodfIvDownload);
        outOfDateView = (TextView) rootView.findViewById(R.id.aoodfTvOutOfDate);
        dateSettingsView = (TextView) rootView.findViewById(R.id.aoodfTvDateSettings);
        Button downloadButton = (Button) rootView.findViewById(R.id.aoodfBtnDownload);

        // The title reads "Update " followed by MainActivity.appName.
        titleView.setText(StringUtils.newStringBuilder("Update ").append(MainActivity.appName).toString());

        int blackTextColor = 0xFF000000;
        titleView.setTextColor(blackTextColor);

        String currentTheme = MainActivity.currentTheme;

        // The cast assumes the download image's background is a StateListDrawable; any other
        // drawable type throws ClassCastException here. SRC_ATOP paints the grey only where the
        // icon already has pixels, so its shape is kept.
        StateListDrawable globalTheme = (StateListDrawable) downloadImage.getBackground();
        int iconColor = 0xFF888888;
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
        globalTheme.setColorFilter(new PorterDuffColorFilter(iconColor, mode));

        outOfDateView.setTextColor(blackTextColor);
        dateSettingsView.setTextColor(0xFF444444);

        String message = String.format("This version of %s is no longer supported. Please tap on \"Download\" to get the latest version from the Play Store.",
                MainActivity.appName
        );
        outOfDateView.setText(message);

        // Formats the device's current date as a two-digit day, the abbreviated month name in the
        // default locale and a four-digit year, joined by hyphens.
        String timeStamp = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime());
        message = String.format("Your phone's date is %s. If this is incorrect please correct your phone's date settings then restart %s.", timeStamp, MainActivity.appName);
        // The span added below uses fixed offsets. "Your phone's date is " is 21 characters, so
        // with an 11-character date (three-letter month) the words "date settings" start at 83 and
        // end before 96. A date string of another length moves those words away from the span, and
        // setSpan throws if the message is shorter than 96 characters.
        SpannableStringBuilder builder = new SpannableStringBuilder(message);
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // startActivityForResult here is the fragment's own method, so the request code 10
                // result is delivered back to this fragment.
                String action = Settings.ACTION_DATE_SETTINGS;
                startActivityForResult(new Intent(action), 10);
            }
        };
        // clickable range that opens the system date settings
        builder.setSpan(span, 83, 96, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The SPANNABLE buffer together with LinkMovementMethod on the next line is what routes
        // taps to the ClickableSpan; without the movement method its onClick would never run.
        dateSettingsView.setText(builder, TextView.BufferType.SPANNABLE);
        dateSettingsView.setMovementMethod(LinkMovementMethod.getInstance());
        int highlightColor = 0xff0000ff;
        // Opaque blue drawn behind the span while it is pressed.
        dateSettingsView.setHighlightColor(highlightColor);
        // The icon and the button below do the same thing: open the app store with the main
        // activity as context.
        downloadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeetingUtils.openAppStore(MainActivity.instance);
            }

        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeetingUtils.openAppStore(MainActivity.instance);
            }

        });
        // The root scroll view's background comes from the colorNotifyBg resource, read through
        // the main activity's resources.
        root.setBackgroundColor(MainActivity.instance.getResources().getColor(R.color.colorNotifyBg));
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen re-applies updateNavigation(false).
        MainActivity.instance.updateNavigation(false);
    }

    @Override
    public void onStop() {
        // Adds nothing beyond the superclass behaviour.
        super.onStop();
    }
}
