/*
 * Carries an activation result from ActivateThread to MocaImpl.updateState, along with that
 * thread's force flag, and runs on MocaImpl.handler's thread.
 */
package com.pelvino.tritonsdk;

public class ActivatePoster implements Runnable {
    public final ActivateThread thread;
    public final boolean activated;

    public ActivatePoster(ActivateThread thread, boolean activated) {
        this.thread = thread;
        this.activated = activated;
    }

    @Override
    public void run() {
        MocaImpl.updateState(thread.impl, activated, thread.force);
    }
}
