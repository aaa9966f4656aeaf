/*
 * Stand-in for the TimePickerDialog of the mirko.android.datetimepicker time picker (not served on
 * Maven Central). A dialog fragment holding the stand-in RadialPickerLayout, an hour/minute switch,
 * an AM/PM button and a Done button that reports the picked time to the listener.
 */
package mirko.android.datetimepicker.time;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

public class TimePickerDialog extends DialogFragment implements RadialPickerLayout.OnValueSelectedListener {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener callback;
    private int initialHourOfDay;
    private int initialMinute;
    private boolean is24HourMode;
    private RadialPickerLayout timePicker;
    private Button amPmButton;

    public TimePickerDialog() {
    }

    /**
     * Nothing is saved for recreation, so a recreated dialog starts at 0:00, where the library's
     * dialog restores the hour, minute and mode it was showing.
     */
    public void initialize(OnTimeSetListener callback, int hourOfDay, int minute, boolean is24HourMode) {
        this.callback = callback;
        this.initialHourOfDay = hourOfDay;
        this.initialMinute = minute;
        this.is24HourMode = is24HourMode;
    }

    /**
     * There is no header showing the picked time and no keyboard entry, and plain H and M buttons
     * stand in for the library's tappable hour and minute labels.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int size = (int) (260 * inflater.getContext().getResources().getDisplayMetrics().density);

        timePicker = new RadialPickerLayout(inflater.getContext(), null);
        timePicker.setOnValueSelectedListener(this);
        timePicker.initialize(inflater.getContext(), initialHourOfDay, initialMinute, is24HourMode);
        root.addView(timePicker, new LinearLayout.LayoutParams(size, size));

        LinearLayout buttons = new LinearLayout(inflater.getContext());
        Button hours = new Button(inflater.getContext());
        hours.setText("H");
        hours.setOnClickListener(v -> timePicker.setCurrentItemShowing(RadialPickerLayout.HOUR_INDEX, true));
        buttons.addView(hours);
        Button minutes = new Button(inflater.getContext());
        minutes.setText("M");
        minutes.setOnClickListener(v -> timePicker.setCurrentItemShowing(RadialPickerLayout.MINUTE_INDEX, true));
        buttons.addView(minutes);
        if (!is24HourMode) {
            amPmButton = new Button(inflater.getContext());
            amPmButton.setOnClickListener(v -> {
                int amOrPm = timePicker.getIsCurrentlyAmOrPm() == RadialPickerLayout.AM
                        ? RadialPickerLayout.PM : RadialPickerLayout.AM;
                timePicker.setAmOrPm(amOrPm);
                onValueSelected(RadialPickerLayout.AMPM_INDEX, amOrPm, false);
            });
            buttons.addView(amPmButton);
            updateAmPmText();
        }
        Button done = new Button(inflater.getContext());
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> {
            if (callback != null) {
                callback.onTimeSet(timePicker, timePicker.getHours(), timePicker.getMinutes());
            }
            dismiss();
        });
        buttons.addView(done);
        root.addView(buttons);
        return root;
    }

    private void updateAmPmText() {
        if (amPmButton != null) {
            amPmButton.setText(timePicker.getIsCurrentlyAmOrPm() == RadialPickerLayout.AM ? "AM" : "PM");
        }
    }

    @Override
    public void onValueSelected(int pickerIndex, int newValue, boolean autoAdvance) {
        if (pickerIndex == RadialPickerLayout.HOUR_INDEX && autoAdvance) {
            timePicker.setCurrentItemShowing(RadialPickerLayout.MINUTE_INDEX, true);
        } else if (pickerIndex == RadialPickerLayout.AMPM_INDEX) {
            updateAmPmText();
        }
    }
}
