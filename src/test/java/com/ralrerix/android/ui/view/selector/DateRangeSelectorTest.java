/*
 * Parses a document from a JSON string through PromptFactory, finds the F1 group and R1 selector
 * units by key, builds their controllers with ViewerControllerFactory and adds the selector under
 * the group, then drives the selector's view under Robolectric. Each test rewrites the shared
 * DOCUMENT string before calling showSelector, changing the value type, emptying the values, or
 * switching style and bounds. Dialogs are fetched with ShadowDialog.getLatestDialog after the
 * click that opens them. The main looper is idled after clicks and page changes so that queued
 * work runs before the next view lookup.
 */
package com.ralrerix.android.ui.view.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.GroupController;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.controller.ViewerControllerFactory;
import com.ralrerix.android.ui.controller.ViewerControllerType;

import app.core.GridNode;
import app.core.NodeContainer;
import app.core.NodeProperties;
import app.core.ReportNode;
import app.report.PromptFactory;
import app.task2.Manipulation;
import app.task2.SelectorSelectionTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * A date-range selector (style 11) read from the server's document JSON opens its range dialog
 * from its summary; the range picked there is what the selector hands to its controller, which
 * queues it as a selector request.
 */
@RunWith(RobolectricTestRunner.class)
public class DateRangeSelectorTest {

    /**
     * Every unit shares this absolute box, so each one gets a fixed 300 by 60 pixel size. It is
     * spliced into the layout, section, group and selector entries of DOCUMENT.
     */
    static final String BOX = "{\"left\":\"0px\",\"top\":\"0px\",\"width\":\"300px\",\"height\":\"60px\"}";

    /** Layout K1, section S1, field group F1 holding the date-range selector R1 (1 to 7 Dec 2026). */
    static final String DOCUMENT = "{\"oid\":\"D1000000000000000000000000000001\",\"n\":\"Sales\",\"currlaykey\":\"K1\","
            + "\"defn\":{\"layouts\":[{\"k\":\"K1\",\"nt\":1,\"st\":14,\"fmts\":" + BOX + ",\"units\":{"
            + "\"S1\":{\"t\":2,\"nt\":1,\"st\":9,\"fmts\":" + BOX + "},\"F1\":{\"nt\":4,\"fmts\":" + BOX + "},"
            + "\"R1\":{\"t\":111,\"nt\":2,\"style\":11,\"ttl\":\"Order date\",\"cgb\":{},\"fmts\":" + BOX + "}}}]},"
            + "\"data\":{\"layouts\":[{\"k\":\"K1\",\"loaded\":true,\"sections\":[{\"k\":\"S1\",\"subsections\":"
            + "[{\"k\":\"F1\",\"fields\":[{\"k\":\"R1\",\"ces\":[{\"n\":\"12/01/2026 00:00:00\",\"t\":8},"
            + "{\"n\":\"12/07/2026 00:00:00\",\"t\":8}]}]}]}]}]}}";

