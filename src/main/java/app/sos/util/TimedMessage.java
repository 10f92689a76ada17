/*
 * Pairs a received message's text with its event time.
 */
package app.sos.util;

public final class TimedMessage {
    public final long time;
    public final String text;

    public TimedMessage(String text, long time) {
        this.time = time;
        this.text = text;
    }
}
