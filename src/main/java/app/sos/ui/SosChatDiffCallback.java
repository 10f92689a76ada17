/*
 * Tells DiffUtil how an adapter's current list differs from a new one, for two adapters chosen by
 * mode: 0 compares ContactListAdapter contacts, and any other value compares MessageAdapter
 * messages. The old list is read straight from the adapter's field, so the diff must be computed
 * before that field is replaced. In message mode both sides count the extra disclaimer row at 0
 * and shift item positions by one, matching MessageAdapter.getItemCount.
 */
package app.sos.ui;

import java.util.List;
import java.util.Objects;

import app.sos.history.SosHistoryEntry;
import app.sos.util.Contact;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

public final class SosChatDiffCallback extends DiffUtil.Callback {
   /**
    * Must match the type of oldAdapter, or the casts below throw ClassCastException.
    */
   public final int mode;
   public final RecyclerView.Adapter oldAdapter;
   public final List newList;

   public SosChatDiffCallback(RecyclerView.Adapter oldAdapter, List newList, int mode) {
      this.mode = mode;
      this.oldAdapter = oldAdapter;
      this.newList = newList;
   }

   // same contents
   @Override
   public final boolean areContentsTheSame(int oldPosition, int newPosition) {
      switch(this.mode) {
      case 0:
         Contact oldContact = (Contact)((ContactListAdapter)this.oldAdapter).contacts.get(oldPosition);
         Contact newContact = (Contact)this.newList.get(newPosition);
         // Name, preview, last-message time and avatar decide whether a contact row is redrawn;
         // createdAt is not compared.
         return Objects.equals(oldContact.name, newContact.name) && Objects.equals(oldContact.lastMsg, newContact.lastMsg) && oldContact.lastMsgTime == newContact.lastMsgTime && oldContact.avatar.equals(newContact.avatar);
      default:
         // position 0 is the disclaimer row
         if (oldPosition == 0 && newPosition == 0) {
            return true;
         } else if (oldPosition != 0 && newPosition != 0) {
            MessageAdapter adapter = (MessageAdapter)this.oldAdapter;
            SosHistoryEntry oldMsg = (SosHistoryEntry)adapter.messages.get(oldPosition - 1);
            SosHistoryEntry newMsg = (SosHistoryEntry)this.newList.get(newPosition - 1);
            // Example: an entry whose delivered flag turns from false to true keeps its id. It
            // counts as the same item with changed contents, so it is rebound in place.
            return oldMsg.id == newMsg.id && Objects.equals(oldMsg.text, newMsg.text) && oldMsg.timestamp == newMsg.timestamp && oldMsg.delivered == newMsg.delivered && Objects.equals(oldMsg.status, newMsg.status);
         } else {
            // The disclaimer never matches a message row.
            return false;
         }
      }
   }

   // same item
   @Override
   public final boolean areItemsTheSame(int oldPosition, int newPosition) {
      switch(this.mode) {
      case 0:
         Contact oldItem = (Contact)((ContactListAdapter)this.oldAdapter).contacts.get(oldPosition);
         Contact newItem = (Contact)this.newList.get(newPosition);
         String oldTopic = oldItem.topic;
         // Contacts are matched by topic. A null old topic never matches, so that contact is
         // treated as removed and inserted again.
         return oldTopic != null && oldTopic.equals(newItem.topic);
      default:
         if (oldPosition == 0 && newPosition == 0) {
            return true;
         } else if (oldPosition != 0 && newPosition != 0) {
            MessageAdapter messageAdapter = (MessageAdapter)this.oldAdapter;
            SosHistoryEntry oldEntry = (SosHistoryEntry)messageAdapter.messages.get(oldPosition - 1);
            SosHistoryEntry newEntry = (SosHistoryEntry)this.newList.get(newPosition - 1);
            // Messages are matched by id alone, so an edit to the text still counts as the same
            // item.
            return oldEntry.id == newEntry.id;
         } else {
            return false;
         }
      }
   }

   // new list size
   @Override
   public final int getNewListSize() {
      switch(this.mode) {
      case 0:
         List items = this.newList;
         // A null new contact list counts as empty.
         return items != null ? items.size() : 0;
      default:
         List entries = this.newList;
         boolean empty = entries.isEmpty();
         // Example: two new entries give three rows. None gives zero, which drops the disclaimer
         // as well.
         return empty ? 0 : entries.size() + 1;
      }
   }

   // old list size
   @Override
   public final int getOldListSize() {
      switch(this.mode) {
      case 0:
         return ((ContactListAdapter)this.oldAdapter).contacts.size();
      default:
         List msgs = ((MessageAdapter)this.oldAdapter).messages;
         boolean empty = msgs.isEmpty();
         return empty ? 0 : msgs.size() + 1;
      }
   }
}
