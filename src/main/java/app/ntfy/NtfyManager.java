/*
 * Keeps one receiver per topic that streams encrypted messages on a background thread and passes
 * each one to handleIncoming, and offers static helpers that publish signals through an executor.
 * handleIncoming tries several keys to decrypt a message, classifies it with SosMessageType, drops
 * stale or self-echoed messages, then acts by type: it marks sent history as delivered, removes a
 * contact, updates a name, answers a ping, records a pong or shows an SOS notice with an automatic
 * ACK. Instances live in the shared instances map from getInstance until stop removes them, so a
 * topic can be restarted with a fresh manager.
 */
package app.ntfy;

import app.util.SosMessageType;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import app.tasks.AppTask;

import app.tasks.DelayedContextTask;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import app.data.alarm.CallbackHandler;
import app.data.database.SettingsStore;
import app.data.database.SosDatabaseHelper;
import app.alarm.MessageCrypto;
import app.alarm.PickerResultHandler;
import app.notify.AppNotificationManager;
import app.sos.util.Contact;
import app.sos.util.SosUtils;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.services.ProtectionService;

public final class NtfyManager {

    // Managed message types
    private static final int TYPE_IGNORE = 0;
    private static final int TYPE_ACK = 1;
    private static final int TYPE_DISCONNECT = 2;
    private static final int TYPE_NAME_UPDATE = 3;
    private static final int TYPE_PING = 6;
    private static final int TYPE_PONG = 7;
    private static final int TYPE_NOT_PAIRED = 8;

    public static final Map<String, Boolean> recentMessages = Collections.synchronizedMap(new BoundedLinkedMap<String, Boolean>(100, 0.75f, true));

    /**
     * Registry shared by all callers, keyed by topic; getInstance adds entries and stop removes
     * them.
     */
    public static final ConcurrentHashMap<String, NtfyManager> instances = new ConcurrentHashMap<>();
    public final String topic;
    public final Context context;
    /**
     * Volatile because startReceiving and stop flip it from callers while the receiver thread
     * reads it.
     */
    public volatile boolean receiving = false;
    /**
     * Read and cleared by stop, which closes the connection it finds off the calling thread.
     */
    public volatile HttpURLConnection connection = null;
    public Thread receiverThread;

