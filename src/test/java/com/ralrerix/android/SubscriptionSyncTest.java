package com.ralrerix.android;

import static com.ralrerix.android.DocumentFromServerTest.nextStarted;
import static com.ralrerix.android.DocumentFromServerTest.openFrom;
import static com.ralrerix.android.DocumentFromServerTest.openTheLibrary;
import static com.ralrerix.android.DocumentFromServerTest.waitUntil;
import static com.ralrerix.android.ui.activity.DocumentViewerActivityTest.findText;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ralrerix.android.infrastructure.ReconcilerService;
import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.ui.activity.FolderBrowseActivity;
import com.ralrerix.android.ui.activity.MstrStartupActivity;
import com.ralrerix.android.ui.activity.NativeMainActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The background sync, from the app's start: once the library has logged in, the user's
 * subscriptions are synced, each subscribed document kept as a subscription, and the listeners
 * told; with the server down, each opens from the subscription list as it was preloaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class SubscriptionSyncTest {

    /**
     * The server is set up around the whole class by this rule; the test also stops it itself
     * before opening documents.
     */
    @ClassRule
    public static final ExternalResource SERVER = ReportServer.SERVER;

    @Test
    public void afterLoginEachSubscribedDocumentIsKeptAndOpensWhileTheServerIsDown() throws Exception {
        // A CopyOnWriteArrayList, because statuses may be added from the reconciler's side while
        // the waitUntil condition reads the list on the test thread.
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        ReconcilerService.ReconcileListener listener = statuses::add;
        ReconcilerService.addListener(listener);
        try {
            openTheLibrary();
            // The condition needs a DONE after the first RUNNING: with [DONE, RUNNING] lastIndexOf
            // is 0 and indexOf is 1, so the wait goes on; with [DONE, RUNNING, DONE] it is 2 > 1,
            // and the list is returned, which ends the wait because waitUntil takes null as not
            // yet.
            waitUntil(() -> statuses.contains(ReconcilerService.STATUS_RUNNING)
                    && statuses.lastIndexOf(ReconcilerService.STATUS_DONE) > statuses.indexOf(ReconcilerService.STATUS_RUNNING) ? statuses : null);
            // alice's subscriptions (stubs/server/data/folders.json)
            assertTrue(ServerRequests.isSubscriptionCached(ReportServer.PROJECT, "D1000000000000000000000000000001", 14081, false));
            // A view link opens the startup activity as the system would. Each next activity is
            // built from the intent the previous one started, so the app's own navigation path to
            // FolderBrowseActivity is followed.
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ralrerix://?evt=3997"));
            Activity start = Robolectric.buildActivity(MstrStartupActivity.class, link).setup().get();
            Activity main = Robolectric.buildActivity(NativeMainActivity.class, nextStarted(start, NativeMainActivity.class)).setup().get();
            Activity list = Robolectric.buildActivity(FolderBrowseActivity.class, nextStarted(main, FolderBrowseActivity.class)).setup().get();
            // The folder list must show its entries before the server stops, so both documents are
            // on screen for openFrom.
            waitUntil(() -> findText(list.getWindow().getDecorView(), "Panels every Monday"));
            // From here on, every document must come from what the sync kept locally; the server
            // no longer answers.
            ReportServer.stopServer();

            Activity daily = openFrom(list, "Sales Overview (daily)", "D1000000000000000000000000000001");
            waitUntil(() -> findText(daily.getWindow().getDecorView(), "Revenue by region"));
            // Back returns to the list, so the second document is opened from the same
            // FolderBrowseActivity.
            daily.onBackPressed();
            Activity monday = openFrom(list, "Panels every Monday", "D3000000000000000000000000000003");
            waitUntil(() -> findText(monday.getWindow().getDecorView(), "Revenue"));
        } finally {
            ReconcilerService.removeListener(listener);
        }
    }
}
