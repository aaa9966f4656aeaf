package app.prompt;

import app.config2.Project;

public interface DataItem {
    public enum AnswerCountError {
        EnumUnknown,
        EnumAnswerTooFew,
        EnumAnswerTooMany,
        EnumNoAnswerInRequired
    }

    /**
     * A new answer starts selected and not marked as text; valueError, message and detail stay
     * null until assigned.
     */
    public static class AnswerItem {
        public boolean selected = true;
        public boolean text = false;
        public ValueError valueError;
        public String message;
        public String answer;
        public String format;
        public String detail;

        public AnswerItem(String answer, String format) {
            this.answer = answer;
            this.format = format;
        }
    }

    public interface Callback {
        void call();
    }

    public enum ValueError {
        EnumUnknown,
        EnumLessThanDefinedMinValue,
        EnumGreaterThanDefinedMaxValue,
        EnumLessThanDataTypeMinValue,
        EnumGreaterThanDataTypeMaxValue,
        EnumInvalidNumber,
        EnumDecimalInInteger,
        EnumInvalidDateTime,
        EnumNoAnswerInRequired,
        EnumException
    }

    /**
     * valid starts true and countError stays null, so a result reports success unless a check
     * changes these fields.
     */
    public static class ValidationResult {
        public AnswerCountError countError;
        public boolean valid = true;
        public boolean required;
        public int minCount;
        public int maxCount;

        public ValidationResult(boolean required, int minCount, int maxCount) {
            this.required = required;
            this.minCount = minCount;
            this.maxCount = maxCount;
        }
    }

    boolean canAnswer(ElementSourceImpl source);

    String getDefaultValue();

    Project getFormat();

    String getKey();

    String getLabel();

    int getLength();

    String getMessage(String str);

    int getMode();

    String getName();

    boolean isEditable();

    boolean isEnabled();

    boolean isRequired();

    boolean isValid();

    void reset();

    void setIndex(int n);

    public interface PromptValidationListener {
        void notifyChanged(Object obj, boolean b);
    }
}
