package app.util;

/**
 * Builds log lines.
 */
public final class LogFormatter {
    private LogFormatter() {
    }

    /** The message followed by the number, e.g. ("position:", 3) gives "position:3". */
    public static String format(int value, String message) {
        // The message comes first even though the value is the first argument. No separator is
        // added.
        return message + value;
    }
}
