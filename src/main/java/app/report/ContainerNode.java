package app.report;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.core.NodeContainer;
import app.core.ReportNode;

/**
 * Base class for report nodes that contain children.
 */
class ContainerNode extends WidgetNode implements NodeContainer {

    protected List<ReportNode> children;

    /**
     * Searches children for a key match and collects the keys leading up to the match.
     *
     * @param container   the container to search
     * @param elementKey  the key to match
     * @param names       string list to collect the keys
     * @return true if a match was found, false if |container| was null, |elementKey| was null/empty, or |names| was null
     */
    public static boolean collectPathToKey(NodeContainer container, String elementKey, ArrayList<String> names) {
      if (container == null || TextUtils.isEmpty(elementKey) || names == null) {
        return false;
      }
      boolean bRet = false;
      List<ReportNode> children = container.getChildren();
      for (int index = 0; children != null && index < children.size(); ++index) {
        ReportNode child = children.get(index);
        if (child != null) {
          if (elementKey.equals(child.getKey())) {
            names.add(elementKey);
            bRet = true;
          } else if (child instanceof NodeContainer) {
            // Each nested container searches itself through addChildNames. The recursion stops at
            // the first hit.
            bRet = ((NodeContainer) child).addChildNames(elementKey, names);
            if (bRet) {
              names.add(child.getKey());
            }
          }
        }
        if (bRet) {
          break;
        }
      }
      return bRet;
    }

    @Override
    public ReportNode getChildAt(int index) {
        if (children == null || children.size() == 0
                || index < 0 || index >= children.size()) {
            return null;
        }
        return children.get(index);
    }

    @Override
    public boolean addChildNames(String name, ArrayList<String> nodeNames) {
      return collectPathToKey(this, name, nodeNames);
    }

    @Override
    public ReportNode getChildByName(String name) {
        return findChild(name, -1);
    }

    /**
     * A wid of -1 matches any index. Otherwise the key and the index must both match. The first
     * match in list order wins.
     */
    public ReportNode findChild(String key, int wid) {
        if (children == null || children.size() == 0 || key == null) {
            return null;
        }
        for (ReportNode child : children) {
            if (key.equals(child.getKey())) {
                if (wid != -1) {
                    if (child.getIndex() == wid) {
                        return child;
                    }
                } else {
                    return child;
                }
            }
        }
        return null;
    }

    @Override
    public List<ReportNode> getChildren() {
        return children;
    }

}
