package app.prompt;

import android.graphics.Point;

import com.ralrerix.android.ui.controller.TextInputController;

import java.text.ParsePosition;

public interface AttributeDataItem extends DataItem {
    TextInputController getController();

    /** Mode 2 shows the pending answer, mode 1 the applied value. */
    void restoreAnswer(int mode);

    /** x holds the minimum length and y the maximum. */
    Point getLengthLimits();

    String getValue();

    String formatWithPattern(Double value, String pattern);

    boolean isText();

    String formatInput(Number value);

    String formatDisplay(Number value);

    String getOnValue();

    String getOffValue();

    String getMaxValue();

    String getMinValue();

    /**
     * Under java.text parsing rules, position reports where parsing stopped, so comparing it with
     * the length reveals trailing text.
     */
    Number parseNumber(String value, ParsePosition position, boolean x);

    Double parseValue(String value);

    int getDataType();

    DataItem.ValidationResult validateInput(String value);
}
