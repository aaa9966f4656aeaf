/*
 * Builds and caches the validator for a multi-line text field backed by a MultiLineDefinition, and
 * reports whether it is displayed. The chain always starts with a required check, which is then
 * wrapped in a data type check and a length check capped at the definition's maximum length.
 */
package app.fields;

import com.ralrerix.android.MstrApplication;

import validation.DataTypeValidator;
import validation.LengthValidator;
import validation.RequiredValidator;
import validation.TextFieldValidator;

public class ValidatorChainField extends FieldWrapper implements  ValidatedField {
    public ValidatorChainField(FieldDefinition definition) {
        super(definition);
    }

    /**
     * Null until getValidator first runs, then reused on every later call.
     */
    private  TextFieldValidator validator;

    private TextFieldValidator withDataType(MultiLineDefinition definition, TextFieldValidator inner) {
        return inner == null ?
                new DataTypeValidator(definition.getDataType()) :
                new DataTypeValidator(inner, definition.getDataType());
    }

    private TextFieldValidator withRequired(MultiLineDefinition definition, TextFieldValidator inner) {
        return inner == null ?
                new RequiredValidator(definition.isRequired(), MstrApplication.getInstance().getApplicationContext()) :
                new RequiredValidator(inner, definition.isRequired());
    }


    /**
     * The minimum length is fixed at 0, so only the ml value bounds the text; a missing ml gives
     * 0.
     */
    private TextFieldValidator withMaxLength(MultiLineDefinition definition, TextFieldValidator inner) {
        Integer maxLength = definition.getMaxLength();
        return inner == null ?
                new LengthValidator(0, maxLength) :
                new LengthValidator(inner, 0, maxLength);
    }

    @Override
    public boolean isDisplayed() {
        return ((MultiLineDefinition)getDefinition()).isDisplayed();
    }

    @Override
    public TextFieldValidator getValidator() {
        if (validator == null) {
            MultiLineDefinition definition = (MultiLineDefinition) getDefinition();
            // validator is still null here, so withRequired builds the first link with the
            // constructor that takes the application context.
            validator = withRequired(definition, validator);
            validator = withDataType(definition, validator);
            validator = withMaxLength(definition, validator);
        }
        return validator;
    }
}
