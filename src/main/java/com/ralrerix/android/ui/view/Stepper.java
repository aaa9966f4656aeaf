/*
 * Number stepper built from an inflated layout with a decrement button, an editable text field and
 * an increment button, keeping an int value within [minVal, maxVal]. Button clicks and typed text
 * both go through setValue. setValue ignores out-of-range values, writes the value back to the
 * field, grays out a button at its bound and notifies the OnNewValueListener. An input filter
 * rejects keystrokes that would leave the range.
 */
package com.ralrerix.android.ui.view;

import com.ralrerix.android.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralrerix.android.dossier.ui.view.IconFontTextView;

/**
 * <p/>
 * Allows the user to increment and decrement values by clicking arrows
 * or using the keyboard to enter values directly.
 */
public class Stepper extends LinearLayout implements View.OnClickListener, TextWatcher {

    private IconFontTextView decrementView;
    private IconFontTextView incrementView;
    private EditText editText;

    private int activeColor;
    private int inactiveColor;
    private int value;
    private int maxVal;
    private int minVal;

    private OnNewValueListener listener;

    public interface OnNewValueListener {
        public void onNewValue(Stepper stepper, int newValue);
    }

    public Stepper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Stepper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.Stepper);
        // The range defaults to 0..999, and a reversed pair such as min 10, max 5 is swapped to
        // 5..10 below.
        minVal = attrArray.getInt(R.styleable.Stepper_minValue, 0);
        maxVal = attrArray.getInt(R.styleable.Stepper_maxValue, 999);

        if (minVal > maxVal) {
            int tmp = minVal;
            minVal = maxVal;
            maxVal = tmp;
        }

        float textSize = attrArray.getDimension(R.styleable.Stepper_textSize, 0f);
        float buttonTextSize = attrArray.getDimension(R.styleable.Stepper_buttonTextSize, 0f);

        activeColor = attrArray.getColor(R.styleable.Stepper_activeColor, Color.BLACK);
        inactiveColor = attrArray.getColor(R.styleable.Stepper_inactiveColor, Color.LTGRAY);

        attrArray.recycle();

        LayoutInflater.from(context).inflate(R.layout.stepper, this, true);
        setGravity(Gravity.CENTER_VERTICAL);

        decrementView = (IconFontTextView) findViewById(R.id.stepper_decrement);
        incrementView = (IconFontTextView) findViewById(R.id.stepper_increment);
        editText = (EditText) findViewById(R.id.stepper_value);

        decrementView.setTextColor(activeColor);
        incrementView.setTextColor(activeColor);
        editText.setTextColor(activeColor);

        if (buttonTextSize > 0) {
            decrementView.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
            incrementView.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
        }

        if (textSize > 0) {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        // The filter tests the current text with the new input appended at its end, whatever the
        // edit position; returning null accepts the input and an empty string rejects it. With
        // range 0..999, typing 9 after "99" gives 999 and is kept, while another 9 would give 9999
        // and is dropped.
        editText.setFilters(new InputFilter[] {
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        try {
                            String newVal = dest.toString() + source.toString();
                            // A lone sign cannot be parsed yet, so it is let through only when
                            // negative values are allowed.
                            if (minVal < 0 && ("+".equals(newVal) || "-".equals(newVal))) {
                                return null;
                            }

                            int val = Integer.parseInt(dest.toString() + source.toString());
                            if (minVal <= val && val <= maxVal) {
                                return null;
                            }
                        } catch (NumberFormatException e) {
                        }
                        return "";
                    }
                }
        });
        editText.addTextChangedListener(this);
        incrementView.setOnClickListener(this);
        decrementView.setOnClickListener(this);

        // Fills the field and sets the button colors; no listener is registered yet, so nothing is
        // notified here.
        setValue(minVal);
    }

    private void notifyValueChanged() {
        if (listener != null) {
            listener.onNewValue(this, value);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            // setValue calls setText, which runs this method again, and the newValue != value
            // check ends that second pass. Empty or unparsable text leaves the value unchanged.
            int newValue = Integer.parseInt(s.toString());
            if (newValue != value) {
                setValue(newValue);
            }
        } catch (NumberFormatException e) {
        }
    }

    public int getMinVal() {
        return minVal;
    }

    public int getMaxVal() {
        return maxVal;
    }

    public void setOnNewValueListener(OnNewValueListener listener) {
        this.listener = listener;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int newValue) {
        // Values outside the range are dropped silently, with no notification.
        if (newValue >= minVal && newValue <= maxVal) {
            this.value = newValue;

            decrementView.setTextColor(this.value > minVal ? activeColor : inactiveColor);
            incrementView.setTextColor(this.value < maxVal ? activeColor : inactiveColor);

            this.editText.setText(String.valueOf(this.value));
            // Moves the cursor to the end so further typing appends, which matches what the input
            // filter assumes.
            this.editText.setSelection(this.editText.length());

            notifyValueChanged();
        }
    }

    @Override
    public void onClick(View view) {
        // setValue already notifies on success, so an in-range click reaches the listener twice. A
        // click at a bound leaves the value unchanged but still notifies once.
        if (view == incrementView) {
            setValue(this.value + 1);
            notifyValueChanged();
        } else if (view == decrementView) {
            setValue(this.value - 1);
            notifyValueChanged();
        }
    }
}
