/*
 * Runs the two actions of the SOS message history screen, chosen by mode. Mode 0 deletes the sent
 * and received history rows for the fragment's contactTopic, then shows a confirmation and resyncs
 * the list. Any other mode disconnects the contact: it publishes disconnect messages through
 * NtfyManager, removes the contact and stops its manager, resyncs ProtectionService, broadcasts
 * the change, shows a toast and returns to the SOS screen.
 */
package app.sos.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.data.alarm.CallbackHandler;
import app.data.database.SettingsStore;
import app.data.database.SosDatabaseHelper;
import app.ntfy.NtfyManager;
import app.sos.util.Contact;
import app.sos.util.SosUtils;
import app.util.callbacks.ClickAction;
import app.util.files.FileUtils;
import app.util.theme.ThemeUtils;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.services.ProtectionService;
import dorvarex.ricordamelo.ui.sos.SOSMessageHistoryFragment;

public final class SosHistoryActionCallback implements ClickAction {
   public final int mode;
   public final SOSMessageHistoryFragment fragment;

   public SosHistoryActionCallback(SOSMessageHistoryFragment fragment, int mode) {
      this.mode = mode;
      this.fragment = fragment;
   }

   @Override
   public final void onClick() {
      switch (this.mode) {
         case 0:
            SOSMessageHistoryFragment historyFragment = this.fragment;
            // Both deletes go through the handler's target, which must be a SosDatabaseHelper, and
            // match rows by the fragment's contactTopic.
            CallbackHandler handler = CallbackHandler.getInstance(historyFragment.requireContext());
            String topic = historyFragment.contactTopic;
            // Both deletes run while holding the handler's monitor. If the first throws, the
            // second is skipped, the error is logged and no confirmation is shown.
            synchronized(handler) {
               try {
                  if (topic != null) {
                     SQLiteDatabase writableDatabase = ((SosDatabaseHelper)handler.target).getWritableDatabase();
                     writableDatabase.delete("sos_sent_history", "contact_topic = ?", new String[]{topic});
                     writableDatabase.delete("sos_received_history", "contact_topic = ?", new String[]{topic});
                  }
               } catch (Exception e) {
                  Log.e("SOSMessageDao", "Error clearing message history for topic: ".concat(topic), e);
                  return;
               }
            }

            // The confirmation and resync run after the deletes, or when the topic was null.
            FileUtils.showMessage(historyFragment.getActivity(), historyFragment.getString(R.string.sos_history_cleared), R.drawable.baseline_done_24);
            historyFragment.syncMessages();
            return;
         default:
            SOSMessageHistoryFragment hostFragment = this.fragment;
            Context context = hostFragment.requireContext();
            String contactTopic = hostFragment.contactTopic;
            if (contactTopic != null) {
               // getUserUuid supplies the user's own topic, which is passed as the last argument
               // of every disconnect message.
               String ownTopic = SettingsStore.getInstance(context).getUserUuid();
               Contact contact = SosUtils.findContact(context, contactTopic);
               String key;
               if (contact != null) {
                  // The contact's key goes into the message when the contact is still stored;
                  // otherwise null is sent.
                  key = contact.key;
               } else {
                  key = null;
               }

               // The disconnect goes out on the contact's topic before the contact is removed
               // below.
               NtfyManager.getInstance(context, contactTopic).sendDisconnect(contactTopic, key, ownTopic);
               // When the contact topic equals the user's own topic, only one disconnect is sent,
               // not two.
               if (!ownTopic.equals(contactTopic)) {
                  NtfyManager.getInstance(context, ownTopic).sendDisconnect(ownTopic, key, ownTopic);
               }

               // Removing the contact, stopping its manager, resyncing the service and
               // broadcasting happen only for a non-null topic. The toast and navigation below run
               // either way.
               SosUtils.removeContact(context, contactTopic);
               NtfyManager.getInstance(context, contactTopic).stop();
               ProtectionService.syncService(context);
               SosUtils.broadcastContactsUpdated(context);
            }

            // No toast when getContext() is null. The text depends on whether the device is online; 0 is
            // Toast.LENGTH_SHORT.
            if (hostFragment.getContext() != null) {
               int message;
               if (ThemeUtils.isOnline(hostFragment.requireContext())) {
                  message = R.string.sos_contact_disconnected_toast;
               } else {
                  message = R.string.sos_contact_disconnected_offline_toast;
               }

               Toast.makeText(hostFragment.requireContext(), message, Toast.LENGTH_SHORT).show();
            }

            // Navigation needs an attached fragment with a view; without one the screen stays as
            // it is.
            if (hostFragment.isAdded()) {
               View view = hostFragment.getView();
               if (view != null) {
                  try {
                     // leave the history screen if it is still the current destination
                     NavController navController = Navigation.findNavController(view);
                     // popBackStack returns to an existing nav_sos entry. navigate runs only when
                     // nav_sos is not on the back stack. Any exception from navigation is
                     // swallowed.
                     if (navController.getCurrentDestination() != null && navController.getCurrentDestination().getId() == R.id.nav_sos_history && !navController.popBackStack(R.id.nav_sos, false)) {
                        navController.navigate(R.id.nav_sos, null, null);
                     }
                  } catch (Exception e) {
                  }
               }
            }
         }

   }
}
