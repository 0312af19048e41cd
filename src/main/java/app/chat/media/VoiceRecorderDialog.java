/*
 * A dialog for recording a voice message while a button is held. resetState() prepares a fresh
 * output file named from the current time. Pressing the record button builds and starts a
 * MediaRecorder writing to that file and starts the timer label. Releasing after more than one
 * second stops the recorder and enables Send. A shorter press keeps recording until one second has
 * passed, then stops, calls resetState to pick a new file and leaves Send disabled. Send passes
 * the file path to the app controller as an audio file, Cancel deletes the file, and the video
 * icon switches to the video recorder; each of these then closes the dialog. The listener must be
 * an AppController.RecorderCallback for those actions. recorder and recordStartTime are shared
 * between the touch handler and the delayed stop.
 */
package app.chat.media;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.meeting.AppController;
import app.meeting.MeetingModels.FileType;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class VoiceRecorderDialog extends Dialog implements View.OnClickListener, View.OnTouchListener {
    /**
     * The pattern uses dashes and spaces but no slashes, so its output can sit inside a file name;
     * names differ only to the second.
     */
    public static DateFormat fileNameFormat = new SimpleDateFormat("dd-M-yy hh-mm-ss");
    public TextView timerText;
    public Button cancelButton;
    public Button sendButton;
    public ImageButton recordButton;
    public ImageView iconView;
    public Context context;
    public RecorderListener listener;
    public LinearLayout rootLayout;
    public RelativeLayout buttonsLayout;
    public MediaRecorder recorder;
    public File outputFile = null;
    /**
     * -1 means no recording started for the current press, which ACTION_UP checks first.
     */
    public long recordStartTime = -1L;

    /**
     * The uptime base the timer label counts from, separate from the wall-clock recordStartTime.
     */
    public long startTime = 0L;
    public long elapsedMillis = 0L;
    public long durationMillis = 0L;
    public Handler handler = new Handler();
    public Runnable timerUpdater = new Runnable() {
        @SuppressLint("DefaultLocale")
        public void run() {
            // For example 75300 ms elapsed gives 75 seconds, shown as "1:15".
            elapsedMillis = SystemClock.uptimeMillis() - startTime;
            durationMillis = 0L + elapsedMillis;

            int secs = (int) (durationMillis / 1000);
            int mins = secs / 60;
            secs %= 60;

            timerText.setText(mins + ":" + String.format("%02d", secs));
            // Reposting with no delay refreshes the label on every pass of the handler's queue
            // until removeCallbacks stops it.
            handler.postDelayed(this, 0);
        }
    };

    public VoiceRecorderDialog(Context context, RecorderListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        // The title feature is requested here because it must be set before onCreate sets the
        // content view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Binds the timer, the hold-to-record button, Cancel, Send (off until a recording is kept)
     * and the switch to the video recorder, then prepares the first output file.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_recorder_layout);
        timerText = (TextView) findViewById(R.id.arlTvTimer);
        recordButton = (ImageButton) findViewById(R.id.arlIbBtnRecorder);
        cancelButton = (Button) findViewById(R.id.arlBtnCancel);
        sendButton = (Button) findViewById(R.id.arlBtnSend);
        recordButton.setOnTouchListener(this);
        cancelButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        findViewById(R.id.arlIvVideoRecorder).setOnClickListener(this);
        // Send stays off until a press lasts longer than one second.
        sendButton.setEnabled(false);
        resetState();
    }

    public final void resetState() {
        timerText.setText("Hold and Talk");

        timerText.setTextColor(MainActivity.getSplashTintColor());

        recordButton.setColorFilter(MainActivity.getSplashTintColor());
        try {
            String fileName = fileNameFormat.format(new Date());
            // The audios path is joined to "rec" directly, so it must end with a separator for the
            // file to land inside that folder.
            outputFile = new File(MediaFiles.getAudiosPath() + "rec" + fileName + ".wav");
            // An existing file with the same name is deleted; otherwise an empty one is created.
            // Errors are ignored.
            if (outputFile.exists()) {
                outputFile.delete();
            } else {
                outputFile.createNewFile();
            }

        } catch (Exception e) {
        }

        outputFile.getAbsolutePath();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.arlBtnCancel:
                // Cancel removes whatever the current output file holds before closing.
                if (outputFile.exists()) {
                    outputFile.delete();
                }

                if (listener != null) {
                    AppController.RecorderCallback rc = (AppController.RecorderCallback) listener;
                }

                if (isShowing()) {
                    dismiss();
                }
                break;

            case R.id.arlBtnSend:
                if (listener != null) {
                    AppController.RecorderCallback callback = (AppController.RecorderCallback) listener;
                    String filePath = outputFile.getAbsolutePath();
                    // The absolute path of the current output file is sent as an audio attachment.
                    callback.appController.sendFile(FileType.FtAudio, filePath);
                }

                if (isShowing()) {
                    dismiss();
                }
                break;
            case R.id.arlIvVideoRecorder:
                if (listener != null) {
                    AppController.RecorderCallback rc = (AppController.RecorderCallback) listener;
                    rc.appController.openVideoRecorder();
                }
                if (isShowing()) {
                    dismiss();
                }
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the record button is handled; touches on other views return false.
        if (R.id.arlIbBtnRecorder == v.getId()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                recordButton.setColorFilter(Color.RED);
                try {
                    // Each stop nulls the recorder, so every press builds a fresh one on the
                    // current outputFile.
                    if (recorder == null) {
                        recorder = new MediaRecorder();
                        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        recorder.setOutputFile(outputFile.getAbsolutePath());
                    }
                    recorder.setOnInfoListener(new RecorderInfoListener(this));
                    recorder.prepare();
                    recorder.start();
                    // Wall-clock start time used for the one-second test on release.
                    recordStartTime = System.currentTimeMillis();

                    timerText.setTextColor(Color.RED);
                    startTime = SystemClock.uptimeMillis();
                    handler.postDelayed(timerUpdater, 0);
                } catch (Exception e) {
                    // A failure in prepare or start releases the recorder and marks the press as
                    // not started, so ACTION_UP only resets the colours.
                    if (recorder != null) {
                        recorder.release();
                        recorder = null;
                    }
                    recordStartTime = -1L;
                }
                // Consuming ACTION_DOWN is what lets the button go on to receive the matching
                // ACTION_UP.
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Nothing was recorded for this press, so there is nothing to keep.
                if (recordStartTime < 0) {
                    recordButton.setColorFilter(MainActivity.getSplashTintColor());
                    timerText.setTextColor(MainActivity.getSplashTintColor());
                    sendButton.setEnabled(false);
                    return true;
                }
                // For example a 1500 ms hold turns green and stops at once, while a 400 ms hold
                // turns gray and schedules the stop 600 ms later.
                long compare = System.currentTimeMillis() - recordStartTime;
                if (compare > 1000) {
                    recordButton.setColorFilter(Color.parseColor("#FF50AB48"));
                    timerText.setTextColor(Color.parseColor("#FF50AB48"));
                    sendButton.setEnabled(true);
                    try {
                        // The timer stops before the recorder, so the label freezes at the final
                        // length. A failure in stop() or release() is swallowed.
                        handler.removeCallbacks(timerUpdater);
                        recorder.stop();
                        recorder.release();
                        recorder = null;

                    } catch (Exception ex) {
                    }
                } else {
                    // Too short: keep recording until one second has passed, then discard and start over
                    recordButton.setColorFilter(Color.GRAY);
                    timerText.setTextColor(Color.GRAY);
                    sendButton.setEnabled(false);
                    // The delay is 1000 - compare, so the recording always reaches one second
                    // before it stops.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                handler.removeCallbacks(timerUpdater);
                                recorder.stop();
                                recorder.release();
                                recorder = null;
                            } catch (Exception ex) {
                            }
                            // Restores the "Hold and Talk" prompt and colours, and points
                            // outputFile at a newly named file.
                            resetState();
                        }
                    }, 1000 - compare);
                }
                return true;
            }
        }
        // Other actions such as ACTION_MOVE, and other views, fall through to false.
        return false;
    }

    public interface RecorderListener {
    }
}
