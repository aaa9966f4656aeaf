/*
 * Presents a PairDefinition as a PairUnitField, forwarding its name/value pairs and unit; both
 * getters cast to PairDefinition, so it must wrap one.
 */
package app.fields;

import android.util.Pair;

import java.util.ArrayList;

public class PairTextField extends FieldWrapper implements PairUnitField {
    public PairTextField(FieldDefinition definition) {
        super(definition);
    }

    @Override
    public ArrayList<Pair<String, String>>  getValues() {
        return ((PairDefinition)getDefinition()).getValues();
    }

    @Override
    public String getUnit() {
        return ((PairDefinition)getDefinition()).getUnit();
    }
}
