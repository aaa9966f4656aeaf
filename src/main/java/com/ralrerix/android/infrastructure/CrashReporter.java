package com.ralrerix.android.infrastructure;

import app.logging.LogDispatcher;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Registers itself as the default uncaught exception handler and keeps the previous handler so the
 * exception is passed on afterwards.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private static final int MAX_TRACE_LENGTH = 20 * 1024;

    private static CrashReporter instance;

    private Thread.UncaughtExceptionHandler previousHandler;

    private boolean enabled = true; // reporting is enabled

    private CrashReporter() {
        // Capture the previous handler before replacing it, or the chain to it would be lost.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Synchronized so the handler is installed only once; a second install would make this handler
     * its own predecessor.
     */
    public synchronized static CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }

        return instance;
    }

    public static String truncateTrace(String trace) {
        // Keeps the first 20 * 1024 = 20,480 characters of the trace.
        return trace.length() > MAX_TRACE_LENGTH ? trace.substring(0, MAX_TRACE_LENGTH) : trace;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (!enabled) {
            // If reporting is disabled, forward exception to previous handler for platform processing
            if (previousHandler != null) {
                previousHandler.uncaughtException(t, e);
            }

            return;
        }

        // If reporting is enabled, execute *ONLY* the reporting logic and, when completed, forward exception to
        // previous handler for platform processing (e.g. terminating the offending process)
        try {
            Writer writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));

            LogDispatcher.log("ErrorReporter", truncateTrace(writer.toString()));
        } finally {
            // Done in finally so the previous handler still runs even if logging throws.
            if (previousHandler != null) {
                previousHandler.uncaughtException(t, e);
            }
        }
    }
}
