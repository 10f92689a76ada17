/*
 * Runnable with two jobs chosen by kind. Kind 1 POSTs an encrypted ACK_CONFIRMED carrying this
 * phone's topic, the request id and the time to pillsos_resp_<responseTopicId>. Any other kind
 * resolves a typed PIN: it polls the PIN's topic up to three times and tries the collected
 * messages with a key derived from the PIN. It posts exactly one outcome to the given Handler: an
 * EnterPinTask with a code, a DispatchRunnable when the contact already exists, or a
 * PairingResponseTask carrying the newly saved contact. Each case casts the Object slots its own
 * way, so construction order must match.
 */
package app.sos.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.tasks.DispatchRunnable;

import app.alarm.ForceIpv4SocketFactory;
import app.alarm.MessageCrypto;
import app.alarm.PickerResultHandler;
import app.data.database.SettingsStore;

import app.sos.alert.SosNotifier;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class PinPairingTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                Context context = (Context) this.first;
                String requestId = (String) this.second;
                String sharedKey = (String) this.third;
                String responseTopicId = (String) this.fourth;
                HttpURLConnection connection = null;
                try {
                    String userUuid = SettingsStore.getInstance(context).getUserUuid();
                    JSONObject payload = new JSONObject();
                    // This payload is smaller than PairingResponseTask's card: only status, own
                    // topic, req_id and ts, with no name, key or avatar.
                    payload.put("status", "ACK_CONFIRMED");
                    payload.put("topic", userUuid);
                    // A null requestId is sent as an empty string, so req_id is always present
                    // here.
                    payload.put("req_id", requestId != null ? requestId : "");
                    payload.put("ts", System.currentTimeMillis());
                    // As with the approval response, a failed encryption stops before any
                    // connection is made.
                    String encrypted = MessageCrypto.encrypt(payload.toString(), sharedKey);
                    if (encrypted == null) {
                        Log.e("PinPairingManager", "Encryption failed for pair ACK payload, aborting transmission.");
                        return;
                    }
                    byte[] bytes = encrypted.getBytes(StandardCharsets.UTF_8);
                    connection = (HttpURLConnection) new URL(SettingsStore.getInstance(context).getServerUrl().concat("pillsos_resp_".concat(responseTopicId))).openConnection();
                    ForceIpv4SocketFactory.applyTo(connection);
                    connection.setRequestMethod("POST");
                    // Same two-minute TTL and pillsos_resp_ topic scheme as the approval response
                    // in PairingResponseTask.
                    connection.setRequestProperty("TTL", "2m");
                    connection.setDoOutput(true);
                    OutputStream outputStream = connection.getOutputStream();
                    try {
                        outputStream.write(bytes);
                    } catch (Throwable writeError) {
                        try {
                            outputStream.close();
                        } catch (Throwable closeError) {
                            writeError.addSuppressed(closeError);
                        }
                        throw writeError;
                    }
                    outputStream.close();
                    // The response code is only logged. Errors go to the catch below and are
                    // logged, with no retry.
                    Log.d("PinPairingManager", "Sent pair ACK_CONFIRMED to pillsos_resp_" + responseTopicId + ", code: " + connection.getResponseCode());
                } catch (Exception e) {
                    Log.e("PinPairingManager", "Failed sending pair ACK: " + e.getMessage(), e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return;
            }
            default: {
                // The slots for this case, in order, are the typed text, the Handler that receives
                // the outcome, the PickerResultHandler, and the Context.
                String input = (String) this.first;
                Handler handler = (Handler) this.second;
                PickerResultHandler resultHandler = (PickerResultHandler) this.third;
                Context context = (Context) this.fourth;
                HttpURLConnection connection = null;
                try {
                    // Every non-digit is stripped, so "98 76-54" becomes 987654. Anything that is
                    // not then exactly six digits posts EnterPinTask kind 1 without touching the
                    // network.
                    String pin = input.replaceAll("[^0-9]", "");
                    if (pin.length() != 6) {
                        handler.post(new EnterPinTask(resultHandler, 1));
                        return;
                    }
                    // Fixed demo PIN
                    if ("123456".equals(pin)) {
                        // For this one fixed PIN no network is used: the contact with that fixed
                        // topic is removed and EnterPinTask kind 2 is posted.
                        SosUtils.removeContact(context, "demo_caregiver_review_topic");
                        handler.post(new EnterPinTask(resultHandler, 2));
                        return;
                    }
                    // Messages from all polls build up here, and the loop stops as soon as one
                    // poll yields any.
                    List<TimedMessage> messages = new ArrayList<>();
                    int attempt = 0;
                    // Poll the OTP topic up to three times until messages arrive
                    while (attempt < 3 && messages.isEmpty()) {
                        attempt++;
                        try {
                            // The topic comes from MessageCrypto.pinTopic(pin), the same topic
                            // PinStorageTask posts its card to, so both phones meet there knowing
                            // only the PIN.
                            connection = (HttpURLConnection) new URL(SettingsStore.getInstance(context).getServerUrl().concat(MessageCrypto.pinTopic(pin) + "/json?poll=1")).openConnection();
                            ForceIpv4SocketFactory.applyTo(connection);
                            connection.setRequestMethod("GET");
                            connection.setConnectTimeout(8000);
                            connection.setReadTimeout(8000);
                            // A reply other than 200 is skipped without a log and counts as an
                            // empty attempt.
                            if (connection.getResponseCode() == 200) {
                                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                                try {
                                    while (true) {
                                        String line = reader.readLine();
                                        if (line == null) {
                                            break;
                                        }
                                        if (!line.trim().isEmpty()) {
                                            try {
                                                JSONObject event = new JSONObject(line);
                                                if ("message".equals(event.optString("event"))) {
                                                    // time defaults to 0 when absent and is kept only
                                                    // for the sort below.
                                                    long time = event.optLong("time", 0L);
                                                    String text = SosNotifier.extractMessage(event);
                                                    // Blank bodies are dropped, and the text is trimmed
                                                    // before it is stored for decryption.
                                                    if (text != null && !text.trim().isEmpty()) {
                                                        messages.add(new TimedMessage(text.trim(), time));
                                                    }
                                                }
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    }
                                } catch (Throwable readError) {
                                    // A read error closes the reader and rethrows into the outer
                                    // catch, which counts the attempt as empty.
                                    try {
                                        reader.close();
                                    } catch (Throwable closeError) {
                                        readError.addSuppressed(closeError);
                                    }
                                    throw readError;
                                }
                                reader.close();
                            }
                        } catch (Exception ignored) {
                            // A failed poll is retried
                        }
                        // Disconnected and cleared after each attempt, so every retry opens a
                        // fresh connection and the finally block never disconnects the same one
                        // twice.
                        if (connection != null) {
                            connection.disconnect();
                            connection = null;
                        }
                        // The 1.2 s pause comes only between attempts and never after the third.
                        // The worst case is three polls, each bounded by the 8 s connect and 8 s
                        // read timeouts, plus two pauses.
                        if (messages.isEmpty() && attempt < 3) {
                            try {
                                // An interrupt during the pause is swallowed, so the remaining
                                // attempts still run.
                                Thread.sleep(1200L);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                    // When all three polls were empty, EnterPinTask kind 3 is posted.
                    if (messages.isEmpty()) {
                        handler.post(new EnterPinTask(resultHandler, 3));
                        return;
                    }
                    // RequestComparator kind 2 decides which message is tried first, and the first
                    // one that qualifies wins.
                    Collections.sort(messages, new RequestComparator(2));
                    // The salt prefix matches the one PinStorageTask uses when encrypting, so both
                    // phones derive the same key for the same PIN.
                    String pinKey = MessageCrypto.deriveKey("pillsos_pin_salt_v1_" + pin);
                    String decrypted = null;
                    for (TimedMessage message : messages) {
                        String candidate = MessageCrypto.decrypt(message.text, pinKey);
                        if (candidate == null) {
                            continue;
                        }
                        try {
                            JSONObject candidateJson = new JSONObject(candidate);
                            // A message counts only if it decrypts to JSON holding a topic or a
                            // key, so other payloads on the topic are passed over.
                            if (candidateJson.has("topic") || candidateJson.has("key")) {
                                decrypted = candidate;
                                break;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // No message qualified: the number tried is logged and EnterPinTask kind 4 is
                    // posted.
                    if (decrypted == null) {
                        Log.e("PinPairingManager", "Failed to decrypt payload for OTP. Checked " + messages.size() + " messages.");
                        handler.post(new EnterPinTask(resultHandler, 4));
                        return;
                    }
                    JSONObject contact = new JSONObject(decrypted);
                    // The name falls back to the literal "Contatto". optString without a default
                    // gives "" for a missing topic or key.
                    String name = contact.optString("name", "Contatto");
                    String topic = contact.optString("topic");
                    String key = contact.optString("key");
                    String avatar = contact.optString("avatar", "");
                    // A card carrying this phone's own user uuid is the card it posted itself.
                    // EnterPinTask kind 5 is posted instead of pairing the phone with itself.
                    if (topic != null && topic.equals(SettingsStore.getInstance(context).getUserUuid())) {
                        handler.post(new EnterPinTask(resultHandler, 5));
                        return;
                    }
                    // An existing contact with this topic is not saved again; DispatchRunnable
                    // kind 14 gets the name instead.
                    if (SosUtils.findContact(context, topic) != null) {
                        handler.post(new DispatchRunnable(14, resultHandler, name));
                        return;
                    }
                    // SosNotifier.saveContact runs here on the worker thread before the post. Its
                    // return value becomes the contact id that PairingResponseTask kind 1 passes
                    // to the result handler.
                    handler.post(new PairingResponseTask(resultHandler, name, topic, key, avatar, SosNotifier.saveContact(context, topic, key)));
                    return;
                } catch (Exception e) {
                    // Any other exception, such as a null input string or a failing settings read,
                    // posts EnterPinTask kind 0.
                    Log.e("PinPairingManager", "Error resolving OTP", e);
                    handler.post(new EnterPinTask(resultHandler, 0));
                } finally {
                    // Each attempt normally clears connection, so this only closes one left open
                    // by an exception that escaped a poll.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return;
            }
        }
    }

    /**
     * The arguments are stored unchanged; what each slot means depends on kind, as the two cases
     * of run show.
     */
    public PinPairingTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
