/*
 * Serializable description of a laid-out element: position, size and z-order, string and long
 * attributes read by key, and a JSON form. getParentInfo links to the parent's description, so
 * callers can walk up the tree.
 */
package app.core;

import java.io.Serializable;

import org.json.JSONObject;

public interface ElementInfo extends Serializable {
  public int getLeft();
  public int getTop();
  public String getStringAttr(String key);
  public ElementInfo getParentInfo();
  public long getLongAttr(String key);
  public int getWidthValue();
  public int getHeightValue();
  public boolean hasAttr(String key);
  public int getZIndex();
  public JSONObject toJson();
  public boolean isAttrSet(String key);
}
