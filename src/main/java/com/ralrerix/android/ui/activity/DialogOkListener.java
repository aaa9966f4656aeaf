/*
 * Click handler for the error dialog's OK button; it sends the hosting activity back, matching
 * what the Back key handler does.
 */
package com.ralrerix.android.ui.activity;

import android.content.DialogInterface;

class DialogOkListener implements DialogInterface.OnClickListener {
    private final ErrorDialogRunnable runnable;

    DialogOkListener(ErrorDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.host.activity.onBackPressed();
    }
}
