/*
 * Robolectric tests, on a tablet-width portrait configuration, of the date-time picker fragment's
 * month calendar and of the wheel PickerView. The calendar tests show a DateTimePickerFragment in
 * a bare FragmentActivity and collect in answers each value that its listener gives. They tap days
 * through tapMarchDay, which finds the March 2026 row in the list from findCalendar and computes
 * the cell's coordinates. The wheel tests build a PickerView with pages from pages(count) and
 * check its velocity tracker, adapter replacement, a tap with no pages, and where its divider
 * lines are drawn.
 */
package com.ralrerix.android.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.ralrerix.android.R;
import com.ralrerix.android.ui.fragment.DateTimePickerFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A date-time prompt on a tablet is answered in the month calendar: a tap on a day gives the
 * prompt value the summary stores, in the prompt's date-time pattern.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-port")
public class CalendarDatePickerTest {

    /**
     * Holds every value the listener gives, null included, in order; the tests compare its
     * toString.
     */
    private final List<String> answers = new ArrayList<>();

    /**
     * clear() zeroes every field before set, seconds and milliseconds included, so at(2026,
     * Calendar.MARCH, 10, 14, 30) is exactly 14:30:00.000 local time; month is zero-based, as in
     * the Calendar constants.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    /**
     * Searches the view tree depth-first in child order and returns the first calendar found, or
     * null when there is none.
     */
    private static CalendarPickerView findCalendar(View view) {
        if (view instanceof CalendarPickerView) {
            return (CalendarPickerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CalendarPickerView found = findCalendar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a day of March 2026, whose first falls on the first column (Sunday). */
    private static void tapMarchDay(AbsListView list, int day) {
        // Each row's item is a Calendar. The last visible row whose Calendar is in March 2026 is
        // kept; if March is off the screen, row stays null and the assertion fails.
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            Calendar start = (Calendar) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (start.get(Calendar.YEAR) == 2026 && start.get(Calendar.MONTH) == Calendar.MARCH) {
                row = list.getChildAt(i);
            }
        }
        assertNotNull(row);
        float density = row.getResources().getDisplayMetrics().density;
        // March 2026 begins in column 0, so day d sits in cell d - 1: day 18 is cell 17, in column
        // 17 % 7 = 3 and week 17 / 7 = 2.
        int cell = day - 1;
        // Aims at the centre of the cell, allowing 36dp above the first week and 40dp per week.
        // For day 18, x = 3.5 * width / 7, which is half the row, and y = 36dp + 2.5 * 40dp =
        // 136dp.
        float x = (cell % 7 + 0.5f) * row.getWidth() / 7f;
        float y = 36 * density + (cell / 7 + 0.5f) * 40 * density;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tappingADayAnswersTheDateTimePrompt() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DateTimePickerFragment picker = new DateTimePickerFragment();
        picker.setDateTimeListener(answers::add);
        picker.updateDateRange(at(2026, Calendar.JANUARY, 1, 0, 0), at(2026, Calendar.MARCH, 20, 23, 59), Long.MIN_VALUE);
        picker.setSelectedTime(at(2026, Calendar.MARCH, 10, 14, 30));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, picker).commitNow();
        // Runs the work posted while the fragment was added, so the calendar's month list has rows
        // before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        AbsListView list = findCalendar(picker.getView()).getMonthListView();

        // Answers 3/18, keeping the selected time of day, 2:30 PM.
        tapMarchDay(list, 18);
        // The selected day again clears the answer; a day past the prompt's maximum is refused.
        tapMarchDay(list, 18);
        tapMarchDay(list, 25);

        // The first answer is the time set before the fragment was added; the refused 25th adds
        // nothing.
        assertEquals("[3/10/2026 2:30:00 PM, 3/18/2026 2:30:00 PM, null]", answers.toString());
    }

    @Test
    public void anAnswerPastTheRangesLastYearOpensThePicker() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DateTimePickerFragment picker = new DateTimePickerFragment();
        picker.setDateTimeListener(answers::add);
        // The range ends in March 2025, while the selected time is in 2026, past the range's last
        // year.
        picker.updateDateRange(at(2024, Calendar.JANUARY, 1, 0, 0), at(2025, Calendar.MARCH, 20, 23, 59), Long.MIN_VALUE);
        picker.setSelectedTime(at(2026, Calendar.MARCH, 10, 14, 30));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, picker).commitNow();
        // the year strip lays out its years and scrolls to the selected one a little later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The time past the range is answered as it was set, and the year strip gives no later
        // answer.
        assertEquals("[3/10/2026 2:30:00 PM]", answers.toString());
    }

    /** A wheel picker taken off the screen and put back measures its drags on a tracker of its own. */
    @Test
    public void aPickerPutBackOnTheScreenKeepsItsDragsToItself() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = activity.findViewById(android.R.id.content);
        PickerView picker = new PickerView(activity, null);
        content.addView(picker);
        // empty the framework's pool of spare trackers first
        VelocityTracker.obtain();
        VelocityTracker.obtain();
        content.removeView(picker);
        // another view takes a tracker while the picker is off the screen
        VelocityTracker other = VelocityTracker.obtain();
        content.addView(picker);

        long now = SystemClock.uptimeMillis();
        // Drags 100 pixels down over 40 ms on the picker after it has been put back.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 10, 60, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 10, 110, 0));
        // A zero velocity on the other view's tracker shows that none of the picker's moves
        // reached it.
        other.computeCurrentVelocity(1000);

        assertEquals(0f, other.getYVelocity(), 0f);
    }

    /**
     * Builds a provider of count pages, each titled by its position number.
     */
    private static PageProvider pages(int count) {
        return new PageProvider() {
            @Override
            public int getPageCount() {
                return count;
            }

            @Override
            public int getStartIndex() {
                return R.layout.picker_item;
            }

            @Override
            public String getPageTitle(int position) {
                return Integer.toString(position);
            }
        };
    }

    @Test
    public void aPickerGivenNewPagesShowsOnlyTheNewList() {
        PickerView picker = new PickerView(Robolectric.buildActivity(Activity.class).setup().get(), null);
        picker.setAdapter(pages(10));
        picker.setAdapter(pages(12));

        // A single child shows that the rows of the ten-page list are gone once the twelve-page
        // list is set.
        assertEquals(1, picker.getChildCount());
    }

    @Test
    public void aPickerGivenNewPagesSelectsTheFirstPageItShows() {
        PickerView picker = new PickerView(Robolectric.buildActivity(Activity.class).setup().get(), null);
        picker.setAdapter(pages(10));
        // Page 4 is selected before the new adapter is set, so the assertion shows the selection
        // is reset to 0 rather than kept.
        picker.setSelection(4);
        picker.setAdapter(pages(10));

        assertEquals(0, picker.getSelectedPosition());
    }

    /** A tap on a picker that has no pages yet is let through. */
    @Test
    public void aTapOnAPickerWithoutPagesDoesNotCrash() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PickerView picker = new PickerView(activity, null);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(picker);

        long now = SystemClock.uptimeMillis();
        // Leaves 300 ms between down and up; the test passes if neither event throws.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void aPickerOfSevenRowsFramesItsMiddleRow() {
        PickerView picker = new PickerView(Robolectric.buildActivity(Activity.class).setup().get(), null);
        // Binds seven visible rows starting at page 0, so the middle row is index 3.
        picker.bindAdapter(pages(10), 7, 0);
        List<Float> lines = new ArrayList<>();
        // Records only the start y of each line drawn and ignores all other drawing.
        picker.draw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines.add(startY);
            }
        });

        float row = picker.getResources().getDimension(R.dimen.itemHeight);
        float width = picker.dividerPaint.getStrokeWidth();
        // With rows of height h and a divider stroke of w, the middle row runs from 3h to 4h, and
        // its lines are drawn w outside it, at 3h - w and 4h + w.
        assertEquals(Arrays.asList(row * 3 - width, row * 4 + width), lines);
    }
}
