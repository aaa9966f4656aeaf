/*
 * Wraps the GoogleApiAvailability singleton. getAvailabilityCode asks for the device's status, and
 * a non-zero code from it can be passed to isRecoverableError to learn whether the user can
 * resolve the problem.
 */
package app.services;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Checks whether Google Play services can be used on this device.
 */
public class PlayServices {

    /**
     * 0 (ConnectionResult.SUCCESS) when Play services are available, otherwise the error code.
     */
    public static int getAvailabilityCode(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    /**
     * Whether the user can fix the error, e.g. by installing or updating Play services.
     */
    public static boolean isRecoverableError(int errorCode) {
        return GoogleApiAvailability.getInstance().isUserResolvableError(errorCode);
    }
}
