/*
 * Thin wrapper that forwards permission, application-info, label and package-info lookups to the
 * PackageManager of the context it was built with.
 */
package app.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageHelper {

  protected final Context context;

  public PackageHelper(Context context) {
    this.context = context;
  }

  public int checkPermission(String permName, String pkgName) {
    return context.getPackageManager().checkPermission(permName, pkgName);
  }

  public ApplicationInfo getApplicationInfo(String packageName, int flags)
      throws PackageManager.NameNotFoundException {
    return context.getPackageManager().getApplicationInfo(packageName, flags);
  }

  /**
   * Looks up the ApplicationInfo with flags 0 and passes it to getApplicationLabel. A package that
   * is not installed raises NameNotFoundException from the lookup.
   */
  public CharSequence getApplicationLabel(String packageName)
      throws PackageManager.NameNotFoundException {
    return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName,0));
  }

  public PackageInfo getPackageInfo(String packageName, int flags)
      throws PackageManager.NameNotFoundException {
    return context.getPackageManager().getPackageInfo(packageName, flags);
  }

}
