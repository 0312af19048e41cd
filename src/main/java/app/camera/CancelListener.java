/*
 * Cancel handler for the camera dialog that only checks the host's callback is a non-null
 * AppController, throwing otherwise.
 */
package app.camera;

import android.content.DialogInterface;

import app.meeting.AppController;

import java.util.Objects;

public class CancelListener implements DialogInterface.OnCancelListener {
  public final CameraDialog host;

  public CancelListener(CameraDialog host) {
    this.host = host;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    Objects.requireNonNull((AppController) host.callback);
  }
}
