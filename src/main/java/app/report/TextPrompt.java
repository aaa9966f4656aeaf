package app.report;

import app.prompt.CalendarItem;

/**
 * The text value is kept in the inherited value field; minValue and maxValue are the bounds.
 */
public class TextPrompt extends NumberValuePrompt implements CalendarItem<String> {
    @Override
    public String getMaxValueText() {
        return maxValue;
    }

    @Override
    public String getMinValueText() {
        return minValue;
    }

    @Override
    public String getTextResult() {
        return displayValue;
    }

    @Override
    public void setText(String text) {
        this.value = text;
    }

    public void setTextResult(String text) {
        this.displayValue = text;
    }
}
