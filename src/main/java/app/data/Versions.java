/*
 * Reports the device's SDK level and whether it is API 11 (Honeycomb) or later.
 */
package app.data;

import android.os.Build;

public class Versions {
    public static boolean isHoneycombOrLater() {
        return getSdkVersion() >= 11;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
