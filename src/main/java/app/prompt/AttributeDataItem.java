package app.prompt;

import android.graphics.Point;

import com.ralrerix.android.ui.controller.TextInputController;

import java.text.ParsePosition;

public interface AttributeDataItem extends DataItem {
    DataItem.AnswerItem findItem(String value);

    String formatNumber(Number value);

    TextInputController getFormatter();

    String getGroupSeparator();

    String getDecimalSeparator();

    Point getOffset();

    /**
     * Under java.text parsing rules, position reports where parsing stopped, so comparing it with
     * the length reveals trailing text.
     */
    Number parseNumber(String value, ParsePosition position, boolean x);

    boolean isAllowNegative();

    String getCurrencySymbol();

    String formatWithSuffix(Double value, String suffix);

    String formatValue(Number value);

    Double parseDouble(String value);

    String getPrefix();

    String getSuffix();

    int getPrecision();
}
