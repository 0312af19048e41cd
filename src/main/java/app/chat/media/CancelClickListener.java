package app.chat.media;

import android.content.DialogInterface;

import app.meeting.MeetingController.CallDecisionHandler;

/**
 * Cancel button handler: reports a refusal to the owner's CallDecisionHandler and closes the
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
    ((CallDecisionHandler) owner.listener).decide(false);
    owner.dismiss();
  }
}
