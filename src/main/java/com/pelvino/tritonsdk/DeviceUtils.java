package com.pelvino.tritonsdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small checks and formatting helpers the SDK shares.
 */
public final class DeviceUtils {

    /**
     * True for an id that holds nothing but white space (or nothing at all), which GroupStore
     * rejects before querying.
     */
    public static boolean isBlank(String value) {
        // trim removes every character up to U+0020, so tabs and newlines also count as blank.
        return value == null || value.trim().length() == 0;
    }

    /** Formats a time in milliseconds with the given SimpleDateFormat pattern, e.g. "yyMMddHHmmssSSS". */
    public static String formatTimestamp(String pattern, long millis) {
        // Locale.US keeps the digits ASCII whatever the device locale. Each call gets a new
        // formatter because SimpleDateFormat isn't thread-safe.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /** dp to pixels at the screen's density, rounded to the nearest pixel. */
    public static int dpToPx(int dp) {
        // Example: 10 dp at density 2.75 is 27.5, and adding 0.5 before truncating gives 28 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /** The screen's {width, height} in pixels. */
    public static int[] getScreenSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Read from the system resources, not from an activity.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /** Closes the soft keyboard shown over the window. */
    public static void hideKeyboard(Activity activity, Window window) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0: the keyboard is hidden however it was opened.
        imm.hideSoftInputFromWindow(window.getDecorView().getWindowToken(), 0);
    }
}
