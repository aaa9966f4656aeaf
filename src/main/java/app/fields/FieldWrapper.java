/*
 * Base wrapper that exposes a parsed FieldDefinition through the Field interface. The typed field
 * classes extend it and cast getDefinition() to the definition subclass they expect, so the
 * definition passed in must be that subclass or their getters throw ClassCastException.
 */
package app.fields;

import app.editor.InputUtils;

@SuppressWarnings("WeakerAccess")
public class FieldWrapper implements Field {
    private FieldDefinition definition;

    public FieldWrapper(FieldDefinition definition) {
        this.setDefinition(definition);
    }

    public void setDefinition(FieldDefinition definition) {
        this.definition = definition;
    }

    @Override
    public int getType() {
        return getDefinition().getType();
    }

    @Override
    public int getDataType() {
        return definition.getDataType();
    }

    @Override
    public int formatValue(int MBDataType) {
        return InputUtils.getInputTypeFor(getDefinition(), MBDataType);
    }

    public FieldDefinition getDefinition() {
        return definition;
    }
}
