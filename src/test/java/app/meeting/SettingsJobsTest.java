package app.meeting;

import com.pelvino.nirvana.AppDriver;
import com.pelvino.nirvana.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chat.media.Prefs;

import static app.meeting.MeetingJobsTest.tap;
import static app.meeting.MeetingJobsTest.type;
import static com.pelvino.nirvana.AppDriver.settle;
import static com.pelvino.nirvana.AppDriver.shown;
import static com.pelvino.nirvana.AppDriver.signIn;
import static com.pelvino.nirvana.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The settings tab's jobs (issue 16), from MainActivity's start, with the engine stand-in as the server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Before
    public void freshApp() {
        AppDriver.freshApp();
    }

    /** Signs in and opens the Settings tab. */
    static SettingsFragment settingsTab(MainActivity activity) {
        ((TabsFragment) shown(activity)).tabLayout.tabStrip.getChildAt(2).performClick();
        settle();
        return SettingsFragment.instance;
    }

    @Test
    public void changedDisplayNameIsKeptAndShownWhenSettingsReopen() {
        MainActivity activity = signIn();
        tap(settingsTab(activity), "profile");
        MeetingDialog profile = (MeetingDialog) shown(activity);
        type(profile, "nickname", "Annie Lee");
        activity.onBackPressed();
        settle();

        assertTrue(texts(activity).toString(), texts(activity).contains("Annie Lee"));
        MeetingModels.MeetingOptions saved = (MeetingModels.MeetingOptions) Prefs.loadObject(MainActivity.loginUser.mobileNo + "_pref.dat");
        assertEquals("Annie Lee", saved.nickname);
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity activity = signIn();
        tap(settingsTab(activity), "about");

        assertEquals("about", ((MeetingDialog) shown(activity)).settingType);
        assertTrue(texts(activity).toString(), texts(activity).contains("Version") && texts(activity).contains("1.0000"));
    }
}
