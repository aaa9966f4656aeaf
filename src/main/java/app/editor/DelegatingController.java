/*
 * Base for input controls whose value lives in the host. Setting a value, reading the raw value
 * and has-value state, and cell geometry all go to the host, while the data type comes from the
 * model.
 */
package app.editor;

import android.graphics.Rect;

import app.fields.Field;

public abstract class DelegatingController extends BaseInputControl {

    public DelegatingController(Field model, InputHost host) {
        super(model, host);
    }

    @Override
    public void setSelectedValue(String raw, String value) {
        // Writes the raw value before the display value, then refreshes the input so the view
        // picks up both.
        host.setRawValue(raw);
        host.setValue(value);

        refreshInput();
    }

    @Override
    public int getDataType() {
        return getModel().getDataType();
    }

    @Override
    public String getRawValue() {
        return host.getRawValue();
    }

    @Override
    public boolean hasValue() {
        return getHost().hasValue();
    }

    @Override
    public Rect getCellRect(int offset, int height) {
        return getHost().getCellRect(offset, height);
    }
}
