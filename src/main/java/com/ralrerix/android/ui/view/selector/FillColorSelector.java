/*
 * Supplies the colors used by a SelectorOptionsView variant for its selected and unselected
 * states. Selected backgrounds come from getBackgroundSelectedColor: the style color when the
 * selector has its own style, otherwise translucent black with a fill color or transparent without
 * one. Text colors pick between resource colors based on the fill color, the selector style and
 * whether the style is light. Unselected blank fill is transparent.
 */
package com.ralrerix.android.ui.view.selector;

import com.ralrerix.android.R;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import app.data.StyleUtils;

import com.ralrerix.android.ui.controller.StandAloneSelectorController;

public class FillColorSelector extends SelectorOptionsView {

    public FillColorSelector(Context context, StandAloneSelectorController controller) {
        super(context, controller);
    }

    @Override
    protected Drawable getSelectedBackground() {
        Drawable drawable;
        int bgColor = getBackgroundSelectedColor();
        if (!hasFillColor() && hasFillColor()) {
            int fill = StyleUtils.getColorProperty(context, selectorDef.getElementParent(), "FillColor");
            Drawable[] layers = new Drawable[]{
                    new ColorDrawable(fill),
                    new ColorDrawable(bgColor)
            };
            drawable = new LayerDrawable(layers);
        } else {
            drawable = new ColorDrawable(bgColor);
        }
        return drawable;
    }

    @Override
    protected int[] getTextSelectedColorAndUnselectedColor() {
        int[] results = new int[2];
        int textSelectedColor = getTextColor();
        int textUnSelectedColor = textSelectedColor;

        // Without fill or style, unselected text is the selected text color ANDed with
        // text_color_mask and then ORed with unselected_text_overlay.
        if (!hasFillColor() && !hasSelectorStyle()) {
            textUnSelectedColor = getResources().getColor(R.color.text_color_mask) & textSelectedColor
                    | getResources().getColor(R.color.unselected_text_overlay);
        }

        // The selected text color follows the selector style first, choosing by default, light or
        // dark style color, then the fill color; with neither, it stays getTextColor().
        if (hasFillColor() | hasSelectorStyle()) {
            if (hasSelectorStyle()) {
                // A style equal to defaultColor uses the default resource, before the light or
                // dark test.
                if (this.style == this.defaultColor) {
                    textSelectedColor = getResources().getColor(R.color.selected_text_default);
                } else {
                    if (StyleUtils.isLightColor(style)) {
                        textSelectedColor = getResources().getColor(R.color.selected_text_on_light);
                    } else {
                        textSelectedColor = getResources().getColor(R.color.selected_text_on_dark);
                    }
                }
            } else if (hasFillColor()) {
                textSelectedColor = getResources().getColor(R.color.selected_text_default);
            }
        }
        results[0] = textSelectedColor;
        results[1] = textUnSelectedColor;
        return results;
    }

    /**
     * Whether the selector sets its own style color (read into style by applyStyle); zero means
     * none.
     */
    protected boolean hasSelectorStyle() {
        // Returns true for any non-zero text level.
        return selectorDef.getTextLevel() != 0;
    }

    @Override
    protected int getUnSelectedColorForBlankFill() {
        return  Color.TRANSPARENT;
    }

    @Override
    protected int getBackgroundSelectedColor() {
        int bgColor = this.style; // style stands for selector style
        if (!hasSelectorStyle()) {
            // if selector not set style
            if (hasFillColor()) {
                // 0x4C000000 is ARGB black with alpha 0x4C (76 of 255).
                bgColor = 0x4C000000;
            } else {
                bgColor = Color.TRANSPARENT;
            }
        }
        return bgColor;
    }
}
