/*
 * Shows an alert titled with the node's alias and a generic document error message, which a tap
 * outside cannot close. Its OK button and the Back key both send the host activity back, through
 * DialogOkListener and DialogKeyListener, which reach the host through this object's host field.
 */
package com.ralrerix.android.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.core.NodeProperties;
import com.ralrerix.android.R;

class ErrorDialogRunnable implements Runnable {
    private final NodeProperties properties;
    final ErrorHandler host;

    ErrorDialogRunnable(ErrorHandler host, NodeProperties properties) {
        this.host = host;
        this.properties = properties;
    }

    @Override
    public void run() {
        AlertDialog alertDialog = new AlertDialog.Builder(this.host.activity).create();
        alertDialog.setTitle(this.properties.getAlias());
        alertDialog.setMessage(this.host.activity.getString(R.string.documentErrorMessage));
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.host.activity.getString(R.string.okButton), new DialogOkListener(this));

        alertDialog.setOnKeyListener(new DialogKeyListener(this, alertDialog));

        alertDialog.show();
    }
}
