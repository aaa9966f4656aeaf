package com.ralrerix.android.ui.view.grid;

import com.ralrerix.android.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A linear layout that provides easy customization of the tabs inside grid action container,
 * including minimum width of specific number of tabs, and smarter weight usage.
 */
public class GridActionTabsView extends LinearLayout {
    /**
     * Minimum width if there is only one tab.
     */
    private int minWidthSingle = -1;
    
    /**
     * Minimum width if there are two tabs.
     */
    private int minWidthPair = -1;
    
    /**
     * Whether to use equal weights on each tab item.
     */
    private boolean equalWeights = false;
    
    public GridActionTabsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }
    
    /**
     * Reads the attributes.
     */
    private void readAttributes(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.GridActionTabsView,
                defStyle, 0);
        // The -1 defaults mean no minimum width.
        minWidthSingle = a.getDimensionPixelSize(R.styleable.GridActionTabsView_minWidthSingle, minWidthSingle);
        minWidthPair = a.getDimensionPixelSize(R.styleable.GridActionTabsView_minWidthPair, minWidthPair);
        equalWeights = a.getBoolean(R.styleable.GridActionTabsView_equalWeights, equalWeights);
        a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int numTabs = getChildCount();
        
        // Set minimum width, except for vertical layout
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            int minimumWidth = -1;
            
            if (numTabs == 1)
                minimumWidth = minWidthSingle;
            else if (numTabs == 2)
                minimumWidth = minWidthPair;
            
            if (minimumWidth > 0)
                setMinimumWidth(minimumWidth);
        }
        
        // Set equal weights
        if (equalWeights) {
            // A weight sum equal to the tab count with weight 1 each gives equal shares. Example:
            // 3 tabs in 300 px take 100 px each.
            setWeightSum(numTabs);
            for (int i = 0; i < numTabs; i++) {
                // The cast assumes LinearLayout.LayoutParams. New params are made only when none
                // exist.
                LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
                if (lp == null)
                    lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
                
                if (getOrientation() == LinearLayout.HORIZONTAL)
                    lp.width = 0;
                else
                    lp.height = 0;
                
                lp.weight = 1;
                
                getChildAt(i).setLayoutParams(lp);
            }
        }
        
        // Layout params are changed before the real measure so the new weights take effect in this
        // pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
