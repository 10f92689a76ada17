/*
 * Polls the server for replies to a PIN pairing request on a background thread for at most five
 * minutes, holding a partial wake lock. Each round fetches the user's response topic, collects
 * non-empty message events, decrypts them with the session key or the stored pairing key, and
 * checks them with SosNotifier.isValidResponse. The first valid reply becomes a task posted to the
 * handler: ApprovalResultTask for an approval or an existing connection, DispatchRunnable
 * otherwise. An approval also starts PinPairingTask on its own thread. A timeout or an unexpected
 * error posts a StatusMessageTask instead.
 */
package app.sos.util;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import app.tasks.DispatchRunnable;

import app.data.alarm.AlarmRepository;
import app.data.database.SettingsStore;
import app.sos.alert.SosNotifier;
import app.alarm.ForceIpv4SocketFactory;
import app.alarm.MessageCrypto;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Meant to run off the main thread, since run blocks on network reads and sleeps; results reach
 * the caller only through tasks posted to handler.
 */
public final class ApprovalPoller implements Runnable {
    public final Context context;
    public final String ownId;
    public final String mode;
    /**
     * Session key tried first for decryption, and used as the reply key when a response omits one.
     */
    public final String key;
    /**
     * Cut-off time passed with ownId to SosNotifier.isValidResponse; responses it rejects are
     * skipped.
     */
    public final long since;
    /**
     * Every result task is posted here, so callback is only reached on the handler's thread.
     */
    public final Handler handler;
    public final AlarmRepository callback;

    public ApprovalPoller(Context context, String mode, String key, String ownId, long since, Handler handler, AlarmRepository callback) {
        this.context = context;
        this.mode = mode;
        this.key = key;
        this.ownId = ownId;
        this.since = since;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String mode = this.mode;
        String key = this.key;
        String ownId = this.ownId;
        long since = this.since;
        Handler handler = this.handler;
        AlarmRepository callback = this.callback;
        boolean done = false;
        PowerManager.WakeLock wakeLock = null;
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PillSOS:SOSApprovalListen");
                // The 305-second timeout is five seconds past the 300-second polling window, so
                // the lock outlasts the loop even if it is never released; the finally block
                // normally releases it earlier.
                wakeLock.acquire(305_000L);
            }

