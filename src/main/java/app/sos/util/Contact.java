/*
 * Holds one stored SOS contact and converts it to and from JSON with the keys id, name, topic,
 * key, type, status, ts, ping, lastMsg, lastMsgTs and avatar. toJson writes every key that
 * fromJson reads.
 */
package app.sos.util;

import org.json.JSONException;
import org.json.JSONObject;

public final class Contact {
    public final long createdAt;
    public final String id;
    public long lastMsgTime;
    public final String topic;
    public String key;
    public final String type;
    public final String status;
    public String name;
    public final String avatar;

    public long pingAt;
    public String lastMsg;

    /**
     * Normalises inputs: a null status becomes APPROVED, a null lastMsg or avatar becomes empty,
     * and a pingAt of zero or less is replaced by createdAt, e.g. pingAt 0 with createdAt 1000
     * gives 1000.
     */
    public Contact(String id, String name, String topic, String key, String type, String status, long createdAt, long pingAt, String lastMsg, long lastMsgTime, String avatar) {
        this.id = id;
        this.name = name;
        this.topic = topic;
        this.key = key;
        this.type = type;
        this.status = status != null ? status : "APPROVED";
        this.createdAt = createdAt;
        this.pingAt = pingAt > 0 ? pingAt : createdAt;
        this.lastMsg = lastMsg != null ? lastMsg : "";
        this.lastMsgTime = lastMsgTime;
        this.avatar = avatar != null ? avatar : "";
    }

    public static Contact fromJson(JSONObject json) {
        // A missing id falls back to the topic, and a missing ts or ping takes the current time,
        // so a bare entry looks newly created.
        return new Contact(json.optString("id", json.optString("topic")), json.optString("name", "Contatto"), json.optString("topic"), json.optString("key", ""), json.optString("type", "RECEIVER"), json.optString("status", "APPROVED"), json.optLong("ts", System.currentTimeMillis()), json.optLong("ping", System.currentTimeMillis()), json.optString("lastMsg", ""), json.optLong("lastMsgTs", 0L), json.optString("avatar", ""));
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", this.id);
        json.put("name", this.name);
        json.put("topic", this.topic);
        json.put("key", this.key);
        json.put("type", this.type);
        json.put("status", this.status);
        json.put("ts", this.createdAt);
        json.put("ping", this.pingAt);
        String lastMsg = this.lastMsg;
        // Guards lastMsg because the field is public and mutable and may have been set to null
        // after construction.
        json.put("lastMsg", lastMsg != null ? lastMsg : "");
        json.put("lastMsgTs", this.lastMsgTime);
        json.put("avatar", this.avatar);
        return json;
    }
}
