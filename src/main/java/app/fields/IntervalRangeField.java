/*
 * Presents an IntervalDefinition as a NumericRangeField by forwarding min, max and interval; each
 * getter casts to IntervalDefinition, so it must wrap one.
 */
package app.fields;

public class IntervalRangeField extends FieldWrapper implements NumericRangeField {
    public IntervalRangeField(FieldDefinition definition) {
        super(definition);
    }

    @Override
    public double getMin() {
        return  ((IntervalDefinition)getDefinition()).getMin();
    }

    @Override
    public double getMax() {
        return ((IntervalDefinition)getDefinition()).getMax();
    }

    @Override
    public double getInterval() {
        return ((IntervalDefinition)getDefinition()).getInterval();
    }
}
