/*
 * Constant leaf: after the common fields from BaseNode.write, writeContent adds a "cst" object
 * holding its level and its label.
 */
package math.tree;

import app.json.JsonWriter;

public class ConstantNodeImpl extends NamedBaseNode implements ConstantNode {

	public ConstantNodeImpl(NodeFactory factory) {
		super(factory);
		nodeType = Node.TYPE_CONSTANT;
	}

	public void writeContent(JsonWriter writer) {
		try {
			writer.beginObject("cst");
			writer.writeInt("ddt", level);
			writer.writeValue(label);
			writer.endObject();
		} catch (Exception err) {
			// write errors are ignored
		}
	}
}
