package app.meeting;

import app.chat.media.PopupMenu2;

/** The popup menu on screen: PopupMenu2.show registers it, so a tap elsewhere can close it. */
public class PopupManager {

    public static PopupMenu2 instance;

    /** Whether a popup is showing; with a tag, whether the one showing has that tag. */
    public static boolean isShowing(Object tag) {
        // With no tag, any showing popup counts; with a tag, it must equal the registered popup's
        // tag.
        return instance != null && instance.isShowing() && (tag == null || tag.equals(instance.tag));
    }
}
