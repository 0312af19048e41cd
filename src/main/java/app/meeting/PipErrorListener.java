/*
 * Handles a MediaPlayer playback error in the picture-in-picture activity by showing an "Unable to
 * play" toast and leaving the activity through its back action.
 */
package app.meeting;

import android.media.MediaPlayer;

import app.chat.media.ToastUtils;

import com.pelvino.nirvana.PicInPicActivity;

public class PipErrorListener implements MediaPlayer.OnErrorListener {

    public final PicInPicActivity activity;

    public PipErrorListener(PicInPicActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        ToastUtils.showToast("Unable to play");
        activity.onBackPressed();
        // Returning true tells MediaPlayer the error was handled, so it does not also call its
        // completion listener.
        return true;
    }
}
