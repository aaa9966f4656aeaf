/*
 * Builds one synchronous registerDevice or unregisterDevice request carrying the stored push
 * token, the project, the server and the session, and reports whether it succeeded.
 */
package com.ralrerix.android.network;

import android.content.Context;
import android.content.SharedPreferences;

import app.logging.AppLog;

/**
 * Registers the device's push token with a server for one project, or removes it (at log out),
 * under the project's session. The push token is the one RegistrationIntentService kept.
 */
public final class TokenUtils {
    public static final String PREF_PUSH_TOKEN = "mstrPushToken";

    private TokenUtils() {
    }

    /**
     * Returns true when there is nothing to send or the server took it.
     */
    public static boolean sendTokenToServer(Context context, SharedPreferences prefs, String serverUrl, String projectId,
                                            String address, String sessionState, boolean unregister) {
        String pushToken = prefs.getString(PREF_PUSH_TOKEN, null);
        // No stored token or no server URL counts as success, and no request is made.
        if (pushToken == null || serverUrl == null) {
            return true;
        }
        ServerRequest request = new ServerRequest("", serverUrl, "", "", "");
        request.synchronous = true;
        // Both directions send the same parameters; only taskId tells the server whether to add or
        // remove the device.
        request.addParam("taskId", unregister ? "unregisterDevice" : "registerDevice");
        request.addParam("projectID", projectId);
        request.addParam("server", address);
        request.addParam("sessionState", sessionState);
        request.addParam("deviceToken", pushToken);
        SynchronousHttpRequest http = new SynchronousHttpRequest(request, context);
        http.executeForString();
        // Failure is only logged here, and the false result is returned to the caller.
        if (!http.isSuccess()) {
            AppLog.warn("Push token was not " + (unregister ? "removed from " : "sent to ") + serverUrl);
        }
        return http.isSuccess();
    }
}
