package app.report;

import app.prompt.CalendarItem;

/**
 * The text value is kept in the inherited value field; maxValue and minValue are reused as the
 * second value and the display name.
 */
public class TextPrompt extends NumberValuePrompt implements CalendarItem<String> {
    @Override
    public String getValue2() {
        return maxValue;
    }

    @Override
    public String getDisplayName() {
        return minValue;
    }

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
