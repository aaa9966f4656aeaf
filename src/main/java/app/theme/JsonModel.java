/*
 * Sets the ShellTheme style on the activity; the theme affects only views inflated after the call,
 * so it must come before setContentView.
 */
package app.theme;

import android.app.Activity;

import com.ralrerix.android.R;

/**
 * The app's look: applies the app theme to a screen that is shown before any other.
 */
public final class JsonModel {
    private JsonModel() {
    }

    public static void applyTheme(Activity activity) {
        activity.setTheme(R.style.ShellTheme);
    }
}
