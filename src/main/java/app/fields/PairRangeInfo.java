/*
 * A field read by numeric list controls: numeric bounds, step and precision, the name/value pairs
 * to offer, plus key, unit, status and input type values.
 */
package app.fields;

import android.util.Pair;

import java.util.List;

/**
 * A numeric list field: bounds, step, name/value entries and the list settings.
 */
public interface PairRangeInfo extends Field {
    public double getMin();

    public double getMax();

    public List<Pair<String, String>> getValues();

    public double getInterval();

    public int getPrecision();

    public String getKey();

    public String getUnit();

    public int getStatus();

    public int getInputType();
}
