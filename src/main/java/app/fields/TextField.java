package app.fields;

/**
 * A field that shows a value text.
 */
public interface TextField extends Field {
    public String getValueText();

    public boolean hasValueText();
}
