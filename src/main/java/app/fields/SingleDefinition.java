/*
 * Parses a type 9 field: the common keys plus the sgl flag, exposed as isSingle; a missing or
 * non-boolean sgl reads as false.
 */
package app.fields;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class SingleDefinition extends FieldDefinition {
    public SingleDefinition() {
        super();
        this.type = 9;
    }

    private boolean single;

    @Override
    public void readFields(JSONObject jsonObject) {
        super.readFields(jsonObject);
        single = jsonObject.optBoolean("sgl");
    }

    public boolean isSingle() {
        return single;
    }
}
