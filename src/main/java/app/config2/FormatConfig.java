/*
 * Plain JsonWrapper over a format JSON object, built only within this package.
 */
package app.config2;

import org.json.JSONObject;

public class FormatConfig extends JsonWrapper{
	
	FormatConfig(JSONObject json){
		this.json = json;
	}
}
