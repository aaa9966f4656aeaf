/*
 * Logs a separator and the task and target names, then stores the start time from Clock.now() in
 * static fields, with lastTime starting equal to it.
 */
package app.data;

import android.util.Log;

public class ReportTracker {
    private static long startTime;
    private static long lastTime;
    private static String logTag = "MSTR Performance";

    public static void startMeasurement(String task, String reportName) {
        Log.d(logTag, "=====================");
        Log.d(logTag, "Task: " + task + ", Target: " + reportName);
        startTime = Clock.now();
        lastTime = startTime;
    }
}
