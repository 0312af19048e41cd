package app.chat.media;

import android.content.DialogInterface;

/**
 * Cancel button handler: reports a refusal to the owner's DialogListener and closes the
 * dialog.
 */
public class CancelClickListener implements DialogInterface.OnClickListener {

  public final ConfirmDialog owner;

  public CancelClickListener(ConfirmDialog owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {

    // notify result
    owner.listener.onResult(false);
    owner.dismiss();
  }
}
