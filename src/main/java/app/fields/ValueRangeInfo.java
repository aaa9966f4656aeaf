/*
 * A field for a labelled scale: end texts plus the name/value pairs between them.
 */
package app.fields;

import android.util.Pair;

import java.util.ArrayList;

/**
 * A scale field: the texts at both ends and the name/value entries between them.
 */
public interface ValueRangeInfo extends Field {
    public String getMinText();

    public String getMaxText();

    public ArrayList<Pair<String, String>> getValues();
}
