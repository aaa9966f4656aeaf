/*
 * Joins the throwable's toString line and its stack trace text from Log.getStackTraceString with a
 * newline.
 */
package app.diagnostics;

import android.util.Log;

/**
 * Formats a throwable with its stack trace for the log.
 */
public final class ThrowableFormatter {
    private ThrowableFormatter() {
    }

    public static String format(Throwable throwable) {
        return throwable + "\n" + Log.getStackTraceString(throwable);
    }
}
