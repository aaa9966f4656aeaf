/*
 * Opens grid documents from the test server and checks that the grid changes after user actions.
 * openRegionalSales returns only after a known cell has rendered. The year test runs a background
 * sync to completion first, and then checks that a selector choice still reaches the open
 * document. Taps are sent as a down and an up dispatched straight to a cell.
 */
package com.ralrerix.android.ui.view.grid;

import static com.ralrerix.android.DocumentFromServerTest.findCell;
import static com.ralrerix.android.DocumentFromServerTest.waitUntil;
import static com.ralrerix.android.ui.activity.DocumentViewerActivityTest.findText;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import com.ralrerix.android.DocumentFromServerTest;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ReportServer;
import com.ralrerix.android.infrastructure.ReconcilerService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The grid of "Regional Sales", opened from the stand-in server's library: the server computes it
 * from the document's data as the user's choices have it. Choosing a year in the selector shows
 * that year's figures, also after a background sync has preloaded the user's subscriptions;
 * tapping the sortable region header sorts the regions; tapping a region in "Sales Drill" drills
 * to its cities.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class GridFromServerTest {

    @ClassRule
    public static final ExternalResource SERVER = ReportServer.SERVER;

    /**
     * Returns only once the cell with the Northeast total is present, so later lookups find a
     * rendered grid.
     */
    private static View openRegionalSales() throws Exception {
        View decor = DocumentFromServerTest.openFromTheLibrary("Regional Sales", "D5000000000000000000000000000005")
                .getWindow().getDecorView();
        // revenue of the Northeast in both years
        waitUntil(() -> findCell(decor, "2,360,300"));
        return decor;
    }

    @Test
    public void choosingAYearInTheSelectorShowsThatYearsFigures() throws Exception {
        View decor = openRegionalSales();
        // the background sync runs again while the document is open: its preloads are not the document
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        ReconcilerService.ReconcileListener listener = statuses::add;
        ReconcilerService.addListener(listener);
        try {
            ReconcilerService.startService(decor.getContext(), new ReconcilerService.ReconcileRequest());
            // Done means a DONE status appears after the first RUNNING status. A DONE from an
            // earlier run that came before RUNNING does not count.
            waitUntil(() -> statuses.contains(ReconcilerService.STATUS_RUNNING)
                    && statuses.lastIndexOf(ReconcilerService.STATUS_DONE) > statuses.indexOf(ReconcilerService.STATUS_RUNNING) ? statuses : null);
        } finally {
            // The listener is registered statically, so it is removed even when the wait throws,
            // keeping it out of later tests.
            ReconcilerService.removeListener(listener);
        }
        TextView year = findText(decor, "2024");
        // Assumes the year's text view is a direct child of the selector's ListView, and clicks it
        // by its position there.
        ListView selector = (ListView) year.getParent();
        selector.performItemClick(year, selector.getPositionForView(year), 0);
        // the Northeast's revenue in 2024: 455,000 in Boston and 701,000 in New York
        waitUntil(() -> findCell(decor, "1,156,000"));
        // The two-year total must be gone, not just joined by the new figure.
        assertNull(findCell(decor, "2,360,300"));
    }

    /** A tap on the cell, as the finger gives it. */
    public static void tap(View cell) {
        // The up comes 50ms after the down at the same point (60, 20) in the cell's own
        // coordinates.
        long t = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 20, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 60, 20, 0));
    }

    @Test
    public void tappingTheRegionHeaderSortsTheRegions() throws Exception {
        View decor = openRegionalSales();
        // One tap sets the order. The wait ends only when the rows read from the top as West,
        // South, Northeast.
        tap(findCell(decor, "Northeast"));
        // the first sort is descending: West, South, Northeast
        waitUntil(() -> findCell(decor, "West").getTop() < findCell(decor, "South").getTop()
                && findCell(decor, "South").getTop() < findCell(decor, "Northeast").getTop() ? decor : null);
    }

    @Test
    public void tappingARegionDrillsToItsCities() throws Exception {
        View decor = DocumentFromServerTest.openFromTheLibrary("Sales Drill", "D6000000000000000000000000000006")
                .getWindow().getDecorView();
        // Waits for the cell before tapping it, because the drill document may not have rendered
        // yet.
        tap(waitUntil(() -> findCell(decor, "Northeast")));
        // the drilled document replaces the regions with the Northeast's cities
        waitUntil(() -> findCell(decor, "Boston") != null && findCell(decor, "New York") != null ? decor : null);
        // The region cell must be gone, showing that the cities replaced it rather than being
        // added beside it.
        assertNull(findCell(decor, "Northeast"));
    }
}
