/*
 * Collects conversation ids on a worker thread, preferring ConferenceHost and falling back to the
 * distinct ids in MessageDao, then posts them through UserListPoster.
 */
package com.pelvino.tritonsdk;

import java.util.ArrayList;
import java.util.List;

public class UserListThread extends Thread {
    public final String type;
    public final MocaImpl impl;
    public final String username;

    public UserListThread(MocaImpl impl, String type, String username) {
        this.impl = impl;
        this.type = type;
        this.username = username;
    }

    @Override
    public void run() {
        // Only a type exactly equal to "group" selects group ids; every other value requests the
        // non-group set.
        List<String> ids = ConferenceHost.getInstance().getConversationIds(type.equals("group"));
        if (ids == null || ids.size() == 0) {
            ids = MessageDao.getInstance().getDistinctIds(type.equals("group"));
        }
        // The ids are copied into a new ArrayList before the list is handed to the handler's
        // thread.
        ArrayList result = new ArrayList(ids);
        MocaImpl.handler.post(new UserListPoster(this, result));
    }
}
