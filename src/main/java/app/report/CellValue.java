/*
 * Holds one cell value that parseJson reads from a JSON object; parseJson must run first, and each
 * getter then returns one stored field under its ValueNode method name.
 */
package app.report;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ValueNode;

class CellValue extends WidgetNode implements ValueNode
{
  private String value, rawValue, tid, formatString;
  private String url;
  private int modified;
  private JSONArray valueList;
  private Boolean embeddedImage;

  @Override
  public JSONArray toJson()
  {
    return valueList;
  }

  @Override
  public boolean hasFormat()
  {
    return embeddedImage;
  }

  @Override
  public boolean isEditable()
  {
    return modified==1;
  }

  @Override
  public String getValue()
  {
    return value;
  }

  @Override
  public String getFormatString()
  {
    return formatString;
  }

  @Override
  public String getRawValue()
  {
    return rawValue;
  }

  @Override
  public String getDisplayText()
  {
    return tid;
  }

  @Override
  public String getDescription()
  {
    return url;
  }

  @Override
  void parseJson(JSONObject json)
  {
    super.parseJson(json);
    value = json.optString("v");
    url = json.optString("url");
    // Unlike the other strings, which become empty text when their key is absent, tid defaults to
    // null, so getDisplayText returns null for a cell without it.
    tid = json.optString("tid", null);
    rawValue = json.optString("rv");
    formatString = json.optString("formatString");
    // A missing "mdf" reads as 0, so isEditable reports false; only the value 1 makes the cell
    // editable.
    modified = json.optInt("mdf");
    valueList = json.optJSONArray("vls");
    embeddedImage = json.optBoolean("isEmbeddedImage", false);
  }
}
