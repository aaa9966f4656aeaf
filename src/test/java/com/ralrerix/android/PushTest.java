/*
 * Tests push messages from token to opened document on a device that reports Play services, set up
 * through the PlayServicesOnDevice shadow. instrumentedPackages lets Robolectric shadow classes in
 * that package. The test hands the FCM listener a token, logs in through openTheLibrary, and
 * proves the registration by unregistering the token for the same user. It then feeds a data
 * message to the listener and takes the posted notification. Its content intent is followed
 * through ShareViaNotificationActivity, MstrStartupActivity and NativeMainActivity, each built
 * from the intent the previous one started. The chain ends at a DocumentViewerActivity flagged as
 * a push subscription.
 */
package com.ralrerix.android;

import static com.ralrerix.android.DocumentFromServerTest.nextStarted;
import static com.ralrerix.android.DocumentFromServerTest.openTheLibrary;
import static com.ralrerix.android.DocumentFromServerTest.waitUntil;
import static com.ralrerix.android.ui.activity.DocumentViewerActivityTest.findText;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.RemoteMessage;
import com.ralrerix.android.infrastructure.gcm.MstrFcmListenerService;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.MstrStartupActivity;
import com.ralrerix.android.ui.activity.NativeMainActivity;
import com.ralrerix.android.ui.activity.ShareViaNotificationActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Push, from the app's start on a device with Play services (PlayServicesOnDevice): the login
 * registers the token the push service gave the device (the server's configuration has push on),
 * and a pushed subscription's notification opens the document once the subscriptions are synced.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class, shadows = PushTest.PlayServicesOnDevice.class,
        instrumentedPackages = "com.google.android.gms.common")
public class PushTest {

    @ClassRule
    public static final ExternalResource SERVER = ReportServer.SERVER;

    /**
     * The document id placed in the alert link's did parameter.
     */
    private static final String SUBSCRIBED = "D1000000000000000000000000000001";

    @Test
    public void theDeviceRegistersAtLoginAndAPushedSubscriptionOpensOnceSynced() throws Exception {
        // the push service gives the device its token
        Robolectric.buildService(MstrFcmListenerService.class).create().get().onNewToken("device-token-19");
        // The login that registers the token takes place while the library opens.
        openTheLibrary();
        // the login has registered the token for alice: the server has it to remove as hers
        String url = ReportServer.serviceUrl();
        // A second login for the same user gives a session for the direct unregister request.
        String alice = new JSONObject(ReportServer.post(url, ReportServer.login(url, "alice", "alice-pass"))
                .body().string()).getString("sessionState");
        JSONObject unregister = new JSONObject().put("taskId", "unregisterDevice").put("sessionState", alice)
                .put("deviceToken", "device-token-19");
        // Polled because the registration may still be in flight; a count of 1 means the server
        // held the token exactly once for this user. Once it succeeds, the check has also removed
        // that registration.
        waitUntil(() -> removed(url, unregister) == 1 ? Boolean.TRUE : null);

        Map<String, String> data = new HashMap<>();
        // A custom-scheme link whose did and pid parameters name the document and the project.
        data.put("alertLink", "ralrerix://?evt=4001&did=" + SUBSCRIBED + "&pid=" + ReportServer.PROJECT);
        data.put("title", "Sales Overview (daily)");
        data.put("sub_id", "5B000000000000000000000000000001");
        // The message carries only the data map, like a data-only push.
        Robolectric.buildService(MstrFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager notifications = (NotificationManager) MstrApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is taken as the push one.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);

        Activity relay = Robolectric.buildActivity(ShareViaNotificationActivity.class,
                shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        Activity start = Robolectric.buildActivity(MstrStartupActivity.class, nextStarted(relay, MstrStartupActivity.class)).setup().get();
        Activity main = Robolectric.buildActivity(NativeMainActivity.class, nextStarted(start, NativeMainActivity.class)).setup().get();
        Intent open = nextStarted(main, DocumentViewerActivity.class);
        // The chain must mark the open as coming from a push subscription.
        assertTrue(open.getBooleanExtra("isPushNotificationSubscription", false));
        View viewer = Robolectric.buildActivity(DocumentViewerActivity.class, open).setup().get().getWindow().getDecorView();
        waitUntil(() -> findText(viewer, "Revenue by region"));
    }

    private static int removed(String url, JSONObject task) {
        try {
            return new JSONObject(ReportServer.post(url, task).body().string()).getInt("removed");
        } catch (Exception e) {
            // Errors are rethrown as an AssertionError with their cause, so a bad reply fails the
            // test.
            throw new AssertionError(e);
        }
    }

    /**
     * A device with Play services: the library's own check runs (a manifest without the version
     * entry fails it), then the device answers as one with Play services and the Play Store does,
     * which Robolectric's lacks.
     */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesOnDevice {
        @RealObject
        private GoogleApiAvailability real;

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // The real check runs through the @Direct reflector; its result is discarded, but
            // anything it throws still fails the call.
            reflector(Availability.class, real).isGooglePlayServicesAvailable(context);
            // Success is reported whatever the real check returned.
            return ConnectionResult.SUCCESS;
        }

        @ForType(GoogleApiAvailability.class)
        interface Availability {
            @Direct
            int isGooglePlayServicesAvailable(Context context);
        }
    }
}
