/*
 * Normalizes date strings written in the app locale's format into the format of id 1033 (en_US),
 * and returns the input unchanged when it cannot be parsed. One shared instance is handed out by
 * getInstance. formatDate calls parseTime, which relies on DateFormats to pick the locale pattern.
 */
package app.data;

import android.content.Context;

import app.logging.AppLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateParser {
    private Context context;
    private static DateParser instance;
    private DateFormatter helper = null;

    private DateParser() {}

    public static DateParser getInstance() {
        if (instance == null)
            instance = new DateParser();

        return instance;
    }

    /**
     * Returns epoch milliseconds, or Long.MIN_VALUE as a failure marker that formatDate checks.
     * The formatter takes its pattern from the app locale id but uses the default JVM locale for
     * names and markers.
     */
    private long parseTime(String input, boolean dateOnly) {
        int localeId = DateFormats.localeId();
        String pattern;
        if (dateOnly)
            pattern = DateFormats.datePattern(localeId);
        else
            pattern = DateFormats.dateTimePattern(localeId);
        DateFormat format = new SimpleDateFormat(pattern);
        try {
            Date d = format.parse(input);
            String fmtStr = format.format(d);
            // Accept only values that survive a format/parse round trip
            if (format.parse(fmtStr).equals(d))
                return d.getTime();
        } catch (ParseException e) {
            AppLog.ignore(e);
        }
        return Long.MIN_VALUE;
    }

    /**
     * Example: with a de_DE app locale (1031), "05.03.2021" parses with dd.MM.yyyy and comes back
     * as "3/5/2021" through M/d/yyyy in Locale.US.
     */
    public String formatDate(String input, boolean dateOnly) {
        if (input == null || input.length() == 0)
            return input;

        // Try to parse date using current locale
        long dateValue = parseTime(input, dateOnly);
        if (dateValue != Long.MIN_VALUE) {
            // date is correctly formatted with current locale
            // Just parse and reformat it to American format
            Date d = new Date(dateValue);
            String pattern;
            if (dateOnly)
                pattern = DateFormats.datePattern(1033);
            else
                pattern = DateFormats.dateTimePattern(1033);
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            return format.format(d);
        }

        return input;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
