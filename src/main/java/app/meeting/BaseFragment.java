/*
 * Base class for the meeting screens' fragments. Each subclass sets screenType in its constructor.
 * The base keeps `started` true between onStart and onStop, and records the most recently started
 * screen in a static field shared by all instances. On attach it reports its screen to the host
 * activity, which must implement OnFragmentSelectedListener.
 */
package app.meeting;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class BaseFragment extends Fragment {
    /**
     * Shared by every fragment instance and updated in onStart. onStop never resets it, so it
     * still holds the last recorded screen after that fragment stops.
     */
    public static MeetingModels.Screen lastStartedScreen = MeetingModels.Screen.None;
    public OnFragmentSelectedListener listener;
    public MeetingModels.Screen screenType = MeetingModels.Screen.None;
    public boolean started = false;

    public interface OnFragmentSelectedListener {
        void onScreenChanged(MeetingModels.Screen screen);
    }

    public boolean isSelected() {
        return this.started && lastStartedScreen == this.screenType ? true : this.started;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.listener = (OnFragmentSelectedListener) activity;
        } catch (ClassCastException e) {
            // A host that does not implement the interface fails at attach time, with a message
            // naming the activity.
            throw new ClassCastException(activity.toString() + " must implement OnFragmentSelectedListener");
        }
        if (this.listener != null) {
            // The screen is reported at attach time, so a subclass must set screenType in its
            // constructor for the right value to be sent.
            this.listener.onScreenChanged(this.screenType);
        }
    }

    public BaseFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.started = true;
        // some screens are never recorded as the last started screen
        switch (this.screenType.ordinal()) {
            case 4:
            case 6:
            case 9:
            case 10:
                return;
            default:
                lastStartedScreen = this.screenType;
                return;
        }
    }

    @Override
    public void onStop() {
        this.started = false;
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
