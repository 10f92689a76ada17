/*
 * Submits the PIN when the keyboard's done action fires in a PIN box. Other actions are not
 * consumed and keep their default handling.
 */
package app.sos.ui;

import android.view.inputmethod.EditorInfo;
import android.view.KeyEvent;
import android.widget.TextView;

import dorvarex.ricordamelo.ui.sos.EnterPinBottomSheetDialogFragment;

public final class PinEditorActionListener implements TextView.OnEditorActionListener {
   public final EnterPinBottomSheetDialogFragment fragment;

   public PinEditorActionListener(EnterPinBottomSheetDialogFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      // 6 = IME "done" action
      if (actionId == EditorInfo.IME_ACTION_DONE) {
         this.fragment.submitPin();
         // Returning true tells the framework the action was handled.
         return true;
      } else {
         return false;
      }
   }
}
