/*
 * Sets Safe Browsing on WebView settings only where the platform has the call.
 */
package websettings;

import android.os.Build;
import android.webkit.WebSettings;

/**
 * WebView settings that only newer platforms have.
 */
public class WebSettingsOptions {

    /**
     * Turns Safe Browsing checks on or off where the platform supports them (API 26 and later).
     */
    public static void setEnabled(WebSettings settings, boolean enabled) {
        // Below API 26 the setting is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(enabled);
        }
    }
}
