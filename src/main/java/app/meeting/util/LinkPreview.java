package app.meeting.util;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Matcher;

/**
 * Finds the web link of a chat text, the one a link preview shows.
 */
public class LinkPreview {

    public static boolean hasLink(String text) {
        return build(text) != null;
    }

    /** The first web link in the text, or null when it has none. */
    public static String build(String text) {
        // Null and empty text both give null without running the matcher.
        if (TextUtils.isEmpty(text))
            return null;
        final Matcher matcher = Patterns.WEB_URL.matcher(text);
        // find() looks anywhere in the text, and only the first match is returned.
        return matcher.find() ? matcher.group() : null;
    }
}
