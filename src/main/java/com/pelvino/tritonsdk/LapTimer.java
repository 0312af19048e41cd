/*
 * Logs elapsed times for named timers, with a static registry of pending timers that finish
 * removes and logs once.
 */
package com.pelvino.tritonsdk;

import java.util.HashMap;

public class LapTimer {
    private final static String TAG = "ax";

    public int lapCount;
    public long startTime;
    public long lastLapTime;

    public String name;

    public static HashMap<String, LapTimer> pending = new HashMap<>();

    public static void finish(String name, String logMessage) {
        // An unknown name does nothing.
        LapTimer lapTimer = pending.remove(name);
        if (lapTimer != null) {
            lapTimer.logLap(logMessage);
        }
    }


    /**
     * Increments the lap count first, then logs the milliseconds since lastLapTime and since
     * startTime.
     */
    public void logLap(String logMessage) {
        ++lapCount;

        long now = System.currentTimeMillis();
        long diffLast = now - lastLapTime;
        long diffFirst = now - startTime;
        Logger2.logInfo(TAG, name + " finalLap" + lapCount + " " + diffLast + "/" + diffFirst + " - " + logMessage);
    }
}
