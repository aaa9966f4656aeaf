/*
 * Forwards a document-execution reply and its success flag to DocumentResponseHandler on the
 * activity's UI thread, so the reply is parsed and acted on there rather than on the calling
 * thread.
 */
package com.ralrerix.android.ui.activity;

import com.ralrerix.android.network.ResponseCallback;

class DocumentRequestCallback
        implements ResponseCallback {
    final DocumentRequestTask task;

    DocumentRequestCallback(DocumentRequestTask task) {
        this.task = task;
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void returnResponse(String response, boolean success) {
        task.activity.runOnUiThread(new DocumentResponseHandler(this, response, success));
    }
}
