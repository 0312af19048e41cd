package app.chat.media;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

/**
 * "Continue" button of the SSL error dialog: the page load goes on despite the error.
 */
public class SslProceedListener implements DialogInterface.OnClickListener {

  public final SslErrorHandler handler;

  public SslProceedListener(SslErrorHandler handler) {
    this.handler = handler;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Answers the error by letting the load go on. SslCancelListener gives the other answer to the
    // same handler.
    handler.proceed();
  }
}
