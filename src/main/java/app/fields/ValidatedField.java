/*
 * Field view with a display flag and a text validator.
 */
package app.fields;

import validation.TextFieldValidator;

public interface ValidatedField extends  Field {

    public boolean isDisplayed();
    public TextFieldValidator getValidator();
}
