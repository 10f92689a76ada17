package app.sos.ui;

import android.view.View;

import s1.g1_2;

/**
 * Holder for the disclaimer at position 0. Nothing is bound to it.
 */
public final class DisclaimerViewHolder extends g1_2 {
   public DisclaimerViewHolder(View itemView) {
      super(itemView);
   }
}
