/*
 * Parses a pair list field (type 7): the common keys, name/value pairs from vls and a unit string
 * from ust. PairTextField exposes both through PairUnitField.
 */
package app.fields;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class PairDefinition extends FieldDefinition {

    public PairDefinition() {
        this.type = 7;
    }

    @Override
    public void readFields(JSONObject jsonObject) {
        super.readFields(jsonObject);

        JSONArray data = jsonObject.optJSONArray("vls");

        // Created once and appended to; each vls element adds one pair of its n and v strings,
        // with an empty string for either one that is missing.
        if (values == null) {
            values = new ArrayList<>();
        }

        int length = (data != null) ? data.length() : 0;
        for (int i = 0 ; i < length ; i++) {
            JSONObject element = data.optJSONObject(i);
            Pair pair = new Pair(element.optString("n"), element.optString("v"));

            values.add(pair);
        }

        unit = jsonObject.optString("ust");
    }

    private String unit;
    private ArrayList<Pair<String, String>> values;

    public String getUnit() {
        return unit;
    }

    public ArrayList<Pair<String, String>> getValues() {
        return values;
    }
}
