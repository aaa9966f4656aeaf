/*
 * Wraps a given JSONObject as a JsonWrapper, keeping the reference without copying it.
 */
package app.config2;

import org.json.JSONObject;

public class JsonRecord extends JsonWrapper 
{
	public JsonRecord(JSONObject json){
		this.json = json;
	}
}
