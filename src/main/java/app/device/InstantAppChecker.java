/*
 * Reports whether the app runs as an instant app, caching the answer together with the application
 * context it was computed for. On Android O and later it asks the PackageManager. On earlier
 * versions it checks whether the instant-apps runtime class can be loaded. A different application
 * context discards the cache.
 */
package app.device;

import android.os.Build;

import android.content.Context;

public class InstantAppChecker {

    private static Context cachedContext;
    private static Boolean cachedValue;

  public static synchronized boolean isInstantApp(Context context) {
    Context application = context.getApplicationContext();
    if ((cachedContext != null) && (cachedValue != null) && (cachedContext == application)) {
      return cachedValue;
    }
    cachedValue = null;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      cachedValue = application.getPackageManager().isInstantApp();
    } else {
      try {
        context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
        cachedValue  = true;
      } catch (ClassNotFoundException e) {
        cachedValue  = false;
      }
    }
    cachedContext = application;
    return cachedValue;
  }
}
