/*
 * Converts a list of strings to and from the text of a JSON array; the three writers give the same
 * output and the two readers give the same result.
 */
package app.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stores a list of strings (the previous DPCs, the password history) as a JSON array string.
 */
public class JsonListUtil {

    public static String toJson(List<String> list) {
        return new JSONArray(list).toString();
    }

    public static String toJsonString(List<String> list) {
        return toJson(list);
    }

    public static String listToString(List<String> list) {
        return toJson(list);
    }

    /**
     * Text that is not a JSON array gives an empty list.
     */
    public static List<String> fromJson(String json) {
        // A parse failure is swallowed, so the caller gets a list and never null; e.g. the text
        // ["a","b"] gives [a, b].
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            TaggedLog.ignore(e);
        }
        return list;
    }

    public static List<String> parseList(String json) {
        return fromJson(json);
    }
}
