/*
 * Sets the calling thread's Linux priority through android.os.Process.
 */
package app.data;

public class ThreadPolicy {
    public static void setThreadPriority(int pri) {
        android.os.Process.setThreadPriority(pri);
    }
}
