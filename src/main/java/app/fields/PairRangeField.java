/*
 * Presents a numeric definition as a PairRangeInfo, forwarding range, step, precision, unit,
 * status, input type and name/value pairs. Every getter goes through getNumberDefinition, which
 * casts to NumberDefinition, so the field must wrap a NumberDefinition; any other definition type
 * throws ClassCastException on the first getter call.
 */
package app.fields;

import android.util.Pair;

import java.util.List;

public class PairRangeField extends FieldWrapper implements PairRangeInfo {
    public PairRangeField(FieldDefinition definition) {
        super(definition);
    }

    private NumberDefinition getNumberDefinition() {
        return (NumberDefinition)getDefinition();
    }

    @Override
    public double getMin() {
        return getNumberDefinition().getMin();
    }

    @Override
    public double getMax() {
        return getNumberDefinition().getMax();
    }

    @Override
    public List<Pair<String, String>>  getValues() {
        return getNumberDefinition().getValues();
    }

    @Override
    public double getInterval() {
        return getNumberDefinition().getInterval();
    }

    @Override
    public int getPrecision() {
        return getNumberDefinition().getPrecision();
    }

    /**
     * Returns the k value kept by NumberDefinition, which matches the base field key.
     */
    @Override
    public String getKey() {
        return getNumberDefinition().getKeyValue();
    }

    @Override
    public String getUnit(){
        return  getNumberDefinition().getUnit();
    }

    @Override
    public int getStatus() {
        return getNumberDefinition().getStatus();
    }

    @Override
    public int getInputType() {
        return getNumberDefinition().getInputType();
    }
}
