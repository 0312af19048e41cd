/*
 * Opens a popup menu for one recording row. It reuses the participant menu layout, hides its
 * private audio and private chat items, and retitles the mute item to Play. Item clicks go to a
 * RecordingMenuListener built for the fragment and this row's recording.
 */
package app.meeting;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

//Participant menu functions listener
public class ParticipantMenuListener3 implements View.OnClickListener
{

    public final RecordingListFragment.RecordingAdapter listAdapter;
    public final RecordingListFragment.RecordingAdapter.RecordingViewHolder holder;
    public final MeetingModels.RecordingInfo item;

    public ParticipantMenuListener3(RecordingListFragment.RecordingAdapter listAdapter,
            RecordingListFragment.RecordingAdapter.RecordingViewHolder holder,
            MeetingModels.RecordingInfo item)
    {

        this.listAdapter = listAdapter;
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onClick(View v)
    {
        final RecordingListFragment fragment = listAdapter.fragment;
        RecordingListFragment.RecordingAdapter.RecordingViewHolder holder = this.holder;
        MeetingModels.RecordingInfo item = this.item;

        // Each tap builds a new popup anchored to this row's more button and stores it on the
        // fragment, replacing the previous one.
        fragment.moreMenu = new PopupMenu(MainActivity.instance, holder.moreButton);

        //set menu items
        fragment.moreMenu.getMenuInflater().inflate(R.menu.participant_more_menu, fragment.moreMenu.getMenu());

        //
        MenuItem playMenu = fragment.moreMenu.getMenu().findItem(R.id.action_mute);

        //hide stuffs
        fragment.moreMenu.getMenu().findItem(R.id.action_private_audio).setVisible(false);
        fragment.moreMenu.getMenu().findItem(R.id.action_private_chat).setVisible(false);

        //set title
        playMenu.setTitle("Play");

        //
        fragment.moreMenu.setOnMenuItemClickListener(new RecordingMenuListener(fragment, item));
        // The menu is shown only after its listener is attached, so the first selection already
        // reaches RecordingMenuListener.
        fragment.moreMenu.show();
    }



}
