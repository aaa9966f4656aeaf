/*
 * Reads a title, display and tooltip types, a cell key and an optional selection from JSON after
 * the base node has parsed it, and keeps the JSON itself for getJsonData.
 */
package app.report;

import app.core.TitledElement;
import org.json.JSONObject;

/**
 * Node with a title and an optional selection.
 */
class TitledNode extends BaseNode implements TitledElement {
    private int tooltipType;
    private int displayType;
    private String title;
    // raw JSON this node was parsed from
    private JSONObject source;
    private String cellKey;
    private ValueSelector selection;

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    void parseJson(JSONObject object) {
        super.parseJson(object);
        // Stored by reference, so getJsonData returns the same object that was parsed.
        this.source = object;

        this.displayType = object.optInt("ds");
        this.tooltipType = object.optInt("tt");
        this.title = object.optString("ttl");
        this.cellKey = object.optString("ck");

        JSONObject jo = object.optJSONObject("sc");
        // An empty "sc" object counts as absent and clears any earlier selection.
        if (jo != null && jo.length() != 0) {
            this.selection = new ValueSelector();
            this.selection.load(jo);
        } else {
            this.selection = null;
        }
    }

    @Override
    public JSONObject getJsonData() {
        return source;
    }

}
