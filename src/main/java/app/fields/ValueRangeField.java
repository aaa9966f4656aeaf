/*
 * Presents a PairRangeDefinition as a ValueRangeInfo, forwarding the upper and lower labels and
 * the name/value pairs; every getter casts to PairRangeDefinition, so it must wrap one.
 */
package app.fields;

import android.util.Pair;

import java.util.ArrayList;

public class ValueRangeField extends FieldWrapper implements ValueRangeInfo {

    public ValueRangeField(FieldDefinition definition) {
        super(definition);
    }

    @Override
    public String getMaxText() {
        return ((PairRangeDefinition) getDefinition()).getMaxText();
    }

    @Override
    public ArrayList<Pair<String, String>> getValues() {
        return ((PairRangeDefinition) getDefinition()).getValues();
    }

    @Override
    public String getMinText() {
        return ((PairRangeDefinition) getDefinition()).getMinText();
    }
}
