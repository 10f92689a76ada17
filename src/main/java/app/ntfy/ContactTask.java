/*
 * Carries out two background jobs picked by taskType, with arg0..arg2 meaning different things per
 * job. Type 3 encrypts a text for one contact and posts it once over HTTP to the server URL plus
 * the topic. Type 4 prunes old history and reads a topic's sent and received SOS messages under
 * the CallbackHandler lock. It then hands the oldest-first list to the main thread as a
 * DispatchRunnable of kind 23 aimed at the history fragment. Any other taskType does nothing.
 */
package app.ntfy;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.tasks.DispatchRunnable;

import app.alarm.ForceIpv4SocketFactory;
import app.alarm.MessageCrypto;
import app.data.database.SettingsStore;
import app.data.database.SosDatabaseHelper;
import app.sos.util.SosUtils;
import app.alarm.PickerResultHandler;
import app.alarm.MainThreadExecutor;
import app.data.alarm.CallbackHandler;
import app.sos.history.SosHistoryEntry;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import dorvarex.ricordamelo.ui.sos.SOSMessageHistoryFragment;

/**
 * Runs one of several tasks chosen by taskType, casting arg0..arg2 per task. Unlike SosPublishTask, taskType
 * is the last constructor argument.
 */
public final class ContactTask implements Runnable {
    public final int taskType;
    public final Object arg0;
    public final Object arg1;
    public final Object arg2;

