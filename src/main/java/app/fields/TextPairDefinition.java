/*
 * Parses a two-value text field (type 2): a stacked flag from stl and up to two strings from vls,
 * with isMulti reporting the stacked flag.
 */
package app.fields;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class TextPairDefinition extends FieldDefinition implements MultiDefinition {

    public TextPairDefinition() {
        super();
        this.type = 2;
    }

    @Override
    public void readFields(JSONObject jsonObject) {
        super.readFields(jsonObject);

        int stl = jsonObject.optInt("stl"); // Stacked
        this.stacked = (stl == 1);

        JSONArray data = jsonObject.optJSONArray("vls");
        if (values == null)
            values = new ArrayList<>();

        // Takes values only when vls has at least two elements, and then only the v of the first
        // two. Example: one element leaves the list empty; three elements keep the first and
        // second.
        if (data != null && data.length() >= 2) {
            JSONObject element = data.optJSONObject(0);
            values.add(element.optString("v"));

            element = data.optJSONObject(1);
            values.add(element.optString("v"));
        }
    }

    private boolean stacked;
    private ArrayList<String> values;

    public ArrayList<String> getValues() {
        return values;
    }

    public boolean isStacked() {
        return stacked;
    }

    @Override
    public boolean isMulti() {
        return stacked;
    }
}
