package app.meeting;

import android.view.View;

/**
 * Forwards view clicks to the DocShareManager it was built with.
 */
public class ViewClickRelay implements View.OnClickListener {

    public final DocShareManager target;

    public ViewClickRelay(DocShareManager t) {
        target = t;
    }

    @Override
    public void onClick(View view) {
        target.handleClick();
    }
}
