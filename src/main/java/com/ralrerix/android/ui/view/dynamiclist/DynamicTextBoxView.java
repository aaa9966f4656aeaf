/*
 * Shows one prompt answer as a titled edit box with an error line, a character counter and styling
 * that depends on focus. bind reads the length limits and the stored value from the data item and
 * its controller, fills the box, validates it, picks the keyboard type and attaches listeners.
 * Losing focus, the back key and the Done or Next actions all lead to validateInput, which checks
 * the text with AttributeDataItem, shows the matching error, hint or counter, commits changed text
 * and tells the validation listener. lastText and inputText remember the last validated and
 * committed text, so unchanged input is neither rechecked nor committed twice.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import com.ralrerix.android.R;

import app.prompt.AttributeDataItem;
import app.prompt.CalendarItem;
import app.prompt.DataItem;

import elements.DataElement;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.ui.controller.TextInputController;

public class DynamicTextBoxView extends TextInputItemView {
    /**
     * Created once by inflateHeader and returned on every later call.
     */
    private View headerView;

    private TextView titleView;
    /**
     * Null until bind, focusEditor or setTextInputType looks it up, which is why several methods
     * return early on null.
     */
    protected TextBoxEdit editText;

    /**
     * Text last committed from the edit box, or restored from the controller.
     */
    private String inputText = null;

    /**
     * Text seen by the previous validation that ran; null at first, so the first validateInput
     * call always validates.
     */
    private String lastText = null;

    /**
     * Last message written by showError, updated only when the shown text changes.
     */
    private String errorText = "";

    /**
     * -1 means not yet determined; see getDataType.
     */
    protected int cachedDataType = -1;

    /**
     * Result of the most recent validation, used to pick the divider style while the box is not
     * active.
     */
    protected boolean valid = true;

    /**
     * The default of 5 is replaced from a string resource in the constructor.
     */
    private int warningThreshold = 5;

    private Runnable pendingRunnable = null;

    /**
     * Set from the data item in bind; 0 means no minimum, and Integer.MAX_VALUE or a negative
     * maxLength means no maximum.
     */
    private int minLength = 0;

    private int maxLength = Integer.MAX_VALUE;

    /**
     * Instantiate the view with the context...
     *
     * @param context The current context
     */
    public DynamicTextBoxView(Context context) {
        super(context);
        // The resource is a string parsed as an integer; a non-numeric value throws
        // NumberFormatException here.
        this.warningThreshold = Integer.valueOf(context.getResources().getString(
                R.string.counterWarningThreshold));
    }

    /**
     * Null views are ignored, and visibility is written only when it differs from the current
     * value.
     */
    private void setViewVisibility(View view, int visibility) {
        if (view == null) {
            return;
        }
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Shows the error message; the error view is hidden when the message is
     * empty.
     *
     * @param message The error message.
     */
    private void showError(String message) {
        TextView errorView = (TextView) findViewById(R.id.error);
        // A null or empty message hides the line with INVISIBLE, so it keeps its space and the
        // layout does not shift.
        setViewVisibility(errorView, (message != null && message.length() > 0) ? View.VISIBLE
                : View.INVISIBLE);
        errorView.setTextColor(getResources().getColor(
                R.color.errorText));
        // Null becomes empty so the comparison and errorText never hold null.
        if (message == null)
            message = "";
        // sameText treats null and empty as equal, so clearing an already empty line writes
        // nothing.
        if (!sameText(String.valueOf(errorView.getText()), message)) {
            errorView.setText(message);
            this.errorText = message;
        }
    }

    /**
     * updates the min/max character limit counter
     *
     * @param isActive specifies if the edit box is active (is in focus)
     */
    private void updateCounter(boolean isActive) {
        // update counter only for text items
        if (!((AttributeDataItem) getDataItem()).isText())
            return;

        // Reached only for text items, where the data item is an AttributeDataItem.
        int textLength = String.valueOf(editText.getText()).length();
        TextView errorView = (TextView) findViewById(R.id.error);
        TextView counterView = (TextView) findViewById(R.id.counter);
        // Index 0 is the error line and index 1 the counter.
        Boolean visible[] = {true, true};

        int errorColor = getResources().getColor(
                R.color.errorText);
        int activeColor = getResources().getColor(
                R.color.activeText);

        // Example: with minLength 5 and 3 characters typed, the error line shows the
        // remaining-count string with 2, in the active color while focused and the error color
        // otherwise.
        if (hasMinLimit() && textLength < minLength) {
            visible[0] = true;
            errorView.setText(String.format(getContext().getString(
                    R.string.minLengthRemaining), minLength - textLength));
            errorView.setTextColor(isActive ? activeColor : errorColor);
        } else {
            visible[0] = false;
        }
        setViewVisibility(errorView, visible[0] ? View.VISIBLE : View.INVISIBLE);

        // The counter appears once the remaining room is within warningThreshold: with maxLength
        // 100 and threshold 5 it shows from 95 characters as length against maximum. Past the
        // limit it turns the error color and stays visible when inactive; within the limit it
        // shows only while active.
        if (hasMaxLimit() && (maxLength - textLength <= warningThreshold)) {
            visible[1] = true;
            boolean limitExceeded = textLength > maxLength;
            counterView.setText(String.format(getContext().getString(
                    R.string.characterCount), textLength, maxLength));
            counterView.setTextColor(limitExceeded ? errorColor : activeColor);
            if (!limitExceeded && !isActive)
                visible[1] = false;
        } else {
            visible[1] = false;
        }
        // Unlike the error line, a hidden counter is GONE and gives up its space.
        setViewVisibility(counterView, visible[1] ? View.VISIBLE : View.GONE);
    }

    /**
     * Styles the title, the edit box and the divider for the focus and
     * validity state.
     *
     * @param isActive specifies if the edit box is active (is in focus)
     * @param valid    specifies if the input is valid
     */
    private void applyStyle(boolean isActive, boolean valid) {
        // Title and edit box swap roles: when active the title takes the highlight color and size
        // and the edit box the regular ones, and the reverse when inactive.
        Resources resources = getResources();

        // title
        TextView titleTextView = (TextView) findViewById(R.id.title);
        int titleTextColorId = isActive ? R.color.highlightText
                : R.color.regularText;
        int titleTextSizeId = isActive ? R.dimen.highlightTextSize
                : R.dimen.regularTextSize;
        titleTextView.setTextColor(resources.getColor(titleTextColorId));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimensionPixelSize(titleTextSizeId));

        // edit text
        TextView editTextView = (EditText) findViewById(R.id.textBox);
        int editTextTextColorId = isActive ? R.color.regularText
                : R.color.highlightText;
        int editTextTextSizeId = isActive ? R.dimen.regularTextSize
                : R.dimen.highlightTextSize;
        editTextView.setTextColor(resources.getColor(editTextTextColorId));
        editTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimensionPixelSize(editTextTextSizeId));

        // divider panel
        View dividerView = findViewById(R.id.divider);
        // The active state wins over validity: while focused the divider uses the active color and
        // height, and only otherwise shows normal or error styling.
        int dividerPaddingColorId = isActive ? R.color.dividerActive
                : valid ? R.color.dividerNormal : R.color.dividerError;
        int dividerPaddingSizeId = isActive ? R.dimen.dividerActiveHeight
                : valid ? R.dimen.dividerNormalHeight : R.dimen.dividerErrorHeight;
        dividerView.setBackgroundColor(resources.getColor(dividerPaddingColorId));
        // The divider must sit in a LinearLayout; its height is changed through these params and
        // set back so the new height applies.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dividerView.getLayoutParams();
        params.height = resources.getDimensionPixelSize(dividerPaddingSizeId);
        dividerView.setLayoutParams(params);
    }

    /**
     * shows error message for entered min / max which are out of range
     *
     * @param isMinimum specifies if minimum value is out of range
     */
    private void showRangeHint(boolean isMinimum) {
        String hint = "";

        // When the min or max string is null or empty the hint stays empty and the error line is
        // left as it was.
        if (isMinimum) {
            String min = getMinString();
            if (min != null && min.length() > 0) {
                hint = String.format(getResources().getString(R.string.belowMinValue),
                        min);
            }
        } else {
            String max = getMaxString();
            if (max != null && max.length() > 0) {
                hint = String.format(getResources().getString(R.string.aboveMaxValue),
                        max);
            }
        }

        if (hint.length() > 0) {
            TextView errorView = (TextView) findViewById(R.id.error);
            errorView.setTextColor(getResources().getColor(
                    R.color.errorText));
            errorView.setText(hint);
            setViewVisibility(errorView, View.VISIBLE);
        }
    }

    private static boolean isEmptyString(String aString) {
        if (aString == null || aString.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the edit box hint from the data item's min/max values.
     */
    private void updateHint() {
        // min/max value hints apply only to non-text items
        if (isTextItem())
            return;

        // Min and max hints come from AttributeDataItem values; a missing edit box or data item
        // leaves the hint untouched.
        DataElement dataItem = getDataItem();
        if (editText == null || dataItem == null) {
            return;
        }

        if (dataItem instanceof AttributeDataItem) {
            AttributeDataItem aadi = (AttributeDataItem) dataItem;
            String min = aadi.getMinValue();
            String max = aadi.getMaxValue();

            // Example: min "1" with an empty max gives the min-only hint, while both empty keep
            // whatever hint the box already has.
            if (isEmptyString(min) && isEmptyString(max)) {
                // no min/max to hint

            } else {
                // set hint based on available text
                String hint;
                if (!isEmptyString(min) && !isEmptyString(max)) {
                    hint = String.format(getResources().getString(R.string.valueRangeHint), min,
                            max);
                } else if (isEmptyString(min)) {
                    // max is not NULL
                    hint = String.format(getResources().getString(R.string.maxValueHint), max);
                } else {
                    // min is not NULL
                    hint = String.format(getResources().getString(R.string.minValueHint), min);
                }
                editText.setHint(hint);
            }
        }
    }

    /**
     * Shows the soft keyboard and the cursor. For a TextBoxEdit it also installs a pre-IME
     * listener: the back key first validates and hides the keyboard, and returning true consumes
     * that key press.
     */
    public void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);

        if (view instanceof EditText) {
            final EditText editText = (EditText) view;
            editText.setCursorVisible(true);

            if (view instanceof TextBoxEdit) {
                ((TextBoxEdit) view).setOnKeyPreImeListener(new TextBoxEdit.KeyPreImeListener() {

                    @Override
                    public boolean onPreImeKey(int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            validateInput();
                            hideKeyboard(editText);
                            return true;
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Stores and commits the value when it changed.
     *
     * @param text The value to set.
     */
    protected void setInputText(String text) {
        // Null is ignored, and a value equal to the stored one (null and empty count as equal) is
        // not committed again.
        if (text == null)
            return;
        if (!sameText(text, inputText)) {
            this.inputText = text;
            commitValue(text);
        }
    }

    /**
     * Looks the box up if needed so it also works before bind; the work is posted to run after the
     * current pass.
     */
    public void focusEditor(final boolean focus, final Activity activity) {
        if (editText == null) {
            editText = (TextBoxEdit) findViewById(R.id.textBox);
        }
        post(new Runnable() {

            @Override
            public void run() {
                // Focus and keyboard are given only when requested and the box is empty; a box
                // holding text is unfocused, its cursor moved to the end and the keyboard hidden,
                // even when focus was asked for.
                if (focus && isEmptyText(editText.getText().toString())) {
                    editText.requestFocus();
                    showKeyboard(editText);
                } else {
                    // otherwise put the cursor at the end and hide the keyboard
                    editText.clearFocus();
                    editText.setSelection(editText.getText().length());
                    hideKeyboard(editText);
                }
            }
        });
    }

    /**
     * Validates the input, shows any error and commits the value to the data
     * item.
     */
    protected void validateInput() {
        if (editText == null) {
            return;
        }

        String text = editText.getText().toString();

        // Unchanged text only refreshes the counter: it is not rechecked, committed again or
        // reported to the listener.
        if (lastText != null && sameText(text, lastText)) {
            // the text is unchanged since the last validation
            updateCounter(false);
        } else {
            AttributeDataItem adi = (AttributeDataItem) getDataItem();
            DataItem.ValidationResult result = adi.validateInput(text);

            Resources resources = getResources();

            String errorMessage = "";
            if (!result.valid) {
                // Range errors from a length check go to the counter and value range errors to the
                // min or max hint; the other listed errors show a fixed message, and any unlisted
                // error shows nothing.
                switch (result.error) {
                    case EnumLessThanDefinedMinValue:
                    case EnumGreaterThanDefinedMaxValue:
                        if (result.checksLength) {
                            updateCounter(false);
                        } else {
                            showRangeHint(result.error == DataItem.ValidationError.EnumLessThanDefinedMinValue);
                        }
                        break;
                    case EnumInvalidNumber:
                        errorMessage = resources.getString(R.string.invalidNumber);
                        showError(errorMessage);
                        break;
                    case EnumLessThanDataTypeMinValue:
                        errorMessage = resources.getString(R.string.valueTooSmall);
                        showError(errorMessage);
                        break;
                    case EnumGreaterThanDataTypeMaxValue:
                        errorMessage = resources.getString(R.string.valueTooLarge);
                        showError(errorMessage);
                        break;
                    case EnumDecimalInInteger:
                        errorMessage = resources.getString(R.string.decimalInInteger);
                        showError(errorMessage);
                        break;

                    default:
                        break;
                }
            } else {
                // Valid input clears any error and refreshes the counter.
                showError("");
                updateCounter(false);
            }

            // Recorded even for invalid text, which is still committed, so the same invalid text
            // is not checked again.
            lastText = text;
            valid = result.valid;
            setInputText(text);

            // tell listener about success/failure of validation
            if (this.validationListener != null) {
                this.validationListener.notifyChanged(this, result.valid);
            }
        }

        // Runs on every call, so validation always leaves the inactive style; the focus-gain and
        // click handlers apply the active style afterwards.
        applyStyle(false, valid);
    }

    @Override
    protected View inflateHeader() {
        // Created once; later calls return the same header.
        if (headerView == null) {
            // Inflate and cache.
            headerView = ((Activity) getContext()).getLayoutInflater().inflate(
                    R.layout.textBoxHeader, this, false);
        }
        return headerView;
    }

    @Override
    public void bind() {
        DataElement dataItem = getDataItem();
        if (dataItem != null && dataItem instanceof AttributeDataItem) {
            AttributeDataItem adi = (AttributeDataItem) dataItem;
            // x holds the minimum length and y the maximum.
            Point characterLimits = adi.getLengthLimits();
            minLength = characterLimits.x;
            maxLength = characterLimits.y;
        }

        titleView = (TextView) findViewById(R.id.title);
        if (titleView != null) {
            titleView.setText(getDataItem().getTitle());
        }

        editText = (TextBoxEdit) findViewById(R.id.textBox);
        if (editText != null) {
            updateHint();

            TextInputController controller = (TextInputController) getDataItem().getController();
            // A non-empty controller value takes precedence over the remembered inputText; a null
            // or empty one keeps it.
            if (controller != null && controller.getValue() != null && !controller.getValue().isEmpty()) {
                inputText = controller.getValue();
            }

            // The box is cleared and refilled only when its text differs from inputText, with null
            // and empty treated as equal.
            if (!sameText(this.inputText, editText.getText().toString())) {
                editText.setText("");
                if (this.inputText != null){
                    editText.append(this.inputText);
                }
            }

            // The text is filled before the listeners are attached, so the initial fill does not
            // fire the counter watcher.
            validateInput();
            updateInputType();
            attachListeners();
        }
    }

    /**
     * Get the datatype corresponding with getDataItem(). The return value is
     * cached.
     *
     * @return The dataType of getDataItem()
     */
    protected int getDataType() {
        // Only a CalendarItem supplies a type; for other items the value stays -1 and the check
        // repeats on each call.
        if (cachedDataType == -1) {
            if (getDataItem() instanceof CalendarItem)
                cachedDataType = ((CalendarItem) getDataItem()).getDataType();
        }
        return cachedDataType;
    }

    /**
     * Sets the text on the edit box and validates it.
     *
     * @param val the string to set
     */
    @Override
    protected final void onValueRestored(String val) {
        // Needs editText from bind; the restored value is then checked and committed through
        // validateInput.
        editText.setText(val);
        validateInput();
    }

    /**
     * Hides the keyboard and the cursor and removes the back-key listener that showKeyboard
     * installed, so back behaves normally again.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            editText.setCursorVisible(false);

            if (view instanceof TextBoxEdit) {
                ((TextBoxEdit) view).setOnKeyPreImeListener(null);
            }
        }
    }

    /**
     * Updates the keyboard type to match the type information on the data item
     */
    protected void updateInputType() {
        // Text items get a plain text keyboard; every other item, including ones that are not
        // AttributeDataItem, gets the phone keypad.
        if (isTextItem()) {
            setTextInputType();
        } else {
            setNumericInputType();
        }

    }

    /**
     * Sets the EditText field for plain text input
     */
    protected void setTextInputType() {
        if (editText == null) {
            editText = (TextBoxEdit) findViewById(R.id.textBox);
        }
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    /**
     * Sets the EditText field for numeric input using the phone keypad
     */
    protected void setNumericInputType() {
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
    }

    /**
     * Returns true if the data item represents a text field, false otherwise
     *
     * @return true if the data item represents a text field, false otherwise
     */
    private boolean isTextItem() {
        DataElement dataItem = getDataItem();
        if (dataItem instanceof AttributeDataItem) {
            return ((AttributeDataItem) dataItem).isText();
        }
        return false;
    }

    private static boolean isEmptyText(String text) {
        return isEmptyString(text);
    }

    private boolean hasMaxLimit() {
        // Integer.MAX_VALUE and negative values both mean no maximum.
        return maxLength >= 0 && maxLength < Integer.MAX_VALUE;
    }

    private boolean hasMinLimit() {
        // Zero or a negative value means no minimum.
        return minLength > 0;
    }

    protected void attachListeners() {
        TextView focusTarget = editText;
        if (focusTarget == null) {
            return;
        }

        // Losing focus validates and hides the keyboard; gaining it applies the active style,
        // shows the counter and opens the keyboard.
        focusTarget.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateInput();
                    hideKeyboard(editText);
                } else {
                    applyStyle(true, valid);
                    updateCounter(true);
                    showKeyboard(editText);
                }
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean retValue = false;

                // Done and Next are consumed after validating, so their default handling does not
                // run; other actions return false and pass through.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    validateInput();
                    hideKeyboard(editText);
                    retValue = true;
                }
                return retValue;
            }
        });

        // The live counter watcher is added only when a minimum or maximum length exists.
        if (hasMinLimit() || hasMaxLimit()) {
            editText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {

                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                    updateCounter(true);
                }
            });
        }

        // A click repeats the focus-gain work, covering taps on a box that already has focus and
        // so gets no focus change.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyStyle(true, valid);
                updateCounter(true);
                showKeyboard(editText);
            }
        });
    }

    /**
     * Null and empty compare equal; otherwise TextUtils.equals compares contents and accepts
     * nulls.
     */
    private static boolean sameText(String text1, String text2) {
        if (isEmptyString(text1) && isEmptyString(text2)) {
            return true;
        }
        return TextUtils.equals(text1, text2);
    }

    /**
     * Edit box that lets its owner see keys before the input method does, and keeps its current
     * text when instance state is restored.
     */
    public static class TextBoxEdit extends EditText {
        private KeyPreImeListener keyPreImeListener;

        public TextBoxEdit(Context context, AttributeSet attr) {
            super(context, attr);
        }

        /**
         * overrode this method so we can listen to preIme key events.
         */
        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // With a listener set, its answer replaces the default handling entirely, even for
            // keys it returns false for.
            if (this.keyPreImeListener != null) {
                return keyPreImeListener.onPreImeKey(keyCode, event);
            } else {
                return super.onKeyPreIme(keyCode, event);
            }
        }

        @Override
        public void onRestoreInstanceState(Parcelable state) {
            // The text from before restoration is set back afterwards, so the saved state's text
            // does not replace it.
            Editable text = getText();
            super.onRestoreInstanceState(state);
            setText(text);
        }

        public void setOnKeyPreImeListener(KeyPreImeListener keyPreImeListener) {
            this.keyPreImeListener = keyPreImeListener;
        }

        public static interface KeyPreImeListener {
            boolean onPreImeKey(int keyCode, KeyEvent event);
        }
    }
}
