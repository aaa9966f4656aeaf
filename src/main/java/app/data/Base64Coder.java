/*
 * Wraps android.util.Base64 with two flag presets: STANDARD, and a URL-safe preset whose output
 * has no line breaks. Strings go in as UTF-8 bytes. encodeToBytes turns Base64 text into the raw
 * bytes it stands for, while encodeUrlSafe and encodeToString produce Base64 text from bytes.
 */
package app.data;

import java.io.UnsupportedEncodingException;

public class Base64Coder {

    public static enum Base64Mode {

        STANDARD(android.util.Base64.DEFAULT),

        /**
         * URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP keeps the whole output on
         * one line, so the text can go into a URL.
         */
        URLSAFE(android.util.Base64.URL_SAFE | android.util.Base64.NO_CLOSE | android.util.Base64.NO_WRAP);

        private int flags;

        private Base64Mode(int flags) {
            this.flags = flags;
        }

        public int getFlags() {
            return flags;
        }
    }

    public static byte[] encodeToBytes(String str, Base64Mode mode) {
        byte[] data = toUtf8Bytes(str);

        // The flags are passed to android.util.Base64: 0 for STANDARD and 26 for URLSAFE.
        return android.util.Base64.decode(data, 0, data.length, mode.getFlags());
    }

    public static String encodeUrlSafe(byte[] bytes) {
        return encodeToString(bytes, Base64Mode.URLSAFE);
    }

    public static String encodeToString(byte[] bytes, Base64Mode mode) {
        return android.util.Base64.encodeToString(bytes, mode.getFlags());
    }

    /**
     * Falls back to the platform default charset if UTF-8 is reported as unsupported.
     */
    private static byte[] toUtf8Bytes(String str) {
        try {
            return str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return str.getBytes();
        }
    }

}
