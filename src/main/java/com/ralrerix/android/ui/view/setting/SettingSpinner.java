/*
 * Setting row that places a title above a Spinner inside a RelativeLayout and passes adapter,
 * selection, listener and enabled calls to that Spinner. Subclasses can supply their own Spinner
 * by overriding createSpinner. The constructor calls it before styling and positioning the result.
 */
package com.ralrerix.android.ui.view.setting;

import com.ralrerix.android.R;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class SettingSpinner extends RelativeLayout
{
    private TextView titleView;
    protected Spinner spinner;

    public SettingSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.LEFT);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // The spinner's BELOW rule refers to the fixed id 1; changing one without the other breaks
        // the vertical layout.
        titleView.setId(1);

        LayoutParams titleViewParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        titleViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        addView(titleView, titleViewParams);

        // createSpinner runs inside this constructor, before any subclass constructor body or
        // field initialisers, so an override must not depend on subclass fields.
        spinner = createSpinner(context);
        // The drawable replaces the default spinner frame, and zero padding keeps the spinner
        // flush with the row's own padding.
        spinner.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.spinnerBackground));
        LayoutParams spinnerParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        spinner.setPadding(0, 0, 0, 0);

        spinnerParams.addRule(RelativeLayout.BELOW, 1);
        spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        addView(spinner, spinnerParams);

        int padding = (int) context.getResources().getDimension(R.dimen.settingPadding);
        setPadding(padding, padding, padding, padding);
    }

    protected Spinner createSpinner(Context context)
    {
        return new Spinner(context);
    }

    public int getSelectedItemPosition()
    {
        return spinner.getSelectedItemPosition();
    }

    public void setAdapter(ArrayAdapter<?> adapter)
    {
        spinner.setAdapter(adapter);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        spinner.setEnabled(enabled);
        titleView.setEnabled(enabled);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener)
    {
        spinner.setOnItemSelectedListener(listener);
    }

    public void setSelection(int position)
    {
        // Passing false changes the selection without animation.
        spinner.setSelection(position, false);
    }

    /**
     * Unlike setEnabled, this changes only the spinner and leaves the title and the row's enabled
     * state as they are.
     */
    public void setSpinnerEnabled(boolean state)
    {
        spinner.setEnabled(state);
    }

    public void setTitle(String title)
    {
        titleView.setText(title);
    }

    public void setTitle(int resid)
    {
        titleView.setText(resid);
    }
}
