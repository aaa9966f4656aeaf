/*
 * Presents a JSONObject as a map of string values, reading and writing entries by key and listing
 * the keys. The key array is built on the first call that finds keys and is returned unchanged on
 * later calls.
 */
package app.config2;

import app.logging.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonStringMap {
    protected JSONObject json;
    String[] keys;

    public JsonStringMap(JSONObject json) {
        // A null argument becomes an empty object, so the other methods can use json without null
        // checks.
        this.json = json == null ? new JSONObject() : json;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getOptString(String key) {
        return json.optString(key);
    }

    public String[] getKeys() {
        // An earlier result is reused; an object with no names gives null and is read again on the
        // next call.
        if (keys != null) {
            return keys;
        }
        JSONArray arr = json.names();
        if (arr != null) {
            keys = new String[arr.length()];
            for (int i = 0; i < keys.length; ++i) {
                keys[i] = arr.optString(i);
            }
        } else {
            keys = null;
        }
        return keys;
    }

    public void putValue(String value, String key) {
        try {
            // putOpt does nothing when key or value is null, so a null value leaves any existing
            // entry in place.
            json.putOpt(key, value);
        } catch (JSONException e) {
            // can't fail
            AppLog.ignore(e);
        }
    }
}
