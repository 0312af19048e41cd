package app.chat.media;

import android.view.View;

/** Click hooks of the app's views. */
public class UiHandler {

    /** Handles a click on one of the listener's views (ViewFlashTask calls it once a flash ends). */
    public interface ViewClickListener {
        /**
         * One listener may serve several views, so view tells them apart.
         */
        void handleClick(View view);
    }
}
