/*
 * Handles the positive button of the play-error dialog from showPlayError by making that player's
 * shared dialog builder cancelable.
 */
package app.ui.docshare;

import android.content.DialogInterface;

public class ErrorDialogListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int arg) {
        player.errorDialogBuilder.setCancelable(true);
    }

    public final VideoPlayerView player;

    public ErrorDialogListener(VideoPlayerView p) {
        player = p;
    }
}
