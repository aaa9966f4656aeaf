/*
 * Adds size limits and grow/shrink flags to a drill node, parsed from the "fmts" sub-object after
 * DrillNode has read the rest. The LabelNode getters hand these fields out under other names; for
 * example, getLabelX returns the maximum height and getLabelY the maximum width.
 */
package app.report;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.core.LabelNode;
import org.json.JSONObject;

/**
 * Node with maximum size and grow/shrink formatting.
 */
class FormatNode extends DrillNode implements LabelNode {
    private int maxHeight;
    private int maxWidth;
    private boolean canShrink;
    private boolean canGrow;
    private boolean canGrowHorizontal;
    private boolean canShrinkHorizontal;
    private Map<String, Integer> cellKeyCounts;
    private boolean hideIfEmpty;

    @Override
    public int getLabelX() {
        return maxHeight;
    }

    @Override
    public int getLabelY() {
        return maxWidth;
    }

    @Override
    public boolean isLabelVisible() {
        return canShrinkHorizontal;
    }

    @Override
    public boolean isLabelEnabled() {
        return canGrowHorizontal;
    }

    @Override
    public boolean isLabelSelected() {
        return canGrow;
    }

    @Override
    public boolean isLabelLocked() {
        return hideIfEmpty;
    }

    @Override
    public boolean isLabelMarked() {
        return canShrink;
    }

    @Override
    void parseJson(JSONObject object) {
        super.parseJson(object);
        // Defaults to false when the key is missing and is exposed through isLabelLocked.
        hideIfEmpty = object.optBoolean("hideIfEmpty", false);
        JSONObject fmtObj = object.optJSONObject("fmts");
        // The pixel strings go through ElementFormat.parsePixels, and a missing key passes an
        // empty string.
        maxHeight = ElementFormat.parsePixels(
                fmtObj.optString("max-height"));
        maxWidth = ElementFormat.parsePixels(
                fmtObj.optString("max-width"));
        canGrow = fmtObj.optBoolean("canGrow");
        canShrink = fmtObj.optBoolean("canShrink");
        canGrowHorizontal = fmtObj.optBoolean("canGrowHorizontal");
        canShrinkHorizontal = fmtObj.optBoolean("canShrinkHorizontal");
        JSONObject cellKeys = object.optJSONObject("ck");
        // A fresh map on every parse, so counts from an earlier parse never linger; each "ck"
        // entry is stored through optInt, which gives 0 for a non-numeric value.
        cellKeyCounts = new HashMap<>();
        if (cellKeys != null) {
            Iterator<String> iter = cellKeys.keys();
            while (iter.hasNext()) {
                String k = iter.next();
                cellKeyCounts.put(k, cellKeys.optInt(k));
            }
        }
    }
}
