/*
 * Wraps a TransactionViewDialog built from the control's model and host, with this helper as its
 * listener. load shows the dialog through the activity's support fragment manager, and apply does
 * nothing.
 */
package app.editor;

import androidx.fragment.app.DialogFragment;

import app.auth.ObjectDialogFragment;
import app.auth.TransactionViewDialog;

public class DialogController extends InputControlHelper {

    private TransactionViewDialog dialog;

    public DialogController(BaseInputControl control, InputHost host) {
        super(control, host);

        // The cast expects ObjectDialogFragment.create to return a TransactionViewDialog for this
        // model. Any other type throws ClassCastException during construction.
        dialog = (TransactionViewDialog)ObjectDialogFragment.create(control.getModel(), host);
        dialog.setListener(this);
    }

    @Override
    public void onDismiss(DialogFragment dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void apply() {
    }

    @Override
    public void load() {
        dialog.showDialog(getControl().getCommander().getActivity().getSupportFragmentManager(), "");
    }
}
