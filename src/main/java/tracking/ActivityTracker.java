/*
 * Keeps a weak reference to the last attached activity, so a finished activity can still be
 * collected; all access is synchronized.
 */
package tracking;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Remembers the activity that is attached to the application (resumed), for code that has no
 * activity at hand.
 */
public final class ActivityTracker {
    public static final ActivityTracker INSTANCE = new ActivityTracker();
    private WeakReference<Activity> current = new WeakReference<>(null);

    private ActivityTracker() {
    }

    public synchronized void onActivityAttached(Activity activity) {
        current = new WeakReference<>(activity);
    }

    public synchronized void onActivityDetached(Activity activity) {
        // Clears only when the detaching activity is the tracked one; e.g. B attached before A
        // detached stays current.
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }

    public synchronized Activity getCurrentActivity() {
        return current.get();
    }
}
