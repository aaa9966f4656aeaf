package app.report;

/**
 *  Helper class for checking a pair of flags.
 */

public final class PromptFlags {

    /**
     * True only when both the 4 and the 128 bits are set.
     */
    public static boolean hasBothFlags(int flags) {
        return (flags & (flagHigh | flagLow)) == (flagHigh | flagLow);
    }
    /**
     * These fields are public and not final, so a change made anywhere affects every later check.
     */
    public static int flagLow = 4;
    public static int flagHigh =128;
}
