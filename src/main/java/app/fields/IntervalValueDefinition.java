/*
 * Parses a type 6 field, adding an integer interval from itv to the common keys; optInt gives 0
 * when itv is missing.
 */
package app.fields;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class IntervalValueDefinition extends FieldDefinition {

    public IntervalValueDefinition() {
        super();
        this.type = 6;
    }

    @Override
    public void readFields(JSONObject jsonObject) {
        super.readFields(jsonObject);
        this.interval = jsonObject.optInt("itv");
    }

    private int interval;
}
