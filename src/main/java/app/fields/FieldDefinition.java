/*
 * Holds the settings shared by every form field and builds the matching definition subclass from a
 * JSON object. createFromJson picks the subclass by the t code, whose constructor sets type, and
 * then calls readFields. Each subclass overrides readFields to read the common keys here first and
 * then its own. Getters should be read only after readFields has run; before that, numbers are 0,
 * flags false and key null.
 */
package app.fields;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class FieldDefinition {
    protected int displayMode;
    protected boolean inputTypeFlag = false;
    protected boolean required;
    protected int dataType;
    protected int type;
    protected String key;


    public static FieldDefinition createFromJson(JSONObject jsonObject) {
        FieldDefinition field;

        // optInt gives 0 when t is missing or not numeric, so such input, code 11 and any other
        // unlisted code all reach the fallback below.
        switch (jsonObject.optInt("t")) {
            case 1:
                field = new ValidatedDefinition();
                field.readFields(jsonObject);
                return field;
            case 2:
                field = new TextPairDefinition();
                field.readFields(jsonObject);
                return field;
            case 3:
                field = new NumberDefinition();
                field.readFields(jsonObject);
                return field;
            case 4:
                field = new SliderDefinition();
                field.readFields(jsonObject);
                return field;
            case 5:
                field = new TextRangeDefinition();
                field.readFields(jsonObject);
                return field;
            case 6:
                field = new IntervalValueDefinition();
                field.readFields(jsonObject);
                return field;
            case 7:
                field = new PairDefinition();
                field.readFields(jsonObject);
                return field;
            case 8:
                field = new MultiLineDefinition();
                field.readFields(jsonObject);
                return field;
            case 9:
                field = new SingleDefinition();
                field.readFields(jsonObject);
                return field;
            case 10:
                field = new StarDefinition();
                field.readFields(jsonObject);
                return field;
            case 12:
                field = new IntervalDefinition();
                field.readFields(jsonObject);
                return field;
            case 13:
                field = new CheckboxDefinition();
                field.readFields(jsonObject);
                return field;
            case 14:
                field = new PairRangeDefinition();
                field.readFields(jsonObject);
                return field;
        }

        // The fallback keeps type at its default 0, so a plain definition reports type 0, not the
        // t code it came from. Example: t = 11 gives a FieldDefinition whose getType is 0.
        field = new FieldDefinition();
        field.readFields(jsonObject);

        return field;
    }

    public String getKey() {
        return key;
    }

    public int getType() {
        return this.type;
    }

    public int getDataType() {
        return this.dataType;
    }

    public int getDisplayMode() {
        return this.displayMode;
    }

    public boolean isInputTypeFlag() {
        return this.inputTypeFlag;
    }

    public boolean isRequired() {
        return required;
    }

    // No JSON key for the column count is known yet: no field has a single-column data set
    // until one is.
    public int getColumnCount() {
        return 0;
    }

    // A required field is the one whose input gets the overlay when a submit finds it failed.
    public boolean hasOverlay() {
        return required;
    }

    /**
     * Reads the keys every field type shares; subclasses call this first and then read their own.
     * Missing keys give 0 for numbers and an empty string for k.
     */
    public void readFields(JSONObject jsonObject) {
        this.displayMode = jsonObject.optInt("dm");
        this.key = jsonObject.optString("k");
        this.dataType = jsonObject.optInt("dt");
        // Only the exact value 1 marks the field required; 0, 2 or a missing req all read as not
        // required.
        this.required = jsonObject.optInt("req") == 1;
        // The flag is set only when ipt equals 2; NumberDefinition and SliderDefinition keep the
        // raw ipt value separately.
        this.inputTypeFlag = jsonObject.optInt("ipt") == 2;
    }
}
