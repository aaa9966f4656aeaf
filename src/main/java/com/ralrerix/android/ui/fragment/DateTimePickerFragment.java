/*
 * Provides a combined date-and-time picker that keeps one selected date and time of day inside a
 * minimum and maximum Calendar. It reports the selection as a formatted string to a listener and
 * flags values outside the range. onCreateView first fills in defaults for the range and the
 * selection. It then builds a tablet layout (year picker, month list using this class as its
 * calendar model, and an inline time picker) or a phone layout that swaps a date fragment and a
 * time fragment in one container behind a toggle button. The day-touch, date-fragment and
 * time-change handlers all write into the shared SelectedDateTime, then run validateSelection and
 * notifySelectionChanged.
 */
package com.ralrerix.android.ui.fragment;

import app.auth.DateRangeFragment;
import app.auth.CalendarTimeFragment;
import app.logging.AppLog;
import com.ralrerix.android.R;

import app.prompt.DataItem;

import app.data.DateFormatter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.view.CalendarPickerView;
import com.ralrerix.android.ui.view.CalendarTimePickerView;
import com.ralrerix.android.ui.view.CalendarYearPickerView;
import com.ralrerix.android.ui.view.selector.DateRangeDialog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DateTimePickerFragment extends DateRangeFragment implements CalendarPickerView.CalendarModel {
    private DateTimeListener dateTimeListener;
    /**
     * Pattern handed to the phone date fragment when it is created; setFormats replaces it as
     * given, so it can become null.
     */
    private String datePattern = DATE_PATTERN;
    /**
     * Formats the full value passed to the DateTimeListener; by default "M/d/yyyy h:mm:ss aa",
     * built from the two static patterns below.
     */
    private DateFormatter dateTimeFormatter = DateFormatter.getInstance(DATE_TIME_PATTERN);
    private DateFormatter dateFormatter = DateFormatter.getInstance(DATE_PATTERN);
    private DateFormatter timeFormatter = DateFormatter.getInstance(TIME_PATTERN);
    private DataItem.PromptValidationListener changeListener;
    /**
     * Texts placed into the out-of-range error message; which of the two are non-null decides
     * which string resource is used.
     */
    private String rangeStartMessage;
    private String rangeEndMessage;
    /**
     * Created on the first invalid selection that has a message, then reused and only re-shown or
     * dismissed.
     */
    private AlertDialog errorDialog;
    private String noSelectionText;
    /**
     * Pixel sizes read in onAttach and used only when the tablet panels are laid out for an
     * orientation.
     */
    private int panelWidth;
    private int panelHeight;
    private int panelSideMargin;
    private int panelTopMargin;
    private int pickerSideMargin;
    private int yearPickerSideMargin;
    private int yearPickerTopMargin;
    /**
     * Set in onAttach; decides which layout onCreateView builds, and gates orientation handling
     * and child-fragment cleanup.
     */
    private boolean isTablet;
    /**
     * Phone layout only: true while the date fragment is the visible one, in which case the toggle
     * button shows the time.
     */
    private boolean showingDate = true;
    /**
     * Built once on first request so the month view gets the same handler each time.
     */
    private CalendarPickerView.DayTouchListener daySelectionHandler;
    /**
     * Null until initDefaultSelection or setSelectedTime fills it; a year of -1 means no date is
     * chosen while hour and minute are kept.
     */
    private SelectedDateTime selection;
    private LinearLayout datePanel;
    private LinearLayout timePanel;
    private CalendarYearPickerView yearPicker;
    private CalendarPickerView monthCalendarView;
    private CalendarTimePickerView timePicker;
    private CalendarTimeFragment timeFragment;
    private Button toggleButton;
    private DatePickerFragment dateFragment;
    private static String TIME_PATTERN = "h:mm:ss aa";
    private static String DATE_PATTERN = "M/d/yyyy";
    /**
     * Joins the two patterns with a space, giving "M/d/yyyy h:mm:ss aa".
     */
    private static String DATE_TIME_PATTERN = DATE_PATTERN + " " + TIME_PATTERN;
    // month shown when the month list is scrolled to a newly picked year
    private int initialRowOffset = 5;

    /**
     * Label for the toggle button while the time pane is showing; falls back to the noSelection
     * string when no date is chosen.
     */
    private String formatDate() {
        if (selection.year == -1) {
            return noSelectionText;
        }
        return dateFormatter.format(selection.toCalendar().getTime());
    }

    /**
     * Label for the toggle button while the date pane is showing.
     */
    private String formatTime() {
        if (selection.year != -1) {
            return timeFormatter.format(selection.toCalendar().getTime());
        }
        // With no date chosen there is nothing to format, so today's date carries the stored hour
        // and minute and the time label can still be drawn.
        Calendar calendar = CalendarPickerView.CalendarUtils.getDateFromMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, selection.hour);
        calendar.set(Calendar.MINUTE, selection.minute);
        return timeFormatter.format(calendar.getTime());
    }

    /**
     * Sends the full date-time string, or null once the date has been cleared, so the listener can
     * tell the two states apart.
     */
    private void notifySelectionChanged() {
        if (dateTimeListener != null) {
            if (selection.year != -1) {
                dateTimeListener.onDateTimeChanged(dateTimeFormatter.format(selection.toCalendar().getTime()));
            } else {
                dateTimeListener.onDateTimeChanged(null);
            }
        }
    }

    /**
     * Builds the tablet view, wires the year picker, the month list and the time picker to the
     * shared selection, and returns the inflated root.
     */
    private View createTabletLayout(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View view = layoutInflater.inflate(R.layout.dateTimePickerTablet, viewGroup, false);
        yearPicker = (CalendarYearPickerView) view.findViewById(R.id.yearPicker);
        datePanel = (LinearLayout) view.findViewById(R.id.datePanel);
        timePanel = (LinearLayout) view.findViewById(R.id.timePanel);
        timePicker = (CalendarTimePickerView) timePanel.findViewById(R.id.timePicker);
        // Must come after the three panel lookups above, because the orientation layout changes
        // their layout params.
        applyLayoutForOrientation(requireActivity().getResources().getConfiguration().orientation, view);
        // The month view takes this fragment as its calendar model, so selectability, marks and
        // touches come from the methods below.
        monthCalendarView = new CalendarPickerView(requireActivity(), this, false);
        datePanel.addView(monthCalendarView);
        yearPicker.setOnYearChangeListener(new CalendarYearPickerView.YearChangeListener() {
            @Override
            public void onYearChanged(CalendarYearPickerView.SimpleCalendarYearPickerView calendarYearPickerView, int position, int count, int year, boolean animate) {
                DateTimePickerFragment.this.scrollMonthListTo(year, animate);
            }
        });
        // Opens the month list at the selected year and month; with no selection both are -1.
        monthCalendarView.getMonthListView().setSelection(monthCalendarView.toPosition(getSelectedYear(), getSelectedMonth()));
        monthCalendarView.setDateSelectListener(new CalendarPickerView.DateSelectListener() {
            @Override
            public void onDateSelected(int year, int month, int day) {
                // Keeps the year picker in step with a date picked in the month list, without
                // animation.
                DateTimePickerFragment.this.yearPicker.selectYear(year, false);
            }
        });
        if (selection != null) {
            timePicker.setTime(selection.hour, selection.minute);
        }
        timePicker.setEnableAppearanceChangeWhenRotate(true);
        timePicker.setDisplayModes(2, 1);
        timePicker.setOnTimeChangeListener(new CalendarTimePickerView.OnTimeChangeListener() {
            @Override
            public void onTimeChanged(CalendarTimePickerView calendarTimePickerView, int hour, int minute) {
                // A time change before any selection exists creates one from the current moment
                // with year -1, so only the hour and minute count and no date is implied.
                if (selection == null) {
                    selection = new SelectedDateTime(Calendar.getInstance());
                    selection.year = -1;
                }
                selection.hour = hour;
                selection.minute = minute;
                DateTimePickerFragment.this.validateSelection(selection);
                DateTimePickerFragment.this.notifySelectionChanged();
            }
        });
        // Year range comes from minDate and maxDate, which initDefaultSelection has already set.
        yearPicker.setYearRange(getMinYear(), getMaxYear(), getSelectedYear());
        return view;
    }

    /**
     * Moves the month list to the given year at month index initialRowOffset, which is 5, the
     * sixth Calendar month. Only animated year changes move the list; others leave it where it is.
     */
    private void scrollMonthListTo(int year, boolean animate) {
        if (animate) {
            monthCalendarView.getMonthListView().setSelection(monthCalendarView.toPosition(year, initialRowOffset));
        }
    }

    /**
     * Builds the phone view: a toggle button and a container holding the date fragment, with the
     * time fragment added on the first switch.
     */
    private View createPhoneLayout(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        FragmentActivity activity = requireActivity();
        View view = layoutInflater.inflate(R.layout.dateTimePickerPhone, viewGroup, false);
        toggleButton = (Button) view.findViewById(R.id.toggleButton);
        // The date pane is shown first, so the button starts by offering the time.
        toggleButton.setText(formatTime());
        toggleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Switching to time: the time fragment is built once and seeded with the current
                // hour and minute. It is added to the container the first time and only shown on
                // later switches.
                if (DateTimePickerFragment.this.showingDate) {
                    if (DateTimePickerFragment.this.timeFragment == null) {
                        DateTimePickerFragment.this.timeFragment = new CalendarTimeFragment();
                        DateTimePickerFragment.this.timeFragment.setTime(DateTimePickerFragment.this.selection.hour, DateTimePickerFragment.this.selection.minute);
                        DateTimePickerFragment.this.timeFragment.setOnTimeChangeListener(new CalendarTimePickerView.OnTimeChangeListener() {

                            @Override
                            public void onTimeChanged(CalendarTimePickerView calendarTimePickerView, int hour, int minute) {
                                if (DateTimePickerFragment.this.selection == null) {
                                    DateTimePickerFragment.this.selection = new SelectedDateTime(Calendar.getInstance());
                                    DateTimePickerFragment.this.selection.year = -1;
                                }
                                DateTimePickerFragment.this.selection.hour = hour;
                                DateTimePickerFragment.this.selection.minute = minute;
                                DateTimePickerFragment.this.validateSelection(DateTimePickerFragment.this.selection);
                                DateTimePickerFragment.this.notifySelectionChanged();
                            }
                        });
                    }
                    // Returning when the target pane is already visible avoids issuing a
                    // transaction that changes nothing and leaves showingDate in step with what is
                    // shown.
                    if (DateTimePickerFragment.this.timeFragment.isVisible()) {
                        return;
                    }
                    if (DateTimePickerFragment.this.timeFragment.isAdded()) {
                        activity.getSupportFragmentManager().beginTransaction().hide(DateTimePickerFragment.this.dateFragment).show(DateTimePickerFragment.this.timeFragment).commitAllowingStateLoss();
                    } else {
                        activity.getSupportFragmentManager().beginTransaction().hide(DateTimePickerFragment.this.dateFragment).add(R.id.pickerContainer, DateTimePickerFragment.this.timeFragment, "Time Picker").commitAllowingStateLoss();
                    }
                } else {
                    if (DateTimePickerFragment.this.dateFragment.isVisible()) {
                        return;
                    }
                    activity.getSupportFragmentManager().beginTransaction().hide(DateTimePickerFragment.this.timeFragment).show(DateTimePickerFragment.this.dateFragment).commitAllowingStateLoss();
                }
                boolean dateShown = DateTimePickerFragment.this.showingDate;
                // Flips the flag and then labels the button with the pane that is now hidden, so
                // the button always names what a click would switch to.
                DateTimePickerFragment.this.showingDate = dateShown = ! dateShown;
                if (dateShown) {
                    DateTimePickerFragment.this.toggleButton.setText(DateTimePickerFragment.this.formatTime());
                } else {
                    DateTimePickerFragment.this.toggleButton.setText(DateTimePickerFragment.this.formatDate());
                }
            }
        });
        // The date fragment is created only when absent; onDestroyView sets it to null, so each
        // new view builds a fresh one.
        if (dateFragment == null) {
            dateFragment = new DatePickerFragment();
            dateFragment.setDatePattern(datePattern);
            // The fragment's range is given in milliseconds from minDate and maxDate.
            dateFragment.updateDateRange(minDate.getTimeInMillis(), maxDate.getTimeInMillis(), Long.MIN_VALUE);
            dateFragment.setMultiSelect(false);
            ArrayList<Long> arrayList = new ArrayList<Long>();
            // The single-select list is seeded with the selection's moment; this relies on the
            // selection holding a real date at this point.
            arrayList.add(selection.toCalendar().getTimeInMillis());
            dateFragment.setSelectedTimes(arrayList);
            dateFragment.setSelectionListener(new DatePickerFragment.DateSelectionListener() {

                @Override
                public void onDatesSelected(SortedSet<String> sortedSet, DateFormatter formatter) {
                    if (sortedSet != null && sortedSet.size() != 0) {
                        // Takes the first string of the sorted set and parses it with the
                        // fragment's own formatter. Only year, month and day are copied, so the
                        // chosen hour and minute survive a date change.
                        String selected = sortedSet.iterator().next();
                        try {
                            Calendar calendar = CalendarPickerView.CalendarUtils.getDateFromMillis(formatter.parse(selected).getTime());
                            selection.year = calendar.get(Calendar.YEAR);
                            selection.month = calendar.get(Calendar.MONTH);
                            selection.day = calendar.get(Calendar.DAY_OF_MONTH);
                            notifySelectionChanged();
                        }
                        catch (ParseException parseException) {
                            // An unparseable string leaves the previous date in place; validation
                            // and notification below still run.
                            AppLog.ignore(parseException);
                        }
                    } else {
                        // An empty or null set clears only the date; hour and minute are kept.
                        selection.year = -1;
                    }
                    validateSelection(selection);
                    notifySelectionChanged();
                }
            });
        }
        // The date fragment is added on every view creation; onDestroyView removes both fragments, so they
        // are not duplicated after recreation.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.pickerContainer, dateFragment, "Date Picker").commitAllowingStateLoss();
        // The date fragment is the one just added, so the flag matches what is on screen.
        showingDate = true;
        return view;
    }

    @Override
    public Calendar getMaxDate() {
        return maxDate;
    }

    @Override
    public Calendar getMinDate() {
        return minDate;
    }

    @Override
    public int getMinYear() {
        // -1 when no minimum has been set yet; getMaxYear does the same for the maximum.
        return minDate != null ? minDate.get(Calendar.YEAR) : -1;
    }

    @Override
    public int getMaxYear() {
        return maxDate != null ? maxDate.get(Calendar.YEAR) : -1;
    }

    /**
     * Decides whether the month view lets a day be touched. Dates that getValidDate rejects are
     * never selectable. The minimum is cut back to the start of its day, so with a minimum of
     * 3/5/2020 14:30 the day 3/5/2020 is still selectable. The maximum is compared as stored.
     */
    @Override
    public boolean isSelectable(int year, int month, int day) {
        Calendar calendar = CalendarPickerView.CalendarUtils.getValidDate(year, month, day);
        boolean selectable = false;
        if (calendar != null) {
            // compare against the start of the minimum day
            Calendar dayStart = (Calendar)minDate.clone();
            dayStart.set(Calendar.HOUR_OF_DAY, 0);
            dayStart.set(Calendar.MINUTE, 0);
            dayStart.set(Calendar.SECOND, 0);
            if (!calendar.before(dayStart) && !calendar.after(maxDate)) {
                selectable = true;
            }
        }
        return selectable;
    }

    @Override
    public boolean isHighlighted(int year, int month, int day) {
        return false;
    }

    @Override
    public int getDayType(int year, int month, int day) {
        // Only the selected day gets type 3; every other day gets 0.
        if (isMarked(year, month, day)) {
            return 3;
        }
        return 0;
    }

    @Override
    public boolean isRangeSelectable() {
        return false;
    }

    @Override
    public boolean isMarked(int year, int month, int day) {
        // A cleared date has year -1, which never equals a real year, so nothing is marked then.
        return selection != null && selection.year == year && selection.month == month && selection.day == day;
    }

    public int getSelectedMonth() {
        return selection != null ? selection.month : -1;
    }

    public int getSelectedYear() {
        return selection != null ? selection.year : -1;
    }

    @Override
    public List<Calendar> getTimesForDate(Calendar calendar, boolean use24Hour) {
        // Returns a one-element list holding the selection when the asked day is the selected day,
        // otherwise null.
        if (selection != null && DateRangeDialog.compareToDate(calendar, selection.year, selection.month, selection.day) == 0) {
            return Collections.singletonList(selection.toCalendar());
        }
        return null;
    }

    @Override
    public boolean isTimeEnabled() {
        return true;
    }

    @Override
    public boolean isUse24Hour() {
        return true;
    }

    @Override
    public CalendarPickerView.DayTouchListener getDayTouchListener() {
        // On first request builds the handler the month view calls on each day touch.
        if (daySelectionHandler == null) {
            daySelectionHandler = new CalendarPickerView.DayTouchListener() {

                @Override
                public int onDayTouched(int year, int month, int day) {
                    if (selection == null) {
                        // A touch before any selection exists starts from the current moment, so
                        // hour and minute get values.
                        selection = new SelectedDateTime(Calendar.getInstance());
                    }
                    // Returns 2 when a day becomes selected and 1 when the touch cleared the
                    // selection.
                    int touchResult = 2;
                    if (selection.year == year && selection.month == month && selection.day == day) {
                        // touching the selected day clears the selection
                        selection.year = -1;
                        selection.month = -1;
                        selection.day = -1;
                        touchResult = 1;
                    } else {
                        selection.year = year;
                        selection.month = month;
                        selection.day = day;
                    }
                    ((BaseAdapter)monthCalendarView.getMonthListView().getAdapter()).notifyDataSetChanged();
                    DateTimePickerFragment.this.validateSelection(selection);
                    DateTimePickerFragment.this.notifySelectionChanged();
                    return touchResult;
                }
            };
        }
        return daySelectionHandler;
    }

    @Override
    public CalendarPickerView.RangeSelectListener getRangeSelectListener() {
        return null;
    }

    public void setDateTimeListener(DateTimeListener dateTimeListener) {
        this.dateTimeListener = dateTimeListener;
    }

    /**
     * Replaces the formatters; a null pattern falls back to DateFormatter's default date, time or
     * date-time instance. Must be called before the phone view is created for the date pattern to
     * reach the date fragment.
     */
    public void setFormats(String dateInputPattern, String timeInputPattern, String dateTimePattern) {
        datePattern = dateInputPattern;
        dateFormatter = dateInputPattern == null ? DateFormatter.getDateInstance(2) : DateFormatter.getInstance(dateInputPattern);
        timeFormatter = timeInputPattern == null ? DateFormatter.getTimeInstance(2) : DateFormatter.getInstance(timeInputPattern);
        dateTimeFormatter = dateTimePattern == null ? DateFormatter.getDefaultInstance() : DateFormatter.getInstance(dateTimePattern);
    }

    public void setChangeListener(DataItem.PromptValidationListener promptValidationListener) {
        changeListener = promptValidationListener;
    }

    /**
     * Has effect only once both minDate and maxDate are set. A null argument clears the selection,
     * so the next onCreateView picks a default. It neither validates nor notifies listeners; it
     * only redraws the month list if the tablet view exists.
     */
    public void setSelectedTime(Long timeMillis) {
        if (minDate != null && maxDate != null) {
            Calendar calendar = Calendar.getInstance();
            // A non-lenient calendar rejects out-of-range field values instead of rolling them
            // over.
            calendar.setLenient(false);
            if (timeMillis != null) {
                calendar.setTimeInMillis(timeMillis);
                selection = new SelectedDateTime(calendar);
            } else {
                selection = null;
            }
            if (monthCalendarView != null) {
                ((BaseAdapter)monthCalendarView.getMonthListView().getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads layout sizes and the screen size class here, before onCreateView needs isTablet to
     * choose a layout.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Resources resources = activity.getResources();
        panelWidth = resources.getDimensionPixelSize(R.dimen.timePanelWidth);
        panelHeight = resources.getDimensionPixelSize(R.dimen.timePanelHeight);
        panelSideMargin = resources.getDimensionPixelOffset(R.dimen.panelSideMargin);
        pickerSideMargin = resources.getDimensionPixelOffset(R.dimen.pickerSideMargin);
        yearPickerSideMargin = resources.getDimensionPixelSize(R.dimen.yearPickerLandscapeMargin);
        yearPickerTopMargin = resources.getDimensionPixelSize(R.dimen.yearPickerPortraitMargin);
        panelTopMargin = resources.getDimensionPixelOffset(R.dimen.panelTopMargin);
        noSelectionText = getString(R.string.noSelection);
        isTablet = MstrApplication.getInstance().isLargeScreen();
    }

    public void setRangeMessages(String startMessage, String endMessage) {
        rangeStartMessage = startMessage;
        rangeEndMessage = endMessage;
    }

    /**
     * Checks the selection against the range, shows or hides the error dialog and reports the
     * outcome to the change listener. Returns the result.
     */
    public boolean validateSelection(SelectedDateTime selectedDateTime) {
        // && binds tighter than ||, so null or no date counts as valid, and otherwise both bounds
        // are checked inclusively in milliseconds. Example: a selection equal to maxDate to the
        // millisecond is valid; one millisecond later is not.
        boolean valid = selectedDateTime == null || selectedDateTime.year == -1 || selectedDateTime.toCalendar().getTimeInMillis() >= minDate.getTimeInMillis() && selectedDateTime.toCalendar().getTimeInMillis() <= maxDate.getTimeInMillis();
        // No dialog appears when neither range message is set, though the result is still
        // reported.
        if (!valid && (rangeStartMessage != null || rangeEndMessage != null)) {
            String message = "Error: ";
            // Both messages give the out-of-range text, only the end gives the after-maximum text,
            // only the start gives the before-minimum text.
            if (rangeStartMessage != null && rangeEndMessage != null) {
                message = message + getResources().getString(R.string.dateOutOfRange, rangeStartMessage, rangeEndMessage);
            } else if (rangeStartMessage == null && rangeEndMessage != null) {
                message = message + getResources().getString(R.string.dateAfterMax, rangeEndMessage);
            } else if (rangeStartMessage != null && rangeEndMessage == null) {
                message = message + getResources().getString(R.string.dateBeforeMin, rangeStartMessage);
            }
            if (errorDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setMessage(message);
                builder.setTitle(getResources().getString(R.string.errorTitle));
                builder.setPositiveButton("OK", null);
                errorDialog = builder.show();
            } else {
                errorDialog.setMessage(message);
                if (!errorDialog.isShowing()) {
                    errorDialog.show();
                }
            }
        } else if (valid) {
            // A valid selection dismisses an error dialog left open by an earlier invalid one.
            Dialog dialog = errorDialog;
            if (dialog != null && dialog.isShowing()) {
                errorDialog.dismiss();
            }
        }
        // The listener hears the result of every validation, valid or not.
        if (changeListener != null) {
            changeListener.notifyChanged(this, valid);
        }
        return valid;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        initDefaultSelection();
        View view = isTablet ? this.createTabletLayout(layoutInflater, viewGroup) : this.createPhoneLayout(layoutInflater, viewGroup);
        this.notifySelectionChanged();
        this.validateSelection(this.selection);
        return view;
    }

    /**
     * Uses earliestDate and latestDate when no range was set. The selection defaults to now when
     * now is inside the range, otherwise to the middle of the range. For example, 1/1/2000 to
     * 1/1/2002 with now outside gives about noon on 1/1/2001.
     */
    private void initDefaultSelection() {
        if (minDate == null) {
            minDate = (Calendar)earliestDate.clone();
        }
        if (maxDate == null) {
            maxDate = (Calendar)latestDate.clone();
        }
        if (selection == null) {
            Calendar calendar = Calendar.getInstance();
            long now = System.currentTimeMillis();
            if (now >= minDate.getTimeInMillis() && now <= maxDate.getTimeInMillis()) {
                calendar.setTimeInMillis(now);
            } else {
                calendar.setTimeInMillis((minDate.getTimeInMillis() + maxDate.getTimeInMillis()) / 2);
            }
            selection = new SelectedDateTime(calendar);
        }
    }

    /**
     * Phone layout only: removes both child fragments and sets them to null, so the next
     * onCreateView builds and adds new ones rather than adding the same fragment twice.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (!this.isTablet) {
            FragmentManager fragmentManager = this.requireActivity().getSupportFragmentManager();
            if (fragmentManager != null) {
                if (fragmentManager.beginTransaction() == null) {
                    return;
                }
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                if (this.dateFragment != null) {
                    transaction.remove(this.dateFragment);
                    this.dateFragment = null;
                }
                if (this.timeFragment != null) {
                    transaction.remove(this.timeFragment);
                    this.timeFragment = null;
                }
                // No commit is made while the activity is finishing; an exception from the commit
                // is swallowed and the fields stay null.
                if (!this.requireActivity().isFinishing()) {
                    try {
                        transaction.commitAllowingStateLoss();
                        return;
                    }
                    catch (Exception exception) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Re-lays out the tablet panels when the orientation changes while the view is kept.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        applyLayoutForOrientation(configuration.orientation, getView());
    }

    /**
     * Tablet only. Portrait stacks the date panel above a fixed-height time panel at the bottom.
     * Landscape places the date panel left of a fixed-width time panel on the right. addRule only
     * adds rules, so each branch first zeroes the rules the other branch set before adding its
     * own.
     */
    private void applyLayoutForOrientation(int orientation, View view) {
        if (this.isTablet) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                ViewGroup.MarginLayoutParams yearParams = (ViewGroup.MarginLayoutParams)this.yearPicker.getLayoutParams();
                int margin = this.yearPickerTopMargin;
                yearParams.setMargins(margin, 0, margin, 0);
                this.yearPicker.setLayoutParams(yearParams);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.datePanel.getLayoutParams();
                layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                // Zero height with ALIGN_PARENT_TOP and ABOVE the time panel makes the date panel
                // fill the space above it.
                layoutParams.height = 0;
                margin = this.pickerSideMargin;
                layoutParams.setMargins(margin, 0, margin, 0);
                int[] rules = layoutParams.getRules();
                rules[RelativeLayout.ALIGN_PARENT_LEFT] = 0;
                rules[RelativeLayout.LEFT_OF] = 0;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ABOVE, R.id.timePanel);
                this.datePanel.setLayoutParams(layoutParams);
                layoutParams = (RelativeLayout.LayoutParams)this.timePanel.getLayoutParams();
                layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = this.panelHeight;
                layoutParams.setMargins(0, 0, 0, 0);
                rules = layoutParams.getRules();
                rules[RelativeLayout.ALIGN_PARENT_RIGHT] = 0;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                this.timePanel.setLayoutParams(layoutParams);
            }
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ViewGroup.MarginLayoutParams yearParams = (ViewGroup.MarginLayoutParams)this.yearPicker.getLayoutParams();
                int margin = this.yearPickerSideMargin;
                yearParams.setMargins(margin, 0, margin, 0);
                this.yearPicker.setLayoutParams(yearParams);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.datePanel.getLayoutParams();
                // Zero width with ALIGN_PARENT_LEFT and LEFT_OF the time panel makes the date
                // panel fill the space left of it.
                layoutParams.width = 0;
                layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                layoutParams.setMargins(this.panelSideMargin, 0, 0, 0);
                int[] rules = layoutParams.getRules();
                rules[RelativeLayout.ALIGN_PARENT_TOP] = 0;
                rules[RelativeLayout.ABOVE] = 0;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.timePanel);
                this.datePanel.setLayoutParams(layoutParams);
                layoutParams = (RelativeLayout.LayoutParams)this.timePanel.getLayoutParams();
                layoutParams.width = this.panelWidth;
                layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                layoutParams.setMargins(0, this.panelTopMargin, this.panelSideMargin, 0);
                rules = layoutParams.getRules();
                rules[RelativeLayout.ALIGN_PARENT_BOTTOM] = 0;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                this.timePanel.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Receives the selection formatted with dateTimeFormatter, or null when no date is chosen.
     */
    public static interface DateTimeListener {
        public void onDateTimeChanged(String value);
    }

    /**
     * Mutable holder for the picked fields, shared by every handler. month follows Calendar.MONTH,
     * counting from 0, and hour is 0 to 23. Year, month and day are set to -1 to mean no date.
     */
    private class SelectedDateTime {
        int year;
        int month;
        int day;
        int hour;
        int minute;

        /**
         * Copies the fields from the given calendar; a null calendar is rejected with
         * IllegalArgumentException.
         */
        public SelectedDateTime(Calendar calendar) {
            if (calendar == null) {
                throw new IllegalArgumentException();
            }
            calendar.getTimeInMillis();
            this.year = calendar.get(Calendar.YEAR);
            this.month = calendar.get(Calendar.MONTH);
            this.day = calendar.get(Calendar.DAY_OF_MONTH);
            this.hour = calendar.get(Calendar.HOUR_OF_DAY);
            this.minute = calendar.get(Calendar.MINUTE);
        }

        /**
         * Rebuilds a Calendar from the stored fields. It returns null when any date field is -1 or
         * getValidDate rejects the date, for example day 31 in a 30-day month. Seconds are not set
         * here.
         */
        public Calendar toCalendar() {
            if (this.year != -1 && this.month != -1 && this.day != -1) {
                Calendar calendar = CalendarPickerView.CalendarUtils.getValidDate(this.year, this.month, this.day);
                if (calendar != null) {
                    calendar.set(Calendar.HOUR_OF_DAY, this.hour);
                    calendar.set(Calendar.MINUTE, this.minute);
                }
                return calendar;
            }
            return null;
        }
    }

}
