/*
 * Runs on the main thread to apply a fetched queue. A successful, non-empty reply is parsed,
 * loaded into the queue, and passed on to the adapter, the listener and the options menu. When the
 * reply closes a submit round, it also logs the remaining transaction count and ends and reports
 * the analytics trace started by submitPending. A failed or empty reply, or JSON that fails to
 * parse, changes nothing and leaves the listener uncalled.
 */
package action;

import app.logging.AnalyticsTracer;
import app.logging.AppLog;
import app.logging.LogFeatureNames;

import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import org.json.JSONException;
import org.json.JSONObject;

class ParseResponseRunnable implements Runnable {
    final FetchResponseCallback callback;
    final boolean success;
    final String body;

    ParseResponseRunnable(FetchResponseCallback callback, boolean success, String resp) {
        this.callback = callback;
        this.success = success;
        this.body = resp;
    }

    @Override
    @MSTRLogInclude(tag = MSTRLogFeature.OfflineTransaction)
    public void run() {
        if (success && body.length() > 0) {
            OfflineTransactionQueue queue = OfflineTransactionQueue.getInstance();
            try {
                JSONObject object = new JSONObject(body);
                queue.loadFromJson(object);
                if (callback.queue.adapter != null) {
                    callback.queue.adapter.notifyDataSetChanged();
                }
                if (callback.listener != null) {
                    // Reads the static key set right after the reload, so it reflects the server's
                    // view.
                    callback.listener.onFinished(OfflineTransactionQueue.pendingIds.size() == 0);
                }
                callback.queue.refreshOptionsMenu();

                if (callback.finishSubmit) {
                    AppLog.info(String.format("Submitting offline transaction queue finishes, remaining transaction count: %d", callback.queue.countTransactions()));
                    AnalyticsTracer.endTrace(LogFeatureNames.offlineTransactionName, LogFeatureNames.offlineTransactionName);
                    AnalyticsTracer.reportTrace(LogFeatureNames.offlineTransactionName);
                }
            } catch (JSONException e) {
                AppLog.ignore(e);
            }
        }
    }
}
