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
    public final int g;
    public final Object i;
    public final String h;
    public final Object j;
    public final Object k;
    public final Object l;

    @Override
    public final void run() {
        switch (g) {
            case 1: {
                PickerResultHandler resultHandler = (PickerResultHandler) this.i;
                String name = this.h;
                String key = (String) this.j;
                String avatar = (String) this.k;
                String contactId = (String) this.l;
                resultHandler.onContactResolved(name, key, avatar, contactId);
                return;
            }
            default: {
                Context context = (Context) this.i;
                String status = this.h;
                String requestId = (String) this.j;
                String sharedKey = (String) this.k;
                String responseTopicId = (String) this.l;
                HttpURLConnection connection = null;
                try {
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
                    if (requestId != null && !requestId.trim().isEmpty()) {
                        payload.put("req_id", requestId.trim());
                    }
                    String encrypted = MessageCrypto.encrypt(payload.toString(), sharedKey);
                    if (encrypted == null) {
                        Log.e("PinPairingManager", "Encryption failed for approval response payload, aborting transmission.");
                        return;
                    }
                    byte[] bytes = encrypted.getBytes(StandardCharsets.UTF_8);
                    connection = (HttpURLConnection) new URL(SettingsStore.getInstance(context).getServerUrl().concat("pillsos_resp_".concat(responseTopicId))).openConnection();
                    ForceIpv4SocketFactory.applyTo(connection);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("TTL", "2m");
                    connection.setDoOutput(true);
                    OutputStream outputStream = connection.getOutputStream();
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
                    Log.d("PinPairingManager", "Sent approval response (" + status + ") to pillsos_resp_" + responseTopicId + ", status: " + connection.getResponseCode());
                } catch (Exception e) {
                    Log.e("PinPairingManager", "Failed sending approval response", e);
                } finally {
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
        this.g = 1;
        this.i = resultHandler;
        this.h = name;
        this.j = key;
        this.k = avatar;
        this.l = contactId;
    }

    public PairingResponseTask(Object first, String text, Object second, Object third, Object fourth, int kind) {
        this.g = kind;
        this.i = first;
        this.h = text;
        this.j = second;
        this.k = third;
        this.l = fourth;
    }
}
