/*
 * Inline picker for a start and an end date, with optional time, built on a ViewPager holding one
 * CalendarPickerView page per year; the inner adapter also serves as the calendar model those
 * pages query for day styling, touches and times. configure must run first: it copies the inputs,
 * sets the year bounds and only then builds and wires the views. The arrows, today button,
 * month/year popup and programmatic range changes all go through showMonth, which keeps the year
 * and month fields, the pager page and the week list in step. The startSelected flag decides
 * whether day taps and time changes edit the start or the end, and edits are reported through
 * notifySelectionChanged.
 */
package com.ralrerix.android.ui.view.selector;

import com.ralrerix.android.R;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.ui.view.CalendarPickerView;
import com.ralrerix.android.ui.view.CalendarTimePickerView;
import com.ralrerix.android.ui.view.PageProvider;
import com.ralrerix.android.ui.view.PickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Inline view for selecting a start and an end date, optionally with time.
 */
public class CalStaticSelectionView extends BaseSelectorLayout {

    private TextView startLabel; // label for start date or -- Select --
    private TextView endLabel; // label for end date or --Select --
    private TextView todayButton;
    private IconFontTextView prevButton;
    private IconFontTextView nextButton;
    private TextView titleView; // label showing the current month and year
    /**
     * Selected start and end; these can be set to null when a later edit puts start after end, so
     * every reader checks for null.
     */
    private Calendar startCal = Calendar.getInstance();
    private Calendar endCal = Calendar.getInstance();
    /**
     * In range mode a tapped day is stored here first, and is only copied into startCal or endCal
     * once the time listener supplies hour and minute.
     */
    private Calendar startTime = Calendar.getInstance();
    private Calendar endTime = Calendar.getInstance();
    /**
     * Outer bounds copied in configure; the adapter uses them to flag days outside the allowed
     * span.
     */
    private Calendar minDate;
    private Calendar maxDate;
    private boolean rangeMode;
    private boolean startSelected = true; // if true start date is selected
    private ViewPager pager;
    /**
     * Month (0-11) and year currently shown; the pager position is always year minus
     * pageSource.getMinYear().
     */
    private int month, year;
    private CalendarPickerView.CalendarModel pageSource;
    private Drawable selectedBackground; // used to highlight selected date
    /**
     * Set once the first scroll callback has posted a week-list scroll, so later scroll callbacks
     * while it is set post nothing more.
     */
    private boolean pageSettling = false;
    private boolean showTimeSection;
    /**
     * Defaults that configure may widen but never narrow, within 1 to 10000; they size the pager,
     * e.g. 2100 - 1900 + 1 = 201 pages.
     */
    private int minYear = 1900, maxYear = 2100;
    /**
     * Month/year popup; kept so a second tap on the title and dismissMonthPicker can close the
     * current one.
     */
    PopupWindow monthPicker;

    public CalStaticSelectionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalStaticSelectionView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Return a label to show for a date. If date is null returns a label
     * indicating no date has been selected.
     */
    private String formatDateLabel(Calendar cal, int selectMessage) {
        // A null date gives the string resource passed in, such as the start or end select prompt,
        // instead of a formatted date.
        if (cal == null) {
            return getContext().getString(selectMessage);
        }
        return DateRangeSelector.formatDateLabel(getContext(), cal, rangeMode);
    }

