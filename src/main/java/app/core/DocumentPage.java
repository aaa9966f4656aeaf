/*
 * Serializable access to a document's pages. It exposes the page list, per-page field metrics and
 * the page definition, and finds nodes either by type and name or by key.
 */
package app.core;

import app.report.ScreenMetrics;

import java.io.Serializable;
import java.util.List;

public interface DocumentPage extends Serializable {
  public int getPageNumber();
  public List<PageNode> getPages();
  public boolean isMultiLayout();
  public NodeProperties getPageDefinition();
  public List<ScreenMetrics> getPageFields();
  public ElementNode findNode(String type, String name);
  public PageNode getNodeByKey(String key);
}
