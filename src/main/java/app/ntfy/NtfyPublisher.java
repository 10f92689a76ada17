/*
 * Publishes one encrypted event by HTTP POST to a topic URL and, when a disconnect alert fails,
 * stores it for a background retry. run() blocks on network I/O, so it must not run on the main
 * thread. The steps go in order: online check, encryption, URL from the stored server address plus
 * topic, POST with a TTL header, then a status check. Every failure, thrown or taken from the
 * status, lands in one catch that logs it and queues only DISCONNECT_SOS events.
 */
package app.ntfy;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.data.database.SettingsStore;
import app.alarm.ForceIpv4SocketFactory;
import app.alarm.MessageCrypto;
import app.data.alarm.DebugLog;
import app.util.theme.ThemeUtils;

import dorvarex.ricordamelo.core.sos.SOSOutboxWorker;

public final class NtfyPublisher implements Runnable {
    public final Context context;
    public final String eventType;
    public final String label;
    public final String payload;
    public final String topic;
    public final String ttl;

    public NtfyPublisher(Context context, String eventType, String payload, String topic, String ttl, String label) {
        this.context = context;
        this.eventType = eventType;
        this.payload = payload;
        this.topic = topic;
        this.ttl = ttl;
        this.label = label;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String eventType = this.eventType;
        String payload = this.payload;
        String topic = this.topic;
        String ttl = this.ttl;
        String label = this.label;
        HttpURLConnection connection = null;
        try {
            // Throwing rather than returning sends the offline case through the catch, so a
            // disconnect alert is still queued.
            if (context != null && !ThemeUtils.isOnline(context)) {
                throw new IOException("Network unavailable (offline or airplane mode)");
            }
            String message = MessageCrypto.encrypt(eventType, payload);
            // A null ciphertext returns before any connection opens, and nothing is queued.
            if (message == null) {
                return;
            }
            String base = context != null ? SettingsStore.getInstance(context).getServerUrl() : "https://ntfy.sh/";
            connection = (HttpURLConnection) new URL(topic != null ? base.concat(topic) : base).openConnection();
            ForceIpv4SocketFactory.applyTo(connection);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("TTL", ttl);
            connection.setDoOutput(true);
            try (OutputStream outputStream = connection.getOutputStream()) {
                byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
                outputStream.write(bytes, 0, bytes.length);
                outputStream.flush();
            }
            int responseCode = connection.getResponseCode();
            Log.d("NtfyManager", "Sent " + label + " to topic " + topic + ", status: " + responseCode);
            // A 429 response is thrown like any other error, so a rate-limited DISCONNECT_SOS is
            // queued to the outbox and the worker retries it later.
            if (responseCode == 429) {
                Log.w("NtfyManager", "Rate limited (429) sending " + label + " to " + topic + ", backing off.");
                throw new IOException("Rate limited (429)");
            }
            // Only 2xx counts as sent: 204 passes, while 301 or 500 throws.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP error response code: " + responseCode);
            }
        } catch (Exception e) {
            Log.e("NtfyManager", "Failed to send " + label + " to " + topic + ": " + e.getMessage());
            // Disconnect alerts go to the outbox so the worker can retry them later
            if (context != null && eventType.startsWith("DISCONNECT_SOS")) {
                Log.d("NtfyManager", "Queuing DISCONNECT_SOS to outbox for retry");
                DebugLog.getInstance(context).insert(System.currentTimeMillis(), topic, eventType, payload, ttl);
                SOSOutboxWorker.scheduleRetry(context);
            }
        } finally {
            if (connection != null) {
                // Releases the connection on success and on any failure; on the early paths it is
                // still null and is skipped.
                connection.disconnect();
            }
        }
    }
}
