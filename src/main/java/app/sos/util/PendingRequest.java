/*
 * Value type that moves between three forms with the same seven keys. It arrives as JSON from the
 * request stream (fromJson/parse), travels as Intent extras (addExtras/fromIntent) and goes back
 * to JSON (toJson). Both inbound paths return null when the topic is missing, because the topic
 * names the requester. Fields are public and mutable, and isExpired and isAlreadyConnected derive
 * their answers from ts and status.
 */
package app.sos.util;

import android.content.Intent;

import org.json.JSONObject;

/**
 * A connection request from another phone: who asks (name, its topic, its pairing key, avatar),
 * when, and its id. It expires five minutes after it was sent. The JSON and intent keys are
 * req_id, name, topic, key, avatar, ts and status.
 */
public final class PendingRequest {
    /**
     * 300 000 ms is five minutes, measured from the sender's ts against this phone's clock.
     */
    public static final long LIFETIME_MS = 300_000L;

    public String requestId;
    public String username;
    public String topic;
    public String key;
    public String avatar;
    public long timestamp;
    /** "ALREADY_CONNECTED" when the requester already holds this phone as a contact. */
    public String status;

    public static PendingRequest fromJson(JSONObject json, String fallbackKey) {
        String topic = json.optString("topic", "");
        // A missing or empty topic yields null, and ContactFetchTask then skips the message.
        if (topic.isEmpty()) return null;
        PendingRequest request = new PendingRequest();
        request.requestId = json.optString("req_id", "");
        request.username = json.optString("name", "");
        request.topic = topic;
        // When the sender left out the key, the caller's fallback is used. ContactFetchTask passes
        // this phone's own pairing key, the same one that decrypted the message.
        request.key = json.optString("key", fallbackKey);
        request.avatar = json.optString("avatar", "");
        // A missing ts becomes 0, which isExpired always reports as expired, because 0 lies far
        // more than five minutes in the past.
        request.timestamp = json.optLong("ts", 0L);
        request.status = json.optString("status", "");
        return request;
    }

    /** Reads a request that arrived from the server; the key defaults to the given one. */
    public static PendingRequest parse(JSONObject json, String fallbackKey) {
        return fromJson(json, fallbackKey);
    }

    public static PendingRequest fromIntent(Intent intent) {
        String topic = intent.getStringExtra("topic");
        // Same topic rule as fromJson, but other missing extras stay null rather than empty
        // strings, and ts defaults to 0.
        if (topic == null || topic.isEmpty()) return null;
        PendingRequest request = new PendingRequest();
        request.requestId = intent.getStringExtra("req_id");
        request.username = intent.getStringExtra("name");
        request.topic = topic;
        request.key = intent.getStringExtra("key");
        request.avatar = intent.getStringExtra("avatar");
        request.timestamp = intent.getLongExtra("ts", 0L);
        request.status = intent.getStringExtra("status");
        return request;
    }

    /**
     * Writes exactly the keys that fromIntent reads, so a request survives a round trip through an
     * Intent.
     */
    public void addExtras(Intent intent) {
        intent.putExtra("req_id", requestId);
        intent.putExtra("name", username);
        intent.putExtra("topic", topic);
        intent.putExtra("key", key);
        intent.putExtra("avatar", avatar);
        intent.putExtra("ts", timestamp);
        intent.putExtra("status", status);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // A null field is left out of the JSON, because JSONObject.put with a null value removes
        // the key.
        try {
            json.put("req_id", requestId);
            json.put("name", username);
            json.put("topic", topic);
            json.put("key", key);
            json.put("avatar", avatar);
            json.put("ts", timestamp);
            json.put("status", status);
        } catch (Exception ignored) {
        }
        return json;
    }

    public boolean isExpired() {
        // Example: ts 1 000 000 and now 1 300 001 give 300 001 > 300 000, so the request is
        // expired. A request exactly 300 000 ms old still counts as live.
        return System.currentTimeMillis() - timestamp > LIFETIME_MS;
    }

    public boolean isAlreadyConnected() {
        // Exact, case-sensitive match; a null or empty status means not connected.
        return "ALREADY_CONNECTED".equals(status);
    }
}
