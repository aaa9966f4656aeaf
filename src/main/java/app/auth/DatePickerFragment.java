/*
 * Date picker dialog that keeps its own copy of the chosen day, month and year, updated through
 * initialize and the selection callbacks. On dismiss it tells a DateTimeInputControl, and the
 * caller can then read the date back through the getters.
 */
package app.auth;

import android.content.DialogInterface;

import app.editor.DateTimeInputControl;

import mirko.android.datetimepicker.date.DatePickerDialog;

public class DatePickerFragment extends DatePickerDialog {

    /**
     * Mirror the picker's current date. month holds the raw monthOfYear value the dialog passes,
     * and onYearSelected treats 1 in it as February.
     */
    private int day;
    private int month;
    private int year;

    private DateTimeInputControl dismissListener;

    /**
     * Gregorian rule: y = 400 is leap, y = 100 is not because it is divisible by 100 but not 400,
     * and y = 4 is leap.
     */
    private boolean isLeapYear(int y) {
        return (y % 400 == 0) || ((y % 100 != 0) && (y % 4 == 0));
    }

    /**
     * initialize runs before the listener is attached, so the fields already hold the starting
     * date when a dismiss arrives.
     */
    public static DatePickerFragment newInstance(DatePickerDialog.OnDateSetListener callBack,
                                                 int year, int monthOfYear, int dayOfMonth,
                                                 DateTimeInputControl listener) {
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.initialize(callBack, year, monthOfYear, dayOfMonth);
        datePickerFragment.setDismissListener(listener);
        return datePickerFragment;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public void setDismissListener(DateTimeInputControl onDismissListener) {
        dismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The dismiss listener is absent when the system recreates the dialog after a configuration change.
        if (dismissListener != null) {
            dismissListener.onDismiss(this);
        }
    }

    @Override
    public void onYearSelected(int year) {
        super.onYearSelected(year);
        this.year = year;
        // February 29 does not exist outside leap years
        if (!isLeapYear(year) && this.month == 1 && this.day == 29) {
            // With month 1 and day 29, choosing a non-leap year moves the day back to 28; any
            // other date is left as it was.
            this.day -= 1;
        }
    }

    @Override
    public void onDayOfMonthSelected(int year, int monthOfYear, int dayOfMonth) {
        super.onDayOfMonthSelected(year, monthOfYear, dayOfMonth);
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;
    }

    @Override
    public void initialize(DatePickerDialog.OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super.initialize(callBack, year, monthOfYear, dayOfMonth);
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;
    }
}
