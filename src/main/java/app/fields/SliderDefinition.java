/*
 * Parses a slider field (type 4): numeric min, max and step, a list of value strings, a label
 * width and the raw input type. SliderField forwards these and turns the input type into its
 * unrestricted-input flag.
 */
package app.fields;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class SliderDefinition extends FieldDefinition {
    private double max;
    private double min;
    private double interval;
    private boolean displayed;
    private int wm;
    private double w;
    private int ipt;

    private ArrayList<String> values;
    private int labelWidth;

    public SliderDefinition() {
        this.type = 4;
    }

    @Override
    public void readFields(JSONObject jsonObject) {
        super.readFields(jsonObject);
        // Uses dm from super.readFields, so it must follow that call; only dm = 1 marks the slider
        // displayed.
        this.displayed = (displayMode == 1);

        this.wm = jsonObject.optInt("wm");
        this.w = jsonObject.optDouble("w");
        this.ipt = jsonObject.optInt("ipt");

        this.max = jsonObject.optDouble("max");
        this.min = jsonObject.optDouble("min");
        this.interval= jsonObject.optDouble("itv");

        JSONArray data = jsonObject.optJSONArray("vls");
        if (values == null)
            values = new ArrayList<>();
        // Only each element's v string is kept, unlike the pair definitions, which also keep n; a
        // missing vls leaves the list empty.
        int length = (data != null) ? data.length() : 0;
        for (int i = 0 ; i < length ; i++) {
            JSONObject element = data.optJSONObject(i);
            values.add(element.optString("v"));
        }

        // Falls back to 20 when ldw is missing or not numeric, so an absent key gives a width of
        // 20, not 0.
        labelWidth = jsonObject.optInt("ldw", 20);
    }

    public double getMax() {
        return max;
    }

    public double getMin() {
        return min;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    public double getInterval() { return interval; }

    public boolean isDisplayed() { return displayed; }

    public int getLabelWidth() { return labelWidth; }

    public int getInputType() { return this.ipt; }
}
