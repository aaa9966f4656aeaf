/*
 * Sends tasks to the main thread through one Handler bound to the main looper. post always queues
 * the task, execute runs it in place when already on the main thread, and the other names call
 * execute.
 */
package executor;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the UI (main) thread.
 */
public final class UiExecutor {

    /**
     * Bound to the main looper explicitly, so it posts to the main thread whichever thread loads
     * this class.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private UiExecutor() {
    }

    /** Queues the task on the UI thread, even when called from it. */
    public static void post(Runnable task) {
        handler.post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    /** Drops a queued task that has not run yet. */
    public static void remove(Runnable task) {
        handler.removeCallbacks(task);
    }

    /** Runs the task at once when called on the UI thread, else queues it there. */
    public static void execute(Runnable task) {
        // Equal loopers mean the caller is on the main thread; running inline there keeps the task
        // in order with the caller's own code.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    public static void runOnMainThread(Runnable task) {
        execute(task);
    }

    public static void runOnUiThread(Runnable task) {
        execute(task);
    }

    public static void runOnUi(Runnable task) {
        execute(task);
    }
}
