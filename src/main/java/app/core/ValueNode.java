/*
 * A report node whose value comes in raw, formatted and display forms, with a format string,
 * description, editable flag and JSONArray form.
 */
package app.core;

import org.json.JSONArray;

public interface ValueNode extends ReportNode {
  public JSONArray toJson();
  public boolean isEditable();
  public String getFormatString();
  public String getRawValue();
  public String getValue();
  public boolean hasFormat();
  public String getDisplayText();
  public String getDescription();
}
