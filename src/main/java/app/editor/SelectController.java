/*
 * Text-entry control whose view is chosen in createView: a TransactionTextField for a
 * ValidatedField model, otherwise a TextInputView. createView also sets the size, editability,
 * raw-versus-display and validator state that the other methods read. Until createView runs, those
 * flags are false and the validator is null. Values are stored in the host. Typing reaches the
 * host through setText, while setSelectedValue ignores its input.
 */
package app.editor;

import android.graphics.Rect;
import android.view.View;

import app.data.StyleUtils;
import app.fields.Field;
import app.fields.ValidatedField;
import app.fields.ValidatedPasswordField;

import com.ralrerix.android.ui.controller.DataInputController;
import com.ralrerix.android.ui.view.transaction.TextInputDelegate;
import com.ralrerix.android.ui.view.transaction.TextInputView;
import com.ralrerix.android.ui.view.transaction.TransactionTextField;

import validation.TextFieldValidator;

public class SelectController extends BaseInputControl implements TextInputDelegate {

    /**
     * For a ValidatedField this is true when formatValue(0) returns 1. Otherwise it is true when
     * the host is a DataInputController.
     */
    private boolean embedded;
    private boolean large;
    private boolean useRawValue;
    private TextFieldValidator validator;

    public SelectController(Field model, InputHost host) {
        super(model, host);
    }

    @Override
    public Rect getBounds() {
        // Embedded controls keep the inherited bounds. Other controls get a zero-width rect whose
        // bottom is 400 dp when large or 61 dp otherwise, converted to rounded pixels.
        if (embedded) {
            return super.getBounds();
        }

        if (large) {
            return new Rect(0, 0, 0, StyleUtils.dpToPixelsRounded(400.0F, null));
        }

        return new Rect(0, 0, 0, StyleUtils.dpToPixelsRounded(61.0F, null));
    }

    @Override
    public boolean isEditable() {
        return embedded;
    }

    @Override
    public String getPlaceholder() {
        return host.getPlaceholder();
    }

    @Override
    public boolean isMultiline() {
        // Large fields are never multiline. Otherwise the answer is the model's password flag, so
        // the model must be a ValidatedPasswordField.
        if (large) {
            return false;
        }

        return ((ValidatedPasswordField)getModel()).isPassword();
    }

    @Override
    public int getDataType() {
        return getModel().getDataType();
    }

    @Override
    public boolean isNumeric() {
        return useRawValue;
    }

    @Override
    public void setText(String text, String raw) {
        // Compares the text with the host's raw value for numeric types and with the display value
        // otherwise. Only a difference writes to the host and refreshes the input: the first
        // argument becomes the raw value and the second the value.
        String value = useRawValue ? host.getRawValue() : host.getValue();

        if (!value.equals(text)) {
            host.setRawValue(text);
            host.setValue(raw);

            refreshInput();
        }
    }

    @Override
    public void setSelectedValue(String raw, String value) {
    }

    @Override
    public View createView() {
        if (getModel() instanceof ValidatedField) {
            large = true;
            validator = ((ValidatedField)getModel()).getValidator();
            embedded = getModel().formatValue(0) == 1;
            // Both branches set useRawValue from the same data-type test.
            useRawValue = InputUtils.isNumericType(getDataType());

            return new TransactionTextField(host.getCommander().getActivity(), this);
        }

        large = false;
        validator = ((ValidatedPasswordField)getModel()).getValidator();
        embedded = host instanceof DataInputController;
        useRawValue = InputUtils.isNumericType(getDataType());

        return new TextInputView(host.getCommander().getActivity(), this);
    }

    @Override
    public TextFieldValidator getInputType() {
        return validator;
    }

    @Override
    public String getRawValue() {
        return host.getRawValue();
    }

    @Override
    public boolean hasValue() {
        return host.hasValue();
    }

    @Override
    public String getFormatString() {
        return host.getFormatString();
    }

    @Override
    public Rect getCellRect(int offset, int height) {
        return host.getCellRect(offset, height);
    }
}
