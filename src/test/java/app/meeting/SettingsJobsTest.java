/*
 * Drives the Settings tab of a signed-in MainActivity through Robolectric and checks each job's
 * visible result, its saved state and the requests that ShadowMocaSDKInterface recorded by code.
 * Each test reaches a screen through settingsTab or MeetingJobsTest.open, then acts on rows with
 * the shared tap, type and row helpers. The static settingsTab is also called from SignInJobsTest.
 * Checks read static app state such as MainActivity.loginUser, SettingsFragment.instance and
 * Prefs.currentInstance, so every test first runs AppDriver.freshApp in the @Before method.
 */
package app.meeting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.pelvino.nirvana.AppDriver;
import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.TritonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.chat.media.MediaJobsTest;
import app.chat.media.Prefs;
import standin.ShadowMocaSDKInterface;

import static app.meeting.MeetingJobsTest.open;
import static app.meeting.MeetingJobsTest.row;
import static app.meeting.MeetingJobsTest.tap;
import static app.meeting.MeetingJobsTest.type;
import static com.pelvino.nirvana.AppDriver.settle;
import static com.pelvino.nirvana.AppDriver.shown;
import static com.pelvino.nirvana.AppDriver.signIn;
import static com.pelvino.nirvana.AppDriver.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings tab's jobs (issue 16), from MainActivity's start, with the engine stand-in as the server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Runs before every test, so each one starts through AppDriver.freshApp rather than from
     * wherever the previous test left the app.
     */
    @Before
    public void freshApp() {
        AppDriver.freshApp();
    }

    /** Signs in and opens the Settings tab. */
    static SettingsFragment settingsTab(MainActivity activity) {
        ((TabsFragment) shown(activity)).tabLayout.tabStrip.getChildAt(2).performClick();
        // The click goes to the tab strip's child at index 2, the third tab, and settle runs the
        // queued work so the fragment exists before it is read; the cast needs TabsFragment to be
        // shown, so the caller must already be signed in.
        settle();
        // The fragment comes from the static SettingsFragment.instance field, not from the
        // activity's fragment manager.
        return SettingsFragment.instance;
    }

    /**
     * A new nickname must end up in three places: the prefs object file, the SDK's profile display
     * name and the last request sent under code 11012.
     */
    @Test
    public void changedDisplayNameIsKeptAndShownWhenSettingsReopen() {
        MainActivity activity = signIn();
        tap(settingsTab(activity), "profile");
        MeetingDialog profile = (MeetingDialog) shown(activity);
        type(profile, "nickname", "Annie Lee");
        // The name is only checked after back and settle, so storing it when the dialog closes is
        // what this test covers.
        activity.onBackPressed();
        settle();

        assertTrue(texts(activity).toString(), texts(activity).contains("Annie Lee"));
        // The saved options file is named after the signed-in user's mobileNo followed by
        // "_pref.dat".
        MeetingModels.MeetingOptions saved = (MeetingModels.MeetingOptions) Prefs.loadObject(MainActivity.loginUser.mobileNo + "_pref.dat");
        assertEquals("Annie Lee", saved.nickname);
        assertEquals("Annie Lee", Moca.instance().getProfileDisplayName());
        List<String> updates = ShadowMocaSDKInterface.sent(11012);
        // Only the latest update is checked; its value is the Base64 of the name, built with the
        // same TritonUtil helper, just before the request's closing tags.
        assertTrue(updates.toString(), updates.get(updates.size() - 1).endsWith("<c>displayname</c><c>" + TritonUtil.base64EncodeString("Annie Lee") + "</c></r>"));
    }

    @Test
    public void clearedPhotoIsRemoved() throws Exception {
        // Ann's photo where the SDK keeps the signed-in user's picture.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".sdkcache/custompicsann@example.com.jpg");
        // mkdirs creates the hidden cache folder, which a fresh files directory does not have.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8 by 8 bitmap compressed as JPEG at quality 90 gives a small but valid image file
            // for the app to remove.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MainActivity activity = signIn();
        tap(settingsTab(activity), "profile");
        MeetingDialog profile = (MeetingDialog) shown(activity);
        tap(profile, "profilePhoto");
        // The first item of the photo choices starts removal, which then asks for confirmation
        // through the dialog's positive button.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        InCallJobsTest.tapDialog(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Photo deleted", ShadowToast.getTextOfLatestToast());
        // Exactly one request under code 1028 must go, the file must be gone and the user's
        // profilePicture must be an empty string.
        assertEquals(1, ShadowMocaSDKInterface.sent(1028).size());
        assertFalse(photo.exists());
        assertEquals("", MainActivity.loginUser.profilePicture);
        // With no picture left, the siTvProfile view on the photo row is visible again.
        assertTrue(row(profile, "profilePhoto").findViewById(R.id.siTvProfile).isShown());
    }

    @Test
    public void chosenPhotoReachesTheServerAndShows() throws Exception {
        MainActivity activity = signIn();
        tap(settingsTab(activity), "profile");
        MeetingDialog profile = (MeetingDialog) shown(activity);
        tap(profile, "profilePhoto");
        // The second item launches a picker for a result instead, which the test answers itself.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        File photo = MediaJobsTest.picture("me.jpg");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The started-for-result intent is fed back with RESULT_OK and a file Uri, as a picker
        // would return it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        settle();

        // Uploaded under the transfer's id, which the upload's announcement names.
        Matcher upload = Pattern.compile("<c>(cp[^<]+)</c>").matcher(ShadowMocaSDKInterface.sent(1097).get(0));
        assertTrue(upload.find());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), ShadowMocaSDKInterface.storedFile(upload.group(1)));
        // Once a photo is set, the siTvProfile view on the row is hidden.
        assertFalse(row(profile, "profilePhoto").findViewById(R.id.siTvProfile).isShown());
    }

    @Test
    public void shareSendsThePersonalMeetingLink() {
        MainActivity activity = signIn();
        MeetingDialog start = open(activity, R.id.fmLlMeeting);
        // The send icon on the "upcoming" row starts a chooser, and the ACTION_SEND intent is read
        // from the chooser's EXTRA_INTENT.
        row(start, "upcoming").findViewById(R.id.siTvSend).performClick();

        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must end with "meetingid=" followed by the personal meeting id saved in
        // prefs.
        String pmi = Prefs.currentInstance.getString("PERSONAL_MEETING_ID", "");
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).endsWith("meetingid=" + pmi));
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity activity = signIn();
        tap(settingsTab(activity), "about");

        // The dialog opened from the "about" row reports settingType "about", and its texts must
        // include "Version" and the string "1.0000".
        assertEquals("about", ((MeetingDialog) shown(activity)).settingType);
        assertTrue(texts(activity).toString(), texts(activity).contains("Version") && texts(activity).contains("1.0000"));

        // "policy" replaces the dialog with LoginFragment showing its privacy web view; back must
        // then return to the tabs, with Settings selected and currentView Landing, not to the
        // login screen.
        tap((MeetingDialog) shown(activity), "policy");
        assertTrue(((LoginFragment) shown(activity)).privacyWeb.isShown());
        activity.onBackPressed();
        settle();
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof TabsFragment);
        assertTrue(SettingsFragment.instance.isSelected());
        assertEquals(MeetingModels.Screen.Landing, MainActivity.currentView);
    }

    @Test
    public void privacyPolicyShowsAfterSignOutAndSignIn() {
        // After signing out and in again through the login screen, the same path to the privacy
        // page must still work and back must again leave Settings selected.
        MainActivity activity = signIn();
        tap(settingsTab(activity), "signOut");
        // On the login screen flTvSignUp opens the sign-in form, which AppDriver.fillSignIn then
        // completes.
        activity.findViewById(R.id.flTvSignUp).performClick();
        settle();
        AppDriver.fillSignIn(activity);
        settle();

        tap(settingsTab(activity), "about");
        tap((MeetingDialog) shown(activity), "policy");
        assertTrue(String.valueOf(shown(activity)), ((LoginFragment) shown(activity)).privacyWeb.isShown());
        activity.onBackPressed();
        settle();
        assertTrue(SettingsFragment.instance.isSelected());
    }
}
