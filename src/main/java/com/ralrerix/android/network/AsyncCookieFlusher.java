/*
 * Flushes the cookie store on a background timer while cookies keep changing, and stops the timer
 * task after a quiet spell. start marks the store dirty and schedules a task if none is running;
 * each tick flushes only when the dirty flag was set, and otherwise adds the interval to an idle
 * total. After 60000 ms of idle time, which is twelve 5000 ms ticks, the task cancels itself under
 * the same lock start uses, so a later start schedules a fresh task.
 */
package com.ralrerix.android.network;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class AsyncCookieFlusher {
    /**
     * Lazy holder: the single instance is created on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final AsyncCookieFlusher instance = new AsyncCookieFlusher();

        static AsyncCookieFlusher get() {
            return instance;
        }
    }

    private int flushIntervalMs = 5000;
    private int stopThresholdMs = 60000;
    private int idleCount = 0;
    private AtomicBoolean dirty = new AtomicBoolean(false);
    private TimerTask flushTask = null;
    private Timer timer = new Timer("asyncFlushCookieTimer");

    protected static void flushCookies() {
        DeviceCookieJar.getCookieManager().flush();
    }

    public static AsyncCookieFlusher getInstance() {
        return InstanceHolder.get();
    }

    private TimerTask createFlushTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // getAndSet clears the flag in the same step, so a start during the flush leaves
                // it set for the next tick.
                if (dirty.getAndSet(false)) {
                    flushCookies();
                    // reset idle count
                    idleCount = 0;
                } else {
                    idleCount += getIntervalMs();
                    // idle count over threshold
                    if (idleCount >= getThresholdMs()) {
                        synchronized (AsyncCookieFlusher.this) {
                            // double check
                            if (!dirty.get()) {
                                flushTask = null;
                                cancel();
                                idleCount = 0;
                            }
                        }
                    }
                }
            }
        };
    }

    public int getIntervalMs() {
        return flushIntervalMs;
    }

    public int getThresholdMs() {
        return stopThresholdMs;
    }

    /**
     * Start the job of flushing cookie immediately or interval
     */
    public void start() {
        dirty.set(true);
        synchronized (this) {
            if (flushTask != null) {
                return;
            }
            flushTask = createFlushTask();
            timer.schedule(flushTask, 0, getIntervalMs());
        }
    }
}
