/*
 * Parses a numeric field (type 3): range, step, status, raw input type, precision, unit and a list
 * of name/value pairs. PairRangeField reads these through the typed getters.
 */
package app.fields;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class NumberDefinition extends FieldDefinition {

    private boolean stepEnabled;
    private int inputType;     // ipt
    private int wm;
    private double precision;  // w
    private int ipr;
    private int status;
    private double max;
    private double min;
    private double interval;
    private String keyValue;   //k
    private ArrayList<Pair<String, String>> values;
    private String unit;

    public NumberDefinition() {
        this.type = 3;
    }

    @Override
    public void readFields(JSONObject jsonObject) {
        super.readFields(jsonObject);
        // Derived from dm, already read by super.readFields, so it must come after that call; only
        // dm = 1 sets it.
        this.stepEnabled = (displayMode == 1);
        this.status = jsonObject.optInt("st");
        // Keeps the raw ipt value, whereas the base class keeps only whether it equals 2.
        this.inputType = jsonObject.optInt("ipt");
        this.wm = jsonObject.optInt("wm");
        this.precision = jsonObject.optDouble("w");
        this.ipr = jsonObject.optInt("ipr");
        this.max= jsonObject.optDouble("max");
        this.min= jsonObject.optDouble("min");
        this.interval = jsonObject.optDouble("itv");
        // k is the same key the base class stores as the field key, so getKeyValue and getKey
        // return the same string.
        this.keyValue = jsonObject.optString("k");

        JSONArray data = jsonObject.optJSONArray("vls");
        // The list is created once and then appended to, so a second readFields call adds the new
        // pairs after the old ones.
        if (values == null)
            values = new ArrayList<>();

        // A missing or non-array vls gives length 0 and leaves the list empty. Example: vls [{n:
        // Low, v: 1}, {n: High, v: 9}] yields the pairs (Low, 1) and (High, 9) in array order.
        int length = (data != null) ? data.length() : 0;
        for (int i = 0 ; i < length ; i++) {
            JSONObject element = data.optJSONObject(i);
            Pair pair = new Pair(element.optString("n"), element.optString("v"));
            values.add(pair);
        }

        this.unit = jsonObject.optString("ust");
    }

    public int getInputType() {
        return this.inputType;
    }

    public double getInterval() {  return interval;  }

    /**
     * Returns the integer read from ipr.
     */
    public int getPrecision() { return ipr; }

    public String getKeyValue() { return keyValue; }

    public double getMax() {
        return max;
    }

    public double getMin() {
        return min;
    }

    public int getStatus() {
        return status;
    }

    public String getUnit() { return  unit; }

    public ArrayList<Pair<String, String>> getValues() {
        return values;
    }
}
