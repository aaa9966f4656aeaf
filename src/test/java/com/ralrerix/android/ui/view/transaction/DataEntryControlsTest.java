/*
 * Builds each write-back control (toggle, star rating, stepper, Likert scale) around one fake Cell
 * that implements all four delegate interfaces. The test then taps the control's inner widget and
 * reads what reached setSelectedValue. The Cell's answers are fixed: a range of 0 to 10 in steps
 * of 2, the tick labels "off" and "on", and three label/value pairs, Poor/1, Fair/2 and Good/3.
 * Only label, raw and multiSelect vary, and each test sets them on a new Cell before building its
 * control. Each control's first child is expected to be the widget that takes the user's action.
 */
package com.ralrerix.android.ui.view.transaction;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Pair;
import android.widget.CheckBox;

import com.ralrerix.android.ui.controller.Commander;

import app.editor.InputHost;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The write-back controls: each user action hands the chosen value to the cell's delegate. */
@RunWith(RobolectricTestRunner.class)
public class DataEntryControlsTest {

    /** A cell as the input controllers present it: options, range and the current value. */
    static class Cell implements ChoiceDelegate, RangeDelegate, RatingSource, LikertDelegate {
        /**
         * The shown value returned by getLabel. Empty by default. The stepper steps from it, and
         * the toggle starts from it.
         */
        String label = "";
        /**
         * The stored value. When it is null, hasValue reports false, which is the "no value" case
         * the Likert test relies on.
         */
        String raw;
        boolean multiSelect;
        /**
         * selectedKey and selectedValue hold only the last write, since each setSelectedValue call
         * overwrites both.
         */
        String selectedKey;
        String selectedValue;

        @Override public Rect getBounds() { return new Rect(0, 0, 200, 40); }
        /**
         * No style and no commander are supplied, so every control here is built without them.
         */
        @Override public InputHost getStyle() { return null; }
        @Override public void setSelectedValue(String key, String value) { selectedKey = key; selectedValue = value; }
        @Override public String getLabel() { return label; }
        @Override public boolean hasIndicator() { return false; }
        @Override public boolean showsIndicator() { return false; }
        @Override public Commander getCommander() { return null; }
        @Override public int getDataType() { return 0; }
        @Override public String getFormatString() { return null; }
        @Override public int getHorizontalAlignment() { return 0; }
        @Override public String getRawValue() { return raw; }
        @Override public float getScaleRatio() { return 1f; }
        @Override public boolean isLayoutFixed() { return false; }
        @Override public boolean hasValue() { return raw != null; }
        @Override public Rect getCellRect(int width, int height) { return new Rect(0, 0, width, height); }
        /**
         * The toggle's two values. The test expects "off" to be index 0 and "on" to be index 1.
         */
        @Override public ArrayList<String> getTickLabels() { return new ArrayList<>(Arrays.asList("off", "on")); }
        @Override public boolean isMultiSelect() { return multiSelect; }
        /**
         * Together with getMaxValue and getStep, this sets a range of 0 to 10 in steps of 2. A
         * stepper at 6 therefore goes to 8, then 10, and then stays at 10.
         */
        @Override public double getMinValue() { return 0; }
        @Override public double getMaxValue() { return 10; }
        @Override public double getStep() { return 2; }
        @Override public float getFontSize() { return 14f; }
        @Override public StarView.StarStyle getStarStyle() { return StarView.StarStyle.STAR; }
        /**
         * A new list is built on every call, so a control cannot change the Cell's options.
         * getItems gives the same three pairs.
         */
        @Override public ArrayList<Pair<String, String>> getPairs() {
            return new ArrayList<>(Arrays.asList(Pair.create("Poor", "1"), Pair.create("Fair", "2"), Pair.create("Good", "3")));
        }
        @Override public ArrayList<Pair<String, String>> getItems() { return getPairs(); }
        @Override public String getLeftText() { return ""; }
        @Override public String getRightText() { return ""; }
    }

    /**
     * JUnit creates a new test instance for each test, so every test gets its own activity,
     * already set up.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void toggleWritesOnAndOffValues() {
        Cell cell = new Cell();
        // Multi-select and the shown value "off" put the toggle in its unchecked state before the
        // first click.
        cell.multiSelect = true;
        cell.label = "off";
        ToggleView toggle = new ToggleView(activity, cell);
        CheckBox box = (CheckBox) toggle.getChildAt(0);

        // The first click is expected to write "on" and the second to write "off" again, so each
        // click flips the value.
        box.performClick();
        assertEquals("on", cell.selectedValue);
        box.performClick();
        assertEquals("off", cell.selectedValue);
    }

    @Test
    public void ratingWritesTheRawValueOfTheTappedStar() {
        Cell cell = new Cell();
        // The raw value "1" means the bar starts at the first star.
        cell.raw = "1";
        StarRatingView rating = new StarRatingView(activity, cell);
        StarRatingBar bar = (StarRatingBar) rating.getChildAt(0);

        // One star per pair, so the three pairs give three stars.
        assertEquals(3, bar.getStarCount());
        // Rating 2 is the second pair, Fair/2. The test expects that pair's value, "2", to arrive
        // as the key.
        bar.setRating(2, true);
        assertEquals("2", cell.selectedKey);
    }

    @Test
    public void stepperStepsFromTheShownValueAndStopsAtTheMaximum() {
        Cell cell = new Cell();
        // The stepper starts from the shown label "6", not from the range minimum of 0.
        cell.label = "6";
        StepperView stepper = new StepperView(activity, cell);
        StepperViewBar bar = (StepperViewBar) stepper.getChildAt(0);
        android.view.View increase = bar.findViewById(com.ralrerix.android.R.id.stepperIncreaseButton);

        increase.performClick();
        // The value is parsed as a number, so both "8" and "8.0" pass.
        assertEquals(8.0, Double.parseDouble(cell.selectedValue), 0);
        increase.performClick();
        // A third step from 10 would reach 12, which is past the maximum of 10, so the value is
        // expected to stay at 10.
        increase.performClick();
        assertEquals(10.0, Double.parseDouble(cell.selectedValue), 0);
    }

    @Test
    public void likertWritesTheFirstOptionWhenNoValueIsSet() {
        Cell cell = new Cell();
        // raw is null here, so the Cell reports no value.
        LikertView likert = new LikertView(activity, cell);
        LikertScaleBar bar = (LikertScaleBar) likert.getChildAt(0);

        // Tapping the bar's first child is expected to write that option's label, "Poor", as the
        // value.
        bar.getChildAt(0).performClick();
        assertEquals("Poor", cell.selectedValue);
    }
}
