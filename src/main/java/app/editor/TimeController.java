/*
 * Time picker built on DateInputController. load parses the host's raw value, saves the canonical
 * text in lastValue and opens a TrackingTimePickerDialog at the parsed hour and minute. onTimeSet
 * stores the picked hour and minute and commits. apply sets suppressed, closes the current picker
 * and opens a new one at its hour and minute. Dismissing the current picker calls
 * listener.visit(null) before the inherited handling.
 */
package app.editor;

import androidx.fragment.app.DialogFragment;

import app.auth.TrackingTimePickerDialog;

import mirko.android.datetimepicker.time.RadialPickerLayout;
import mirko.android.datetimepicker.time.TimePickerDialog;

public class TimeController extends DateInputController implements TimePickerDialog.OnTimeSetListener {

    private TrackingTimePickerDialog timePicker;

    public TimeController(BaseInputControl control, InputHost host) {
        super(control, host);
    }

    private void showTimePicker() {
        timePicker = TrackingTimePickerDialog.newInstance(this, hour, minute, this);
        timePicker.show(getControl().getCommander().getActivity().getSupportFragmentManager(), "");
    }

    @Override
    public void apply() {
        suppressed = true;

        timePicker.dismiss();

        hour = timePicker.getHourOfDay();
        minute = timePicker.getMinute();

        showTimePicker();
    }

    @Override
    public void onDismiss(DialogFragment dialog) {
        if (dialog == timePicker) {
            listener.visit(null);
        }

        super.onDismiss(dialog);
    }

    @Override
    public void load() {
        parseValue(host.getRawValue());

        lastValue = formatValue();

        showTimePicker();
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int h, int m) {
        hour = h;
        minute = m;

        commitValue();
    }
}
