/*
 * Handles the reply for one key of a submit round. It records the key in the round's shared
 * completed list and marks the reply as last when that list is as long as the key list. The rest
 * of the work is posted to the main thread.
 */
package action;

import com.ralrerix.android.network.ResponseCallback;

import java.util.ArrayList;

class PerTransactionSubmitCallback implements ResponseCallback {
    final OfflineTransactionQueue queue;
    final ArrayList completed;
    final String id;
    final ArrayList allIds;
    final OfflineTransactionQueue.SubmitFinishedListener listener;

    PerTransactionSubmitCallback(OfflineTransactionQueue queue, ArrayList completed, String id, ArrayList tempPendingIds, OfflineTransactionQueue.SubmitFinishedListener listener) {
        this.queue = queue;
        this.completed = completed;
        this.id = id;
        this.allIds = tempPendingIds;
        this.listener = listener;
    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void returnResponse(String resp, boolean success) {
        completed.add(id);
        boolean last = completed.size() == allIds.size();
        queue.handler.post(new RemoveAndNotifyRunnable(this, success, last));
    }

}
