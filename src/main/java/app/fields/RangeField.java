package app.fields;

import java.util.ArrayList;

/**
 * A range field that supplies its own bounds, step, tick labels and value.
 */
public interface RangeField extends Field {
    public double getMinValue();

    public double getMaxValue();

    public ArrayList<String> getTickLabels();

    public double getStep();

    public boolean isInteger();

    public double getValue();

    public boolean isContinuous();
}
