/*
 * Lazily reads a UI JSON object into a cached list of ButtonConfig from "btns" and into a
 * FormatConfig.
 */
package app.config2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UiConfig {

	private JSONObject json;

	private FormatConfig format;
	
	private List<ButtonConfig> buttons;

	UiConfig(JSONObject json) {
		this.json = json;
	}

	public List<ButtonConfig> getButtons() {
		if (buttons == null) {
			buttons = new ArrayList<ButtonConfig>();
			// A missing "btns" gives null here, which leaves the list empty.
			JSONArray actions = json.optJSONArray("btns");
			for (int i = 0; actions != null && i < actions.length(); ++i) {
				buttons.add(new ButtonConfig(actions.optJSONObject(i)));
			}
		}
		return buttons;
	}

	/**
	 * Uses the "fmt" child when it is an object; otherwise it wraps this whole UI object, so
	 * format keys may sit at either level.
	 */
	public FormatConfig getFormat() {
		if (format == null) {
			JSONObject json = this.json.optJSONObject("fmt");
			if (json == null)
				json = this.json;
			format = new FormatConfig(json);
		}
		return format;
	}
}
