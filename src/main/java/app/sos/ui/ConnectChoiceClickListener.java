/*
 * Handles a tap on one of the two options in the connect-choice sheet. Kind 0 closes the sheet and
 * opens the PIN pairing sheet; any other kind closes it and opens the PIN entry sheet. Both
 * follow-up sheets are shown on the child fragment manager of the choice sheet's listener
 * fragment, which must be a SosFragment or the cast throws.
 */
package app.sos.ui;

import android.view.View;

import app.common.TargetCallback;
import app.sos.connect.FragmentHolder;

import dorvarex.ricordamelo.ui.sos.ConnectChoiceBottomSheetDialogFragment;
import dorvarex.ricordamelo.ui.sos.EnterPinBottomSheetDialogFragment;
import dorvarex.ricordamelo.ui.sos.PinPairingBottomSheetDialogFragment;
import dorvarex.ricordamelo.ui.sos.SosFragment;

public final class ConnectChoiceClickListener implements View.OnClickListener {
   /**
    * Selects the branch in onClick: 0 means pairing, and every other value means PIN entry.
    */
   public final int kind;
   public final ConnectChoiceBottomSheetDialogFragment fragment;

   public ConnectChoiceClickListener(ConnectChoiceBottomSheetDialogFragment fragment, int kind) {
      this.kind = kind;
      this.fragment = fragment;
   }

   @Override
   public final void onClick(View view) {
      switch (this.kind) {
         case 0:
            ConnectChoiceBottomSheetDialogFragment choiceFragment = this.fragment;
            // dismiss() runs before the holder check. The choice sheet's own step happens even when no
            // holder is attached and no follow-up sheet opens.
            choiceFragment.dismiss();
            FragmentHolder holder = choiceFragment.listener;
            if (holder != null) {
               (new PinPairingBottomSheetDialogFragment()).show(((SosFragment)holder.fragment).getChildFragmentManager(), "PinPairingBottomSheet");
            }
            break;
         default:
            ConnectChoiceBottomSheetDialogFragment choice = this.fragment;
            choice.dismiss();
            FragmentHolder callbackHolder = choice.listener;
            if (callbackHolder != null) {
               EnterPinBottomSheetDialogFragment dialog = new EnterPinBottomSheetDialogFragment();
               // EnterPinCallback later reads this controller's target back as the FragmentHolder
               // to refresh the SosFragment's contacts. Without it that refresh is skipped.
               dialog.pinController = new TargetCallback(callbackHolder, 11);
               dialog.show(((SosFragment)callbackHolder.fragment).getChildFragmentManager(), "EnterPinBottomSheet");
            }
      }

   }
}
