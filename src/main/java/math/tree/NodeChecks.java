/*
 * Recognizes the size-19 style root that createRootNode makes and ExpressionBuilder.attach appends
 * to.
 */
package math.tree;

public class NodeChecks {
	
	public static boolean isStyledWithSize(Node node){
		return (isStyleElement(node) && ((StyleableNode)node).getFontSize() == 19);
	}

	public static boolean isStyleElement(Node node) {
		return (node.getElementType() == Node.ELEMENT_ROOT)
				&& (node.getNodeType() == Node.TYPE_STYLE);
	}

}
