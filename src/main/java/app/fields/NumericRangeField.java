/*
 * Field view of a numeric range given by a minimum, maximum and step.
 */
package app.fields;

public interface NumericRangeField extends  Field {

    public double getMin();
    public double getMax();
    public double getInterval();
}
