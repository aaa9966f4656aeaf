package app.fields;

/**
 * Exposes the text bounds and include-current flag of a TextRangeDefinition.
 */
public class RangeTextField extends FieldWrapper implements RangeTextInfo {
    public RangeTextField(FieldDefinition definition) {
        super(definition);
    }

    @Override
    public String getMin() {
        return  ((TextRangeDefinition)getDefinition()).getMin();
    }

    @Override
    public String getMax() {
        return ((TextRangeDefinition)getDefinition()).getMax();
    }

    @Override
    public boolean isIncludeCurrent() {
        return ((TextRangeDefinition)getDefinition()).isIncludeCurrent();
    }
}
