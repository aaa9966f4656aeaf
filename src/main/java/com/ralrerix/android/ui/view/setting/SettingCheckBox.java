/*
 * Setting row whose control is a CheckBox created through the SettingBase createView hook; the
 * public methods pass their calls to that CheckBox.
 */
package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import settings.SettingBase;

public class SettingCheckBox extends SettingBase
{
    private CheckBox checkBox;

    public SettingCheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected View createView(Context context)
    {
        // checkBox is assigned only here, so setChecked and setOnCheckedChangeListener throw
        // NullPointerException if called before createView has run.
        checkBox = new CheckBox(context);
        return checkBox;
    }

    public void setChecked(boolean checked)
    {
        checkBox.setChecked(checked);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
    {
        checkBox.setOnCheckedChangeListener(listener);
    }
}
