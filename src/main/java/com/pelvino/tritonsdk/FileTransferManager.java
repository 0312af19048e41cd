/*
 * Runs queued file transfers one at a time on a single background thread and passes their progress
 * and status to one shared listener. start creates the TransferThread, and enqueue and cancel only
 * act once it exists; enqueue also checks path access before queuing. The worker's run loop starts
 * a FileTransferThread for the queue head, records its session id in activeIds and then waits. The
 * Complete or Failed callback removes that head and its id and notifies the loop so the next item
 * can start. The waits and notifies use the pending list as their lock.
 */
package com.pelvino.tritonsdk;

import app.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

public final class FileTransferManager {
    private static final String TAG = "af";
    /**
     * Single worker used by every static method; null until start, and replaced by start once the
     * previous one has died.
     */
    private static TransferThread worker;
    /**
     * Every callback the worker forwards is passed to getListener on each call, so a later
     * setListener takes effect from the next report.
     */
    private static MocaFtListener listener;

    private FileTransferManager() {
    }

    public static void setListener(MocaFtListener l) {
        if (listener != l)
            listener = l;
    }

    /**
     * Returns false while a live worker exists, so this method never starts a second one. A
     * finished worker is stopped first, which clears its lists, and then a new one named FtThread_
     * plus the current millisecond time is started.
     */
    public static boolean start() {
        if (worker != null && worker.isAlive())
            return false;
        if (worker != null)
            stop();

        worker = new TransferThread();
        worker.setName(StringUtils.newStringBuilder("FtThread_").append(System.currentTimeMillis()).toString());
        worker.start();
        return true;
    }

    /**
     * Returns false when no worker exists or MocaImpl.canAccessPath rejects the item's direction
     * and file name; otherwise a new MediaItem built from the argument is queued and true is
     * returned.
     */
    public static boolean enqueue(MediaItem item) {
        if (worker != null) {
            if (!MocaImpl.canAccessPath(item.isUpload(), item.getFileName()))
                return false;
            worker.enqueue(new MediaItem(item));
            return true;
        }
        return false;
    }

    public static void stop() {
        if (worker != null) {
            worker.stopRunning();
        }
    }

    /**
     * Forwards to cancelTask, which can only succeed for the transfer now running.
     */
    public static boolean cancel(MediaItem item) {
        if (worker != null)
            return worker.cancelTask(new MediaItem(item));
        return false;
    }

    public static MocaFtListener getListener() {
        return listener;
    }

    public static class TransferThread extends Thread implements MocaFtListener {
        /**
         * Session ids of started transfers; while this list is non-empty the run loop waits
         * instead of starting another transfer.
         */
        private final List<String> activeIds;
        /**
         * FIFO queue whose head stays in place while it transfers and is removed by the Complete
         * or Failed callback.
         */
        private final List<MediaItem> pending;
        private volatile boolean running = true;
        /**
         * The transfer that run started last; cancelTask checks against it.
         */
        private FileTransferThread currentTask;

        private TransferThread() {
            activeIds = new ArrayList<>();
            pending = new ArrayList<>();
        }

        /**
         * Clearing both lists under the lock and calling notifyAll wakes a run loop blocked in
         * wait, so it sees running false and exits.
         */
        public void stopRunning() {
            running = false;

            synchronized (pending) {
                activeIds.clear();
                pending.clear();
                pending.notifyAll();
            }
        }

        public void enqueue(MediaItem item) {
            synchronized (pending) {
                pending.add(item);
                pending.notify();
            }
        }

        /**
         * True only if the current transfer is alive and checkTransfer accepts the session id; the
         * id is then dropped from activeIds before cancel is called.
         */
        public boolean cancelTask(MediaItem media) {
            if (currentTask != null && currentTask.isAlive() && currentTask.checkTransfer(media.getSessionId())) {
                activeIds.remove(media.getSessionId());
                currentTask.cancel();
                return true;
            }
            return false;
        }

        @Override
        public void onMocaFtStatus(MediaItem item, long progress, long total) {
            getListener().onMocaFtStatus(item, progress, total);
        }

        @Override
        public void onMocaFtStatus(MediaItem item, boolean later, MocaCommon.TransferState status, String message) {
            // Only the two final states release the queue. The matching pending entry and its id
            // are removed under the lock, and break leaves the for-each at once, because going on
            // after remove would throw ConcurrentModificationException.
            if (status == MocaCommon.TransferState.Complete || status == MocaCommon.TransferState.Failed) {
                synchronized (pending) {
                    for (MediaItem queued : pending) {
                        if (queued.matchesSessionId(item.getSessionId())) {
                            pending.remove(queued);
                            activeIds.remove(item.getSessionId());
                            break;
                        }
                    }
                }

                // The listener is called outside the lock, and then the worker is woken so it can
                // find activeIds empty and start the next head.
                getListener().onMocaFtStatus(item, later, status, message);

                // Wake the worker so the next queued transfer can start.
                synchronized (pending) {
                    pending.notify();
                }
            } else {
                getListener().onMocaFtStatus(item, later, status, message);
            }
        }

        // Runs one transfer at a time, taking the head of the queue.
        @Override
        public void run() {
            // Any exception, including InterruptedException from wait, ends the loop and falls
            // through to clearing the queue.
            try {
                // The loop runs while running is true. stopRunning sets it false and so ends
                // this loop.
                while (running) {
                    MediaItem item;
                    synchronized (pending) {
                        // With an empty queue the loop waits for enqueue or stopRunning to notify,
                        // then continue checks running again.
                        if (pending.size() == 0) {
                            pending.wait();
                            continue;
                        }

                        // The head is read but not removed; if the loop only waits below, the same
                        // head is picked up again on the next pass.
                        item = pending.get(0);
                    }

                    synchronized (pending) {
                        // A transfer in progress keeps activeIds non-empty, so the loop waits here
                        // until the final-status callback notifies.
                        if (activeIds.size() != 0) {
                            pending.wait();
                            continue;
                        }
                    }

                    if (item != null) {
                        currentTask = new FileTransferThread(item);
                        currentTask.setStatusListener(this);
                        // The id is added before start, so a completion always finds it, and the
                        // next pass is kept waiting on this transfer.
                        synchronized (pending) {
                            activeIds.add(item.getSessionId());
                        }
                        currentTask.start();
                    }
                }
            } catch (Exception ignored) {
            }

            // Queued items that never started are dropped when the thread ends.
            pending.clear();
        }
    }
}
