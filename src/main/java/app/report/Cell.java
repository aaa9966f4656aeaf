/*
 * Holds one report cell parsed from JSON. The static fromJson builds an empty Cell and fills it
 * through parseFields. Integer fields go through getIntOr, so absent keys get explicit defaults,
 * and the position fields start at -1, so a cell without position data reports -1. Getters return
 * the stored fields without further work.
 */
package app.report;

import java.io.Serializable;

import org.json.JSONObject;

public class Cell implements Serializable {
    private int mixType;

    private int aggregationType;

    private int tsType;

    private int totalIndex;

    private int modifier;

    private int columnIndex;

    private String value;

    private String rawValue;

    private String rawText;

    /**
     * -1 marks a position that the JSON did not supply.
     */
    private int topRow = -1;
    private int topCol = -1;
    private int leftRow = -1;
    private int leftCol = -1;

    private void parseFields(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        this.value = jsonObject.optString("v");
        this.columnIndex = getIntOr(jsonObject, "cni", -1);

        // rawText is an empty string when "rv" is absent, while rawValue falls back to "v"; for
        // {"v":"5"}, getText() returns "" and getRawValue() returns "5".
        this.rawText = jsonObject.optString("rv");
        if (jsonObject.has("rv")) {
            this.rawValue = jsonObject.optString("rv");
        } else {
            this.rawValue = this.value;
        }

        if (jsonObject.has("pi")) {
            JSONObject topJson = jsonObject.optJSONObject("pi").optJSONObject("top");
            if (topJson != null) {
                this.topRow = topJson.optInt("ri", -1);
                this.topCol = topJson.optInt("ci", -1);
            }
            JSONObject leftJson = jsonObject.optJSONObject("pi").optJSONObject("left");
            if (leftJson != null) {
                this.leftRow = leftJson.optInt("ri", -1);
                this.leftCol = leftJson.optInt("ci", -1);
            }
        }

        this.totalIndex = getIntOr(jsonObject, "ti", -1);
        this.aggregationType = getIntOr(jsonObject, "at", 0);
        this.mixType = getIntOr(jsonObject, "mix", 0);
        this.modifier = getIntOr(jsonObject, "mdf", 0);
        this.tsType = getIntOr(jsonObject, "ts", 0);

    }

    /**
     * Given null, returns a Cell with null strings, 0 integers and -1 positions.
     */
    public static Cell fromJson(JSONObject jsonObject) {
        Cell cell = new Cell();
        cell.parseFields(jsonObject);
        return cell;
    }

    /**
     * Uses the default only when the key is missing; a value that is present but not numeric gives
     * optInt's 0, not the default.
     */
    private static int getIntOr(JSONObject json, String key, int defaultValue) {
        return json.has(key) ? json.optInt(key) : defaultValue;
    }

    /**
     * Returns the column index of the "top" position entry, or -1 when it is absent.
     */
    public int getRowRangeEnd() {
        return topCol;
    }

    public int getRowRangeStart() {
        return topRow;
    }

    public int getOrderIndex() {
        return totalIndex;
    }

    public int getFlags() {
        return aggregationType;
    }

    public int getType() {
        return tsType;
    }

    public int getFormatIndex() {
        return columnIndex;
    }

    public int getColumnRangeEnd() {
        return leftCol;
    }

    /**
     * True only when "mdf" is exactly 1.
     */
    public boolean isWrapped() {
        return (modifier == 1);
    }

    public String getRawValue() {
        return rawValue;
    }

    public String getValue() {
        return value;
    }

    public int getColumnRangeStart() {
        return leftRow;
    }

    public int getValueIndex() {
        return mixType;
    }

    public String getText() {
        return rawText;
    }
}
