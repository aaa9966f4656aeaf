/*
 * A report node holding children, reachable by index, by name or as a list. It can append the
 * names of children of a given type to a list the caller supplies.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

public interface NodeContainer extends ReportNode {
  public ReportNode getChildAt(int idx);
  public boolean addChildNames(String type, ArrayList<String> list);
  public ReportNode getChildByName(String name);
  public List<ReportNode> getChildren();
}
