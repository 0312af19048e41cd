/*
 * Collects incoming push-notification entries and, after a delay, turns them into notifications on
 * a worker thread. queueFcm adds entries that have a payload to a shared pending list and
 * schedules flushTask on the handler given to init, replacing any flush already scheduled.
 * flushTask registers the account if needed, then a new thread takes the whole batch and drops
 * read receipts that a message of the same session makes stale. That thread also marks read-only
 * sessions as read, posts the rest through the callback and reports read messages to the listener
 * on the handler.
 */
package com.pelvino.tritonsdk;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class FcmBatchProcessor {

    private static final String TAG = "ab";
    private final List<MOCA_FCM_INFO> pendingFcm = new ArrayList<>();

    private static FcmBatchProcessor instance;
    private Handler handler;
    private MocaImpl sdk;
    private MocaImplCB callback;
    /**
     * When true, read-receipt entries are merged with message entries of the same session rather
     * than posted on their own.
     */
    private boolean imReadSyncEnabled = true;

    public static FcmBatchProcessor getInstance() {
        if (instance == null) {
            instance = new FcmBatchProcessor();
        }
        return instance;
    }

    private FcmBatchProcessor() {
    }

    public void init(MocaImpl sdk, MocaImplCB callback, Handler handler) {
        this.sdk = sdk;
        this.callback = callback;
        this.handler = handler;
    }

    /**
     * Returns false without queuing when the sdk has a session, and true otherwise, including for
     * a null or empty list. With postDelay, the flush runs 3000 ms after the last such call,
     * because scheduleFlush replaces the earlier post.
     */
    public boolean queueFcm(Intent intent, List<MOCA_FCM_INFO> infoList, boolean postDelay) {
        if (sdk != null && sdk.hasSession) {
            return false;
        }

        if (infoList == null || infoList.size() == 0) {
            return true;
        }

        synchronized (pendingFcm) {
            for (MOCA_FCM_INFO aFcm : infoList) {
                if (!TextUtils.isEmpty(aFcm.payload)) {
                    pendingFcm.add(aFcm);
                }
            }
        }
        if (postDelay && pendingFcm.size() != 0) {
            scheduleFlush(3000);
        }

        return true;
    }

    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            long postFcmTime = System.currentTimeMillis();

            // Registers the account when entries are waiting and it is not yet registered; this
            // runs on the handler, before the worker thread starts.
            if (pendingFcm.size() != 0) {
                if (!MocaImpl.account.isRegistered()) {
                    MocaImpl.sdkInterface.Register(MocaImpl.account.sessionId, TritonUtil.base64EncodeString(MocaImpl.account.email), MocaImpl.account.getUserId(), "", MocaImpl.account.nickname);
                }
            }

            final Thread thread = new Thread() {
                @Override
                public void run() {
                    // Copies and empties the shared list, so new entries can be queued while this
                    // batch is processed.
                    final List<MOCA_FCM_INFO> pendingFcm = takePending();
                    int size = pendingFcm.size();

                    MOCA_FCM_INFO aFcm;
                    String currentValue;

                    // smap maps each session id to its type tags in oldest-to-newest order, such
                    // as "[im][imread]". uniqueList ends up holding the sessions that have read
                    // receipts but no im or file entry in the batch.
                    HashMap<String, String> smap = new HashMap<>();
                    final List<String> uniqueList = new ArrayList<>();

                    if (imReadSyncEnabled) {
                        // Walk newest to oldest and record per session which kinds of notifications arrived;
                        // read receipts for sessions that also got new messages are dropped.
                        for (int i = pendingFcm.size() - 1; i >= 0; --i) {
                            aFcm = pendingFcm.get(i);

                            // A message tag goes in front and the session leaves uniqueList, so a
                            // newer read receipt already seen in this walk now follows it in the
                            // tag string.
                            if ("im".equals(aFcm.type) || "file".equals(aFcm.type)) {
                                currentValue = smap.get(aFcm.sessionId);
                                if (currentValue == null) {
                                    currentValue = "[" + aFcm.type + "]";
                                } else {
                                    currentValue = "[" + aFcm.type + "]" + currentValue;
                                }
                                smap.put(aFcm.sessionId, currentValue);
                                uniqueList.remove(aFcm.sessionId);
                            } else if ("imread".equals(aFcm.type)) {
                                String current = smap.get(aFcm.sessionId);
                                if (current == null) {
                                    current = "[imread]";
                                } else {
                                    current = current + "[imread]";
                                }

                                // A read receipt older than a message of the same session is
                                // removed. Example for [imread A, im A]: i=1 sets A to "[im]",
                                // then i=0 finds "[im][imread]", removes the receipt and leaves A
                                // as "[im][removed]", outside uniqueList.
                                if (current.contains("[im]") || current.contains("[file]")) {
                                    pendingFcm.remove(i);
                                    smap.put(aFcm.sessionId, smap.get(aFcm.sessionId) + "[removed]");
                                } else {
                                    smap.put(aFcm.sessionId, current);
                                    if (!uniqueList.contains(aFcm.sessionId)) {
                                        uniqueList.add(aFcm.sessionId);
                                    }
                                }
                            }
                        }
                    }

                    int count = pendingFcm.size();
                    final List<MOCA_FCM_INFO> imReadList = new ArrayList<MOCA_FCM_INFO>();

                    if (imReadSyncEnabled) {
                        // Marks the read-only sessions as read. It then moves every batch entry of
                        // those sessions to imReadList with a blank payload, so none of them is
                        // posted.
                        MessageDao.getInstance().markAsRead(false, uniqueList.toArray(new String[] {}));
                        for (int i = pendingFcm.size() - 1; i >= 0; --i) {
                            if (uniqueList.contains(pendingFcm.get(i).sessionId)) {
                                MOCA_FCM_INFO removed = pendingFcm.remove(i);
                                removed.payload = "";
                                imReadList.add(removed);
                            }
                        }
                    }

                    // Posts the remaining entries oldest first. For [im A, imread A] the tags are
                    // "[im][imread]", so the receipt is skipped and the message is posted with
                    // markedAsRead set. Types containing "pstn" get the pstncall flag.
                    while(pendingFcm.size() != 0) {
                        aFcm = pendingFcm.remove(0);
                        String flags = "";

                        if(imReadSyncEnabled) {
                            currentValue = smap.get(aFcm.sessionId);

                            if (currentValue != null) {
                                if (("imread".equals(aFcm.type) && (currentValue.contains("[im][imread]") || currentValue.contains("[file][imread]")))) {
                                    continue;
                                }
                            }
                        }

                        if(aFcm.type != null && aFcm.type.contains("pstn")) {
                            flags += "pstncall";
                        }
                        String notification = buildNotification("size:" + pendingFcm.size(), aFcm.payload, flags);
                        // Built text that is null, empty or at most 3 characters long produces no
                        // callback.
                        if(!TextUtils.isEmpty(notification) && notification.length() > 3){
                            currentValue = smap.get(aFcm.sessionId);
                            if(imReadSyncEnabled && currentValue != null && (currentValue.contains("[im][imread]") || currentValue.contains("[file][imread]"))){
                                aFcm.markedAsRead = true;
                            }
                            callback.postFcm(notification, aFcm);
                        }
                    }
                    smap.clear();

                    if (imReadSyncEnabled && imReadList.size() != 0) {
                        int index2 = 0;
                        final String[] sessionIds = new String[imReadList.size()];
                        for (MOCA_FCM_INFO removedItem : imReadList) {
                            sessionIds[index2++] = removedItem.sessionId;
                        }

                        // Loads the messages of those sessions on this thread; the listener calls
                        // are then made on the handler.
                        final List<MocaMessageUtils.ImMessage> msgList = MessageDao.getInstance().loadByIds("subset", sessionIds);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                HashMap<String, List<String>> groupedMap = new HashMap<String, List<String>>();
                                String key;
                                List<String> idList;
                                for (MocaMessageUtils.ImMessage item : msgList) {
                                    // Media messages are reported one by one. The others are
                                    // grouped by destination id, so each destination gets one call
                                    // with all its message ids.
                                    if (item.isMediaType()) {
                                        if (item.isGroup) {
                                            sdk.listener.onReceivedGroupMediaRead(item.gid, item.mobileno, item.imId, !item.isReceived);
                                        } else {
                                            sdk.listener.onReceivedMediaRead(item.mobileno, item.imId, !item.isReceived);
                                        }
                                    } else {
                                        key = item.getDestinationId(true);
                                        idList = groupedMap.get(key);
                                        if (idList == null) {
                                            idList = new ArrayList<String>();
                                        }
                                        idList.add(item.imId);
                                        groupedMap.put(key, idList);
                                    }
                                }

                                for (String item : groupedMap.keySet()) {
                                    List list = groupedMap.get(item);
                                    // The first character of the destination id selects group or
                                    // single chat and is stripped before the id is passed on.
                                    if (item.charAt(0) == 'g') {
                                        sdk.listener.onReceivedGroupIMsRead(item.substring(1), list, false);
                                    } else {
                                        sdk.listener.onReceivedIMsRead(item.substring(1), list, false);
                                    }
                                }
                            }
                        });
                    }
                }
            };
            thread.start();
        }
    };

    /**
     * With the pstncall flag, the whole data is base64-decoded. Otherwise, data starting with
     * "MessageTooBig" gives null. Data with a "compressed" prefix has every occurrence of that
     * word removed and is decompressed, and the result goes through PushNotificationData. Any
     * exception, including one from null data or null flags, gives null.
     */
    public String buildNotification(String label, String data, final String TRITON_APP_FLAGS) {
        String message = null;

        try {
            boolean isPSTN = TRITON_APP_FLAGS.equals("pstncall");
            if(isPSTN){
                message = TritonUtil.base64DecodeString(data);
            }
            else {
                boolean isCompressed = data.startsWith("compressed");
                boolean isTooBig = data.startsWith("MessageTooBig");
                if (isTooBig) {
                    return null;
                }
                if (isCompressed) {
                    data = TritonUtil.decompressText(data.replace("compressed", ""));
                }
                message = MocaSDKInterface.PushNotificationData(data, TRITON_APP_FLAGS);
            }
        } catch (Exception ex) {}

        return message;
    }

    private List<MOCA_FCM_INFO> takePending() {
        synchronized (pendingFcm) {
            List<MOCA_FCM_INFO> batch = new ArrayList<>(pendingFcm);
            pendingFcm.clear();
            return batch;
        }
    }

    /**
     * Does nothing when nothing is pending, the delay is not positive, or init has not set sdk.
     * Removing the pending flushTask first makes repeated calls restart the delay instead of
     * queuing several flushes.
     */
    public void scheduleFlush(final long afterMillis) {
        if (pendingFcm.size() != 0 && afterMillis > 0 && sdk != null) {
            handler.removeCallbacks(flushTask);
            handler.postDelayed(flushTask, afterMillis);
        }
    }
}
