/*
 * Plays one media file at a time through a MediaPlayer drawn onto a TextureView, and drives a seek
 * bar, time labels, a volume bar and, for audio, an embedded cover picture. init builds the views
 * and registers this object for surface and seek-bar callbacks. loadSource, setDataSource or
 * PlayRunnable then call startPlayback, which prepares the file synchronously and posts
 * progressUpdater. The flags paused, seekPending and pendingPlay, with savedPosition and
 * pendingSeek, pick startPlayback's branch: pauseOnDetach saves the position when the surface goes
 * away, and onSurfaceTextureAvailable replays from it. State changes go to stateListener, which is
 * cast to MediaViewerFragment.
 */
package app.ui.docshare;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.meeting.CallNotifier;
import app.meeting.MediaViewerFragment;
import app.chat.media.MediaFiles;
import app.chat.media.StringUtils;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.tritonsdk.Moca;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class VideoPlayerView implements
        TextureView.SurfaceTextureListener,
        MediaPlayer.OnCompletionListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Called when the surface is destroyed. A running player is paused at its current position and
     * reported as Finish, while an already paused one keeps its position; both then set
     * pendingPlay so the next surface restarts from savedPosition. With nothing playing or paused,
     * the labels and bar are zeroed and pendingPlay is cleared instead.
     */
    public void pauseOnDetach() {
        if (isPlaying()) {
            mediaPlayer.pause();
            savedPosition = mediaPlayer.getCurrentPosition();
            paused = true;
            ((MediaViewerFragment) stateListener).onPlaybackStateChanged(PlaybackState.Finish);
        } else if (!paused) {
            pendingPlay = false;
            progressBar.setProgress(0);
            currentTimeView.setText("0:00");
            totalTimeView.setText("0:00");
            return;
        }
        pendingPlay = true;
    }

    /**
     * Optionally shows the file's embedded artwork, then sets sourceUri and posts the start 1 ms
     * later on handler. If the artwork lookup throws, a gray audio icon is shown. If the file has
     * no picture, the cover is left as it was.
     */
    public void loadSource(String path) {
        if (showCover) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(path);

                byte[] data = retriever.getEmbeddedPicture();
                retriever.release();
                if (data != null) {
                    Bitmap albumImage = BitmapFactory.decodeByteArray(data, 0, data.length);
                    coverView.setImageBitmap(albumImage);
                }
            } catch (Exception ex) {
                coverView.setImageResource(R.drawable.filepicker_audio_icon);
                String tag = MainActivity.TAG;
                coverView.setColorFilter(Color.GRAY);
            }
        }

        sourceUri = Uri.parse(path);
        // The posted runnable reads sourceUri when it runs, so a later loadSource before then
        // replaces the source. If the player is already running, togglePlayback pauses it instead
        // of starting the new source. Failures open the error dialog named after path.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!sourceUri.toString().isEmpty()) {
                        if (isPlaying()) {
                            togglePlayback();
                        } else {
                            startPlayback();
                            ((MediaViewerFragment) stateListener).onPlaybackStateChanged(PlaybackState.Play);
                        }
                    }
                } catch (Exception ex) {
                    showPlayError(VideoPlayerView.this, path);
                }
            }
        }, 1);
    }

    /**
     * Takes one of three paths chosen by the flags: resume a pause at savedPosition, seek to
     * savedPosition and start, or prepare sourceUri from scratch. The speakerphone state is
     * recorded first so stopPlayback and onCompletion can restore it. The prepare path throws
     * IOException on an unreadable source.
     */
    public final void startPlayback() throws IOException {
        speakerphoneBefore = Moca.instance().isSpeakerphoneOn();
        List<String> s = CallNotifier.pendingDownloads;
        if (paused) // resume
        {
            paused = false;
            progressBar.setEnabled(true);
            mediaPlayer.seekTo(savedPosition);
            mediaPlayer.start();
            handler.postDelayed(progressUpdater, 1000);
        } else {
            if (seekPending) {   // Seek
                mediaPlayer.seekTo(savedPosition);
                seekPending = false;
            } else {  // re-start
                // A player is created once and then reused; the completion listener lets
                // onCompletion reset it.
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setOnCompletionListener(this);
                }

                // MediaPlayer accepts a data source only while idle, so setDataSource and
                // restartFromSavedPosition reset it before calling here. prepare blocks until the
                // file is ready.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setSurface(surface);
                mediaPlayer.setDataSource(context, sourceUri);
                mediaPlayer.prepare();
                preparedUri = sourceUri;

                // The bar counts whole seconds: a duration of 125400 ms gives a maximum of 125.
                int maxDuration = mediaPlayer.getDuration() / 1000;
                progressBar.setMax(maxDuration);
                totalTimeView.setText("" + MediaFiles.formatDuration(mediaPlayer.getDuration()));

                // The video's own size feeds updateVideoTransform, which fits it into the view.
                videoWidth = mediaPlayer.getVideoWidth();
                videoHeight = mediaPlayer.getVideoHeight();
                updateVideoTransform();

                // pendingSeek is in milliseconds, and -1 means none. A value of 65000 moves the
                // bar to 65 and the player to 65 s, then is cleared. It is static, so one value
                // serves every instance.
                if (pendingSeek != -1) {
                    progressBar.setProgress(pendingSeek / 1000);
                    mediaPlayer.seekTo(pendingSeek);
                    pendingSeek = -1;
                }
                handler.postDelayed(progressUpdater, 1000);
            }

            mediaPlayer.start();
            progressBar.setEnabled(true);
        }
    }

    /**
     * Puts the player's views into a stopped state and shows a failure dialog naming only the last
     * path segment; for example, /media/clip.mp4 gives clip.mp4. The builder is made once per
     * player and reused.
     */
    public static void showPlayError(VideoPlayerView player, String path) {
        player.textureView.setVisibility(View.GONE);
        player.coverView.setVisibility(View.VISIBLE);
        player.progressBar.setProgress(0);
        player.progressBar.setEnabled(false);
        player.currentTimeView.setText("0:00");
        player.totalTimeView.setText("0:00");

        if (player.errorDialogBuilder == null) {
            player.errorDialogBuilder = new AlertDialog.Builder(player.context);
        }
        int none = StringUtils.NONE;
        player.errorDialogBuilder.setTitle("Failed")
                .setMessage("Unable to play - " + new File(path).getName())
                .setPositiveButton(android.R.string.yes, new ErrorDialogListener(player))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Does nothing without a player. reset returns the player to idle, and clearing preparedUri
     * makes a later setDataSource with the same path prepare again. progressUpdater ends on its
     * next tick because isPlaying is then false.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            preparedUri = null;
            paused = false;

            if (stateListener != null) {
                ((MediaViewerFragment) stateListener).onPlaybackStateChanged(PlaybackState.Stop);
            }

            progressBar.setProgress(0);
            progressBar.setEnabled(false);
            currentTimeView.setText("0:00");
            Moca.instance().setSpeakerphoneOn(speakerphoneBefore);
        }
    }

    /**
     * At the end of the file, savedPosition 0 makes a later resume start from the beginning. The
     * player is also reset to idle, the speakerphone state is restored and pending progress ticks
     * are removed.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        ((MediaViewerFragment) stateListener).onPlaybackStateChanged(PlaybackState.Finish);
        savedPosition = 0;
        mediaPlayer.stop();
        mediaPlayer.reset();
        preparedUri = null;
        Moca.instance().setSpeakerphoneOn(speakerphoneBefore);
        progressBar.setEnabled(false);
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * States passed to the listener's onPlaybackStateChanged.
     */
    public enum PlaybackState {Play, Pause, Stop, Finish}

    /**
     * Has no members; the code casts stateListener to MediaViewerFragment to report states.
     */
    public interface PlayerListener {
    }

    public boolean showCover; //Show album cover?
    public LinearLayout controlsLayout;
    public ImageView coverView;
    public TextureView textureView;
    public MediaPlayer mediaPlayer;
    public Uri sourceUri;
    public Surface surface;
    public PlayerListener stateListener;
    /**
     * Playback position in milliseconds, saved on pause or detach; it is -1 until then.
     */
    public int savedPosition = -1;
    public int initialPosition = -1;
    public Handler handler = new Handler();
    public boolean paused;
    /**
     * Set when the surface went away during or after playback, so the next surface or
     * togglePlayback re-prepares and resumes at savedPosition.
     */
    public boolean pendingPlay;
    /**
     * Size used by updateVideoTransform: the video's pixels, or the display's when fullscreen is
     * toggled.
     */
    public int videoWidth;
    public int videoHeight;
    public SeekBar progressBar;
    public SeekBar volumeBar;
    public TextView currentTimeView;
    public TextView totalTimeView;
    public ImageView artView;
    public static int pendingSeek = -1;
    /**
     * When set, startPlayback only seeks to savedPosition and starts, without preparing.
     */
    public boolean seekPending;
    public boolean fullscreen = true;
    public boolean speakerphoneBefore = false;
    /** The source the player was last prepared with; null once it is stopped or finished. */
    public Uri preparedUri;

    /**
     * Builds the player's views (layout video_player_view) into the holder in place of what was
     * there: the picture or an audio cover, the time labels, the seek and volume bars and the
     * fullscreen button.
     */
    public void init(Context context, LinearLayout holder) {
        this.context = context;
        // The holder's previous children are removed, so repeated init calls leave one player
        // layout.
        holder.removeAllViews();
        View view = LayoutInflater.from(context).inflate(R.layout.video_player_view, holder, false);
        holder.addView(view);
        textureView = (TextureView) view.findViewById(R.id.vpvTxvVideo);
        coverView = (ImageView) view.findViewById(R.id.vpvIvCover);
        volumeBar = (SeekBar) view.findViewById(R.id.vpvSbVolume);
        progressBar = (SeekBar) view.findViewById(R.id.vpvSbProgress);
        currentTimeView = (TextView) view.findViewById(R.id.vpvTvCurrent);
        totalTimeView = (TextView) view.findViewById(R.id.vpvTvTotal);
        controlsLayout = (LinearLayout) view.findViewById(R.id.vpvLlControls);
        // Surface callbacks drive pauseOnDetach and the resume in onSurfaceTextureAvailable. The
        // bar stays disabled until startPlayback enables it.
        textureView.setSurfaceTextureListener(this);
        progressBar.setOnSeekBarChangeListener(this);
        progressBar.setEnabled(false);
        view.findViewById(R.id.vpvIvFullscreen).setOnClickListener(new FullscreenToggleListener(this));
    }

    /**
     * Audio shows the cover in place of the picture.
     */
    public void setAudioMode(boolean audio) {
        // loadSource reads showCover to decide whether to fetch embedded artwork.
        showCover = audio;
        coverView.setVisibility(audio ? View.VISIBLE : View.GONE);
        textureView.setVisibility(audio ? View.GONE : View.VISIBLE);
    }

    public void setVolumeControls(int max, int current) {
        volumeBar.setMax(max);
        volumeBar.setProgress(current);
    }

    /**
     * Starts again the source that pauseOnDetach held for a new surface, unless it already runs.
     */
    public void startPendingPlayback() {
        if (pendingPlay && sourceUri != null && !isPlaying()) {
            pendingPlay = false;
            // Only the path part of the URI goes to PlayRunnable, for naming the file in an error
            // dialog; playback itself uses sourceUri.
            handler.post(new PlayRunnable(this, sourceUri.getPath()));
        }
    }

    /**
     * Makes path the source being played: unless the player is already prepared with it, the
     * player is reset and started on it.
     */
    public void setDataSource(String path) throws IOException {
        Uri uri = Uri.parse(path);
        // A path equal to the prepared one returns at once, so repeated calls do not restart
        // playback.
        if (uri.equals(preparedUri)) {
            return;
        }
        sourceUri = uri;
        // reset puts an existing player back to idle, and clearing the flags sends startPlayback
        // into its prepare path. With no player yet, startPlayback creates one.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        paused = false;
        seekPending = false;
        startPlayback();
        ((MediaViewerFragment) stateListener).onPlaybackStateChanged(PlaybackState.Play);
    }

    /**
     * Fits videoWidth x videoHeight inside the view at its aspect ratio and centers it. For a
     * 1080x1920 view and a 1920x1080 video, the height is 1080*1080/1920 = 607, so the picture is
     * scaled to 1080x607 and moved down (1920-607)/2 = 656.
     */
    public void updateVideoTransform() {
        int videoW = videoWidth;
        int videoH = videoHeight;

        int viewW = textureView.getWidth();
        int viewH = textureView.getHeight();

        int newW = viewW;
        int newH = (int) (viewW * ((double) videoH / videoW));

        // When the picture is too tall for the view, it is fitted by height instead. A 1080x600
        // view with a 1280x720 video gives 607 >= 600, so the picture is 600 high and 600/0.5625 =
        // 1066 wide, shifted right by 7.
        if (newH >= viewH) {
            newH = viewH;
            newW = (int) (viewH / ((double) videoH / videoW));
        }

        int dx = (viewW - newW) / 2;
        int dy = (viewH - newH) / 2;

        Matrix matrix = new Matrix();
        textureView.getTransform(matrix);
        // The scale is relative to the view, since TextureView stretches its content to fill it by
        // default.
        matrix.setScale((float) newW / viewW, (float) newH / viewH);
        matrix.postTranslate(dx, dy);
        textureView.setTransform(matrix);
    }

    public Context context;
    public AlertDialog.Builder errorDialogBuilder = null;

    public VideoPlayerView(PlayerListener listener) {
        stateListener = listener;
    }

    /**
     * Returns false when no player has been created yet.
     */
    public boolean isPlaying() {
        return (mediaPlayer != null) && mediaPlayer.isPlaying();
    }

    /**
     * Resets the player and prepares the source again, to go on from the position saved when
     * playback was interrupted.
     */
    private void restartFromSavedPosition() throws IOException {
        mediaPlayer.reset();
        paused = false;
        seekPending = false;
        pendingPlay = false;
        // Copying savedPosition into pendingSeek and clearing paused and seekPending makes
        // startPlayback re-prepare and seek there; after a pause at 42000 ms, the bar returns to
        // 42.
        pendingSeek = savedPosition;
        startPlayback();
    }

    /**
     * Returns true when the call paused playback, and needs a player made by an earlier
     * startPlayback. The pause path reports Pause and saves the position. The play path reports
     * Play, re-prepares first if pendingPlay is set, then starts and schedules a progress tick 100
     * ms later.
     */
    public boolean togglePlayback() throws IOException {
        if (mediaPlayer.isPlaying()) // Pause
        {
            ((MediaViewerFragment) stateListener).onPlaybackStateChanged(PlaybackState.Pause);
            mediaPlayer.pause();
            savedPosition = mediaPlayer.getCurrentPosition();
            paused = true;
        } else // Play/resume
        {
            ((MediaViewerFragment) stateListener).onPlaybackStateChanged(PlaybackState.Play);
            if (pendingPlay) {
                restartFromSavedPosition();
            }

            handler.postDelayed(progressUpdater, 100);
            mediaPlayer.start();
            paused = false;
        }

        return paused;
    }

    public void toggleVolumeBar(int visibility) {
        // 1 is not one of View's visibility values (VISIBLE 0, INVISIBLE 4, GONE 8), so it
        // requests a toggle; any other value is applied as given.
        if (visibility == 1) {
            // Show/Hide
            volumeBar.setVisibility((volumeBar.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
        } else {
            // Force visibility
            volumeBar.setVisibility(visibility);
        }
    }

    /**
     * Ticks every 100 ms while playing, updating the time label and the bar in whole seconds;
     * 65400 ms gives 65. It stops rescheduling once isPlaying is false.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (!isPlaying()) {
                return;
            }

            List<String> d = CallNotifier.pendingDownloads;
            currentTimeView.setText("" + MediaFiles.formatDuration(mediaPlayer.getCurrentPosition()));
            progressBar.setProgress((int) (mediaPlayer.getCurrentPosition() / 1000));
            handler.postDelayed(this, 100);
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek, because setProgress calls made by this code arrive with fromUser
        // false. Bar units are seconds, so 30 seeks to 30000 ms.
        if (mediaPlayer != null && fromUser) {
            mediaPlayer.seekTo(progress * 1000);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) {
        // The player draws into this Surface, and a new one is made for each SurfaceTexture. A
        // pendingPlay set by pauseOnDetach re-prepares onto it at the saved position.
        surface = new Surface(s);

        try {
            if (pendingPlay) {
                restartFromSavedPosition();
            }
        } catch (Exception ex) {
            showPlayError(this, sourceUri.getPath());
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture s) {
        // The pause and the saved position happen before the surface is gone. Returning true lets
        // TextureView release the SurfaceTexture.
        pauseOnDetach();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture s) {
    }
}
