/*
 * Runs subscription reconciliation on one background thread. startService cancels any run in
 * flight and queues a new one, which fetches the server's subscription list and preloads each
 * matching entry, telling the listeners RUNNING and then DONE. The listener list, the executor and
 * the current Future are static, so every caller shares one queue and one set of listeners. Both
 * the repeating inexact alarm and the sync it leads to check the mstrBackgroundSync preference,
 * which defaults to off.
 */
package com.ralrerix.android.infrastructure;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import app.logging.AppLog;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.PreloadResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Brings the user's subscriptions up to date with the server (getSubscriptions, then a
 * preloadSubscription of each subscribed document, which the engine keeps as a subscription), one
 * run at a time, and tells the listeners its status (1 running, 2 done). ReconcilerScheduler
 * starts it on its timer; while the app is in the background an alarm sends the app's
 * BACKGROUND_SYNC broadcast, which MstrApplication turns into requestBackgroundSync, if the user
 * enabled background sync.
 */
public class ReconcilerService {
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_DONE = 2;
    public static final String PREF_BACKGROUND_SYNC = "mstrBackgroundSync";
    static final String ACTION_BACKGROUND_SYNC = "com.ralrerix.android.webapp.BACKGROUND_SYNC";
    /**
     * Half an hour, used both as the delay before the first alarm and as the repeat period.
     */
    private static final long SYNC_INTERVAL = AlarmManager.INTERVAL_HALF_HOUR;

    /**
     * Copy-on-write, so notifyStatus iterates a snapshot, and a listener may add or remove
     * listeners inside onStatusChanged without a ConcurrentModificationException.
     */
    private static final List<ReconcileListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * With a single thread, at most one reconcile runs at a time, and a new submission waits
     * behind a run that is still finishing.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The last submitted run, read and replaced only inside the synchronized startService and
     * stopService.
     */
    private static Future<?> current;

    private ReconcilerService() {
    }

    public interface ReconcileListener {
        void onStatusChanged(int status);
    }

    /**
     * What to reconcile: scope 0 everything, another scope with an object id only that object's
     * subscriptions (the server answers with the whole list either way).
     */
    public static class ReconcileRequest {
        public final int scope;
        public final String id;

        /**
         * An empty id turns off the filter in reconcile, so every subscription is preloaded.
         */
        public ReconcileRequest() {
            this(0, "");
        }

        public ReconcileRequest(int scope, String id) {
            this.scope = scope;
            this.id = id;
        }
    }

    public static void addListener(ReconcileListener listener) {
        // Null and duplicate listeners are ignored, so each listener is told each status once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(ReconcileListener listener) {
        listeners.remove(listener);
    }

    private static void notifyStatus(int status) {
        for (ReconcileListener listener : listeners) {
            listener.onStatusChanged(status);
        }
    }

    public static synchronized void startService(final Context context, final ReconcileRequest request) {
        // a run still waiting for the server gives way to the new one
        stopService();
        current = executor.submit(new Runnable() {
            @Override
            public void run() {
                reconcile(context, request);
            }
        });
    }

    public static synchronized void stopService() {
        if (current != null) {
            // cancel(true) interrupts the worker if the run has started, or removes it from the
            // queue if it has not.
            current.cancel(true);
            current = null;
        }
    }

    private static void reconcile(Context context, ReconcileRequest request) {
        MstrApplication app = MstrApplication.getInstance();
        // Without the application, its configuration or online access nothing is fetched, and
        // listeners get DONE with no RUNNING before it.
        if (app == null || app.getConfigObject() == null || !app.isOnlineAccessible()) {
            notifyStatus(STATUS_DONE);
            return;
        }
        notifyStatus(STATUS_RUNNING);
        try {
            // The scope is only logged here; filtering uses the id alone.
            AppLog.debug("Reconciling subscriptions, scope " + request.scope + " " + request.id);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("taskId", "getSubscriptions");
            PreloadResult list = ServerRequests.sendRequestSync(app, "getSubscriptions", params, app.getServerState(), false);
            // A failed request, or a reply with no subscriptions array, leaves this null, so the
            // loop is skipped and the run still ends with DONE.
            JSONArray subscriptions = list.success ? new JSONObject(list.response).optJSONArray("subscriptions") : null;
            // Each subscribed document (of the object the request names, if any) is executed and
            // stored by the engine as a subscription.
            for (int i = 0; subscriptions != null && i < subscriptions.length(); i++) {
                JSONObject subscription = subscriptions.getJSONObject(i);
                String projectId = subscription.optString("projectID");
                // With an id set, an entry is kept if the id equals its projectID or its did. For
                // example, id "A" keeps {projectID:"A"} and {did:"A"} but skips {projectID:"B",
                // did:"C"}.
                if (!request.id.isEmpty() && !request.id.equals(projectId) && !request.id.equals(subscription.optString("did"))) {
                    continue;
                }
                Map<String, Object> preload = new HashMap<String, Object>();
                // Every field of the entry becomes a request parameter. taskId is put afterwards,
                // so it overrides any taskId field the entry carries.
                for (Iterator<String> keys = subscription.keys(); keys.hasNext();) {
                    String key = keys.next();
                    preload.put(key, subscription.get(key));
                }
                preload.put("taskId", "preloadSubscription");
                // Each preload runs under the project named by the entry's projectID. Its result
                // is not checked, so one failed preload does not stop the rest.
                ServerRequests.sendRequestSync(app, "preloadSubscription", preload, app.getConfigObject().findItem(projectId), false);
            }
        } catch (InterruptedException e) {
            // stopped: the run that replaces it tells the listeners
            return;
        } catch (Exception e) {
            // Any other failure, such as unparsable JSON, ends the loop early, and listeners still
            // get DONE below.
            AppLog.ignore(e);
        }
        notifyStatus(STATUS_DONE);
    }

    public static boolean isBackgroundSyncEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_BACKGROUND_SYNC, false);
    }

    /**
     * Whether a sync may run after the app has left the screen, so that the engine must stay
     * alive. The caller passes whether its caches are cleared on close; the answer does not
     * depend on it.
     */
    public static boolean canStartSync(boolean clearCachesOnClose) {
        MstrApplication app = MstrApplication.getInstance();
        return app != null && isBackgroundSyncEnabled(app);
    }

    private static PendingIntent syncIntent(Context context) {
        Intent intent = new Intent(ACTION_BACKGROUND_SYNC);
        intent.setPackage(context.getPackageName());
        // The action, the package and request code 0 are the same every time, so scheduling and
        // cancelling refer to one PendingIntent. FLAG_UPDATE_CURRENT reuses that PendingIntent
        // instead of making a second alarm target.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void scheduleBackgroundSync(Context context) {
        // With sync off nothing is scheduled. An alarm that is already set is left alone here and
        // is removed only by cancelBackgroundSync.
        if (!isBackgroundSyncEnabled(context)) {
            return;
        }
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake a sleeping device, and the first alarm fires one interval
        // from now, not at once.
        alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + SYNC_INTERVAL,
                SYNC_INTERVAL, syncIntent(context));
    }

    public static void cancelBackgroundSync(Context context) {
        // Cancels without checking the preference, so it also clears an alarm that was set before
        // the user turned sync off.
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(syncIntent(context));
    }

    public static void requestBackgroundSync(Context context) {
        if (isBackgroundSyncEnabled(context)) {
            // Uses a default request, so every subscription is reconciled.
            startService(context, new ReconcileRequest());
        }
    }
}
