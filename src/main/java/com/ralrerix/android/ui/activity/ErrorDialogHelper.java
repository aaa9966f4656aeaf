/*
 * Shows an error message in a titled alert dialog that has a single OK button. Pressing OK cancels
 * and closes the owning activity. showError and showErrorMessage both end in showDialog, which
 * builds the dialog on the UI thread, so any thread may call them.
 */
package com.ralrerix.android.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralrerix.android.R;

public class ErrorDialogHelper {
    Activity activity;
    String title;

    ErrorDialogHelper(Activity activity, String aTitle) {
        this.activity = activity;
        this.title = aTitle;
    }

    void showError(Exception e) {
        showErrorMessage(e.getLocalizedMessage());
    }

    void showErrorMessage(final String message) {
        showDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int closePopup) {
                // -1 is DialogInterface.BUTTON_POSITIVE, the only button this dialog sets.
                if (closePopup == -1) {
                    // 0 is Activity.RESULT_CANCELED, so the caller sees the screen as cancelled.
                    ErrorDialogHelper.this.activity.setResult(0);
                    ErrorDialogHelper.this.activity.finish();
                }
            }
        });
    }

    void showDialog(final String message, final DialogInterface.OnClickListener listener) {
        // Posted to the UI thread because dialogs must be built there and callers may be on worker
        // threads.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(ErrorDialogHelper.this.activity);
                aboutBuilder.setTitle(ErrorDialogHelper.this.title);
                aboutBuilder.setMessage(message);
                aboutBuilder.setPositiveButton(R.string.ok, listener);
                aboutBuilder.show();
            }
        });
    }
}
