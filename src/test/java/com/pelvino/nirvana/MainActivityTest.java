package com.pelvino.nirvana;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import app.meeting.AppController;
import app.meeting.LoginFragment;
import app.meeting.MeetingModels.Screen;
import app.meeting.MocaListener;
import app.meeting.TabsFragment;

import com.pelvino.tritonsdk.Moca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start as the launcher makes it, and the screens MainActivity opens from there. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.mainFlContainer);
    }

    @Test
    public void startCreatesTheSdkAndShowsLogin() {
        MainActivity activity = start();
        assertNotNull(Moca.instance());
        assertNotNull(MocaListener.instance);
        assertTrue(shown(activity) instanceof LoginFragment);
        assertEquals(Screen.Login, MainActivity.currentView);
        List<String> texts = Screens.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Sign In") && texts.contains("Join a Meeting"));
    }

    @Test
    public void landingShowsTheTabs() {
        MainActivity activity = start();
        activity.navigateTo(Screen.Landing, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof TabsFragment);
        List<String> texts = Screens.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Meetings") && texts.contains("Settings"));
    }

    @Test
    public void messageNotificationTapOpensTheChat() {
        MainActivity activity = start();
        Intent tap = new Intent(activity, PendingIntentNotification.class)
                .putExtra("NTY_SID", "bob@example.com").putExtra("NTY_STYPE", "im").putExtra("NTY_USER", "bob@example.com");
        Robolectric.buildActivity(PendingIntentNotification.class, tap).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof AppController);
    }
}
