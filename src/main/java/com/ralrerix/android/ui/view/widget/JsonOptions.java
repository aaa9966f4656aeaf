/*
 * Wraps a JSONObject and reads integer options from it, using the default only when the key is
 * absent.
 */
package com.ralrerix.android.ui.view.widget;

import org.json.JSONObject;

public class JsonOptions {
    private JSONObject json;

    public JsonOptions(JSONObject property) {
        this.json = property;
    }

    public int getInt(String key, int defValue) {
        return json.has(key) ? json.optInt(key) : defValue;
    }

    public boolean isNull() {
        return json == null;
    }
}
