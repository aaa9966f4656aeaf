/*
 * Base contract for the element interfaces here. It gives name, section type, node type, text,
 * visibility and enabled states, index and key. It also gives the element's own ElementInfo and
 * finds other ElementInfo objects by key.
 */
package app.core;

import java.io.Serializable;

public interface ElementNode extends Serializable {
  public ElementInfo getElementParent();
  public ElementInfo findElement(String key);
  public String getElementName();
  public SectionType getElementType();
  public boolean isVisible();
  public boolean isElementVisible();
  public NodeType getNodeType();
  public String getElementText();
  public boolean isElementEnabled();
  public int getElementIndex();
  public String getNodeKey();
  public int getType();
  public boolean isContainer();
}
