package com.pelvino.tritonsdk;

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
    public static boolean isMinLength(String value) {
        return value == null || value.trim().length() == 0;
    }

    /** Formats a time in milliseconds with the given SimpleDateFormat pattern, e.g. "yyMMddHHmmssSSS". */
    public static String formatTimestamp(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }
}
