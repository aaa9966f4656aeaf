/*
 * Field view with a text validator and a password flag.
 */
package app.fields;

import validation.TextFieldValidator;

public interface ValidatedPasswordField extends  Field {

    public TextFieldValidator getValidator();
    public boolean isPassword();
}
