/*
 * Turns each pushed data message that carries an alertLink into a notification. Tapping it opens
 * ShareViaNotificationActivity with the link, the events, the user and a subscription flag, and
 * dismissing it sends the events to AlertNotificationCancelledReceiver. New push tokens are stored
 * where RegistrationIntentService reads them, and isSameUser compares an alert's user id with a
 * session's display name.
 */
package com.ralrerix.android.infrastructure.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.config2.Project;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralrerix.android.ui.activity.ShareViaNotificationActivity;

import java.util.Map;

/**
 * Receives pushed alerts (a link to open, the alert's events, the user it is for and, for a
 * subscription's delivery, its sub_id) and shows them as notifications that open the app through
 * ShareViaNotificationActivity.
 */
public class MstrFcmListenerService extends FirebaseMessagingService {
    private static final String CHANNEL = "alerts";

    /**
     * A pushed document opens only for the user it was sent to; an alert without a user opens for
     * anyone.
     */
    public static boolean isSameUser(String userId, Project session) {
        // A null or empty user id matches any session, even a null one.
        if (TextUtils.isEmpty(userId)) {
            return true;
        }
        // Otherwise the session must exist and its display name must equal the id exactly.
        return session != null && userId.equals(session.getDisplayName());
    }

    @Override
    public void onNewToken(String token) {
        // The <package>_preferences file is the one PreferenceManager.getDefaultSharedPreferences
        // opens, so RegistrationIntentService finds the token there.
        getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString(com.ralrerix.android.network.TokenUtils.PREF_PUSH_TOKEN, token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String link = data.get("alertLink");
        // Messages without a link are dropped and no notification is shown.
        if (link == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels exist only from API 26 on; creating a channel that already exists on every
            // message changes nothing.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Alerts", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(this, ShareViaNotificationActivity.class);
        open.putExtra("alertLink", link);
        open.putExtra("alertEvents", data.get("alertEvents"));
        open.putExtra("userID", data.get("userID"));
        // a subscription's delivery (it names its sub_id): the subscriptions are synced before it opens
        open.putExtra("isPushNotificationSubscription", data.get("sub_id") != null);
        // The link's hash is used as the request code here, for the delete intent and as the
        // notification id. A second push with the same link therefore replaces the earlier
        // notification and the extras of its intents.
        PendingIntent content = PendingIntent.getActivity(this, link.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent cancelled = new Intent(this, AlertNotificationCancelledReceiver.class);
        cancelled.putExtra("alertEvents", data.get("alertEvents"));
        PendingIntent delete = PendingIntent.getBroadcast(this, link.hashCode(), cancelled,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Auto-cancel removes the notification when it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("message"))
                .setAutoCancel(true)
                .setContentIntent(content)
                .setDeleteIntent(delete);
        manager.notify(link.hashCode(), builder.build());
    }
}
