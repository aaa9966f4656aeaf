/*
 * Holds a cell's selection settings loaded from JSON and builds the selection string that joins
 * the info-window target and the selected tokens.
 */
package app.report;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Selection settings of a report cell.
 */
public class ValueSelector implements Serializable {
    private String selections;
    private String cacheKey;
    private String cellKey;
    private boolean selectAll;
    private String infoTarget;
    private boolean multiSelect;

    public String getCacheKey() {
        return cacheKey;
    }

    public String getInfoTarget() {
        return infoTarget;
    }

    public String getSelections() {
        return selections;
    }

    /**
     * With no target, the raw selections are returned, which are null before load. Otherwise the
     * target comes first and non-empty selections follow after a U+001E separator: target "t" with
     * selections "a" gives t, the separator, then a, while empty selections give just "t".
     */
    public String buildSelectionString() {
        if (infoTarget == null) {
            return selections;
        }
        StringBuilder sb = new StringBuilder().append(infoTarget);
        String suffix = (selections == null || selections.length() <= 0)
                ? "" : "\u001e" + selections;
        return sb.append(suffix).toString();
    }

    public String getCellKey() {
        return cellKey;
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void load(JSONObject object) {
        if (object == null) {
            return;
        }
        selections = object.optString("tks");
        cacheKey = object.optString("ckey");
        selectAll = object.optBoolean("all");
        multiSelect = object.optBoolean("multi");
        cellKey = object.optString("ck");
        infoTarget = object.optString("infowindowTarget", null);
        // An empty target becomes null, so buildSelectionString falls back to the plain
        // selections.
        if ("".equals(infoTarget)) {
            infoTarget = null;
        }
    }
}
