/*
 * Holds the timestamp, text and status icon of one sent or received message row, found once by id
 * so MessageAdapter can rebind them cheaply.
 */
package app.sos.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dorvarex.ricordamelo.R;

public final class MessageViewHolder extends RecyclerView.ViewHolder {
   public final TextView timestampText;
   public final TextView messageText;
   public final ImageView statusIcon;

   public MessageViewHolder(View itemView) {
      super(itemView);
      this.timestampText = (TextView)itemView.findViewById(R.id.tvMessageTimestamp);
      this.messageText = (TextView)itemView.findViewById(R.id.tvMessageText);
      // Left null when the layout has no ivSentStatus view; MessageAdapter checks for that before
      // drawing the tick.
      this.statusIcon = (ImageView)itemView.findViewById(R.id.ivSentStatus);
   }
}
