package com.ralrerix.android.ui.view.setting;

import app.resources.ColorIds;
import app.resources.DimenIds;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Bold, all-caps heading text that separates groups of settings.
 */
public class SettingCategoryText extends TextView
{
    public SettingCategoryText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyStyle(context);
    }

    protected void applyStyle(Context context)
    {
        // Uses the shared horizontal setting padding, with separate top and bottom padding for
        // category headings.
        setPadding(context.getResources().getDimensionPixelSize(DimenIds.settingPadding),
        		   context.getResources().getDimensionPixelSize(DimenIds.categoryPaddingTop),
        		   context.getResources().getDimensionPixelSize(DimenIds.settingPadding),
        		   context.getResources().getDimensionPixelSize(DimenIds.categoryPaddingBottom));
        setTextColor(context.getResources().getColor(ColorIds.settingTextColor));
        setTypeface(null, Typeface.BOLD);
        setAllCaps(true);
    }
}
