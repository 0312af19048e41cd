/*
 * Passes the conversation id list gathered by UserListThread to the listener on MocaImpl.handler's
 * thread, with the username and type that were requested.
 */
package com.pelvino.tritonsdk;

import java.util.List;

public class UserListPoster implements Runnable {
    public final UserListThread thread;
    public final List users;

    public UserListPoster(UserListThread thread, List users) {
        this.thread = thread;
        this.users = users;
    }

    @Override
    public void run() {
        thread.impl.listener.onMessageUsers(thread.username, thread.type, users);
    }
}
