/*
 * Single-line setting label that styles itself on construction: it gets the theme's touch-feedback
 * background, 18sp left-aligned text and settingPadding on all sides.
 */
package com.ralrerix.android.ui.view.setting;

import com.ralrerix.android.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class SettingText extends TextView
{
    public SettingText(Context context)
    {
        this(context, null);
    }

    protected void applyStyle(Context context)
    {
        // Reads the theme's selectableItemBackground so the label shows the standard pressed
        // highlight; the TypedArray is recycled right after the drawable is taken.
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.selectableItemBackground });

        setBackgroundDrawable(a.getDrawable(0));
        a.recycle();

        int padding = context.getResources().getDimensionPixelSize(R.dimen.settingPadding);
        setGravity(Gravity.LEFT);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        setPadding(padding, padding, padding, padding);
    }

    public SettingText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // applyStyle is protected and called here, so an override runs before any subclass
        // constructor body.
        applyStyle(context);
    }
}
