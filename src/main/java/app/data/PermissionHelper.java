/*
 * Requests runtime permissions for an activity and reports the outcome through a
 * PermissionCallback. The single-permission forms wrap the permission in an array and end in
 * requestPermissions. When any listed permission is already granted, the callback hears
 * onPermissionGranted at once. Otherwise the system dialog is shown, and only an MstrBaseActivity,
 * when asked, stores the callback for the later result. The settings helpers open this app's
 * details screen, with a result when a request code is given.
 */
package app.data;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralrerix.android.ui.activity.MstrBaseActivity;

public class PermissionHelper {

    public interface PermissionCallback {
        void onPermissionDenied();

        void onPermissionGranted();
    }

    /**
     * 0 is PERMISSION_GRANTED. The loop returns true on the first granted entry, so any one
     * permission in the array is enough.
     */
    private static boolean hasAnyPermission(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == 0) {
                return true;
            }
        }
        return false;
    }

    public static void requestPermission(Activity activity, String permission, int requestCode, PermissionCallback callback) {
        requestPermissionWithListener(activity, permission, requestCode, callback, false);
    }

    public static void requestPermissionWithListener(Activity activity, String permission, int requestCode, PermissionCallback callback, boolean requestListener) {
        String[] permissions = {permission};
        requestPermissions(activity, permissions, requestCode, callback, requestListener);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode, PermissionCallback callback, boolean requestListener) {
        // Without a callback, nothing is checked or requested.
        if (callback == null) {
            return;
        }
        // A null activity or an empty array is reported as granted.
        if (activity == null || permissions == null || permissions.length == 0) {
            callback.onPermissionGranted();
            return;
        }
        // onPermissionDenied is called here but the method does not return, so the checks below
        // still run and may also call onPermissionGranted.
        if (!(activity instanceof ActivityCompat.OnRequestPermissionsResultCallback)) {
            callback.onPermissionDenied();
        }
        if (!hasAnyPermission(activity, permissions)) {
            // When requestListener is false or the activity is another type, the callback is not
            // stored and hears nothing about the dialog's result.
            if (requestListener && (activity instanceof MstrBaseActivity)) {
                ((MstrBaseActivity) activity).setPermissionGrantListener(callback);
            }
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        } else {
            callback.onPermissionGranted();
        }
    }

    public static void openAppSettings(Activity activity) {
        openAppSettingsForResult(activity, -1);
    }

    public static void openAppSettingsForResult(Activity activity, int requestCode) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        // -1 stands for no result wanted, which is what openAppSettings passes.
        if (requestCode != -1) {
            IntentUtils.tryStartActivityForResult(activity, intent, requestCode);
        } else {
            IntentUtils.tryStartActivity(activity, intent);
        }
    }
}
