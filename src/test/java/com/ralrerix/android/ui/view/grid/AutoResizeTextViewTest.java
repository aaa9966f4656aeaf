/*
 * Checks that AutoResizeTextView chooses a text size between its minimum and maximum attributes so
 * the text fits a fixed cell. layoutCell builds the view from attributes of 8px to 40px, removes
 * padding and font padding, and measures and lays it out at an exact size before any text is set.
 * Sizes are then read after each setText.
 */
package com.ralrerix.android.ui.view.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The grid action cell text: with a fixed cell size the text size is searched so it fits. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoResizeTextViewTest {

    private AutoResizeTextView layoutCell(int width, int height) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // These attributes set the bounds of the size search and turn resizing on at creation. The
        // second test turns it off afterwards.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.maxTextSize, "40px")
                .addAttribute(R.attr.minTextSize, "8px")
                .addAttribute(R.attr.enableAutoResize, "true")
                .build();
        AutoResizeTextView view = new AutoResizeTextView(activity, attrs);
        // Removing font padding and view padding leaves the whole 200 × 60 cell for the text, so
        // the result depends only on the text.
        view.setIncludeFontPadding(false);
        view.setPadding(0, 0, 0, 0);
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        // Measuring and laying out with EXACTLY specs fixes the size before setText, so the view
        // has bounds to fit into.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    @Test
    public void longerTextGetsSmallerSizeWithinBounds() {
        AutoResizeTextView view = layoutCell(200, 60);

        view.setText("Sales");
        float shortSize = view.getTextSize();
        view.setText("Quarterly sales by region and category across all the stores of the year");
        // Both sizes are read right after setText, with no further layout pass.
        float longSize = view.getTextSize();

        assertTrue("long text shrinks: " + shortSize + " -> " + longSize, longSize < shortSize);
        assertTrue(longSize >= view.getMinTextSize());
        assertTrue(shortSize <= view.getMaxTextSize());
    }

    @Test
    public void resizeOnlyWhenEnabled() {
        AutoResizeTextView view = layoutCell(200, 60);
        // With resizing off, setText must leave the size as it was.
        view.setEnableAutoResize(false);
        float before = view.getTextSize();

        view.setText("Quarterly sales by region and category across all the stores of the year");

        assertEquals(before, view.getTextSize(), 0f);
    }
}
