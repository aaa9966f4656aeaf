/*
 * Wraps a JSON object and lazily builds and caches a JsonRecord over its "oi" child.
 */
package app.config2;

import org.json.JSONObject;

public class ObjectWrapper {

	private JSONObject json;
	private JsonRecord info;

	public ObjectWrapper(JSONObject json) {
		this.json = json;
	}

	public JsonRecord getInfo() {
		if (info == null) {
			info = new JsonRecord(json.optJSONObject("oi"));
		}
		return info;
	}
}
