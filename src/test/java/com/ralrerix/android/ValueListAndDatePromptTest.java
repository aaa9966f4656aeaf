/*
 * Opens the "Store Stock Count" document from the library against the ReportServer rule and works
 * its prompt screen as a user would. row finds a prompt's row, chooseStores opens that row's list
 * and taps elements, and submit presses the submit button once it is enabled; the results are then
 * checked for the answers. Every step waits through waitUntil, which treats null as not ready,
 * because prompts, element lists and results appear only after later work. The date test reaches
 * the platform calendar through its accessibility provider, and the search test checks that
 * filtering happens inside one and the same dialog.
 */
package com.ralrerix.android;

import static com.ralrerix.android.DocumentFromServerTest.openFromTheLibrary;
import static com.ralrerix.android.DocumentFromServerTest.waitUntil;
import static com.ralrerix.android.ui.activity.DocumentViewerActivityTest.findText;
import static com.ralrerix.android.ui.view.PinchZoomTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralrerix.android.ui.view.SectionedListLayout;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * "Store Stock Count" from the library: its value-list prompt lists the stores the server answers
 * browseElements with, its date prompt opens a calendar; the answers chosen go to the server and
 * its results show them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class ValueListAndDatePromptTest {

    @ClassRule
    public static final ExternalResource SERVER = ReportServer.SERVER;

    /**
     * Object id of the document the library lists as "Store Stock Count"; each test passes both
     * the title and this id to openFromTheLibrary.
     */
    private static final String DOCUMENT = "D8000000000000000000000000000008";

    @Test
    public void twoStoresChosenFromTheServersListReachItsResults() throws Exception {
        FragmentActivity viewer = openFromTheLibrary("Store Stock Count", DOCUMENT);
        View stores = row(viewer, "Stores");
        // The first child of the row's parent layout is a header reading Required, so the Stores
        // prompt is listed in the required section.
        assertEquals("Required", ((TextView) ((ViewGroup) stores.getParent()).getChildAt(0)).getText().toString());

        chooseStores(viewer, stores, "Store 2 Market Street", "Store 5 Old Town");
        // The row's summary joins the chosen names with a comma and a space, in the order they
        // were tapped.
        waitUntil(() -> findText(stores, "Store 2 Market Street, Store 5 Old Town"));
        submit(viewer);
        // This text appears only once the submitted answers went to the server and its answer was
        // rendered.
        waitUntil(() -> findText(viewer.getWindow().getDecorView(), "Stores: Store 2 Market Street, Store 5 Old Town"));
    }

    @Test
    public void theDatePickedInTheCalendarReachesTheResults() throws Exception {
        FragmentActivity viewer = openFromTheLibrary("Store Stock Count", DOCUMENT);
        // The Stores prompt gets an answer first, so only the date remains to be set in this test.
        chooseStores(viewer, row(viewer, "Stores"), "Store 3 Riverside");
        View date = row(viewer, "Count date");
        ViewGroup list = (ViewGroup) date.getParent();
        // The child just before the date row is its section header, which reads Optional.
        assertEquals("Optional", ((TextView) list.getChildAt(list.indexOfChild(date) - 1)).getText().toString());

        date.performClick();
        // the day 14 of the month the calendar shows, tapped as its accessibility action
        View month = waitUntil(() -> shownMonth(viewer.getWindow().getDecorView()));
        // performAction returns true only when the month view's provider handled the click on
        // virtual item 14, which the assert checks.
        assertTrue(month.getAccessibilityNodeProvider().performAction(14, AccessibilityNodeInfo.ACTION_CLICK, null));
        // The summary under the row is shown only once a date is picked, so its visibility signals
        // that the tap took effect.
        TextView picked = waitUntil(() -> {
            TextView summary = date.findViewById(R.id.headerSummary);
            return summary.isShown() ? summary : null;
        });
        String day = picked.getText().toString();
        // Only the day is fixed: month and year depend on the month the calendar opened on, so the
        // pattern leaves them open.
        assertTrue(day, day.matches("\\d{1,2}/14/\\d{4}"));
        // Back leaves the date's screen and returns to the prompt list, where the submit button
        // is.
        viewer.onBackPressed();
        submit(viewer);
        // The results must carry exactly the text the row showed, so the row's date format and the
        // server's answer have to agree.
        waitUntil(() -> findText(viewer.getWindow().getDecorView(), "Counted on: " + day));
    }

    @Test
    public void searchingTheStoresListShowsItsMatchesAndAFoundStoreAnswers() throws Exception {
        FragmentActivity viewer = openFromTheLibrary("Store Stock Count", DOCUMENT);
        View stores = row(viewer, "Stores");
        stores.performClick();
        // Clicking the row opens the element list with a search box; the ListView is found under
        // the SearchView's grandparent.
        SearchView search = waitUntil(() -> find(viewer.getWindow().getDecorView(), SearchView.class));
        ListView list = find((View) search.getParent().getParent(), ListView.class);
        assertEquals("Search", search.getQueryHint().toString());
        Dialog shown = ShadowDialog.getLatestDialog();
        // Each pair is a query and the rows expected for it: "street" gives one store, "Mall" none
        // (the empty text), and "AIRP" one, which shows that matching ignores case.
        for (String[] matches : new String[][] {{"street", "Store 2 Market Street"}, {"Mall", ""}, {"AIRP", "Store 6 Airport"}}) {
            search.setQuery(matches[0], true);
            // All visible rows are compared joined by newlines, so an extra or missing match keeps
            // the wait going until it fails.
            waitUntil(() -> matches[1].equals(rows(list)) ? list : null);
        }
        // Searching must not open a new dialog: the latest dialog is still the one shown before
        // the queries.
        assertSame(shown, ShadowDialog.getLatestDialog());

        chooseStores(viewer, stores, "Store 6 Airport");
        waitUntil(() -> findText(stores, "Store 6 Airport"));
    }

    /** The texts of the list's rows on screen, one a line. */
    private static String rows(ListView list) {
        // Only rows the ListView has laid out are read, so items off screen are left out; the
        // first row gets no leading newline, and an empty list gives the empty string.
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.append(i > 0 ? "\n" : "").append(((TextView) list.getChildAt(i).findViewById(R.id.searchItemText)).getText());
        }
        return texts.toString();
    }

    /** The prompt screen's row (the cell the list lays out) titled so. */
    private static View row(FragmentActivity viewer, String title) throws Exception {
        // The prompt fragment is looked up in promptContainer on each try, because it is added
        // only after the document has loaded.
        Fragment prompts = waitUntil(() -> viewer.getSupportFragmentManager().findFragmentById(R.id.promptContainer));
        View row = waitUntil(() -> findText(prompts.getView(), title));
        // Climbs from the title's TextView to the ancestor whose parent is the
        // SectionedListLayout; that view is the row that opens the prompt when clicked.
        while (!(row.getParent() instanceof SectionedListLayout)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Opens the row's list, taps each name once the server's elements are listed, goes back. */
    private static void chooseStores(FragmentActivity viewer, View row, String... names) throws Exception {
        // Opening the list starts the element lookup, so each name is waited for instead of being
        // looked up once.
        row.performClick();
        for (String name : names) {
            View item = waitUntil(() -> findText(viewer.getWindow().getDecorView(), name));
            // Climbs to the item view whose parent is the ListView, because performItemClick needs
            // that view and its position in the list.
            while (!(item.getParent() instanceof ListView)) {
                item = (View) item.getParent();
            }
            ListView list = (ListView) item.getParent();
            list.performItemClick(item, list.getPositionForView(item), 0);
        }
        // Back leaves the element list and returns to the prompt screen, where the row shows the
        // choice.
        viewer.onBackPressed();
    }

    private static void submit(FragmentActivity viewer) throws Exception {
        View submit = waitUntil(() -> viewer.findViewById(R.id.prompt_submit));
        // The button can exist before it is enabled, so the click waits for isEnabled.
        waitUntil(() -> submit.isEnabled() ? submit : null).performClick();
    }

    /** The calendar's month page on screen (the pager keeps its neighbours beside it). */
    private static View shownMonth(View view) {
        // The month view is matched by its simple class name. The visible-rect check skips the
        // neighbouring months the pager keeps laid out off screen.
        if (view.getClass().getSimpleName().equals("SimpleMonthView") && view.getGlobalVisibleRect(new Rect())) {
            return view;
        }
        // Searches depth-first, and the first visible month in child order is returned; for a view
        // that is not a ViewGroup the loop ends at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shownMonth(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
