/*
 * Holds a report node's format, type codes, keys and visibility, all filled in by parseJson from
 * one JSON object, and exposes them through the ElementNode getters. load simply re-runs
 * parseJson, so some fields whose keys are absent keep their earlier values (format, thresholds,
 * type, key) while others are reset (sizeType, nodeType, sectionType, parentKey, visible).
 * findElement derives a format for a threshold state by merging that threshold's attributes over a
 * copy of the base format.
 */
package app.report;

import java.util.Iterator;

import app.core.ElementInfo;
import app.core.ElementNode;
import app.core.NodeProperties;
import app.core.NodeType;
import app.core.SectionType;
import app.logging.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

/** A node with format, type and visibility read from the report JSON.
 */
class BaseNode implements ElementNode {
	protected ElementFormat format;
	protected int sizeType;
	protected int type;
	protected NodeType nodeType;
	protected String key;
	protected SectionType sectionType;
	protected String parentKey;
	protected boolean visible;
	protected NodeProperties dataset;
	/**
	 * Maps each threshold state name to the format attributes that override the base format; stays
	 * null when the JSON has no "thresholds".
	 */
	protected JSONObject thresholds = null;
	
	void parseJson(JSONObject source) {
		JSONObject values = source.optJSONObject("fmts");
		if (source.has("thresholds")) {
			thresholds = source.optJSONObject("thresholds");
		}
		if (values != null) {
			format = new ElementFormat();
			format.parseJson(values);
		}
		if (source.has("qsm")) {
			sizeType = source.optInt("qsm");
		} else {
			sizeType = -1;
		}
		if (source.has("t")) {
			type = source.optInt("t");
		}

		// A missing "nt" reads as 0, and a code outside the enum range falls back to the first
		// NodeType; "st" below falls back to the first SectionType the same way.
		int t = source.optInt("nt");
		if (t<0 || t>=NodeType.values().length)
			t = 0;
		
		nodeType = NodeType.values()[t];
		
		// Defaulting to the current key lets a key set through setKey survive JSON that has no
		// "k".
		key = source.optString("k", key);
		
		t = source.optInt("st", -1);
		if (t<0 || t>=SectionType.values().length)
			t = 0;
		
		sectionType = SectionType.values()[t];
		parentKey = source.optString("pnk");
		// Falls back to a "visible:" key, and is true when neither key is present.
		if (source.has("visible"))
			visible = source.optBoolean("visible", true);
		else
			visible = source.optBoolean("visible:", true);
	}

	void setDataset(NodeProperties props) {
		dataset = props;
	}
	
	void setKey(String value) {
		key = value;
	}

	@Override
	public String getNodeKey() {
		return key;
	}

	@Override
	public int getType() {
		return type;
	}

	/**
	 * Section nodes (layouts, sections, panel stacks, panels) hold children; field groups,
	 * templates, controls and elements are leaves to the viewer's dispatcher.
	 */
	@Override
	public boolean isContainer() {
		return nodeType == NodeType.DssRWNodeSection;
	}
	
	@Override
	public ElementInfo getElementParent() {
		return format;
	}

	@Override
	public String getElementText() {
		return key;
	}

	@Override
	public ElementInfo findElement(String property) {
		if (property == null)
			return format;// the base format

		// Test for a threshold state:
		if (thresholds != null && format != null) {
			JSONObject thresholdMeta = thresholds.optJSONObject(property);
			if (thresholdMeta == null)
				return null;
			// Copy the base format and merge the threshold's attributes over it.
			JSONObject fmtsNode = format.toJson();
			try {
				// toJson returns the base format's own object, so the string round-trip makes an
				// independent copy and the base format is left unchanged. Example: base top "10px"
				// and threshold {"top":"5px"} give a result with top 5, while the base keeps 10.
				fmtsNode = new JSONObject(fmtsNode.toString());// clone the format node so it can be modified
				Iterator<String> keys = thresholdMeta.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					fmtsNode.put(key, thresholdMeta.opt(key));
				}
				ElementFormat result = new ElementFormat();
				result.parseJson(fmtsNode);
				return result;
			} catch (JSONException ex) {
				AppLog.ignore(ex);			
			}
		}
		
		// Reached when thresholds or format is missing, or when the merge throws.
		return null;
	}

	@Override
	public boolean isElementEnabled() {
		return (format != null && format.getParentInfo() != null);
	}

	@Override
	public boolean isElementVisible() {
		// types 2 to 9 are always visible, others unless the section type is reserved
		weirdTest: {
			// Types 2 to 9 leave the labelled block and reach return true, skipping the section
			// type check.
			switch (type) {
			case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:
				break weirdTest;
			}
			
			if (sectionType == SectionType.DssRWSectionTypeReserved)
				return false;
		}

		return true;
	}

	@Override
	public int getElementIndex() {
		if (sizeType == -1)
			return type;
		
		// sizeType 1 gives 521, 2 gives 522, and any other value also gives 521.
		return (sizeType == 1) ? 521 : (sizeType == 2) ? 522 : 521;
	}

	@Override
	public String getElementName() {
		return parentKey;
	}

	@Override
	public NodeType getNodeType() {
		return nodeType;
	}

	@Override
	public SectionType getElementType() {
		return sectionType;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}
	
	public void load(JSONObject part) {
		parseJson(part);
	}
}
