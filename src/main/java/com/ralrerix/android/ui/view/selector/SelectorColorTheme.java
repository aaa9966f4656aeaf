/*
 * A SelectorOptionsView subclass that supplies the selection colors. When the element's parent
 * style has a fill color, it picks the light-fill or dark-fill variant by testing whether that
 * fill is light. Without a fill it uses the plain selected resources.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;

import app.data.StyleUtils;
import com.ralrerix.android.R;

import com.ralrerix.android.ui.controller.StandAloneSelectorController;

public class SelectorColorTheme extends SelectorOptionsView
{
    public SelectorColorTheme(Context context, StandAloneSelectorController controller)
    {
        super(context, controller);
    }

    @Override
    protected int getBackgroundSelectedColor()
    {
        // This is the result unless the parent has a fill color.
        int result = getResources().getColor(R.color.selectedBackground);

        if (hasFillColor())
        {
            int fillColor = StyleUtils.getColorProperty(context, controller.getElement().getStyle().getElementParent(), "FillColor");
            result = StyleUtils.isLightColor(fillColor) ? getResources().getColor(R.color.selectedBackgroundLightFill) : getResources().getColor(R.color.selectedBackgroundDarkFill); // adjust color to light and dark fill
        }

        return result;
    }

    @Override
    protected int[] getTextSelectedColorAndUnselectedColor()
    {
        // Index 0 holds the selected text color and index 1 the unselected one, which is the
        // element's own text color in every case.
        int[] result = new int[2];

        int textColor = getTextColor();
        int selectionColor = getResources().getColor(R.color.selectedText);
        if (hasFillColor())
        {
            int fillColor = StyleUtils.getColorProperty(context, controller.getElement().getStyle().getElementParent(), "FillColor");
            selectionColor = StyleUtils.isLightColor(fillColor) ? getResources().getColor(R.color.selectedText) : getResources().getColor(R.color.selectedTextDarkFill); // adjust text to light and dark fill
        }
        result[0] = selectionColor;
        result[1] = textColor;

        return result;
    }

    @Override
    protected int getUnSelectedColorForBlankFill()
    {
        // A single resource value, not adjusted for light or dark fill.
        return getResources().getColor(R.color.unselectedBlankFill);
    }


}
