package app.chat.media;

import android.app.Fragment;
import android.app.FragmentManager;

import androidx.legacy.app.FragmentPagerAdapter;

import app.meeting.MeetingFragment;
import app.meeting.MeetingModels.Screen;
import app.meeting.RecordingListFragment;
import app.meeting.SettingsFragment;

/**
 * The landing tabs' pages, in TabsFragment's order: meetings, recordings and settings. The pages
 * are platform fragments, kept by the fragment manager under the pager's id, so a rebuilt pager
 * gets the same pages back.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {
    public final CharSequence[] titles;
    public final int count;

    public TabsPagerAdapter(FragmentManager manager, Screen screen, CharSequence[] titles, int count, boolean firstLoad) {
        super(manager);
        this.titles = titles;
        // getPageTitle indexes titles by position, so count must not exceed titles.length.
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0, and any position past 2, gives the meetings page. A page is built here only
        // when the fragment manager has none stored for that position.
        switch (position) {
            case 1:
                return new RecordingListFragment();
            case 2:
                return new SettingsFragment();
            default:
                return new MeetingFragment();
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
