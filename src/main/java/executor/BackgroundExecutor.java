/*
 * Hands tasks to one shared cached thread pool, or to a single-thread executor kept per tag when
 * tasks must run in order. A tagged executor is made on first request and then kept in the map for
 * the life of the process.
 */
package executor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs work off the UI thread on one shared thread pool. Work that must not overlap gets its own
 * single-thread executor, looked up by tag.
 */
public final class BackgroundExecutor {

    /**
     * A cached pool starts threads as needed and reuses idle ones, so tasks given here may run in
     * parallel.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private static final Map<String, ExecutorService> taggedExecutors = new HashMap<>();

    private BackgroundExecutor() {
    }

    /** The shared pool, e.g. for AsyncTask.executeOnExecutor. */
    public static ExecutorService getExecutor() {
        return executor;
    }

    /** The single-thread executor for this tag; tasks given to it run one after another. */
    public static synchronized ExecutorService getExecutor(String tag) {
        // Synchronized because HashMap is not thread-safe; two threads asking for the same tag get
        // the same executor.
        ExecutorService tagged = taggedExecutors.get(tag);
        if (tagged == null) {
            tagged = Executors.newSingleThreadExecutor();
            taggedExecutors.put(tag, tagged);
        }
        return tagged;
    }

    public static void execute(Runnable task) {
        executor.execute(task);
    }

    public static void post(Runnable task) {
        executor.execute(task);
    }

    /** Runs the task on the pool; the future lets the caller check or cancel it. */
    public static Future<?> submit(Runnable task) {
        // Unlike execute, an exception thrown by the task is held in the future instead of
        // reaching the pool thread.
        return executor.submit(task);
    }
}
