/*
 * Maps message text to a type code by prefix, where the code is the prefix's index in PREFIXES,
 * and strips the prefix for display. Index 0 holds null, so codes start at 1 and 0 means
 * unmanaged.
 */
package app.util;

/**
 * The kinds of message exchanged with contacts, told apart by the prefix of the plain text, e.g.
 * "ALARM_SOS:Mario did not take Aspirin." Codes: 0 not a managed message, 1 ACK_SOS,
 * 2 DISCONNECT_SOS, 3 NAME_UPDATE_SOS, 4 IM_OK_SOS, 5 ALARM_SOS, 6 PING_SOS, 7 PONG_SOS,
 * 8 NOT_PAIRED_SOS.
 */
public final class SosMessageType {
    private static final String[] PREFIXES = {null, "ACK_SOS", "DISCONNECT_SOS", "NAME_UPDATE_SOS", "IM_OK_SOS",
            "ALARM_SOS", "PING_SOS", "PONG_SOS", "NOT_PAIRED_SOS"};

    private SosMessageType() {
    }

    public static int parseType(String message) {
        if (message == null) return 0;
        for (int type = 1; type < PREFIXES.length; type++) {
            String prefix = PREFIXES[type];
            // A match needs the whole text to equal the prefix, or the prefix followed by a colon,
            // so "PING_SOSX" gives 0.
            if (message.equals(prefix) || message.startsWith(prefix + ":")) return type;
        }
        return 0;
    }

    public static String typeName(int type) {
        return type > 0 && type < PREFIXES.length ? PREFIXES[type] : "UNKNOWN";
    }

    /** The text shown to people: the message without its type prefix. */
    public static String displayText(String message) {
        if (message == null) return null;
        int type = parseType(message);
        // A message that is only its prefix, such as "PING_SOS", shows as empty text; an unmanaged
        // message shows unchanged.
        if (type == 0 || message.length() == PREFIXES[type].length()) return type == 0 ? message : "";
        // Skips the prefix and its colon, then trims: "ALARM_SOS: Take pill " gives "Take pill".
        return message.substring(PREFIXES[type].length() + 1).trim();
    }
}
