/*
 * Adds grouping fields ("gby", "horiz", "dk") to the base node parse. A node is flagged when its
 * "dk" is -1 and marked when it is horizontal.
 */
package app.report;

import org.json.JSONObject;

import app.core.ElementWithFlags;

class GroupingNode extends BaseNode implements ElementWithFlags {
	protected int depthKey;// "dk" value
	protected String groupBy;
	protected boolean horizontal;

	public GroupingNode() {
		super();
	}

	@Override
	void parseJson(JSONObject source) {
		super.parseJson(source);
		groupBy = source.optString("gby");
		horizontal = source.optBoolean("horiz");
		// Without "dk", the previous depthKey, initially 0, is kept.
		if (source.has("dk"))
			depthKey = source.optInt("dk");
	}
	
	@Override
	public boolean isFlagged() {
		return depthKey == -1;
	}

	@Override
	public boolean isMarked() {
		return horizontal;
	}
}
