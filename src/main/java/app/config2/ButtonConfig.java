/*
 * Reads one button's JSON: the action under "act" and the icon fields under "icn", caching each
 * wrapper after its first call.
 */
package app.config2;

import org.json.JSONObject;

public class ButtonConfig extends JsonWrapper {

	private ActionConfig action;

	private ValueHolder<Integer> iconType;
	private ValueHolder<String> iconImage;

	public ButtonConfig(JSONObject json) {
		this.json = json;
	}

	private JSONObject getIcon() {
		return json.optJSONObject("icn");
	}

	public ActionConfig getAction() {
		if (action == null) {
			JSONObject tp = json.optJSONObject("act");
			// When "act" is not an object, optInt reads it as a number (0 if absent or not
			// numeric), so "act": 3 becomes {"tp":3} and getType returns 3.
			if (tp == null) {
				// a plain action type is wrapped into an action object
				try {
					tp = new JSONObject().put("tp", json.optInt("act"));
				} catch (Exception e) {
					// this can not happen
				}
			}
			action = new ActionConfig(tp);
		}
		return action;
	}

	public ValueHolder<Integer> getIconType() {
		if (iconType == null) {
			JSONObject icon = getIcon();
			// Without an "icn" object the field stays null, so this returns null and checks again
			// on each call.
			if (icon != null)
				iconType = new JsonSetting.IntSetting(icon, "tp");
		}
		return iconType;
	}

	public ValueHolder<String> getIconImage() {
		if (iconImage == null) {
			JSONObject icon = getIcon();
			if (icon != null)
				iconImage = new JsonSetting.StringSetting(icon, "img");
		}
		return iconImage;
	}

}
