/*
 * Runs report page requests one after another on a background executor. enqueue adds a request and
 * submits this runnable when no run is pending. run folds everything queued into the newest
 * request, sends only that one, then blocks on a semaphore until its response arrives before
 * resubmitting itself if more requests came in. Older queued requests are never sent, and a
 * listener hears nothing if a newer request is waiting when its progress or response arrives. The
 * queue object is the lock for both the queue and pendingTask.
 */
package com.ralrerix.android.infrastructure;

import com.ralrerix.android.MstrApplication;
import app.config2.Project;
import executor.BackgroundExecutor;
import app.logging.AppLog;
import com.ralrerix.android.network.ResponseCallback;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;

/**
 * Queues report page requests to reduce concurrency where possible.
 */
public class PageRequestQueue implements Runnable {

    private static PageRequestQueue INSTANCE = new PageRequestQueue();

    private final Queue<QueuedRequest> queue = new ArrayDeque<>();
    /**
     * Null or done means no run is active; read and written only while holding the queue lock.
     */
    private Future<?> pendingTask;

    public static PageRequestQueue getInstance() {
        return INSTANCE;
    }

    public void enqueue(MstrApplication application,
                        String key,
                        Map<String, Object> params,
                        Project session,
                        boolean forceReload,
                        ResponseCallback listener) {
        synchronized (queue) {
            queue.add(new QueuedRequest(application, key, params, session, forceReload, listener));
            // Together with the end of run, this keeps at most one run submitted at a time.
            if (pendingTask == null || pendingTask.isDone()) {
                pendingTask = BackgroundExecutor.submit(this);
            }
        }
    }

    @Override
    public void run() {
        QueuedRequest request = drainQueue();

        if (request != null) {
            final Semaphore semaphore = new Semaphore(0);

            ResponseCallback callback = new ResponseCallback() {
                @Override
                public void onProgress(int progress) {
                    // A newer request waiting in the queue suppresses delivery, since that
                    // request's own response will follow.
                    if (request.listener != null && queue.isEmpty()) {
                        request.listener.onProgress(progress);
                    }
                }

                @Override
                public void returnResponse(String response, boolean modified) {
                    if (request.listener != null && queue.isEmpty()) {
                        request.listener.returnResponse(response, modified);
                    }
                    // Released whether or not the listener was told, so the blocked run can
                    // continue.
                    semaphore.release();
                }
            };

            try {
                ServerRequests.sendRequest(request.application,
                        request.key,
                        request.params,
                        request.session,
                        request.forceReload,
                        callback);

                // Block until the request has completed
                semaphore.acquire();
            } catch (Exception e) {
                AppLog.ignore(e);
                if (e instanceof InterruptedException) {
                    // Restores the interrupt flag that catching the exception cleared.
                    Thread.currentThread().interrupt();
                }
            }
        }

        // A request added while this one was being sent saw a pending task and relies on this
        // resubmission.
        synchronized (queue) {
            if (!queue.isEmpty()) {
                pendingTask = BackgroundExecutor.submit(this);
            } else {
                pendingTask = null;
            }
        }
    }

    /**
     * Drains the queue, merging the "restored" and "closed" parameters of all queued
     * requests into the last one.
     *
     * @return The last queued request, or null if the queue was empty
     */
    private QueuedRequest drainQueue() {
        // Example: A {closed ["5"]} then B {restored "5"} keeps restored "5", because the restore
        // follows the close; A {restored "5"} then B {closed ["5","7"]} yields restored "0" with
        // closed ["5","7"].
        synchronized (queue) {
            JSONArray closed = new JSONArray();
            String restored = PageHistory.INVALID_PAGE_INDEX;
            int restoredAt = 0;

            QueuedRequest newest = null;

            while (!queue.isEmpty()) {
                newest = queue.poll();

                if (newest.params.containsKey("restored")) {
                    String value = (String) newest.params.get("restored");
                    if (PageHistory.isValidKey(value)) {
                        restored = value;
                        // Only pages closed at or after this position can cancel the restore.
                        restoredAt = closed.length();
                    }
                }

                if (newest.params.containsKey("closed")) {
                    JSONArray added = (JSONArray) newest.params.get("closed");

                    if (added != null) {
                        for (int i = 0; i < added.length(); i++) {
                            // Missing entries become "0".
                            closed.put(added.optString(i, PageHistory.INVALID_PAGE_INDEX));
                        }
                    }
                }

                if (queue.isEmpty()) {
                    for (int i = restoredAt; i < closed.length(); i++) {
                        String pageIndex = closed.optString(i, PageHistory.INVALID_PAGE_INDEX);
                        if (pageIndex.equals(restored)) {
                            restored = PageHistory.INVALID_PAGE_INDEX;
                            break;
                        }
                    }

                    // The merged values are written into the newest request's own map, adding both
                    // keys even if it lacked them.
                    newest.params.put("restored", restored);
                    newest.params.put("closed", closed);
                }
            }

            return newest;
        }
    }

    /**
     * Plain holder for the arguments of one enqueue call.
     */
    private static class QueuedRequest {
        public MstrApplication application;
        public String key;
        public Map<String, Object> params;
        public Project session;
        public boolean forceReload;
        public ResponseCallback listener;

        public QueuedRequest(MstrApplication application,
                             String key,
                             Map<String, Object> params,
                             Project session,
                             boolean forceReload,
                             ResponseCallback listener) {
            this.application = application;
            this.key = key;
            this.params = params;
            this.session = session;
            this.forceReload = forceReload;
            this.listener = listener;
        }
    }
}
