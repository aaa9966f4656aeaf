/*
 * Field with no getters of its own beyond FieldWrapper's type, data type and formatting.
 */
package app.fields;

public class PlainField extends FieldWrapper implements Field {
    public PlainField(FieldDefinition definition) {
        super(definition);
    }
}
