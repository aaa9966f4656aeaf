/*
 * Checks for null, throwing NullPointerException with a message built by String.format only on
 * failure, and otherwise returns the object.
 */
package app.text2;

import java.util.Objects;

public class Validate {
    private static String formatMessage(String format, Object[] args) {
        return String.format(format, args);
    }

    public static <T> T requireNonNullWithMessage(T obj, String format, Object... argList) {
        Objects.requireNonNull(obj, () -> formatMessage(format, argList));
        return obj;
    }
}
