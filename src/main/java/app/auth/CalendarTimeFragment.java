/*
 * Hosts a CalendarTimePickerView and buffers a time and a listener that may be set before the view
 * exists, replaying them in onCreateView. Once the picker exists, setTime validates and forwards
 * immediately. The picker's top margin depends on orientation: none in landscape, a dimension
 * resource in portrait, reapplied when the configuration changes.
 */
package app.auth;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.ralrerix.android.R;

import com.ralrerix.android.ui.view.CalendarTimePickerView;

public class CalendarTimeFragment extends Fragment {

    private CalendarTimePickerView timePicker;

    private CalendarTimePickerView.OnTimeChangeListener timeChangeListener;

    /**
     * -1 in hour or minute means no time was set; onCreateView pushes a time only when both are
     * non-negative.
     */
    private int hour = -1;

    private int minute = -1;

    private int topMarginPx;

    public CalendarTimeFragment() {

    }

    /**
     * Reuses the picker's current LinearLayout params, or builds MATCH_PARENT ones when it has
     * none; an orientation that is neither landscape nor portrait leaves the params untouched.
     */
    private void applyTopMargin(int orientation) {
        LinearLayout.LayoutParams tlp = (LinearLayout.LayoutParams) this.timePicker.getLayoutParams();
        if (tlp == null) {
            tlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
        }

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tlp.topMargin = 0;
            this.timePicker.setLayoutParams(tlp);
        }

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            tlp.topMargin = this.topMarginPx;
            this.timePicker.setLayoutParams(tlp);
        }

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Read before applyTopMargin runs at the end of this method, which needs it for the
        // portrait case.
        this.topMarginPx = getResources().getDimensionPixelOffset(R.dimen.timePickerTopMargin);

        View view = inflater.inflate(R.layout.calendarTimeLayout,
                container, false);
        
        this.timePicker = (CalendarTimePickerView) view
                .findViewById(R.id.timePickerView);

        if (this.hour >= 0 && this.minute >= 0) {
            this.timePicker.setTime(this.hour, this.minute);
        }

        if (this.timeChangeListener != null) {
            this.timePicker
                    .setOnTimeChangeListener(this.timeChangeListener);
        }

        // Applies the current orientation once at creation, since onConfigurationChanged only
        // reports later changes.
        this.applyTopMargin(getResources().getConfiguration().orientation);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setOnTimeChangeListener(CalendarTimePickerView.OnTimeChangeListener onTimeChangeListener) {
        this.timeChangeListener = onTimeChangeListener;
    }

    public void setTime(int hourOfDay, int minute) {
        // Accepts hours 0–23 and minutes 0–59; for example setTime(24, 0) throws
        // IllegalArgumentException and leaves the stored hour and minute as they were.
        if ((hourOfDay < 0 || hourOfDay > 23)
                || (minute < 0 || minute > 59)) {
            throw new IllegalArgumentException(
                    String.format(
                            "Invalid Input Pair hourOfDay = %d minute = %d",
                            hourOfDay, minute));
        }
        this.hour = hourOfDay;
        this.minute = minute;
        // Before onCreateView the picker is null, so the values are only stored and applied when
        // the view is created.
        if (this.timePicker != null) {
            this.timePicker.setTime(hourOfDay, minute);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        this.applyTopMargin(config.orientation);
    }

}
