/*
 * Extends the picker dialog so it mirrors the current selection. initialize seeds an hour in
 * 12-hour form, a minute and an AM flag; onValueSelected updates whichever part changed;
 * getHourOfDay and getMinute read them back, so the chosen time is known before the user confirms.
 * On dismiss, the dialog passes itself to the DateInputController it was given, so the controller
 * can read the time.
 */
package app.auth;

import android.content.DialogInterface;

import app.editor.DateInputController;

import mirko.android.datetimepicker.time.TimePickerDialog;

/**
 * Tracks the picked time in 12-hour form plus AM/PM so getHourOfDay can give 0 to 23 at any point.
 */
public class TrackingTimePickerDialog extends TimePickerDialog {

    /**
     * Set by newInstance. It is null when the dialog is created through the empty constructor.
     */
    private DateInputController dismissListener;

    private int hour12;

    private int minute;

    private boolean isAm;

    /**
     * Public and empty because the framework recreates dialog fragments through a no-argument
     * constructor.
     */
    public TrackingTimePickerDialog() {

    }

    public void initialize(OnTimeSetListener callback, int hourOfDay, int minute, boolean is24HourMode) {
        super.initialize(callback, hourOfDay, minute, is24HourMode);

        this.hour12 = hourOfDay;
        this.minute = minute;

        // Taken from the 24-hour value before it is reduced, e.g. 13 gives isAm false and 0 gives
        // isAm true.
        this.isAm = hourOfDay < 12;

        // Converts to 12-hour form: 0 becomes 12 AM, 13 becomes 1 PM, 12 stays 12 PM.
        this.hour12 = this.hour12 % 12;
        if (this.hour12 == 0) {
            this.hour12 = 12;
        }
    }

    public int getHourOfDay() {
        if (this.isAm) {
            // Reverses the conversion: 12 AM gives 0, 12 PM gives 12, 3 PM gives 15.
            return this.hour12 == 12 ? 0 : this.hour12;
        } else {
            return this.hour12 == 12 ? 12 : this.hour12 + 12;
        }
    }

    public int getMinute() {
        return this.minute;
    }

    public void setDismissListener(DateInputController dateInputController) {
        this.dismissListener = dateInputController;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The listener is absent when the system recreates the dialog via the empty constructor.
        if (this.dismissListener != null) {
            this.dismissListener.onDismiss(this);
        }
    }

    @Override
    public void onValueSelected(int index, int value,
            boolean fromUser) {
        super.onValueSelected(index, value, fromUser);

        // index 0: hour, 1: minute, 2: AM/PM
        if (index == 0) {
            // The value is stored as given; getHourOfDay reads it as an hour from 1 to 12 in
            // 12-hour form.
            this.hour12 = value;
        } else if (index == 1) {
            this.minute = value;
        } else if (index == 2) {
            this.isAm = value == 0;
        }
    }

    public static TrackingTimePickerDialog newInstance(
            OnTimeSetListener callBack, int hourOfDay, int minute, DateInputController dateInputController) {
        TrackingTimePickerDialog ret = new TrackingTimePickerDialog();
        // Always opens in 12-hour mode, which matches the hour12 and isAm tracking above.
        ret.initialize(callBack, hourOfDay, minute, false);
        ret.setDismissListener(dateInputController);
        return ret;
    }
}
