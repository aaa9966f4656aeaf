/*
 * Takes the reply to a fetch of the offline transaction queue and posts it to the main thread for
 * parsing. The finishSubmit flag goes with it and tells the parser whether a submit round has
 * ended.
 */
package action;

import com.ralrerix.android.network.ResponseCallback;

class FetchResponseCallback implements ResponseCallback {

    final OfflineTransactionQueue queue;
    final OfflineTransactionQueue.SubmitFinishedListener listener;
    final boolean finishSubmit;

    FetchResponseCallback(OfflineTransactionQueue queue, OfflineTransactionQueue.SubmitFinishedListener listener, boolean finishSubmit) {
        this.queue = queue;
        this.listener = listener;
        this.finishSubmit = finishSubmit;
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void returnResponse(String response, boolean success) {
        queue.handler.post(new ParseResponseRunnable(this, success, response));
    }

}
