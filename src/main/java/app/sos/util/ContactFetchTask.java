/*
 * Runs a reconnecting loop over a long-lived HTTP stream of JSON lines. run() calls listenOnce()
 * again and again, pausing five seconds between attempts, until the shared
 * ConnectionRequestManager.fetching flag turns false or the thread is interrupted. listenOnce
 * publishes its open connection in ConnectionRequestManager.fetchConnection, and run() resets both
 * shared fields on exit.
 */
package app.sos.util;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.alarm.ForceIpv4SocketFactory;
import app.alarm.MessageCrypto;
import app.data.database.SettingsStore;
import app.sos.alert.SosNotifier;

/**
 * Listens on this phone's request topic (pillsos_req_<own id>) while ConnectionRequestManager
 * is fetching, and hands every new connection request (decrypted with the own pairing key, not
 * yet handled) to handleIncomingRequest. It reconnects after a drop and clears the fetching flag
 * when it ends.
 */
public final class ContactFetchTask implements Runnable {
    public final int kind;
    public final Context context;
    public final String ownId;

    public ContactFetchTask(int kind, Context context, String ownId) {
        this.kind = kind;
        this.context = context;
        this.ownId = ownId;
    }

    @Override
    public void run() {
        try {
            // The flag is re-checked each round, so clearing it elsewhere ends the loop once the
            // current stream closes or delivers its next line.
            while (ConnectionRequestManager.fetching && !Thread.currentThread().isInterrupted()) {
                try {
                    listenOnce();
                } catch (Exception e) {
                    // Any failure only ends this stream and the loop reconnects: a read timeout
                    // after 75 s with no data, a dropped connection, or a line that is not valid
                    // JSON.
                    Log.d("ContactFetchTask", "Request stream closed: " + e.getMessage());
                }
                // The 5 s pause is skipped when fetching was cleared meanwhile, so shutdown is not
                // delayed by it.
                if (ConnectionRequestManager.fetching) {
                    Thread.sleep(5000L);
                }
            }
        } catch (InterruptedException ignored) {
        } finally {
            // Runs on every exit, including an interrupt during the pause, so fetching ends false
            // and no finished connection stays published.
            ConnectionRequestManager.fetching = false;
            ConnectionRequestManager.fetchConnection = null;
        }
    }

    private void listenOnce() throws Exception {
        SettingsStore settings = SettingsStore.getInstance(context);
        // The since=5m window covers the same five minutes as PendingRequest.LIFETIME_MS, so each
        // reconnect can deliver requests that were already seen.
        URL url = new URL(settings.getServerUrl() + "pillsos_req_" + ownId + "/json?since=5m");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        ForceIpv4SocketFactory.applyTo(connection);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(75000);
        ConnectionRequestManager.fetchConnection = connection;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // fetching is checked before each read, but a readLine that is already blocked only
            // returns on data, end of stream or the read timeout.
            while (ConnectionRequestManager.fetching && (line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                JSONObject event = new JSONObject(line);
                // Only event type "message" carries a request; other event lines are skipped.
                if (!"message".equals(event.optString("event"))) continue;
                // The key is read again for every message, so a changed pairing key applies
                // without reconnecting.
                String pairingKey = settings.getPairingKey();
                String plain = MessageCrypto.decrypt(SosNotifier.extractMessage(event), pairingKey);
                // Null means the text did not decrypt with this phone's key; the line is dropped
                // and the stream goes on.
                if (plain == null) continue;
                PendingRequest request = PendingRequest.parse(new JSONObject(plain), pairingKey);
                // The handled check keeps a request that the since window resends after a
                // reconnect from being passed on a second time.
                if (request != null && !SosUtils.isRequestHandled(context, request.topic, request.timestamp)) {
                    ConnectionRequestManager.handleIncomingRequest(context, request);
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
