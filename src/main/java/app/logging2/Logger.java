package app.logging2;

import com.google.common.base.Preconditions;

import android.util.Log;

/**
 * Logging facade providing shortcut methods with dynamically generated log messages; messages are only
 * formatted when their priority is enabled.
 * <p>
 * By default {@link android.util.Log} is used for logging.
 */
public final class Logger {

    private static Logger instance;

    private final LogPrinter printer;
    private final int level;
    /**
     * The same tag is used both to probe loggability and to print, so its logcat level setting
     * controls this logger.
     */
    private static final String TAG = "AppAuth";

    /**
     * The minimum level is computed once here. Later changes to the tag's loggability are not
     * picked up by this instance.
     */
    Logger(LogPrinter printer) {
        this.printer = Preconditions.checkNotNull(printer);

        // the minimum level is the lowest priority from which on every higher priority is loggable
        int l = Log.ASSERT;
        // The loop walks down from ASSERT (7) while each priority is loggable. Example: 7, 6, 5
        // and 4 loggable but DEBUG (3) not gives l = 3 and level = 4 (INFO). If everything down to
        // VERBOSE (2) is loggable, l = 1 and level = 2. If ASSERT itself is not loggable, level =
        // 8 and nothing is printed.
        while (l >= Log.VERBOSE && this.printer.isLoggable(TAG, l)) {
            l--;
        }

        level = l + 1;
    }

    /**
     * Provides global access to the AppAuth logging facility.
     */
    public static synchronized Logger getInstance() {
        // Synchronized lazy creation ensures one shared instance. The first call fixes the printer
        // and level for the process.
        if (instance == null) {
            instance = new Logger(LogcatPrinter.INSTANCE);
        }
        return instance;
    }

    /**
     * Logs a message in the DEBUG priority level, with an optional parameterized message format. For the message
     * parameterization, the [[String.format()]] implementation is utilized.
     *
     * @param message Message template to be logged, optionally with `%s`-style format selectors that will be used to
     *                intersperse parameters into the message string.
     * @param args    Optional arguments that will be substituted into the message template.
     */
    public static void debug(String message, Object... args) {
        Logger.getInstance().log(Log.DEBUG, null, message, args);
    }

    /**
     * Logs a message in the DEBUG priority level, along with a [[Throwable]] exception that to log as additional
     * context information, with an optional parameterized message format.  For the message parameterization, the
     * java.lang.String#format implementation is utilized.
     *
     * @param throwable The exception/throwable to log as additional context information.
     * @param message   Message template to be logged, optionally with `%s`-style format selectors that will be used to
     *                  intersperse parameters into the message string.
     * @param args      Optional arguments that will be substituted into the message template.
     */
    public static void debugWithThrowable(Throwable throwable, String message, Object... args) {
        Logger.getInstance().log(Log.DEBUG, throwable, message, args);

    }

    /**
     * Logs a message in the ERROR priority level, with an optional parameterized message format.  For the message
     * parameterization, the java.lang.String.format(String, Object...) implementation is utilized.
     *
     * @param message Message template to be logged, optionally with `%s`-style format selectors that will be used to
     *                intersperse parameters into the message string.
     * @param args    Optional arguments that will be substituted into the message template.
     */
    public static void error(String message, Object... args) {
        Logger.getInstance().log(Log.ERROR, null, message, args);
    }

    /**
     * Logs a message in the INFO priority level, with an optional parameterized message format. For the message
     * parameterization, the java.lang.String.format(String, Object...) implementation is utilized.
     *
     * @param message Message template to be logged, optionally with `%s`-style format selectors that will be used to
     *                intersperse parameters into the message string.
     * @param args    Optional arguments that will be substituted into the message template.
     */
    public static void info(String message, Object... args) {
        Logger.getInstance().log(Log.INFO, null, message, args);
    }

    /**
     * Logs a message in the WARN priority level, with an optional parameterized message format. For the message
     * parameterization, the java.lang.String.format(String, Object...) implementation is utilized.
     *
     * @param message Message template to be logged, optionally with `%s`-style format selectors that will be used to
     *                intersperse parameters into the message string.
     * @param args    Optional arguments that will be substituted into the message template.
     */
    public static void warn(String message, Object... args) {
        Logger.getInstance().log(Log.WARN, null, message, args);
    }

    public void log(int priority, Throwable throwable, String message, Object... args) {
        // This check runs before formatting, so disabled messages cost no String.format call.
        if (level > priority) {
            return; // don't log, the specified priority is below the minimum level
        }

        // Formatting happens only when arguments are passed. A message containing '%' with no args
        // is printed verbatim, but with args a malformed template throws.
        if (args != null && args.length >= 1) {
            message = String.format(message, args);
        }

        if (throwable != null) {
            // The trace is appended after formatting, so '%' characters in it are never treated as
            // format specifiers.
            message += "\n" + printer.getStackTraceText(throwable);
        }

        printer.println(priority, TAG, message);
    }


    /**
     * Service interface which represents all logging capabilities of the AppAuth Logger
     */
    public interface LogPrinter {

        /**
         * Check if a message of the provided log level should be output
         * @param tag Appauth subsystem tag
         * @param level The logcat priority to check if we should output
         * @return true if to be output
         */
        boolean isLoggable(String tag, int level);

        /**
         * Log a message
         * @param level logcat log level
         * @param tag Logging tag
         * @param message Message to print
         */
        void println(int level, String tag, String message);

        /**
         * Format the stack trace of a {@link Throwable} as String
         * @param throwable Exception to format
         * @return formatted exception
         */
        String getStackTraceText(Throwable throwable);
    }

    /**
     * The default implementation of AppAuth logging, which integrates with android.util.Log
     */
    private static final class LogcatPrinter implements LogPrinter {

        /**
         * A stateless single instance that forwards straight to android.util.Log.
         */
        private static final LogcatPrinter INSTANCE = new LogcatPrinter();

        @Override
        public boolean isLoggable(String tag, int level) {
            return android.util.Log.isLoggable(tag, level);
        }

        @Override
        public void println(int level, String tag, String message) {
            android.util.Log.println(level, tag, message);
        }

        @Override
        public String getStackTraceText(Throwable throwable) {
            return android.util.Log.getStackTraceString(throwable);
        }
    }
}
