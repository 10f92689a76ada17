/*
 * Shows an SOS message history as a chat: a disclaimer row at position 0, then one row per
 * SosHistoryEntry, shifted down by one position. getItemViewType picks the disclaimer, sent or
 * received layout, and onCreateViewHolder inflates it into a DisclaimerViewHolder or a
 * MessageViewHolder. onBindViewHolder fills only the message rows, with text, a time label and a
 * delivery tick. SosChatDiffCallback reads the messages field directly and applies the same
 * position-minus-one rule.
 */
package app.sos.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.sos.history.SosHistoryEntry;

import androidx.recyclerview.widget.RecyclerView;

import dorvarex.ricordamelo.R;

public final class MessageAdapter extends RecyclerView.Adapter {
   private static final int TYPE_MESSAGE_SENT = 1;
   private static final int TYPE_MESSAGE_DISCLAIMER = 3;
   /**
    * Built once per adapter and reused on every bind instead of creating a formatter per row.
    */
   public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
   public final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault());
   public final Context context;
   public final ArrayList messages;

   public MessageAdapter(Context context, ArrayList messages) {
      this.context = context;
      // A copy, so later changes to the caller's list do not change what the adapter shows.
      this.messages = new ArrayList(messages);
   }

   // item count, plus the disclaimer row when there are messages
   @Override
   public final int getItemCount() {
      List messages = this.messages;
      if (messages != null && !messages.isEmpty()) {
         // Example: three messages give four rows. An empty list gives zero, so the disclaimer
         // appears only when there is at least one message.
         return messages.size() + 1;
      } else {
         return 0;
      }
   }

   // view type: 3 disclaimer, 1 sent, 2 received
   @Override
   public final int getItemViewType(int position) {
      if (position == 0) {
         return TYPE_MESSAGE_DISCLAIMER;
      } else {
         int msgIdx = position - 1;
         List messages = this.messages;
         // Out-of-range positions and null entries fall through to the received type.
         if (messages != null && msgIdx >= 0 && msgIdx < messages.size()) {
            SosHistoryEntry msg = (SosHistoryEntry)messages.get(msgIdx);
            // The comparison ignores case, so "sent" also picks the sent layout. Any other status,
            // null included, is shown as received.
            if (msg != null && "SENT".equalsIgnoreCase(msg.status)) {
               return TYPE_MESSAGE_SENT;
            }
         }

         return 2;
      }
   }

   // binds a message row
   @Override
   public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      // The disclaimer holder has nothing to bind and is skipped here.
      if (viewHolder instanceof MessageViewHolder) {
         List messages = this.messages;
         if (messages != null && position > 0) {
            int index = position - 1;
            if (index < messages.size()) {
               MessageViewHolder holder = (MessageViewHolder)viewHolder;
               TextView timestampText = holder.timestampText;
               ImageView statusIcon = holder.statusIcon;
               SosHistoryEntry entry = (SosHistoryEntry)messages.get(index);
               long timestamp = entry.timestamp;
               holder.messageText.setText(entry.text);
               // Today's messages show only the time, e.g. 09:30. Older ones add day and month,
               // e.g. 12/04 09:30.
               if (timestamp > 0L) {
                  if (DateUtils.isToday(timestamp)) {
                     timestampText.setText(this.timeFormat.format(new Date(timestamp)));
                  } else {
                     timestampText.setText(this.dateTimeFormat.format(new Date(timestamp)));
                  }
               } else {
                  // Timestamps of 0 or less leave the label empty.
                  timestampText.setText(timestamp <= 0L ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date(timestamp)));
               }

               // findViewById returns null when the inflated layout has no ivSentStatus view, and
               // then no tick is drawn.
               if (statusIcon != null) {
                  // Delivered messages get the double-check icon and others the single check, each
                  // with its own tint.
                  if (entry.delivered) {
                     statusIcon.setImageResource(R.drawable.ic_double_check);
                     statusIcon.setColorFilter(Color.parseColor("#34B7F1"));
                     return;
                  }
                  statusIcon.setImageResource(R.drawable.baseline_done_24);
                  statusIcon.setColorFilter(Color.parseColor("#D4F4C6"));
               }
            }
         }
      }
   }

   // inflates a row for the given view type
   @Override
   public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Only type 3 uses the disclaimer layout. Type 1 uses the sent layout, and every other
      // value, 2 included, uses the received layout.
      if (viewType == TYPE_MESSAGE_DISCLAIMER) {
         View disclaimerView = LayoutInflater.from(this.context).inflate(R.layout.item_sos_message_disclaimer, parent, false);
         return new DisclaimerViewHolder(disclaimerView);
      } else {
         int layoutId;
         if (viewType == TYPE_MESSAGE_SENT) {
            layoutId = R.layout.item_sos_message_sent;
         } else {
            layoutId = R.layout.item_sos_message_received;
         }

         View messageView = LayoutInflater.from(this.context).inflate(layoutId, parent, false);
         return new MessageViewHolder(messageView);
      }
   }
}
