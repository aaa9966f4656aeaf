/*
 * Builds expression trees whose nodes all carry this builder as their factory, and writes the tree
 * inside an "exp" object. attach makes the first node the root. When a later node arrives and the
 * root is not the size-19 style root, attach creates that root, with the old root and the new node
 * as its children. createFraction builds a nested styled group that holds a fraction node and a
 * label node.
 */
package math.tree;

import app.json.JsonWriter;
import app.report.ReportBinding;

public class ExpressionBuilder implements NodeFactory {

	Node root;
	
	@Override
	public TextNode createTextNode(String text) {
		TextNode node = new TextElement(this);
		node.setLabel(text);
		return node;
	}

	@Override
	public void write(JsonWriter writer) {
		try{
			writer.beginObject("exp");
			root.write(writer);
			writer.endObject();
		} catch(Exception err){
			// write errors are ignored
		}
	}

	@Override
	public boolean attach(Node node) {
		if (node.getFactory() != this) {
			return false;
		} else {
			if (root == null) {
				setRoot(node);
			} else {
				// A root made by createRootNode passes this check, so attaching A, then B, then C
				// gives root A, then R[A, B], then R[A, B, C].
				if (NodeChecks.isStyledWithSize(root)) {
					root.addChild(node);
				} else {

					Node foregroundNode = root;
					Node newRoot = createRootNode();
					setRoot(newRoot);
					newRoot.addChild(foregroundNode);
					newRoot.addChild(node);
				}
			}
			return true;
		}
	}

	@Override
	public StyleableNode createFraction(ReportBinding numerator,
			ReportBinding denominator, int fontSize, int displayDepth,
			String label) {
		//Element style
		StyleableNode fracDiv = createStyledNode(Node.ELEMENT_NESTED,
				(fontSize < 0 ? 6 : fontSize));
		BinaryNode fraction = createBinaryNode(numerator, denominator);

		// displayDepth chooses the kind of label node: 14 gives a text node, and any other value
		// gives a constant at that level.
		NamedNode constant = createNode(label, displayDepth);
		fracDiv.addChild(fraction);
		fracDiv.addChild(constant);

		return fracDiv;
	}

	@Override
	public Node getRoot() {
		return root;
	}

	public StyleableNode createRootNode() {
		return createStyledNode(Node.ELEMENT_ROOT, 19);
	}

	public ConstantNode createConstantNode(String text, int level) {
		ConstantNode constant = new ConstantNodeImpl(this);
		constant.setLabel(text);
		constant.setLevel(level);
		constant.setDisplayDepth(level);
		return constant;
	}

	public BinaryNode createBinaryNode(ReportBinding numerator,
			ReportBinding denominator) {

		BinaryNode binaryNode = new FractionNode(this);
		binaryNode.setNumerator(numerator);
		binaryNode.setDenominator(denominator);
		return binaryNode;
	}

	public StyleableNode createStyledNode(int elementType, int fontSize) {
		StyleableNode styleNode = new StyledNode(this);
		styleNode.setFontSize(fontSize);
		styleNode.setElementType(elementType);
		return styleNode;
	}

	public NamedNode createNode(String label, int level) {
		if (level == Node.ELEMENT_TEXT) {
			return createTextNode(label);
		}
		return createConstantNode(label, level);
	}

	public boolean setRoot(Node node) {
		if (node.getFactory() != this) {
			return false;
		} else {
			root = node;
		}
		return true;
	}

}
