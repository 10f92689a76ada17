/*
 * One class backs two buttons of the pairing sheet, and the mode passed at construction picks
 * which action onClick performs.
 */
package app.sos.ui;

import android.content.Intent;
import android.view.View;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.sos.PinPairingBottomSheetDialogFragment;

/**
 * Mode 0 shares the pairing PIN through a chooser, and any other mode calls dismiss() on the sheet.
 */
public final class PinPairingClickListener implements View.OnClickListener {
   public final int mode;
   public final PinPairingBottomSheetDialogFragment fragment;

   public PinPairingClickListener(PinPairingBottomSheetDialogFragment fragment, int mode) {
      this.mode = mode;
      this.fragment = fragment;
   }

   @Override
   public final void onClick(View view) {
      switch (this.mode) {
         case 0:
            PinPairingBottomSheetDialogFragment pairingFragment = this.fragment;
            // Nothing happens until the sheet has a formatted PIN, so an early tap opens no
            // chooser.
            if (pairingFragment.formattedPin != null) {
               Intent shareIntent = new Intent("android.intent.action.SEND");
               shareIntent.setType("text/plain");
               // The PIN is filled into the sos_otp_share_format string. The chooser then offers
               // every app that accepts plain text.
               shareIntent.putExtra("android.intent.extra.TEXT", pairingFragment.getString(R.string.sos_otp_share_format, pairingFragment.formattedPin));
               pairingFragment.startActivity(Intent.createChooser(shareIntent, pairingFragment.getString(R.string.share_chooser_title)));
            }
            break;
         default:
            this.fragment.dismiss();
      }

   }
}
