/*
 * An element node with a title and a JSON data object.
 */
package app.core;

import org.json.JSONObject;

public interface TitledElement extends ElementNode {
  public String getTitle();
  public JSONObject getJsonData();
}
