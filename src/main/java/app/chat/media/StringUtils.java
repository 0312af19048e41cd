/*
 * Small string helpers: format passes its arguments to String.format, and identity returns its
 * input unchanged.
 */
package app.chat.media;

import java.util.HashMap;

public class StringUtils {
    public static final int NONE = 0;

    static {
        new HashMap<>();
        new HashMap<>();
    }

    public static String format(String description, String... params) {
        return String.format(description, params);
    }

    public static String identity(String value) {
        return value;
    }
}
