/*
 * Holds a date, time or timestamp as separate year-to-second fields and converts between those
 * fields and text by the host's data type: 14 date, 15 time, 16 timestamp, and any other type as a
 * timestamp. TimeController shows the expected order: parseValue on the host's raw value, store
 * formatValue's result in lastValue, let the user change the fields, then commitValue. When a
 * parser rejects the input or the input is empty, the fields are reset to today at midnight and
 * valid is cleared. On commit the control gets a locale-styled display text and the canonical
 * text.
 */
package app.editor;

import android.annotation.SuppressLint;

import androidx.fragment.app.DialogFragment;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.controller.DataInputController;

import app.data.DateFormats;
import app.data.DateParser;
import app.logging.AppLog;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public abstract class DateInputController extends InputControlHelper {

    /**
     * Canonical text saved at load time. commitValue skips writing when the new text equals it and
     * the last parse succeeded.
     */
    protected String lastValue;
    /**
     * Month is 1-based, from Calendar's 0-based month plus one. Hour is 0–23.
     */
    protected int year, month, day, hour, minute, second;
    /**
     * resetToNow sets this to false. commitValue always writes while it is false, then sets it
     * back to true.
     */
    protected boolean valid = true;

    public DateInputController(BaseInputControl control, InputHost host) {
        super(control, host);
    }

    @SuppressLint("DefaultLocale")
    private String formatDate() {
        // Month first, with month and day zero-padded. For example month 3 and day 7 give "03/07/"
        // followed by the unpadded year, which parseDate's MM/dd/yyyy pattern reads back.
        return String.format("%d/%02d/%02d", month, day, year);
    }

    /**
     * Produces display text from canonical text. It parses with the fixed US pattern for the type,
     * then formats with the wrapped DataInputController's format string if there is one, otherwise
     * with the locale's date or date-time pattern. Time values, and text the parse rejects, come
     * back unchanged.
     */
    private String reformatValue(String value) {
        int dataType = getControl().getDataType();

        // 15: time values are kept as they are
        if (dataType == 15) {
            return value;
        }

        String providedPattern = null;

        // 16: timestamp, 14: date
        if (dataType == 16) {
            providedPattern = "M/dd/yy h:mm:ss a";
        } else if (dataType == 14) {
            providedPattern = "M/dd/yy";
        }

        if (providedPattern != null) {
            // Locale.US lets the "a" field match the English AM/PM that formatDateTime writes.
            SimpleDateFormat providedFormat = new SimpleDateFormat(providedPattern, Locale.US);
            Date date;
            // The inner catch handles ParseException. The outer catch takes any other throwable
            // from parse. Both return the canonical text unchanged.
            try {
                try {
                    date = providedFormat.parse(value);
                } catch (ParseException e) {
                    AppLog.ignore(e);
                    return value;
                }
            } catch (Throwable e) {
                return value;
            }

            if (date != null) {
                // Prefer the format string of a wrapped data input controller.
                String pattern = "";

                BaseInputControl control = getControl();
                // Only a host that is an InputFieldDelegate can supply a wrapped delegate.
                // control.host is read directly here.
                if (control != null && control.host instanceof InputFieldDelegate) {
                    InputHost delegate = ((InputFieldDelegate)control.host).getDelegate();
                    if (delegate instanceof DataInputController) {
                        pattern = delegate.getFormatString();
                    }
                }

                // A null or empty format string falls back to the locale patterns. The DateParser
                // singleton is given the application context before those patterns are looked up.
                if (pattern == null || pattern.isEmpty()) {
                    DateParser parser = DateParser.getInstance();
                    parser.setContext(MstrApplication.getInstance().getAppContext());
                    int locale = DateFormats.localeId();

                    if (dataType == 16) {
                        pattern = DateFormats.dateTimePattern(locale);
                    } else if (dataType == 14) {
                        pattern = DateFormats.datePattern(locale);
                    }
                }

                // Unlike the parser above, this formatter uses the default locale, so any
                // locale-dependent pattern letters print in that locale.
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                value = format.format(date);
            }
        }

        return value;
    }

    @SuppressLint("DefaultLocale")
    private String formatDateTime() {
        // (hour + 11) % 12 + 1 turns the 0–23 hour into 12-hour form: 0 gives 12, 12 gives 12, 13
        // gives 1. For example hour 13, minute 5, second 0 ends in "1:05:00 PM". When parsing,
        // SimpleDateFormat accepts the unpadded month, day and hour against MM, dd and hh.
        return String.format("%d/%d/%d %d:%02d:%02d %s", month, day, year, ((hour + 11) % 12) + 1, minute, second, hour >= 12 ? "PM" : "AM");
    }

    @SuppressLint("DefaultLocale")
    private String formatTime() {
        // Uses the same 12-hour mapping, but minute and second are unpadded. For example hour 0,
        // minute 5 gives "12:5:0 AM", which parseTime splits on colons and spaces to read back.
        return String.format("%d:%d:%d %s", ((hour + 11) % 12) + 1, minute, second, hour >= 12 ? "PM" : "AM");
    }

    /**
     * Reads MM/dd/yyyy in Locale.US and sets the time to midnight. Null or empty text, or a
     * ParseException, resets to now instead.
     */
    private void parseDate(String value) {
        if (value == null || value.length() == 0) {
            resetToNow();
            return;
        }

        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

        try {
            Date date = format.parse(value);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH) + 1;
            day = calendar.get(Calendar.DAY_OF_MONTH);

            hour = 0;
            minute = 0;
            second = 0;
        } catch (ParseException e) {

            resetToNow();
        }
    }

    /**
     * Tries the 12-hour pattern with AM/PM first, then the 24-hour one, and accepts a pattern only
     * if it consumes the whole string. For example "03/07/… 13:05:00" has no marker, so it fails
     * the first pattern and parses with the second.
     */
    private void parseDateTime(String value) {
        if (value == null || value.length() == 0) {
            resetToNow();
            return;
        }

        String[] patterns = { "MM/dd/yyyy hh:mm:ss a", "MM/dd/yyyy HH:mm:ss" };
        Date date = null;
        // One ParsePosition is shared, so its index is reset before each try. The test after the
        // loop repeats the whole-string check because the last pattern may parse only a prefix and
        // still return a date.
        ParsePosition position = new ParsePosition(0);

        for (int i = 0; i < patterns.length; ++i) {
            SimpleDateFormat format = new SimpleDateFormat(patterns[i], Locale.US);

            position.setIndex(0);
            date = format.parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                break;
            }
        }

        if (date != null && position.getIndex() == value.length()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH) + 1;
            day = calendar.get(Calendar.DAY_OF_MONTH);

            // HOUR_OF_DAY gives 0–23 whichever pattern matched, which formatDateTime expects.
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
            second = calendar.get(Calendar.SECOND);
        } else {
            resetToNow();
        }
    }

    /**
     * Expects hour and minute as the first two parts and AM/PM as the last of at least three, e.g.
     * "2:30 PM" gives hour 14; fewer parts or a non-number throws, and parseValue then resets to now.
     */
    private void parseTime(String value) {
        String[] parts = value.split("[/ :]");

        // Every pass reads the same parts, so repeating the loop gives the same result as one
        // pass.
        for (int i = 0; i < parts.length; ++i) {
            // Time values carry a fixed date of year 1900, month 1, day 1.
            year = 1900;
            month = 1;
            day = 1;

            hour = Integer.parseInt(parts[0]);
            minute = Integer.parseInt(parts[1]);
            second = 0;

            // Math.max picks index 2 for three parts and the last index for more. For example
            // "2:30:15 PM" splits into four parts, and index 3 holds "PM".
            if (parts[Math.max(2, parts.length - 1)].equals("PM")) {
                // 12 PM stays 12 and 12 AM becomes 0, the reverse of formatTime's mapping.
                if (hour != 12) {
                    hour += 12;
                }
            } else if (hour == 12) {
                hour = 0;
            }
        }
    }

    private void resetToNow() {
        // This is the fallback for empty or rejected input: today's date with the time set to
        // 00:00:00.
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = minute = second = 0;

        valid = false;
    }

    @Override
    public void onDismiss(DialogFragment dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void accept(Visitor visitor) {
        // Calls the inherited accept first, then visits this controller itself.
        super.accept(visitor);
        visitor.visit(this);
    }

    protected String formatValue() {
        // Chooses the formatter by the host's data type, while reformatValue asks the control for
        // its type. Unknown types format as date-time text, matching parseValue's default.
        switch (host.getDataType()) {
            case 14:
                return formatDate();
            case 16:
                return formatDateTime();
            case 15:
                return formatTime();
        }

        return formatDateTime();
    }

    protected void parseValue(String value) {
        // Any exception from a parser falls back to resetToNow. For example parseTime throws
        // NumberFormatException or ArrayIndexOutOfBoundsException on short or non-numeric text.
        try {
            switch (host.getDataType()) {
                case 14:
                    parseDate(value);
                    break;
                case 16:
                    parseDateTime(value);
                    break;
                case 15:
                    parseTime(value);
                    break;
                default:
                    parseDateTime(value);
                    break;
            }
        } catch (Exception e) {
            resetToNow();
        }
    }

    /**
     * Writes only when the text differs from lastValue or the last parse failed. The control gets
     * the display text first and the canonical text second. valid is restored after the write, so
     * one failed parse forces exactly one write.
     */
    protected void commitValue() {
        String value = formatValue();
        if (!valid || !value.equals(lastValue)) {
            String display = reformatValue(value);
            getControl().setSelectedValue(display, value);
            valid = true;
        }
    }
}
