/*
 * Opens a document through the library, goes back, stops the server and opens it again, expecting
 * the figure from the cached copy. It then takes the viewer through a stop and restart by hand
 * while the server comes back on a copy of the data in which that figure has changed, and expects
 * the new figure. The library activity is kept from the first open, so the second open starts from
 * the same screen.
 */
package com.ralrerix.android;

import static com.ralrerix.android.DocumentFromServerTest.openFrom;
import static com.ralrerix.android.DocumentFromServerTest.openTheLibrary;
import static com.ralrerix.android.DocumentFromServerTest.waitUntil;
import static com.ralrerix.android.ui.activity.DocumentViewerActivityTest.findText;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ralrerix.android.ui.activity.FolderBrowseActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A document opened from the library once is kept by the engine: opened again while the server
 * is down, it is shown from the device's cache, and when the server is back its update check
 * brings the data changed meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class CachedDocumentTest {

    @ClassRule
    public static final ExternalResource SERVER = ReportServer.SERVER;

    @Test
    public void aDocumentOpenedBeforeOpensWhileTheServerIsDownThenTakesItsChangedData() throws Exception {
        FolderBrowseActivity library = openTheLibrary();
        Activity first = openFrom(library, "Sales Layouts", "DC00000000000000000000000000000C");
        // The first open must finish showing the figure before back is pressed, so the document
        // has been fully received before the server goes away.
        waitUntil(() -> findText(first.getWindow().getDecorView(), "Total revenue 1,437,650"));
        first.onBackPressed();
        // From here the server is down, so the second open can succeed only from what the first
        // one kept.
        ReportServer.stopServer();

        Activity again = openFrom(library, "Sales Layouts", "DC00000000000000000000000000000C");
        assertTrue(waitUntil(() -> findText(again.getWindow().getDecorView(), "Total revenue 1,437,650")).isShown());
        View overlay = again.findViewById(R.id.overlay);
        // The overlay being gone shows the cached open has settled before the lifecycle calls
        // below start.
        waitUntil(() -> overlay.getVisibility() == View.GONE ? overlay : null);

        // the server is back with the document's figure changed: the viewer brought to the front
        // checks its cached copy for an update and takes the new one
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and stopping, then restarting, starting and resuming reproduce the viewer
        // leaving and returning to the front; the server is started on the changed data between
        // the two halves, so the check on return finds the new copy.
        instrumentation.callActivityOnPause(again);
        instrumentation.callActivityOnStop(again);
        ReportServer.startServer(changedData());
        instrumentation.callActivityOnRestart(again);
        instrumentation.callActivityOnStart(again);
        instrumentation.callActivityOnResume(again);
        assertTrue(waitUntil(() -> findText(again.getWindow().getDecorView(), "Total revenue 1,512,650")).isShown());
    }

    /** A copy of the server's data files in which the figure of "Sales Layouts" has changed. */
    private static String changedData() throws Exception {
        Path data = Files.createTempDirectory("data");
        // Copying "." copies the folder's contents, hidden files included, into the new directory
        // with modes and times kept; waitFor makes sure the copy is complete before the document
        // file is read.
        new ProcessBuilder("cp", "-rp", "stubs/server/data/.", data.toString()).start().waitFor();
        Path document = data.resolve("documents/DC00000000000000000000000000000C.json");
        String text = new String(Files.readAllBytes(document), StandardCharsets.UTF_8);
        // Every occurrence of the old figure in this one document is replaced, so the rest of the
        // server's data stays as it was.
        Files.write(document, text.replace("1,437,650", "1,512,650").getBytes(StandardCharsets.UTF_8));
        return data.toString();
    }
}
