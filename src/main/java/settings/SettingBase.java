/*
 * Builds a horizontal settings row in its constructor: a SettingTwoLineText that takes the spare
 * width, and the subclass control at its natural size. The title and description setters go to the
 * text part, and setEnabled reaches both parts.
 */
package settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.ralrerix.android.ui.view.setting.SettingTwoLineText;

/**
 * A setting row: the title and description of SettingTwoLineText on the left and, on the right,
 * the control that the subclass makes in createView.
 */
public abstract class SettingBase extends LinearLayout
{
    private final SettingTwoLineText textView;
    private final View controlView;

    public SettingBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        // Centres the text and the control on each other vertically.
        setGravity(Gravity.CENTER_VERTICAL);

        textView = new SettingTwoLineText(context, attrs);
        // Width 0 with weight 1 gives the text all the width the control leaves over.
        addView(textView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        // createView runs here, before the subclass constructor body, so a subclass must assign
        // the fields it uses inside createView.
        controlView = createView(context);
        // createView must return a view, as it is added here and enabled along with the row.
        addView(controlView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                           LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Makes the control shown at the right of the row.
     */
    protected abstract View createView(Context context);

    public void setTitle(String title)
    {
        textView.setTitle(title);
    }

    public void setTitle(int resid)
    {
        textView.setTitle(resid);
    }

    public void setDescription(String description)
    {
        textView.setDescription(description);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // A LinearLayout's setEnabled does not reach its children, so both parts are set here too.
        super.setEnabled(enabled);
        textView.setEnabled(enabled);
        controlView.setEnabled(enabled);
    }
}
