/*
 * Presents a TextPairDefinition as a StringListField, forwarding its value strings and stacked
 * flag; both getters cast to TextPairDefinition.
 */
package app.fields;

import java.util.ArrayList;

public class TextListField extends FieldWrapper implements StringListField {

    public TextListField(FieldDefinition definition) {
        super(definition);
    }

    @Override
    public ArrayList<String> getValues() {
        return ((TextPairDefinition) getDefinition()).getValues();
    }

    @Override
    public boolean isStacked() {
        return ((TextPairDefinition)getDefinition()).isStacked();
    }
}
