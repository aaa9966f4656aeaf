/*
 * Wraps a newly built SliderView in an AlertDialog that closes on an outside touch and reports its
 * dismissal to the listener.
 */
package app.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ralrerix.android.ui.view.transaction.SliderView;

public class TransactionViewDialog extends ObjectDialogFragment {

    protected SliderView transactionView;

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        getListener().onDismiss(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Unlike the text dialogs, a new view is created from the control, using its commander's
        // context rather than the activity.
        transactionView = new SliderView(getListener().getControl()
                .getCommander().getContext(), getListener().getControl());

        dialog = new AlertDialog.Builder(getActivity()).setView(transactionView).create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
