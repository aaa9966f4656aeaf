/*
 * Parses a multi-line text field (type 8). On top of the common keys it derives a displayed flag
 * from the display mode and reads a maximum length, page length, spacing flag and the siwc flag.
 * ValidatorChainField turns the maximum length into a length check.
 */
package app.fields;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class MultiLineDefinition extends FieldDefinition implements MultiDefinition {
    public MultiLineDefinition() {
        this.type = 8;
    }

    private boolean displayed;
    private int wm;
    private double w;
    private int maxLength;
    private boolean siwc;
    private boolean spaced;
    private int pageLength;

    @Override
    public void readFields(JSONObject jsonObject) {
        super.readFields(jsonObject);
        // displayed comes from dm, which super.readFields has just read, so this line must follow
        // that call; only dm = 1 counts.
        this.displayed = (displayMode == 1);

        this.wm = jsonObject.optInt("wm");
        this.w = jsonObject.optDouble("w");
        this.maxLength = jsonObject.optInt("ml");
        this.siwc = jsonObject.optBoolean("siwc");
        this.spaced = jsonObject.optBoolean("sp");
        this.pageLength = jsonObject.optInt("pl");
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getPageLength() {
        return pageLength;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public boolean isStackedInColumn() {
        return siwc;
    }

    /**
     * isMulti and isStackedInColumn both return siwc, so the two always agree.
     */
    @Override
    public boolean isMulti() {
        return siwc;
    }

    public boolean isSpaced() {
        return spaced;
    }
}
