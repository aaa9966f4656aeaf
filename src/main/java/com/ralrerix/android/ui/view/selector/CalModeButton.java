/*
 * A selectable button that builds two rounded-rectangle backgrounds from XML attributes and swaps
 * between them when its chosen state changes. The unchosen background shows only an outline, and
 * the chosen one is filled with the stroke colour. setChosen stores the state and repaints through
 * updateAppearance, and the constructor applies the starting look.
 */
package com.ralrerix.android.ui.view.selector;

import com.ralrerix.android.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralrerix.android.ui.view.ExpandableArrowView;

public class CalModeButton extends ExpandableArrowView {

    private boolean chosen;

    private GradientDrawable chosenDrawable;
    private GradientDrawable unchosenDrawable;

    public CalModeButton(Context context,AttributeSet attrs) {
        // Delegates to the three-argument constructor, so the styled attributes are read and the
        // drawables are built in one place.
        this(context,attrs,0);
    }

    private void updateAppearance(boolean chosen){
        setBackground(chosen ? chosenDrawable : unchosenDrawable);
        // The same flag goes to setSecondTextColor, so the text changes together with the
        // background.
        setSecondTextColor(chosen);
    }

    public boolean isChosen(){
        return chosen;
    }

    public void setChosen(boolean chosen){
        this.chosen = chosen;
        updateAppearance(chosen);
    }

    public void setText(String text){
        // titleView comes from the superclass; when it is absent the text is dropped without an
        // error.
        TextView titleView = this.titleView;
        if(titleView != null){
            titleView.setText(text);
        }
    }

    public CalModeButton(Context context,AttributeSet attrs,int defStyle) {
        super(context,attrs,defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.calModeAttrs);
        // Missing attributes default to a black stroke, zero width and zero radius, which gives
        // sharp corners and no visible outline.
        int strokeColor = a.getColor(R.styleable.calModeAttrs_strokeColorAttr,Color.BLACK);
        float strokeWidth = a.getDimension(R.styleable.calModeAttrs_strokeWidthAttr,0);
        float cornerRadius = a.getDimension(R.styleable.calModeAttrs_cornerRadiusAttr,0);
        a.recycle();

        unchosenDrawable = new GradientDrawable();
        unchosenDrawable.setShape(GradientDrawable.RECTANGLE);
        unchosenDrawable.setCornerRadius(cornerRadius);
        // The stroke width is truncated to whole pixels, so a 1.5px dimension draws a 1px line.
        unchosenDrawable.setStroke((int)strokeWidth,strokeColor);

        chosenDrawable = new GradientDrawable();
        chosenDrawable.setShape(GradientDrawable.RECTANGLE);
        chosenDrawable.setCornerRadius(cornerRadius);
        // The chosen shape has no stroke and is filled with the stroke colour, so both states keep
        // the same outer colour.
        chosenDrawable.setColor(strokeColor);

        // chosen still holds its default of false here, so a new button always starts with the
        // unchosen background.
        updateAppearance(chosen);
    }

}
