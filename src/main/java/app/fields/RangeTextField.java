package app.fields;

/**
 * Exposes the text bounds and include-current flag of a TextRangeDefinition. The date editor
 * (DateTimeInputControl) reads them as an EditableField: the subtitle is the latest date it
 * keeps to, the title the earliest, and isRequired whether a time is picked after the date.
 */
public class RangeTextField extends FieldWrapper implements RangeTextInfo, EditableField {
    public RangeTextField(FieldDefinition definition) {
        super(definition);
    }

    @Override
    public String getTitle() {
        return getMin();
    }

    @Override
    public String getSubtitle() {
        return getMax();
    }

    @Override
    public boolean isRequired() {
        return isIncludeCurrent();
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
