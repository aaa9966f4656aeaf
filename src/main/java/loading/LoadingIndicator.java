/*
 * Toggles the host's progress wheel, visible when a page starts and gone when it finishes, through
 * one shared helper.
 */
package loading;

import android.view.View;

import com.ralrerix.android.R;

/**
 * Shows the progress wheel of a web page host while a page loads, and hides it when the page has
 * finished.
 */
public class LoadingIndicator {

    /**
     * The message the caller passes is not shown; only the wheel changes.
     */
    public static void notifyPageStarted(View host, String message) {
        setWheelVisible(host, true);
    }

    /**
     * The message the caller passes is not shown; only the wheel changes.
     */
    public static void notifyPageFinished(View host, String message) {
        setWheelVisible(host, false);
    }

    private static void setWheelVisible(View host, boolean visible) {
        // A null host, or a host without the wheel view, makes both calls do nothing.
        View wheel = host == null ? null : host.findViewById(R.id.progressWheelId);
        if (wheel != null) {
            // GONE rather than INVISIBLE, so the hidden wheel takes no layout space.
            wheel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
