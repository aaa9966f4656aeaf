/*
 * Receives the delete intent of an alert notification and only logs the event ids it carries.
 * Nothing else is changed.
 */
package com.ralrerix.android.infrastructure.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.logging.AppLog;

/**
 * Told when an alert's notification is dismissed or its alert was opened (extra alertEvents, the
 * alert's event ids): the alerts are done with, and are logged as such.
 */
public class AlertNotificationCancelledReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String alertEvents = intent.getStringExtra("alertEvents");
        // A broadcast without the extra is ignored.
        if (alertEvents != null) {
            AppLog.debug("Alert events done with: " + alertEvents);
        }
    }
}
