/*
 * Click handler that ignores the adapter it receives and on every click calls the main activity's
 * shareMeeting with 1 and null.
 */
package app.meeting;

import android.view.View;

import com.pelvino.nirvana.MainActivity;

public class ActionClickListener implements View.OnClickListener {

        public ActionClickListener(SettingsAdapter adapter) {
            super();
        }

        @Override
        public void onClick(View view) {
            MainActivity.instance.shareMeeting(1, null);
        }

    }
