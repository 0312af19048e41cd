package com.pelvino.nirvana;

/** What the picture-in-picture player (PicInPicActivity) does when its mode changes. */
public class PipState {
    public interface PipListener {
        void onPipModeChanged(boolean inPip);
    }

    /**
     * The single shared instance. Its listener is a public field, so assigning a new one replaces
     * the window-closing behaviour.
     */
    public static final PipState instance = new PipState();

    /** Leaving picture-in-picture closes the player's window. */
    public PipListener listener = new PipListener() {
        @Override
        public void onPipModeChanged(boolean inPip) {
            // Entering picture-in-picture does nothing here. Only leaving it closes the window.
            if (!inPip)
                PipWindow.close();
        }
    };
}
