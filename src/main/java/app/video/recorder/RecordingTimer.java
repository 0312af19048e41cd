/*
 * Counts down a recording's length for the owning dialog. On each tick it writes the remaining
 * time as minutes and zero-padded seconds, and when time runs out it stops the dialog's recording.
 */
package app.video.recorder;

import android.os.CountDownTimer;

public class RecordingTimer extends CountDownTimer
{
    public final VideoRecorderDialog owner;

    public RecordingTimer(VideoRecorderDialog owner, long durationMillis, long tickInterval)
    {
        super(durationMillis, tickInterval);
        this.owner = owner;
    }

    @Override
    public void onFinish()
    {
        owner.timerText.setText("00:00");
        owner.stopRecording();
    }

    @Override
    public void onTick(long millisUntilFinished)
    {
        // Whole seconds are used, so 75500 ms left gives 75, which becomes 1 minute 15 and shows
        // as "1:15".
        int seconds = (int) (millisUntilFinished / 1000);
        int minutes = seconds / 60;
        seconds = seconds % 60;
        owner.timerText.setText(minutes + ":" + String.format("%02d", seconds));
    }
}
