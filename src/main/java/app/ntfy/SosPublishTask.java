/*
 * Sends one SOS text to the manager's own topic, encrypted with the pairing key, and falls back to
 * the offline outbox whenever that does not succeed. A 2xx reply marks the contact status SENT. A
 * non-2xx reply or any exception stores the plain text through the DebugLog singleton and asks
 * SOSOutboxWorker to retry. The user is told which happened only when notifyOutbox is true.
 */
package app.ntfy;

import app.util.SosMessageType;

import android.content.Context;
import android.util.Log;

import app.alarm.ForceIpv4SocketFactory;
import app.alarm.MessageCrypto;
import app.data.alarm.DebugLog;
import app.data.database.SettingsStore;
import app.sos.util.SosUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import dorvarex.ricordamelo.core.sos.SOSOutboxWorker;

/**
 * Publishes a message to the own topic for the contacts (any taskType): request is the
 * NtfyManager, message the plain text, notifyOutbox whether to tell the user.
 */
public final class SosPublishTask implements Runnable {
    public final int taskType;
    public final Object request;
    public final Object message;
    public final boolean notifyOutbox;

    public SosPublishTask(int taskType, Object request, Object message, boolean notifyOutbox) {
        this.taskType = taskType;
        this.request = request;
        this.message = message;
        this.notifyOutbox = notifyOutbox;
    }

    @Override
    public final void run() {
        HttpURLConnection conn = null;
        // Declared before the try so the catch can still queue the message; it is set before
        // anything in the try can throw.
        Context context;
        switch (taskType) {
            // Although it is written first, default handles every taskType other than 0.
            default -> {
                var mManager = (NtfyManager) request;
                var content = (String) message;
                boolean announce = notifyOutbox;
                var topic = mManager.topic;
                context = mManager.context;
                try {
                    var settings = SettingsStore.getInstance(context);
                    // Always the pairing key; unlike the direct signal in ContactTask, the
                    // contact's own key is never looked up.
                    var key = settings.getPairingKey();
                    var ciphertext = MessageCrypto.encrypt(content, key);
                    // A null ciphertext becomes an exception so that the catch below queues the
                    // message in the outbox instead of dropping it.
                    if (ciphertext == null) throw new Exception("Encryption failed");

                    // With no topic, the POST goes to the bare base URL.
                    var urlStr = topic != null ? settings.getServerUrl() + topic : settings.getServerUrl();
                    // A malformed URL throws here and is queued like any other failure.
                    var url = new URL(urlStr);
                    conn = (HttpURLConnection) url.openConnection();
                    ForceIpv4SocketFactory.applyTo(conn);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(ciphertext.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                        // Flushed and closed before getResponseCode below waits for the reply.
                        os.flush();
                    }
                    // Network errors while waiting surface as IOException, which the catch turns
                    // into an outbox entry.
                    int code = conn.getResponseCode();
                    // Only codes 200–299 count as delivered. Any other code queues the message for
                    // a retry.
                    if (code >= 200 && code < 300) {
                        // Only update the delivery status.
                        SosUtils.updateContactStatus(context, topic, SosMessageType.displayText(content), "SENT");

                        if (announce) {
                            // Both the notification and the stored status use the display text of
                            // the content, not the raw content.
                            NtfyManager.notifySosSent(context, SosMessageType.displayText(content));
                        }
                    } else {
                        // Delivery failed — rely on the outbox worker to retry
                        Log.w("NtfyManager", "Publish returned error code " + code + ", queuing to outbox.");
                        DebugLog outbox = DebugLog.getInstance(context);
                        // Locks the outbox object, the same monitor its synchronized insert takes.
                        synchronized (outbox) {
                            // The outbox row holds the content as given, not the ciphertext.
                            outbox.insert(System.currentTimeMillis(), topic, content, null, null);
                        }
                        // Scheduled after the insert, so the row already exists when the retry is
                        // requested.
                        SOSOutboxWorker.scheduleRetry(context);

                        if (announce) {
                            NtfyManager.notifySosQueued(context, SosMessageType.displayText(content));
                        }
                    }
                    // Logged for both the 2xx branch and the queued branch, with a topic that may
                    // be null.
                    Log.d("NtfyManager", "Published to " + topic + " with response code: " + code);
                } catch (Exception e) {
                    // Any exception in the try lands here, including one thrown after a 2xx
                    // response has already been handled.
                    Log.e("NtfyManager", "Publish failed, queuing in offline outbox", e);

                    DebugLog outbox = DebugLog.getInstance(context);
                    synchronized (outbox) {
                        // Same queueing as the non-2xx branch: plain content, current time, null
                        // key and null TTL.
                        outbox.insert(System.currentTimeMillis(), topic, content, null, null);
                    }
                    SOSOutboxWorker.scheduleRetry(context);

                    if (announce) {
                        NtfyManager.notifySosQueued(context, SosMessageType.displayText(content));
                    }
                } finally {
                    // conn is still null if the failure came before openConnection.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }
    }
}
