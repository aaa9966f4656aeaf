/*
 * An element node with a label position and five boolean label states: visible, enabled, selected,
 * locked and marked.
 */
package app.core;

public interface LabelNode extends ElementNode {
  public int getLabelX();
  public int getLabelY();
  public boolean isLabelVisible();
  public boolean isLabelEnabled();
  public boolean isLabelSelected();
  public boolean isLabelLocked();
  public boolean isLabelMarked();
}
