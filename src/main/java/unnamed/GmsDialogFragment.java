/*
 * Shows a caller-built Dialog through the fragment manager and passes cancel events on to an
 * optional listener; newInstance sets the dialog field that onCreateDialog later returns.
 */
package unnamed;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;

public class GmsDialogFragment extends DialogFragment {
   private Dialog dialog = null;
   private DialogInterface.OnCancelListener cancelListener = null;

   public static GmsDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener listener) {
      GmsDialogFragment fragment = new GmsDialogFragment();
      Dialog checkedDialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
      // Listeners already set on the dialog are cleared, leaving cancel handling to this
      // fragment's onCancel.
      checkedDialog.setOnCancelListener(null);
      checkedDialog.setOnDismissListener(null);
      fragment.dialog = checkedDialog;
      if(listener != null) {
         fragment.cancelListener = listener;
      }

      return fragment;
   }

   @Override
   public void onCancel(DialogInterface dialogInterface) {
      if(this.cancelListener != null) {
         this.cancelListener.onCancel(dialogInterface);
      }

   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // The dialog is held only in a field, so a fragment recreated without newInstance has none;
      // showsDialog is then turned off and null is returned.
      if(this.dialog == null) {
         this.setShowsDialog(false);
      }

      return this.dialog;
   }

   @Override
   public void show(FragmentManager manager, String tag) {
      super.show(manager, tag);
   }
}
