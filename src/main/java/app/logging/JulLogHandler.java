/*
 * Bridges java.util.logging to the app's log dispatcher: publish formats each loggable record,
 * using the raw message when no formatter is set, and passes the record and text to LogDispatcher.
 * Two static helpers map between logging levels and LogPriority values.
 */
package app.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class JulLogHandler extends Handler {

    public JulLogHandler() {
        // Accepting every level here leaves filtering to the logger; isLoggable in publish still
        // applies this level and any filter.
        this.setLevel(Level.ALL);
    }
    @Override
    public void close() {
        // Do nothing When closing
    }

    @Override
    public void flush() {
        // Nothing to flush
    }
    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        String msg = getFormatter() != null ? getFormatter().format(record) : record.getMessage();

        LogDispatcher.publish(record, msg);
    }

    /**
     * Levels are compared by identity, so FINER, FINEST and any non-standard Level fall through to
     * ERROR; OFF maps to FATAL and ALL to OFF, while FINE gives DEBUG.
     */
    public static LogPriority toLogPriority(Level level) {
        if (Level.SEVERE == level) {
            return LogPriority.ERROR;
        } else if (Level.OFF == level) {
            return LogPriority.FATAL;
        } else if (Level.WARNING == level) {
            return LogPriority.WARNING;
        } else if (Level.CONFIG == level || Level.INFO == level) {
            return LogPriority.INFO;
        } else if (Level.FINE == level) {
            return LogPriority.DEBUG;
        } else if (Level.ALL == level) {
            return LogPriority.OFF;
        } else {
            return LogPriority.ERROR;
        }

    }

    /**
     * Null and DEBUG both yield SEVERE, so FINE sent through toLogPriority and back comes out as
     * SEVERE.
     */
    public static Level toLevel(LogPriority priority) {
        if (priority == null) {
            return Level.SEVERE;
        }
        if (priority == LogPriority.FATAL) {
            return Level.OFF;
        } else if (priority == LogPriority.ERROR) {
            return Level.SEVERE;
        } else if (priority == LogPriority.WARNING) {
            return Level.WARNING;
        } else if (priority == LogPriority.INFO) {
            return Level.INFO;
        } else if (priority == LogPriority.OFF) {
            return Level.ALL;
        }  else {
            return Level.SEVERE;
        }

    }
}
