/*
 * Feeds a RecyclerView with one row per Contact in the public contacts list, which starts empty
 * and which SosChatDiffCallback in mode 0 reads as the old list. onCreateViewHolder inflates each
 * row into a ContactViewHolder. onBindViewHolder fills the row with the name, a relative time
 * label, a last-message preview and a base64 avatar, then attaches a click handler bound to that
 * contact.
 */
package app.sos.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.alarm.BitmapUtils;
import app.sos.util.Contact;
import app.ui.ViewClickListener;

import androidx.recyclerview.widget.RecyclerView;

import dorvarex.ricordamelo.R;

public final class ContactListAdapter extends RecyclerView.Adapter {
   public final ArrayList contacts = new ArrayList();
   public final Context context;

   public ContactListAdapter(Context context) {
      this.context = context;
   }

   // item count
   @Override
   public final int getItemCount() {
      return this.contacts.size();
   }

   // binds a contact row
   @Override
   public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      ContactViewHolder holder = (ContactViewHolder)viewHolder;
      Contact contact = (Contact)this.contacts.get(position);
      TextView nameText = holder.nameText;
      TextView lastMessageText = holder.lastMessageText;
      TextView timeText = holder.timeText;
      nameText.setText(contact.name);
      String time;
      long msgTime = contact.lastMsgTime;
      // A last-message time of 0 or less counts as unset, and the contact's creation time is shown
      // instead.
      long timestamp = msgTime > 0 ? msgTime : contact.createdAt;
      // With neither time set, the label is empty.
      if (timestamp <= 0) {
         time = "";
      } else {
         Calendar now = Calendar.getInstance();
         Calendar sent = Calendar.getInstance();
         sent.setTimeInMillis(timestamp);
         SimpleDateFormat timeFormat;
         // The same year and day of year as now shows the clock time, e.g. 14:05. Checking the
         // year too keeps the same date in another year from matching.
         if (now.get(Calendar.YEAR) == sent.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == sent.get(Calendar.DAY_OF_YEAR)) {
            timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            time = timeFormat.format(new Date(timestamp));
         } else {
            // Shifting now back one day tests for yesterday, also across a year boundary: on 1
            // January the shifted calendar is 31 December of the prior year, so a message sent
            // then gets the fixed "Ieri" label.
            now.add(Calendar.DAY_OF_YEAR, -1);
            if (now.get(Calendar.YEAR) == sent.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == sent.get(Calendar.DAY_OF_YEAR)) {
               time = "Ieri";
            } else {
               // Older times show day and month only, e.g. 03/11, with no year.
               timeFormat = new SimpleDateFormat("dd/MM", Locale.getDefault());
               time = timeFormat.format(new Date(timestamp));
            }
         }
      }

      timeText.setText(time);
      // An empty time takes no space in the row.
      timeText.setVisibility(time.isEmpty() ? View.GONE : View.VISIBLE);
      String lastMsg = contact.lastMsg;
      // A null or whitespace-only preview falls back to the sos_mutual_active string resource.
      if (lastMsg != null && !lastMsg.trim().isEmpty()) {
         lastMessageText.setText(lastMsg);
      } else {
         lastMessageText.setText(R.string.sos_mutual_active);
      }

      BitmapUtils.setImageFromBase64(holder.avatar, contact.avatar);
      // row click handler bound to this contact
      holder.itemView.setOnClickListener(new ViewClickListener(contact, 10));
   }

   // inflates a contact row
   @Override
   public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // attachToRoot is false so the RecyclerView attaches the row itself, while the parent still
      // supplies the layout params.
      View itemView = LayoutInflater.from(this.context).inflate(R.layout.item_sos_contact, parent, false);
      return new ContactViewHolder(itemView);
   }
}
