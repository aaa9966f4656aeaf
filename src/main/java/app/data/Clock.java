/*
 * Reads wall-clock epoch milliseconds and measures the time elapsed since an earlier reading.
 */
package app.data;

import java.util.Date;

public class Clock {
    public static long now() {
        return (new Date()).getTime();
    }

    public static long elapsedSince(long startTime) {
        return now() - startTime;
    }
}
