/*
 * Click handler for a dialog button: it dismisses the owner's dialog if it is showing and forgets
 * it, then clears the owner's selected items.
 */
package app.meeting;

import android.content.DialogInterface;

import java.util.Objects;

public class DialogDismissListener2 implements DialogInterface.OnClickListener {
   public final AppController owner;

   @Override
   public void onClick(DialogInterface dialogInterface, int which) {
      if (owner.dialog != null) {
         if (owner.dialog.isShowing()) {
            owner.dialog.dismiss();
         }

         // Nulled even when the dialog was already dismissed, so the owner sees no dialog
         // afterwards.
         owner.dialog = null;
      }

      // Throws NullPointerException when messageAdapter is null, and then the selection is not
      // cleared.
      Objects.requireNonNull(owner.messageAdapter);
      owner.selectedItems.clear();

   }

   public DialogDismissListener2(AppController owner) {
      this.owner = owner;
   }
}
