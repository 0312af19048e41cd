/*
 * Delivers the count computed by MessageCountThread to the listener on MocaImpl.handler's thread,
 * together with the username, filter and keyword it was computed for.
 */
package com.pelvino.tritonsdk;

public class MessageCountPoster implements Runnable{
    public final MessageCountThread thread;
    public final int count;

    public MessageCountPoster(MessageCountThread thread, int count) {
        this.thread = thread;
        this.count = count;
    }

    @Override
    public void run() {
        thread.impl.listener.onMessageCount(thread.username, thread.filter, thread.keyword, count);
    }
}
