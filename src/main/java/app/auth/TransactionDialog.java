/*
 * Builds a dialog from a custom layout with its own OK and Cancel buttons and places the listener
 * control's TransactionTextField below the title. OK closes only after commitValue(false)
 * succeeds. Cancel calls refreshLayout on the field without committing and closes. onCreateDialog
 * checks the listener and control for null and then leaves the field out.
 */
package app.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ralrerix.android.R;

import com.ralrerix.android.ui.view.transaction.AbstractTextInputView;
import com.ralrerix.android.ui.view.transaction.TransactionTextField;

public class TransactionDialog extends ObjectDialogFragment {

    private TransactionTextField transactionView;

    /**
     * With no field, OK does nothing, and only Cancel or an outside touch closes the dialog.
     */
    private void setupButtons(RelativeLayout rootView) {
        Button cancelButton = (Button) rootView
                .findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (transactionView != null) {
                    transactionView.refreshLayout();
                }
                dismiss();
            }
        });
        Button okButton = (Button) rootView
                .findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (transactionView != null) {
                    if (transactionView.commitValue(false)) {
                        dismiss();
                    }
                }
            }
        });
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        getListener().onDismiss(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getListener() != null && getListener().getControl() != null) {
            transactionView = (TransactionTextField) getListener().getControl()
                            .getView();
        }

        // Inflated with no parent because the AlertDialog supplies the window; the field's layout
        // params are therefore built by hand below.
        RelativeLayout mRoot = (RelativeLayout) LayoutInflater.from(getActivity())
                .inflate(R.layout.transactionDialogLayout, null);
        setupButtons(mRoot);

        AbstractTextInputView textInputView = transactionView;
        // The field is added only when its delegate reports bounds, and their height fixes the row
        // height; bounds 120 px tall give a 120 px full-width field under dialogTitle.
        if (textInputView != null && textInputView.getDelegate() != null
                        && transactionView.getDelegate().getBounds() != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, transactionView.getDelegate()
                            .getBounds().height());
            params.addRule(RelativeLayout.BELOW, R.id.dialogTitle);
            mRoot.addView(transactionView, params);
        }

        dialog = new AlertDialog.Builder(getActivity()).setView(mRoot).create();
        // Forces the soft keyboard open so the text field can be edited at once.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
