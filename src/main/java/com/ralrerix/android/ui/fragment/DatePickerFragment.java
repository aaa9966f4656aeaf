/*
 * Shows a CalendarView limited to the inherited minDate and maxDate range and keeps the chosen
 * days as a list of millisecond times. Callers configure it before the view is created:
 * setDateLimits sets the prompt and the selection cap, setMultiSelect the tap behaviour,
 * setDatePattern the formatter, and setSelectedTimes the starting selection. Each tap goes through
 * onDayTapped. It updates the list and formats every time into a sorted set for the selection
 * listener. It then tells the validity listener whether the selection keeps within the cap and the
 * range.
 */
package com.ralrerix.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;

import app.auth.DateRangeFragment;
import app.data.DateFormatter;
import app.prompt.DataItem;
import app.prompt.ElementSourceImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Date picker page for a date prompt: a month calendar within the range set through
 * updateDateRange. A tap selects the day (or toggles it in multi-select) and reports the selected
 * dates, formatted with the date pattern, to the selection listener.
 */
public class DatePickerFragment extends DateRangeFragment {

    public interface DateSelectionListener {
        void onDatesSelected(SortedSet<String> dates, DateFormatter formatter);
    }

    private DateSelectionListener selectionListener;
    private DataItem.PromptValidationListener validityListener;
    private DataItem item;
    /**
     * Stays 1 unless setDateLimits finds a positive limit; in single-select it never affects
     * validity.
     */
    private int maxSelectionCount = 1;
    private boolean multiSelect;
    private DateFormatter formatter = DateFormatter.getDateInstance(2);
    /**
     * Millisecond times of the selected days, in tap order; the first one positions the calendar
     * when the view is created.
     */
    private final List<Long> selectedTimes = new ArrayList<Long>();

    /**
     * The prompt whose answer this picker edits; an element source also gives the largest number
     * of dates that may be selected.
     */
    public void setDateLimits(DataItem item) {
        this.item = item;
        if (item instanceof ElementSourceImpl) {
            // The limits are read by validating an empty answer list; a null result or a maxCount
            // of 0 or less keeps the current cap.
            DataItem.ValidationResult limits = ((ElementSourceImpl) item).validateAnswers(new ArrayList<Object>());
            if (limits != null && limits.maxCount > 0) {
                maxSelectionCount = limits.maxCount;
            }
        }
    }

    public int getMaxSelectionCount() {
        return maxSelectionCount;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setValidityListener(DataItem.PromptValidationListener listener) {
        this.validityListener = listener;
    }

    public void setSelectionListener(DateSelectionListener listener) {
        this.selectionListener = listener;
    }

    public void setDatePattern(String pattern) {
        // A null pattern falls back to the same default formatter the field starts with.
        formatter = pattern == null ? DateFormatter.getDateInstance(2) : DateFormatter.getInstance(pattern);
    }

    /**
     * Copies the times, so later changes to the caller's list do not reach this picker.
     */
    public void setSelectedTimes(List<Long> times) {
        selectedTimes.clear();
        selectedTimes.addAll(times);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CalendarView calendar = new CalendarView(getActivity());
        // The range is applied only when both ends are set; with one missing the calendar keeps
        // its own limits.
        if (minDate != null && maxDate != null) {
            calendar.setMinDate(minDate.getTimeInMillis());
            calendar.setMaxDate(maxDate.getTimeInMillis());
        }
        if (!selectedTimes.isEmpty()) {
            // Moves the calendar to the first selected day without animation, centred in view.
            calendar.setDate(selectedTimes.get(0), false, true);
        }
        calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                Calendar day = Calendar.getInstance();
                // clear() zeroes the time fields, so the tapped day becomes local midnight and
                // repeated taps on one day give equal times, which the multi-select removal relies
                // on.
                day.clear();
                day.set(year, month, dayOfMonth);
                onDayTapped(day.getTimeInMillis());
            }
        });
        return calendar;
    }

    /**
     * In multi-select a tap adds the day, or removes it when it is already selected; otherwise
     * the day replaces the selection.
     */
    private void onDayTapped(long time) {
        if (!multiSelect) {
            selectedTimes.clear();
            selectedTimes.add(time);
        } else if (!selectedTimes.remove(Long.valueOf(time))) {
            // Reached when remove found nothing; the boxed Long makes remove match by value rather
            // than by index.
            selectedTimes.add(time);
        }
        // A TreeSet sorts the formatted strings and drops duplicates, so two times that format
        // alike appear once.
        SortedSet<String> dates = new TreeSet<String>();
        // Example: multi-select with a cap of 3 and four days selected starts invalid;
        // single-select starts valid whatever the cap.
        boolean valid = selectedTimes.size() <= maxSelectionCount || !multiSelect;
        for (Long each : selectedTimes) {
            dates.add(formatter.format(new Date(each)));
            // Any selected time outside the range also makes the selection invalid.
            if ((minDate != null && each < minDate.getTimeInMillis()) || (maxDate != null && each > maxDate.getTimeInMillis())) {
                valid = false;
            }
        }
        if (selectionListener != null) {
            selectionListener.onDatesSelected(dates, formatter);
        }
        if (validityListener != null) {
            // The listener is told on every tap, valid or not, with the prompt given to
            // setDateLimits, which is null if that was never called.
            validityListener.notifyChanged(item, valid);
        }
    }
}
