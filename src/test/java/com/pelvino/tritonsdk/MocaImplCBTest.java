package com.pelvino.tritonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Engine answers given to MocaImplCB.Callback, as the engine hands them over, reach the listener
 * method the code names. The answers are given directly; the engine is the stand-in (robolectric.properties).
 */
@RunWith(RobolectricTestRunner.class)
public class MocaImplCBTest {
    private final ListenerLog log = new ListenerLog();
    private MocaImplCB cb;

    @Before
    public void setUp() throws Exception {
        // The account store is process-wide: an earlier test in this sandbox may have bound it to
        // its own database, closed since.
        Field accounts = ContactsTable.class.getDeclaredField("instance");
        accounts.setAccessible(true);
        accounts.set(null, null);
        MocaImpl session = new MocaImpl(RuntimeEnvironment.getApplication(), "alice", "token");
        // The account's user id is set by hand, since no sign-in runs here.
        MocaImpl.account.userId = "alice";
        // initialize hands the listener to the callback object it makes for the engine.
        session.initialize(log.listener);
        // initialize stores its callback object in a static field, from where the answers are fed
        // in.
        cb = MocaImpl.implCallback;
    }

    @After
    public void tearDown() {
        // SessionManager is process-wide; a session left from the conference test would still be
        // there in later tests.
        SessionManager.removeSession("conf-9");
    }

    /**
     * The listener is called on the main looper, so idle before reading. This returns the first
     * call of the method, so a repeated delivery in one test would still show the first call's
     * arguments.
     */
    private Object[] deliver(String xml, String method) {
        cb.Callback(xml);
        shadowOf(Looper.getMainLooper()).idle();
        return log.first(method);
    }

    @Test
    public void loginAnswerSignsInAndReportsRestStatus() {
        // The display name travels base64-encoded; the other fields are plain text.
        Object[] a = deliver("<register><status>success</status><type>login</type>"
                + "<dispname>" + TritonUtil.base64EncodeString("Alice") + "</dispname>"
                + "<baseurl>http://localhost/</baseurl><baseresturl>http://localhost/rest/</baseresturl>"
                + "<tenantname>acme</tenantname><ctoken>ctok</ctoken></register>", "onRestStatus");

        assertEquals(Arrays.asList(true, "success"), Arrays.asList(a));
        assertEquals("Alice", MocaImpl.account.email);
        assertEquals("acme", MocaImpl.account.guestSettings.tenantName);
        assertTrue(log.calls.contains("onProfileDetails"));
    }

    @Test
    public void failedLoginReportsTheTextOfItsStatusCode() {
        Object[] a = deliver("<register><status>failure</status><statuscode>-9</statuscode></register>",
                "onLoginStatus");

        // For a failure, the status code is the third argument and its text is the fourth.
        assertEquals("fail", a[0]);
        assertEquals(-9, a[2]);
        assertEquals("Invalid credentials.", a[3]);
    }

    @Test
    public void meetingImReachesOnReceivedGroupIM() {
        // The message text is compressed inside the IM, and the whole IM is base64-encoded inside
        // the meeting's payload.
        String im = "<im><id>x1</id><user>bob</user><msg>" + TritonUtil.compressOrDecompress(true, "hello")
                + "</msg></im>";
        Object[] a = deliver("<mcuresponse><meetingid>conf-9</meetingid><payload>" + TritonUtil.base64EncodeString(im)
                + "</payload></mcuresponse>", "onReceivedGroupIM");

        assertEquals("conf-9", a[0]);
        assertEquals("x1", a[1]);
        MOCA_IM received = (MOCA_IM) a[2];
        assertEquals("bob", received.mobileno);
        assertEquals("hello", received.message);
        // An IM that comes through a meeting's payload is marked both received and
        // live-conference.
        assertTrue(received.isReceived && received.isLiveConf);
    }

    @Test
    public void conferenceInviteIsReportedThenJoined() {
        // No inviter: one would be looked up in the contacts store, whose table name is hidden.
        Object[] a = deliver("<confinvite><status>success</status><confid>conf-9</confid>"
                + "<sessiontype>video</sessiontype></confinvite>", "onReceivedConferenceRequest");
        // With no inviter the third argument is null.
        assertEquals(Arrays.asList("conf-9", "video", null), Arrays.asList(a));

        a = deliver("<joinconf><status>success</status><confid>conf-9</confid></joinconf>", "onConferenceJoined");
        assertEquals("conf-9", a[0]);
        // A successful join makes the conference session active.
        assertEquals(CallState.Active, SessionManager.findSession("conf-9").getState());
    }
}
