/*
 * Checks MainActivity as the launcher starts it, and the screens it opens from there. After start
 * builds and settles it, the SDK singleton and its listener exist and the login screen fills the
 * main container. The other tests navigate to a screen or deliver a notification tap to
 * PendingIntentNotification, then read which fragment is shown.
 */
package com.pelvino.nirvana;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import app.meeting.AppController;
import app.meeting.LoginFragment;
import app.meeting.MeetingModels.Screen;
import app.meeting.MocaListener;
import app.meeting.TabsFragment;

import com.pelvino.tritonsdk.Moca;

import static com.pelvino.nirvana.AppDriver.shown;
import static com.pelvino.nirvana.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start as the launcher makes it, and the screens MainActivity opens from there. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startCreatesTheSdkAndShowsLogin() {
        MainActivity activity = start();
        assertNotNull(Moca.instance());
        assertNotNull(MocaListener.instance);
        assertTrue(shown(activity) instanceof LoginFragment);
        assertEquals(Screen.Login, MainActivity.currentView);
        List<String> texts = AppDriver.texts(activity);
        // Only visible views' texts are collected, so both labels must be showing, not just
        // present in the layout.
        assertTrue(texts.toString(), texts.contains("Sign In") && texts.contains("Join a Meeting"));
    }

    @Test
    public void landingShowsTheTabs() {
        MainActivity activity = start();
        activity.navigateTo(Screen.Landing, null);
        // Idling the main looper runs pending work from navigateTo before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof TabsFragment);
        List<String> texts = AppDriver.texts(activity);
        assertTrue(texts.toString(), texts.contains("Meetings") && texts.contains("Settings"));
    }

    @Test
    public void messageNotificationTapOpensTheChat() {
        MainActivity activity = start();
        Intent tap = new Intent(activity, PendingIntentNotification.class)
                .putExtra("NTY_SID", "bob@example.com").putExtra("NTY_STYPE", "im").putExtra("NTY_USER", "bob@example.com");
        Robolectric.buildActivity(PendingIntentNotification.class, tap).setup();
        // The tap opens a separate activity; 300 ms of looper time lets it act, after which
        // MainActivity's container holds the chat screen, an AppController.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof AppController);
    }
}
