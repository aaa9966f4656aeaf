/*
 * Records a package-upgrade broadcast in the default shared preferences under app_upgrade. If the
 * application instance exists and is not pending resume, it is notified at once; otherwise the
 * stored flag waits for later checks through isAppUpgraded. When the appUpgradeHandlingEnabled
 * resource is false, nothing is recorded.
 */
package com.ralrerix.android.utils;

import com.ralrerix.android.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralrerix.android.MstrApplication;

/**
 * AppUpgradeReceiver listens to package upgrade event. 
 *
 */
public class AppUpgradeReceiver extends BroadcastReceiver {

	public interface AppUpgradeListener {
		public void onAppUpgraded();
	}

	public static boolean isAppUpgraded(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("app_upgrade", false);
	}

	public static void setAppUpgraded(Context context, boolean upgraded) {
	    Log.i("App Upgrade Receiver", new StringBuilder("setAppUpgraded:").append(upgraded ? "true" : "false").toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// apply updates the in-memory preferences at once and writes to disk asynchronously, so
		// isAppUpgraded in the same process sees the new value right away.
		prefs.edit().putBoolean("app_upgrade", upgraded).apply();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("App Upgrade Receiver", "app upgraded");
        if (!context.getResources().getBoolean(R.bool.appUpgradeHandlingEnabled)) {
            return;
        }
		setAppUpgraded(context, true);
		if (MstrApplication.getInstance() != null && !MstrApplication.getInstance().isPendingResume()) {
			MstrApplication.getInstance().notifyAppUpgraded();
		}
	}

}
