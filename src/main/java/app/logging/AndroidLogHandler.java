/*
 * Bridges java.util.logging records to the Android system log. publish filters each record, then
 * builds its text from the formatter or the raw message. When the record's parameters carry a
 * source frame and a detail name, it prefixes them. It appends any throwable's stack trace and
 * writes the result under the sanitized logger name at the matching Android priority.
 */
package app.logging;

import android.text.TextUtils;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class AndroidLogHandler extends Handler
{
    public AndroidLogHandler()
    {
        super();
        // Accepts every level, so filtering is left to the logger's own level and to isLoggable.
        setLevel(Level.ALL);
    }

    /**
     * Sanitizes the tag by trimming leading and trailing spaces and substituting embedded spaces with
     * underscores. Best effort only.
     */
    public String sanitizeTag(String logTag)
    {
        // Null or empty tags are returned as they are; for example " my tag " becomes "my_tag".
        return TextUtils.isEmpty(logTag) ? logTag : logTag.trim().replace(" ", "_");
    }

    @Override
    public void close()
    {
    }

    @Override
    public void flush()
    {
    }

    @Override
    public void publish(LogRecord record)
    {
        if(!isLoggable(record))
        {
            return;
        }
        String msg = getFormatter() == null ? record.getMessage() : getFormatter().format(record);
        Object[] parameters = record.getParameters();
        if(parameters != null && parameters.length > 0 && parameters[0] instanceof StackTraceElement)
        {
            String tag = "";
            if(parameters.length > 1 && parameters[1] instanceof String && !TextUtils.isEmpty((String) parameters[1]))
            {
                tag = "[" + (String) parameters[1] + "] ";
            }
            StackTraceElement ste = (StackTraceElement) parameters[0];
            msg = "(" + ste.getFileName() + ":" + ste.getLineNumber() + "): " + tag + msg;
        }

        Throwable t = record.getThrown();
        if (t != null)
        {
            msg += "\n" + android.util.Log.getStackTraceString(t);
        }
        String tag = sanitizeTag(record.getLoggerName());
        // Levels are matched by identity, so only SEVERE, WARNING, INFO and FINE are written; any
        // other level, such as FINER or CONFIG, produces no output.
        if (Level.SEVERE == record.getLevel())
            android.util.Log.e(tag, msg);
        else if (Level.WARNING == record.getLevel())
            android.util.Log.w(tag, msg);
        else if (Level.INFO == record.getLevel())
            android.util.Log.i(tag, msg);
        else if (Level.FINE == record.getLevel())
            android.util.Log.d(tag, msg);

    }
}
