package app.text;

/** Text padding for times, e.g. padLeft(5, "0") gives "05" for a value under 10. */
public final class Base64Util {
    private Base64Util() {
    }

    public static String padLeft(int value, String pad) {
        return pad + value;
    }
}
