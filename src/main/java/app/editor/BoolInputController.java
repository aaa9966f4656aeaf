/*
 * Boolean input control that shows a SignatureTransactionView with itself as the cell delegate.
 * isChecked forwards to the model, which must therefore be a BooleanField.
 */
package app.editor;

import android.view.View;

import app.fields.BooleanField;

import com.ralrerix.android.ui.view.transaction.SignatureTransactionView;

public class BoolInputController extends DelegatingController implements BooleanInput {

    public BoolInputController(BooleanField model, InputHost host) {
        super(model, host);
    }

    @Override
    public View createView() {
        return new SignatureTransactionView(host.getCommander().getActivity(), this);
    }

    @Override
    public boolean isChecked() {
        return ((BooleanField)getModel()).isChecked();
    }
}
