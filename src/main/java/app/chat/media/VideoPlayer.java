/*
 * Plays a local video file into a SurfaceView for the image preview screen. play() creates one
 * MediaPlayer lazily and sets the data source when the file is readable. The display is attached
 * when the surface is created, and the file is prepared synchronously and moved to 1 ms. A
 * prepared listener sizes the view to fit the screen and starts playback when autoplay is set. On
 * completion the listener, which must be an ImagePreviewFragment, shows the fragment's play
 * button, resets its player and reloads the current item without autoplay. Errors during creation
 * and loading are swallowed.
 */
package app.chat.media;

import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import app.meeting.ImagePreviewFragment;
import app.meeting.MeetingModels.MessageGroup;

import java.io.File;

public class VideoPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener {
    public static String TAG = VideoPlayer.class.getSimpleName();
    public SurfaceView surfaceView;
    public MediaPlayer player = null;

    public interface PlaybackListener {
    }

    public PlaybackListener listener = null;

    public VideoPlayer(SurfaceView sv) {
        surfaceView = sv;
    }

    public boolean isPlaying() {
        return (player != null && player.isPlaying());
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The listener must be an ImagePreviewFragment, or this cast throws.
        ImagePreviewFragment previewFragment = ((ImagePreviewFragment) listener);
        if (previewFragment.playButton != null)
            previewFragment.playButton.setVisibility(View.VISIBLE);
        if (previewFragment.player != null) {
            // reset() returns the player to its idle state, which the next setDataSource call in
            // play() requires.
            if (previewFragment.player.player != null)
                previewFragment.player.player.reset();

            // Reload the current item so it is ready to play again
            MessageGroup mg = previewFragment.getCurrentItem();
            if (mg != null)
                previewFragment.player.play(mg.path, false);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

    }

    public void play(String filePath, boolean autoplay) {
        try {
            // The player is reused across calls, so its completion and size listeners are set only
            // once.
            if (player == null) {
                player = new MediaPlayer();
                player.setOnCompletionListener(this);
                player.setOnVideoSizeChangedListener(this);
            }
        } catch (Exception ce) {
        }

        try {
            // An empty path, an unreadable file or a missing surface leaves the player loaded with
            // nothing.
            if (!TextUtils.isEmpty(filePath) && MediaFiles.isReadableFile(new File(filePath).getPath()) && surfaceView != null) {
                player.setDataSource(filePath);

                if (surfaceView.getVisibility() == View.GONE)
                    surfaceView.setVisibility(View.VISIBLE);

                surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        AlertUtil.reset();
                    }

                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        // setDisplay is called only once a surface exists and is valid, since it
                        // needs a live surface.
                        boolean valid = holder.getSurface().isValid();
                        AlertUtil.reset();
                        if (valid) {
                            if (player != null) {
                                player.setDisplay(holder);
                            }
                        }

                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
                        AlertUtil.reset();
                    }
                });

                player.prepare();
                player.seekTo(1);

                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        int screenHeight = DensityUtils.getScreenInfo().height;
                        int screenWidth = DensityUtils.getScreenInfo().width;
                        float videoWidth = player.getVideoWidth();
                        float videoHeight = player.getVideoHeight();
                        float ratio = videoWidth / videoHeight;

                        // Fit the video into the screen keeping its aspect ratio
                        android.view.ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
                        // hr and vr are the scale factors that fill the width or the height. When
                        // hr is larger, the height limits the fit. For example a 1080x1920 screen
                        // and a 1920x1080 video give hr 0.5625 and vr 1.78, so the view becomes
                        // 1080 wide and 607 high.
                        float hr = screenWidth / videoWidth;
                        float vr = screenHeight / videoHeight;
                        if (hr > vr) {
                            lp.width = (int) (screenHeight * ratio);
                            lp.height = screenHeight;
                        } else {
                            lp.width = screenWidth;
                            lp.height = (int) (screenWidth / ratio);
                        }

                        surfaceView.setLayoutParams(lp);
                        // autoplay is the value passed to this play() call.
                        if (autoplay && player != null && !player.isPlaying())
                            player.start();
                    }
                });
            }

        } catch (Exception ex) {
        }
    }
}
