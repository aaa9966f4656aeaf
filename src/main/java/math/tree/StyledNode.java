/*
 * Style container node: after BaseNode writes the common fields and the children, writeContent
 * adds an "op" object with the font size and, when properties is set, a "prs" list.
 */
package math.tree;

import app.json.JsonWriter;
import java.util.Map;

public class StyledNode extends BaseNode implements StyleableNode {

	protected Map<String, String> properties;
	protected int fontSize;
	protected int scale;

	public StyledNode(NodeFactory factory) {
		super(factory);
		nodeType = Node.TYPE_STYLE;
		scale = 1;
	}

	public void writeContent(JsonWriter writer) {
		try {
			writer.beginObject("op");
			writer.writeInt("fnt", fontSize);
			writer.endObject();
			// Each entry becomes a "pr" object with the key under "ix" and the value under "v", in
			// the map's key iteration order.
			if (properties != null) {
				writer.beginObject("prs");
				for (String name : properties.keySet()) {
					writer.beginObject("pr");
					writer.writeString("ix", name);
					writer.writeString("v", properties.get(name));
					writer.endObject();
				}
				writer.endObject();
			}
		} catch (Exception err) {
			// write errors are ignored
		}
	}

	@Override
	public int getFontSize() {
		return fontSize;
	}

	@Override
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

}
