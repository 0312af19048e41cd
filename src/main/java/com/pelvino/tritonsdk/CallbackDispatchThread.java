/*
 * Runs queued sync responses one at a time, in the order they were enqueued, on a single
 * background worker thread. enqueue appends under the queue lock, wakes the worker, and starts a
 * new worker when none is alive. The worker removes the head under the lock and calls the callback
 * outside it. stopAll clears the queue and ends the loop.
 */
package com.pelvino.tritonsdk;

import java.util.ArrayList;

public class CallbackDispatchThread extends Thread{
  private static final String TAG = CallbackDispatchThread.class.getSimpleName();
  private static final ArrayList<MocaCommon.QueuedRequest> queue = new ArrayList<>();
  private static CallbackDispatchThread instance;

  private final MocaImplCB callback;
  private boolean running = true;

  public static void stopAll() {
    if(instance != null && instance.running == true) {
      instance.shutdown();
    }
  }

  public static void enqueue(final MocaImplCB finalDelegate, final MocaCommon.QueuedRequest queuedRequest) {
    synchronized (queue){
      queue.add(queuedRequest);
      queue.notify();
    }
    // The worker keeps the delegate it was started with, so a delegate passed while it is alive is
    // not used.
    if(instance == null || instance.isAlive() == false) {
      instance = new CallbackDispatchThread(finalDelegate);
      instance.start();
    }
  }

  public CallbackDispatchThread(final MocaImplCB callback){
    this.callback = callback;
  }

  private void shutdown() {
    running = false;
    synchronized (queue){
      queue.clear();
      queue.notify();
    }
  }

  @Override
  public void run() {
    try {
      while (true == running) {
        MocaCommon.QueuedRequest entry=null;
        synchronized(queue) {
          if(0==queue.size()) {

            queue.wait();
            continue;
          }

          entry = queue.remove(0);
        }

        callback.handleSyncResponse(entry.type, entry.command, entry.persistent, entry.payload, entry.headers);
      }
    }
    catch (Exception ignored) { }
  }

}