            // Replies arrive on a topic built from this user's UUID, read from SettingsStore.
            String responseTopic = "pillsos_resp_".concat(SettingsStore.getInstance(context).getUserUuid());
            long currentTimeMillis = System.currentTimeMillis();
            // Poll until a response is handled, the pairing session changes or five minutes have passed
            while (!done && mode.equals(SosNotifier.MODE_PIN) && System.currentTimeMillis() - currentTimeMillis < 300_000L) {
                HttpURLConnection httpURLConnection = null;
                try {
                    // The server URL is read again each round, so a changed setting applies on the
                    // next poll; the 5-second timeouts keep one failed round short.
                    URL url = new URL(SettingsStore.getInstance(context).getServerUrl() + responseTopic + "/json?poll=1");
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    ForceIpv4SocketFactory.applyTo(httpURLConnection);
                    httpURLConnection.setRequestMethod("GET");
                    httpURLConnection.setConnectTimeout(5000);
                    httpURLConnection.setReadTimeout(5000);
                    if (httpURLConnection.getResponseCode() == 200) {
                        // Raw list of TimedMessage, filled from every non-blank line that parses
                        // as JSON with event "message"; lines that fail to parse are dropped
                        // without a trace.
                        ArrayList messages = new ArrayList();
                        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), StandardCharsets.UTF_8))) {
                            while (true) {
                                String readLine = bufferedReader.readLine();
                                if (readLine == null) {
                                    break;
                                }
                                if (!readLine.trim().isEmpty()) {
                                    try {
                                        JSONObject event = new JSONObject(readLine);
                                        if ("message".equals(event.optString("event"))) {
                                            // A missing time becomes 0, and the text is trimmed
                                            // before it is stored.
                                            long time = event.optLong("time", 0L);
                                            String message = SosNotifier.extractMessage(event);
                                            if (message != null && !message.trim().isEmpty()) {
                                                messages.add(new TimedMessage(message.trim(), time));
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                        if (!messages.isEmpty()) {
                            // Sorted with RequestComparator before decryption, so this order
                            // decides which valid reply wins when several arrive in one poll.
                            Collections.sort(messages, new RequestComparator(1));
                            String pairingKey = SettingsStore.getInstance(context).getPairingKey();
                            for (int i = 0; i < messages.size(); i++) {
                                TimedMessage timedMessage = (TimedMessage) messages.get(i);
                                String decrypt = MessageCrypto.decrypt(timedMessage.text, key);
                                // Falls back to the stored pairing key only when it exists and
                                // differs from the session key, so the same key is not tried
                                // twice.
                                if (decrypt == null && pairingKey != null && !pairingKey.equals(key)) {
                                    decrypt = MessageCrypto.decrypt(timedMessage.text, pairingKey);
                                }
                                if (decrypt == null) {
                                    continue;
                                }
                                // Drops anything before the first brace, e.g. decrypted text
                                // ab{"status":"APPROVED"} becomes {"status":"APPROVED"}.
                                if (decrypt != null && decrypt.contains("{")) {
                                    decrypt = decrypt.substring(decrypt.indexOf("{"));
                                }
                                String status;
                                String name;
                                String topic;
                                String responseKey;
                                String avatar;
                                try {
                                    JSONObject response = new JSONObject(decrypt);
                                    if (!SosNotifier.isValidResponse(response, ownId, since)) {
                                        continue;
                                    }
                                    // A reply without status defaults to REJECTED and so takes the
                                    // rejection branch below; a missing key falls back to the
                                    // session key.
                                    status = response.optString("status", "REJECTED");
                                    name = response.optString("name", "Utente SOS");
                                    topic = response.optString("topic");
                                    responseKey = response.optString("key", key);
                                    avatar = response.optString("avatar", "");
                                    // A reply with no topic is skipped before its status is acted
                                    // on.
                                    if (topic == null || topic.isEmpty()) {
                                        continue;
                                    }
                                } catch (Exception ignored) {
                                    continue;
                                }
                                try {
                                    if (!mode.equals(SosNotifier.MODE_PIN)) {
                                        // The pairing session changed meanwhile: stop without reporting
                                        return;
                                    }
                                    if ("APPROVED".equalsIgnoreCase(status)) {
                                        // An approval both starts PinPairingTask on a new thread
                                        // and posts kind 0, so the callback's onApproved runs on
                                        // the handler thread.
                                        new Thread(new PinPairingTask(context, ownId, responseKey, topic, 1)).start();
                                        handler.post(new ApprovalResultTask(callback, name, topic, responseKey, avatar, 0));
                                    } else if ("ALREADY_CONNECTED".equalsIgnoreCase(status)) {
                                        // Kind 1 makes ApprovalResultTask save the contact and
                                        // report the existing connection.
                                        handler.post(new ApprovalResultTask(callback, name, topic, responseKey, avatar, 1));
                                    } else {
                                        handler.post(new DispatchRunnable(16, callback, name));
                                    }
                                    // Setting done and breaking leaves the batch, and then the
                                    // outer loop, after the first reply acted on.
                                    done = true;
                                    break;
                                } catch (Exception ignored) {
                                    // An exception here still ends polling after this batch, but
                                    // unlike the success path the remaining messages in the batch
                                    // are still tried.
                                    done = true;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // A failed poll is retried on the next round
                } finally {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
                // Waits two seconds between rounds, also after a failed request; an interrupt only
                // cuts one wait short.
                if (!done) {
                    try {
                        Thread.sleep(2_000L);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            // Getting here without done means the five-minute window ran out, which is reported as
            // StatusMessageTask kind 1.
            if (!done && mode.equals(SosNotifier.MODE_PIN)) {
                handler.post(new StatusMessageTask(callback, 1));
            }
        } catch (Exception e) {
            Log.e("PinPairingManager", "Error listening for approval response", e);
            // Errors outside a single poll, such as in wake lock or settings access, report kind 2
            // instead.
            if (mode.equals(SosNotifier.MODE_PIN)) {
                handler.post(new StatusMessageTask(callback, 2));
            }
        } finally {
            // isHeld is checked because the timed lock may already have expired.
            if (wakeLock != null && wakeLock.isHeld()) {
                try {
                    wakeLock.release();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
