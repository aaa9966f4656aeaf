/*
 * Bold, all-caps header label that groups settings; it styles itself in code from app dimensions
 * and colours when built with attributes.
 */
package com.ralrerix.android.ui.view.setting;

import com.ralrerix.android.R;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class SettingCategoryText extends TextView
{
    public SettingCategoryText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyStyle(context);
    }

    protected void applyStyle(Context context)
    {
        // Left and right padding use settingPadding, as the setting rows do, so headers line up
        // with them; top and bottom use their own category dimensions.
        setPadding(context.getResources().getDimensionPixelSize(R.dimen.settingPadding),
        		   context.getResources().getDimensionPixelSize(R.dimen.categoryPaddingTop),
        		   context.getResources().getDimensionPixelSize(R.dimen.settingPadding),
        		   context.getResources().getDimensionPixelSize(R.dimen.categoryPaddingBottom));
        setTextColor(context.getResources().getColor(R.color.settingTextColor));
        setTypeface(null, Typeface.BOLD);
        setAllCaps(true);
    }
}
