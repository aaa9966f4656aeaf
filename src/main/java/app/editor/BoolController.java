/*
 * Adapts a field definition to BooleanField: isChecked returns the definition's isSingle flag, so
 * the definition must be a SingleDefinition.
 */
package app.editor;

import app.fields.BooleanField;
import app.fields.FieldDefinition;
import app.fields.FieldWrapper;
import app.fields.SingleDefinition;

public class BoolController extends FieldWrapper implements BooleanField {

    public BoolController(FieldDefinition definition) {
        super(definition);
    }

    @Override
    public boolean isChecked() {
        return ((SingleDefinition)getDefinition()).isSingle();
    }
}
