/*
 * Plain mutable data holder for one history row; every field is public and is set directly by the
 * code that builds it.
 */
package app.sos.history;

/** One row of a contact's message history: sent ("SENT") or received, and whether it was delivered. */
public final class SosHistoryEntry {
    public long id;
    public String text;
    /** "SENT" or "RECEIVED". */
    public String status;
    public long timestamp;
    public boolean delivered;
}
