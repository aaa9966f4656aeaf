/*
 * Static helpers around org.json: escaping text for use in a single-quoted JavaScript string,
 * structural equality of JSONObject and JSONArray values, null-checked parsing, a validity test,
 * and turning a JSONObject into nested Java maps and arrays. The two equality methods call each
 * other recursively. Each goes down into nested objects and arrays, and compares other values by
 * equals or by their string form. The class keeps no state, so its methods can be called in any
 * order.
 */
package app.data;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Escape chars in string for javascript script.
     */
    public static String escapeJs(String input) {
        // Walks the input one char at a time and replaces single quote, backslash, slash and the
        // listed control characters with two-char escapes, so it's/ok becomes it\'s\/ok. An empty
        // input gives an empty string because current() returns DONE at once.
        final StringBuilder result = new StringBuilder();
        final StringCharacterIterator iterator = new StringCharacterIterator(input);
        char character = iterator.current();
        while (character != CharacterIterator.DONE) {
            if (character == '\'') {
                result.append("\\'");
            } else if (character == '\\') {
                result.append("\\\\");
            } else if (character == '/') {
                result.append("\\/");
            } else if (character == '\b') {
                result.append("\\b");
            } else if (character == '\f') {
                result.append("\\f");
            } else if (character == '\n') {
                result.append("\\n");
            } else if (character == '\r') {
                result.append("\\r");
            } else if (character == '\t') {
                result.append("\\t");
            } else {
                result.append(character);
            }
            character = iterator.next();
        }
        return result.toString();
    }

    /**
     * Lengths must match first. The strategy is then chosen from the first elements only: both
     * objects or both arrays means element-by-element recursion, and anything else compares the
     * two serialized arrays as text. If a later element is of another kind, its cast throws and
     * the catch returns false.
     */
    public static boolean jsonArraysEqual(JSONArray o1, JSONArray o2) {
        if (o1 == o2) {
            return true;
        }

        if (o1 == null || o2 == null || o1.length() != o2.length()) {
            return false;
        }

        // Two empty arrays are equal, and this return also keeps get(0) below from running on an
        // empty array.
        if (o1.length() == 0) {
            return true;
        }

        try {
            final Object o11 = o1.get(0);
            final Object o21 = o2.get(0);
            if (o11 instanceof JSONObject && o21 instanceof JSONObject) {
                for (int i = 0; i < o1.length(); i++) {
                    if (!(jsonObjectsEqual((JSONObject) o1.get(i), (JSONObject) o2.get(i)))) {
                        return false;
                    }
                }
                return true;
            } else if (o11 instanceof JSONArray && o21 instanceof JSONArray) {
                for (int i = 0; i < o1.length(); i++) {
                    if (!(jsonArraysEqual((JSONArray) o1.get(i), (JSONArray) o2.get(i)))) {
                        return false;
                    }
                }
                return true;
            }

            // Scalar first elements, or first elements of different kinds, fall through to here,
            // so the arrays match only when they serialize to the same text.
            if (o1.toString().equals(o2.toString())) {
                return true;
            }
            return false;
        } catch (Exception exp) {
            return false;
        }
    }

    /**
     * Sizes must be equal first, so walking only o1's keys is enough: a key missing from o2 makes
     * get throw, and the catch returns false. Nested objects and arrays recurse, and other values
     * match by equals or by equal toString. For example, Integer 5 and Long 5 differ under equals
     * but both print 5, so they match.
     */
    public static boolean jsonObjectsEqual(JSONObject o1, JSONObject o2) {
        if (o1 == o2) {
            return true;
        }

        if (o1 == null || o2 == null || o1.length() != o2.length()) {
            return false;
        }

        final Iterator<String> keys = o1.keys();

        // Two empty objects are equal.
        if (!keys.hasNext()) {
            return true;
        }

        while (keys.hasNext()) {
            String key = keys.next();
            try {
                final Object o11 = o1.get(key);
                final Object o21 = o2.get(key);
                if (o11 instanceof JSONObject && o21 instanceof JSONObject) {
                    if (!(jsonObjectsEqual((JSONObject) o11, (JSONObject) o21))) {
                        return false;
                    }
                    continue;
                } else if (o11 instanceof JSONArray && o21 instanceof JSONArray) {
                    if (!(jsonArraysEqual((JSONArray) o11, (JSONArray) o21))) {
                        return false;
                    }
                    continue;
                } else if (o11.equals(o21)) {
                    continue;
                } else if (o11.toString().equals(o21.toString())) {
                    continue;
                }
            } catch (Exception e) {
                return false;
            }
            // Reached only when no comparison above matched, so the values differ.
            return false;
        }
        return true;
    }

    /**
     * Null is rejected with an explicit JSONException. Any other text goes to the JSONObject
     * constructor, which throws JSONException for malformed input.
     */
    public static JSONObject parseJsonObject(String jsonData) throws JSONException {
        JSONObject object;
        if (jsonData == null) {
            throw new JSONException("String parameter shouldn't be null!");
        }
        object = new JSONObject(jsonData);
        return object;
    }

    /**
     * True only when the text parses as a JSON object, so a valid JSON array such as [1,2] gives
     * false.
     */
    public static boolean isValidJson(String jsonString) {
        try {
            new JSONObject(jsonString);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Converts JSONObject into Map replacing JSONArrays to java-specific arrays.
     *
     * @param jsonObject Input value.
     *
     * @return Result value.
     */
    public static Map<String, Object> toMap(JSONObject jsonObject) {
        // The cast is unchecked, but convertToMap always builds and returns a Map.
        return (Map<String, Object>) convertToMap(jsonObject);
    }

    /**
     * Copies each entry recursively. Nested objects become maps, arrays become Object[] with their
     * object items converted too, and other values are put in unchanged. Arrays nested directly
     * inside arrays stay JSONArray. If a JSONException leaves the loop, the entries added so far
     * are returned.
     */
    private static Object convertToMap(JSONObject jsonObject) {
        final Map<String, Object> result = new HashMap<String, Object>(1);
        try {
            final Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                final String key = iterator.next().toString();
                final Object original = jsonObject.get(key);
                if (original instanceof JSONArray) {
                    final JSONArray originalArray = (JSONArray) original;
                    final int length = originalArray.length();
                    final Object result_array[] = new Object[length];
                    for (int i = 0; i < length; ++i) {
                        final Object item = originalArray.get(i);
                        if (item instanceof JSONObject) {
                            result_array[i] = convertToMap((JSONObject) item);
                        } else {
                            result_array[i] = item;
                        }
                    }
                    result.put(key, result_array);
                } else if (original instanceof JSONObject) {
                    final JSONObject jsonCastedObject = (JSONObject) original;
                    result.put(key, convertToMap(jsonCastedObject));
                } else {
                    result.put(key, original);
                }
            }
        } catch (JSONException exp) {
            // this should never happen.
        }
        return result;
    }


}
