/*
 * Supplies a cell view with its bounds, scale, raw value, label and indicator flags, and takes
 * back the value the user selects.
 */
package com.ralrerix.android.ui.view.transaction;

import android.graphics.Rect;

import com.ralrerix.android.ui.controller.Commander;

import app.editor.InputHost;

public interface CellDelegate {
    Rect getBounds();

    InputHost getStyle();

    void setSelectedValue(String optionKey, String optionValue);

    String getLabel();

    boolean hasIndicator();

    boolean showsIndicator();

    Commander getCommander();

    int getDataType();

    String getFormatString();

    int getHorizontalAlignment();

    String getRawValue();

    float getScaleRatio();

    boolean isLayoutFixed();

    boolean hasValue();

    /**
     * LikertView passes its content size here and lays its children out from the top-left of the
     * returned rectangle.
     */
    Rect getCellRect(int width, int height);
}
