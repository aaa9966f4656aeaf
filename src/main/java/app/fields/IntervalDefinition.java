/*
 * Parses an interval field (type 12): min, max and a step from itv, all doubles, on top of the
 * common keys. IntervalRangeField reads them through the three getters.
 */
package app.fields;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class IntervalDefinition extends FieldDefinition {
    public IntervalDefinition() {
        this.type = 12;
    }

    @Override
    public void readFields(JSONObject jsonObject) {
        super.readFields(jsonObject);
        // optDouble returns NaN for a missing key, so an absent bound or step reads as NaN rather
        // than 0.
        this.max = jsonObject.optDouble("max");
        this.min = jsonObject.optDouble("min");
        this.interval = jsonObject.optDouble("itv");
    }

    private double max;
    private double min;
    private double interval;

    public double getInterval() {
        return interval;
    }
    public double getMax() {
        return max;
    }
    public double getMin() {
        return min;
    }
}
