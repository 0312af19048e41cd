/*
 * Click handler for the player's fullscreen button: it flips player.fullscreen and refits the
 * picture with updateVideoTransform.
 */
package app.ui.docshare;

import android.util.DisplayMetrics;
import android.view.View;

public class FullscreenToggleListener implements View.OnClickListener {
    public final VideoPlayerView player;

    @Override
    public void onClick(View v) {
        // The flag is read before it flips. When it is set, the display's pixel size is used, so
        // the picture takes the screen's proportions. When it is clear, the video's own size
        // restores its aspect ratio.
        if (player.fullscreen) {
            DisplayMetrics metrics = player.context.getResources().getDisplayMetrics();
            player.videoWidth = metrics.widthPixels;
            player.videoHeight = metrics.heightPixels;
        } else {
            player.videoWidth = player.mediaPlayer.getVideoWidth();
            player.videoHeight = player.mediaPlayer.getVideoHeight();
        }

        player.fullscreen = !player.fullscreen;
        player.updateVideoTransform();
    }

    public FullscreenToggleListener(VideoPlayerView p) {
        player = p;
    }
}
