package app.video.recorder;

import android.view.Surface;

/**
 * Camera helpers shared by the recorder dialogs.
 */
public class DB_Common {
    /**
     * The JPEG orientation for a still: the display rotation (Surface.ROTATION_*) turned into the
     * degrees a portrait device adds, plus the sensor's own orientation. A back camera at 90
     * degrees held upright (ROTATION_0) gives (90 + 90 + 270) % 360 = 90.
     */
    public static int getJpegOrientation(int displayRotation, int sensorOrientation) {
        int degrees;
        // ROTATION_0 and any unlisted value take the default of 90.
        switch (displayRotation) {
            case Surface.ROTATION_90:
                degrees = 0;
                break;
            case Surface.ROTATION_180:
                degrees = 270;
                break;
            case Surface.ROTATION_270:
                degrees = 180;
                break;
            default:
                degrees = 90;
                break;
        }
        // The +270 turns by -90, so the result is degrees + sensor - 90 within 0..359. At
        // ROTATION_90 with sensor 90 this gives (0 + 90 + 270) % 360 = 0.
        return (degrees + sensorOrientation + 270) % 360;
    }
}
