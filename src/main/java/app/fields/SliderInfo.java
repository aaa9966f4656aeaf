/*
 * A field read by slider controls: numeric bounds and step, tick label texts, label width, and
 * flags for display and unrestricted input.
 */
package app.fields;

import java.util.ArrayList;

/**
 * A slider field: its bounds, step, tick labels and display settings.
 */
public interface SliderInfo extends Field {
    public double getMin();

    public double getMax();

    public ArrayList<String> getValues();

    public double getInterval();

    public boolean isDisplayed();

    public int getLabelWidth();

    public boolean isUnrestrictedInput();
}
