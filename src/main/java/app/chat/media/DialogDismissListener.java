package app.chat.media;

import android.content.DialogInterface;

// a dismissed dialog counts as a refusal
public class DialogDismissListener implements DialogInterface.OnDismissListener {

  public final ConfirmDialog owner;

  public DialogDismissListener(ConfirmDialog owner) {
    this.owner = owner;
  }

  /**
   * Dismissing reports false, including the dismiss that follows a confirm, so the handler may
   * receive a second decision.
   */
  @Override
  public void onDismiss(DialogInterface dialog) {

    // notify result
    owner.listener.onResult(false);
  }
}
