/*
 * Times one manipulation in wall-clock milliseconds and writes the elapsed time to the debug log.
 * A single shared instance holds one start and one end, so calling start again before stop
 * replaces the start time.
 */
package app.task2;

import android.util.Log;

public class ManipulationPerformance {

    private long startTime;
    private long endTime;
    private ManipulationType type;

    private static final ManipulationPerformance instance = new ManipulationPerformance();

    public static ManipulationPerformance getInstance() {

        return instance;
    }

    public void start() {

        markStart();
    }

    public void stop(ManipulationType mType) {

        this.type = mType;
        markEnd();

        Log.d("ManipulationPerformance", "*********** Manipulation Performance ***********");
        // Without an earlier start, startTime is 0 and the logged value is the whole current time
        // in milliseconds.
        Log.d("ManipulationPerformance", this.type + " Time: " + (endTime - startTime) + " ms.");
    }

    public void markEnd() {

        endTime = System.currentTimeMillis();
    }

    public void markStart() {

        startTime = System.currentTimeMillis();
    }

}
