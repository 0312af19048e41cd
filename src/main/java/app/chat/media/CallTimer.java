/*
 * Runs as a background thread while running is true, and about once a second posts updateTask to
 * the Handler's thread. updateTask writes the time elapsed since startTime into the label. Set
 * startTime and running before start(); clearing running ends the loop within about 100 ms.
 */
package app.chat.media;

import android.os.Handler;
import android.widget.TextView;

public class CallTimer extends Thread {

  public TextView label;
  public boolean running = false;
  public Handler handler;
  public long startTime = 0;
  public boolean showHours = false;
  public String elapsedText;

  public CallTimer(String key, TextView label, boolean showHours) {
    this.label = label;
    // The Handler belongs to the thread that builds the timer, so label updates run on that
    // thread.
    handler = new Handler();

    this.showHours = showHours;
  }

  public void run() {
    try {
      while (running) {
        // update the label, then wait about a second, checking every 100ms
        // whether the timer was stopped
        handler.post(updateTask);
        // The second is split into ten 100 ms sleeps, so a stop is noticed without waiting out the
        // full second.
        for (int i = 0; i < 1000; i += 100) {
          sleep(100);
          if (!running)
            break;
        }
      }
    }
    catch (Exception e) {
    }
  }

  public Runnable updateTask = new Runnable() {
    @Override
    public void run() {

      long millis = java.lang.System.currentTimeMillis() - startTime;
      int totalSecs = (int) (millis / 1000);
      // Hours wrap at 24. For 3725 s the label is "1:02:05" with showHours and "01:02:05" without;
      // for 125 s it is "02:05" with showHours, since zero hours are left out.
      int hours = (totalSecs / 3600) % 24;
      int minutes = (totalSecs / 60) % 60;
      int seconds = totalSecs % 60;
      try {
        if (showHours) {
          elapsedText = ((hours > 0) ? hours + ":" : "") + ((minutes > 9) ? minutes : "0" + minutes) + ":" + ((seconds > 9) ? seconds : "0" + seconds);
        }
        else {

          elapsedText = "" + ((hours > 9) ? hours : "0" + hours) + ":" + ((minutes > 9) ? minutes : "0" + minutes) + ":" + ((seconds > 9) ? seconds : "0" + seconds);
        }
      }
      catch (Exception e) {
      }

      label.setText(elapsedText);
    }
  };
}
