/*
 * Turns text into Base64 of its UTF-8 bytes with no line wrapping, and back again. A null value
 * passes through unchanged in both directions.
 */
package app.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The log text's encoding at rest: AppLog stores each message as Base64 of its UTF-8 bytes, so
 * line breaks and control characters survive the log table, and LogEntry decodes it to print.
 */
public final class CustomSource {

    private CustomSource() {
    }

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * A stored message may have been cut at a fixed length (AppLog.truncate), so only whole
     * four-character groups are decoded.
     */
    public static String decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        // For example, a 10-character value keeps its first 8 characters (10 - 10 % 4 = 8), so the
        // partial last group is dropped before decoding.
        String whole = encoded.substring(0, encoded.length() - encoded.length() % 4);
        return new String(Base64.decode(whole, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
