package com.ralrerix.android.ui.view.selector;

import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A utility class providing various calendar methods
 *
 */
public class CalendarUtils {

    /**
     * Static caches shared by all dialogs; they are built lazily and cleared by reset(), which
     * DateRangeDialog calls on dismiss.
     */
    private static DateFormat dateFormat;
    /**
     * Once set, formatMonthYear uses Calendar display names until the next reset.
     */
    private static boolean useFallbackFormat;

    // store native system's localized short month names in array
    // for example, ["Jan", "Feb", "Mar", ..., "Dec"]
    private static List<String> monthNames;

    /**
     * reset all cached calendar/date formatting info
     */
    public static void reset() {
        monthNames = null;
        dateFormat = null;
        useFallbackFormat = false;
    }

    //
    // public methods
    //

    /**
     * return days of a month
     *
     * @param month a zero-based month index
     */
    public static int daysInMonth(int year, int month) {

        if(month < 0 || month >= 12 ) {
            throw new RuntimeException("month index out of bounds");
        }

        Calendar c = Calendar.getInstance();
        // Day 1 is set first so that changing the month cannot roll over; for example the 31st
        // moved into February would spill into March.
        c.set(Calendar.DATE, 1);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);

        return c.getActualMaximum(Calendar.DATE);
    }

    /**
     * calculate days between cal1 and cal2
     *
     * @return positive value if cal1 > cal2,
     *              0 value if cal1 == cal2,
     *          negative value if cal1 < cal2,
     */
    public static int daysBetween(Calendar cal1, Calendar cal2) {
        if(cal1 == null || cal2 == null) {
            // A null on either side counts as zero days apart.
            return 0;
        }

        int year1 = cal1.get(Calendar.YEAR);
        int year2 = cal2.get(Calendar.YEAR);

        if(year1 < year2) {
            // Always recurses with the later year first, so the loop below only adds whole years.
            return -daysBetween(cal2, cal1);
        }

        int firstDay = cal1.get(Calendar.DAY_OF_YEAR);
        int secondDay = cal2.get(Calendar.DAY_OF_YEAR);

        // Same year: the day-of-year difference. For example, Mar 1 minus Jan 31 in a non-leap
        // year is 60 - 31 = 29.
        int days = firstDay - secondDay;
        if (year1 > year2) {

            Calendar dec31 = Calendar.getInstance();
            // Adds the length of each year from year2 up to year1; for example 2021-01-01 against
            // 2020-12-31 gives 1 - 366 + 366 = 1.
            for (int y = year2; y < year1; y++) {
                dec31.set(y, Calendar.DECEMBER, 31); // day of year of Dec 31 is the number of days in that year
                days += dec31.get(Calendar.DAY_OF_YEAR);
            }
        }

        return days;
    }

    /**
     * format calendar into a string
     *
     * @param month a zero-based month index
     */
    public static String formatMonthYear(int year, int month) {

        if(useFallbackFormat) {

            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, 1);

            return calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + year;
        } else {

            if(dateFormat == null) {

                try {

                    // Uses the locale's preferred order for month and year. A failure switches to
                    // the fallback format permanently, and the recursive call then takes the
                    // fallback branch.
                    String pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyyMMM");
                    dateFormat = new SimpleDateFormat(pattern);

                } catch (Exception e) {

                    useFallbackFormat = true;

                    return formatMonthYear(year, month);
                }
            }

            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, 1);

            return dateFormat.format(calendar.getTime());
        }
    }

    /**
     * retrieve 12 short month names in Localized style, start with January, in string format
     *
     * @return the cached list
     */
    public static List<String> getMonthNames() {

        if (monthNames == null) {
            monthNames = new ArrayList<String>(12);

            // just use current year
            Calendar cal = Calendar.getInstance();

            // first day, so that setting the month never rolls over
            cal.set(Calendar.DATE, 1);

            for (int i = 0; i < 12; i++) {

                cal.set(Calendar.MONTH, i);

                String monthName = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());

                monthNames.add(monthName);
            }
        }

        return monthNames;
    }

    public static void showPopupBelow(PopupWindow popup, View anchorView) {

        // Showing the popup against a detached anchor would fail, so the call quietly does
        // nothing.
        if(popup == null
                || anchorView == null
                || !anchorView.isAttachedToWindow()) {

            return;
        }

        int[] location = new int[2];
        anchorView.getLocationInWindow(location);
        // Window coordinates put the popup's top-left corner at the anchor's bottom-left corner.
        popup.showAtLocation(anchorView, Gravity.TOP | Gravity.START, location[0], location[1] + anchorView.getHeight());
    }
}
