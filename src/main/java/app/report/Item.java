/*
 * Parses a JSON object's "items" array into Cell objects, one per element and in array order, and
 * returns them by index.
 */
package app.report;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Item implements Serializable {
    private Cell[] items;

    private void parseItems(JSONObject o) {
        if (o == null) {
            return;
        }
        JSONArray array = o.optJSONArray("items");
        if (array != null) {
            items = new Cell[array.length()];
            for (int i = 0; i < items.length; ++i) {
                items[i] = Cell.fromJson(array.optJSONObject(i));
            }
        }
    }

    public static Item fromJson(JSONObject jsonObject) {
        Item item = new Item();
        item.parseItems(jsonObject);
        return item;
    }

    /**
     * Returns null when no array was parsed; otherwise the index must lie within the array's
     * length.
     */
    public Cell getItem(int index) {
        if (items == null) return null;
        return items[index];
    }
}
