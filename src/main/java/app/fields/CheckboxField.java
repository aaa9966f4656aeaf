/*
 * Presents a CheckboxDefinition as a CheckboxInfo, forwarding its checked flag and text; both
 * getters cast to CheckboxDefinition, so it must wrap one.
 */
package app.fields;

public class CheckboxField extends FieldWrapper implements CheckboxInfo {
    public CheckboxField(FieldDefinition definition) {
        super(definition);
    }

    @Override
    public boolean isChecked() {
        return ((CheckboxDefinition)getDefinition()).isChecked();
    }

    @Override
    public String getText() {
        return ((CheckboxDefinition)getDefinition()).getText();
    }
}
