/*
 * Wraps a widget's JSON properties and reads them back as strings by key.
 */
package app.heatmap;

import org.json.JSONObject;

/**
 * The map widget's string properties, read from the widget's JSON ("mbs", "gtp", "bmt" ...).
 */
public class PropertyStore {
    private final JSONObject properties;

    private PropertyStore(JSONObject properties) {
        // A null object becomes an empty one, so get never meets null and every key then reads as
        // missing.
        this.properties = properties == null ? new JSONObject() : properties;
    }

    public static PropertyStore from(JSONObject properties) {
        return new PropertyStore(properties);
    }

    /**
     * A missing property reads as the empty string.
     */
    public String get(String key) {
        // A value that is not a string comes back in its string form.
        return properties.optString(key);
    }
}
