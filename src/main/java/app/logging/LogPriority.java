package app.logging;

import app.resources.ResourceIds;

import com.ralrerix.android.MstrApplication;

/**
 * Fixed set of priorities; the codes rise with severity except OFF, which is 0.
 */
public class LogPriority
{
    public static final LogPriority OFF = new LogPriority(0, ResourceIds.logLevelOff);
    public static final LogPriority DEBUG = new LogPriority(8, ResourceIds.logLevelDebug);
    public static final LogPriority INFO = new LogPriority(10, ResourceIds.logLevelInfo);
    public static final LogPriority WARNING = new LogPriority(12, ResourceIds.logLevelWarning);
    public static final LogPriority ERROR = new LogPriority(14, ResourceIds.logLevelError);
    public static final LogPriority FATAL = new LogPriority(16, ResourceIds.logLevelFatal);

    private LogPriority(int code, int messageResId)
    {
        this.code = code;
        this.messageResId = messageResId;
    }

    /**
     * Any unknown code, negative values included, falls back to WARNING rather than OFF, so a bad
     * stored setting still logs warnings and above.
     */
    public static LogPriority fromCode(int code)
    {
        if(code == FATAL.code)
        {
            return FATAL;
        }
        else if(code == ERROR.code)
        {
            return ERROR;
        }
        else if(code == WARNING.code)
        {
            return WARNING;
        }
        else if(code == INFO.code)
        {
            return INFO;
        }
        else if(code == OFF.code)
        {
            return OFF;
        }
        else if(code == DEBUG.code)
        {
            return DEBUG;
        }
        else
        {
            return WARNING;
        }
    }

    public int getCode()
    {
        return code;
    }

    private final int code;

    private int messageResId;

    @Override
    public String toString()
    {
        // Needs the application instance, so printing a priority before it exists throws.
        return MstrApplication.getInstance().getString(messageResId);
    }
}
