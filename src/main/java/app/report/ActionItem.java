/*
 * Holds one drill action read from a compact JSON object. fromJson copies short-keyed fields into
 * the item, and the getters expose them, turning the raw type and importance codes into enum
 * constants on each call. The setters change the within flag, dpi and key after parsing.
 */
package app.report;

import java.io.Serializable;

import org.json.JSONObject;

public class ActionItem implements Serializable {
    /**
     * This item's display name.
     */
    private String name;
    /**
     * short name of the item.
     */
    private String shortName;
    /**
     * Identifier.
     */
    private String key;
    private int dpi;
    private boolean within;
    /**
     * The drill type.
     */
    private int drillType;
    /**
     * The importance.
     */
    private int importance;
    private String groupName;
    private boolean alwaysShown;


    /**
     * Overrides the value that fromJson read from "within", until fromJson is called again.
     */
    public void setWithin(boolean within) {
        this.within = within;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Importance levels; getImportance never returns DssDrillImportanceReserved, because a raw
     * code of 0 falls through to DssDrillImportanceOthers.
     */
    public enum DrillImportance {
        DssDrillImportanceReserved(0),
        DssDrillImportanceHigh(1),
        DssDrillImportanceMedium(2),
        DssDrillImportanceLow(3),
        DssDrillImportanceOthers(4);

        DrillImportance(int value) {
            this.value = value;
        }

        private int value;

        public int getValue() {
            return value;
        }
    }
    /**
     * The drill type.
     */
    public enum DrillType {
        DssDrillReserved(0),
        DssDrillUp(1),
        DssDrillDown(2),
        DssDrillTemplate(3),
        DssDrillAcross(4),
        DssDrillOthers(5);

        private int value;

        DrillType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getKey() {
        return key;
    }

    public int getDpi() {
        return dpi;
    }

    public boolean isWithin() {
        return within;
    }

    /**
     * Maps the stored code on every call; 0 and any code above 4 give DssDrillOthers, so
     * DssDrillReserved is never returned. The returned constant's getValue() can differ from the
     * stored code: code 3 gives DssDrillAcross, whose value is 4.
     */
    public DrillType getDrillType() {
        // the JSON type code 3 maps to "across" and 4 to "template"
        switch (drillType) {
            case 1:
                return DrillType.DssDrillUp;
            case 2:
                return DrillType.DssDrillDown;
            case 3:
                return DrillType.DssDrillAcross;
            case 4:
                return DrillType.DssDrillTemplate;
            default:
                return DrillType.DssDrillOthers;
        }
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean isAlwaysShown() {
        return alwaysShown;
    }

    /**
     * Code 0, a missing "im" key and any code other than 1 to 3 all give DssDrillImportanceOthers.
     */
    public DrillImportance getImportance() {
        switch (importance) {
            case 1:
                return DrillImportance.DssDrillImportanceHigh;
            case 2:
                return DrillImportance.DssDrillImportanceMedium;
            case 3:
                return DrillImportance.DssDrillImportanceLow;
            default:
                return DrillImportance.DssDrillImportanceOthers;
        }
    }


    /**
     * A null object leaves every field as it was. Missing keys become defaults rather than errors:
     * optString yields an empty string, optInt 0 and optBoolean false, so an object without "t"
     * reports DssDrillOthers.
     */
    public void fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        this.name = jsonObject.optString("n");
        this.shortName = jsonObject.optString("sn");
        this.key = jsonObject.optString("k");
        this.dpi = jsonObject.optInt("dpi");
        this.drillType = jsonObject.optInt("t");
        this.importance = jsonObject.optInt("im");
        this.within = jsonObject.optBoolean("within");
        this.groupName = jsonObject.optString("grp");
        this.alwaysShown = jsonObject.optBoolean("as");
    }
}
