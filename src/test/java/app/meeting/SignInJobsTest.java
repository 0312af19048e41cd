/*
 * Exercises the login screen and sign-in through Robolectric: AppDriver.start opens MainActivity
 * and ShadowMocaSDKInterface answers as the server, with hooks that set up refusals such as an
 * expired licence, a certificate failure or a required client version, either before or after
 * start. openSignIn and signIn fill the sign-in form with fixed credentials, and sentLogin pulls
 * the decoded meetinglogin XML out of the recorded 20010 requests, so tests can check what was or
 * was not sent. Outcomes are read from the shown fragment, the latest toast or alert,
 * MainActivity.loginUser and Prefs.currentInstance. openSignIn and signIn are static and
 * package-visible; SettingsJobsTest.settingsTab is reused for sign-out.
 */
package app.meeting;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.util.TypedValue;

import com.pelvino.nirvana.AppDriver;
import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.tritonsdk.TritonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.security.MessageDigest;

import app.chat.media.MeetingUtils;
import app.chat.media.Prefs;
import standin.ShadowMocaSDKInterface;

import static com.pelvino.nirvana.AppDriver.settle;
import static com.pelvino.nirvana.AppDriver.shown;
import static com.pelvino.nirvana.AppDriver.start;
import static com.pelvino.nirvana.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login screen's jobs (issue 10), from MainActivity's start, with the engine stand-in as the
 * server: sign in, the checks that refuse it, forgot password and sign out.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * Runs before every test, so each starts through AppDriver.freshApp and not from the state of
     * an earlier test.
     */
    @Before
    public void freshApp() {
        AppDriver.freshApp();
    }

    /** The login screen's "Sign In": the sign-in screen. */
    static SignInController openSignIn(MainActivity activity) {
        // Despite its id, flTvSignUp opens the sign-in screen; settle lets the fragment change
        // finish so shown returns it.
        activity.findViewById(R.id.flTvSignUp).performClick();
        settle();
        return (SignInController) shown(activity);
    }

    /** Ann signs in with that password through the sign-in screen. */
    static SignInController signIn(MainActivity activity, String password) {
        // Fields are set directly rather than typed, then the button is clicked; the screen is
        // returned even when sign-in fails, so callers can read its error text or check that it is
        // still shown.
        SignInController screen = openSignIn(activity);
        screen.emailField.setText("ann@example.com");
        screen.passwordField.setText(password);
        screen.displayNameField.setText("Ann");
        screen.signInButton.performClick();
        settle();
        return screen;
    }

    /** The <meetinglogin> of the last sign-in or guest join sent to the engine, null if none went. */
    private static String sentLogin() {
        // Splitting on </?c> cuts each request at every opening and closing c tag; each piece is
        // Base64-decoded and kept if it starts with meetinglogin, and requests are scanned in
        // order, so the last match wins.
        String login = null;
        for (String request : ShadowMocaSDKInterface.sent(20010))
            for (String value : request.split("</?c>"))
                if (TritonUtil.base64DecodeString(value).startsWith("<meetinglogin>"))
                    login = TritonUtil.base64DecodeString(value);
        return login;
    }

    /** Joins the meeting with that id as Gus through the login screen's join form. */
    private static void joinAsGuest(MeetingDialog form, String id) {
        // Fills the meeting id and display name rows, then presses the button on the joinMeeting
        // row.
        MeetingJobsTest.type(form, "MEETING_ID", id);
        MeetingJobsTest.type(form, "MEETING_DNAME", "Gus");
        MeetingJobsTest.row(form, "joinMeeting").findViewById(R.id.siBtnTitle).performClick();
        settle();
    }

    /** Whether the window's theme is a light one now. */
    private static boolean lightTheme(MainActivity activity) {
        // resolveAttribute returns false when the theme lacks isLightTheme; when it is found, a
        // boolean attribute's data is nonzero for true, so both must hold.
        TypedValue light = new TypedValue();
        return activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true) && light.data != 0;
    }

    private static String alertMessage() {
        // The latest dialog may already be dismissed, so its message is returned only while it is
        // showing, otherwise null.
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return alert != null && alert.isShowing() ? String.valueOf(shadowOf(alert).getMessage()) : null;
    }

    @Test
    public void signInReachesLandingWithTheUsersMeetingsAndMeetingId() throws Exception {
        // Recording is on, and the required client version is the app's own versionCode, so the
        // version check passes and sign-in goes through.
        ShadowMocaSDKInterface.enableRecording(true);
        ShadowMocaSDKInterface.requireClientVersion(RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionCode);
        MainActivity activity = start();
        signIn(activity, "secret");

        // The expected password is the MD5 of "secret" as 32 lowercase hex digits: signum 1 makes
        // BigInteger read the digest as unsigned, and %032x puts back leading zeros the number
        // drops, so a digest whose first byte is 0x0a would otherwise print 31 digits.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("secret".getBytes())));
        assertTrue(sentLogin(), sentLogin().contains("<password>" + md5 + "</password>"));
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof TabsFragment);
        assertEquals("ann@example.com", MainActivity.loginUser.mobileNo);
        String pmi = Prefs.currentInstance.getString("PERSONAL_MEETING_ID", "");
        // The personal meeting id saved after sign-in is six characters long.
        assertEquals(6, pmi.length());
        // Some 2372 request must carry "mggetmeetings", and exactly one 2353 request must have
        // gone.
        String requests = String.valueOf(ShadowMocaSDKInterface.sent(2372));
        assertTrue(requests, requests.contains("mggetmeetings"));
        assertEquals(1, ShadowMocaSDKInterface.sent(2353).size());
    }

    @Test
    public void emptyPasswordIsRefused() {
        MainActivity activity = start();
        SignInController screen = signIn(activity, "");

        // The empty password is caught before sending: the toast shows, no login is recorded and
        // the very same screen instance stays shown.
        assertEquals("Field's cannot be empty", ShadowToast.getTextOfLatestToast());
        assertEquals(null, sentLogin());
        assertTrue(shown(activity) == screen);
    }

    @Test
    public void expiredLicenceRefusesSignInWithItsMessage() {
        MainActivity activity = start();
        // The licence expires after start, while the app is listening, so the alert shows at once;
        // its positive button is pressed to close it before the sign-in form is used.
        ShadowMocaSDKInterface.expireLicence();
        settle();
        assertEquals("License Expired. Contact your administrator.", alertMessage());

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignInController screen = signIn(activity, "secret");
        // With the expiry already known, sign-in is refused on the spot with the error text,
        // nothing is sent and loginUser stays inactive.
        assertEquals("License Expired. Contact your administrator.", screen.errorText.getText().toString());
        assertEquals(null, sentLogin());
        assertFalse(MainActivity.loginUser.IsActive);
    }

    @Test
    public void signInTheServerRefusesEndsWithItsMessage() {
        ShadowMocaSDKInterface.expireLicence(); // before the app listens: only the sign-in's answer says so
        MainActivity activity = start();
        // Here the refusal arrives only in the server's answer: the toast carries the server's
        // text, the alert the generic failure, and the sign-in screen stays.
        SignInController screen = signIn(activity, "secret");

        assertEquals("Tenant License expired.", ShadowToast.getTextOfLatestToast());
        assertEquals("Invalid email or password", alertMessage());
        assertTrue(shown(activity) == screen);
    }

    @Test
    public void certificateFailureRefusesSignInWithItsMessage() {
        MainActivity activity = start();
        // A certificate failure raised after start shows its toast at once; a later sign-in is
        // then refused on the spot with a longer error text and no login sent.
        ShadowMocaSDKInterface.presentCertificates();
        settle();
        assertEquals("Certificate error", ShadowToast.getTextOfLatestToast());

        SignInController screen = signIn(activity, "secret");
        assertEquals("Certificate error. Contact your administrator.", screen.errorText.getText().toString());
        assertEquals(null, sentLogin());

        // Back out of the app and open it again: the server's certificate still fails.
        activity.onBackPressed();
        settle();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The toast history is cleared so the check after the restart sees only a toast raised by
        // the new start.
        ShadowToast.reset();
        activity = start();
        signIn(activity, "secret");
        assertEquals("Certificate error", ShadowToast.getTextOfLatestToast());
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof SignInController);
    }

    @Test
    public void outOfDateClientIsBlockedOnTheOutOfDateScreen() {
        // Integer.MAX_VALUE as the required version is above any versionCode, so the client is
        // always out of date here.
        ShadowMocaSDKInterface.requireClientVersion(Integer.MAX_VALUE);
        MainActivity activity = start();
        signIn(activity, "secret");

        // The user lands on AppOutOfDateFragment, is marked blocked and sees the unsupported text.
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof AppOutOfDateFragment);
        assertTrue(MainActivity.loginUser.blocked);
        assertTrue(texts(activity).toString(), texts(activity).toString().contains("is no longer supported"));
    }

    @Test
    public void forgotPasswordIsSentAndReturnsToLogin() {
        MainActivity activity = start();
        SignInController screen = openSignIn(activity);
        // The forgot-password link shows the email and first-name fields on the same screen;
        // sending them must return to LoginFragment.
        screen.getView().findViewById(R.id.fsTvForgotPwd).performClick();
        screen.emailAddressField.setText("ann@example.com");
        screen.firstNameField.setText("Ann");
        screen.sendButton.performClick();
        settle();

        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof LoginFragment);
    }

    @Test
    public void signOutFromSettingsReturnsToLogin() {
        MainActivity activity = AppDriver.signIn();
        // The personal meeting id is read before signing out, because the guest join below uses
        // it.
        String pmi = Prefs.currentInstance.getString("PERSONAL_MEETING_ID", "");
        MeetingJobsTest.tap(SettingsJobsTest.settingsTab(activity), "signOut");

        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof LoginFragment);
        // Signing out unregisters once, marks the user inactive and stores the password as an
        // empty string; the null default shows the key was written, not removed.
        assertEquals(1, ShadowMocaSDKInterface.calls("UnRegisterAccount").size());
        assertFalse(MainActivity.loginUser.IsActive);
        assertEquals("", Prefs.currentInstance.getString("PASSWORD", null));

        // "Join a Meeting" right after joins as the guest name typed.
        activity.findViewById(R.id.flTvJoinMeeting).performClick();
        settle();
        // The guest joins the signed-out user's meeting id; the login sent must be of type
        // joinmeeting under the guest name.
        joinAsGuest((MeetingDialog) shown(activity), pmi);
        assertTrue(sentLogin(), sentLogin().contains("<username>Gus</username>") && sentLogin().contains("<type>joinmeeting</type>"));
        CallFragment call = (CallFragment) shown(activity);
        assertEquals(pmi, CallFragment.callId);
        // The join progress dialog must be closed, and the guest listed at adapter index 1 of the
        // participants.
        assertFalse(MeetingUtils.joinProgressDialog.isShowing());
        assertTrue(call.participantAdapter.getItem(1), call.participantAdapter.getItem(1).startsWith("Gus"));
    }

    @Test
    public void signInWithoutNetworkShowsTheConnectionError() {
        MainActivity activity = start();
        // A null active network makes the app see no connection, so opening sign-in shows the
        // connection alert and the login screen stays.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.flTvSignUp).performClick();
        settle();

        assertEquals("Connection Failed. Please check your network connection and try again.", alertMessage());
        assertTrue(shown(activity) instanceof LoginFragment);
    }

    /** Night mode, the join form, About and from there the privacy page. */
    @Test
    public void loginScreenItemsDoTheirJobs() {
        MainActivity activity = start();
        // flIvSettings toggles night mode: the first click gives UI_MODE_NIGHT_YES, found by
        // masking uiMode with UI_MODE_NIGHT_MASK, and a dark theme; the second click brings back a
        // light theme.
        activity.findViewById(R.id.flIvSettings).performClick();
        settle();
        assertEquals(Configuration.UI_MODE_NIGHT_YES, activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertFalse(lightTheme(activity));
        activity.findViewById(R.id.flIvSettings).performClick();
        settle();
        assertTrue(lightTheme(activity));

        activity.findViewById(R.id.flTvJoinMeeting).performClick();
        settle();
        // "1" as the id makes the join fail with its alert, and the progress dialog must still be
        // closed afterwards.
        joinAsGuest((MeetingDialog) shown(activity), "1");
        assertEquals("Unable to join meeting!", alertMessage());
        assertFalse(MeetingUtils.joinProgressDialog.isShowing());
        activity.onBackPressed();
        settle();

        // flTvVersion opens the About dialog straight from the login screen.
        activity.findViewById(R.id.flTvVersion).performClick();
        settle();
        MeetingDialog about = (MeetingDialog) shown(activity);
        assertEquals("about", about.settingType);

        MeetingJobsTest.tap(about, "policy");
        LoginFragment login = (LoginFragment) shown(activity);
        assertTrue(login.privacyWeb.isShown());
        assertEquals("https://localhost/privacy.html", shadowOf(login.privacyWeb).getLastLoadedUrl());
        activity.onBackPressed();
        settle();
        // Back from the privacy page must keep the activity running and show the login screen
        // again with its sign-up text visible.
        assertFalse(activity.isFinishing());
        assertTrue(((LoginFragment) shown(activity)).signUpText.isShown());
    }
}
