/*
 * Refreshes the controller's notifications with all three flags false, then clears refreshPending.
 */
package app.meeting;

public class ResetStateTask implements Runnable {

    public final AppController owner;

    @Override
    public void run() {

        owner.refreshNotifications(false, false, false);
        owner.refreshPending = false;
    }

    public ResetStateTask(AppController controller) {
        owner = controller;
    }
}
