/*
 * A mutable record of graph drawing settings: padding, fonts, colours, bevel, gradient, line and
 * legend values as public fields, plus static dash-pattern tables. The class has no logic; it is
 * set field by field and read directly.
 */
package com.ralrerix.android.ui.view;

public class GraphStyle {
  /**
   * Each pattern has an even number of entries, read as alternating dash and gap lengths. With its
   * zero gap, SOLID_DASH draws no break.
   */
  private static final float[] SOLID_DASH = {1, 0};
  private static final float[] DOT_DASH_LONG = {18, 6};
  private static final float[] DASH_SHORT = {3, 3};
  private static final float[] DASH_DOT_DOT = {9, 6, 3, 6};
  private static final float[] DASH_DOT_DOT_DOT = {9, 3, 3, 3, 3, 3};
  private static final float[] DOT_LONG_DASH = {9, 2};
  private static final float[] DASH_SPACE_LONG = {3, 8};
  private static final float[] LONG_DASH_SPACE = {30, 10};
  private static final float[] EVEN_DASH = {10, 10};
  private static final float[] DASH_TRIPLE = {3, 8, 3, 8, 3, 17};
  private static final float[] DASH_PAIR_GAP = {12, 8, 12, 8, 3, 8};
  private static final float[] DASH_GROUP_SHORT = {12, 5, 12, 5, 3, 5, 3, 5};
  private static final float[] DASH_LONG_GAP = {25, 10, 10, 10};
  private static final float[] DASH_MEDIUM = {25, 5, 8, 5, 8, 5};
  private static final float[] DASH_WIDE = {35, 10, 35, 10, 10, 10};
  private static final float[] DASH_WIDE_GROUP = {37, 5, 37, 5, 8, 5, 8, 5};
  
  /**
   * The order here is the lookup order for styleCode, so new patterns should only be appended.
   */
  protected static final float[][] DASH_PATTERNS = {
    SOLID_DASH, DOT_DASH_LONG, DASH_SHORT, DASH_DOT_DOT, DASH_DOT_DOT_DOT,
    DOT_LONG_DASH, DASH_SPACE_LONG, LONG_DASH_SPACE, EVEN_DASH, DASH_TRIPLE,
    DASH_PAIR_GAP, DASH_GROUP_SHORT, DASH_LONG_GAP, DASH_MEDIUM, DASH_WIDE,
    DASH_WIDE_GROUP
  };
  
  /**
   * Holds one entry per DASH_PATTERNS row, 16 in each, and each value equals the entry count of
   * the pattern at the same index. For example, index 3, DASH_DOT_DOT, has 4 entries, and index
   * 11, DASH_GROUP_SHORT, has 8. Appending a pattern needs a matching width appended here.
   */
  protected static final float[] PATTERN_WIDTHS = {
    2, 2, 2, 4, 6, 2, 2, 2, 2, 6, 6, 8, 4, 6, 6, 8
  };

  public int bevelDepth;

  public int animationDuration;

  public int paddingTop;

  public int paddingBottom;

  public int paddingLeft;

  public int paddingRight;
  
  public int alignment;
  
  public int fontSize;
  
  public int formatType;

  public int backgroundColor;

  public int patternId;

  public int bevelType;

  public int endAlpha;

  public int viewHeight;

  public int lightAngle;

  public int tickLength;
  
  public int styleCode;

  public int fillType;

  public int thicknessPt;

  public int thickness;

  public int alpha;

  public int color;

  public int gradientStartColor;

  public int intensity;

  public String fontName;

  public int box;

  public int legendHeight;

  public int textColor;

  public int rotation;

  public int foregroundColor;

  /**
   * The gradient fill: its end colour (the start colour is gradientStartColor), type, angle and the
   * focus offsets in percent of the filled rectangle.
   */
  public int gradientEndColor;

  public int gradientType;

  public int gradientAngle;

  public int focusX;

  public int focusY;
}
