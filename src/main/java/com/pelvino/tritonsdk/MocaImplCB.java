package com.pelvino.tritonsdk;

import android.os.Handler;
import android.text.TextUtils;
import com.pelvino.tritonsdk.ImMessage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MocaImplCB extends MocaJavaCB implements MocaFtListener {
    private static final String logTag = "MocaImplCB";
    private static final HashMap<String, String> pictureCache = new HashMap<>();
    private static final List<String> ignoredKeys = new ArrayList<>();
    private final boolean enabled = false;
    private final MocaImpl session;
    private final OnMocaListener listener;
    private final HashMap<String, CallTimeoutTask> callTimeouts = new HashMap<>();
    private final HashMap<String, String> presenters = new HashMap<>();
    private final HashMap<String, String> pendingSlides = new HashMap<>();
    private static int fcmCounter;
    private final MocaEventDispatcher conferenceHandler;
    private final Handler handler = new Handler();
    private final HashMap<String, TypingStatusTask> typingTasks = new HashMap<>();
    private DelayedEventTask pendingCommand;

    public MocaImplCB(MocaImpl session, OnMocaListener listener) {
        this.session = session;
        this.listener = listener;
        this.conferenceHandler = new MocaEventDispatcher(session, this, listener);
    }

    /**
     * Builds a local UI-info message for a group, stores it in the message store and returns it
     * wrapped for the listener. A non-positive timestamp is replaced by the current time.
     */
    private MOCA_IM createUiInfoMessage(final String messageId, final String groupId, final String text, long timestamp) {
        if (timestamp <= 0L) {
            timestamp = System.currentTimeMillis();
        }

        String id;
        // With no message id, one is derived from group and time, e.g. group "g7" at 1700 gives
        // "gidg7_1700". Two calls for the same group in the same millisecond get the same id.
        if (TextUtils.isEmpty(messageId)) {
            id = "gid" + groupId + "_" + timestamp;
        } else {
            id = messageId;
        }

        String userId = MocaImpl.account.getUserId();
        // The text is stored base64-encoded, as initTextMessage receives it.
        String encodedText = TritonUtil.base64EncodeString(text);
        ImMessage msg = new ImMessage();
        msg.initTextMessage(id, groupId, userId, encodedText, timestamp, null);
        msg.type = MOCA_IM_TYPE.UiInfo;
        // Marked Read in both status fields so the local notice never counts as unread.
        msg.localStatus = msg.status = MOCA_DIRECTION_STATUS.Read;
        MessageDao.getInstance().insertRecord(false, msg, true);
        return new MOCA_IM(msg, true);
    }

    /**
     * Maps a registration result code to a fixed text. Known codes override the given message. For
     * other codes the given message is kept, and an empty one falls back to a generic failure
     * text.
     */
    private String getRegistrationMessage(int code, String message) {
        switch (code) {
            case -9:
                message = "Invalid credentials.";
                break;
            case -8:
                message = "Invalid login type.";
                break;
            case -7:
                message = "Invalid Email.";
                break;
            case -6:
                message = "Invalide Mobile.";
                break;
            case -5:
                message = "Invalid Username.";
                break;
            case -4:
                message = "Tenant License expired.";
                break;
            case -3:
                message = "Tenant is inactive.";
                break;
            case -1:
                message = "No such Tenant exists.";
                break;
            case 0:
                message = "Authentication successful.";
                break;
            default:
                break;
        }

        if (TextUtils.isEmpty(message)) {
            message = "Registration is not successful";
        }

        return message;
    }

    /**
     * Returns the value of the first key present in the map, in argument order. A key mapped to
     * null still stops the search and yields null. Returns null when no key is present.
     */
    private String findFirstValue(HashMap<String, String> map, String... keys) {
        for (String key : keys) {
            if (map.containsKey(key)) {
                return map.get(key);
            }
        }

        return null;
    }

    public static HashMap getTypingTasks(MocaImplCB cb) {
        return cb.typingTasks;
    }

    // Cancels the delayed command, if one is scheduled.
    private void cancelPendingCommand() {
        // Read once into a local so the check, removal and clearing act on the same task.
        DelayedEventTask task = this.pendingCommand;
        if (task != null) {
            handler.removeCallbacks(task);
            this.pendingCommand = null;
        }
    }

    public class TypingStatusTask implements Runnable {
        private final String peerId;
        private final String groupId;
        private final boolean typing;

        public TypingStatusTask(String id, String gid, boolean typing) {
            this.peerId = id;
            this.groupId = gid;
            this.typing = typing;
        }

        @Override
        public void run() {
            // Key is peer id followed by group id; it must match the key the task was stored
            // under, or the entry is never removed.
            MocaImplCB.getTypingTasks(MocaImplCB.this).remove(this.peerId + this.groupId);
            if (!TextUtils.isEmpty(this.groupId)) {
                MocaImplCB.getListener(MocaImplCB.this).onReceiveIMGroupTypingStatus(this.typing, this.groupId, this.peerId);
            } else if (!isContactOnlineFor(MocaImplCB.this, this.peerId)) {
                MocaImplCB.getListener(MocaImplCB.this).onReceiveIMTypingStatus(this.typing, this.peerId);
            }

        }
    }

    public class DelayedEventTask implements Runnable {
        private final int callId;
        private final MocaCommon.ServerCommand command;
        private final String payload;

        private DelayedEventTask(int callId, MocaCommon.ServerCommand command, String payload) {
            this.callId = callId;
            this.command = command;
            this.payload = payload;
        }

        @Override
        public void run() {
            // Runs the deferred command with the values captured at scheduling time.
            dispatchFcmInfo(callId, command, payload, null);
        }

        @Override
        public String toString() {
            return "";
        }
    }
}
