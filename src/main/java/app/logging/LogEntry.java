/*
 * Holds one log entry: priority, logger name, tag, message, time, source and stack trace as text.
 * It is built from a log record or filled field by field through setters. The full constructor
 * caps the message with AppLog.truncate and turns a throwable into its printed stack trace, while
 * the setters store values unchanged. equals and hashCode use the same eight fields, which
 * LogDispatcher relies on when removing flushed entries from its queue.
 */
package app.logging;

import android.text.TextUtils;

import app.codec.CustomSource;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Objects;

public class LogEntry
{
    public String getSourceClass()
    {
        return sourceClass;
    }

    public String getTag()
    {
        return tag;
    }

    public LogPriority getLevel()
    {
        return level;
    }

    /**
     * May be null.
     */
    public String getMessage()
    {
        return message;
    }

    public String getSourceMethod()
    {
        return sourceMethod;
    }

    @Override
    public boolean equals(Object o)
    {
        // Strings are compared with TextUtils.equals, which treats two nulls as equal. level is
        // compared by identity, which holds because LogPriority instances come only from its
        // constants.
        boolean result = false;
        if(o != null && o instanceof LogEntry)
        {
            final LogEntry ome = (LogEntry) o;
            result = this.level == ome.getLevel()
                    && this.timestamp == ome.getTimestamp()
                    && TextUtils.equals(this.message, ome.getMessage())
                    && TextUtils.equals(this.loggerName, ome.getLoggerName())
                    && TextUtils.equals(this.tag, ome.getTag())
                    && TextUtils.equals(this.sourceClass, ome.getSourceClass())
                    && TextUtils.equals(this.sourceMethod, ome.getSourceMethod())
                    && TextUtils.equals(this.stackTrace, ome.getStackTrace());
        }
        return result;
    }

    public String getLoggerName()
    {
        return loggerName;
    }

    public String getStackTrace()
    {
        return stackTrace;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same fields equals compares, so equal entries hash alike.
        return Objects.hash(level, timestamp, message, loggerName, tag, sourceClass, sourceMethod, stackTrace);
    }

    /**
     * Epoch time in ms.
     */
    public long getTimestamp()
    {
        return timestamp;
    }

    public LogEntry(LogPriority level, String loggerName, String tag, String message, long timestamp,
            String sourceClass, String sourceMethod, Throwable thrown)
    {
        super();
        this.level = level;
        this.loggerName = loggerName;
        this.tag = tag;
        this.message = AppLog.truncate(message);
        this.timestamp = timestamp;
        this.sourceClass = sourceClass;
        this.sourceMethod = sourceMethod;
        this.stackTrace = stackTraceToString(thrown);
    }

    /**
     * Leaves every field at its default, including a null level, until the setters fill it;
     * toString needs a level to be set.
     */
    public LogEntry()
    {
        super();
    }

    public static String stackTraceToString(Throwable t)
    {
        if(t == null)
        {
            // A missing throwable is stored as an empty string, not null.
            return "";
        }
        // try-with-resources closes both writers; StringWriter.close declares IOException, hence
        // the catch.
        try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw))
        {
            t.printStackTrace(pw);
            return sw.toString();
        }
        catch (IOException ignored)
        {
            AppLog.ignore(ignored);
        }
        return "";
    }

    public void setSourceClass(String sourceClass)
    {
        this.sourceClass = sourceClass;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    public void setLevel(int levelCode)
    {
        // Unknown codes become WARNING through LogPriority.fromCode.
        this.level = LogPriority.fromCode(levelCode);
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setSourceMethod(String sourceMethod)
    {
        this.sourceMethod = sourceMethod;
    }

    public void setLoggerName(String loggerName)
    {
        this.loggerName = loggerName;
    }

    public void setStackTrace(String stackTrace)
    {
        this.stackTrace = stackTrace;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // The output reads [date time] [logger] [level], a newline and [class#method]. Then come
        // an optional bracketed stack trace block, an optional [tag] and the message decoded with
        // CustomSource.
        sb.append(DateFormat.getDateTimeInstance().format(new Date(timestamp)));
        sb.append("]");
        sb.append(' ');
        sb.append('[').append(getLoggerName()).append(']');
        sb.append(' ');
        // level.toString reads a string resource through the application instance.
        sb.append('[').append(level.toString()).append(']');
        sb.append('\n');
        sb.append('[').append(getSourceClass()).append('#').append(getSourceMethod()).append(']');
        if(getStackTrace() != null && !getStackTrace().isEmpty())
        {
            sb.append('\n');
            sb.append('[').append(getStackTrace()).append(']');
            sb.append('\n');
        }
        if(!TextUtils.isEmpty(tag))
        {
            sb.append('[').append(tag).append(']');
        }
        sb.append(CustomSource.decode(message));
        
        return sb.toString();
    }

    /**
     * May be null.
     */
    private String tag;
    private String message;
    private long timestamp;
    private String sourceClass;
    private String sourceMethod;
    private String loggerName;
    private String stackTrace;
    private LogPriority level;
}
