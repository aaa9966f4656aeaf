/*
 * Opens a grid cell's action popover inside a FrameLayout that holds one cell. It checks where the
 * content sits, what it shows and how it closes. open lays out the cell and settles, then inflates
 * the popover, shows it in the container and updates it with the cell and model. Each step is
 * followed by settling, so the layout and any posted work are done before the next one. The
 * popover becomes the container's second child, after the cell.
 */
package com.ralrerix.android.ui.view;

import static com.ralrerix.android.ui.activity.DocumentViewerActivityTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrerix.android.ui.controller.GridActionPopoverController;
import com.ralrerix.android.ui.view.grid.GridActionPopover;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A grid cell's action popover, as GridController drives it through GridActionPopoverController: it opens
 * in the container next to the tapped cell with the cell's content, and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class AnchoredPopoverTest {

    /**
     * Field initialisers run for each test, so every test gets a new activity, container and cell.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout container = new FrameLayout(activity);
    private final TextView cell = new TextView(activity);

    private void settle() {
        // Runs the main looper forward 500 ms, enough for the layout and delayed work the popover
        // posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A cell 80x30 at (40, 100) in a container that fills the window. */
    private GridActionPopoverController open(GridActionPopoverController.PopoverModel model) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(80, 30);
        params.leftMargin = 40;
        params.topMargin = 100;
        container.addView(cell, params);
        // The container must be on screen and laid out before the popover is shown, or the cell
        // has no window location.
        activity.setContentView(container);
        settle();

        GridActionPopoverController controller = new GridActionPopoverController();
        GridActionPopover popover = controller.inflatePopover(container);
        controller.show(popover, container);
        settle();
        // The cell passed here is the anchor whose position places the content.
        controller.update(cell, model, true);
        settle();
        return controller;
    }

    @Test
    public void popoverOpensBelowItsCellWithTheCellContentAndCloses() {
        GridActionPopoverController.PopoverModel model = new GridActionPopoverController.PopoverModel();
        model.setTitle("Northeast");
        model.setExpanded(true);
        model.setCount(-1);
        GridActionPopoverController controller = open(model);

        assertTrue(controller.isShowing());
        GridActionPopover popover = (GridActionPopover) container.getChildAt(1);
        View content = popover.getChildAt(0);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertNotNull(findText(content, "Northeast"));
        assertNotNull(findText(content, "Sort on"));
        // below the cell, centred on it as far as the container allows
        int[] cellAt = new int[2];
        int[] contentAt = new int[2];
        cell.getLocationInWindow(cellAt);
        content.getLocationInWindow(contentAt);
        // The content's top edge is the cell's bottom edge: cell top 100 plus height 30.
        assertEquals(cellAt[1] + cell.getHeight(), contentAt[1]);
        int centred = cellAt[0] + cell.getWidth() / 2 - content.getWidth() / 2;
        // The cell's centre is 40 + 80/2 = 80. For content 200 wide the centred left is 80 - 100 =
        // -20, clamped to 0; it is clamped on the right to container width minus content width.
        assertEquals(Math.max(0, Math.min(centred, container.getWidth() - content.getWidth())), contentAt[0]);

        controller.dismiss(false);
        // Dismissing removes the popover from the container, not only hides it.
        assertNull(popover.getParent());
        assertFalse(controller.isShowing());
    }

    @Test
    public void touchOutsideClosesThePopover() {
        GridActionPopoverController.PopoverModel model = new GridActionPopoverController.PopoverModel();
        model.setTitle("South");
        GridActionPopoverController controller = open(model);
        GridActionPopover popover = (GridActionPopover) container.getChildAt(1);
        assertSame(container, popover.getParent());
        assertNotNull(findText(popover, "South"));

        long now = SystemClock.uptimeMillis();
        // A down at (300, 450) is outside the cell and the popover's content. A down alone,
        // without an up, closes it after settling.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 450, 0);
        container.dispatchTouchEvent(down);
        settle();
        assertNull(popover.getParent());
    }
}
