/*
 * Wraps MessageAdapter's disclaimer row at position 0, which binds no data.
 */
package app.sos.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class DisclaimerViewHolder extends RecyclerView.ViewHolder {
   public DisclaimerViewHolder(View itemView) {
      super(itemView);
   }
}
