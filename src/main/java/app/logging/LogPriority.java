/*
 * Fixed set of log priorities, each with a numeric code and a string resource for its display
 * name. The private constructor keeps the six constants as the only instances, so comparing by
 * identity works.
 */
package app.logging;

import com.ralrerix.android.R;


import com.ralrerix.android.MstrApplication;

public class LogPriority
{
    public static final LogPriority OFF = new LogPriority(0, R.string.logLevelOff);
    public static final LogPriority DEBUG = new LogPriority(8, R.string.logLevelDebug);
    public static final LogPriority INFO = new LogPriority(10, R.string.logLevelInfo);
    public static final LogPriority WARNING = new LogPriority(12, R.string.logLevelWarning);
    public static final LogPriority ERROR = new LogPriority(14, R.string.logLevelError);
    public static final LogPriority FATAL = new LogPriority(16, R.string.logLevelFatal);

    private LogPriority(int code, int messageResId)
    {
        this.code = code;
        this.messageResId = messageResId;
    }

    public static LogPriority fromCode(int code)
    {
        // Unknown codes fall back to WARNING; for example, 9 and 2 both return WARNING.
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
        // Needs a live application instance to resolve the display name.
        return MstrApplication.getInstance().getString(messageResId);
    }
}
