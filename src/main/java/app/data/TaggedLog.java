/*
 * Forwards tagged messages to AppLog.logWithCode at fixed android.util.Log priorities, and answers
 * level checks from AppLog's root java.util.logging logger. Trace and verbose share the VERBOSE
 * priority. emit is the same as logDebug, and logWtf uses ASSERT.
 */
package app.data;

import android.util.Log;

import app.logging.AppLog;

import java.util.logging.Level;

/**
 * Tagged logging at the android.util.Log priorities, over {@link AppLog}. A message passes when
 * its priority reaches AppLog's current level.
 */
public final class TaggedLog {

    private TaggedLog() {
    }

    private static boolean isLoggable(Level level) {
        // Each check maps to a java.util.logging Level: debug to FINE, wtf to SEVERE and trace to
        // ALL. The answer is whatever the root logger's current level allows.
        return AppLog.rootLogger.isLoggable(level);
    }

    public static boolean isTraceEnabled() {
        return isLoggable(Level.ALL);
    }

    public static boolean isDebugEnabled() {
        return isLoggable(Level.FINE);
    }

    public static boolean isWtfEnabled() {
        return isLoggable(Level.SEVERE);
    }

    public static void logTrace(String tag, String msg) {
        AppLog.logWithCode(Log.VERBOSE, tag, msg);
    }

    public static void logVerbose(String tag, String msg) {
        AppLog.logWithCode(Log.VERBOSE, tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        AppLog.logWithCode(Log.DEBUG, tag, msg);
    }

    /** Writes a debug message. */
    public static void emit(String tag, String msg) {
        AppLog.logWithCode(Log.DEBUG, tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        AppLog.logWithCode(Log.INFO, tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        AppLog.logWithCode(Log.WARN, tag, msg);
    }

    public static void logError(String tag, String msg) {
        AppLog.logWithCode(Log.ERROR, tag, msg);
    }

    public static void logWtf(String tag, String msg) {
        AppLog.logWithCode(Log.ASSERT, tag, msg);
    }

    public static void ignore(Throwable throwable) {
        // Used by catch blocks that swallow an exception, such as the one in
        // JsonListUtil.fromJson.
        AppLog.ignore(throwable);
    }
}
