package app.chat.media;

import android.content.DialogInterface;

import app.meeting.MeetingController.CallDecisionHandler;

/**
 * Confirm button handler: reports acceptance to the owner's CallDecisionHandler and closes the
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
    ((CallDecisionHandler) owner.listener).decide(true);
    owner.dismiss();
  }
}
