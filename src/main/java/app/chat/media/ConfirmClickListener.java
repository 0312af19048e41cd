package app.chat.media;

import android.content.DialogInterface;

/**
 * Confirm button handler: reports acceptance to the owner's DialogListener and closes the
 * dialog.
 */
public class ConfirmClickListener implements DialogInterface.OnClickListener {

  public final ConfirmDialog owner;

  public ConfirmClickListener(ConfirmDialog owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {

    // notify result
    owner.listener.onResult(true);
    owner.dismiss();
  }
}
