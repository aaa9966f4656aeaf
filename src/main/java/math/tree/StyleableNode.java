/*
 * Node that stores a font size, which NodeChecks reads to recognize the root.
 */
package math.tree;

public interface StyleableNode extends Node {

	int getFontSize();

	void setFontSize(int fontSize);

}
