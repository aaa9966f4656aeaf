/*
 * Parses a validated text field (type 1): length limits, optional numeric bounds with their enable
 * flags, a password flag, a value mode and a regex. ValidatedDefinitionField turns these settings
 * into a chain of validators.
 */
package app.fields;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class ValidatedDefinition extends FieldDefinition {

    public ValidatedDefinition() {
        super();
        this.type = 1;
    }

    private int valueMode;
    private boolean password;
    private int valueWidth;
    private double w;
    private int maxLength;
    private int mnl;
    private double min;
    private double max;
    private String regex;
    private boolean maxEnabled;
    private boolean minEnabled;

    @Override
    public void readFields(JSONObject jsonObject) {
        super.readFields(jsonObject);

        // The wm value is stored as valueWidth.
        valueWidth = jsonObject.optInt("wm");
        w = jsonObject.optDouble("w");
        maxLength = jsonObject.optInt("ml");
        mnl = jsonObject.optInt("mnl");
        password = jsonObject.optBoolean("psw");
        maxEnabled = jsonObject.optBoolean("emax");
        minEnabled = jsonObject.optBoolean("emin");

        // These bounds are used only when emin or emax is true; a missing max or min reads as NaN.
        max = jsonObject.optDouble("max");
        min = jsonObject.optDouble("min");

        // The value mode picks the format check in ValidatedDefinitionField: 1 phone, 2 email, 3
        // zip code, 4 SSN, 5 regex.
        valueMode = jsonObject.optInt("vm");
        regex = jsonObject.optString("rgx");
    }

    public int getMaxLength() {
        return maxLength;
    }

    public double getMax() {
        return max;
    }

    public int getMinLength() {
        return mnl;
    }

    public double getMin() {
        return min;
    }

    public String getRegex() {
        return regex;
    }

    public int getValueMode() {
        return valueMode;
    }

    public boolean isMaxEnabled() {
        return maxEnabled;
    }

    public boolean isMinEnabled() {
        return minEnabled;
    }

    public boolean isPassword() {
        return password;
    }
}
