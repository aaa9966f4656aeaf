/*
 * Setting row that shows a title and an optional description of up to two lines, each taken from
 * XML attributes or set later by a string or a resource id. Every constructor ends in the
 * three-argument one, which reads the title and description attributes and builds both TextViews
 * in initViews. The title and description setters hide their view with GONE when given null or
 * blank text, so an absent line takes no space and the other line stands alone.
 */
package com.ralrerix.android.ui.view.setting;

import com.ralrerix.android.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingTwoLineText extends LinearLayout
{
    private TextView titleView;
    private TextView descriptionView;

    public SettingTwoLineText(Context context)
    {
        this(context, null);
    }

    /**
     * Must run before any setter, because setTitle and setDescription use the views created here;
     * each view is created before its own setter call for the same reason.
     */
    private void initViews(Context context, String title, String description)
    {
        setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.LEFT);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        setTitle(title);
        addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                         LinearLayout.LayoutParams.WRAP_CONTENT));
        descriptionView = new TextView(context);
        descriptionView.setGravity(Gravity.LEFT);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        descriptionView.setTextColor(context.getResources().getColor(R.color.settingTextColor));
        descriptionView.setMaxLines(2);
        setDescription(description);
        addView(descriptionView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                               LinearLayout.LayoutParams.WRAP_CONTENT));

        // Same theme pressed-state background as SettingText, applied to the whole row.
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.selectableItemBackground });
        setBackgroundDrawable(a.getDrawable(0));
        a.recycle();

        int padding = (int) context.getResources().getDimension(R.dimen.settingPadding);
        setPadding(padding, padding, padding, padding);
    }

    public void setDescription(String description)
    {
        // Blank text such as "   " hides the view rather than showing an empty line; visibility
        // returns to VISIBLE when non-blank text is set.
        if (description == null || description.trim().length() == 0)
        {
            descriptionView.setVisibility(View.GONE);
        }
        else
        {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(description);
        }
    }

    public void setDescription(int resid)
    {
        // Resolves the resource and then applies the same blank check, so a resource holding only
        // whitespace also hides the view.
        setDescription(getResources().getText(resid)
                                     .toString());
    }

    public void setDescriptionTextSize(float textSize)
    {
        // The single-argument setTextSize takes scaled pixels, the same unit as the 16sp set in
        // initViews.
        descriptionView.setTextSize(textSize);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Passes the enabled state to both lines.
        super.setEnabled(enabled);
        titleView.setEnabled(enabled);
        descriptionView.setEnabled(enabled);
    }

    public void setTitle(String title)
    {
        if (title == null || title.trim().length() == 0)
        {
            titleView.setVisibility(View.GONE);
        }
        else
        {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    public void setTitle(int resid)
    {
        setTitle(getResources().getText(resid)
                               .toString());
    }

    public SettingTwoLineText(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SettingTwoLineText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // getString returns null for an attribute missing from the layout, and the setters treat
        // null as blank and hide that line; the array is recycled after both values are read.
        TypedArray a = context.getTheme()
                              .obtainStyledAttributes(attrs, R.styleable.SettingTwoLineText, 0, 0);
        initViews(context, a.getString(R.styleable.SettingTwoLineText_title), a.getString(R.styleable.SettingTwoLineText_description));
        a.recycle();
    }
}
