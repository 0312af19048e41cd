package app.chat.media;

import android.Manifest;

/**
 * The runtime permissions the app asks for, with their manifest names.
 */
public enum Permission {
    CAMERA(Manifest.permission.CAMERA),
    RECORD_AUDIO(Manifest.permission.RECORD_AUDIO),
    ACCESS_FINE_LOCATION(Manifest.permission.ACCESS_FINE_LOCATION),
    READ_EXTERNAL_STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE),
    WRITE_CALENDAR(Manifest.permission.WRITE_CALENDAR);

    /**
     * The string handed to the platform's permission check and request calls.
     */
    public final String manifestName;

    Permission(String manifestName) {
        this.manifestName = manifestName;
    }
}
