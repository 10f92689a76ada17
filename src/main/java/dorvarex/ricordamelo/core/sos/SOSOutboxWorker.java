/*
 * Delivers queued SOS messages from the sos_outbox table as a WorkManager job. Each run deletes
 * rows older than 24 hours and copies the remaining rows, oldest first, into memory. It then POSTs
 * each encrypted message to the server URL plus its topic: a row is deleted on a 2xx response, and
 * the first failure bumps that row's attempts and ends the pass. Every database access locks the
 * shared DebugLog instance. scheduleRetry enqueues one unique network-gated run, and doWork
 * returns retry while rows remain, so WorkManager's backoff paces further passes.
 */
package dorvarex.ricordamelo.core.sos;

import app.util.SosMessageType;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.alarm.ForceIpv4SocketFactory;
import app.alarm.MessageCrypto;
import app.data.alarm.DebugLog;
import app.data.database.SettingsStore;
import app.data.database.SosDatabaseHelper;
import app.notify.AppNotificationManager;
import app.sos.util.SosUtils;

import outbox.OutboxMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import dorvarex.ricordamelo.R;

public class SOSOutboxWorker extends Worker {

    public SOSOutboxWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public final Result doWork() {
        Context context = getApplicationContext();
        DebugLog dao = DebugLog.getInstance(context);
        
        // 1. Prune expired messages (older than 24 hours)
        synchronized (dao) {
            try {
                // The cutoff is 24*60*60*1000 = 86,400,000 ms before now. Rows stamped earlier are
                // deleted whatever their attempt count, and this prune is the only thing in this
                // class that drops an undelivered row.
                long cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
                SQLiteDatabase db = ((SosDatabaseHelper) dao.dbHelper).getWritableDatabase();
                int deleted = db.delete("sos_outbox", "timestamp < ?", new String[]{String.valueOf(cutoff)});
                if (deleted > 0) {
                    Log.d("SOSOutboxDao", "Pruned " + deleted + " expired outbox messages");
                }
            } catch (Exception e) {
                Log.e("SOSOutboxDao", "Error pruning expired outbox messages", e);
            }
        }
        
        // 2. Fetch pending messages
        List<OutboxMessage> pendingMessages = new ArrayList<>();
        // Rows are copied into OutboxMessage objects so the cursor and the lock are released
        // before any network work starts.
        synchronized (dao) {
            Cursor cursor = null;
            try {
                cursor = ((SosDatabaseHelper) dao.dbHelper).getReadableDatabase()
                        .query("sos_outbox", null, null, null, null, null, "timestamp ASC");
                // An empty table leaves the list empty, and the early success return below handles
                // that case.
                if (cursor != null && cursor.moveToFirst()) {
                    int idIndex = cursor.getColumnIndex("_id");
                    int topicIndex = cursor.getColumnIndex("topic");
                    int messageIndex = cursor.getColumnIndex("message");
                    int timestampIndex = cursor.getColumnIndex("timestamp");
                    int attemptsIndex = cursor.getColumnIndex("attempts");
                    int keyIndex = cursor.getColumnIndex("encryption_key");
                    int ttlIndex = cursor.getColumnIndex("ttl");
                    do {
                        // A missing column falls back to a default: id -1, an empty topic or
                        // message, or a null key or TTL. A delete or update by id -1 matches no
                        // row.
                        long id = idIndex >= 0 ? cursor.getLong(idIndex) : -1L;
                        String topic = topicIndex >= 0 ? cursor.getString(topicIndex) : "";
                        String message = messageIndex >= 0 ? cursor.getString(messageIndex) : "";
                        if (timestampIndex >= 0) {
                            // Timestamp and attempts are read but discarded; OutboxMessage carries
                            // neither.
                            cursor.getLong(timestampIndex);
                        }
                        if (attemptsIndex >= 0) {
                            cursor.getInt(attemptsIndex);
                        }
                        String encryptionKey = keyIndex >= 0 ? cursor.getString(keyIndex) : null;
                        String ttl = ttlIndex >= 0 ? cursor.getString(ttlIndex) : null;
                        pendingMessages.add(new OutboxMessage(id, topic, message, encryptionKey, ttl));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Log.e("SOSOutboxDao", "Error querying pending outbox messages", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // With nothing queued the run succeeds, so WorkManager schedules no retry from it.
        if (pendingMessages.isEmpty()) {
            Log.d("SOSOutboxWorker", "No pending outbox messages to retry.");
            return Result.success();
        }

        Log.d("SOSOutboxWorker", "Processing " + pendingMessages.size() + " outbox messages...");

        int successCount = 0;
        // allDelivered only turns false on a failed send, which also ends the loop.
        boolean allDelivered = true;

        for (OutboxMessage msg : pendingMessages) {
            HttpURLConnection connection = null;
            boolean success = false;

            try {
                String key = msg.encryptionKey;
                String ttl = msg.ttl;
                String topic = msg.topic;

                // A blank per-message key falls back to the pairing key from settings. If both are
                // null, or encrypt returns null, no request is made and success stays false. That
                // counts as a failure: attempts are incremented and the pass stops.
                if (key == null || key.trim().isEmpty()) {
                    key = SettingsStore.getInstance(context).getPairingKey();
                }

                if (key != null) {
                    String encrypted = MessageCrypto.encrypt(msg.message, key);
                    if (encrypted != null) {
                        // The topic is concatenated straight onto the base server URL with no
                        // separator added. A null topic posts to the base URL itself.
                        String urlToUse = topic != null ? SettingsStore.getInstance(context).getServerUrl() + topic : SettingsStore.getInstance(context).getServerUrl();
                        URL url = new URL(urlToUse);
                        connection = (HttpURLConnection) url.openConnection();
                        ForceIpv4SocketFactory.applyTo(connection);
                        connection.setRequestMethod("POST");
                        // The TTL header is sent trimmed and only when it is non-blank.
                        if (ttl != null && !ttl.trim().isEmpty()) {
                            connection.setRequestProperty("TTL", ttl.trim());
                        }
                        // Connect and read each time out after 12,000 ms. A timeout throws, which
                        // the catch below turns into a failure.
                        connection.setConnectTimeout(12000);
                        connection.setReadTimeout(12000);
                        connection.setDoOutput(true);

                        // The body is the encrypted string as UTF-8 bytes. try-with-resources
                        // closes the stream before the response code is read.
                        try (OutputStream os = connection.getOutputStream()) {
                            byte[] input = encrypted.getBytes(StandardCharsets.UTF_8);
                            os.write(input, 0, input.length);
                            os.flush();
                        }

                        int responseCode = connection.getResponseCode();
                        // Only 2xx responses count as delivered; for example, 404 or 500 leaves
                        // the row queued.
                        success = responseCode >= 200 && responseCode < 300;
                        Log.d("SOSOutboxWorker", "Delivered outbox msg ID " + msg.id + " to topic " + topic + ", status: " + responseCode);
                    }
                }
            } catch (Exception e) {
                Log.e("SOSOutboxWorker", "Failed delivering outbox msg ID " + msg.id, e);
            } finally {
                // The connection is released whether the send succeeded, failed or threw.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // A delivered row is deleted by its id, so a later run will not send it again.
            if (success) {
                synchronized (dao) {
                    try {
                        ((SosDatabaseHelper) dao.dbHelper).getWritableDatabase()
                                .delete("sos_outbox", "_id = ?", new String[]{String.valueOf(msg.id)});
                        Log.d("SOSOutboxDao", "Removed outbox message ID: " + msg.id);
                    } catch (Exception e) {
                        Log.e("SOSOutboxDao", "Error removing outbox message: " + msg.id, e);
                    }
                }
                // Control messages are only logged; they neither update a contact's status nor count as sent alerts.
                if (msg.message != null && msg.message.startsWith("DISCONNECT_SOS")) {
                    Log.d("SOSOutboxWorker", "Successfully delivered offline control message: " + msg.message + " to topic: " + msg.topic);
                } else {
                    successCount++;
                    // The contact named by the topic is marked SENT with the message's display
                    // text.
                    SosUtils.updateContactStatus(context, msg.topic, SosMessageType.displayText(msg.message), "SENT");
                }
            } else {
                synchronized (dao) {
                    try {
                        ((SosDatabaseHelper) dao.dbHelper).getWritableDatabase()
                                .execSQL("UPDATE sos_outbox SET attempts = attempts + 1 WHERE _id = ?",
                                new Object[]{Long.valueOf(msg.id)});
                    } catch (Exception e) {
                        Log.e("SOSOutboxDao", "Error incrementing attempts for ID: " + msg.id, e);
                    }
                    allDelivered = false;
                }
                // Stop at the first failed delivery; the rest waits for the next retry.
                break;
            }
        }

        // At most one notification, id 1006, is shown per run, however many alerts went out.
        if (successCount > 0) {
            // Tell the user that queued SOS alerts have been sent
            AppNotificationManager notif = AppNotificationManager.getInstance();
            notif.getClass();
            AppNotificationManager.showStatusNotification(context, 1006,
                    context.getString(R.string.sos_sent_from_outbox_title),
                    context.getString(R.string.sos_sent_from_outbox_body));
        }

        // Success requires no failure in this pass and no rows still reported pending, such as
        // rows queued while this pass was sending. Otherwise the run asks for a retry.
        if (allDelivered && !dao.hasPendingMessages()) {
            Log.d("SOSOutboxWorker", "All outbox messages successfully delivered.");
            return Result.success();
        }
        Log.w("SOSOutboxWorker", "Outbox messages remaining. Will retry with WorkManager.");
        return Result.retry();
    }

    /**
     * Does nothing for a null context. The run waits for a connected network, and retries back off
     * exponentially starting at 15 seconds.
     */
    public static void scheduleRetry(Context context) {
        if (context == null) {
            return;
        }
        try {
            androidx.work.Constraints constraints = new androidx.work.Constraints.Builder()
                    .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                    .build();

            OneTimeWorkRequest retryRequest = new OneTimeWorkRequest.Builder(SOSOutboxWorker.class)
                    .setConstraints(constraints)
                    .setBackoffCriteria(androidx.work.BackoffPolicy.EXPONENTIAL, 15L, java.util.concurrent.TimeUnit.SECONDS)
                    .build();

            // With KEEP, if unfinished work under this name already exists, the new request is
            // dropped, so at most one chain of this worker is pending. The application context
            // keeps the WorkManager lookup independent of any activity.
            WorkManager.getInstance(context.getApplicationContext())
                    .enqueueUniqueWork("SOS_OUTBOX_RETRY_WORK", ExistingWorkPolicy.KEEP, retryRequest);
            Log.d("SOSOutboxWorker", "Scheduled SOSOutboxWorker with CONNECTED network constraint.");
        } catch (Exception e) {
            Log.e("SOSOutboxWorker", "Error scheduling SOSOutboxWorker", e);
        }
    }
}
