package com.ralrerix.android.ui.view;

import com.ralrerix.android.R;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ralrerix.android.ui.view.selector.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * A configuration of {@link PickerView} representing a date chooser consisting
 * of 3 columns:
 * <ul>
 * <li>Day of month [1..n] (where n is also affected by month and year)</li>
 * <li>Month of year [January..December]</li>
 * <li>Year [1900..2100]</li>
 * </ul>
 * Date changes are notified by columns (with dependent changes for days per
 * month change). The implementation takes locale pattern for date output into
 * account.
 * </p>
 */
public class ThreeColumnDatePicker extends LinearLayout {

    private PickerView yearPicker;
    private PickerView monthPicker;
    private PickerView dayPicker;
    private int daysInMonth;
    /**
     * Any year or month change rechecks the day count and refreshes the day column only when it
     * changes, for example February 2024 giving 29.
     */
    private PickerView.OnPositionChangeListener pickerChangeListener = new PickerView.OnPositionChangeListener() {
        @Override
        public void onPositionChanged(PickerView view, int position) {
            int newDaysInMonth = CalendarUtils.daysInMonth(
                    yearPicker.getSelectedPosition() + 1900,
                    monthPicker.getSelectedPosition());

            if (newDaysInMonth != daysInMonth) {
                daysInMonth = newDaysInMonth;
                dayPicker.notifyDataChanged();
            }
        }
    };

    public ThreeColumnDatePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThreeColumnDatePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.three_column_date_picker, this, true);

        initPickerColumns();
        setupAdapters();

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        setDate(year, month, day);
    }

    /**
     * Finds and initializes pickers. Assigns the columns in the order of the
     * locale's date pattern.
     */
    private void initPickerColumns() {
        PickerView[] pickers = {
                (PickerView) findViewById(R.id.date_picker_column_1),
                (PickerView) findViewById(R.id.date_picker_column_2),
                (PickerView) findViewById(R.id.date_picker_column_3)
        };

        try {
            Locale locale = Locale.getDefault();
            // Lowercasing makes 'M' for month match 'm'; only the first letter of each kind takes
            // a column, in order of appearance.
            String pattern = DateFormat.getBestDateTimePattern(locale, "yyyyMMMdd").toLowerCase();
            int column = 0;
            for (int i = 0; i < pattern.length(); i++) {
                char cur = pattern.charAt(i);
                if (cur == 'y' && yearPicker == null) {
                    yearPicker = pickers[column++];
                } else if (cur == 'm' && monthPicker == null) {
                    monthPicker = pickers[column++];
                } else if (cur == 'd' && dayPicker == null) {
                    dayPicker = pickers[column++];
                }
            }
        } catch (Exception e) {
            // in case something went wrong fall back to a month, day, year column assignment
            monthPicker = pickers[0];
            dayPicker = pickers[1];
            yearPicker = pickers[2];
        }
    }

    /**
     * Creates a list of strings containing the numeric representations of days [1...31].
     * @return List of string representations of days 1...31.
     */
    private List<String> getDayOfMonthList() {
        // All 31 labels are built once; the day adapter shows only the first daysInMonth of them.
        List<String> result = new ArrayList<String>(31);
        for (int i = 1; i <= 31; i++) {
            result.add(Integer.toString(i));
        }
        return result;
    }

    /**
     * Sets adapters holding data for each column.
     * Days are set to change depending on selected month and year.
     */
    private void setupAdapters() {
        yearPicker.setAdapter(new PageProvider() {

            @Override
            public int getPageCount() {
                // 201 entries, position 0 being 1900 and 200 being 2100.
                return 200 + 1;
            }

            @Override
            public String getPageTitle(int position) {
                return Integer.toString(position + 1900);
            }

            @Override
            public int getStartIndex() {
                return R.layout.date_picker_label;
            }
        });
        yearPicker.addSelectionListener(pickerChangeListener);

        final List<String> monthNames = CalendarUtils.getMonthNames();
        monthPicker.setAdapter(new PageProvider() {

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
                return R.layout.date_picker_label;
            }
        });
        monthPicker.addSelectionListener(pickerChangeListener);

        final List<String> dayOfMonthList = getDayOfMonthList();
        // Read before the day adapter is set; setDate later changes the selection and the listener
        // corrects the count.
        daysInMonth = CalendarUtils.daysInMonth(
                yearPicker.getSelectedPosition() + 1900,
                monthPicker.getSelectedPosition());
        dayPicker.setAdapter(new PageProvider() {

            @Override
            public int getPageCount() {
                return daysInMonth;
            }

            @Override
            public String getPageTitle(int position) {
                return dayOfMonthList.get(position);
            }

            @Override
            public int getStartIndex() {
                return R.layout.date_picker_label;
            }
        });
    }

    /**
     * Selects the date in the pickers.
     * @param year  The year of the date.
     * @param month The month of the date.
     * @param day   The day of the date.
     */
    public void setDate(int year, int month, int day) {
        // The columns can be unassigned if the locale pattern lacks a field; selection is then
        // skipped.
        if (yearPicker == null || monthPicker == null || dayPicker == null) {
            return;
        }

        // Year 2024 maps to position 124, month stays 0-based, and day 15 maps to position 14.
        yearPicker.setSelection(year - 1900);
        monthPicker.setSelection(month);
        dayPicker.setSelection(day - 1);
    }

    /**
     * Returns the selected day of the month.
     * @return The selected day of the month.
     */
    public int getSelectedDay() {
        // The fallbacks give 1 January 1900 if a column is missing.
        return dayPicker != null ? 1 + dayPicker.getSelectedPosition() : 1;
    }

    /**
     * Returns the selected month of the year.
     * @return The selected month of the year.
     */
    public int getSelectedMonth() {
        return monthPicker != null ? monthPicker.getSelectedPosition() : 0;
    }

    /**
     * Returns the selected year of the date.
     * @return The selected year of the date.
     */
    public int getSelectedYear() {
        return yearPicker != null ? 1900 + yearPicker.getSelectedPosition() : 1900;
    }
}
