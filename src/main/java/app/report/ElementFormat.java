/*
 * Parses a format JSON object into pixel position, size and z-order. It keeps the object itself,
 * so that attributes can be read later by key and getParentInfo can build a nested format from its
 * "ttl" object.
 */
package app.report;

import org.json.JSONObject;

import app.core.ElementInfo;

class ElementFormat implements ElementInfo {
	private int top;
	private int left;
	private int height;
	private int width;
	private int zIndex;
	private JSONObject json;

	/**
	 * Accepts values with or without a trailing "px": "12px" and "12" both give 12, and null or
	 * empty gives 0. Any other text makes Integer.valueOf throw NumberFormatException.
	 */
	public static int parsePixels(String value) {
		if (value == null || value.length()==0)
			return 0; // missing value

		if (value.endsWith("px"))
			value = value.substring(0, value.length()-2);
		
		return Integer.valueOf(value);
	}
	
	void parseJson(JSONObject source) {
		json = source;
		height = parsePixels(source.optString("height"));
		top = parsePixels(source.optString("top"));
		left = parsePixels(source.optString("left"));
		width = parsePixels(source.optString("width"));
		zIndex = parsePixels(source.optString("z-index"));

	}

	@Override
	public ElementInfo getParentInfo() {
		// The title format, if present:
		JSONObject jsonTitle = json.optJSONObject("ttl");
		ElementFormat formatTitle = null;
		if (jsonTitle != null) {
			formatTitle = new ElementFormat();
			formatTitle.parseJson(jsonTitle);
		}
		return formatTitle;
	}

	@Override
	public int getTop() {
		return top;
	}

	@Override
	public int getLeft() {
		return left;
	}

	@Override
	public int getHeightValue() {
		return height;
	}

	@Override
	public int getWidthValue() {
		return width;
	}

	@Override
	public int getZIndex() {
		return zIndex;
	}

	@Override
	public long getLongAttr(String key) {
		// Reads through optInt, so a missing key gives 0.
		return json.optInt(key);
	}

	@Override
	public String getStringAttr(String key) {
		if (json.has(key)) {
			return json.optString(key);
		}
		return null;
	}
	
	@Override
	public boolean hasAttr(String key) {
		// Returns the key's boolean value, so a present key set to false gives false; isAttrSet
		// tests only presence.
		return json.optBoolean(key);
	}

	@Override
	public boolean isAttrSet(String key) {
		return json.has(key);
	}

	@Override
	public JSONObject toJson() {
		return json;
	}
}
