/*
 * Parses the "items" array into Item objects in order and lets callers reach a cell by section
 * index and cell index.
 */
package app.report;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class SectionList implements Serializable {
    private Item[] items;

    private void parseFrom(JSONObject json) {
        if (json == null)
            return;
        JSONArray iis = json.optJSONArray("items");
        if (iis != null) {
            items = new Item[iis.length()];
            for (int i = 0; i < items.length; i++) {
                items[i] = Item.fromJson(iis.optJSONObject(i));
            }
        }
    }

    static SectionList fromJson(JSONObject json) {
        SectionList ret = new SectionList();
        ret.parseFrom(json);
        return ret;
    }

    /**
     * Requires that "items" was present and that both indexes are in range. When "items" is
     * missing, getItemCount reports 0.
     */
    public Cell getCell(int sectionIndex, int cellIndex) {
        return items[sectionIndex].getItem(cellIndex);
    }

    int getItemCount() {
        return items == null ? 0 : items.length;
    }
}
