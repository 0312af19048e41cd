/*
 * Checks the SDK as the app drives it. Each test clears the process-wide SDK singleton and
 * account, creates the SDK with Moca.create, initializes it with a ListenerLog proxy and settles
 * the shadowed engine. An operation is then called and its outgoing request read back from the
 * engine's record by request code. After another settle, the engine's answer is checked through
 * the listener calls the log recorded.
 */
package com.pelvino.tritonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ShadowMocaSDKInterface;

/**
 * The SDK as the app calls it (Moca.create, initialize, then an operation) reaches the engine
 * with the message MocaMessages builds, and the engine's answer reaches the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class MocaImplTest {
    private final ListenerLog log = new ListenerLog();
    private Moca moca;

    @Before
    public void setUp() throws Exception {
        // One SDK per process, as in the app; each test is a fresh process.
        Field singleton = Moca.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // The account is static, so values from an earlier test's sign-in are reset.
        MocaImpl.account.reset();
        moca = Moca.create(RuntimeEnvironment.getApplication(), "nirvana", "");
        moca.initialize(log.listener);
        // Lets the traffic from initialize be answered before the test's own operation.
        ShadowMocaSDKInterface.settle();
    }

    /** The value of the request that decodes to the <meetinglogin> MocaMessages builds. */
    private static String meetingLogin(String request) {
        // The request is an <r> of <c> values, so splitting on both tags yields each value; the
        // one whose Base64 decoding begins with <meetinglogin> is returned decoded, and an empty
        // string otherwise, which fails the callers' startsWith checks.
        for (String value : request.split("</?c>")) {
            if (TritonUtil.base64DecodeString(value).startsWith("<meetinglogin>")) {
                return TritonUtil.base64DecodeString(value);
            }
        }
        return "";
    }

    @Test
    public void loginNirvanaSendsTheUsersSignInAndTheServerSignsTheUserIn() {
        // The hash is passed through as is; the request must carry it unchanged both as a plain
        // value and inside the meeting login.
        String md5 = "5ebe2294ecd0e0f08eab7690d2a6ee69";

        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.loginNirvana("ann@example.com", md5, "Ann"));

        List<String> sent = ShadowMocaSDKInterface.sent(20010);
        assertEquals(1, sent.size());
        // The leading values are, in order: session id, user, password hash and the platform name
        // Android.
        assertTrue(sent.get(0), sent.get(0).startsWith("<r><c>" + MocaImpl.account.sessionId + "</c><c>ann@example.com</c><c>" + md5 + "</c><c>Android</c>"));
        String login = meetingLogin(sent.get(0));
        // A plain sign-in carries an empty meetingid and ends with type login.
        assertTrue(login, login.startsWith("<meetinglogin><username>ann@example.com</username><password>" + md5 + "</password><meetingid></meetingid>"));
        assertTrue(login, login.endsWith("<type>login</type></meetinglogin>"));
        ShadowMocaSDKInterface.settle();
        // log.last reads the latest onUserLoggedIn, which the engine's answer delivered during
        // settle.
        MOCA_LOGIN_USER user = (MOCA_LOGIN_USER) log.last("onUserLoggedIn")[0];
        assertEquals("ann@example.com", user.mobileNo);
        assertTrue(user.IsActive);
    }

    @Test
    public void joinMeetingNirvanaSignsInWithTheMeetingLoginAndGetsTheMeeting() {
        MOCA_SCHEDULE_MEETING meeting = new MOCA_SCHEDULE_MEETING();
        meeting.host = "bob@example.com";
        meeting.title = "Standup";
        meeting.participants.add("alice@example.com");
        // A meeting is created first so there is one to join; its id is the third argument of
        // onMeetingUpdateInfo.
        moca.updateMeeting("create", meeting);
        ShadowMocaSDKInterface.settle();
        String meetingId = (String) log.last("onMeetingUpdateInfo")[2];

        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.joinMeetingNirvana("Alice", meetingId, "Pixel"));

        // The sign-in message loginNirvana also sends, for a meeting join.
        List<String> sent = ShadowMocaSDKInterface.sent(20010);
        assertEquals(1, sent.size());
        String login = meetingLogin(sent.get(0));
        // For a meeting join the display name fills username, the password is empty, the meeting
        // id is set and the type is joinmeeting.
        assertTrue(login, login.startsWith("<meetinglogin><username>Alice</username><password></password><meetingid>" + meetingId + "</meetingid>"));
        assertTrue(login, login.contains("<type>joinmeeting</type>"));
        ShadowMocaSDKInterface.settle();
        MOCA_LOGIN_USER user = (MOCA_LOGIN_USER) log.last("onUserLoggedIn")[0];
        assertEquals("Alice", user.displayName);
        assertTrue(user.IsActive);
        // The base URL points to the loopback address; only its prefix is checked, since the port
        // can vary.
        assertTrue(user.baseUrl, user.baseUrl.startsWith("http://127.0.0.1:"));
        MOCA_SCHEDULE_MEETING joined = (MOCA_SCHEDULE_MEETING) log.last("onReceivedScheduleMeeting")[0];
        assertEquals(Arrays.asList(meetingId, "Standup", "bob@example.com"), Arrays.asList(joined.id, joined.title, joined.host));
    }

    @Test
    public void sendIMSendsTheCompressedTextToTheContactUnderTheIdItHandsBack() {
        // An out-parameter: sendIM appends the message id it assigns, which starts with im and is
        // also sent as the value after the text.
        StringBuffer handle = new StringBuffer();

        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.sendIM("hello bob", "bob@example.com", "", handle));

        List<String> sent = ShadowMocaSDKInterface.sent(1035);
        assertEquals(1, sent.size());
        assertTrue(handle.toString(), handle.toString().startsWith("im"));
        // The text is sent in the form compressOrDecompress(true, ...) produces, not as plain
        // text.
        assertTrue(sent.get(0), sent.get(0).contains("<c>bob@example.com</c><c>" + TritonUtil.compressOrDecompress(true, "hello bob")
                + "</c><c>" + handle + "</c>"));
    }

    @Test
    public void aOneToOneBoardGoesToItsContactAndAMeetingsBoardToTheMeeting() {
        MOCA_SCHEDULE_MEETING meeting = new MOCA_SCHEDULE_MEETING();
        meeting.host = "ann@example.com";
        meeting.title = "Standup";
        moca.updateMeeting("create", meeting);
        ShadowMocaSDKInterface.settle();
        String meetingId = (String) log.last("onMeetingUpdateInfo")[2];
        // Joining first gives the meeting id a session, so sendWbIM can route by id: the board id
        // goes to its contact under code 1116, the meeting id under code 2373.
        moca.joinScheduledMeeting("ann@example.com", meetingId, "recvonly", true, true);
        StringBuffer board = new StringBuffer();
        // startWb fills board with the id of the new one-to-one board.
        moca.startWb("bob@example.com", board);
        ShadowMocaSDKInterface.settle();

        moca.sendWbIM(board.toString(), "line", new StringBuffer());
        moca.sendWbIM(meetingId, "oval", new StringBuffer());

        List<String> toUser = ShadowMocaSDKInterface.sent(1116);
        assertEquals(1, toUser.size());
        // The contact message carries the board id, the contact and the stroke text, in that
        // order.
        assertTrue(toUser.get(0), toUser.get(0).contains("<c>" + board + "</c><c>bob@example.com</c><c>line</c>"));
        List<String> toMeeting = ShadowMocaSDKInterface.sent(2373);
        assertEquals(1, toMeeting.size());
        assertTrue(toMeeting.get(0).contains("<c>" + meetingId + "</c>"));

        // Ending each: the board's session goes, the meeting's stays.
        moca.endWb(board.toString());
        moca.endWb(meetingId);
        ShadowMocaSDKInterface.settle();
        // endWb removes the one-to-one board's session but leaves the meeting's session in place.
        assertEquals(null, SessionManager.findSession(board.toString()));
        assertTrue(SessionManager.findSession(meetingId) != null);
    }
}
