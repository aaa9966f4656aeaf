/*
 * Holds the state every tree node shares: parent, ordered children, type codes, display settings
 * and the factory that built it. write emits one "nd" object with these fields, then each child's
 * own write in list order, then the subclass's writeContent. insertChild accepts only nodes from
 * the same factory, and first detaches the node from the factory root's direct children so that
 * the node is moved rather than listed twice.
 */
package math.tree;

import app.json.JsonWriter;
import java.util.ArrayList;

public class BaseNode implements Node {

	protected Node parent;
	protected String displayName;
	protected String emphasis;

	protected int displayMode;
	protected int nodeType;
	protected int elementType;
	protected int displayDepth;
	protected ArrayList<Node> children;
	protected boolean independent;
	protected NodeFactory factory;
	
	public BaseNode(NodeFactory factory) {
		this.factory = factory;
		displayMode = 1;
		// Display depth stays -1 until setDisplayDepth is called.
		displayDepth = -1;
	}

	public void write(JsonWriter writer) {
		// An exception anywhere below, including in a child or in writeContent, is swallowed here,
		// and this node's output stops at that point.
		try {
			writer.beginObject("nd");

			writer.writeInt("nt", nodeType);
			writer.writeInt("et", elementType);
			writer.writeInt("dmt", displayMode);
			writer.writeInt("ddt", displayDepth);
			writer.writeString("disp_n", displayName);
			writer.writeString("emet", emphasis);
			writer.writeBoolean("is_indp", independent);

			int count = getChildCount();
			if (count > 0) {
				for (int s = 0; s < count; s++) {
					children.get(s).write(writer);
				}
			}
			writeContent(writer);
			writer.endObject();

		} catch (Exception err) {
			// write errors are ignored
		}
	}

	public int getChildCount() {
		if (children == null) {
			return 0;
		} else {
			return children.size();
		}
	}

	/**
	 * Adds node before sibling, or at the end when sibling is null. Returns false for this node
	 * itself, for null, for a node from another factory, or for a sibling that is not among the
	 * children.
	 */
	public boolean insertChild(Node node, Node sibling) {
		if (node == this) {
			return false;
		}else if (node == null || node.getFactory() != factory) {
			return false;
		}
		int count = -1;
		if (sibling != null) {
			if (children == null) {
				return false;
			}
			count = children.indexOf(sibling);
			if (count < 0) {
				return false;
			}
		}
		if (children == null) {
			children = new ArrayList<Node>(0);
		}
		// Removes node from the root's direct children before it is inserted, so a node that sits
		// directly under the root moves here instead of appearing twice.
		if (factory.getRoot() != null) {
			factory.getRoot().removeChild(node, true);
		}
		if (count >= 0) {
			// The sibling's index is looked up again because the removal above can shift it. With
			// this node as root holding [a, n, s] and n inserted before s, count is 2. The removal
			// leaves [a, s], and the fresh index 1 gives [a, n, s].
			int at = children.indexOf(sibling);
			children.add(at >= 0 ? at : count, node);
		} else {
			children.add(node);
		}
		node.setParent(this);
		return true;
	}

	@Override
	public synchronized int getNodeType() {
		return nodeType;
	}

	@Override
	public boolean addChild(Node node) {
		return insertChild(node, null);
	}

	@Override
	public synchronized int getElementType() {
		return elementType;
	}

	@Override
	public void removeChild(Node node, boolean deep) {
		if (children != null && children.contains(node)) {
			if (!deep) {
				children.remove(node);
			} else if (deep) {
				for (int t = 0; t < children.size(); t++) {
					if (children.get(t).equals(node)) {
						children.remove(t);
						// Steps back so the element that slid into slot t is checked as well.
						t--;
					}
				}
			}
		}
	}

	@Override
	public NodeFactory getFactory() {
		return factory;
	}
	

	public void writeContent(JsonWriter writer) {
		throw new NullPointerException();
	}

	@Override
	public void setParent(Node node) {
		parent = node;

	}

	@Override
	public synchronized void setDisplayDepth(int level) {
		displayDepth = level;
	}

	@Override
	public synchronized void setElementType(int elementType) {
		this.elementType = elementType;	
	}
	
}
