/*
 * Parses a checkbox field (type 13): the common keys plus a checked flag from em and a text from
 * k, the same JSON key the base class stores as the field key.
 */
package app.fields;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class CheckboxDefinition extends  FieldDefinition {
    public CheckboxDefinition() {
        this.type =  13;
    }

    @Override
    public void readFields(JSONObject jsonObject) {
        super.readFields(jsonObject);
        // optBoolean gives false when em is missing or not a boolean.
        this.checked = jsonObject.optBoolean("em");
        this.text = jsonObject.optString("k");
    }

    private boolean checked;
    private String text;

    public String getText() {
        return  text;
    }
    public boolean isChecked() {
        return checked;
    }
}
