/*
 * Supplies a slider's range, step, current value, tick labels, font size, and its integer and
 * continuous flags.
 */
package com.ralrerix.android.ui.view.transaction;

import java.util.ArrayList;

public interface SliderDelegate extends CellDelegate {
    double getMinValue();
    double getMaxValue();
    ArrayList<String> getTickLabels();
    double getStep();
    boolean isInteger();
    float getFontSize();
    double getValue();
    boolean isContinuous();
}
