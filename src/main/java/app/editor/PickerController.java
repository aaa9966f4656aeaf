/*
 * Wraps a TransactionDialog built from the control's model and host, with this helper as its
 * listener. load shows it through the activity's support fragment manager, onDetach dismisses it,
 * and apply does nothing.
 */
package app.editor;

import app.auth.ObjectDialogFragment;
import app.auth.TransactionDialog;

public class PickerController extends InputControlHelper {

    private TransactionDialog picker;

    public PickerController(BaseInputControl control, InputHost host) {
        super(control, host);

        picker = (TransactionDialog)ObjectDialogFragment.create(control.getModel(), host);
        picker.setListener(this);
    }

    @Override
    public void onDetach() {
        picker.dismissDialog();
    }

    @Override
    public void apply() {
    }

    @Override
    public void load() {
        picker.showDialog(getControl().getCommander().getActivity().getSupportFragmentManager(), "");
    }
}
