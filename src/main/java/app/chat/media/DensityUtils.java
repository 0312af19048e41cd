/*
 * Caches display facts about a static activity: density, orientation and a small, medium or large
 * size class, all refreshed by refreshZoom. It also converts dp to pixels and takes a one-off
 * screen size snapshot. activity must be assigned before refreshZoom or getScreenInfo is called,
 * and dpToPx returns 0 until refreshZoom has set density.
 */
package app.chat.media;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DensityUtils {
    public static Activity activity = null;
    public static float density;
    public static boolean isTablet;
    public static boolean isInitialized;
    public static boolean isLandscape;
    /** A fixed 60 dp tab strip (SlidingTabLayout); off. */
    public static boolean isDebug;
    public static boolean isHighDensity;
    /** The screen's size class, from its smallest width. */
    public static boolean isSmall, isMedium, isLarge;

    public static int dpToPx(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: at density 2.75, 10 dp gives
        // 27.5 + 0.5 = 28 px.
        return (int) (density * dp + 0.5f);
    }

    /** Reads the density and orientation of activity's display again. */
    public static void refreshZoom() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        density = metrics.density;
        isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        isHighDensity = density >= 2;
        int smallestWidth = activity.getResources().getConfiguration().smallestScreenWidthDp;
        // A smallest width of 320 dp is small, 411 dp is medium, and 600 dp or more is large.
        isSmall = smallestWidth < 360;
        isLarge = smallestWidth >= 600;
        isMedium = !isSmall && !isLarge;
        isInitialized = true;
    }

    public static ScribbleScreenInfo getScreenInfo() {
        // getting screen information
        ScribbleScreenInfo screenInformation = new ScribbleScreenInfo();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenInformation.width = metrics.widthPixels;
        screenInformation.height = metrics.heightPixels;
        // A square display counts as portrait, since only a strictly greater width means
        // landscape.
        screenInformation.orientation = screenInformation.width > screenInformation.height ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        return screenInformation;
    }

    public static class ScribbleScreenInfo {

        public int orientation;
        public int width;
        public int height;

        @Override
        public String toString() {
            return "";
        }
    }
}
