package app.chat.media;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

/**
 * "Cancel" button of the SSL error dialog: the page load stops.
 */
public class SslCancelListener implements DialogInterface.OnClickListener {

  public final SslErrorHandler handler;

  public SslCancelListener(SslErrorHandler handler) {
    this.handler = handler;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Answers the error by stopping the load. SslProceedListener gives the other answer to the
    // same handler.
    handler.cancel();
  }
}
