package app.meeting.util;

/**
 * The style of the app's popup menus; 0 is the default one.
 */
public class PopupStyles {
    /**
     * Static, so one value holds for the whole process.
     */
    public static int defaultStyle = 0;
}
