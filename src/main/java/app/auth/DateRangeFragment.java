package app.auth;

import androidx.fragment.app.Fragment;

import com.ralrerix.android.ui.view.CalendarPickerView;

import java.util.Calendar;

/**
 * Holds the range a calendar picker may show; minDate and maxDate are copies taken after each
 * update.
 */
public class DateRangeFragment extends Fragment {

    /**
     * Long.MIN_VALUE passed to updateDateRange means that limit is absent.
     */
    protected Calendar earliestDate = CalendarPickerView.CalendarUtils.getValidDate(1900, 0, 1);
    protected Calendar latestDate = CalendarPickerView.CalendarUtils.getValidDate(2100, 11, 31);

    protected Calendar minDate;
    protected Calendar maxDate;

    /**
     *
     * Widen the calendar view range based on the configuration range and the value soft range.
     *
     */
    public void updateDateRange(long confMinLimit, long confMaxLimit, long softLimit) {
        //confMinLimit and confMaxLimit are the min and max range allow for this calendar
        //softLimit is the value we want to make sure inside this calendar range

        if(confMinLimit == Long.MIN_VALUE || confMaxLimit == Long.MIN_VALUE){
            //if min value is set but not max value
            if(confMinLimit != Long.MIN_VALUE){
                earliestDate.setTimeInMillis(confMinLimit);

                int startYear = earliestDate.get(Calendar.YEAR);
                int latestYear = latestDate.get(Calendar.YEAR);

                //keep a range of at least 200 years
                if ((latestYear - startYear) < 200){
                    // With only a minimum, the range extends to at least 200 years; a minimum in
                    // 1950 moves the end to 2150-12-31.
                    latestDate.set(startYear + 200, 11, 31);
                }
            }
            else if(confMaxLimit != Long.MIN_VALUE){
                latestDate.setTimeInMillis(confMaxLimit);

                int endYear = latestDate.get(Calendar.YEAR);
                int earliestYear = earliestDate.get(Calendar.YEAR);

                //keep a range of at least 200 years
                if ((endYear - earliestYear) < 200){
                    // With only a maximum, the start is pulled back so the span is at least 200
                    // years; a maximum in 2000 moves the start to 1800-01-01.
                    earliestDate.set(endYear - 200, 0, 1);
                }
            }
            //if both are missing, use defaults, the private variable values already set to default
        }
        else{
            //if both are present, set values according to min and max
            if(confMinLimit > confMaxLimit){
                // Swapped limits are accepted and reordered rather than rejected.
                long temp = confMinLimit;
                confMinLimit = confMaxLimit;
                confMaxLimit = temp;
            }
            earliestDate.setTimeInMillis(confMinLimit);
            latestDate.setTimeInMillis(confMaxLimit);
        }

        if(softLimit != Long.MIN_VALUE) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(softLimit);

            int softLimitYear = calendar.get(Calendar.YEAR);
            int earliestLimitYear = earliestDate.get(Calendar.YEAR);
            int latestLimitYear = latestDate.get(Calendar.YEAR);

            //if earliest date for this range is within 10 years of date value
            if ((softLimitYear < earliestLimitYear + 10) && confMinLimit == Long.MIN_VALUE) {
                earliestDate.setTimeInMillis(softLimit);
                earliestDate.set(earliestDate.get(Calendar.YEAR) - 10, 0, 1);
            }

            //if latest date for this range is within 10 year of date value
            if ((softLimitYear > latestLimitYear - 10) && confMaxLimit == Long.MIN_VALUE) {
                latestDate.setTimeInMillis(softLimit);
                latestDate.set(latestDate.get(Calendar.YEAR) + 10, 11, 31);
            }
        }

        // Copies so callers changing minDate or maxDate don't alter the working limits.
        minDate = (Calendar) earliestDate.clone();
        maxDate = (Calendar) latestDate.clone();

    }
}
