/*
 * Numeric setting field that adds a bounds check to the base empty-text check. The edit field
 * shows a range error whenever the typed value is not an integer within minValue..maxValue,
 * inclusive; setRange changes the bounds that later checks use.
 */
package com.ralrerix.android.ui.view.setting;

import com.ralrerix.android.R;


import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;

public class IntegerSettingEditText extends SettingEditText
{
    private int minValue = 0;
    private int maxValue = Integer.MAX_VALUE;

    public IntegerSettingEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Limits the soft keyboard to digits; the range check below must still handle text it
        // cannot parse.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    protected String validateText(Editable text)
    {
        // The empty check runs first and the range check runs only when it passes, so blank input
        // reports the empty-value message instead.
        String error = super.validateText(text);

        if (error == null)
        {
            try
            {
                int value = Integer.valueOf(text.toString());
                if (value > maxValue || value < minValue)
                {
                    // The message has two %@ placeholders filled in order; with a range of 1..10
                    // the first becomes 1 and the second 10.
                    error = getContext().getString(R.string.rangeErrorMessage)
                                .replaceFirst("%@", String.valueOf(minValue))
                                .replaceFirst("%@", String.valueOf(maxValue));
                }
            }
            catch (NumberFormatException e)
            {
                // Text that does not parse, such as 9999999999, which is beyond Integer.MAX_VALUE,
                // gets the same message as an out-of-range value.
                error = getContext().getString(R.string.rangeErrorMessage)
                            .replaceFirst("%@", String.valueOf(minValue))
                            .replaceFirst("%@", String.valueOf(maxValue));
            }
        }
        return error;
    }

    public void setRange(int minValue, int maxValue)
    {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }
}
