package app.data;

import android.content.Context;

import androidx.annotation.NonNull;

import app.logging.AppLog;

/**
 * Utility class for getting google play service status
 */
public class PlayServicesUtils {

    /**
     * Checks whether Google Play services are available on the device.
     *
     * @param context activity/fragment context
     * @return true if playService is available, otherwise false
     */
    public static boolean isPlayServicesAvailable(@NonNull Context context) {
        // Only a code of 0 counts as available; every other code logs an error and returns false.
        com.google.android.gms.common.GoogleApiAvailability gmsAvailabilityChecker = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        int gmsAvailabilityCode = gmsAvailabilityChecker.isGooglePlayServicesAvailable(context);
        if(gmsAvailabilityCode == 0){
          return true;
        }
        AppLog.errorTagged("GooglePlayServicesUtils", "Google play service is not available.");
        return false;
    }
}
