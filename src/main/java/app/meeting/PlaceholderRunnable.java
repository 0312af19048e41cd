/*
 * Runnable whose run method does nothing when executed or posted.
 */
package app.meeting;

public class PlaceholderRunnable implements Runnable
{
    @Override
    public void run()
    {}
}
