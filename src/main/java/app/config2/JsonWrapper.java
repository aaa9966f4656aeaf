package app.config2;

import org.json.JSONObject;

/**
 * The Class JsonWrapper.
 */
public class JsonWrapper {

	/** The json. */
	protected JSONObject json;

	/**
	 * Gets the boolean setting.
	 *
	 * @param key
	 *            the key
	 * @return the boolean setting
	 */
	public ValueHolder<Boolean> getBooleanSetting(String key) {
		// Each call builds a new holder over the live json, so reads reflect later changes.
		return new JsonSetting.BooleanSetting(this.json, key);
	}

	/**
	 * Gets the int setting.
	 *
	 * @param key
	 *            the key
	 * @return the int setting
	 */
	public ValueHolder<Integer> getIntSetting(String key) {
		return new JsonSetting.IntSetting(this.json, key);
	}

	/**
	 * Gets the json.
	 *
	 * @return the json
	 */
	public JSONObject getJson() {
		// Returns the backing object itself, so edits through it change this wrapper.
		return this.json;
	}

	/**
	 * Gets the string setting.
	 *
	 * @param key
	 *            the key
	 * @return the string setting
	 */
	public ValueHolder<String> getStringSetting(String key) {
		return new JsonSetting.StringSetting(this.json, key);
	}
}
