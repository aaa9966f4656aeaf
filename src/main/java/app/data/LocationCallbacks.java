/*
 * Handles any broadcast it receives by asking the application to notify its network connectivity
 * listeners. The nested interface gets a connected flag.
 */
package app.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralrerix.android.MstrApplication;

public class LocationCallbacks extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MstrApplication.getInstance().notifyNetworkConnectivityListeners();
    }

    public interface LocationUpdateListener {
        void onNetworkConnectivityChanged(boolean connected);
    }
}
