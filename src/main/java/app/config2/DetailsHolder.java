/*
 * Lazily wraps a JSON object's "oi" child as a JsonRecord and its "sobs" array as a list of
 * ActionConfig; both are built once and reused.
 */
package app.config2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailsHolder {

	private JSONObject json;
	
	private JsonRecord info;
	
	private List<ActionConfig> subObjects;
	
	DetailsHolder(JSONObject json){
		this.json = json;
	}
	
	public JsonRecord getInfo() {
		if (info == null) {
			info = new JsonRecord(json.optJSONObject("oi"));
		}
		return info;
	}
	
	/**
	 * A missing "sobs" gives an empty list, not null; an array entry that is not an object becomes
	 * an ActionConfig over null.
	 */
	public List<ActionConfig> getSubObjects() {
		if (subObjects == null) {
			subObjects = new ArrayList<ActionConfig>();
			JSONArray jsonArray = json.optJSONArray("sobs");
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); ++i) {
					subObjects.add(new ActionConfig(jsonArray.optJSONObject(i)));
				}
			}
		}

		return subObjects;
	}
	
	

	
}
