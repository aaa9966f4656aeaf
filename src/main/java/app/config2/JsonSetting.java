package app.config2;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class JsonSetting.
 *
 * @param <T>
 *            the generic type
 */
public abstract class JsonSetting<T> implements ValueHolder<T> {

	/** The json. */
	protected JSONObject json;

	/** The key. */
	protected String key;

	/**
	 * Instantiates a new json setting. A dotted key addresses a value in
	 * nested objects.
	 */
	public JsonSetting(JSONObject json, String key) {
		// With a key like "a.b.c", the value is read from json["a"]["b"] under key "c".
		if (key.contains(".")) {
			String[] keys = key.split("\\.");
			// walk down to the object holding the last key part
			for (int i = 0; i < keys.length - 1; ++i) {
				// If a middle part is missing or not an object this becomes null, and later reads
				// or writes then throw NullPointerException.
				json = json.optJSONObject(keys[i]);
			}
			this.key = keys[keys.length - 1];
		} else {
			this.key = key;
			this.json = json;
		}
		// This runs after both branches, so this.json always ends up as the object holding the
		// last key part.
		this.json = json;
	}
	
	/**
	 * Checks for value.
	 *
	 * @return true, if successful
	 */
	@Override
	public boolean hasValue() {
		// Only the final key part is checked, in the nested object.
		return json.has(key);
	}

	/**
	 * Sets the value.
	 *
	 * @param value
	 *            the new value
	 */
	@Override
	public void setValue(T value) {
		try {
			// Writes into the shared JSONObject, so the change is seen by every wrapper over the
			// same tree.
			json.put(key, value);
		} catch (JSONException e) {
			Log.d("BasicSetting", "Exception while setting value", e);
		}
	}

	/**
	 * The Class IntSetting.
	 */
	public static class IntSetting extends JsonSetting<Integer> {

		/**
		 * Instantiates a new int setting.
		 *
		 * @param json
		 *            the json
		 */
		public IntSetting(JSONObject json, String key) {
			super(json, key);
		}

		/**
		 * Gets the value.
		 *
		 * @return the value
		 */
		@Override
		public Integer getValue() {
			// A missing or non-numeric value reads as 0.
			return json.optInt(key);
		}
	}

	/**
	 * The Class StringSetting.
	 */
	public static class StringSetting extends JsonSetting<String> {

		/**
		 * Instantiates a new string setting.
		 *
		 * @param json
		 *            the json
		 * @param key
		 *            the key
		 */
		public StringSetting(JSONObject json, String key) {
			super(json, key);
		}

		/**
		 * Gets the value.
		 *
		 * @return the value
		 */
		@Override
		public String getValue() {
			// A missing value reads as an empty string.
			return json.optString(key);
		}
	}

	/**
	 * The Class BooleanSetting.
	 */
	public static class BooleanSetting extends JsonSetting<Boolean> {

		/**
		 * Instantiates a new boolean setting.
		 *
		 * @param json
		 *            the json
		 * @param key
		 *            the key
		 */
		public BooleanSetting(JSONObject json, String key) {
			super(json, key);
		}

		/**
		 * Gets the value.
		 *
		 * @return the value
		 */
		@Override
		public Boolean getValue() {
			// A missing value reads as false.
			return json.optBoolean(key);
		}
	}
}
