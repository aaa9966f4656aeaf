/*
 * Holds one group-by entry: its key, its level and the slice of elements it selects from. These
 * are read by streaming JSON, and writeItem and readJson later refresh them by forwarding to the
 * slice.
 */
package app.report;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ExportItem;
import app.core.ExportSet;

/**
 * Description of a single unit of groupby
 */
class GroupByItem implements ExportItem {
	
    /**
     * Stays null unless "unit" was present and not null, and the methods below other than clone
     * use it without checking.
     */
    private Slice unit;
    private String key;
    private int level;

    
    @Override
    public void writeItem(JSONObject json, int action) {
            if (json == null)
                    return;

            // The action goes straight to Slice.update, where 0, 1 and 3 replace the slice and 2
            // merges in a new page of elements. A missing "unit" makes update return at once.
            JSONObject sliceJson = json.optJSONObject("unit");
            unit.update(sliceJson, action);
    }


    @Override
    public ExportSet getExportSet() {
            return unit;
    }


    void readFrom(JsonReader reader) throws IOException {
        reader.beginObject();
        // Keys other than "k", "lvl" and "unit" are skipped, and a null "unit" leaves unit unset.
        while (reader.hasNext()) {
                String name = reader.nextName();
                if ("k".equals(name))
                        key = reader.nextString();
                else if ("lvl".equals(name))
                        level = reader.nextInt();
                else if ("unit".equals(name) && reader.peek() != JsonToken.NULL) {
                        unit = new Slice();
                        unit.readFrom(reader);
                } else
                        reader.skipValue();
        }
        reader.endObject();
    }


	@Override
	public String getKey() {
		return key;
	}


	@Override
	public GroupByItem clone() {
		GroupByItem ret = new GroupByItem();
		ret.key = key;
		ret.level = level;
		// The copy gets its own slice with a new element list, so its selection and pages change
		// independently.
		ret.unit = unit != null ? unit.clone() : null;
		return ret;
	}


	@Override
	public void readJson(JSONObject json) throws JSONException {
		// Only the selected index changes here, via applyUpdate. A missing or empty "unit" leaves
		// the item unchanged.
		JSONObject sliceJson = json.optJSONObject("unit");
		if(sliceJson != null && sliceJson.length() > 0)
			unit.applyUpdate(sliceJson);
	}

}
