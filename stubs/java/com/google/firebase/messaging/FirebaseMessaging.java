// Stand-in for Firebase Cloud Messaging (push messaging), which can't be had here: there is no
// push service, so the device has no push token.
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * The device's push token; null without a push service.
     */
    public String getToken() {
        // Returns null at once in this stub, while Firebase's getToken returns a Task that later
        // completes with the token.
        return null;
    }
}
