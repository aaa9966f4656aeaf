/*
 * Parses a pair range field (type 14): text labels for the upper and lower ends from maxt and
 * mint, plus name/value pairs from vls. ValueRangeField exposes all three.
 */
package app.fields;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class PairRangeDefinition extends FieldDefinition {

    public PairRangeDefinition() {
        this.type = 14;
    }

    @Override
    public void readFields(JSONObject jsonObject) {
        super.readFields(jsonObject);
        maxText = jsonObject.optString("maxt");
        minText = jsonObject.optString("mint");

        JSONArray data = jsonObject.optJSONArray("vls");

        if (values == null) {
            values = new ArrayList<>();
        }

        // A missing vls leaves the list empty; otherwise each element adds a pair of its n and v
        // strings in array order, after any pairs from an earlier call.
        int length = (data != null) ? data.length() : 0;
        for (int i = 0 ; i < length ; i++) {
            JSONObject element = data.optJSONObject(i);
            Pair pair = new Pair(element.optString("n"), element.optString("v"));
            values.add(pair);
        }

    }

    private String maxText;
    private String minText;
    private ArrayList<Pair<String, String>> values;
    public String getMaxText() { return maxText; }
    public String getMinText() { return minText; }
    public ArrayList<Pair<String, String>> getValues() {
        return values;
    }
}