    public ContactTask(Object arg0, Object arg1, Object arg2, int taskType) {
        this.taskType = taskType;
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final void run() {
        HttpURLConnection conn = null;
        // arg0 is an NtfyManager for type 3 and the history fragment for type 4.
        var taskScheduler = arg0;

        switch (taskType) {
            // Sends a short-lived direct signal with a single attempt. It has no outbox and no
            // retry, and failures are only logged.
            case 3 -> {
                var mManager = (NtfyManager) taskScheduler;
                // arg1 is the contact topic, used both for the key lookup and as the URL path, and
                // arg2 is the plain text.
                var topic = (String) arg1;
                var content = (String) arg2;
                var context = mManager.context;
                try {
                    // The contact is looked up by the same topic string the message is posted to.
                    var contact = SosUtils.findContact(context, topic);
                    var contactKey = contact != null ? contact.key : null;
                    // The contact's own key takes precedence. The pairing key is used only when
                    // there is no contact or the contact has no key.
                    var key = contactKey != null ? contactKey : SettingsStore.getInstance(context).getPairingKey();
                    var ciphertext = MessageCrypto.encrypt(content, key);
                    if (ciphertext == null) {
                        Log.e("NtfyManager", "Encryption failed for direct signal, aborting transmission.");
                        // The finally still runs after this return, with conn still null.
                        return;
                    }
                    var data = ciphertext.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    // The topic is appended to the server URL with no separator added, and a null
                    // topic posts to the base URL itself.
                    var urlStr = topic != null ? SettingsStore.getInstance(context).getServerUrl() + topic : SettingsStore.getInstance(context).getServerUrl();
                    var url = new URL(urlStr);
                    conn = (HttpURLConnection) url.openConnection();
                    // Called on the fresh connection before the request is configured or sent.
                    ForceIpv4SocketFactory.applyTo(conn);
                    conn.setRequestMethod("POST");
                    // Asks the server to keep the message for one minute only.
                    conn.setRequestProperty("TTL", "1m");
                    conn.setDoOutput(true);
                    // try-with-resources closes the body stream before the response is read.
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(data);
                    }
                    // Reading the response code makes the request complete. The code itself is
                    // never checked.
                    conn.getResponseCode();
                } catch (Exception e) {
                    // Only the exception message is logged, not the stack trace.
                    Log.e("NtfyManager", "Failed to send direct signal: " + e.getMessage());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            case 4 -> {
                // Despite its name, this is the history fragment, and it becomes the target of the
                // dispatched result.
                var context = (SOSMessageHistoryFragment) taskScheduler;
                var activity = (Context) arg1;
                var owner = (String) arg2;
                // All database work happens while holding the CallbackHandler instance, so other
                // code that locks on it cannot interleave.
                var holder = CallbackHandler.getInstance(activity);
                ArrayList<SosHistoryEntry> entries;
                // The lock covers only the database work; the reverse and the dispatch run after
                // it is released.
                synchronized (holder) {
                    entries = new ArrayList<>();
                    // A null owner skips the database entirely, and an empty list is still posted.
                    if (owner != null) {
                        Cursor cursor = null;
                        try {
                            // The CallbackHandler instance's target is used as the
                            // SosDatabaseHelper here.
                            var db = ((SosDatabaseHelper) holder.target).getWritableDatabase();
                            // Drop history older than 30 days
                            long cutoff = System.currentTimeMillis() - 2592000000L;
                            // Pruning runs before the query so expired rows never reach the
                            // result. 2592000000 ms is 30 × 24 × 3600 × 1000.
                            db.delete("sos_sent_history", "timestamp < ?",
                                    new String[]{String.valueOf(cutoff)});
                            // Both tables are pruned with the same cutoff, so sent and received
                            // history age out together.
                            db.delete("sos_received_history", "timestamp < ?",
                                    new String[]{String.valueOf(cutoff)});
                            // Merges sent and received rows for one topic, newest first, capped at
                            // 100 rows in total. Received rows always report ack_delivered as 0.
                            String sql = "SELECT _id, contact_topic, message, 'SENT' AS direction, timestamp, ack_delivered AS ack_delivered FROM sos_sent_history WHERE contact_topic = ? UNION ALL SELECT _id, contact_topic, message, 'RECEIVED' AS direction, timestamp, 0 AS ack_delivered FROM sos_received_history WHERE contact_topic = ? ORDER BY timestamp DESC LIMIT 100";
                            // The owner is bound twice, once for each half of the UNION.
                            cursor = db.rawQuery(sql, new String[]{owner, owner});
                            // An empty result leaves the list empty; moveToFirst guards the
                            // do-while, which would otherwise read a row that does not exist.
                            if (cursor != null && cursor.moveToFirst()) {
                                // Indexes are looked up once before the loop, since every row has
                                // the same columns.
                                int idIdx = cursor.getColumnIndex("_id");
                                int topicIdx = cursor.getColumnIndex("contact_topic");
                                int msgIdx = cursor.getColumnIndex("message");
                                int dirIdx = cursor.getColumnIndex("direction");
                                int tsIdx = cursor.getColumnIndex("timestamp");
                                // ack_delivered is aliased in both halves of the UNION, so one
                                // index works for sent and received rows.
                                int ackIdx = cursor.getColumnIndex("ack_delivered");
                                do {
                                    // A missing column yields a default value instead of throwing.
                                    long id = idIdx >= 0 ? cursor.getLong(idIdx) : -1;
                                    // The topic column is read but not kept
                                    if (topicIdx >= 0) {
                                        cursor.getString(topicIdx);
                                    }
                                    String message = msgIdx >= 0 ? cursor.getString(msgIdx) : "";
                                    String d = dirIdx >= 0 ? cursor.getString(dirIdx) : "RECEIVED";
                                    long ts = tsIdx >= 0 ? cursor.getLong(tsIdx) : 0;
                                    // Only a stored value of exactly 1 counts as acknowledged.
                                    boolean ack = (ackIdx >= 0) && (cursor.getInt(ackIdx) == 1);
                                    SosHistoryEntry e = new SosHistoryEntry();
                                    e.id = id;
                                    e.text = message;
                                    // The status carries the direction string, SENT or RECEIVED,
                                    // straight from the query.
                                    e.status = d;
                                    e.timestamp = ts;
                                    e.delivered = ack;
                                    entries.add(e);
                                } while (cursor.moveToNext());
                            }
                        } catch (Exception e) {
                            // After an error, whatever entries were collected before it are still
                            // posted.
                            Log.e("SOSMessageDao", "Error fetching SOS message history", e);
                        } finally {
                            // The cursor is closed on every path, including after an exception.
                            if (cursor != null) cursor.close();
                        }
                    }
                }
                // Turns the newest-first query order into oldest-first before the list is handed
                // over.
                Collections.reverse(entries);
                // The executor comes from the extra field of the PickerResultHandler singleton,
                // and the cast assumes it holds a MainThreadExecutor.
                var mainExecutor = (MainThreadExecutor) PickerResultHandler.getInstance().extra;
                // The list is delivered on the main thread through the shared executor.
                mainExecutor.execute(new DispatchRunnable(23, context, entries));
            }
        }
    }
}
