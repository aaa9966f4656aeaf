package app.core;

import java.io.Serializable;

/**
 * Base contract for every report node: identity, parent link, visibility and definition.
 */
public interface ReportNode extends Serializable {
  public NodeProperties getDefinition();
  public boolean isHidden();
  public String getKey();
  /**
   * Parent link used to walk up the node tree.
   */
  public ReportNode getParent();
  public int getIndex();
  public boolean isVisible();
  public String getName();
  public ElementNode getStyle();
  public boolean isSelected();
  public SectionNode getContent();
  /**
   * Makes the next isSelected fetch the node's data from the server again.
   */
  public void markForReload();
}
