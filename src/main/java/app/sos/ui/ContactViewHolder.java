/*
 * Caches the four views of a contact row, found by id once when the row is created, so
 * ContactListAdapter can bind each contact without searching the view tree again.
 */
package app.sos.ui;

import android.view.View;

import com.google.android.material.imageview.ShapeableImageView;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dorvarex.ricordamelo.R;

public final class ContactViewHolder extends RecyclerView.ViewHolder {
   public final ShapeableImageView avatar;
   public final TextView nameText;
   public final TextView timeText;
   public final TextView lastMessageText;

   public ContactViewHolder(View itemView) {
      super(itemView);
      // The ivAvatar view in the row layout must be a ShapeableImageView or this cast throws.
      this.avatar = (ShapeableImageView)itemView.findViewById(R.id.ivAvatar);
      this.nameText = (TextView)itemView.findViewById(R.id.tvContactName);
      this.timeText = (TextView)itemView.findViewById(R.id.tvTimestamp);
      this.lastMessageText = (TextView)itemView.findViewById(R.id.tvLastMessage);
   }
}
