/*
 * Stand-in for the DatePickerDialog of the mirko.android.datetimepicker date picker (not served on
 * Maven Central). A dialog fragment holding the platform DatePicker, bounded by the year range; a
 * change of year goes to onYearSelected, a change of day to onDayOfMonthSelected, and Done reports
 * the picked date (month 0-based) to the listener.
 */
package mirko.android.datetimepicker.date;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private final Calendar calendar = Calendar.getInstance();
    private OnDateSetListener callback;
    private int minYear = 1900;
    private int maxYear = 2100;

    public DatePickerDialog() {
    }

    public void initialize(OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        this.callback = callBack;
        calendar.clear();
        calendar.set(year, monthOfYear, dayOfMonth);
    }

    public void setYearRange(int startYear, int endYear) {
        if (endYear < startYear) {
            throw new IllegalArgumentException("Year end must be larger than year start");
        }
        minYear = startYear;
        maxYear = endYear;
    }

    /**
     * Only the stored date changes here; the library's dialog also switches to its month-and-day
     * view when a year is picked.
     */
    public void onYearSelected(int year) {
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    public void onDayOfMonthSelected(int year, int month, int day) {
        calendar.set(year, month, day);
    }

    /**
     * The platform DatePicker takes the place of the library's year list and month pager, and no
     * state is saved, so after the fragment is recreated the date falls back to today, where the
     * library's dialog restores the picked one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        DatePicker picker = new DatePicker(inflater.getContext());
        Calendar bound = Calendar.getInstance();
        bound.clear();
        bound.set(minYear, Calendar.JANUARY, 1);
        picker.setMinDate(bound.getTimeInMillis());
        bound.set(maxYear, Calendar.DECEMBER, 31);
        picker.setMaxDate(bound.getTimeInMillis());
        picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                (view, year, monthOfYear, dayOfMonth) -> {
                    if (year != calendar.get(Calendar.YEAR)) {
                        onYearSelected(year);
                    } else {
                        onDayOfMonthSelected(year, monthOfYear, dayOfMonth);
                    }
                });
        root.addView(picker);
        Button done = new Button(inflater.getContext());
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> {
            if (callback != null) {
                callback.onDateSet(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
            }
            dismiss();
        });
        root.addView(done);
        return root;
    }
}
