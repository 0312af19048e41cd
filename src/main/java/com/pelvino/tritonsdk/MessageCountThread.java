/*
 * Counts the stored messages that match a username, filter and keyword on a worker thread, then
 * posts the number through MocaImpl.handler so MessageCountPoster can report it to the listener.
 */
package com.pelvino.tritonsdk;

public class MessageCountThread extends Thread {
    public final MocaImpl impl;
    public final String username;
    public final String filter;
    public final String keyword;

    public MessageCountThread(MocaImpl impl, String username, String filter, String keyword) {
        this.impl = impl;
        this.username = username;
        this.filter = filter;
        this.keyword = keyword;
    }

    @Override
    public void run() {
        int count = MessageDao.getInstance().countMessages(username, filter, keyword);
        MocaImpl.handler.post(new MessageCountPoster(this, count));
    }
}
