package app.prompt;

/**
 * T is the value type; the range start and end are the bounds, in T.
 */
public interface CalendarItem<T> extends AttributeDataItem {
    T getMinValueText();

    T getMaxValueText();

    void setText(T value);

    String getTextResult();
}
