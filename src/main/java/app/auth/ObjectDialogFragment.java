/*
 * Provides a base dialog for editing a Field. create maps the field's type code to a subclass and
 * hands it the field. showDialog and dismissDialog wrap the framework show and dismiss while
 * tracking whether the dialog has been shown.
 */
package app.auth;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.editor.InputControlHelper;
import app.editor.InputHost;
import app.fields.Field;
import app.fields.SliderField;
import app.fields.ValidatedDefinitionField;
import app.fields.ValidatorChainField;

/**
 * Base dialog for field editors; create picks the subclass from the field type.
 */
public class ObjectDialogFragment extends DialogFragment {
    /**
     * Static counter incremented by every construction of this class or a subclass.
     */
    private static int instanceCount = 0;

    protected Dialog dialog;
    private InputControlHelper listener;
    private boolean isCancelable = false;
    private boolean isFirstShow = true;

    private Field model = null;

    public ObjectDialogFragment() {
        instanceCount++;
    }

    public static ObjectDialogFragment create(Field model, InputHost host) {

        ObjectDialogFragment dialog = null;
        // Type codes 1, 4 and 8 each map to one subclass; any other code returns null, so callers
        // must check the result, and a field of the wrong class makes the cast throw
        // ClassCastException.
        switch (model.getType()) {
            case 1:
                dialog = new TransactionAlertDialog();
                dialog.setModel((ValidatedDefinitionField) model);
                break;
            case 4:
                dialog = new TransactionViewDialog();
                dialog.setModel((SliderField) model);
                break;
            case 8:
                dialog = new TransactionDialog();
                dialog.setModel((ValidatorChainField) model);
                break;
            default:
                break;
        }
        return dialog;
    }

    public InputControlHelper getListener() {
        return listener;
    }

    public void setModel(Field model) {
        this.model = model;
    }

    public void setListener(InputControlHelper listener) {
        this.listener = listener;
    }

    /**
     * Shows the dialog; it is cancelable only when isCancelable is set.
     */
    public void showDialog(FragmentManager manager, String tag) {
        setCancelable(isCancelable);
        show(manager, tag);
        // Cleared after the first show so dismissDialog knows there is something to close.
        isFirstShow = false;
    }

    /**
     * Dismisses the dialog if it has been shown; before the first show there is nothing to close.
     */
    public void dismissDialog() {
        if (!isFirstShow && getFragmentManager() != null) {
            // Allowing state loss lets dismissal happen even after the host's state has been
            // saved.
            dismissAllowingStateLoss();
        }
    }
}
