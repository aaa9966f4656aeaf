/*
 * Setting row that stacks a title above a borderless single-line EditText and validates the text
 * on every change. The row listens to its own EditText, so afterTextChanged calls validateText and
 * then shows or clears the field's error indicator. Subclasses override validateText to add rules,
 * and validate() runs the same check on demand, returning the message or null. Tapping anywhere on
 * the row moves focus to the field and asks for the soft keyboard.
 */
package com.ralrerix.android.ui.view.setting;

import com.ralrerix.android.R;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingEditText extends LinearLayout implements TextWatcher, View.OnClickListener
{
    private TextView titleView;
    protected EditText editText;

    public SettingEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.LEFT);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                         LinearLayout.LayoutParams.WRAP_CONTENT));

        editText = new EditText(context);
        editText.setSingleLine();
        editText.setGravity(Gravity.LEFT);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        editText.setTextColor(context.getResources().getColor(R.color.settingTextColor));
        // Because the row is the watcher, setText also triggers validation, so setting an empty
        // value shows the empty-value error at once.
        editText.addTextChangedListener(this);
        // With the background and padding removed, the field reads as plain text inside the row's
        // own padding.
        editText.setBackgroundDrawable(null);
        editText.setPadding(0, 0, 0, 0);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                        LinearLayout.LayoutParams.WRAP_CONTENT));
        setOnClickListener(this);
        int padding = (int) context.getResources().getDimension(R.dimen.settingPadding);
        setPadding(padding, padding, padding, padding);
    }

    public void showKeyboard()
    {
        ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
               .showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        String error = validateText(s);
        if (error != null)
        {
            editText.setError(error);
        }
        else
        {
            // The error is cleared only when one is shown, so setError is not called on every
            // valid keystroke.
            if (editText.getError() != null)
            {
                editText.setError(null);
            }
        }
    }

    public String validate()
    {
        return validateText(editText.getText());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    /**
     * Base rule: text that is empty or only whitespace, such as "  ", yields the emptyValueError
     * string, and anything else yields null. IntegerSettingEditText calls this first and then adds
     * its range check.
     */
    protected String validateText(Editable text)
    {
        String error = null;
        String strText = text.toString();
        if (strText == null || strText.trim().length() == 0)
        {
            error = getContext().getString(R.string.emptyValueError);
        }
        return error;
    }

    public String getText()
    {
        return editText.getText().toString();
    }

    public String getTitle()
    {
        return titleView.getText().toString();
    }

    @Override
    public void onClick(View v)
    {
        // Only a tap while the field lacks focus requests focus and the keyboard; taps once it has
        // focus do nothing here.
        if (!editText.hasFocus())
        {
            editText.requestFocus();
            showKeyboard();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // The enabled state is passed to both children so the title and the field follow the row's
        // state.
        super.setEnabled(enabled);
        titleView.setEnabled(enabled);
        editText.setEnabled(enabled);
    }

    public void setHint(String hint)
    {
        editText.setHint(hint);
    }

    public void setText(String text)
    {
        editText.setText(text);
    }

    public void setTitle(String title)
    {
        titleView.setText(title);
    }
}
