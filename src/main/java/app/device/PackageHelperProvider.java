/*
 * Hands out one shared PackageHelper, created lazily under a lock. It keeps the first caller's
 * application context, or the caller's own context when that is null. Contexts passed in later
 * calls are ignored.
 */
package app.device;

import android.content.Context;

public class PackageHelperProvider {

  private static PackageHelperProvider sharedInstance = new PackageHelperProvider();

  private PackageHelper helper = null;

  public static PackageHelper getPackageHelper(Context context) {
    return sharedInstance.ensureHelper(context);
  }

  public final synchronized PackageHelper ensureHelper(Context context) {
    if(helper == null) {
      // Ensure we use only the Applicationcontext()
      context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
      helper = new PackageHelper(context);
    }
    return helper;
  }

}
