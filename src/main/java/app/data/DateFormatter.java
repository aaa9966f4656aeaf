/*
 * Formats and parses dates with either one shared DateFormat or per-locale pattern lists. The
 * lists start empty and are filled by setInputDate and setInputTime from a LocaleConfig parser.
 * Each getter and the list-based parse and format fall back to the DateFormats pattern for the
 * current locale id when a list or an output pattern is missing. Parsing tries each candidate
 * pattern strictly and keeps the first one that consumes the whole text.
 */
package app.data;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Formats and parses dates in two ways.
 * <p>
 * A formatter made with {@code new DateFormatter()} holds a locale's input and output patterns for
 * dates and times, as LocaleConfig reads them from the format config; until a config is read it
 * uses the app locale's patterns from {@link DateFormats}. Its parse gives milliseconds, or
 * Long.MIN_VALUE when the text fits no pattern.
 * <p>
 * A formatter made by getInstance, getDateInstance, getTimeInstance or getDefaultInstance holds
 * one fixed format and works on Dates.
 */
public class DateFormatter {

    public enum DateInputType {
        INPUT_DATE,
        INPUT_DATE_TIME
    }

    /**
     * Null for a formatter built with the public constructor. Only the Date-based format and parse
     * use it, and it also serves as their lock.
     */
    private final DateFormat fixedFormat;

    private List<String> dateInputs = new ArrayList<>();
    private String dateOutput;
    private List<String> timeInputs = new ArrayList<>();
    private String timeOutput;

    public DateFormatter() {
        this.fixedFormat = null;
    }

    private DateFormatter(DateFormat format) {
        this.fixedFormat = format;
    }

    public static DateFormatter getInstance(String pattern) {
        return new DateFormatter(new SimpleDateFormat(pattern));
    }

    /** A formatter for dates in the given java.text.DateFormat style. */
    public static DateFormatter getDateInstance(int style) {
        return new DateFormatter(DateFormat.getDateInstance(style));
    }

    public static DateFormatter getTimeInstance(int style) {
        return new DateFormatter(DateFormat.getTimeInstance(style));
    }

    /** Date and time in the default (medium) style. */
    public static DateFormatter getDefaultInstance() {
        return new DateFormatter(DateFormat.getDateTimeInstance());
    }

    // -------------------- fixed format --------------------

    public String format(Date date) {
        // A DateFormat keeps mutable state and is not thread-safe, so calls on the shared instance
        // are serialized by locking it.
        synchronized (fixedFormat) {
            return fixedFormat.format(date);
        }
    }

    public Date parse(String text) throws ParseException {
        synchronized (fixedFormat) {
            return fixedFormat.parse(text);
        }
    }

    // -------------------- locale patterns --------------------

    public void setInputDate(LocaleConfig.FormatTagParser parser) {
        // Copies the parser's list, so later changes to that list do not reach this formatter.
        dateInputs = new ArrayList<>(parser.getInputs());
        dateOutput = parser.getOutput();
    }

    public void setInputTime(LocaleConfig.FormatTagParser parser) {
        timeInputs = new ArrayList<>(parser.getInputs());
        timeOutput = parser.getOutput();
    }

    /** The first date input pattern. */
    public String getInputDatePattern() {
        return dateInputs.isEmpty() ? DateFormats.datePattern(DateFormats.localeId()) : dateInputs.get(0);
    }

    /** The first time input pattern. */
    public String getInputTimePattern() {
        return timeInputs.isEmpty() ? DateFormats.timePattern(DateFormats.localeId()) : timeInputs.get(0);
    }

    public String getDateTimePattern() {
        // The combined pattern is used only when both lists have entries. For example, dates
        // ["dd.MM.yyyy"] and times ["HH:mm"] give "dd.MM.yyyy HH:mm".
        return dateInputs.isEmpty() || timeInputs.isEmpty()
                ? DateFormats.dateTimePattern(DateFormats.localeId())
                : getInputDatePattern() + " " + getInputTimePattern();
    }

    /**
     * For date-time input, candidates are every date pattern joined with every time pattern, then
     * the locale date-time pattern, then the date patterns, then the locale date pattern. For
     * example, 2 date and 2 time inputs give 4 + 1 + 2 + 1 = 8 candidates.
     */
    private List<String> inputPatterns(DateInputType type) {
        List<String> patterns = new ArrayList<>();
        if (type == DateInputType.INPUT_DATE_TIME) {
            for (String date : dateInputs) {
                for (String time : timeInputs) {
                    patterns.add(date + " " + time);
                }
            }
            patterns.add(DateFormats.dateTimePattern(DateFormats.localeId()));
        }
        // A date-time value may also be given as a date alone.
        patterns.addAll(dateInputs);
        patterns.add(DateFormats.datePattern(DateFormats.localeId()));
        return patterns;
    }

    /**
     * The time in milliseconds of the text, read with the first input pattern that takes the whole
     * text; Long.MIN_VALUE when none does.
     */
    public long parse(String text, DateInputType type) {
        if (text == null || text.trim().isEmpty()) {
            // Blank or null text gives the same Long.MIN_VALUE result as text that fits no
            // pattern.
            return Long.MIN_VALUE;
        }
        // Surrounding whitespace is removed first, so the length check below counts only the
        // trimmed text.
        String input = text.trim();
        // Order matters, since the first full match wins.
        for (String pattern : inputPatterns(type)) {
            // A new SimpleDateFormat for each pattern, so this parse shares no format state with
            // other calls.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Strict mode rejects out-of-range fields such as month 13, instead of rolling them
            // over into the next year.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(input, position);
            // Requiring the parse position to reach the end stops a date-only pattern from
            // matching just the start of a date-time text and dropping the time.
            if (date != null && position.getIndex() == input.length()) {
                return date.getTime();
            }
        }
        return Long.MIN_VALUE;
    }

    /** The calendar's time written with the output pattern of the type. */
    public String format(Calendar calendar, DateInputType type) {
        // The locale id is read once here and serves whichever fallback applies.
        int localeId = DateFormats.localeId();
        String pattern;
        if (type == DateInputType.INPUT_DATE_TIME) {
            // Both outputs are needed. With only a date output set, date-time formatting falls
            // back entirely to the locale pattern.
            pattern = dateOutput != null && timeOutput != null
                    ? dateOutput + " " + timeOutput
                    : DateFormats.dateTimePattern(localeId);
        } else {
            pattern = dateOutput != null ? dateOutput : DateFormats.datePattern(localeId);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Uses the calendar's time zone, so the text shows the calendar's wall-clock time rather
        // than the device default's.
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }
}
