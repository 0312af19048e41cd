/*
 * Landing screen with three tabs, Meetings, Recordings and Settings, paged by a CustomViewPager
 * under a SlidingTabLayout. onCreateView builds the pager adapter, sets icons and colours, and
 * disables the Recordings tab when meeting recording is off. It then restores the last tab from
 * MainActivity.recordingTab. Each page change writes its index back to that field and applies the
 * matching screen's view state, so the field and the pager stay in step across rebuilt views.
 */
package app.meeting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.nirvana.apputils.CustomViewPager;
import com.pelvino.nirvana.apputils.SlidingTabLayout;

import app.chat.media.TabsPagerAdapter;

public class TabsFragment extends BaseFragment
{
    /**
     * Set in onAttach, before the superclass call.
     */
    public static TabsFragment instance = null;

    //
    public static Object sharedState = null;

    //view pager
    public CustomViewPager pager;
    //slide adapter
    public TabsPagerAdapter tabsAdapter;
    //
    public SlidingTabLayout tabLayout;

    //
    public boolean firstLoad = false;

    //icons
    public int[] icons = new int[]{ R.drawable.upcoming_unselected,
            R.drawable.upcoming_selected,
            R.drawable.recording_unselected,
            R.drawable.recording_selected,
            R.drawable.tab_settings_unselected,
            R.drawable.tab_setting_selected };

    //slide text
    public CharSequence[] titles;

    //number of tabs
    public int tabCount;

    public TabsFragment()
    {
        titles = new CharSequence[]{"Meetings", "Recordings", "Settings"};
        // Must match the three titles and the positions handled by onPageSelected, selectTab and
        // showPage.
        tabCount = 3;
        // Landing matches no case in showPage, so the showPage(screenType) call in onCreateView
        // leaves the pager on the tab that selectTab restored.
        screenType = MeetingModels.Screen.Landing;
        // Stays true only until the first onCreateView passes it to TabsPagerAdapter and clears
        // it, so a rebuilt view passes false.
        firstLoad = true;
    }

    /**
     * Does nothing until onCreateView has set both views. When meeting recording is off, index 1,
     * the Recordings tab, is disabled; otherwise it passes -1, which matches no tab. The pager is
     * then rebound so the tab strip is rebuilt with that setting.
     */
    public void updateTabVisibility()
    {
        if(tabLayout == null || pager == null)
            return;

        //disable the recordings tab when recording is off
        tabLayout.setDisableTab(!MainActivity.instance.loginUser.meetingRecordingOn ? 1 : -1);
        //
        tabLayout.setViewPager(pager);
    }

    @Override
    public void onAttach(@NonNull Activity context)
    {
        // The static instance is set before the superclass attach runs.
        instance = this;
        //
        super.onAttach(context);
    }

    @SuppressLint("CutPasteId")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //
        View rootView = inflater.inflate(R.layout.tabs_fragment, container, false);
        //
        icons = this.icons;
        titles = this.titles;

        //
        tabsAdapter = new TabsPagerAdapter(getChildFragmentManager(), screenType, titles, tabCount, firstLoad);
        //
        firstLoad = false;

        //init components
        pager = rootView.findViewById(R.id.pager);
        // Both views must be assigned before updateTabVisibility below, which otherwise returns
        // without effect.
        tabLayout = rootView.findViewById(R.id.tabs);

        //set icons
        tabLayout.setIcons(icons);

        //set adapter
        pager.setAdapter(tabsAdapter);

        //set tab color
        tabLayout.setBackgroundColor(MainActivity.instance.getResources().getColor(R.color.colorTab));
        tabLayout.setDistributeEvenly(true);

        //update tab visibility
        updateTabVisibility();

        //
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer()
        {
        });

        //restore index
        selectTab(MainActivity.instance.recordingTab);

        //
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            // Stores the position in MainActivity.recordingTab, which selectTab restores on the
            // next onCreateView, and then applies the matching screen's view state. Positions
            // outside 0 to 2 are only stored.
            @Override
            public void onPageSelected(int position)
            {
                //set recording tab
                MainActivity.instance.recordingTab = position;

                switch (position)
                {
                    case 0:
                        MainActivity.instance.applyViewState(MeetingModels.Screen.Meeting);
                        break;
                    case 1:
                        MainActivity.instance.applyViewState(MeetingModels.Screen.Recording);
                        break;
                    case 2:
                        MainActivity.instance.applyViewState(MeetingModels.Screen.Settings);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        //show page for the current screen
        showPage(screenType);

        //
        return rootView;
    }

    /**
     * Any index other than 1 or 2, such as -1, shows Meetings.
     */
    public void selectTab(int index)
    {
        switch (index)
        {
            case 0:
                showPage(MeetingModels.Screen.Meeting);
                break;
            case 1:
                showPage(MeetingModels.Screen.Recording);
                break;
            case 2:
                showPage(MeetingModels.Screen.Settings);
                break;

            default:
                showPage(MeetingModels.Screen.Meeting);
                break;
        }
    }

    /**
     * Requires pager to be set. Screens other than Meeting, Recording and Settings leave the
     * current page as is.
     */
    public void showPage(MeetingModels.Screen page)
    {
        switch (page)
        {
            case Meeting:
                pager.setCurrentItem(0);
                break;
            case Recording:
                pager.setCurrentItem(1);
                break;
            case Settings:
                pager.setCurrentItem(2);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
