/*
 * Named node type for plain text labels, created by createTextNode.
 */
package math.tree;

public interface TextNode extends NamedNode {

}
