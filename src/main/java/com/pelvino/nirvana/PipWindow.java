package com.pelvino.nirvana;

import app.chat.media.ToastUtils;

/** The picture-in-picture player's window. */
public class PipWindow {
    /** The app gets back the navigation that PicInPicActivity hid, and the toasts it took. */
    public static void close() {
        // With no main activity there is nothing to restore, so closing does nothing.
        if (MainActivity.instance != null) {
            MainActivity.instance.updateNavigation(true);
            ToastUtils.init(MainActivity.instance);
        }
    }
}
