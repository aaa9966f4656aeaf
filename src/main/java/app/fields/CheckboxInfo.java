/*
 * A boolean field that also supplies a label text to show.
 */
package app.fields;

/**
 * A checkbox field: its checked state and label.
 */
public interface CheckboxInfo extends BooleanField {
    public String getText();
}
