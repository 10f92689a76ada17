/*
 * Builds time text by joining the padding string in front of the number's decimal digits.
 */
package app.text;

/** Text padding for times, e.g. padLeft(5, "0") gives "05" for a value under 10. */
public final class TextPadding {
    private TextPadding() {
    }

    public static String padLeft(int value, String pad) {
        return pad + value;
    }
}
