package com.ralrerix.android;

import static com.ralrerix.android.DocumentFromServerTest.openFrom;
import static com.ralrerix.android.DocumentFromServerTest.openTheLibrary;
import static com.ralrerix.android.DocumentFromServerTest.waitUntil;
import static com.ralrerix.android.ui.activity.DocumentViewerActivityTest.findText;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.ralrerix.android.ui.activity.FolderBrowseActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A document opened from the library once is kept by the engine: opened again while the server
 * is down, it is shown from the device's cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class CachedDocumentTest {

    @ClassRule
    public static final ExternalResource SERVER = ReportServerTest.SERVER;

    @Test
    public void aDocumentOpenedBeforeOpensWhileTheServerIsDown() throws Exception {
        FolderBrowseActivity library = openTheLibrary();
        Activity first = openFrom(library, "Sales Layouts", "DC00000000000000000000000000000C");
        waitUntil(() -> findText(first.getWindow().getDecorView(), "Total revenue 1,437,650"));
        first.onBackPressed();
        ReportServerTest.stopServer();

        Activity again = openFrom(library, "Sales Layouts", "DC00000000000000000000000000000C");
        assertTrue(waitUntil(() -> findText(again.getWindow().getDecorView(), "Total revenue 1,437,650")).isShown());
        View overlay = again.findViewById(R.id.overlay);
        waitUntil(() -> overlay.getVisibility() == View.GONE ? overlay : null);
    }
}
