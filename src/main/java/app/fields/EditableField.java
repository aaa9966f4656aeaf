/*
 * A field with display texts and a flag telling whether input is required.
 */
package app.fields;

/**
 * A field shown with a title and subtitle, that may have to be filled in.
 */
public interface EditableField extends Field {
    public String getTitle();

    public String getSubtitle();

    public boolean isRequired();
}
