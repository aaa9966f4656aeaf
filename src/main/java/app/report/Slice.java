package app.report;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ExportSet;
import app.logging.AppLog;

/**
 * A slice in a set
 */
class Slice implements ExportSet {

	/**
	 * startIndex and endIndex mark the server-side range that elements covers, and elements.get(0)
	 * sits at absolute index startIndex.
	 */
	private int startIndex;
	private int endIndex;
	private int index;
	private int type;
	private int style;
	private List<CellData> elements;
	private FormField target;
	private int count;
	private int allCount;
	/**
	 * Cache of elements in last update, it might be ascending or descending. If ascending, these elements will be appended to
	 * elements. else will be appended before elements. <br>
	 * This will be used during elements update.
	 */
	private List<CellData> pendingElements;
	/**
	 * The direction of last update
	 */
	private boolean ascending = false;
	

	/**
	 * Load elements from last update of elements
	 */
	private void appendElements(JSONArray jsonArray) {
		if (jsonArray != null) {
			// The list is reused between updates and cleared, so it holds only the latest batch.
			if (pendingElements == null) {
				pendingElements = new ArrayList<CellData>();
			} else
				pendingElements.clear();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				SearchSuggestion e = new SearchSuggestion();
				e.parseJson(jsonObject);
				pendingElements.add(e);
			}
			// add cached items
			if (ascending)
				elements.addAll(pendingElements);
			else
				elements.addAll(0, pendingElements);
		}
	}


	/**
	 * @see ExportSet#getExportUnits()
	 */
	@Override
	public List<CellData> getExportUnits() {
		return elements;
	}


	/**
	 * @see ExportSet#getExportDefinition()
	 */
	@Override
	public ReportBinding getExportDefinition() {
		return target;
	}


	public void update(JSONObject json, int action) {
		if (json == null)
			return;

		// Actions 0, 1 and 3 replace the slice entirely. Action 2 extends the loaded range, and
		// any other value is ignored.
		switch (action) {
		case 0:
		case 1:
		case 3:
			index = json.optInt("idx");
			if (elements != null)
				elements.clear();
			parseFrom(json);
			break;
		case 2:
			int newStartIndex = json.optInt("sidx");
			// The direction flag follows whichever bound moved. If both widen, the end bound wins
			// and the batch is appended.
			if (newStartIndex < startIndex) {
				startIndex = newStartIndex;
				ascending = false;
			}

			int newEndIndex = json.optInt("eidx");
			if (newEndIndex > endIndex) {
				endIndex = newEndIndex;
				ascending = true;
			}

			JSONArray jsonArray = null;
			try {
				// A missing "elms" array leaves the list unchanged while the range bounds are
				// still updated.
				jsonArray = json.getJSONArray("elms");
			} catch (JSONException e) {
				AppLog.ignore(e);
			}
			appendElements(jsonArray);
			break;
		}
	}


	/**
	 * Get export unit count in this slice
	 */
	@Override
	public int getExportCount() {
		return elements == null ? 0 : elements.size();
	}


	/**
	 * Check if this unit contains until the start
	 */
	@Override
	public boolean isAtStart() {
		// True when the data starts at 0, when no total is known (zero or negative), or when every
		// element is loaded.
		return (startIndex == 0 && allCount > 0) || allCount <= 0 || elements != null && elements.size() == allCount;
	}


	/**
	 * Set default active element index
	 * 
	 * @param eidx
	 *            active element index
	 */
	@Override
	public void setExportIndex(int eidx) {
		this.index = eidx;
	}


	/**
	 * Get slice active element
	 */
	@Override
	public CellData getExportUnit() {
		// transform the element index from absolute to relative
		int relativeIndex = index;
		// The active index is absolute and elements starts at startIndex. For example, index 57
		// with startIndex 50 gives position 7.
		if (startIndex >= 0) {
			relativeIndex -= startIndex;
		}
		// Null when the active element lies outside the loaded window.
		return elements != null && relativeIndex >= 0 && relativeIndex < elements.size() ? elements.get(relativeIndex) : null;
	}


	/**
	 * Get range start from the server
	 */
	@Override
	public int getStartIndex() {
		return startIndex;
	}


	/**
	 * Get active index of this slice
	 */
	@Override
	public int getIndex() {
		return index;
	}

	/**
	 * Get the index of a given element in this slice
	 * 
	 * @param element
	 *            element
	 */
	int indexOfElement(String element) {
		// Returns a position in the loaded list, not an absolute index.
		if (elements != null)
			for (int i = 0; i < elements.size(); i++) {
				CellData e = elements.get(i);
				if (e.getValue().equals(element))
					return i;
			}
		return -1;
	}


	void readFrom(JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if ("t".equals(name))
				type = reader.nextInt();
			else if ("style".equals(name))
				style = reader.nextInt();
			else if ("idx".equals(name))
				index = reader.nextInt();
			else if ("target".equals(name) && reader.peek() != JsonToken.NULL) {
				target = new FormField();
				target.readJson(reader);
			} else if ("elms".equals(name) && reader.peek() != JsonToken.NULL) {
				readElements(reader);
			} else if ("cnt".equals(name)) {
				count = reader.nextInt();
			} else if ("sidx".equals(name)) {
				startIndex = reader.nextInt();
				// Falls back with negative value
				if (startIndex < 0)
					startIndex = 0;
			} else if ("eidx".equals(name)) {
				endIndex = reader.nextInt();
			} else if ("all_cnt".equals(name))
				allCount = reader.nextInt();
			else
				reader.skipValue();
		}

		// A negative end is derived from the count. For example, sidx 10 with cnt 5 gives eidx 14.
		if (endIndex < 0) {
			endIndex = startIndex + count - 1;
		}

		reader.endObject();
	}


	void parseFrom(JSONObject json) {
		type = json.optInt("t");
		style = json.optInt("style");
		index = json.optInt("idx");
		startIndex = json.optInt("sidx");
		endIndex = json.optInt("eidx");
		allCount = json.optInt("all_cnt");
		count = json.optInt("cnt");
		JSONObject def = json.optJSONObject("target");
		if (def != null) {
			target = new FormField();
			target.parseJson(def);
		}

		// Always leaves a non-null list, even when "elms" is absent.
		elements = new ArrayList<CellData>();
		JSONArray jsonArray = json.optJSONArray("elms");
		if (jsonArray != null)
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				SearchSuggestion e = new SearchSuggestion();
				e.parseJson(jsonObject);
				elements.add(e);
			}
	}


	@Override
	public Slice clone() {
		Slice ret = new Slice();
		ret.style = style;
		ret.type = type;
		ret.index = index;
		ret.startIndex = startIndex;
		ret.endIndex = endIndex;
		// The target is shared with the copy, not copied. The count field is not copied.
		ret.target = target;
		ret.allCount = allCount;

		ArrayList<CellData> stored = new ArrayList<CellData>();
		for (int i = 0; i < elements.size(); i++) {
			// Every element must be a SearchSuggestion, or the cast throws.
			stored.add(((SearchSuggestion) elements.get(i)).clone());
		}
		ret.elements = stored;

		return ret;
	}


	void readElements(JsonReader reader) throws IOException {
		elements = new ArrayList<CellData>();
		reader.beginArray();
		while (reader.hasNext()) {
			SearchSuggestion se = new SearchSuggestion();
			se.readJson(reader);
			elements.add(se);
		}
		reader.endArray();
	}


	@Override
	public int getEndIndex() {
		return endIndex;
	}


	public void applyUpdate(JSONObject json) throws JSONException {
		// When "idx" is absent or negative, nothing changes.
		int index = json.optInt("idx", -1);
		if (index >= 0) {
			JSONArray elmsArray = json.optJSONArray("elms");
			// When the element has a "v" id, the index is matched against the loaded elements and
			// can become -1 if that id is not loaded. When "idx" is outside "elms", it is used
			// directly.
			if (elmsArray != null && index < elmsArray.length()) {
				String value = elmsArray.getJSONObject(index).optString("v", null);
				if (value != null) {
					int ind = indexOfElement(value);
					this.index = ind >= 0 ? ind + startIndex : ind;
				}
			} else {
				this.index = index;
			}
		}
	}
	
	@Override
	public boolean isAtEnd() {
		// Mirrors isAtStart for the end of the range. For example, with allCount 120 the end
		// is complete at eidx 119.
		return (endIndex == allCount - 1 && allCount > 0) || allCount <= 0 || elements != null && elements.size() == allCount;
	}
}
