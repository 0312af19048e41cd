/*
 * A single dispatcher thread hands queued ConferenceInfo requests to short-lived RequestWorker
 * threads, at most five at a time. enqueue adds to the pending list and notifies its monitor; run
 * waits on it, picks a request whose key (its error field) is not in busyKeys, marks that key busy
 * and starts a worker. Each worker runs execute, which sends with retries and reports once to the
 * listener, then drops its id, lowers activeCount and notifies the dispatcher.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class RequestQueue extends Thread
{
  private static final String TAG = RequestQueue.class.getSimpleName();
  private static RequestQueue instance = null;
  public static List getPending(RequestQueue paramRequestQueue) {
	    return paramRequestQueue.pending;
	  }
  public static List getInFlightIds(RequestQueue paramRequestQueue) {
	    return paramRequestQueue.inFlightIds;
	  }

  public static int decrementActiveCount(RequestQueue paramRequestQueue) {
	    // Post-decrement, so this returns the count before it is lowered. The field is guarded
	    // by the pending list lock.
	    synchronized (paramRequestQueue.pending) {
	      return paramRequestQueue.activeCount--;
	    }
	  }
  private CallStatusListener listener;

  private RequestQueue()
  {
  }

  /**
   * startedAt is set once before the loop, so endedAt is the total time since the first attempt,
   * not the duration of one attempt. Each pass picks HttpsRequest or HttpRequest from the address
   * scheme.
   */
  private void execute(ConferenceInfo conference)
  {
    conference.startedAt = System.currentTimeMillis();
    this.lastRequest = new ConferenceInfo(conference);
    this.lastRequest.startedAt = conference.startedAt;

    int failRetryCount = conference.failRetries;
    int successRetryCount = conference.successRetries;
    boolean success = false;
    NetworkRequest httpRequest = null;
    while (!stopped) {
      if(conference.address.toLowerCase().startsWith("https://"))
      httpRequest = new HttpsRequest();
	else
	  httpRequest = new HttpRequest();

      httpRequest.setListener(listener);
      if (!TextUtils.isEmpty(conference.body)) {
        httpRequest.appendBody(conference.body);
      }
      success = httpRequest.execute(conference);

      conference.endedAt = (System.currentTimeMillis() - conference.startedAt);

      if (success) {
        // Only codes 200 to 399 end the loop; any other completed response is retried under
        // successRetries.
        if ((httpRequest.getResponseCode() >= 200) && (httpRequest.getResponseCode() < 400))
        {
          if (conference.readResponseHeaders) {
            conference.responseHeaders = httpRequest.getResponseHeaders();
          }
          break;
        }

        // retry only while the queue is idle or the attempt was quick
        if (((this.pending.size() == 0) || (conference.endedAt <= 10000L)) && --successRetryCount >= 1) {
          // The pre-decrement makes successRetries the total attempt count; with work pending,
          // retries end once the total passes 10 s.
          continue;
        }
        break;
      }
      else
      {
        // Example with failRetries 3 and 2 s per failure: retries at 2 s and 4 s, then the third
        // attempt ends it, either because the count reaches 0 or because the total passed 5 s with
        // work pending.
        if (((this.pending.size() == 0) || (conference.endedAt <= 5000L)) && --failRetryCount >= 1) {
          continue;
        }
        break;
      }
    }
    // The listener hears once, after the last attempt; -1 is reported only if no attempt ran
    // because the queue was stopped.
    if (this.listener != null) {
      if(httpRequest != null)
    	  this.listener.onStatusChanged(conference, success, httpRequest.getResponseCode(), httpRequest.getResponseMessage(), httpRequest.getResponseBody());
      else
    	  this.listener.onStatusChanged(conference, false, -1, "", "");
    }
    // Frees the key so the dispatcher can start the next request sharing it; the worker's later
    // notify wakes the dispatcher.
    if (conference.error != null)
      synchronized (this.pending) {
        this.busyKeys.remove(conference.error);
      }
  }

  private ConferenceInfo lastRequest =  new ConferenceInfo("", RequestType.None, RequestTypes.HttpMethod.GET, "");;
  private boolean stopped = false;
  private final List<ConferenceInfo> pending = new ArrayList();
  private final List<String> inFlightIds = new ArrayList();
  /**
   * Keys of running requests; pending requests with one of these keys wait, so requests sharing a
   * key run one after another.
   */
  private final List<String> busyKeys = new ArrayList();
  private final boolean daemon = true;
  private int activeCount = 0;

  private boolean hasCapacity() { return 5 > this.activeCount;
  }

  /**
   * Starts a new dispatcher if none exists or the previous thread has ended; getInstance returns
   * null until this has run.
   */
  public static void ensureStarted()
  {
    if ((instance != null) && (!instance.isAlive())) {
      instance = null;
    }
    if (instance == null) {
      instance = new RequestQueue();
      instance.start();
    }
  }

  public static RequestQueue getInstance() {
    return instance;
  }

  public void setListener(CallStatusListener listener) {
    this.listener = listener;
  }

  /**
   * Returns false for a request built with an error and for a second GET_ALL_CONTACTS or
   * SYNC_ALL_CONTACTS while one of that type is still pending; one already given to a worker does
   * not block it.
   */
  public boolean enqueue(ConferenceInfo conference)
  {

    if (!TextUtils.isEmpty(conference.statusText)) {
      return false;
    }
    synchronized (this.pending) {
      for (ConferenceInfo next : this.pending) {
        if (next.kind == conference.kind) {
          switch (conference.kind) {
          case GET_ALL_CONTACTS:
          case SYNC_ALL_CONTACTS:
            return false;
          default:
            break;
          }
        }
      }

      this.pending.add(conference);
      this.pending.notify();
    }
    return true;
  }

  @Override
  public void run()
  {
    try {
      NetworkRequest.setCookiesEnabled(true);
      while (!this.stopped) {
        ConferenceInfo queuedRequest = null;
        synchronized (this.pending) {
          if (this.pending.size() == 0) {
            this.pending.wait();
          } else {
            if (!hasCapacity()) {
              this.pending.wait();
              continue;
            }

            queuedRequest = this.pending.get(0);
            // Scans for the first request with no key or a free key; if none qualifies, waits
            // until a worker finishes.
            if (this.busyKeys.size() != 0) {
              boolean remove = false;
              for (int i = 0; i < this.pending.size(); i++) {
                String keyName = this.pending.get(i).error;
                if (keyName != null) {
                  if (!this.busyKeys.contains(keyName)) {
                    queuedRequest = this.pending.remove(i);
                    this.busyKeys.add(keyName);
                    remove = true;
                    break;
                  }
                } else {
                  queuedRequest = this.pending.remove(i);
                  remove = true;
                  break;
                }
              }
              if (!remove) {
                this.pending.wait();
                continue;
              }
            } else {
              String keyName = queuedRequest.error;
              if (keyName != null) {
                this.busyKeys.add(keyName);
              }
              this.pending.remove(0);
            }
          }
        }

        if (queuedRequest == null) continue;

        // Requests without an address are reported as failed at once, with no worker and no slot.
        if (queuedRequest.hasNoAddress()) {
          if (this.listener != null)
          {
        	  this.listener.onStatusChanged(queuedRequest, false, -1, "", "");
          }
        }
        else
        {
          // activeCount is changed here and by workers under the pending list lock.
          synchronized (this.pending) {
            this.activeCount += 1;
          }

          synchronized (this.inFlightIds) {
            if (this.activeCount > 1) {
              String inFlightSummary = "" + this.inFlightIds;
            }
            this.inFlightIds.add(queuedRequest.id);
          }

          new RequestWorker(queuedRequest).start();
        }
      }
    }
    catch (Exception localException)
    {
    }
  }

  public class RequestWorker extends Thread
  {
    public ConferenceInfo request;

    private RequestWorker(ConferenceInfo request)
    {
      this.request = request;
    }

    @Override
    public void run()
    {
      // After execute returns, the id, the active count and the wait are released in that order;
      // the notify wakes the dispatcher when it waits for capacity or a key.
      RequestQueue.processRequest(RequestQueue.this, this.request);

      synchronized (RequestQueue.getInFlightIds(RequestQueue.this)) {
        RequestQueue.getInFlightIds(RequestQueue.this).remove(this.request.id);
      }

      RequestQueue.decrementActiveCount(RequestQueue.this);
      synchronized (RequestQueue.getPending(RequestQueue.this))
      {
        RequestQueue.getPending(RequestQueue.this).notify();
      }
    }
  }

  public static void processRequest(RequestQueue queue, ConferenceInfo request)
  {
    queue.execute(request);
  }
}
