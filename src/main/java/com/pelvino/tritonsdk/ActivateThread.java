/*
 * Calls the SDK's Activate away from the caller's thread, then posts the result and this thread's
 * force flag to ActivatePoster through MocaImpl.handler.
 */
package com.pelvino.tritonsdk;

public class ActivateThread extends Thread {
    public final boolean force;
    public final MocaImpl impl;

    public ActivateThread(MocaImpl impl, boolean force) {
        this.impl = impl;
        this.force = force;
    }

    public void run() {
        boolean a = MocaImpl.sdkInterface.Activate();
        MocaImpl.handler.post(new ActivatePoster(this, a));
    }
}
