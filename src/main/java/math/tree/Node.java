/*
 * Contract for every tree node, with the type codes that nodes report and the element codes that
 * styled nodes and createNode compare against.
 */
package math.tree;

import app.json.JsonWriter;

public interface Node {
	
	static final int TYPE_TEXT = 6;
	static final int TYPE_CONSTANT = 3;
	static final int TYPE_STYLE = 4;
	static final int TYPE_FRACTION = 1;

	static final int ELEMENT_ROOT = 14;
	static final int ELEMENT_NESTED = 2;
	static final int ELEMENT_TEXT = 14;

	/**
	 * Writes this node and its whole subtree to the given writer.
	 */
	void write(JsonWriter writer);

	int getNodeType();

	boolean addChild(Node node);

	int getElementType();

	void removeChild(Node node, boolean recurse);

	NodeFactory getFactory();

	void setParent(Node node);

	void setDisplayDepth(int depth);

	void setElementType(int elementType);

}
