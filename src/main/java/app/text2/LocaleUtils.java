/*
 * Resolves a locale, using the JVM default when none is given.
 */
package app.text2;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class LocaleUtils {
    private static final ConcurrentMap<String, List<Locale>> localeCache = new ConcurrentHashMap();
    private static final ConcurrentMap<String, List<Locale>> localeListCache = new ConcurrentHashMap();

    /**
     * A non-null argument comes back unchanged; null gives Locale.getDefault().
     */
    public static Locale getLocaleOrDefault(Locale locale) {
        return locale == null ? Locale.getDefault() : locale;
    }
}
