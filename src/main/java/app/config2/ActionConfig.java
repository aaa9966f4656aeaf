/*
 * Lazily wraps parts of one action JSON object: the "fd" child as ObjectData, the "rs" child as
 * ObjectWrapper and the integer "tp" entry as a setting. Each is built on first call and reused
 * afterwards.
 */
package app.config2;

import org.json.JSONObject;

public class ActionConfig {

	private ValueHolder<Integer> type;

	private ObjectData fieldInfo;

	private ObjectWrapper resources;

	protected JSONObject json;

	/**
	 * Keeps the given object by reference, so holders built later read and write that same object.
	 */
	ActionConfig(JSONObject json) {
		this.json = json;
	}

	public ObjectData getFieldInfo() {
		if (fieldInfo == null) {
			fieldInfo = new ObjectData(json.optJSONObject("fd"));
		}
		return fieldInfo;
	}

	public ObjectWrapper getResources() {
		if (resources == null) {
			resources = new ObjectWrapper(json.optJSONObject("rs"));
		}
		return resources;
	}

	public ValueHolder<Integer> getType() {
		if (type == null) {
			// "tp" has no dot, so IntSetting reads and writes "tp" directly on this json; a
			// missing entry reads as 0 through optInt.
			type = new JsonSetting.IntSetting(json, "tp");
		}
		return type;
	}
	
}
