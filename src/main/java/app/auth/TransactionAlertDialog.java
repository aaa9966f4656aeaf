/*
 * Wraps the listener control's TextInputView in an AlertDialog with OK and Cancel buttons. In
 * onStart, OK's default handler is replaced so the dialog closes only after the view commits its
 * value. Dismissal is reported back to the listener. onCreateDialog needs getListener() and its
 * control to be available.
 */
package app.auth;

import com.ralrerix.android.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;


import com.ralrerix.android.ui.view.transaction.TextInputView;

public class TransactionAlertDialog extends ObjectDialogFragment implements
        DialogInterface.OnClickListener {

    private TextInputView transactionView;

    /**
     * Dialog buttons exist only once the dialog is shown, which is why this runs from onStart.
     * Setting a listener directly on the positive button bypasses AlertDialog's automatic dismiss,
     * so dismiss() runs only when commitValue(false) returns true. An input that does not commit
     * keeps the dialog open.
     */
    private void styleButtons(final AlertDialog alertDialog) {
        int color = -13914882;

        Button button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setTextColor(color);

        button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(color);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (alertDialog.isShowing()
                        && transactionView.commitValue(false)) {
                    dismiss();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog() returns null when the fragment is not being shown as a dialog, so styling is
        // skipped then.
        AlertDialog alertDialog = (AlertDialog) getDialog();

        if (alertDialog != null) {
            styleButtons(alertDialog);
        }
    }

    /**
     * The builder needs a listener to create both buttons; Cancel closes through AlertDialog's own
     * dismiss, and OK's real handling lives in styleButtons.
     */
    public void onClick(DialogInterface dialog, int which) {
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs for every way the dialog closes (OK, Cancel, outside touch), so the listener always
        // hears about it.
        getListener().onDismiss(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The control's own view becomes the dialog content, and the control is set as its
        // editable controller.
        transactionView = (TextInputView) getListener().getControl().getView();
        transactionView.setEditableController(getListener().getControl());
        transactionView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        dialog = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.okButtonText, this)
                .setNegativeButton(R.string.cancelButtonText, this)
                .setView(transactionView).create();
        // Keeps the soft keyboard visible while the dialog is open, since the content is a text
        // input.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
