/*
 * Reads screen size, orientation and density from JSON; a null object leaves every field zero, and
 * only orientation is exposed.
 */
package app.report;

import org.json.JSONObject;

public class ScreenMetrics
{
  private int width, height, orientation;
  private double density;

  void parseJson(JSONObject json)
  {
    if (json==null)
      return;

    width = json.optInt("width");
    height = json.optInt("height");
    orientation = json.optInt("orientation");
    density = json.optDouble("density");
  }

  public int getOrientation()
  {
    return orientation;
  }
}
