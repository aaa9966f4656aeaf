/*
 * Parses a star rating field (type 10): the common keys, a stacked flag from stl and name/value
 * pairs from vls. StarRatingField reads the flag to pick the star style.
 */
package app.fields;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class StarDefinition extends FieldDefinition {
    private ArrayList<Pair<String, String>> values;
    private boolean stacked;

    public StarDefinition() {
        this.type =  10;
    }

    @Override
    public void readFields(JSONObject jsonObject) {
        super.readFields(jsonObject);

        int stl = jsonObject.optInt("stl"); // Stacked
        // Only stl = 1 counts as stacked; 0, 2 or a missing key read as not stacked.
        this.stacked = (stl == 1);

        JSONArray data = jsonObject.optJSONArray("vls");
        if (values == null)
            values = new ArrayList<>();

        // A missing vls leaves the list empty; each element adds its n and v strings as one pair.
        int length = (data != null) ? data.length() : 0;
        for (int i = 0 ; i < length ; i++) {
            JSONObject element = data.optJSONObject(i);
            Pair pair = new Pair(element.optString("n"), element.optString("v"));

            values.add(pair);
        }
    }

    public ArrayList<Pair<String, String>> getValues() {
        return values;
    }
    public boolean isStacked() { return stacked; }
}
