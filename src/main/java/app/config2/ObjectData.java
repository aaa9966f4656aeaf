/*
 * Wraps object data JSON: gives its "oi" child raw or as a JsonRecord, each cached after the first
 * lookup, and the "csp" flag.
 */
package app.config2;

import org.json.JSONObject;

public class ObjectData {

	private JSONObject json;
	private JSONObject infoJson;
	private JsonRecord info;
	
	public ObjectData(JSONObject json){
		this.json = json;
	}
	
	public JSONObject getInfoJson(){
		if (infoJson == null){
			infoJson = json.optJSONObject("oi");
		}
		return infoJson;
	}
	
	public JsonRecord getInfo(){
		if (info == null){
			info = new JsonRecord(json.optJSONObject("oi"));
		}
		return info;
	}
	
	/**
	 * Unlike the other getters, this one accepts a null json and returns false.
	 */
	public boolean isCspEnabled(){
		return json != null ? json.optBoolean("csp", false) : false;
		
	}
}
