/*
 * Handles key presses on the error dialog so that releasing Back does what the OK button does: it
 * sends the hosting activity back and then dismisses the dialog.
 */
package com.ralrerix.android.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

class DialogKeyListener implements DialogInterface.OnKeyListener {
    private final ErrorDialogRunnable runnable;
    private final AlertDialog alertDialog;

    DialogKeyListener(ErrorDialogRunnable runnable, AlertDialog dialog) {
        this.runnable = runnable;
        this.alertDialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the release of Back is acted on, so one press triggers one back navigation. Every
        // other key or action returns false and keeps its default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            runnable.host.activity.onBackPressed();
            this.alertDialog.dismiss();
            return true;
        }
        return false;
    }
}
