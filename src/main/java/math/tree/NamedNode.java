/*
 * Node that takes a text label and a numeric level.
 */
package math.tree;

interface NamedNode extends Node {

	void setLevel(int level);

	void setLabel(String text);
}
