/*
 * Builds and caches the text validator for a field backed by a ValidatedDefinition, and reports
 * its password flag. getValidator picks a format validator from the value mode, then wraps it in
 * turn with required, data type, optional numeric range and length validators, each taking the
 * previous one as its inner validator. The chain is built on the first call and reused afterwards.
 */
package app.fields;

import com.ralrerix.android.MstrApplication;

import app.editor.InputUtils;

import validation.DataTypeValidator;
import validation.DoubleRangeValidator;
import validation.EmailValidator;
import validation.LengthValidator;
import validation.PhoneValidator;
import validation.RegexValidator;
import validation.RequiredValidator;
import validation.SsnValidator;
import validation.TextFieldValidator;
import validation.ZipCodeValidator;

public class ValidatedDefinitionField extends FieldWrapper implements ValidatedPasswordField {
    public ValidatedDefinitionField(FieldDefinition definition) {
        super(definition);
    }

    /**
     * Null until getValidator first runs; once built it is not rebuilt, even if setDefinition
     * later swaps the definition.
     */
    private TextFieldValidator validator;

    /**
     * When there is no format validator, the required check starts the chain; it is added whether
     * or not the field is required, carrying the flag.
     */
    private TextFieldValidator withRequired(ValidatedDefinition definition, TextFieldValidator inner) {
       return inner == null ?
               new RequiredValidator(definition.isRequired(), MstrApplication.getInstance().getApplicationContext()) :
               new RequiredValidator(inner, definition.isRequired());
    }

    private TextFieldValidator withDataType(ValidatedDefinition definition, TextFieldValidator inner) {
        return inner == null ?
                new DataTypeValidator(definition.getDataType()) :
                new DataTypeValidator(inner, definition.getDataType());
    }

    private TextFieldValidator withNumericRange(ValidatedDefinition definition, TextFieldValidator inner) {
        TextFieldValidator out = inner;
        // Disabled bounds become null, so only enabled ones are passed on. Example: emin true, min
        // 0, emax false gives a range validator with min 0.0 and max null.
        Double min = definition.isMinEnabled() ?  definition.getMin() : null;
        Double max = definition.isMaxEnabled() ?  definition.getMax() : null;

        // With both bounds disabled the inner chain is returned unchanged.
        if (min != null || max != null) {
            out = inner == null ?
                    new DoubleRangeValidator(min, max) :
                    new DoubleRangeValidator(inner, min, max);
        }
        return out;
    }

    /**
     * Always adds a length check, which therefore ends up outermost; missing mnl or ml give 0.
     */
    private TextFieldValidator withLengthBounds(ValidatedDefinition definition, TextFieldValidator inner) {
        Integer minLength = definition.getMinLength();
        Integer maxLength = definition.getMaxLength();
        return inner == null ?
                new LengthValidator(minLength, maxLength) :
                new LengthValidator(inner, minLength, maxLength);
    }

    @Override
    public TextFieldValidator getValidator() {
        if (validator == null) {
            ValidatedDefinition definition = (ValidatedDefinition) getDefinition();

            // Value modes other than 1 to 5 leave validator null, so the chain starts with the
            // required check.
            switch (definition.getValueMode()) {
                case 5:
                    // Anchors the pattern so the whole text must match. Example: a regex of [0-9]+
                    // becomes ^[0-9]+$.
                    String regexPattern = "^" + definition.getRegex() + "$";
                    validator = new RegexValidator(regexPattern, MstrApplication.getInstance().getApplicationContext());
                    break;
                case 2:
                    validator = new EmailValidator();
                    break;
                case 1:
                    validator = new PhoneValidator();
                    break;
                case 4:
                    // The SSN check is told whether the field's data type is numeric.
                    boolean numericDataType = InputUtils.isNumericType(definition.getDataType());
                    validator = new SsnValidator(numericDataType);
                    break;
                case 3:
                    validator = new ZipCodeValidator();
                    break;
            }

            // This order fixes the nesting: the format check is innermost and the length check
            // outermost.
            validator = withRequired(definition, validator);
            validator = withDataType(definition, validator);
            validator = withNumericRange(definition, validator);
            validator = withLengthBounds((ValidatedDefinition)getDefinition(), validator);
        }

        return validator;
    }

    @Override
    public boolean isPassword() {
        return ((ValidatedDefinition)getDefinition()).isPassword();
    }
}
