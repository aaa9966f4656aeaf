/*
 * Maps a style attribute number to a property name and a default value through two parallel
 * 52-entry arrays that share one index.
 */
package app.report;

public class StyleTables
{
  /**
   * Empty entries mark numbers with no named property; index 22, for example, gives "Size" here
   * and "10" in defaultValues.
   */
  private static String[] propertyNames = {
    "Vertical", "TextDirection", "", "FillStyle", "FillColor", "FillStyle", "", "",
    "", "BottomStyle", "LeftStyle", "RightStyle", "TopStyle", "BottomColor", "LeftColor",
    "RightColor", "TopColor", "Color", "", "", "", "Name", "Size", "Bold", "Italic",
    "Underline", "Strikeout", "GradientAngle", "GradientColor", "GradientXOffset",
    "GradientYOffset", "", "", "", "", "", "BottomPadding", "LeftPadding",
    "RightPadding", "TopPadding", "", "", "Horizontal", "", "", "", "", "TextWrap", "", "", "", ""
  };

  private static String[] defaultValues = {
    "1", "0", "", "0", "16777215", "0", "", "",
    "", "1", "1", "1", "1", "0", "0",
    "0", "0", "0", "", "", "", "Arial", "10", "0", "0",
    "0", "0", "0", "16777215", "0", "0", "", "", "", "",
    "", "1", "1", "1", "1", "", "", "1", "", "",
    "", "", "0", "", "", "", ""
  };

  public static String getDefaultValue(int attribute)
  {
    // Valid numbers run from 0 to 51; any other number throws ArrayIndexOutOfBoundsException.
    return defaultValues[attribute];
  }

  public static String getPropertyName(int attribute)
  {
    String propertyName;

    propertyName = propertyNames[attribute];
    return propertyName;
  }
}
