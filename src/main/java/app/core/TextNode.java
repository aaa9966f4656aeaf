/*
 * Text element contract covering the text, caption, label, title and message, plus font, size,
 * colour, style and wrapping, with the text also available as lines. It adds selection, marking,
 * visibility and active states, an index, level, depth, target index and a selector key.
 * setTextFlag is its only setter.
 */
package app.core;

import java.util.List;

public interface TextNode extends ElementNode {
  public int getTextWidth();
  public int getTextHeight();
  public boolean isTextBold();
  public String getTextValue();
  public boolean isTextItalic();
  public String getTextFont();
  public boolean isUnderlined();
  public boolean usesItemList();
  public String getTextColor();
  /**
   * Returned as a raw int; no enum for it appears here.
   */
  public int getManipulationType();
  public boolean isTextWrapped();
  public String getSelectorKey();
  public int getTextSize();
  public String getCaption();
  public String getTextLabel();
  public boolean isButtonStyle();
  public boolean isTextSelected();
  public int getTextIndex();
  public String getTextKey();
  public int getTextLength();
  public String getMessage();
  public String getTitle();
  public int getTextLevel();
  public List<String> getTextLines();
  public boolean isTextMarked();
  public int getTextDepth();
  public boolean isTextVisible();
  public boolean needsConfirmation();
  public void setTextFlag(boolean flag);
  public boolean isTextActive();
  /**
   * True unless the selector is laid out horizontally.
   */
  public boolean getOrientation();
  public String getLabel();
  public int getTargetIndex();
  public boolean isLinked();
}
