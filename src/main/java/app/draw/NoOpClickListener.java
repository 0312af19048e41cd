/*
 * Click listener whose onClick does nothing; the LabelOverlay argument is ignored.
 */
package app.draw;

import android.view.View;

public class NoOpClickListener implements View.OnClickListener {

    public NoOpClickListener(LabelOverlay obj) {
    }

    @Override
    public void onClick(View view) {
        //no op
    }
}
