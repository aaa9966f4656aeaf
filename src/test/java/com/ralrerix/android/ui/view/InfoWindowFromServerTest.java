/*
 * Opens map documents from the test server and checks the info window that opens when a region
 * cell is tapped. openStoreMap returns only after the "South" cell exists, so taps find their
 * target. In "Store Regions" the window is looked up as a fragment in the activity's info-window
 * container rather than by text alone. The last test checks the message the map view shows when a
 * required service is absent on the test device.
 */
package com.ralrerix.android.ui.view;

import static com.ralrerix.android.DocumentFromServerTest.findCell;
import static com.ralrerix.android.DocumentFromServerTest.waitUntil;
import static com.ralrerix.android.ui.activity.DocumentViewerActivityTest.findText;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.auth.InfoWindowFragment;

import com.ralrerix.android.DocumentFromServerTest;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.ReportServer;
import com.ralrerix.android.ui.view.grid.GridFromServerTest;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * "Store Map", opened from the stand-in server's library: the regions of its grid are a selector
 * whose target is an info window; tapping a region opens the window with what the server computed
 * for that region; "Store Regions" shows the same window as a phone's side panel. Its map, without
 * Play services on this device, says that it needs them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class InfoWindowFromServerTest {

    @ClassRule
    public static final ExternalResource SERVER = ReportServer.SERVER;

    /**
     * Waits for the "South" cell, so callers can tap region cells at once.
     */
    private static View openStoreMap() throws Exception {
        View decor = DocumentFromServerTest.openFromTheLibrary("Store Map", "D7000000000000000000000000000007")
                .getWindow().getDecorView();
        waitUntil(() -> findCell(decor, "South"));
        return decor;
    }

    @Test
    public void tappingARegionOpensItsInfoWindow() throws Exception {
        View decor = openStoreMap();
        // Asserting the text is absent before the tap proves that the tap, not the first render,
        // brings it in.
        assertNull(findText(decor, "South: Atlanta, Miami; Revenue 1,944,550"));
        GridFromServerTest.tap(findCell(decor, "South"));
        assertTrue(waitUntil(() -> findText(decor, "South: Atlanta, Miami; Revenue 1,944,550")).isShown());
        // A second tap on another region must replace the content with that region's text.
        GridFromServerTest.tap(findCell(decor, "Northeast"));
        assertTrue(waitUntil(() -> findText(decor, "Northeast: Boston, New York; Revenue 2,360,300")).isShown());
    }

    /** "Store Regions": the same window without "sfp", which a phone shows as a side panel. */
    @Test
    public void onAPhoneAWindowNotOverThePageOpensAsASidePanel() throws Exception {
        // Keeps the activity as well as its decor, because the fragment manager lives on the
        // activity.
        FragmentActivity viewer = DocumentFromServerTest.openFromTheLibrary("Store Regions", "D7100000000000000000000000000071");
        View decor = viewer.getWindow().getDecorView();
        GridFromServerTest.tap(waitUntil(() -> findCell(decor, "West")));
        // Waits until a fragment sits in infoWindowContainer. The text is then searched only
        // within that fragment's view.
        Fragment panel = waitUntil(() -> viewer.getSupportFragmentManager().findFragmentById(R.id.infoWindowContainer));
        assertTrue(panel instanceof InfoWindowFragment);
        assertTrue(waitUntil(() -> findText(panel.getView(), "West: Seattle, Denver; Revenue 1,408,500")).isShown());
    }

    @Test
    public void theMapWithoutPlayServicesSaysItNeedsThem() throws Exception {
        View decor = openStoreMap();
        // The message comes from the map view, not from the grid; only its visibility is checked.
        assertTrue(waitUntil(() -> findText(decor, "This map needs Google Play services.")).isShown());
    }
}
