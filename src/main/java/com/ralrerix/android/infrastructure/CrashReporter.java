package com.ralrerix.android.infrastructure;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import app.logging.LogDispatcher;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.stability.crash.CrashModel;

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

    private static final String PREFS = "MSTRCrashReport";
    private static final String PENDING_REPORT = "pendingReport";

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
            savePendingReport(e, truncateTrace(writer.toString()));
        } finally {
            // Done in finally so the previous handler still runs even if logging throws.
            if (previousHandler != null) {
                previousHandler.uncaughtException(t, e);
            }
        }
    }

    private static SharedPreferences prefs() {
        return MstrApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Keeps the crash for the next start, where the user is asked whether to report it.
     * commit() writes before the process dies.
     */
    private void savePendingReport(Throwable e, String trace) {
        if (MstrApplication.getInstance() == null) {
            return;
        }
        CrashModel crash = new CrashModel();
        crash.setRelease(Build.VERSION.RELEASE);
        crash.setDeviceName(Build.MANUFACTURER);
        crash.setDeviceModel(Build.MODEL);
        crash.setOsVersion(String.valueOf(Build.VERSION.SDK_INT));
        crash.setCrashTime(String.valueOf(System.currentTimeMillis()));
        crash.setExceptionType(e.getClass().getName());
        crash.setFullStackLogs(trace);
        prefs().edit().putString(PENDING_REPORT, crash.toString()).commit();
    }

    public boolean hasCrashReport() {
        return prefs().contains(PENDING_REPORT);
    }

    /**
     * false drops the kept crash without reporting it.
     */
    public void setCrashReportPending(boolean pending) {
        if (!pending) {
            prefs().edit().remove(PENDING_REPORT).apply();
        }
    }

    /**
     * Hands the kept crash to the user's mail or share app, then drops it.
     */
    public void sendCrashReport() {
        String report = prefs().getString(PENDING_REPORT, null);
        if (report == null) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Crash report")
                .putExtra(Intent.EXTRA_TEXT, report);
        Intent chooser = Intent.createChooser(send, "Crash report");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MstrApplication.getInstance().startActivity(chooser);
        setCrashReportPending(false);
    }
}
