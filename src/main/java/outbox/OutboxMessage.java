/*
 * Immutable value object: every field is final and set once by the constructor, so a queued row
 * cannot change after it is read.
 */
package outbox;

/** One queued row of sos_outbox: the plain message for a topic, its key and TTL (may be null). */
public final class OutboxMessage {
    public final long id;
    public final String topic;
    public final String message;
    public final String encryptionKey;
    public final String ttl;

    public OutboxMessage(long id, String topic, String message, String encryptionKey, String ttl) {
        this.id = id;
        this.topic = topic;
        this.message = message;
        this.encryptionKey = encryptionKey;
        this.ttl = ttl;
    }
}
