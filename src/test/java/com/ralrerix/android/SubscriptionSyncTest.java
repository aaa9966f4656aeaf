package com.ralrerix.android;

import static com.ralrerix.android.DocumentFromServerTest.openTheLibrary;
import static com.ralrerix.android.DocumentFromServerTest.waitUntil;
import static org.junit.Assert.assertTrue;

import com.ralrerix.android.infrastructure.ReconcilerService;
import com.ralrerix.android.infrastructure.ServerRequests;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The background sync, from the app's start: once the library has logged in, the user's
 * subscriptions are synced, each subscribed document kept as a subscription, and the listeners
 * told.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class SubscriptionSyncTest {

    @ClassRule
    public static final ExternalResource SERVER = ReportServerTest.SERVER;

    @Test
    public void afterLoginEachSubscribedDocumentIsKeptAsASubscription() throws Exception {
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        ReconcilerService.ReconcileListener listener = statuses::add;
        ReconcilerService.addListener(listener);
        try {
            openTheLibrary();
            waitUntil(() -> statuses.contains(ReconcilerService.STATUS_RUNNING)
                    && statuses.lastIndexOf(ReconcilerService.STATUS_DONE) > statuses.indexOf(ReconcilerService.STATUS_RUNNING) ? statuses : null);
            // alice's subscription (stubs/server/data/folders.json)
            assertTrue(ServerRequests.isSubscriptionCached2(ReportServerTest.PROJECT, "D1000000000000000000000000000001", 14081, false));
        } finally {
            ReconcilerService.removeListener(listener);
        }
    }
}
