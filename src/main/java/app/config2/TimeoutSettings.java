package app.config2;

import org.json.JSONObject;

/**
 * The Class TimeoutSettings.
 */
public class TimeoutSettings extends JsonWrapper{

	/**
	 * Instantiates new timeout settings.
	 *
	 * @param json
	 *            the json
	 */
	TimeoutSettings(JSONObject json){
		this.json = json;
	}

	/**
	 * Gets the timeout.
	 *
	 * @return the timeout
	 */
	public long getTimeout(){
		// Returns 0 when "tod" is absent or not a number.
		return json.optLong("tod", 0);
	}

	/**
	 * Gets the ui mode.
	 *
	 * @return the ui mode
	 */
	public int getUiMode(){
		// Defaults to 4 when "ui" is absent, so an empty settings object reports mode 4.
		return json.optInt("ui", 4);
	}

	/**
	 * Checks if is cookies enabled.
	 *
	 * @return true, if is cookies enabled
	 */
	public boolean isCookiesEnabled(){
		// Each of these flags reads false when its key is missing.
		return json.optBoolean("co", false);
	}

	/**
	 * Checks if is ebs enabled.
	 *
	 * @return true, if is ebs enabled
	 */
	public boolean isEbsEnabled(){
		return json.optBoolean("ebs", false);
	}

	/**
	 * Checks if is work offline.
	 *
	 * @return true, if is work offline
	 */
	public boolean isWorkOffline(){
		return json.optBoolean("wo", false);
	}

	/**
	 * Instantiates new empty timeout settings.
	 */
	public TimeoutSettings(){
		// Gives an empty object so every getter falls back to its default.
		json = new JSONObject();
	}
}
