package com.pelvino.tritonsdk;

/**
 * The frame rate this device offers the engine for camera capture: the 15 fps VideoBridge
 * captures at.
 */
public final class DeviceTier {

    private DeviceTier() {
    }

    public static int getLevel() {
        // A fixed value that doesn't depend on the hardware.
        return 15;
    }
}
