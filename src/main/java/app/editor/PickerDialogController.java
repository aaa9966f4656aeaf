/*
 * Follows the same lifecycle as PickerController over a TransactionAlertDialog. The dialog is
 * created and given this listener in the constructor, shown on load and dismissed on detach; apply
 * is empty.
 */
package app.editor;

import app.auth.ObjectDialogFragment;
import app.auth.TransactionAlertDialog;

public class PickerDialogController extends InputControlHelper {

    private TransactionAlertDialog pickerDialog;

    public PickerDialogController(BaseInputControl control, InputHost host) {
        super(control, host);

        // The cast expects create to return a TransactionAlertDialog for this model.
        pickerDialog = (TransactionAlertDialog)ObjectDialogFragment.create(control.getModel(), host);
        pickerDialog.setListener(this);
    }

    @Override
    public void onDetach() {
        pickerDialog.dismissDialog();
    }

    @Override
    public void apply() {
    }

    @Override
    public void load() {
        pickerDialog.showDialog(getControl().getCommander().getActivity().getSupportFragmentManager(), "");
    }
}