    /**
     * Needs the fields set by configure (showTimeSection, year, month, startCal, endCal) because
     * it reads them while wiring the views and setting the first page.
     */
    private void initViews() {
        selectedBackground = getContext()
                .getResources()
                .getDrawable(R.drawable.date_range_selected);

        pager = (ViewPager) findViewById(R.id.calendar_pager); // scrolling
                                                                        // calendar
                                                                        // pages
        todayButton = (TextView) findViewById(R.id.today_button);
        todayButton.setOnClickListener(this.clickListener);
        startLabel = (TextView) findViewById(R.id.start_date_label);
        endLabel = (TextView) findViewById(R.id.end_date_label);

        View startClickArea = findViewById(R.id.start_date_area);
        startClickArea.setOnClickListener(this.clickListener);
        View endClickArea = findViewById(R.id.end_date_area);
        endClickArea.setOnClickListener(this.clickListener);

        if (this.showTimeSection) {
            // show the time section
            findViewById(R.id.time_section).setVisibility(VISIBLE);
        }

        CalendarPagerAdapter adapter = new CalendarPagerAdapter();
        pager.setAdapter(adapter);
        this.pageSource = adapter;

        // listen for page changes
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // The page position maps back to a year, e.g. position 124 with min year 1900
                // gives 2024; the month is kept so the new page opens on the same month.
                year = position + pageSource.getMinYear();
                updateTitleText();
                scrollWeekListTo(year, month);
                updateTodayVisibility();
                updateArrows();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The target page may not have its week list laid out yet, so the scroll is posted
                // to run after the current layout pass.
                if (!pageSettling) {
                    CalStaticSelectionView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollWeekListTo(year, month);
                        }
                    });
                    pageSettling = true;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        titleView = (TextView) findViewById(R.id.month_year_title);
        titleView.setOnClickListener(this.clickListener);
        prevButton = (IconFontTextView) findViewById(R.id.previous_year);
        prevButton.setOnClickListener(this.clickListener);
        nextButton = (IconFontTextView) findViewById(R.id.next_year);
        nextButton.setOnClickListener(this.clickListener);

        this.contentView = (View) findViewById(R.id.selector_content);

        // Opens the pager on the configured year, e.g. 2024 - 1900 = page 124, before the labels
        // and controls are refreshed.
        pager.setCurrentItem(year - pageSource.getMinYear());
        updateTitleText();
        updateStartLabel();
        updateEndLabel();
        updateTodayVisibility();
        updateArrows();
    }

    /**
     * Defaults to true; becomes false when the first 'm' in the lowercased best pattern for year
     * plus abbreviated month is at or after the first 'y', and any exception keeps the default.
     */
    private boolean isYearFirst() {
        boolean yearFirst = true;
        try {
            String pattern = DateFormat.getBestDateTimePattern(
                    Locale.getDefault(), "yyyyMMM");
            pattern = pattern.toLowerCase();
            int yearIndex = pattern.indexOf('y');
            int monthIndex = pattern.indexOf('m');
            if (monthIndex >= yearIndex) {
                yearFirst = false;
            }

        } catch (Exception e) {
            // use default in case of error
        }
        return yearFirst;
    }

    /**
     * Pages are found by the Integer year tag set in instantiateItem; if that page is not
     * instantiated yet nothing happens, so callers may retry after layout.
     */
    private void scrollWeekListTo(int year, int month) {
        CalendarPickerView row = (CalendarPickerView) pager
                .findViewWithTag(year);
        if (row != null) {
            int index = CalendarPickerView.CalendarUtils.getWeekIndex(pageSource.getMinDate(),
                    year, month);
            AbsListView weekList = row.getWeekListView();
            weekList.setSelection(index);
        }
    }

    /**
     * The year picker lists every pager year, e.g. 1900 to 2100, and starts on year - minYear; the
     * month picker lists the month names and starts on the month index.
     */
    private void setupPickers(PickerView first, PickerView second) {
        first.setAdapterWithSelection(new PageProvider() {
            @Override
            public int getPageCount() {
                return pageSource.getMaxYear() - pageSource.getMinYear() + 1;
            }

            @Override
            public String getPageTitle(int position) {
                return String.valueOf(pageSource.getMinYear() + position);
            }

            @Override
            public int getStartIndex() {
                return R.layout.legacy_menu_item;
            }
        }, year - pageSource.getMinYear());

        final List<String> monthNames = CalendarUtils.getMonthNames();
        second.setAdapterWithSelection(new PageProvider() {
            @Override
            public int getPageCount() {
                return monthNames.size();
            }

            @Override
            public String getPageTitle(int position) {
                return monthNames.get(position);
            }

            @Override
            public int getStartIndex() {
                return R.layout.legacy_menu_item;
            }

        }, month);
    }

    /**
     * A popup already showing is dismissed first, which still runs its dismiss listener, so its
     * pending choice is applied before a new popup replaces it.
     */
    private void showMonthPicker() {
        if (monthPicker != null) {
            monthPicker.dismiss();
        }
        monthPicker = new PopupWindow();
        View monthPickerView = LayoutInflater.from(getContext()).inflate(
                R.layout.month_picker, null);
        PickerView first = (PickerView) monthPickerView
                .findViewById(R.id.first_picker);
        PickerView second = (PickerView) monthPickerView
                .findViewById(R.id.second_picker);
        // Swaps which picker view gets the year list and which gets the month list, based on
        // isYearFirst.
        if (isYearFirst()) {
            // switch the pickers
            PickerView temp = second;
            second = first;
            first = temp;
        }
        setupPickers(first, second);

        monthPicker.setContentView(monthPickerView);
        monthPicker.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        monthPicker.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        monthPicker.setOutsideTouchable(true);
        monthPicker.setFocusable(true);
        monthPicker.setBackgroundDrawable(getContext().getResources()
                .getDrawable(R.drawable.popup_background)); // for back button
                                                                  // to work
        monthPicker.setElevation(30);

        // The popup is placed at the title's top-left corner in window coordinates so it covers
        // the title it was opened from.
        int[] location = new int[2];
        titleView.getLocationInWindow(location);
        monthPicker.showAtLocation(titleView, Gravity.START
                | Gravity.TOP, location[0], location[1]);
        final PickerView yearPicker = first;
        final PickerView monthNamePicker = second;
        monthPicker.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Picker positions convert back to values, e.g. year position 124 with min 1900
                // gives 2024 and month position 3 gives April; only a real change calls showMonth.
                int newYear = yearPicker.getSelectedPosition() + pageSource.getMinYear();
                int newMonth = monthNamePicker.getSelectedPosition();
                if (newYear != year || newMonth != month) {
                    showMonth(newYear, newMonth);
                }
                // Detaching the listener after it runs makes sure this choice is applied a single
                // time.
                monthPicker.setOnDismissListener(null);
            }
        });
    }

    /**
     * Stops any scrolling of the week list on the current calendar page.
     */
    private void refreshCurrentPage() {
        // The current page is looked up through the same year tag used by scrollWeekListTo.
        int currentPage = pager.getCurrentItem();
        final int pageNumber = currentPage + pageSource.getMinYear();
        final CalendarPickerView row = (CalendarPickerView) pager
                .findViewWithTag(pageNumber);
        if (row != null) {
            AbsListView weekListView = row.getWeekListView();
            if (weekListView != null) {
                // A zero-distance smooth scroll halts any fling still running, so it does not
                // fight the page switch that follows.
                weekListView.smoothScrollBy(0, 0);
            }
        }
    }

    /**
     * Switching focus to the end updates both labels' highlight and scrolls to the end's month
     * when an end date exists; nothing happens if the end already has focus.
     */
    private void selectEndDate() {
        if (startSelected) {
            startSelected = false;
            updateStartLabel();
            updateEndLabel();
            if (endCal != null) {
                // scroll to selected end date
                showMonth(endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH));
            }
        }
    }

    private void selectStartDate() {
        if (!startSelected) {
            startSelected = true;
            updateStartLabel();
            updateEndLabel();
            if (startCal != null) {
                // scroll to selected start date
                showMonth(startCal.get(Calendar.YEAR),
                        startCal.get(Calendar.MONTH));
            }
        }
    }

    /**
     * Uses the device's current date, so the target month follows the default time zone and
     * locale.
     */
    private void goToToday() {
        Calendar today = Calendar.getInstance();
        showMonth(today.get(Calendar.YEAR), today.get(Calendar.MONTH));
    }

    /**
     * Scrolls to the month specified by year and month.
     * 
     * @param year
     *            four digit year
     * @param month
     *            0-11 month to scroll to
     */
    private void showMonth(int year, int month) {
        // Years outside the pager's span or months outside 0-11 are ignored, which is what stops
        // the arrows at the first and last year.
        if (year < pageSource.getMinYear() || year > pageSource.getMaxYear()
                || month < 0 || month > 11) {
            return;
        }
        // Halts the old page's week list before the pager moves away from it.
        refreshCurrentPage();
        // Fields are set before setCurrentItem so onPageSelected, if it fires, reads the new month
        // when it recomputes the year.
        this.year = year;
        this.month = month;
        pager.setCurrentItem(year - pageSource.getMinYear());
        scrollWeekListTo(this.year, this.month);
        updateTitleText();
        updateTodayVisibility();
        updateArrows();
    }

    /**
     * Only the arrow colours change at the ends of the span; a click there still reaches
     * showMonth, which ignores the out-of-range year.
     */
    private void updateArrows() {
        prevButton
                .setTextColor(getContext().getResources().getColor(
                        year == pageSource.getMinYear() ? R.color.arrow_disabled
                                : R.color.arrow_enabled));
        nextButton
                .setTextColor(getContext().getResources().getColor(
                        year == pageSource.getMaxYear() ? R.color.arrow_disabled
                                : R.color.arrow_enabled));
    }

    /**
     * Shows the end date and highlights it when the end date is selected.
     */
    private void updateEndLabel() {
        endLabel.setText(formatDateLabel(endCal, R.string.date_range_end_select));
        if (!startSelected) {
            endLabel.setTypeface(null, Typeface.BOLD);
            endLabel.setBackground(this.selectedBackground);
        } else {
            endLabel.setTypeface(null, Typeface.NORMAL);
            endLabel.setBackground(null);
        }

    }

    /**
     * Shows the start date and highlights it when the start date is selected.
     */
    private void updateStartLabel() {
        startLabel.setText(formatDateLabel(startCal,
                R.string.date_range_start_select));
        if (startSelected) {
            startLabel.setTypeface(null, Typeface.BOLD);
            startLabel.setBackground(this.selectedBackground);
        } else {
            startLabel.setTypeface(null, Typeface.NORMAL);
            startLabel.setBackground(null);
        }

    }

    private void updateTodayVisibility() {
        Calendar today = Calendar.getInstance();
        // The today button is hidden only while the shown month and year match today's.
        if (today.get(Calendar.YEAR) != year || today.get(Calendar.MONTH) != month) {
            todayButton.setVisibility(View.VISIBLE);
        } else {
            todayButton.setVisibility(View.GONE);
        }
    }

    private void updateTitleText() {
        titleView.setText(CalendarUtils.formatMonthYear(year, month));
    }

    /**
     * Dismiss any popups that may be showing.
     */
    protected void dismissMonthPicker() {
        // The listener is removed before dismissing so closing the popup this way does not apply
        // the picker's choice.
        if (monthPicker != null) {
            monthPicker.setOnDismissListener(null);
            monthPicker.dismiss();
        }
    }

    /**
     * Set range of selected dates.
     * 
     * @param first
     *            start date
     * @param second
     *            end date
     */
    void setDateRange(Calendar first, Calendar second) {
        // A null date or a start later than the end leaves the current selection unchanged.
        if (first == null || second == null
                || first.getTimeInMillis() > second.getTimeInMillis()) {
            return;
        }
        Calendar firstCal = first;
        Calendar secondCal = second;

        int firstYear = firstCal.get(Calendar.YEAR);
        int secondYear = secondCal.get(Calendar.YEAR);
        // Years outside minYear..maxYear are replaced by the pager's first or last date, e.g. a
        // start in 1850 with min year 1900 becomes 1 January 1900.
        if (firstYear < minYear) {
            firstCal = pageSource.getMinDate();
        } else if (firstYear > maxYear) {
            firstCal = pageSource.getMaxDate();
        }
        if (secondYear < minYear) {
            secondCal = pageSource.getMinDate();
        } else if (secondYear > maxYear) {
            secondCal = pageSource.getMaxDate();
        }
        if (startCal == null) {
            startCal = Calendar.getInstance();
        }
        // setTime copies only the instant, so startCal and endCal never become the same objects as
        // the caller's or the adapter's bound dates.
        startCal.setTime(firstCal.getTime());
        if (endCal == null) {
            endCal = Calendar.getInstance();
        }
        endCal.setTime(secondCal.getTime());
        updateStartLabel();
        updateEndLabel();
        // The view scrolls to the start's month, after which listeners are told of the new range.
        showMonth(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH));
        notifySelectionChanged();
    }

    /**
     * Each Calendar passed in must be non-null; they are cloned so later changes by the caller do
     * not reach this view.
     */
    void configure(Calendar start, Calendar end, boolean range,
            boolean showTime, Calendar minDate, Calendar maxDate) {
        startCal = (Calendar) start.clone();
        endCal = (Calendar) end.clone();
        rangeMode = range;
        showTimeSection = showTime;
        this.minDate = (Calendar) minDate.clone();
        this.maxDate = (Calendar) maxDate.clone();
        // Example: default 1900 with minDate in 1850 and start in 2024 gives min(1900, 1850) =
        // 1850; maxYear grows the same way from the later of maxDate and end, capped at 10000.
        minYear = Math.max(1, Math.min(minYear,
                Math.min(minDate.get(Calendar.YEAR), start.get(Calendar.YEAR))));
        maxYear = Math.min(10000, Math.max(maxYear,
                Math.max(maxDate.get(Calendar.YEAR), end.get(Calendar.YEAR))));

        // make sure currently selected year is in range
        int startingYear = start.get(Calendar.YEAR);
        // Clamps the opening year into the pager's span; the opening month comes from start either
        // way.
        year = startingYear < minYear ? minYear : startingYear > maxYear ? maxYear
                : startingYear;
        month = start.get(Calendar.MONTH);
        initViews();
    }

    /**
     * Returns the live field, not a copy, and it may be null after edits that clear an inverted
     * end.
     */
    public Calendar getEndCal() {
        return endCal;
    }

    /**
     * Same as getEndCal: live object, possibly null after a start/end inversion.
     */
    public Calendar getStartCal() {
        return startCal;
    }

    /**
     * 
     * @return text for title view showing date or date range
     */
    CharSequence getTitleRangeText() {
        // Builds from the labels' current text, so it reflects prompts such as the select messages
        // when a date is missing.
        CharSequence startText = startLabel.getText();
        CharSequence endText = endLabel.getText();
        // In single-date mode equal start and end labels collapse into one text instead of "X -
        // X".
        if (!rangeMode && startText.equals(endText)) {
            return startText;
        }
        return startText + " - " + endText;
    }

    /**
     * Supplies one CalendarPickerView page per year and answers that page's model queries from the
     * outer view's selection state.
     */
    private class CalendarPagerAdapter extends PagerAdapter implements
            CalendarPickerView.CalendarModel {

        private CalendarPickerView.DayTouchListener dayStyleProvider;
        private Calendar minDate;
        private Calendar maxDate;

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are created fresh for each position; the year tag is how the outer view finds
            // a page later.
            int year = position + getMinYear();
            CalendarPickerView row = new CalendarPickerView(getContext(), this,
                    true);
            // The page index lets dayListener ignore reports from pages other than the one
            // currently shown.
            row.setPageIndex(position);
            if (row.getParent() != null) {
                ((ViewGroup) row.getParent()).removeView(row);
            }
            row.setTag(Integer.valueOf(year));
            row.addDateListener(dayListener);
            row.setOnTimeChangeListener(timeListener);
            container.addView(row);
            return row;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return getMaxYear() - getMinYear() + 1;
        }

        @Override
        public int getMinYear() {
            return minYear;
        }

        @Override
        public int getMaxYear() {
            return maxYear;
        }

        @Override
        public Calendar getMinDate() {
            // Built on first use from getMinYear and cached, so a later change to minYear does not
            // alter this value.
            if (minDate == null) {
                minDate = Calendar.getInstance();
                minDate.set(getMinYear(), Calendar.JANUARY, 1, 0, 0);
            }
            return minDate;
        }

        @Override
        public Calendar getMaxDate() {
            if (maxDate == null) {
                maxDate = Calendar.getInstance();
                maxDate.set(getMaxYear(), Calendar.DECEMBER, 31, 0, 0);
            }
            return maxDate;
        }

        /**
         * getValidDate returns null for day numbers the month lacks, so those cells can never be
         * chosen before the bound check runs.
         */
        @Override
        public boolean isSelectable(int year, int month, int day) {
            // do not accept invalid date such as April 31
            Calendar cal = CalendarPickerView.CalendarUtils.getValidDate(year, month, day);
            if (cal == null) {
                return false;
            }
            return !(cal.before(this.minDate) || cal.after(this.maxDate));
        }

        @Override
        public boolean isHighlighted(int year, int month, int day) {
            Calendar outerMin = CalStaticSelectionView.this.minDate;
            Calendar outerMax = CalStaticSelectionView.this.maxDate;
            // With either outer bound missing nothing is highlighted; otherwise days before
            // minDate or after maxDate are, as ordered by compareToDate.
            return !(outerMin == null || outerMax == null)
                    && (DateRangeDialog.compareToDate(outerMin, year, month, day) > 0
                            || DateRangeDialog.compareToDate(outerMax, year, month, day) < 0);
        }

        @Override
        public boolean isRangeSelectable() {
            return false;
        }

        @Override
        public boolean isTimeEnabled() {
            return rangeMode;
        }

        @Override
        public boolean isMarked(int year, int month, int day) {
            return false;
        }

        @Override
        public boolean isUse24Hour() {
            return false;
        }

        @Override
        public int getDayType(int year, int month, int day) {
            // A missing start counts as 1 and a missing end as -1, so with either end unset no day
            // reaches the in-range case, and only the end that exists can match its own day.
            int comparedToStart = startCal != null ? DateRangeDialog.compareToDate(startCal,
                    year, month, day) : 1;
            int comparedToEnd = endCal != null ? DateRangeDialog.compareToDate(endCal, year,
                    month, day) : -1;
            if (comparedToStart < 0 && comparedToEnd > 0) {
                return 4; // within range
            }
            if (comparedToStart == 0 && comparedToEnd == 0) {
                return 3; // start and end are on same day
            }
            if (comparedToStart == 0) {
                return 1; // start date
            }
            if (comparedToEnd == 0) {
                return 2; // end date
            }
            return 0;
        }

        @Override
        public CalendarPickerView.RangeSelectListener getRangeSelectListener() {
            return null;
        }

        @Override
        public CalendarPickerView.DayTouchListener getDayTouchListener() {
            if (this.dayStyleProvider == null) {
                this.dayStyleProvider = new CalendarPickerView.DayTouchListener() {
                    @Override
                    public int onDayTouched(int year, int month, int day) {
                        // While the inherited visible flag is set, touches return -1 and leave the
                        // selection unchanged.
                        if (CalStaticSelectionView.this.visible) {
                            return -1; // ignore touches
                        }
                        // In single-date mode the tapped day becomes the start at once, keeping
                        // the old time of day; an end earlier than it is cleared, and focus then
                        // moves to the end.
                        if (startSelected) {
                            if (!rangeMode) {
                                if (startCal == null) {
                                    startCal = Calendar.getInstance();
                                }
                                startCal.set(year, month, day);
                                updateStartLabel();
                                if (endCal != null) {
                                    if (DateRangeDialog.compareToCalendar(startCal, endCal) > 0) {
                                        endCal = null;
                                        updateEndLabel();
                                    }
                                    notifySelectionChanged();
                                }
                                selectEndDate();
                            } else {
                                // In range mode only the day is stored; startCal changes later,
                                // when the time listener adds the hour and minute.
                                startTime.set(year, month, day);
                            }

                        } else {
                            // Mirror of the start branch for the end, except focus stays on the
                            // end afterwards; a start later than the new end is cleared.
                            if (!rangeMode) {
                                if (endCal == null) {
                                    endCal = Calendar.getInstance();
                                }
                                endCal.set(year, month, day);
                                updateEndLabel();
                                if (startCal != null) {
                                    if (DateRangeDialog.compareToCalendar(startCal, endCal) > 0) {
                                        startCal = null;
                                        updateStartLabel();
                                    }
                                    notifySelectionChanged();
                                }
                            } else {
                                endTime.set(year, month, day);
                            }

                        }
                        return 2;
                    }
                };
            }
            return this.dayStyleProvider;
        }

        @Override
        public List<Calendar> getTimesForDate(Calendar cal, boolean timeOnly) {
            // With timeOnly the result is the date of whichever end has focus, or null when that
            // end is unset.
            List<Calendar> result = null;
            if (timeOnly) {
                if (startSelected) {
                    return startCal != null ? Collections
                            .singletonList(startCal) : result;
                }
                return endCal != null ? Collections.singletonList(endCal)
                        : result;
            }
            // Otherwise the given day is matched against both ends; a day that is both start and
            // end yields both, and a day matching neither yields null.
            boolean tappedOnStart = startCal != null
                    && DateRangeDialog.compareToCalendar(startCal, cal) == 0;
            boolean tappedOnEnd = endCal != null
                    && DateRangeDialog.compareToCalendar(endCal, cal) == 0;
            if (tappedOnStart && tappedOnEnd) {
                // date is both start and end date
                result = new ArrayList<Calendar>(2);
                result.add(startCal);
                result.add(endCal);
            } else if (tappedOnStart) {
                result = Collections.singletonList(startCal);
            } else if (tappedOnEnd) {
                result = Collections.singletonList(endCal);
            }
            return result;
        }

        @Override
        public CharSequence getPageTitle(int pageIndex) {
            return super.getPageTitle(pageIndex);
        }
    }

    /**
     * Central handler for every clickable control; the year arrows keep the month and change the
     * year by one, relying on showMonth's range check.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.today_button) {
                goToToday();
            } else if (v.getId() == R.id.start_date_area) {
                selectStartDate();
            } else if (v.getId() == R.id.end_date_area) {
                selectEndDate();
            } else if (v.getId() == R.id.previous_year) {
                showMonth(year - 1, month);
            } else if (v.getId() == R.id.next_year) {
                showMonth(year + 1, month);
            } else if (v.getId() == R.id.month_year_title) {
                showMonthPicker();
            }
        }
    };

    private CalendarPickerView.DateSelectListener dayListener = new CalendarPickerView.DateSelectListener() {
        @Override
        public void onDateSelected(int year, int month, int index) {
            // Reports from pages other than the current one are dropped, so a neighbouring page
            // being laid out cannot change the title.
            if (index != pager.getCurrentItem()) {
                return;
            }
            // Only the title and today button are refreshed; the pager and arrows stay as they are
            // because the page itself did not change.
            if (year != CalStaticSelectionView.this.year
                    || month != CalStaticSelectionView.this.month) {
                CalStaticSelectionView.this.year = year;
                CalStaticSelectionView.this.month = month;
                updateTitleText();
                updateTodayVisibility();
            }
        }
    };

    /**
     * Completes a range-mode selection by joining the day stored in startTime or endTime with the
     * chosen hour and minute.
     */
    private CalendarTimePickerView.OnTimeChangeListener timeListener = new CalendarTimePickerView.OnTimeChangeListener() {
        // update date of start or end time according to which one is selected
        @Override
        public void onTimeChanged(CalendarTimePickerView view, int hour,
                int minute) {
            if (startSelected) {
                startTime.set(Calendar.HOUR_OF_DAY, hour);
                startTime.set(Calendar.MINUTE, minute);
                // Cloning means later day taps that modify startTime do not silently change the
                // committed startCal.
                startCal = (Calendar) startTime.clone();
                updateStartLabel();
                if (endCal != null) {
                    // Compares full instants including time, e.g. start 18:00 and end 09:00 on one
                    // day clears the end.
                    if (startCal.compareTo(endCal) > 0) {
                        // start > end
                        endCal = null;
                        updateEndLabel();
                    }
                    notifySelectionChanged();
                }
                // After the start is set focus moves to the end, so the next tap and time choice
                // complete the range.
                selectEndDate();
            } else {
                endTime.set(Calendar.HOUR_OF_DAY, hour);
                endTime.set(Calendar.MINUTE, minute);
                endCal = (Calendar) endTime.clone();
                updateEndLabel();
                if (startCal != null) {
                    if (startCal.compareTo(endCal) > 0) {
                        // start > end
                        startCal = null;
                        updateStartLabel();
                    }
                    notifySelectionChanged();
                }
            }
        }

    };
}
