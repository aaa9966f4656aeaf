/*
 * Wraps a size string read from the "w" key of a JSON object and converts it to a number on
 * demand.
 */
package app.report;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class PixelSize implements Serializable {
    private String value;

    /**
     * A null array gives null; an entry that is not an object still yields a PixelSize, but one
     * with no value.
     */
    public static PixelSize[] parseArray(JSONArray jsonArray) {
        PixelSize[] result = null;

        if (jsonArray != null) {
            result = new PixelSize[jsonArray.length()];

            for (int idx = 0; idx < jsonArray.length(); idx++) {
                JSONObject pixObj = jsonArray.optJSONObject(idx);

                result[idx] = PixelSize.fromJson(pixObj);
            }
        }
        return result;
    }

    private void readValue(JSONObject object) {
        if (object == null) {
            return;
        }
        value = object.optString("w");
    }

    static PixelSize fromJson(JSONObject object) {
        PixelSize result = new PixelSize();
        result.readValue(object);
        return result;
    }

    public double getPixels() {
        // Drops the last two characters before parsing, so "120px" gives 120.0.
        return Double.parseDouble(value.substring(0, value.length() - 2));
    }

}
