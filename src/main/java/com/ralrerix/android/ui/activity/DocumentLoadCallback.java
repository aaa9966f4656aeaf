/*
 * Response callback that ignores the server's reply and success flag, and in every case posts
 * DocumentLoadRunnable to the UI thread. That runnable delivers the JSON this callback was built
 * with; progress updates are dropped.
 */
package com.ralrerix.android.ui.activity;

import com.ralrerix.android.network.ResponseCallback;

class DocumentLoadCallback implements ResponseCallback {
    final DocumentViewerActivity activity;
    final String json;

    DocumentLoadCallback(DocumentViewerActivity activity, String json) {
        this.activity = activity;
        this.json = json;
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void returnResponse(String content, boolean success) {
        // Any exception thrown while posting is swallowed, so it never reaches whoever invoked the
        // callback.
        try {
            activity.runOnUiThread(new DocumentLoadRunnable(this));
        } catch (Exception ignored) {
        }
    }
}
