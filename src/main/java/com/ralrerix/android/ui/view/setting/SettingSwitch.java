/*
 * Setting row whose control is a Switch built in the SettingBase createView hook; the one-argument
 * constructor passes null attributes so the row can be created in code.
 */
package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import settings.SettingBase;

public class SettingSwitch extends SettingBase
{
    private Switch switchView;

    public SettingSwitch(Context context)
    {
        this(context, null);
    }

    @Override
    protected View createView(Context context)
    {
    	// switchView exists only after createView runs, so setChecked and
    	// setOnCheckedChangeListener depend on that having happened first.
    	switchView = new Switch(context);
        return switchView;
    }

    public void setChecked(boolean checked)
    {
        switchView.setChecked(checked);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
    {
        switchView.setOnCheckedChangeListener(listener);
    }

    public SettingSwitch(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
