/*
 * Adds backspace navigation to the PIN boxes: each box gets its own listener carrying its index
 * into the fragment's pinInputs array.
 */
package app.sos.ui;

import android.view.KeyEvent;
import android.view.View;

import dorvarex.ricordamelo.ui.sos.EnterPinBottomSheetDialogFragment;

public final class PinBackspaceKeyListener implements View.OnKeyListener {
   public final EnterPinBottomSheetDialogFragment fragment;
   public final int index;

   public PinBackspaceKeyListener(EnterPinBottomSheetDialogFragment fragment, int index) {
      this.fragment = fragment;
      this.index = index;
   }

   @Override
   public final boolean onKey(View view, int keyCode, KeyEvent event) {
      EnterPinBottomSheetDialogFragment pinFragment;
      // 67 = KEYCODE_DEL, 0 = ACTION_DOWN: on an empty field, jump back and clear the previous digit
      if (keyCode == KeyEvent.KEYCODE_DEL) {
         pinFragment = this.fragment;
         // Only key-down counts, so the matching key-up cannot clear a second box. A box that
         // still holds a digit lets the delete run normally.
         if (event.getAction() == KeyEvent.ACTION_DOWN && pinFragment.pinInputs[this.index].getText().length() == 0) {
            int current = this.index;
            // Box 0 has no previous box, so the key is not consumed there.
            if (current > 0) {
               View previous = pinFragment.pinInputs[current - 1];
               if (previous != null) {
                  previous.requestFocus();
                  pinFragment.pinInputs[this.index - 1].setText("");
                  // Returning true consumes the key so the default delete does not also run.
                  return true;
               }
            }
         }
      }

      return false;
   }
}
