/*
 * Turns autofill off for a view and its whole subtree on Android 8 (API 26) and later; earlier
 * versions have no autofill, so the call is skipped there.
 */
package app.routing;

import android.os.Build;
import android.view.View;

/**
 * Setup shared by the views that show report content: the grid's scroll views, web widgets and
 * media grids.
 */
public final class WebViewConfigurer {

    private WebViewConfigurer() {
    }

    /**
     * Keeps report content out of autofill, which would otherwise read it from these views and
     * their children.
     */
    public static void configure(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }
}
