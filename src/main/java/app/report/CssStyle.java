/*
 * Wraps a style JSON object so callers can fetch the style object for a state key.
 */
package app.report;

import org.json.JSONObject;

public class CssStyle
{
  private JSONObject cssObject;
  private String cssString;

  static CssStyle create(JSONObject json)
  {
    CssStyle style;

    style = new CssStyle();
    style.parse(json);
    return style;
  }

  private void parse(JSONObject json)
  {
    // With a "css" key, styles come from that entry, and cssObject is null if it is not an object;
    // otherwise the whole object maps states to styles.
    if (json.has("css")) {
      cssString = json.optString("css");
      cssObject = json.optJSONObject("css");
    }
    else
      cssObject = json;
  }

  public JSONObject getStyleObject(String forState)
  {
    return (cssObject == null) ? null : cssObject.optJSONObject(forState);
  }

  public String getCssString()
  {
    return cssString;
  }
}
