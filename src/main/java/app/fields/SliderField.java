/*
 * Presents a SliderDefinition as a SliderInfo by forwarding its range, values, display flag and
 * label width; each getter casts to SliderDefinition, so it must wrap one.
 */
package app.fields;

import java.util.ArrayList;

public class SliderField extends FieldWrapper implements SliderInfo {
    public SliderField(FieldDefinition definition) {
        super(definition);
    }

    @Override
    public double getMin() {
        return ((SliderDefinition)getDefinition()).getMin();
    }

    @Override
    public double getMax() {
        return ((SliderDefinition)getDefinition()).getMax();
    }

    @Override
    public ArrayList<String> getValues() {
        return ((SliderDefinition)getDefinition()).getValues();
    }

    @Override
    public double getInterval() {
        return ((SliderDefinition)getDefinition()).getInterval();
    }

    @Override
    public boolean isDisplayed() {
        return ((SliderDefinition)getDefinition()).isDisplayed();
    }

    @Override
    public int getLabelWidth() {
        return ((SliderDefinition)getDefinition()).getLabelWidth();
    }

    @Override
    public boolean isUnrestrictedInput() {
        // True only when ipt was 0, which includes a missing ipt since optInt then returns 0; any
        // other value counts as restricted.
        return ((SliderDefinition)getDefinition()).getInputType() == 0;
    }
}
