package app.prompt;

/**
 * T is the value type; getDefaultValue2 returns it typed, unlike the String getDefaultValue.
 */
public interface CalendarItem<T> extends AttributeDataItem {
    T getDefaultValue2();

    T getValue();

    void setValue(T value);
}
