/*
 * A field whose value is a checked or unchecked state.
 */
package app.fields;

/**
 * A field with a checked state.
 */
public interface BooleanField extends Field {
    public boolean isChecked();
}
