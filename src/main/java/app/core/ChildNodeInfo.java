/*
 * A text element that also reports how many children it has and a child type string.
 */
package app.core;

public interface ChildNodeInfo extends TextNode {
  public int getChildCount();
  public String getChildType();
}
