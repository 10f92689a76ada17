/*
 * Runnable with two jobs chosen by kind. Kind 1 is what PinPairingTask posts to its Handler: it
 * passes a resolved contact to a PickerResultHandler. Any other kind builds this phone's card plus
 * a status, encrypts it with a shared key and POSTs it to the pillsos_resp_<responseTopicId>
 * topic. Each case casts the four Object slots differently, so the constructor's argument order
 * must match the case that reads them. Kind 1 instances come from the six-argument constructor,
 * the others from the generic one.
 */
package app.sos.util;

import android.content.Context;
import android.util.Log;

import app.alarm.ForceIpv4SocketFactory;
import app.alarm.MessageCrypto;
import app.alarm.PickerResultHandler;
import app.data.database.SettingsStore;

import app.util.files.FileUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class PairingResponseTask implements Runnable {
    public final int kind;
    public final Object first;
    public final String text;
    public final Object second;
    public final Object third;
    public final Object fourth;

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                PickerResultHandler resultHandler = (PickerResultHandler) this.first;
                String name = this.text;
                String key = (String) this.second;
                String avatar = (String) this.third;
                String contactId = (String) this.fourth;
                // contactId is the value PinPairingTask got from SosNotifier.saveContact before it
                // posted this task.
                resultHandler.onContactResolved(name, key, avatar, contactId);
                return;
            }
            default: {
                Context context = (Context) this.first;
                String status = this.text;
                String requestId = (String) this.second;
                String sharedKey = (String) this.third;
                String responseTopicId = (String) this.fourth;
                HttpURLConnection connection = null;
                try {
                    // The payload uses the same keys that PendingRequest.fromJson reads back:
                    // status, name, topic, key, avatar, ts and req_id. Here topic is this phone's
                    // user uuid and key is its own pairing key.
                    String userName = SettingsStore.getInstance(context).getUserName();
                    String userUuid = SettingsStore.getInstance(context).getUserUuid();
                    String pairingKey = SettingsStore.getInstance(context).getPairingKey();
                    String avatar = FileUtils.loadAvatar(context);
                    JSONObject payload = new JSONObject();
                    payload.put("status", status);
                    payload.put("name", userName);
                    payload.put("topic", userUuid);
                    payload.put("key", pairingKey);
                    payload.put("avatar", avatar);
                    payload.put("ts", System.currentTimeMillis());
                    // req_id is sent trimmed, and left out entirely when null or blank; the ACK in
                    // PinPairingTask sends an empty string instead.
                    if (requestId != null && !requestId.trim().isEmpty()) {
                        payload.put("req_id", requestId.trim());
                    }
                    // The ciphertext uses the caller's shared key, not this phone's own pairing
                    // key. A null result aborts before any connection is opened.
                    String encrypted = MessageCrypto.encrypt(payload.toString(), sharedKey);
                    if (encrypted == null) {
                        Log.e("PinPairingManager", "Encryption failed for approval response payload, aborting transmission.");
                        return;
                    }
                    byte[] bytes = encrypted.getBytes(StandardCharsets.UTF_8);
                    // The topic name is appended straight to the server base URL. A null
                    // responseTopicId makes concat throw, and the catch below logs it.
                    connection = (HttpURLConnection) new URL(SettingsStore.getInstance(context).getServerUrl().concat("pillsos_resp_".concat(responseTopicId))).openConnection();
                    ForceIpv4SocketFactory.applyTo(connection);
                    connection.setRequestMethod("POST");
                    // The TTL of 2m keeps the response for two minutes, against 5m for the PIN
                    // card posted by PinStorageTask.
                    connection.setRequestProperty("TTL", "2m");
                    connection.setDoOutput(true);
                    OutputStream outputStream = connection.getOutputStream();
                    // A write failure closes the stream and rethrows, with any close error
                    // attached as suppressed, which matches what try-with-resources would do.
                    try {
                        outputStream.write(bytes, 0, bytes.length);
                    } catch (Throwable writeError) {
                        try {
                            outputStream.close();
                        } catch (Throwable closeError) {
                            writeError.addSuppressed(closeError);
                        }
                        throw writeError;
                    }
                    outputStream.close();
                    // Reading the response code waits for the server's reply. The code is only
                    // logged, and a non-success status goes no further.
                    Log.d("PinPairingManager", "Sent approval response (" + status + ") to pillsos_resp_" + responseTopicId + ", status: " + connection.getResponseCode());
                } catch (Exception e) {
                    // Every failure is only logged, whether a settings read, the encryption call
                    // or the network step; the caller never learns the outcome.
                    Log.e("PinPairingManager", "Failed sending approval response", e);
                } finally {
                    // connection is still null when the failure came before openConnection, hence
                    // the check.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return;
            }
        }
    }

    // The topic is not stored; the handler gets name, key, avatar and contact id.
    public PairingResponseTask(PickerResultHandler resultHandler, String name, String topic, String key, String avatar, String contactId) {
        this.kind = 1;
        this.first = resultHandler;
        this.text = name;
        this.second = key;
        this.third = avatar;
        this.fourth = contactId;
    }

    /**
     * Generic constructor for the sending case. The arguments map in order to Context, status,
     * requestId, sharedKey and responseTopicId, then kind.
     */
    public PairingResponseTask(Object first, String text, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.text = text;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
