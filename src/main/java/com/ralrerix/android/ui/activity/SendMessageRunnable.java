/*
 * Posts message code 2 to the activity's message handler, carrying the node properties held by the
 * sender's error handler as its payload.
 */
package com.ralrerix.android.ui.activity;

import android.os.Message;

class SendMessageRunnable implements Runnable {
    private final ErrorMessageSender sender;

    SendMessageRunnable(ErrorMessageSender sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        Message msg = DocumentViewerActivity.messageHandlerFor(this.sender.host.activity).obtainMessage(2);
        msg.obj = this.sender.host.properties;
        DocumentViewerActivity.messageHandlerFor(this.sender.host.activity).sendMessage(msg);
    }
}
