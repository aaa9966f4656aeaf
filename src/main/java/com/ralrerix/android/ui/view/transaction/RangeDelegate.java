/*
 * Supplies a numeric range with its step and a font size.
 */
package com.ralrerix.android.ui.view.transaction;

public interface RangeDelegate extends CellDelegate {
    double getMinValue();
    double getMaxValue();
    double getStep();
    float getFontSize();
}
