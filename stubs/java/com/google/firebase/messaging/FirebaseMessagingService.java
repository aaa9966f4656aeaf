// Stand-in for Firebase Cloud Messaging's service base (push messaging): the app's listener
// extends it; with no push service nothing delivers messages to it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null in this stub, while Firebase's base service supplies its own binder here.
        return null;
    }
}
