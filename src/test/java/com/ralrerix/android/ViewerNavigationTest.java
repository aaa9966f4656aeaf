/*
 * Opens documents from the library against the ReportServer rule and drives the viewer's
 * navigation. The navigator menu item opens an expandable list of page-by elements, the action bar
 * spinner switches layouts, and the multimedia widget's file cells are fetched and then opened.
 * Each step waits with waitUntil until the view or menu state is ready, since rendering and
 * fetching finish later. openFile scrolls a file's cell into view, taps it once to fetch and once
 * to open, then reads the intent the viewer started for a result. The class runs with
 * PanelStackTest.ProcessMemory as a shadow.
 */
package com.ralrerix.android;

import static com.ralrerix.android.DocumentFromServerTest.openFromTheLibrary;
import static com.ralrerix.android.DocumentFromServerTest.waitUntil;
import static com.ralrerix.android.ui.activity.DocumentViewerActivityTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralrerix.android.ui.activity.MultimediaLocalFileOpenActivity;
import com.ralrerix.android.ui.view.ActionBarSpinner;
import com.ralrerix.android.ui.view.PanelStackTest;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * A document of the stand-in server opened from the library: its page-by is offered as the
 * navigator, which shows the element picked; a document of two layouts lists them in the action
 * bar, and the one picked is shown; the files of its multimedia widget are fetched from the
 * server and open by their type.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class, shadows = PanelStackTest.ProcessMemory.class)
public class ViewerNavigationTest {

    @ClassRule
    public static final ExternalResource SERVER = ReportServer.SERVER;

    @Test
    public void theNavigatorShowsTheDataOfThePageByElementPicked() throws Exception {
        Activity viewer = openFromTheLibrary("Region Pages", "DB00000000000000000000000000000B");
        View screen = viewer.getWindow().getDecorView();
        // The first element's data must be on screen before the menu is looked at, so the
        // navigator is checked on a rendered page.
        waitUntil(() -> findText(screen, "Region: Northeast"));
        MenuItem navigator = waitUntil(() -> {
            MenuItem item = shadowOf(viewer).getOptionsMenu().findItem(R.id.menuNavigator);
            return item.isVisible() && item.isEnabled() ? item : null;
        });
        shadowOf(viewer).clickMenuItem(navigator.getItemId());

        ExpandableListView elements = waitUntil(() -> viewer.findViewById(R.id.groupbyExpandableList));
        TextView south = waitUntil(() -> findText(elements, "South"));
        // The element is picked as a list click at its position; the close button then dismisses
        // the list so the page beneath can be checked.
        elements.performItemClick(south, elements.getPositionForView(south), 0);
        viewer.findViewById(R.id.listCloseButton).performClick();

        // Together the three checks show the page was replaced and not added to: the new region
        // and its revenue are shown, and the old region is gone from the view tree.
        assertTrue(waitUntil(() -> findText(screen, "Region: South")).isShown());
        assertTrue(findText(screen, "Revenue: 586,150").isShown());
        assertNull(findText(screen, "Region: Northeast"));
    }

    @Test
    public void theLayoutPickedInTheActionBarIsShown() throws Exception {
        Activity viewer = openFromTheLibrary("Sales Layouts", "DC00000000000000000000000000000C");
        View screen = viewer.getWindow().getDecorView();
        waitUntil(() -> findText(screen, "Total revenue 1,437,650"));
        ActionBarSpinner layouts = viewer.findViewById(R.id.actionBarSpinner);
        View overlay = viewer.findViewById(R.id.overlay);
        // The spinner is used only once the loading overlay is gone and the spinner is enabled, so
        // the selection reaches a rendered document.
        waitUntil(() -> overlay.getVisibility() == View.GONE && layouts.isEnabled() ? layouts : null);
        // Adapter positions follow the document's layouts: 0 is Summary and 1 is Detail, which the
        // setSelection(1) below relies on.
        assertEquals("Summary", layouts.getAdapter().getItem(0));
        assertEquals("Detail", layouts.getAdapter().getItem(1));

        layouts.setSelection(1);
        assertTrue(waitUntil(() -> findText(screen, "Revenue by store")).isShown());
        // The Summary layout's total is no longer in the tree, which shows the layout was swapped
        // and not stacked.
        assertNull(findText(screen, "Total revenue 1,437,650"));
    }

    @Test
    public void theMultimediaWidgetsFilesOpenByTheirType() throws Exception {
        Activity viewer = openFromTheLibrary("Sales Layouts", "DC00000000000000000000000000000C");
        ActionBarSpinner layouts = viewer.findViewById(R.id.actionBarSpinner);
        View overlay = viewer.findViewById(R.id.overlay);
        waitUntil(() -> overlay.getVisibility() == View.GONE && layouts.isEnabled() ? layouts : null);
        // The files are looked for on the Detail layout, which is picked the same way as in the
        // previous test.
        layouts.setSelection(1);

        Intent page = openFile(viewer, "store-tour.html");
        assertEquals(MultimediaLocalFileOpenActivity.class.getName(), page.getComponent().getClassName());
        // The HTML file goes to MultimediaLocalFileOpenActivity with opentype 1; the default of 0
        // passed to getIntExtra makes a missing extra fail the check.
        assertEquals(1, page.getIntExtra("opentype", 0));
        Intent document = openFile(viewer, "price-list.pdf");
        // The PDF is opened instead as an ACTION_VIEW on the fetched file, typed application/pdf,
        // with its path under a media directory.
        assertEquals(Intent.ACTION_VIEW, document.getAction());
        assertTrue(document.getData().getPath().endsWith("/media/price-list.pdf"));
        assertEquals("application/pdf", document.getType());
    }

    /** A file's cell, once on the screen, tapped: it is fetched (its progress bar shows until then);
     *  tapped again, it opens. */
    private static Intent openFile(Activity viewer, String name) throws Exception {
        // Waits until the file name's TextView is both in the tree and visible on screen; its
        // parent is the cell that takes the taps.
        ViewGroup cell = (ViewGroup) waitUntil(() -> {
            TextView shown = findText(viewer.getWindow().getDecorView(), name);
            if (shown != null) {
                // the row scrolls sideways to the cell, as a swipe brings it into view
                shown.requestRectangleOnScreen(new Rect(0, 0, shown.getWidth(), shown.getHeight()), true);
            }
            // getGlobalVisibleRect returns false while the text is still scrolled out of view, so
            // the wait repeats the scroll request until the text is visible.
            return shown != null && shown.getGlobalVisibleRect(new Rect()) ? shown : null;
        }).getParent();
        cell.performClick();
        // The cell's third child is taken as its progress bar; once it is GONE the fetch has ended
        // and the second tap opens the file.
        View progress = cell.getChildAt(2);
        waitUntil(() -> progress.getVisibility() == View.GONE ? progress : null);
        cell.performClick();
        // Only an activity started for result with request code 11 counts;
        // getNextStartedActivityForResult takes each started entry off the queue, so other entries
        // are passed over on the way.
        return waitUntil(() -> {
            IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
            return started != null && started.requestCode == 11 ? started.intent : null;
        });
    }
}