    public NtfyManager(Context context, String topic) {
        this.topic = topic;
        // Keeps the application context rather than the caller's, because the instance can outlive
        // any screen that created it.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so the check and the put run as one step, which leaves at most one manager per
     * topic; a null or empty topic yields null instead of a manager.
     */
    public static synchronized NtfyManager getInstance(Context context, String topic) {
        if (topic == null || topic.isEmpty()) return null;
        if (!instances.containsKey(topic)) {
            instances.put(topic, new NtfyManager(context, topic));
        }
        return instances.get(topic);
    }

    /**
     * Publishing runs on the PickerResultHandler executor, so this returns at once; a missing
     * topic or secret quietly drops the signal.
     */
    public static void sendSignal(Context context, String topic, String secret, String message, String days, String type) {
        if (topic == null || secret == null) return;

        ((Executor) PickerResultHandler.getInstance().executor).execute(new NtfyPublisher(context, message, secret, topic, days, type));
    }

    /**
     * Sends "NAME_UPDATE_SOS:<name>:<uuid>" with the name trimmed, first on the user's own topic
     * with the global pairing key and then on each contact's topic with that contact's key, for
     * example "NAME_UPDATE_SOS:Ann:u1".
     */
    public static void sendNameUpdate(Context context, String newName) {
        if (context == null || newName == null || newName.trim().isEmpty()) return;

        String myUuid = SettingsStore.getInstance(context).getUserUuid();
        if (myUuid.trim().isEmpty()) return;

        String payload = "NAME_UPDATE_SOS:" + newName.trim() + ":" + myUuid;
        ArrayList<Contact> contacts = SosUtils.getContacts(context);
        // With no contacts the method stops here, so even the own-topic copy is not sent.
        if (contacts.isEmpty()) {
            Log.d("NtfyManager", "sendNameUpdateToAllContacts: no contacts to notify");
            return;
        }

        String userPs = SettingsStore.getInstance(context).getPairingKey();
        if (userPs != null && !userPs.isEmpty()) {
            sendSignal(context, myUuid, userPs, payload, "5m", "NAME_UPDATE_SOS");
        }

        for (Contact c : contacts) {
            String cTopic = c.topic;
            String cSecret = c.key;
            if (cTopic != null && cSecret != null) {
                sendSignal(context, cTopic, cSecret, payload, "5m", "NAME_UPDATE_SOS");
            }
        }
    }

    /**
     * Shares notification id 1005 with notifySosQueued and adds the quoted name on a new line.
     */
    public static void notifySosSent(Context context, String name) {
        AppNotificationManager.showStatusNotification(context, 1005, context.getString(R.string.sos_sent_title), context.getString(R.string.sos_send_success_body) + "\n\"" + name + "\"");
    }

    public static void notifySosQueued(Context context, String name) {
        // The name line is added only when the name is non-null and non-empty.
        AppNotificationManager.postNotification(context, 1005, "pillsos_sos_channel", context.getString(R.string.sos_queued_offline_title), context.getString(R.string.sos_queued_offline_body) + (name != null && !name.isEmpty() ? "\n\"" + name + "\"" : ""), null);
    }

    /**
     * Starts the streaming thread once; a blank topic or an empty contact list leaves it idle, and
     * the receiving flag blocks a second thread while one is running.
     */
    public void startReceiving() {
        if (topic == null || topic.trim().isEmpty()) return;

        if (context != null && !SosUtils.hasStoredContacts(context)) {
            Log.d("NtfyManager", "Aborting startReceiving: no configured contacts");
            return;
        }

        if (!receiving) {
            receiving = true;
            receiverThread = new Thread(new NtfyStreamTask(this, 0));
            receiverThread.start();
        }
    }


    /**
     * Called with the raw encrypted payload and the message time in seconds, where zero or less
     * means unknown and turns off the age checks.
     */
    public void handleIncoming(final String encryptedData, long msgTime) {
        // Retrieve the specific pairing key associated with the contact/topic
        final Contact streamContact = SosUtils.findContact(this.context, topic);
        String pairingKey = (streamContact != null) ? streamContact.key : null;
        if (pairingKey == null || pairingKey.trim().isEmpty()) {
            pairingKey = SettingsStore.getInstance(this.context).getPairingKey();
        }

        // The first key is the stream contact's own key, or the global pairing key when that
        // contact has none.
        String decrypted = (pairingKey != null) ? MessageCrypto.decrypt(encryptedData, pairingKey) : null;

        // Try user's current global pairing key as fallback
        if (decrypted == null) {
            String userPs = SettingsStore.getInstance(this.context).getPairingKey();
            // Skipped when the global key was already the first one tried, so the same key is not
            // decrypted twice.
            if (userPs != null && !userPs.equals(pairingKey)) {
                decrypted = MessageCrypto.decrypt(encryptedData, userPs);
            }
        }

        // Try all configured contacts' keys as a final fallback
        if (decrypted == null) {
            ArrayList<Contact> allContacts = SosUtils.getContacts(this.context);
            // Every stored contact key is tried in order and the first one that decrypts wins.
            for (Contact c : allContacts) {
                if (c.key != null) {
                    decrypted = MessageCrypto.decrypt(encryptedData, c.key);
                    if (decrypted != null) break;
                }
            }
        }
        
        if (decrypted == null) {
            android.util.Log.e("NtfyManager", "Failed to decrypt incoming message.");
            return;
        }

        int type = SosMessageType.parseType(decrypted);
        if (type == TYPE_IGNORE) {
            android.util.Log.w("NtfyManager", "Rejected message: outside of managed Ntfy message types.");
            return;
        }

        android.util.Log.d("NtfyManager", "Received managed message [" + SosMessageType.typeName(type) + "]");

        // ACKs are handled before the age check, so a late ACK still counts.
        if (type == TYPE_ACK) {
            android.util.Log.d("NtfyManager", "Received delivery ACK for topic: " + topic);
            
            String senderUuid = null;
            // "ACK_SOS:u1" gives the sender "u1"; a bare "ACK_SOS" leaves it null, so the stream
            // topic is marked instead.
            if (decrypted.contains(":")) {
                int separatorIndex = decrypted.indexOf(":");
                senderUuid = decrypted.substring(separatorIndex + 1).trim();
            }

            String myUuid = SettingsStore.getInstance(this.context).getUserUuid();
            if (myUuid.equals(senderUuid)) {
                android.util.Log.d("NtfyManager", "Ignoring self-echoed ACK_SOS from myUuid: " + myUuid);
                return;
            }
            
            String targetTopic = (senderUuid != null && !senderUuid.isEmpty()) ? senderUuid : topic;

            // Mark the sent SOS messages for this topic as delivered
            CallbackHandler dao = CallbackHandler.getInstance(this.context);
            // Locks on the shared CallbackHandler instance so this update does not run alongside
            // other users of the same object.
            synchronized (dao) {
                if (targetTopic != null) {
                    try {
                        SQLiteDatabase db = ((SosDatabaseHelper) dao.target).getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("ack_delivered", Integer.valueOf(1));
                        // Marks every history row for that contact topic as delivered, not only
                        // the newest.
                        int updated = db.update("sos_sent_history", values, "contact_topic = ?", new String[]{targetTopic});
                        // Without a match for the topic, nothing is marked
                        android.util.Log.d("SOSMessageDao", "markMessageDelivered executed for topic " + targetTopic + ", count: " + updated);
                    } catch (Exception e) {
                        android.util.Log.e("SOSMessageDao", "Error marking message delivered for topic: " + targetTopic, e);
                    }
                }
            }

            // Posts NtfyStreamTask with argument 1 to the main thread after the database update.
            new android.os.Handler(context.getMainLooper()).post(new NtfyStreamTask(this, 1));
            return;
        }

        long nowSec = System.currentTimeMillis() / 1000L;
        // Types 4 and 5 stay valid for 24 hours, all others for 10 minutes
        long maxAgeSec = (type != 5 && type != 4) ? 600L : 86400L;
        
        if (msgTime > 0L && nowSec - msgTime > maxAgeSec) {
            android.util.Log.d("NtfyManager", "Ignoring stale incoming message [" + SosMessageType.typeName(type) + "] from " + (nowSec - msgTime) + "s ago");
            return;
        }

        if (type == TYPE_DISCONNECT) {
            android.util.Log.d("NtfyManager", "Received DISCONNECT_SOS signal on topic: " + topic + " msgTime: " + msgTime);
            
            String senderUuid = null;
            String targetScope = null;

            // "DISCONNECT_SOS:u1:scope" splits into sender "u1" and scope "scope", and without a
            // second colon the whole remainder is the sender.
            if (decrypted.contains(":")) {
                int separatorIndex = decrypted.indexOf(":");
                // Extract: senderUuid:scope OR just senderUuid
                String remainder = decrypted.substring(separatorIndex + 1).trim();
                if (remainder.contains(":")) {
                    String[] parts = remainder.split(":", 2);
                    senderUuid = parts[0].trim();
                    targetScope = parts[1].trim();
                } else {
                    senderUuid = remainder;
                }
            }
            
            String myUuid = SettingsStore.getInstance(context).getUserUuid();
            if (myUuid.equals(senderUuid)) {
                android.util.Log.d("NtfyManager", "Ignoring self-echoed DISCONNECT_SOS signal (myUuid=" + myUuid + ")");
                return;
            }

            if (context != null) {
                android.util.Log.d("SOSContactsManager", "handleRemoteDisconnection streamTopic=" + topic + " senderTopic=" + senderUuid + " scope=" + targetScope + " msgTimeSec=" + msgTime);

                String localUuid = SettingsStore.getInstance(context).getUserUuid();
                String contactId = null;

                // The sender UUID is preferred; when it is missing or is the local UUID, the
                // stream topic is used, and neither counts if it equals the local UUID.
                if (senderUuid != null && !senderUuid.isEmpty() && !senderUuid.equals(localUuid)) {
                    contactId = senderUuid;
                } else if (topic != null && !topic.isEmpty() && !topic.equals(localUuid)) {
                    contactId = topic;
                }

                if (contactId == null) {
                    android.util.Log.d("SOSContactsManager", "Ignoring handleRemoteDisconnection: no valid remote topic found");
                    return;
                }

                Contact remoteContact = SosUtils.findContact(context, contactId);
                if (remoteContact == null) {
                    android.util.Log.d("SOSContactsManager", "Ignoring DISCONNECT_SOS: contact " + contactId + " not found locally");
                    return;
                }

                long contactAddedAtMs = remoteContact.createdAt;
                // Ignores a disconnect sent before the contact was added: added at 1,000,500 ms
                // gives 1000 s, and a msgTime of 1000 is therefore dropped.
                if (msgTime > 0L && contactAddedAtMs > 0L && contactAddedAtMs / 1000L >= msgTime) {
                    android.util.Log.d("SOSContactsManager", "Ignoring stale DISCONNECT_SOS signal: contact was added at " + contactAddedAtMs + " ms after disconnection msgTime " + msgTime + " s");
                    return;
                }

                // A further 30 second grace period after adding a contact keeps a recent
                // re-pairing from being undone.
                if (System.currentTimeMillis() - contactAddedAtMs < 30000L) {
                    android.util.Log.d("SOSContactsManager", "Ignoring DISCONNECT_SOS for " + contactId + ": contact was just added " + (System.currentTimeMillis() - contactAddedAtMs) + "ms ago");
                    return;
                }

                boolean removed = SosUtils.removeContact(context, contactId);

                if (removed) {
                    // Stops that contact's receiver and removes it from instances, so it no longer
                    // receives after removal.
                    getInstance(context, contactId).stop();
                }

                // The service sync and the contacts broadcast run even when nothing was removed.
                ProtectionService.syncService(context);
                SosUtils.broadcastContactsUpdated(context);

                if (removed) {
                    new Handler(context.getMainLooper()).post(new DelayedContextTask(context, 5));
                }
            }
            return;
        }

        if (type == TYPE_NAME_UPDATE) {
            // Name updates have a 300 second limit on top of the general 600 second one.
            if (msgTime > 0L) {
                long ageSec = nowSec - msgTime;
                if (ageSec > 300L) {
                    android.util.Log.d("NtfyManager", "Ignoring stale NAME_UPDATE_SOS from " + ageSec + "s ago");
                    return;
                }
            }

            // Skip the "NAME_UPDATE_SOS:" prefix
            String payload = decrypted.substring(16);
            // The last colon splits name from UUID, so "Ann:Lee:u1" gives name "Ann:Lee" and UUID
            // "u1"; with no colon, or one at index 0, the whole text is the name and the stream
            // topic is the UUID.
            int lastColon = payload.lastIndexOf(":");
            String name = (lastColon > 0) ? payload.substring(0, lastColon) : payload;
            String uuid = (lastColon > 0) ? payload.substring(lastColon + 1) : topic;

            // Reject self-echoed signals
            String myUuid = SettingsStore.getInstance(this.context).getUserUuid();
            if (myUuid.equals(uuid)) {
                android.util.Log.d("NtfyManager", "Ignoring self-echoed NAME_UPDATE_SOS signal (myUuid=" + myUuid + ")");
                return;
            }

            android.util.Log.d("NtfyManager", "Received NAME_UPDATE_SOS: name='" + name + "' uuid='" + uuid + "'");
            // Passes both the claimed UUID and the stream topic, so the handler knows which stream
            // carried the name.
            SosUtils.handleNameUpdate(this.context, uuid, topic, name);
            return;
        }

        if (type == TYPE_PING) {
            // Extract sender's UUID, shared secret and name: PING_SOS:<UUID>:<SHARED_SECRET>:<NAME>
            String senderUuid = decrypted.substring(9).trim();
            String sharedSecret = null;
            String senderName = null;
            if (senderUuid.contains(":")) {
                // The limit of 3 keeps colons inside the name, so "u1:s1:Bob:X" gives secret "s1"
                // and name "Bob:X".
                String[] parts = senderUuid.split(":", 3);
                senderUuid = parts[0].trim();
                sharedSecret = parts.length > 1 ? parts[1].trim() : null;
                if (parts.length > 2) senderName = parts[2].trim();
            }
            
            String myUuid = SettingsStore.getInstance(this.context).getUserUuid();
            String userPs = SettingsStore.getInstance(this.context).getPairingKey();
            String userName = SettingsStore.getInstance(this.context).getUserName();

            if (myUuid.equals(senderUuid)) {
                return;
            }
            
            android.util.Log.d("NtfyManager", "Received PING_SOS from " + senderUuid);
            
            // Check if this sender is a configured stable contact
            Contact contact = SosUtils.findContact(context, senderUuid);
            
            // Only known contacts are refreshed and answered; a ping from an unknown sender gets
            // no reply.
            if (contact != null) {
                if (senderUuid == null) return;

                // Mark contact as active
                long nowMs = System.currentTimeMillis();
                SosUtils.updateContactTimestamp(context, senderUuid, nowMs);
                if (sharedSecret != null && !sharedSecret.isEmpty()) {
                    SosUtils.updateContactLabel(context, senderUuid, sharedSecret);
                }
                if (senderName != null && !senderName.isEmpty()) {
                    SosUtils.handleNameUpdate(context, senderUuid, this.topic, senderName);
                }
                
                // Reply with PONG_SOS
                // Format: PONG_SOS:<UUID>:<SHARED_SECRET>:<NAME>
                StringBuilder pongBuilder = new StringBuilder();
                // The reply carries the user's own UUID, global pairing key and, when set, name in
                // the same layout the PONG branch parses.
                pongBuilder.append("PONG_SOS").append(":").append(myUuid).append(":").append(userPs);
                if (userName != null) {
                    pongBuilder.append(":").append(userName);
                }
                String pongPayload = pongBuilder.toString();

                // Sends the reply on its own thread through ContactTask, with the sender UUID and
                // the argument 3.
                new Thread(new ContactTask(this, senderUuid, pongPayload, 3)).start();
            }
        } else if (type == TYPE_PONG) {
            // Parse PONG_SOS:<UUID>:<SHARED_SECRET>:<NAME>
            String payload = decrypted.substring(9).trim();
            String uuid = payload;
            String sharedSecret = null;
            String senderName = null;
            if (payload.contains(":")) {
                String[] parts = payload.split(":", 3);
                uuid = parts[0].trim();
                sharedSecret = parts.length > 1 ? parts[1].trim() : null;
                if (parts.length > 2) senderName = parts[2].trim();
            }
            
            String myUuid = SettingsStore.getInstance(this.context).getUserUuid();
            // Any UUID other than the user's own is refreshed here, with no contact lookup first.
            if (!myUuid.equals(uuid)) {
                android.util.Log.d("NtfyManager", "Received PONG_SOS from " + uuid + " -> verified active!");
                SosUtils.updateContactTimestamp(context, uuid, System.currentTimeMillis());
                if (sharedSecret != null && !sharedSecret.isEmpty()) {
                    SosUtils.updateContactLabel(context, uuid, sharedSecret);
                }
                if (senderName != null && !senderName.isEmpty()) {
                    SosUtils.handleNameUpdate(context, uuid, this.topic, senderName);
                }
            }
        } else if (type == TYPE_NOT_PAIRED) {
            // Logs the text after the fifteen characters of "NOT_PAIRED_SOS:" and takes no action.
            android.util.Log.w("NtfyManager", "Ignoring obsolete NOT_PAIRED_SOS from " + decrypted.substring(15).trim());
            return;
        } else {
            // A plain standard SOS message was received
            String uuidToCheck = SettingsStore.getInstance(this.context).getUserUuid();
            // Own sent packets come back on the stream whose topic is the user's own UUID, so they
            // are dropped here before any status change or ACK.
            if (uuidToCheck.equals(this.topic)) {
                // Make sure we aren't processing our own sent packets
                android.util.Log.d("NtfyManager", "Ignoring self-echoed SOS message on own topic: " + topic);
                return; 
            }

            String actualMessage = SosMessageType.displayText(decrypted);

            // Record the message as received for this contact
            SosUtils.updateContactStatus(this.context, this.topic, actualMessage, "RECEIVED");

            // Dispatch an automatic ACK to the sender
            Context ackContext = this.context;
            String ackTopic = this.topic;
            // The ACK key comes from the stream contact first and the global pairing key second;
            // it goes back on the same topic, so the sender's ACK branch can match it.
            if (ackContext != null && ackTopic != null) {
                Contact ackContact = SosUtils.findContact(ackContext, ackTopic);
                String ackSecret = (ackContact != null) ? ackContact.key : null;
                if (ackSecret == null) {
                    ackSecret = SettingsStore.getInstance(ackContext).getPairingKey();
                }
                if (ackSecret != null) {
                    String myUuid = SettingsStore.getInstance(ackContext).getUserUuid();
                    // An empty local UUID gives a bare "ACK_SOS", which the receiving side
                    // resolves to its stream topic.
                    String ackPayload = "ACK_SOS" + (!myUuid.isEmpty() ? ":" + myUuid : "");
                    sendSignal(this.context, ackTopic, ackSecret, ackPayload, "24h", "ACK response");
                }
            }

            // Always fetch the most up-to-date sender name directly from contacts
            String finalName = null;
            Context ctx = this.context;
            String topicToSearch = this.topic;
            if (ctx != null && topicToSearch != null) {
                Contact contact = SosUtils.findContact(ctx, topicToSearch);
                if (contact != null && contact.name != null && !contact.name.trim().isEmpty()) {
                    finalName = contact.name.trim();
                }
            }
            // Falls back to "Contact" when no stored contact has a non-blank name.
            final String finalNameForHandler = (finalName != null && !finalName.trim().isEmpty()) ? finalName.trim() : "Contact";
            
            // Post to main thread to notify the user
            new android.os.Handler(this.context.getMainLooper()).post(new NoticeTask(this, type, finalNameForHandler, actualMessage));
        }
    }

    /**
     * Stored under "last_msg_id_" + topic in the "ntfy_prefs" preferences, so each topic keeps its
     * own last id; apply writes in the background.
     */
    public void saveLastMessageId(String topic, String id) {
        if (context == null || topic == null) return;
        context.getSharedPreferences("ntfy_prefs", Context.MODE_PRIVATE).edit().putString("last_msg_id_" + topic, id).apply();
    }

    /**
     * The secret is chosen from the argument first, then the stored contact's key for the topic,
     * then the global pairing key; with none of them the signal is not sent.
     */
    public void sendDisconnect(String topic, String secret, String scope) {
        if(context == null || topic == null) return;

        String secr = secret;
        if (secr == null) {
            Contact c = SosUtils.findContact(context, topic);
            if (c != null) secr = c.key;
        }
        if (secr == null) secr = SettingsStore.getInstance(context).getPairingKey();
        if (secr == null) return;

        String payload = "DISCONNECT_SOS" + ":".concat(scope) + ":ALL";

        sendSignal(context, topic, secr, payload, "12h", "DISCONNECT_SOS signal");
    }

    /**
     * Clears the flag first so the receiver loop can see it, takes the connection out of the field
     * before handing it to AppTask on a new thread, interrupts the receiver thread, and removes
     * this manager from instances so the next getInstance builds a fresh one.
     */
    public void stop() {
        receiving = false;
        HttpURLConnection conn = connection;
        connection = null;
        if (conn != null) {
            new Thread(new AppTask(conn, 10)).start();
        }
        if (receiverThread != null) {
            receiverThread.interrupt();
            receiverThread = null;
        }
        instances.remove(topic);
        android.util.Log.d("NtfyManager", "Receiving stopped for topic: " + topic);
    }
}
