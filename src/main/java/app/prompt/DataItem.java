package app.prompt;

import app.fields.DataTypes;

import com.ralrerix.android.ui.controller.BaseSearchModel;

public interface DataItem {
    /**
     * A new answer starts selected and not marked as text; valueError, message and detail stay
     * null until assigned.
     */
    public static class AnswerItem {
        public boolean selected = true;
        public boolean text = false;
        public ValidationError valueError;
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
        void complete();
    }

    public enum ValidationError {
        EnumUnknown,
        EnumLessThanDefinedMinValue,
        EnumGreaterThanDefinedMaxValue,
        EnumLessThanDataTypeMinValue,
        EnumGreaterThanDataTypeMaxValue,
        EnumInvalidNumber,
        EnumDecimalInInteger,
        EnumInvalidDateTime,
        EnumNoAnswerInRequired,
        EnumException,
        EnumAnswerTooFew,
        EnumAnswerTooMany
    }

    /**
     * valid starts true and error stays null, so a result reports success unless a check
     * changes these fields.
     */
    public static class ValidationResult {
        public ValidationError error;
        public String errorDetail;
        public boolean valid = true;
        public boolean required;
        public int minCount;
        public int maxCount;
        public String minValue;
        public String maxValue;
        public boolean checksLength;
        public DataTypes typeInfo;

        public ValidationResult(boolean required, int minCount, int maxCount) {
            this.required = required;
            this.minCount = minCount;
            this.maxCount = maxCount;
        }

        public ValidationResult(String minValue, String maxValue) {
            this.minValue = minValue;
            this.maxValue = maxValue;
        }
    }

    String getDossierId();

    String getTitle();

    int getPromptType();

    int getLocale();

    String getProperty(String name);

    boolean isRequired();

    /** Whether the answer was submitted; canSubmit reports through the callback when it is later. */
    boolean isValid();

    boolean canSubmit(Callback callback);

    boolean hasAnswer();

    /** Whether the current answer passes validation. */
    boolean isSatisfied();

    /** Puts the answer read with the prompt back. */
    void reset();

    BaseSearchModel<?> getListModel();

    /** The answer as the server takes it. */
    String getXmlContent();

    void setDisplayMode(int mode);

    /** The index of the prompt page that lists this item. */
    void setPosition(int position);

    public interface PromptValidationListener {
        void notifyChanged(Object item, boolean isValid);
    }
}
