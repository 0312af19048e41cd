package app.meeting;

import android.view.View;

/**
 * Forwards view clicks to the AppController it was built with.
 */
public class ViewClickRelay implements View.OnClickListener {

    public final AppController target;

    public ViewClickRelay(AppController t) {
        target = t;
    }

    @Override
    public void onClick(View view) {
        target.handleClick();
    }
}
