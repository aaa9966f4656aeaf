/*
 * Numeric report field: on top of what ReportField parses, it reads a source id and type and an
 * optional "numFmts" block that supplies the element format, category, decimal places and format
 * string.
 */
package app.report;

import org.json.JSONObject;

import app.core.ChildNodeInfo;

class NumericField extends ReportField implements ChildNodeInfo {
    private int sourceType;
    private String sourceId;
    private ElementFormat numberFormat;
    private int category;
    private int decimalPlaces;
    private String formatString;

    @Override
    public boolean isTextItalic() {
        return true;
    }

    /**
     * Reports the decimal places from "dp" as the child count; this stays 0 until a "numFmts"
     * block is parsed.
     */
    @Override
    public int getChildCount() {
        return decimalPlaces;
    }

    /**
     * The format string from "fm"; null until a "numFmts" block is parsed.
     */
    @Override
    public String getChildType() {
        return formatString;
    }

    @Override
    void parseJson(JSONObject obj) {
        super.parseJson(obj);
        sourceId = obj.optString("srcid");
        sourceType = obj.optInt("srct");

        JSONObject fmt = obj.optJSONObject("numFmts");
        // Without a "numFmts" block the format fields keep their current values.
        if (null != fmt) {
            numberFormat = new ElementFormat();
            numberFormat.parseJson(fmt);

            category = fmt.optInt("cat");
            decimalPlaces = fmt.optInt("dp");
            formatString = fmt.optString("fm");
        }
    }
}
