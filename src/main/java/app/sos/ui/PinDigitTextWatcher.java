/*
 * Moves focus through the six PIN boxes as the user types. Each box has its own watcher holding
 * its index into pinInputs; only onTextChanged acts, and the other two callbacks are empty.
 */
package app.sos.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import dorvarex.ricordamelo.ui.sos.EnterPinBottomSheetDialogFragment;

public final class PinDigitTextWatcher implements TextWatcher {
   public final EnterPinBottomSheetDialogFragment fragment;
   public final int index;

   public PinDigitTextWatcher(EnterPinBottomSheetDialogFragment fragment, int index) {
      this.fragment = fragment;
      this.index = index;
   }

   @Override
   public final void afterTextChanged(Editable editable) {
   }

   @Override
   public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
   }

   @Override
   public final void onTextChanged(CharSequence text, int start, int before, int count) {
      EnterPinBottomSheetDialogFragment pinFragment = this.fragment;
      if (text.length() > 1) {
         // pasted text: spread the digits over the six fields
         String digits = text.toString().replaceAll("[^0-9]", "");

         // At most six digits are used. With fewer, only the leading boxes change and the rest
         // keep their text.
         for(int position = 0; position < Math.min(digits.length(), 6); ++position) {
            TextView field = pinFragment.pinInputs[position];
            if (field != null) {
               field.setText(String.valueOf(digits.charAt(position)));
            }
         }

         // Focus and the cursor move to the end of the last box only when all six boxes were
         // filled.
         if (digits.length() >= 6 && pinFragment.pinInputs[5] != null) {
            pinFragment.pinInputs[5].requestFocus();
            pinFragment.pinInputs[5].setSelection(1);
         }

      } else if (text.length() == 1) {
         int current = this.index;
         // A single digit moves focus to the next box; the last box, index 5, keeps focus.
         if (current < 5 && pinFragment.pinInputs[current + 1] != null) {
            pinFragment.pinInputs[this.index + 1].requestFocus();
         }

      }
   }
}
