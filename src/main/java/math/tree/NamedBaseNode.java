/*
 * Adds a stored label and level to the base node for the constant and text leaves.
 */
package math.tree;

class NamedBaseNode extends BaseNode implements NamedNode {

	protected String label;
	protected int level;

	public NamedBaseNode(NodeFactory factory) {
		super(factory);
	}

	@Override
	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	public void setLabel(String text) {
		label = text;

	}
}
