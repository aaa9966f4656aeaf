/*
 * Starts ReconcilerService with a new ReconcileRequest on a java.util.Timer: once when the
 * configured interval is zero or negative, otherwise at once and then every interval milliseconds.
 * The synchronized start and stop share the timer field.
 */
package com.ralrerix.android.infrastructure;

import com.ralrerix.android.MstrApplication;

import java.util.Timer;
import java.util.TimerTask;

public class ReconcilerScheduler {
    private MstrApplication application;
    private Timer timer = new Timer();

    public ReconcilerScheduler(MstrApplication application) {
        this.application = application;
    }

    private class ReconcileTask extends TimerTask {
        private ReconcileTask() {
        }

        @Override
        public void run() {
            ReconcilerService.startService(ReconcilerScheduler.this.application, new ReconcilerService.ReconcileRequest());
        }
    }

    /**
     * A cancelled Timer accepts no new tasks, so the field is nulled and start builds a fresh one.
     */
    public synchronized void stop() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    public synchronized void start() {
        long interval = this.application.getConfigObject().getReconcileInterval();
        if (this.timer == null) {
            this.timer = new Timer();
        }
        if (interval <= 0) {
            this.timer.schedule(new ReconcileTask(), 0L);
        } else {
            this.timer.schedule(new ReconcileTask(), 0L, interval);
        }
    }
}
