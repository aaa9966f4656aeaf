/*
 * Runs on the UI thread to hand stored document JSON to the activity's message handler as message
 * 11, then hides the loading overlay. It does nothing if the activity is already finishing.
 */
package com.ralrerix.android.ui.activity;

import android.os.Message;

import com.ralrerix.android.ui.controller.Commander;

class DocumentLoadRunnable implements Runnable {
    private final DocumentLoadCallback callback;

    DocumentLoadRunnable(DocumentLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (!callback.activity.isFinishing()) {
            Message msg = DocumentViewerActivity.messageHandlerFor(callback.activity).obtainMessage();
            msg.what = 11;
            msg.obj = callback.json;
            DocumentViewerActivity.messageHandlerFor(callback.activity).sendMessage(msg);
            Commander.hideOverlay(callback.activity);
        }
    }
}
