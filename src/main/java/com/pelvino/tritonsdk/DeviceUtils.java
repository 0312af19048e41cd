package com.pelvino.tritonsdk;

/**
 * Small checks the SDK's stores share.
 */
public final class DeviceUtils {

    /**
     * True for an id that holds nothing but white space (or nothing at all), which GroupStore
     * rejects before querying.
     */
    public static boolean isMinLength(String value) {
        return value == null || value.trim().length() == 0;
    }
}
