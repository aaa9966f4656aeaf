package app.data;

import com.google.common.net.UrlEscapers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ConfigIdComparer {
    /**
     * Decodes and then re-escapes, so encoded and plain forms compare equal. "a%20b", "a b" and
     * "a+b" all become "a%20b". Blank input comes back unchanged. A malformed escape such as "%zz"
     * makes URLDecoder throw IllegalArgumentException.
     */
    public static String normalizeUrl(String value) {
        if (isBlank(value)) {
            return value;
        }
        try {
            value = UrlEscapers.urlFragmentEscaper().escape(URLDecoder.decode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // keep the value as given
        }
        return value;
    }

    /**
     * Whitespace-only strings count as blank.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    public static boolean equalsNullSafe(String value, String other) {
        return value == null ? other == null : value.equals(other);
    }

    /**
     * Whether a media file's database role leaves it to a direct download: no role is given.
     */
    public static boolean isSupported(String value) {
        return isBlank(value);
    }

    public static boolean isNotBlank(String value) {
        return value != null && value.trim().length() > 0;
    }
}
