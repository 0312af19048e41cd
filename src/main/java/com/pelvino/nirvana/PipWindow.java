package com.pelvino.nirvana;

/** The picture-in-picture player's window. */
public class PipWindow {
    /** The app gets back the navigation that PicInPicActivity hid. */
    public static void close() {
        if (MainActivity.instance != null)
            MainActivity.instance.updateNavigation(true);
    }
}
