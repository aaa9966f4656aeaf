/*
 * Adds a title, layout XML and two state flags to the format node parse. load then clears the
 * active state for pages whose key is listed in the dataset's labels.
 */
package app.report;

import org.json.JSONObject;

import app.core.TitledNode;

class PageNode extends FormatNode implements TitledNode {
	private String title;
	private String layoutXml;
	private boolean locked = false;
	private boolean active = false;

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setEnabled(boolean enabled) {
		active = enabled;
	}

	@Override
	public boolean isCollapsed() {
		return active;
	}

	@Override
	public boolean isReady() {
		return locked;
	}

	@Override
	public void setFlag(boolean flagged) {
		this.locked = flagged;
	}

	@Override
	void parseJson(JSONObject source) {
		super.parseJson(source);
		title = source.optString("ttl");
		// OR-ing means that a lock set earlier by setFlag or by a previous parse is not cleared by
		// JSON that lacks "l".
		locked |= source.optBoolean("l");
		layoutXml = source.optString("layoutXML", null);
	}

	@Override
	public String getLayoutXml() {
		return layoutXml;
	}

	@Override
	public void load(JSONObject part) {
		// The dataset must be set before load, because its labels are read after parsing.
		super.load(part);
		
		// Clear the active state when this key is among the dataset's labels
		if (dataset.getLabels() != null && dataset.getLabels().contains(key))
			active = false;
	}
}
