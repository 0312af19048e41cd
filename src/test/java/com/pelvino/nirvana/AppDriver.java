package com.pelvino.nirvana;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import com.pelvino.tritonsdk.FeatureSettings;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaImpl;

import app.meeting.AppController;
import app.meeting.AppOutOfDateFragment;
import app.meeting.BreakoutFragment;
import app.meeting.BreakoutsFragment;
import app.meeting.CallFragment;
import app.meeting.ChatManager;
import app.meeting.ContactsPickerFragment;
import app.meeting.ParticipantFragment;
import app.meeting.ScreenShareFragment;
import app.meeting.SignInController;
import app.meeting.MeetingModels;
import app.meeting.Preferences;
import standin.ShadowMocaSDKInterface;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app from its start for the job tests, the way a user does, with the engine stand-in as
 * the server: launch, sign in through the sign-in screen, let the answers land, read the screen.
 */
public final class AppDriver {
    private AppDriver() {
    }

    /** The app's registries and the SDK's account and connection state are static: each test starts as a fresh app does. */
    public static void freshApp() {
        // One SDK per process, made by MainActivity with the application it runs in.
        try {
            // The SDK keeps one instance in a static field. Clearing it lets MainActivity create a
            // new one with this test's application, not one bound to an earlier test's.
            Field singleton = Moca.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A failed lookup means the field has changed; failing here is clearer than a test
            // running against a stale SDK.
            throw new IllegalStateException(e);
        }
        ChatManager registry = ChatManager.getInstance();
        registry.calls.clear();
        registry.meetings.clear();
        registry.joinedMeetings.clear();
        registry.selfId = null;
        registry.clearConversations();
        // Screens of an earlier test in this JVM were never stopped: they must not take its events.
        CallFragment.instance = null;
        ParticipantFragment.instance = null;
        AppController.instance = null;
        BreakoutsFragment.instance = null;
        BreakoutFragment.instance = null;
        ContactsPickerFragment.instance = null;
        ScreenShareFragment.instance = null;
        SignInController.instance = null;
        AppOutOfDateFragment.instance = null;
        Preferences.instance = null;
        // The signed-in account and the connection state are static in the SDK and would otherwise
        // carry a sign-in into the next test.
        MocaImpl.account.reset();
        MocaImpl.networkState = new FeatureSettings();
    }

    /** MainActivity built from the launcher's intent and resumed. */
    public static MainActivity start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() takes the activity through create, start and resume, as the launcher does.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        settle();
        return activity;
    }

    /** Starts the app and signs in as Ann through the sign-in screen. */
    public static MainActivity signIn() {
        MainActivity activity = submitSignIn();
        settle();
        return activity;
    }

    /** Starts the app and taps Sign In as Ann on the sign-in screen; the server's answer is yet to land. */
    public static MainActivity submitSignIn() {
        // The permission is granted before the activity starts, so the app finds it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = start();
        activity.navigateTo(MeetingModels.Screen.SignIn, true);
        settle();
        fillSignIn(activity);
        return activity;
    }

    /** Signs in as Ann on the sign-in screen shown. */
    public static void fillSignIn(MainActivity activity) {
        // Expects the sign-in screen to be the one in the container; other screens lack these
        // fields.
        View screen = shown(activity).getView();
        ((EditText) screen.findViewById(R.id.fsEtEmail)).setText("ann@example.com");
        ((EditText) screen.findViewById(R.id.fsEtPwd)).setText("secret");
        ((EditText) screen.findViewById(R.id.fsEdDispName)).setText("Ann");
        screen.findViewById(R.id.fsBtSignIn).performClick();
    }

    /** Opens the screen that a tapped notification started (PendingIntentNotification), as the system does. */
    public static void openStartedNotificationScreen() {
        Robolectric.buildActivity(PendingIntentNotification.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        settle();
    }

    /** Lets the server's answers land and the app's delayed steps (up to a few seconds) run. */
    public static void settle() {
        for (int i = 0; i < 3; i++) {
            ShadowMocaSDKInterface.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        ShadowMocaSDKInterface.settle();
    }

    /** The screen in MainActivity's fragment container. */
    public static Fragment shown(MainActivity activity) {
        // This is the platform FragmentManager, not the support one that dialogs such as the
        // colour picker use.
        return activity.getFragmentManager().findFragmentById(R.id.mainFlContainer);
    }

    /** The texts the window shows. */
    public static List<String> texts(MainActivity activity) {
        return Screens.visibleTexts(activity.getWindow().getDecorView());
    }
}
