/*
 * Returns the Resources it is given, unchanged; the private constructor keeps the class from being
 * instantiated.
 */
package app.data;

import android.content.res.Resources;

/**
 * The single point through which the application and its startup screen hand out their
 * Resources. The app ships no resource overrides, so the platform's Resources are returned as
 * they are.
 */
public final class ResourcesWrapper {
    private ResourcesWrapper() {
    }

    public static Resources wrap(Resources resources) {
        return resources;
    }
}