    /**
     * Searches depth first by key: a node's own key is checked before its children, and the first
     * match in list order wins. A duplicate key deeper in an earlier branch therefore hides a
     * later one. The method returns null when no node in the tree has the key.
     */
    static ReportNode find(List<? extends ReportNode> nodes, String key) {
        for (ReportNode node : nodes) {
            if (key.equals(node.getKey())) {
                return node;
            }
            // Only NodeContainer nodes are descended into; any other node is treated as a leaf.
            if (node instanceof NodeContainer) {
                ReportNode found = find(((NodeContainer) node).getChildren(), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The document's selector R1, shown in its panel F1 as the viewer builds them. */
    static ViewController showSelector(String json, Commander commander) throws Exception {
        // A malformed string fails here with JSONException before any controller is built.
        NodeProperties document = PromptFactory.getInstance().createPrompt(new JSONObject(json));
        // The section named K1 in the parsed data holds the unit tree that is searched below for
        // F1 and R1.
        List<? extends ReportNode> units = document.getData().getSectionByName("K1").getChildUnits();
        ViewController group = ViewerControllerFactory.create(ViewerControllerType.ViewerControllerDefaultType,
                commander, find(units, "F1"));
        // The group's view is created before the selector controller is made and added to the
        // group.
        group.createView();
        ViewController selector = ViewerControllerFactory.create(ViewerControllerType.ViewerControllerSelectorType,
                commander, find(units, "R1"));
        ((GroupController) group).addChild(selector);
        selector.pause();
        // Callers get the selector controller rather than the group; its getLayoutView is the
        // widget the tests click.
        return selector;
    }

    @Test
    public void lastSevenDaysPickedInTheDialogIsSentAsTheSelection() throws Exception {
        // Only create() runs on the activity, so it is never resumed; it supplies the strings
        // compared below.
        DocumentViewerActivity activity = Robolectric.buildActivity(DocumentViewerActivity.class).create().get();

        final List<Manipulation> sent = new ArrayList<>();
        // Overriding enqueueManipulation only records what the controller queues, so the test can
        // count and type-check the requests.
        Commander commander = new Commander() {
            @Override
            public void enqueueManipulation(Manipulation manipulation) { sent.add(manipulation); }
        };
        commander.setActivity(activity);
        ViewController selector = showSelector(DOCUMENT, commander);

        DateRangeSelector view = (DateRangeSelector) selector.getLayoutView();
        final List<String> answers = new ArrayList<>();
        // The delegate records the raw value string and then forwards the same call to the
        // selector controller, which is what produces the queued request checked at the end.
        view.setManipulateDelegate(new Commander.ItemReadyListener() {
            @Override
            public void onItemReady(GridNode mo) { }

            @Override
            public void onItemReadyWithData(GridNode mo, String value, HashMap<String, Object> extra) {
                answers.add(value);
                ((Commander.ItemReadyListener) selector).onItemReadyWithData(mo, value, extra);
            }
        });

        ((View) view.findViewById(R.id.frame).getParent()).performClick();
        // Clicking the summary's parent opens the dialog; idling lets it show before it is fetched
        // and checked.
        shadowOf(Looper.getMainLooper()).idle();
        DateRangeDialog dialog = (DateRangeDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((ViewPager) dialog.findViewById(R.id.viewPager)).setCurrentItem(1);
        // After the pager switches to page 1 and the looper idles, dynamicView holds the button
        // clicked next.
        shadowOf(Looper.getMainLooper()).idle();
        // This button sets the range checked below: the detail text becomes the offset prefix plus
        // "last 7 days", and the dates run from 7 days ago to yesterday.
        dialog.dynamicView.findViewById(R.id.cal_btn_dynamic).performClick();
        TextView confirm = (TextView) dialog.findViewById(R.id.confirmButton);
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        // Confirm closes the dialog and passes the chosen range to the delegate set above.
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.offset_prefix) + " " + activity.getString(R.string.offset_last_days, 7),
                ((TextView) view.findViewById(R.id.detail_text)).getText().toString());

        // The expected bounds come from the current clock. If today is the 10th, start is the 3rd
        // and end is the 9th. Only the first 10 characters (MM/dd/yyyy) of each part are compared.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -7);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, -1);
        String[] parts = answers.get(0).split("\u001e");
        assertEquals(String.format("%1$tm/%1$td/%1$tY", start), parts[0].substring(0, 10));
        assertEquals(String.format("%1$tm/%1$td/%1$tY", end), parts[1].substring(0, 10));
        assertEquals("3:-7:0:0:0:0:0:0:0:0", parts[3]);
        assertEquals("3:-1:0:0:0:0:0:0:0:0", parts[4]);
        // Exactly one request reaches the commander, and it is a SelectorSelectionTask.
        assertEquals(1, sent.size());
        assertTrue(sent.get(0) instanceof SelectorSelectionTask);
    }

    @Test
    public void aCancelledDialogIsNoLongerHeldByTheApplication() throws Exception {
        Commander commander = new Commander();
        commander.setActivity(Robolectric.buildActivity(DocumentViewerActivity.class).create().get());
        View view = (View) showSelector(DOCUMENT, commander).getLayoutView();
        ((View) view.findViewById(R.id.frame).getParent()).performClick();
        DateRangeDialog dialog = (DateRangeDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cancelButton).performClick();

        // networkListeners is private in MstrApplication, so it is read through reflection. After
        // the cancel click, the dialog must not be in that list.
        Field listeners = MstrApplication.class.getDeclaredField("networkListeners");
        listeners.setAccessible(true);
        assertFalse(((List<?>) listeners.get(MstrApplication.getInstance())).contains(dialog));
    }

    @Test
    public void aStartMovedFromMidnightToNoonCanBeConfirmed() throws Exception {
        Commander commander = new Commander();
        commander.setActivity(Robolectric.buildActivity(DocumentViewerActivity.class).create().get());
        // a range with times ("t" other than 8), 1 to 7 Dec 2026 at midnight
        View view = (View) showSelector(DOCUMENT.replace("\"t\":8", "\"t\":14"), commander).getLayoutView();
        ((View) view.findViewById(R.id.frame).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DateRangeDialog dialog = (DateRangeDialog) ShadowDialog.getLatestDialog();
        ((ViewPager) dialog.findViewById(R.id.viewPager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the start-time text opens a TimePickerDialog, which becomes the latest dialog.
        dialog.dynamicView.findViewById(R.id.cal_dynamic_start_time_text).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the start to 12:00 and presses the positive button. The range dialog's confirm
        // button must still be enabled afterwards.
        time.updateTime(12, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(dialog.findViewById(R.id.confirmButton).isEnabled());
    }

    @Test
    public void unansweredRangeShowsTodayInsteadOfCrashing() throws Exception {
        DocumentViewerActivity activity = Robolectric.buildActivity(DocumentViewerActivity.class).create().get();
        Commander commander = new Commander();
        commander.setActivity(activity);
        // Both date strings are replaced with empty text, so R1 keeps its two values but with no
        // date in them.
        ViewController selector = showSelector(
                DOCUMENT.replace("12/01/2026 00:00:00", "").replace("12/07/2026 00:00:00", ""), commander);

        DateRangeSelector view = (DateRangeSelector) selector.getLayoutView();
        // The expected text is today's date formatted by the selector's own formatter with false
        // as its flag. The summary only has to start with it.
        String today = DateRangeSelector.formatDateLabel(activity, Calendar.getInstance(), false);
        assertTrue(((TextView) view.findViewById(R.id.summary_text)).getText().toString().startsWith(today));
    }

    @Test
    public void metricSliderWithoutNumberFormatShowsItsBounds() throws Exception {
        Commander commander = new Commander();
        commander.setActivity(Robolectric.buildActivity(DocumentViewerActivity.class).create().get());
        // The style becomes 7, and the value list is replaced by min 5, max 40 and an empty ces
        // array. No number format is given, so the labels must show the bounds as plain integers.
        ViewController selector = showSelector(DOCUMENT
                .replace("\"style\":11", "\"style\":7").replace("\"ces\":[{\"n\":\"12/01/2026 00:00:00\",\"t\":8},"
                        + "{\"n\":\"12/07/2026 00:00:00\",\"t\":8}]", "\"min\":5,\"max\":40,\"ces\":[]"), commander);

        View view = (View) selector.getLayoutView();
        assertEquals("5", ((TextView) view.findViewById(R.id.range_start_label)).getText().toString());
        assertEquals("40", ((TextView) view.findViewById(R.id.range_end_label)).getText().toString());
    }
}
