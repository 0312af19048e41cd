/*
 * Plays one audio file for a chat row, driving a play/pause button, a seek bar counted in whole
 * seconds and a time label. bind() attaches the views, path and key, and must come before play(),
 * which uses them. play() builds and starts a new player, then a repeating progressUpdater on the
 * handler keeps the bar and label in step. Seeking pauses and hands off to SeekStartTask after 100
 * ms. stop() runs on completion: it releases the player, restores the speakerphone state saved in
 * play() and nulls the player, so pause, resume and isPlaying do nothing until the next play().
 */
package app.chat.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvino.tritonsdk.Moca;

public class AudioPlayer implements MediaPlayer.OnCompletionListener {
    public String path = "";
    public MediaPlayer player;
    /**
     * Created without a looper argument, so the updates and the seek task run on the looper of the
     * thread that built this player.
     */
    public Handler handler = new Handler();

    public ImageView playButton;
    public SeekBar seekBar;
    public TextView timeText;
    /**
     * Compared in matches() together with path to tell whether this player belongs to a given row.
     */
    public String mediaKey;
    // Speakerphone state before playback started, restored on stop
    public boolean speakerOn = false;

    public AudioPlayer() {
        super();
        // play() always creates its own MediaPlayer, replacing this one.
        player = new MediaPlayer();
    }

    public void bind(ImageView playButton, SeekBar seekBar, TextView timeText, String path, int duration, String uuid) {
        this.playButton = playButton;
        this.seekBar = seekBar;
        this.timeText = timeText;
        this.path = path;
        this.mediaKey = uuid;

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (player != null) {
                    // Bar progress is in seconds; for example progress 42 becomes a 42000 ms
                    // target.
                    int position = seekBar.getProgress() * 1000;
                    player.pause();
                    // Progress updates stop first so they can't overwrite the dragged position
                    // before the seek; SeekStartTask restarts them.
                    handler.removeCallbacks(progressUpdater);
                    handler.postDelayed(new SeekStartTask(AudioPlayer.this, position), 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
    }

    public void stop() {
        if (player != null) {
            // Clearing path means matches() no longer pairs this player with the row's path.
            path = "";
            // Duration is read before release(), so the label and bar reset to the full length
            // rather than zero.
            timeText.setText(MediaFiles.formatDuration(player.getDuration()));
            seekBar.setMax(player.getDuration() / 1000);
            player.stop();
            player.release();
            seekBar.setProgress(0);
            playButton.setImageResource(android.R.drawable.ic_media_play);
            // Puts the speakerphone back to the state recorded when play() started.
            Moca.instance().setSpeakerphoneOn(speakerOn);
            handler.removeCallbacks(progressUpdater);
            // A null player marks the stopped state that every other method checks.
            player = null;
        }
    }

    /**
     * Holds the position; the bar and time keep showing it until resume.
     */
    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            handler.removeCallbacks(progressUpdater);
            playButton.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    public void resume() {
        if (player != null && !player.isPlaying()) {
            // The speaker is enabled before playback restarts. removeCallbacks comes before
            // postDelayed so only one update chain is pending.
            MeetingUtils.enableSpeakerIfNeeded();
            player.start();
            playButton.setImageResource(android.R.drawable.ic_media_pause);
            handler.removeCallbacks(progressUpdater);
            handler.postDelayed(progressUpdater, 500);
        }
    }

    public boolean isPlaying() {
        return (player != null && player.isPlaying());
    }

    public boolean matches(String path, String uuid) {
        // True only for a non-empty uuid equal to the bound key and a path equal to the bound one.
        return (this.path != null && !TextUtils.isEmpty(uuid) && this.path.equals(path) && mediaKey.equals(uuid));
    }

    public void play() {
        try {
            player = new MediaPlayer();
            player.setDataSource(path);

            // The current speaker state is saved before enableSpeakerIfNeeded may change it, so
            // stop() can restore it.
            speakerOn = Moca.instance().isSpeakerphoneOn();
            MeetingUtils.enableSpeakerIfNeeded();

            // prepare() blocks until the file is ready. A failure here or in setDataSource is
            // caught below, and the button and bar are left unchanged.
            player.prepare();
            player.start();
            player.setOnCompletionListener(this);

            playButton.setImageResource(android.R.drawable.ic_media_pause);
            // The bar's maximum is in seconds; for example a 95400 ms clip gives a maximum of 95.
            int duration = player.getDuration() / 1000;
            seekBar.setMax(duration);
            // The first update comes after one second, then every 500 ms from progressUpdater
            // itself.
            handler.postDelayed(progressUpdater, 1000);

        } catch (Exception e) {
        }
    }

    public Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // An update posted before stop() may still run, and it returns here once the player is
            // gone.
            if (player == null)
                return;

            MeetingUtils.enableSpeakerIfNeeded();
            timeText.setText(MediaFiles.formatDuration(player.getCurrentPosition()));
            seekBar.setProgress(player.getCurrentPosition() / 1000);
            // Removing before reposting keeps exactly one pending update.
            handler.removeCallbacks(progressUpdater);
            handler.postDelayed(this, 500);
        }
    };

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }
}
