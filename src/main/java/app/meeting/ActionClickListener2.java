/*
 * Forwards a click on whatever view it is attached to straight to the shared controller's
 * performAction, with no checks or arguments.
 */
package app.meeting;

import android.view.View;

public class ActionClickListener2 implements View.OnClickListener {

    public final AppController meeting;

    @Override
    public void onClick(View v) {
        meeting.performAction();
    }

    public ActionClickListener2(AppController meeting) {
        this.meeting = meeting;
    }
}
