/*
 * Copies the root frame's current width and height into CallController's static maxX and maxY.
 */
package app.meeting;

public final class ViewSizeUpdater implements Runnable {

    @Override
    public void run() {
        CallController.maxX = CallController.rootFrame.getWidth();
        CallController.maxY = CallController.rootFrame.getHeight();
    }

}
