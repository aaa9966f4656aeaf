/*
 * Parses a text range field (type 5): min and max kept as strings rather than numbers, and an
 * include-current flag from ict. RangeTextField exposes all three.
 */
package app.fields;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class TextRangeDefinition extends FieldDefinition {

    public TextRangeDefinition() {
        super();
        this.type = 5;
    }

    @Override
    public void readFields(JSONObject jsonObject) {
        super.readFields(jsonObject);
        this.max = jsonObject.optString("max");
        this.min = jsonObject.optString("min");
        this.includeCurrent = jsonObject.optBoolean("ict");
    }

    private String max;
    private String min;
    private boolean includeCurrent;

    public String getMax() {
        return max;
    }
    public String getMin() {
        return min;
    }
    public boolean isIncludeCurrent() {
        return  includeCurrent;
    }
}
