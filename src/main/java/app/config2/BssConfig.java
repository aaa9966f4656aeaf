/*
 * Wraps a JSON object. A missing or non-boolean "ebs" reads as false, and the empty constructor
 * starts from an empty object.
 */
package app.config2;

import org.json.JSONObject;

/**
 * The "bss" section of the general settings: whether a handshake with the external source runs
 * before login.
 */
public class BssConfig extends JsonWrapper {

	public BssConfig() {
		json = new JSONObject();
	}

	public BssConfig(JSONObject json) {
		this.json = json;
	}

	public boolean isEbsEnabled() {
		return json.optBoolean("ebs", false);
	}
}
