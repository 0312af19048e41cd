/*
 * Posted by startPendingPlayback to restart the player's current sourceUri. A running or paused
 * player is stopped and reset so startPlayback prepares afresh, and then Play is reported. Any
 * failure opens the error dialog, where path serves only to name the file.
 */
package app.ui.docshare;

import app.meeting.MediaViewerFragment;

public class PlayRunnable implements Runnable {
    @Override
    public void run() {
        try {
            if (!player.sourceUri.toString().isEmpty()) {
                if (player.mediaPlayer.isPlaying() || player.paused) {
                    player.mediaPlayer.stop();
                    player.mediaPlayer.reset();
                    player.paused = false;
                    player.seekPending = false;
                }
                player.startPlayback();
                ((MediaViewerFragment) player.stateListener).onPlaybackStateChanged(VideoPlayerView.PlaybackState.Play);
            }
        } catch (Exception ex) {
            VideoPlayerView.showPlayError(player, path);
        }
    }

    public final VideoPlayerView player;
    public final String path;

    public PlayRunnable(VideoPlayerView p, String _path) {
        player = p;
        path = _path;
    }
}
