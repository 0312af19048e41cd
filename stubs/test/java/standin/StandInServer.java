package standin;

import com.pelvino.tritonsdk.MocaJavaCB;
import com.pelvino.tritonsdk.RequestQueue;
import com.pelvino.tritonsdk.TritonUtil;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;

/**
 * STAND-IN for the meeting server behind the native engine, which can't be had here (see
 * ShadowMocaSDKInterface). It reads the requests MocaMessages builds, keeps what they create
 * (the signed-in user, meetings, conferences in progress, recordings, uploaded files) in memory,
 * and answers with the XML MocaImplCB parses, built from the requests' own values. Answers go to
 * the engine's callback object from the engine's own thread. One instance per test environment.
 */
final class StandInServer {
    static final String HOST = "127.0.0.1";

    private static StandInServer current;
    private static Object environment;

    /** The server of the running test; a new test environment gets a fresh one. */
    static synchronized StandInServer get() {
        Object app = RuntimeEnvironment.getApplication();
        if (current == null || environment != app) {
            reset();
            current = new StandInServer();
            environment = app;
        }
        return current;
    }

    static synchronized void reset() {
        if (current != null) {
            current.close();
        }
        current = null;
        environment = null;
    }

    private final List<Object[]> calls = new ArrayList<>();
    private final ExecutorService engine = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "standin-engine");
        t.setDaemon(true);
        return t;
    });
    private final AtomicInteger pending = new AtomicInteger();
    private volatile boolean closed;
    private volatile MocaJavaCB callback;
    StandInHttp http;

    /** The user signed in through this engine (a guest: the name it joined under), and its display name. */
    String user = "";
    private String displayName = "";
    int minimumClientVersion;
    boolean recordingEnabled;
    private boolean licenceExpired;
    /** The certificate chain the server presents, once a test has it present one; null before. */
    private String certificates;
    private final Map<String, Meeting> meetings = new LinkedHashMap<>();
    final List<Map<String, String>> recordings = new ArrayList<>();

    /** A scheduled meeting or an ad-hoc conference, with who is in it now. */
    static final class Meeting {
        final String id;
        final String owner;
        final boolean scheduled;
        /** The fields of its create/update request, under the tags MocaImplCB reads them by. */
        final Map<String, String> fields = new LinkedHashMap<>();
        final Set<String> live = new LinkedHashSet<>();
        /** Everyone who has been in it. */
        final Set<String> seen = new LinkedHashSet<>();
        final Set<String> waiting = new LinkedHashSet<>();
        String recordingId;
        long recordingStart;
        /** Who shares a screen into it now, or null. */
        String sharer;
        /** Private audio requests not answered yet: the participant asked, to who asked. */
        final Map<String, String> privateAudio = new LinkedHashMap<>();

        Meeting(String id, String owner, boolean scheduled) {
            this.id = id;
            this.owner = owner;
            this.scheduled = scheduled;
        }

        boolean flag(String key) {
            return TritonUtil.parseBool(fields.get(key), false);
        }
    }

    // region Engine

    synchronized void log(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
    }

    synchronized List<Object[]> calls() {
        return new ArrayList<>(calls);
    }

    boolean init(MocaJavaCB cb) {
        callback = cb;
        if (http == null) {
            http = new StandInHttp(this);
        }
        return true;
    }

    String base() {
        return "http://" + HOST + ":" + http.port() + "/";
    }

    /**
     * Hands an answer to the engine's callback object, in order, from the engine's thread. An answer
     * to what the app's main thread asked goes out once that thread's task is done, as a server's
     * would: the app's step after asking (opening a screen) comes first.
     */
    void send(final String xml) {
        if (closed || callback == null) {
            return;
        }
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> hand(xml));
            return;
        }
        hand(xml);
    }

    private void hand(final String xml) {
        if (closed || callback == null) {
            return;
        }
        pending.incrementAndGet();
        final MocaJavaCB cb = callback;
        engine.execute(() -> {
            try {
                if (!closed) {
                    cb.Callback(xml);
                }
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    /** Waits until answers and HTTP exchanges in flight are done; true if there were any. */
    boolean awaitIdle() {
        boolean busy = false;
        long deadline = System.currentTimeMillis() + 5000;
        while ((pending.get() > 0 || (http != null && http.inFlight() > 0) || sdkHttpBusy()) && System.currentTimeMillis() < deadline) {
            busy = true;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return busy;
    }

    /** The SDK's HTTP requests (RequestQueue) still queued or running: their answers are on the way. */
    private static boolean sdkHttpBusy() {
        RequestQueue queue = RequestQueue.getInstance();
        if (queue == null) {
            return false;
        }
        synchronized (RequestQueue.getPending(queue)) {
            if (!RequestQueue.getPending(queue).isEmpty()) {
                return true;
            }
        }
        synchronized (RequestQueue.getInFlightIds(queue)) {
            return !RequestQueue.getInFlightIds(queue).isEmpty();
        }
    }

    private void close() {
        closed = true;
        engine.shutdownNow();
        if (http != null) {
            http.stop();
        }
    }

    /** Once activated, the engine is connected to its gateway (this machine) and says so. */
    void activate() {
        if (http == null) {
            return;
        }
        send("<getgateway><status>success</status><gwip>" + HOST + "</gwip><gwport>" + http.port() + "</gwport></getgateway>");
    }

    String gateways() {
        return "<gws><selectedgw>" + HOST + "</selectedgw><gw><gwname>" + HOST + "</gwname><gwdomain>" + HOST + "</gwdomain></gw></gws>";
    }

    // endregion

    // region Requests

    private static final Pattern FIELD = Pattern.compile("<c>(.*?)</c>|<e></e>|<e/>", Pattern.DOTALL);

    /** The positional values of a request: <r> holding <c>value</c> and empty <e></e> in order. */
    static List<String> fields(String xml) {
        List<String> values = new ArrayList<>();
        Matcher m = FIELD.matcher(xml == null ? "" : xml);
        while (m.find()) {
            values.add(m.group(1) == null ? "" : m.group(1));
        }
        return values;
    }

    private static String at(List<String> c, int i) {
        return i < c.size() ? c.get(i) : "";
    }

    /** One message built by MocaMessages, by its MocaMessageType id. */
    synchronized void request(int type, String xml) {
        List<String> c = fields(xml);
        switch (type) {
            case 20010: // sign-in or meeting join
                meetingLogin(c);
                break;
            case 1127: // the media relay (TURN) of the session's user: this host, on the standard TURN port
                send("<turndetails><status>success</status>" + el("ip", HOST) + el("udpport", "3478") + el("username", user)
                        + el("password", digest(user)) + "</turndetails>");
                break;
            case 1035: // IM to a user: udid, user, from, -, to, text, id, time
                send("<im><status>success</status>" + el("imid", at(c, 6)) + el("touser", at(c, 4)) + el("timestamp", now()) + "</im>");
                break;
            case 1089: // IM to a group: udid, user, from, group, text, id, time
                send("<groupim><status>success</status>" + el("imid", at(c, 5)) + el("groupid", at(c, 3)) + el("timestamp", now()) + "</groupim>");
                break;
            case 1042: // recall: udid, user, id, peer
                send("<recallim><status>success</status>" + el("imid", at(c, 2)) + el("username", at(c, 3)) + "</recallim>");
                break;
            case 1083: // delete: udid, user, peer, group, id, sent/received
                send("<deleteim><status>success</status>" + el("imid", at(c, 4)) + el("fromuser", user) + "</deleteim>");
                break;
            case 1097: case 1098: case 1099: case 1101: // a file uploaded to the local server, announced
                fileSent(type == 1099 || type == 1101, c);
                break;
            case 1072: // end for all: udid, user, conference, user
                endConference(at(c, 2));
                break;
            case 1073: // leave
                leave(at(c, 2), user);
                break;
            case 1078: // viewing a screen share, joined or left: udid, user, conference, request id, payload
                screenShare(at(c, 1), TritonUtil.base64DecodeString(at(c, 4)));
                break;
            case 2353: // recordings: the signed-in user's list is fetched over HTTP
                send("<getallrecordings><status>success</status>" + el("uploadurl", base() + "rest/recordings.php?username=" + java.net.URLEncoder.encode(user, java.nio.charset.StandardCharsets.UTF_8)) + "</getallrecordings>");
                break;
            case 2372: // generic: udid, user, request id, base64 payload
                generic(at(c, 2), TritonUtil.base64DecodeString(at(c, 3)));
                break;
            case 2373: // conference control: udid, user, conference, request id, base64 payload
                conferenceControl(at(c, 2), TritonUtil.base64DecodeString(at(c, 4)));
                break;
            default:
                // Read receipts, typing, presence, whiteboard strokes and the like go on to the
                // other users; nothing comes back to the sender.
                break;
        }
    }

    /** Sign-in ("login") or joining a meeting by id ("joinmeeting"), the latter also as a guest. */
    private void meetingLogin(List<String> c) {
        String login = "";
        int index = -1;
        for (int i = 0; i < c.size() && index < 0; i++) {
            String decoded = TritonUtil.base64DecodeString(c.get(i));
            if (decoded.startsWith("<meetinglogin>")) {
                login = decoded;
                index = i;
            }
        }
        String type = tag(login, "type");
        String name = tag(login, "username");
        // The device information after the request holds the client's version code 4th.
        int clientVersion = TritonUtil.parseInt(at(c, index + 4), 0);
        if (certificates != null) {
            // Every connection starts with the server's certificate, which the client checks.
            send(certificates);
            return;
        }
        if (licenceExpired) {
            send("<register><status>failure</status><statuscode>-4</statuscode></register>");
            return;
        }
        StringBuilder answer = new StringBuilder("<register><status>success</status>").append(el("type", type));
        if (type.equals("joinmeeting")) {
            Meeting meeting = meetings.get(tag(login, "meetingid"));
            if (meeting == null || !meeting.scheduled) {
                send("<register><status>failure</status></register>");
                return;
            }
            user = at(c, 1).isEmpty() ? name : at(c, 1);
            displayName = name;
            answer.append(meetingXml(meeting));
        } else if (at(c, 1).isEmpty() || tag(login, "password").isEmpty()) {
            send("<register><status>failure</status><statuscode>-9</statuscode></register>");
            return;
        } else {
            // The sign-in carries no display name: the server knows the user by its id.
            user = at(c, 1);
            displayName = user;
        }
        answer.append(el("dispname", TritonUtil.base64EncodeString(displayName)))
                .append(el("baseurl", base())).append(el("baseresturl", base() + "rest/"))
                .append(el("tenantname", tag(login, "tenantname")))
                .append(el("isrecording", recordingEnabled ? "yes" : "no"));
        if (clientVersion < minimumClientVersion) {
            answer.append("<code>3003</code>").append(el("latestversioncode", "" + minimumClientVersion));
        }
        send(answer.append("</register>").toString());
    }

    void signOut() {
        send("<unregister><status>success</status><registereddevices>0</registereddevices></unregister>");
        user = "";
        displayName = "";
    }

    /** The server presents its certificate chain, now and to every later sign-in; it has none, which the SDK's check refuses. */
    void presentCertificates() {
        certificates = "<certs><commonName>" + HOST + "</commonName></certs>";
        send(certificates);
    }

    void expireLicence() {
        licenceExpired = true;
        send("<license><status>expired</status></license>");
    }

    // endregion

    // region Meetings

    /** Meeting requests (2372): create, update, delete, cancel, list, look up; recordings. */
    private void generic(String requestId, String payload) {
        String kind = requestId.contains("-") ? requestId.substring(0, requestId.indexOf('-')) : requestId;
        String answer = "<mcugeneric>" + el("requestid", requestId);
        switch (kind) {
            case "mgcreatemeeting":
            case "mgupdatemeeting": {
                String id = tag(payload, "meetingid");
                Meeting old = meetings.get(id);
                boolean create = kind.equals("mgcreatemeeting");
                String owner = tag(payload, "username");
                if (create ? old != null : old == null || !old.owner.equals(owner)) {
                    send(answer + "<status>failure</status>" + el("meetingid", id) + "</mcugeneric>");
                    return;
                }
                if (id.isEmpty()) {
                    id = newMeetingId();
                }
                Meeting meeting = new Meeting(id, owner, true);
                if (old != null) {
                    meeting.live.addAll(old.live);
                    meeting.waiting.addAll(old.waiting);
                    meeting.fields.put("createdtime", old.fields.get("createdtime"));
                } else {
                    meeting.fields.put("createdtime", now());
                }
                store(meeting, payload);
                meetings.put(id, meeting);
                send(answer + "<status>success</status>" + el("meetingid", id) + "</mcugeneric>");
                return;
            }
            case "mgdeletemeeting":
            case "mgcancelmeeting": {
                String id = tag(payload, "meetingid");
                Meeting meeting = meetings.get(id);
                boolean ok = meeting != null && meeting.scheduled && meeting.owner.equals(tag(payload, "username"));
                if (ok) {
                    meetings.remove(id);
                }
                send(answer + (ok ? "<status>success</status>" : "<status>failure</status>") + el("meetingid", id) + "</mcugeneric>");
                return;
            }
            case "mggetmeetings": {
                String who = tag(payload, "username");
                StringBuilder list = new StringBuilder("<meetings>");
                for (Meeting meeting : meetings.values()) {
                    if (meeting.scheduled && (meeting.owner.equals(who) || TritonUtil.splitCommaList(meeting.fields.get("participants")).contains(who))) {
                        list.append("<meeting>").append(meetingXml(meeting)).append("</meeting>");
                    }
                }
                send(answer + "<status>success</status>" + list + "</meetings></mcugeneric>");
                return;
            }
            case "mgmeetinginfo": {
                String id = tag(payload, "meetingid");
                Meeting meeting = meetings.get(id);
                if (meeting == null || !meeting.scheduled) {
                    send(answer + "<status>failure</status>" + el("meetingid", id) + "</mcugeneric>");
                } else {
                    send(answer + "<status>success</status>" + el("meetingid", id) + "<meetinginfo>" + meetingXml(meeting) + "</meetinginfo></mcugeneric>");
                }
                return;
            }
            case "deleterecording": {
                String id = tag(payload, "recordingid");
                boolean ok = false;
                synchronized (recordings) {
                    for (int i = 0; i < recordings.size() && !ok; i++) {
                        Map<String, String> r = recordings.get(i);
                        if (r.get("recaid").equals(id) && r.get("recordedbyloginid").equals(tag(payload, "loginid"))) {
                            recordings.remove(i);
                            http.remove(id);
                            ok = true;
                        }
                    }
                }
                send(answer + (ok ? "<status>success</status>" : "<status>failure</status>") + el("recordingid", id) + "</mcugeneric>");
                return;
            }
            default:
                // Profile details, voicemail, personal contacts, passwords: nothing is kept for them here.
                break;
        }
    }

    /** Keeps a meeting's request fields under the tags the meeting list and sign-in answers use. */
    private static void store(Meeting meeting, String payload) {
        String[][] names = {
                {"title", "meetingname"}, {"description", "notes"}, {"starttime", "starttime"},
                {"duration", "duration"}, {"recurrence", "RecurrenceTime"}, {"participants", "participants"},
                {"guest", "guestlist"}, {"meetingpassword", "meetingpassword"}, {"waitforlobby", "waittillownerjoin"},
                {"isbroadcast", "isbroadcast"}, {"lecturemode", "isbroadcast"}, {"recordmeeting", "isrecording"},
                {"dialin", "isdialin"}, {"ownerpin", "HostPin"}, {"participantpin", "ParticipantPin"},
                {"tenantname", "tenantid"}};
        for (String[] name : names) {
            if (payload.contains("<" + name[0] + ">")) {
                meeting.fields.put(name[1], tag(payload, name[0]));
            }
        }
        long start = TritonUtil.parseUtcTimestamp(meeting.fields.get("starttime"), -1L);
        long minutes = TritonUtil.parseLong(meeting.fields.get("duration"), -1L);
        if (start > 0 && minutes > 0) {
            meeting.fields.put("endtime", utc(start + minutes * 60000L));
        }
    }

    /** A meeting as the meeting list, its info and a join by id give it. */
    private static String meetingXml(Meeting m) {
        StringBuilder sb = new StringBuilder(el("id", m.id)).append(el("owner", m.owner));
        for (Map.Entry<String, String> field : m.fields.entrySet()) {
            sb.append(el(field.getKey(), field.getValue()));
        }
        // The join answer reads two of the flags under other names.
        sb.append(el("recordmeeting", m.flag("isrecording") ? "yes" : "no")).append(el("dialin", m.flag("isdialin") ? "yes" : "no"));
        return sb.append(el("islive", m.live.isEmpty() ? "0" : "1")).append(el("isdeleted", "0")).toString();
    }

    private String newMeetingId() {
        String id;
        do {
            id = String.valueOf(100000000L + (long) (Math.random() * 900000000L));
        } while (meetings.containsKey(id));
        return id;
    }

    // endregion

    // region Conferences

    private Meeting conference(String id) {
        return id == null ? null : meetings.get(id.split("_")[0]);
    }

    /** The user joins a scheduled meeting; one that waits for its owner holds the user in the lobby. */
    synchronized void joinMeeting(String meetingId, boolean isHost, String who) {
        who = party(who);
        Meeting meeting = meetings.get(meetingId);
        if (meeting == null || !meeting.scheduled) {
            send("<joinscheduledconf><status>failed</status>" + el("confid", meetingId) + "</joinscheduledconf>");
            return;
        }
        if (meeting.flag("waittillownerjoin") && !who.equals(meeting.owner) && !meeting.live.contains(meeting.owner)) {
            meeting.waiting.add(who);
            send("<joinscheduledconf><status>waiting</status>" + el("confid", meetingId) + "</joinscheduledconf>");
            return;
        }
        admit(meeting, who, "joinscheduledconf");
    }

    /** The user starts an ad-hoc conference and is in it. */
    synchronized void startConference(String confId, String who) {
        who = party(who);
        Meeting conf = new Meeting(confId, who, false);
        meetings.put(confId, conf);
        send("<createconference><status>success</status>" + el("confid", confId) + "</createconference>");
        admit(conf, who, "joinconf");
    }

    /** The user accepts a conference invitation. */
    synchronized void joinConference(String confId, String who) {
        who = party(who);
        Meeting conf = meetings.get(confId);
        if (conf == null || conf.live.isEmpty()) {
            send("<joinconf><status>failed</status>" + el("confid", confId) + "</joinconf>");
            return;
        }
        admit(conf, who, "joinconf");
    }

    /** A party the engine names; an unnamed one (a guest has no user id) is the session's user. */
    private String party(String who) {
        return who == null || who.isEmpty() ? user : who;
    }

    /** who is in: the joined state, its media connected, then everyone in the conference, who included. */
    private void admit(Meeting m, String who, String answer) {
        m.waiting.remove(who);
        m.live.add(who);
        m.seen.add(who);
        send("<" + answer + "><status>success</status>" + el("confid", m.id) + "</" + answer + ">");
        // The engine's media leg to the conference is up.
        callState(m.id, who, "", "active");
        for (String party : m.live) {
            send(participant(m.id, party, "sessionstarted"));
        }
        if (m.flag("isrecording") && m.recordingId == null) {
            m.recordingId = "rec" + UUID.randomUUID().toString().replace("-", "");
            m.recordingStart = System.currentTimeMillis();
            send("<conference><status>success</status>" + el("confid", m.id) + el("username", m.owner) + "<action>startrecord</action>"
                    + el("recordedby", m.owner) + el("recordedId", m.recordingId) + "</conference>");
        }
    }

    private static String participant(String confId, String who, String state) {
        return "<participant>" + el("confid", confId) + el("participant", who) + el("sessionstatus", state) + "<session>audio</session></participant>";
    }

    /** Someone joins (an invited party answers, a second participant arrives). */
    synchronized void participantJoins(String confId, String who) {
        Meeting m = conference(confId);
        if (m == null || m.live.contains(who)) {
            return;
        }
        m.live.add(who);
        m.seen.add(who);
        if (m.live.contains(user)) {
            send(participant(m.id, who, "sessionstarted"));
        }
        if (who.equals(m.owner) && m.waiting.contains(user)) {
            admit(m, user, "joinscheduledconf");
        }
    }

    /** Someone leaves; the user leaving is answered with the end of its part. */
    synchronized void leave(String confId, String who) {
        Meeting m = conference(confId);
        if (m == null) {
            return;
        }
        m.waiting.remove(who);
        if (!m.live.remove(who)) {
            return;
        }
        if (who.equals(user)) {
            send("<leaveconf><status>success</status>" + el("confid", m.id) + "</leaveconf>");
        } else if (m.live.contains(user)) {
            send(participant(m.id, who, "left"));
        }
        if (m.live.isEmpty()) {
            closeConference(m);
        }
    }

    /** The conference is ended for everyone: by the user, or by its host on another device. */
    synchronized void endConference(String confId) {
        Meeting m = conference(confId);
        if (m == null) {
            return;
        }
        m.live.clear();
        m.waiting.clear();
        send("<endconf><status>success</status>" + el("confid", m.id) + el("reason", "ended") + "</endconf>");
        closeConference(m);
    }

    /** A conference with nobody left: its recording is kept; an ad-hoc conference is gone. */
    private void closeConference(Meeting m) {
        if (m.recordingId != null) {
            Map<String, String> r = new LinkedHashMap<>();
            r.put("primaryid", "" + (recordings.size() + 1));
            r.put("recaid", m.recordingId);
            r.put("recordedbyloginid", m.owner);
            r.put("recordedbydisplayname", m.owner);
            r.put("type", "meeting");
            r.put("callid", m.id);
            r.put("url", base() + "rest/downloadfile.php?filename=" + m.recordingId);
            r.put("starttime", utc(m.recordingStart));
            r.put("endtime", now());
            r.put("duration", "" + (System.currentTimeMillis() - m.recordingStart) / 1000);
            r.put("participants", m.owner + "," + String.join(",", m.seen) + "," + TritonUtil.nonEmptyOrEmpty(m.fields.get("participants")));
            synchronized (recordings) {
                recordings.add(r);
            }
            m.recordingId = null;
        }
        if (!m.scheduled) {
            meetings.remove(m.id);
        }
    }

    /** Conference control (2373): mute, remove, breakouts, lecture mode, roles, whiteboard, spotlight. */
    private synchronized void conferenceControl(String confId, String payload) {
        Matcher op = Pattern.compile("<mcugeneric>\\s*<(\\w+)").matcher(payload);
        if (!op.find()) {
            return;
        }
        String name = op.group(1);
        String target = tag(payload, "user");
        switch (name) {
            case "mutepart":
            case "unmutepart":
                mcu(confId, "<" + name + "><status>success</status>" + el("user", target) + "</" + name + ">");
                break;
            case "muteall":
            case "unmuteall":
                mcu(confId, "<" + name + "><status>success</status></" + name + ">");
                break;
            case "droppart":
                Meeting m = conference(confId);
                if (m != null) {
                    m.live.remove(target);
                }
                mcu(confId, "<droppart><status>success</status>" + el("user", target) + "</droppart>");
                break;
            case "selfmute": {
                boolean on = tag(payload, "mode").equals("on");
                mcu(confId, "<selfmute><status>success</status>" + el("mode", tag(payload, "mode")) + "</selfmute>");
                // The conference hears of it as the user's own mute, not as a host's mute of the user.
                send(participant(confId, user, on ? "selfmuted" : "selfunmuted"));
                break;
            }
            case "conflecture":
                mcu(confId, "<conflecture><status>success</status>" + el("lecturemode", tag(payload, "lecturemode")) + "</conflecture>");
                break;
            case "changerole": {
                String who = tag(payload, "userid");
                mcu(confId, "<changerole><status>success</status></changerole>");
                send("<participant>" + el("confid", confId) + el("participant", who)
                        + el("role", tag(payload, "moderator").equals("true") ? "moderator" : "participant") + "</participant>");
                break;
            }
            case "callparty":
                participantJoins(confId, tag(payload, "uri"));
                break;
            case "spotlight":
                send("<conference><status>success</status>" + el("confid", confId) + el("username", tag(payload, "tag")) + "<action>spotlight</action></conference>");
                break;
            case "joinwb":
            case "dropwb":
                mcu(confId, "<" + name + "><status>success</status>" + el("id", tag(payload, "id")) + "</" + name + ">");
                break;
            case "conference":
                conferenceAction(confId, payload);
                break;
            default:
                // Chat and whiteboard strokes go on to the other participants; layout and view
                // changes have no answer.
                break;
        }
    }

    /** Breakout rooms, each answered as done; private audio goes to the participant it names. */
    private void conferenceAction(String confId, String payload) {
        String action = tag(payload, "action");
        String body = el("action", action) + el("confid", tag(payload, "confid"));
        switch (action) {
            case "newbreakout":
                body += el("breakout", tag(payload, "breakout")) + el("title", tag(payload, "title")) + el("owner", tag(payload, "owner"))
                        + el("timeout", tag(payload, "timeout")) + "<userlist>" + tag(payload, "userlist") + "</userlist>";
                break;
            case "movetobreakout":
            case "movefrombreakout":
                body += el("breakout", tag(payload, "breakout")) + "<userlist>" + tag(payload, "userlist") + "</userlist>";
                break;
            case "leavebreakout":
                body += el("breakout", tag(payload, "breakout")) + el("user", tag(payload, "user"));
                break;
            case "endbreakout":
                body += el("breakout", tag(payload, "breakout"));
                break;
            case "privateaudio": {
                // That participant answers when a test says so (privateAudioAnswered).
                Meeting m = conference(confId);
                if (m != null && tag(payload, "privateaudioaction").equals("request")) {
                    m.privateAudio.put(tag(payload, "touser"), tag(payload, "fromuser"));
                }
                return;
            }
            default:
                // Breakout messages go on to the room; nothing comes back.
                return;
        }
        mcu(confId, "<conference><status>success</status>" + body + "</conference>");
    }

    /** The user joins (addas) or leaves (dropas) the viewers of the screen shared in a conference; a join needs a share under way. */
    private synchronized void screenShare(String who, String payload) {
        String action = payload.contains("<addas>") ? "addas" : "dropas";
        String confId = tag(payload, "confid");
        Meeting m = conference(confId);
        boolean ok = action.equals("dropas") || m != null && m.sharer != null;
        send("<conference>" + (ok ? "<status>success</status>" : "<status>failure</status>") + el("confid", confId) + el("username", who)
                + el("action", action) + (ok && action.equals("addas") ? el("dataurl", shareAddress(confId)) : "") + "</conference>");
    }

    /** Where the viewers of a conference's screen share see it. */
    private String shareAddress(String confId) {
        return base() + "screenshare/" + confId;
    }

    /** An answer from the conference unit: the payload travels base64 in an mcuresponse. */
    private void mcu(String confId, String payload) {
        send("<mcuresponse><status>success</status>" + el("meetingid", confId.split("_")[0]) + el("payload", TritonUtil.base64EncodeString(payload)) + "</mcuresponse>");
    }

    // endregion

    // region Calls

    /** The other user takes the call: accepted, then connected. */
    synchronized void startCall(String callId, String peer, boolean video) {
        String media = video ? "video" : "audio";
        callState(callId, peer, media, "accept");
        callState(callId, peer, media, "active");
    }

    void callState(String callId, String from, String media, String state) {
        send("<call><status>success</status>" + el("callid", callId) + el("username", from) + el("touser", user)
                + (media.isEmpty() ? "" : el("sessiontype", media)) + el("sessionstatus", state) + "</call>");
    }

    // endregion

    // region Files

    /** An uploaded file is announced: the sender hears it went out; the receivers get its address. */
    private void fileSent(boolean group, List<String> c) {
        String id = at(c, 2);
        String to = at(c, 3);
        String root = group ? "groupmedia" : "media";
        Meeting m = group ? conference(to) : null;
        send("<" + root + "><status>success</status>" + el("fileid", id) + el("fromuser", user) + (group ? el("groupid", to) : el("touser", to))
                + "<type>upload</type>" + el("url", base() + "rest/downloadfile.php?filename=" + id) + el("timestamp", now())
                + (m != null && !m.live.isEmpty() ? "<isliveconf>true</isliveconf>" : "") + "</" + root + ">");
    }

    // endregion

    // region The other side speaking first

    private String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    synchronized String incomingIm(String from, String to, String text) {
        String id = newId("im");
        Meeting m = conference(to);
        if (m != null && m.live.contains(user)) {
            // Chat in a conference in progress comes through the conference unit.
            mcu(to, "<im>" + el("id", id) + el("user", from) + el("msg", TritonUtil.compressOrDecompress(true, text)) + "</im>");
            return id;
        }
        boolean toUser = to == null || to.isEmpty() || to.equals(user);
        String root = toUser ? "im" : "groupim";
        send("<" + root + "><status>success</status>" + el("imid", id) + el("fromuser", from) + el("touser", toUser ? user : "")
                + (toUser ? "" : el("groupid", to)) + el("msg", TritonUtil.compressOrDecompress(true, text)) + el("timestamp", now()) + "</" + root + ">");
        return id;
    }

    /** A participant of a conference in progress writes to the user alone: through the conference unit. */
    synchronized String incomingPrivateIm(String confId, String from, String text) {
        String id = newId("im");
        mcu(confId, "<p2pim>" + el("id", id) + el("user", from) + el("msg", TritonUtil.compressOrDecompress(true, text)) + "</p2pim>");
        return id;
    }

    synchronized String incomingCall(String from, boolean video) {
        String id = newId("call");
        callState(id, from, video ? "video" : "audio", "request");
        return id;
    }

    synchronized String incomingConferenceInvite(String from, boolean video) {
        String id = newId("conf");
        Meeting conf = new Meeting(id, from, false);
        conf.live.add(from);
        meetings.put(id, conf);
        send("<confinvite><status>success</status>" + el("confid", id) + el("username", from) + el("sessiontype", video ? "video" : "audio") + "</confinvite>");
        return id;
    }

    /** Another participant starts (or stops) sharing a screen into a conference in progress; returns the share's address. */
    synchronized String screenShared(String confId, String who, boolean on) {
        Meeting m = conference(confId);
        if (m == null || !m.live.contains(who)) {
            return null;
        }
        m.sharer = on ? who : null;
        send("<participant>" + el("confid", confId) + el("participant", who) + el("sessionstatus", on ? "sessionstarted" : "sessionstopped")
                + "<session>screenshare</session>" + el("sharer", who) + "</participant>");
        return shareAddress(confId);
    }

    /** The participant a private audio request went to accepts or rejects it: the answer goes to who asked. */
    synchronized void privateAudioAnswered(String confId, String who, boolean accept) {
        Meeting m = conference(confId);
        String asker = m == null ? null : m.privateAudio.remove(who);
        if (asker != null) {
            mcu(confId, "<conference><status>success</status>" + el("action", "privateaudio") + el("confid", confId) + el("fromuser", who)
                    + el("touser", asker) + el("privateaudioaction", accept ? "accept" : "reject") + "</conference>");
        }
    }

    void incomingWhiteboard(String confId, String from, String message) {
        mcu(confId, "<wbim>" + el("userid", from) + el("msg", message) + "</wbim>");
    }

    // endregion

    // region XML and helpers

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String el(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    /** The text of the first <name> element in xml, "" if none. */
    static String tag(String xml, String name) {
        String open = "<" + name + ">";
        int start = xml == null ? -1 : xml.indexOf(open);
        if (start < 0) {
            return "";
        }
        int end = xml.indexOf("</" + name + ">", start + open.length());
        return end < 0 ? "" : xml.substring(start + open.length(), end);
    }

    static String utc(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    static String now() {
        return utc(System.currentTimeMillis());
    }

    static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // endregion
}
