/*
 * Parses a report field definition from JSON and exposes it through the TextNode getters, most of
 * which return a field under an unrelated name (getTextFont returns the info-window target,
 * getTextSize the "hm" value). Several values depend on one another during parsing: the control
 * type sets hideDefault, and the aggregation type can override both the sort axis count and the
 * confirmation flag. The tokens list and the info-window target together drive getTargetIndex, and
 * GroupNode reads the tokens to find matching nodes.
 */
package app.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.core.TextNode;
import org.json.JSONObject;

/**
 * Represents a field cell in a report grid.
 */
class ReportField extends BaseNode implements TextNode {

    private int controlType;
    private String attributeName;
    private String cellKey;
    private String dpText;
    private String cacheKey;
    private String title;
    private String infoWindowTarget;
    private String rsId;
    private int resultType;
    private boolean secure;
    private int style;
    private int aggregation;
    private int subStyle;
    private int subStyleCount;
    private List<String> groupByList;
    private int sortAxisCount;
    private String name;
    private List<String> tokens;
    private boolean dataKey;
    private boolean include;
    private boolean horizontal;
    private boolean multiSelect;
    private boolean searchOnServer;
    private int maxWidth;
    private int maxHeight;
    private int infoWindowMax;
    private String message;
    private boolean defaultAllowed = true;
    private boolean showAll;
    private boolean hideDefault = false;
    private boolean showDpConfirm;

    @Override
    public int getTextWidth() {
        return infoWindowMax;
    }

    @Override
    public int getTextHeight() {
        return resultType;
    }

    @Override
    public boolean isTextBold() {
        return secure;
    }

    @Override
    public String getTextValue() {
        return rsId;
    }

    @Override
    public boolean isTextItalic() {
        // Always false, because no JSON key feeds it.
        return false;
    }

    @Override
    public String getTextFont() {
        return infoWindowTarget;
    }

    @Override
    public boolean isUnderlined() {
        return dataKey;
    }

    @Override
    public boolean usesItemList() {
        return searchOnServer;
    }

    @Override
    public String getTextColor() {
        // Splits the cell key on the U+001E character and returns the second segment, so a key
        // without that separator gives null.
        String[] tooltips = cellKey.split("\u001e");
        return tooltips != null && tooltips.length > 1 ? tooltips[1] : null;
    }

    @Override
    public int getManipulationType() {
        return aggregation;
    }

    @Override
    public boolean isTextWrapped() {
        return showAll;
    }

    @Override
    public String getSelectorKey() {
        return cacheKey;
    }

    @Override
    public int getTextSize() {
        return maxHeight;
    }

    @Override
    public String getCaption() {
        return dpText;
    }

    @Override
    public String getTextLabel() {
        return cellKey;
    }

    @Override
    public boolean isButtonStyle() {
        // True only for control type 4; getTextLength returns the raw type.
        return controlType == 4;
    }

    @Override
    public boolean isTextSelected() {
        return include;
    }

    @Override
    public int getTextIndex() {
        return sortAxisCount;
    }

    @Override
    public String getTextKey() {
        return attributeName;
    }

    @Override
    public int getTextLength() {
        return controlType;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    void parseJson(JSONObject object) {
        super.parseJson(object);
        secure = object.optBoolean("sec");
        name = object.optString("n");
        title = object.optString("ttl");
        dpText = object.optString("dpTxt");
        cacheKey = object.optString("ckey");
        cellKey = object.optString("ck");
        controlType = object.optInt("ct");
        style = object.optInt("style");
        infoWindowTarget = object.optString("infowindowTarget", null);
        // An empty target becomes null, so callers of getTextFont only need a null check.
        if ("".equals(infoWindowTarget)) {
            infoWindowTarget = null;
        }
        attributeName = object.optString("attributeName");
        // Derived from the control type on every parse; only control type 9 sets it.
        hideDefault = controlType == 9;
        if (style == 9 && !defaultAllowed) {
            style = 6;
        }
        String criteria = object.optString("tks");
        // optString never returns null, so tokens is always set; a missing "tks" gives a
        // one-element list holding an empty string, and the list is fixed-size.
        if (criteria != null) {
            tokens = Arrays.asList(criteria.split("\u001e"));
        }
        maxWidth = object.optInt("wm");
        maxHeight = object.optInt("hm");
        infoWindowMax = object.optInt("iwm");
        subStyle = object.optInt("sstyle");
        subStyleCount = object.optInt("ssc");
        include = object.optBoolean("include");
        dataKey = object.optBoolean("dk");
        JSONObject groupBy = object.optJSONObject("cgb");
        groupByList = new ArrayList<>();
        // A missing "cgb" leaves the list empty. Only the first entry is read, and which key comes
        // first depends on the JSON object's key order.
        Iterator<String> entries = groupBy != null ? groupBy.keys() : null;
        if (entries != null && entries.hasNext()) {
            groupByList.add(groupBy.optString(entries.next()));
        }
        horizontal = object.optBoolean("horiz");
        multiSelect = object.optBoolean("multi");
        showAll = object.optBoolean("showall");
        aggregation = object.optInt("aa");
        // Aggregation 4 or 16 forces a sort axis count of 4, and "sac" is not read.
        if (aggregation == 4 || aggregation == 16) {
            sortAxisCount = 4;
        } else {
            sortAxisCount = object.optInt("sac");
        }
        message = object.optString("msg");
        rsId = object.optString("rsid");
        resultType = object.optInt("rst");
        // Aggregation 16 also turns confirmation off, regardless of "dpCfm".
        if (aggregation == 16) {
            showDpConfirm = false;
        } else {
            showDpConfirm = object.optBoolean("dpCfm");
        }
        // Unlike the other booleans, this one defaults to true when the key is missing.
        searchOnServer = object.optBoolean("searchOnServer", true);
    }

    @Override
    public int getTextLevel() {
        return subStyleCount;
    }

    @Override
    public List<String> getTextLines() {
        return tokens;
    }

    @Override
    public boolean isTextMarked() {
        return horizontal;
    }

    @Override
    public int getTextDepth() {
        return style;
    }

    @Override
    public boolean isTextVisible() {
        return multiSelect;
    }

    @Override
    public boolean needsConfirmation() {
        return showDpConfirm;
    }

    @Override
    public void setTextFlag(boolean enabled) {
        include = enabled;
    }

    @Override
    public boolean isTextActive() {
        // True only when control type 9 has set hideDefault and defaultAllowed is false.
        return hideDefault && !defaultAllowed;
    }

    @Override
    public boolean getOrientation() {
        // Returns the inverse of the "horiz" flag, which isTextMarked returns directly.
        return !horizontal;
    }

    @Override
    public String getLabel() {
        return name;
    }

    @Override
    public int getTargetIndex() {
        // Position of the info-window target among the "tks" keys, -1 when it is not one of them.
        return tokens.indexOf(infoWindowTarget);
    }

    @Override
    public boolean isLinked() {
        // True when "cgb" held at least one key.
        return !groupByList.isEmpty();
    }

}
