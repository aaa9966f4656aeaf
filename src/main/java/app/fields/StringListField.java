/*
 * Field view offering a list of strings and a stacked flag.
 */
package app.fields;

import java.util.ArrayList;

public interface StringListField extends  Field {

    public ArrayList<String> getValues();
    public boolean isStacked();
}
