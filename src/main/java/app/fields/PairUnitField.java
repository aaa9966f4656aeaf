/*
 * Field view offering name/value pairs and a unit string.
 */
package app.fields;

import android.util.Pair;

import java.util.ArrayList;

public interface PairUnitField extends  Field {

    public ArrayList<Pair<String, String>>  getValues();
    public String getUnit();
}
