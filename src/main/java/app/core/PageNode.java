/*
 * A page element: width as a float and height as a String, plus margin, padding, scale,
 * orientation, bold and italic flags, visibility, lock, title, note and id. It also holds child
 * pages, as a HashMap from string keys to element lists, and a style map of TextDescriptor values.
 */
package app.core;

import validation.TextDescriptor;

import java.util.ArrayList;
import java.util.HashMap;

public interface PageNode extends ElementNode {
    public float getWidth();
    public String getHeight();
    public NodeProperties.PageOrientation getOrientation();
    public boolean isBold();
    public boolean isItalic();
    public double getScale();
    public HashMap<String, ArrayList<ElementNode>> getChildPages();
    public void setWrapped(boolean wrapped);
    public float getMargin();
    public boolean isEnabled();
    public boolean isVisibleInPage();
    public String getTitle();
    public ElementNode getPageByName(String name);
    public HashMap<String, TextDescriptor> getStyleMap();
    public float getPadding();
    public boolean isLocked();
    public String getNote();
    public String getPageId();
}
