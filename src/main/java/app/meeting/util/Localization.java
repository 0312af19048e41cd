package app.meeting.util;

/**
 * The index of the app's language in its language list; 0 is the default, English.
 */
public class Localization {
    /**
     * Static, so one value holds for the whole process.
     */
    public static int languageIndex = 0;
}
