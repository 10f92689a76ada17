/*
 * run() does its work on whatever thread executes it: it builds the card from SettingsStore and
 * FileUtils, encrypts it, then calls the static post helper. Errors are only logged, and nothing
 * reports back to the caller. post can be called on its own for any topic and encrypted body.
 */
package app.sos.util;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.alarm.ForceIpv4SocketFactory;
import app.alarm.MessageCrypto;
import app.data.database.SettingsStore;
import app.util.files.FileUtils;

/**
 * Posts this phone's card (name, topic, pairing key, avatar) under a shared PIN, on the topic
 * MessageCrypto.pinTopic(pin), encrypted with the key derived from the PIN, so that the phone
 * entering the PIN can read it.
 */
public final class PinStorageTask implements Runnable {
    public final int kind;
    public final Context context;
    public final String pin;

    public PinStorageTask(int kind, Context context, String pin) {
        this.kind = kind;
        // The application context is kept, so a background run holds no reference to the Activity
        // that started it.
        this.context = context.getApplicationContext();
        this.pin = pin;
    }

    @Override
    public void run() {
        try {
            SettingsStore settings = SettingsStore.getInstance(context);
            JSONObject card = new JSONObject();
            card.put("name", settings.getUserName());
            card.put("topic", settings.getUserUuid());
            card.put("key", settings.getPairingKey());
            card.put("avatar", FileUtils.loadAvatar(context));
            // The salt prefix plus the PIN must match PinPairingTask's deriveKey input exactly, or
            // the reading phone cannot decrypt the card.
            String body = MessageCrypto.encrypt(card.toString(), MessageCrypto.deriveKey("pillsos_pin_salt_v1_" + pin));
            // A null ciphertext ends the task silently, without a log line.
            if (body == null) return;
            Log.d("PinPairingManager", "PIN card posted, status: " + post(context, MessageCrypto.pinTopic(pin), body));
        } catch (Exception e) {
            Log.e("PinPairingManager", "Failed posting the PIN card", e);
        }
    }

    /** Posts an encrypted pairing body to a topic, kept five minutes; returns the HTTP status. */
    public static int post(Context context, String topic, String body) throws IOException {
        // The server URL is joined directly to the topic, with no separator added here.
        HttpURLConnection connection = (HttpURLConnection) new URL(SettingsStore.getInstance(context).getServerUrl() + topic).openConnection();
        try {
            ForceIpv4SocketFactory.applyTo(connection);
            connection.setRequestMethod("POST");
            // 5m here, against 2m on the pillsos_resp_ response topics.
            connection.setRequestProperty("TTL", "5m");
            connection.setDoOutput(true);
            // try-with-resources closes the stream even when the write fails; getResponseCode then
            // waits for the reply.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
