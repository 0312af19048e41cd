/*
 * Click listener that does nothing; it ignores the adapter passed to its constructor.
 */
package app.meeting;

import android.view.View;

//No op listener

public class NoopClickListener implements View.OnClickListener
{
    public NoopClickListener(RecordingListFragment.RecordingAdapter adapter)
    {}

    @Override
    public void onClick(View v)
    {}
}
