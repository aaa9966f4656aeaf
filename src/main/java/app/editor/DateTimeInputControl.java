/*
 * Runs a two-step date-then-time picking flow for one input. load parses the raw value, reads the
 * min bound from the control's subtitle and the max bound from its title, then opens the date
 * dialog. Choosing a date either commits, or opens the time dialog when the control's isRequired
 * is true, and that dialog's result commits. commitValue runs clampToRange before the inherited
 * commit. The year, month, day, hour, minute and second fields inherited from DateInputController
 * are the shared state; month is kept one-based while the dialogs use zero-based months.
 */
package app.editor;

import androidx.fragment.app.DialogFragment;

import app.auth.DatePickerFragment;
import app.auth.TrackingTimePickerDialog;

import com.ralrerix.android.ui.view.transaction.EditableCellDelegate;

import mirko.android.datetimepicker.date.DatePickerDialog;
import mirko.android.datetimepicker.time.RadialPickerLayout;
import mirko.android.datetimepicker.time.TimePickerDialog;

public class DateTimeInputControl extends DateInputController
    implements
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {
    public DateTimeInputControl(BaseInputControl control, InputHost host) {
        super(control, host);
    }

    private DatePickerFragment dateDialog;
    private TrackingTimePickerDialog timeDialog;
    /**
     * True while the date dialog is the current one, so apply knows which dialog to dismiss, read
     * and reopen.
     */
    private boolean showingDate;
    /**
     * With an empty bound, only year, month and day are set. The time parts keep their earlier
     * values, which start at zero.
     */
    private int minYear, minMonth, minDay, minHour, minMinute, minSecond;
    private int maxYear, maxMonth, maxDay, maxHour, maxMinute, maxSecond;

    private void parseMinDate(String minDate) {
        if (minDate.equals("")) {
            this.minYear = this.minMonth = this.minDay = Integer.MAX_VALUE;
        }
        else {
            // Splitting on slash, space and colon yields month, day and year, then optionally
            // hour, minute, second and a seventh AM/PM marker. Fewer than three parts, or four or
            // five parts, make the indexing throw; a non-numeric part throws
            // NumberFormatException.
            String[] parts = minDate.split("[/ :]");
            this.minYear = Integer.parseInt(parts[2]);
            this.minMonth = Integer.parseInt(parts[0]);
            this.minDay = Integer.parseInt(parts[1]);
            if (3 < parts.length) {
                this.minHour = Integer.parseInt(parts[3]);
                this.minMinute = Integer.parseInt(parts[4]);
                this.minSecond = Integer.parseInt(parts[5]);

                if (6 < parts.length) {
                    String localString = parts[6];
                    // Converts 12-hour time to 24-hour time. With PM, 3 becomes 15 and 12 stays
                    // 12; with any other marker, 12 becomes 0 and other hours are unchanged.
                    if (localString.equals("PM")) {
                        if (this.minHour != 12) {
                            this.minHour += 12;
                        }
                    }
                    else if (this.minHour == 12) {
                        this.minHour = 0;
                    }
                }
            }
        }
    }

    private void parseMaxDate(String maxDate) {
        String[] parts;
        if (maxDate.equals("")) {
            this.maxYear = this.maxMonth = this.maxDay = Integer.MIN_VALUE;
        }
        else {
            // Uses the same part layout and AM/PM rules as parseMinDate.
            parts = maxDate.split("[/ :]");
            this.maxYear = Integer.parseInt(parts[2]);
            this.maxMonth = Integer.parseInt(parts[0]);
            this.maxDay = Integer.parseInt(parts[1]);
            if (3 < parts.length) {
                this.maxHour = Integer.parseInt(parts[3]);
                this.maxMinute = Integer.parseInt(parts[4]);
                this.maxSecond = Integer.parseInt(parts[5]);

                if (6 < parts.length) {
                    String localString = parts[6];
                    if (localString.equals("PM")) {
                        if (this.maxHour != 12) {
                            this.maxHour += 12;
                        }
                    }
                    else if (this.maxHour == 12) {
                        this.maxHour = 0;
                    }
                }
            }
        }
    }

    private void clampToRange() {
        String minDate, maxDate, currentDate;
        if (this.host.getDataType() == 16) {
            // Data type 16 builds 14-digit timestamps including the time; any other type builds
            // 8-digit year-month-day strings, and the extra format arguments are ignored. Zero
            // padding keeps each field at a fixed width, so string comparison follows date order
            // while years have at most four digits.
            minDate = String.format("%04d%02d%02d%02d%02d%02d", this.minYear, this.minMonth, this.minDay, this.minHour, this.minMinute, this.minSecond);
            maxDate = String.format("%04d%02d%02d%02d%02d%02d", this.maxYear, this.maxMonth, this.maxDay, this.maxHour, this.maxMinute, this.maxSecond);
            currentDate = String.format("%04d%02d%02d%02d%02d%02d", this.year, this.month, this.day, this.hour, this.minute, this.second);
        }
        else {
            minDate = String.format("%04d%02d%02d", this.minYear, this.minMonth, this.minDay, this.minHour, this.minMinute, this.minSecond);
            maxDate = String.format("%04d%02d%02d", this.maxYear, this.maxMonth, this.maxDay, this.maxHour, this.maxMinute, this.maxSecond);
            currentDate = String.format("%04d%02d%02d", this.year, this.month, this.day, this.hour, this.minute, this.second);
        }

        if (currentDate.compareTo(minDate) > 0) {
            this.year = this.minYear;
            this.month = this.minMonth;
            this.day = this.minDay;

            if (this.host.getDataType() == 16) {
                this.hour = this.minHour;
                this.minute = this.minMinute;
                this.second = this.minSecond;
            }
        }

        if (currentDate.compareTo(maxDate) < 0) {
            this.year = this.maxYear;
            this.month = this.maxMonth;
            this.day = this.maxDay;

            if (this.host.getDataType() == 16) {
                this.hour = this.maxHour;
                this.minute = this.maxMinute;
                this.second = this.maxSecond;
            }
        }
    }

    private void showDatePicker() {
        // The stored month is one-based and the dialog's is zero-based, so month 3 is passed as 2.
        // This object serves as both listener arguments.
        this.dateDialog = DatePickerFragment.newInstance(this, this.year, this.month - 1, this.day, this);
        this.dateDialog.show(
            this.getControl().getCommander().getActivity().getSupportFragmentManager(),
            ""
        );
        this.showingDate = true;
        // The year range is set after show, limiting selectable years to 1902 through 2036.
        this.dateDialog.setYearRange(1902, 2036);
    }

    private void showTimePicker() {
        // Opens at the current hour and minute. Seconds are not offered and keep their parsed
        // value.
        this.timeDialog = TrackingTimePickerDialog.newInstance(this, this.hour, this.minute, this);
        this.timeDialog.show(
            this.getControl().getCommander().getActivity().getSupportFragmentManager(),
            ""
        );
        this.showingDate = false;
    }

    private boolean isTimeEditing() {
        // Whether a time step follows the date comes from the control's isRequired, so the control
        // must implement EditableCellDelegate.
        return ((EditableCellDelegate)this.getControl()).isRequired();
    }

    //
    // DatePickerDialog::OnDateSetListener
    //

    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
        this.year = year;
        // Converts back to one-based: dialog month 0 is stored as 1.
        this.month = month + 1;
        this.day = day;
        if (this.isTimeEditing()) {
            this.showTimePicker();
        }
        else {
            this.commitValue();
        }
    }

    @Override
    public void apply() {
        // Marks the dismissal caused here, so the inherited onDismiss skips detaching the control
        // once and then clears the flag.
        super.suppressed = true;
        if (this.showingDate) {
            this.dateDialog.dismiss();
            // The dismissed dialog's current selection is saved first, so the fresh dialog of the
            // same kind opens at those values.
            this.year = this.dateDialog.getYear();
            this.month = this.dateDialog.getMonth() + 1;
            this.day = this.dateDialog.getDay();
            this.showDatePicker();
        }
        else {
            this.timeDialog.dismiss();
            this.hour = this.timeDialog.getHourOfDay();
            this.minute = this.timeDialog.getMinute();
            this.showTimePicker();
        }
    }

    @Override
    public void onDismiss(DialogFragment fragment) {
        // Dismissals of any other fragment are ignored.
        if (fragment == this.dateDialog || fragment == this.timeDialog) {
            // A dismissed date dialog is ignored when a time dialog follows, so the listener is
            // told only at the end of the flow. The listener must already be set through accept or
            // setListener, or visit throws.
            if (fragment instanceof TrackingTimePickerDialog || !this.isTimeEditing()) {
                this.listener.visit(null);
                super.onDismiss(fragment);
            }
        }
    }

    @Override
    public void load() {
        // The raw value is parsed and its formatted form kept as lastValue before the bounds are
        // read. The date dialog opens last, as the first step of the flow.
        this.parseValue(this.host.getRawValue());
        this.lastValue = this.formatValue();
        this.parseMinDate(((EditableCellDelegate)this.getControl()).getSubtitle());
        this.parseMaxDate(((EditableCellDelegate)this.getControl()).getTitle());
        this.showDatePicker();
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        this.hour = hourOfDay;
        this.minute = minute;
        this.commitValue();
    }

    @Override
    protected void commitValue() {
        // Clamping runs before the inherited commit, so the committed fields already reflect the
        // bounds parsed in load.
        this.clampToRange();
        super.commitValue();
    }
}
