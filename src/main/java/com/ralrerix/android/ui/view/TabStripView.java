/*
 * A LinearLayout that also paints. onViewPagerPageChanged stores the pager's page index and scroll
 * fraction. onDraw turns them into a bar along the bottom edge whose ends are blended between the
 * selected tab and the tab to its right. The colour follows the selected position only, so it
 * switches at once rather than blending.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import app.data.StyleUtils;

/**
 * The row of tab views inside a UniformTabLayoutBase. It draws a bar under the selected tab,
 * sliding it towards the next tab while the pager is between pages.
 */
public class TabStripView extends LinearLayout {

    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    /**
     * Default single colour used until setSelectedIndicatorColors replaces it.
     */
    private int[] indicatorColors = new int[] { 0xFF33B5E5 };
    private int selectedPosition;
    private float selectionOffset;

    public TabStripView(Context context) {
        this(context, null);
    }

    public TabStripView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout skips onDraw by default; without this call the bar would never be
        // painted.
        setWillNotDraw(false);
        indicatorHeight = StyleUtils.dpToPixelsRounded(3, context);
    }

    /**
     * Colours used for the bar, by tab position; positions past the end reuse them in turn.
     */
    void setSelectedIndicatorColors(int... colors) {
        indicatorColors = colors;
        invalidate();
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    private int colorAt(int position) {
        // Wraps by modulo: with three colours, position 4 uses index 1.
        return indicatorColors[position % indicatorColors.length];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int childCount = getChildCount();
        // Skips drawing while the tabs are missing or fewer than the selected position, for
        // example before they are rebuilt.
        if (childCount == 0 || selectedPosition >= childCount) {
            return;
        }
        View selectedTab = getChildAt(selectedPosition);
        int left = selectedTab.getLeft();
        int right = selectedTab.getRight();
        int color = colorAt(selectedPosition);

        // Between pages the bar spans a blend of the two tabs' edges.
        if (selectionOffset > 0f && selectedPosition < childCount - 1) {
            View nextTab = getChildAt(selectedPosition + 1);
            // With offset 0.25, a selected left edge of 0 and a next left edge of 100, the bar
            // starts at 25.
            left = (int) (selectionOffset * nextTab.getLeft() + (1f - selectionOffset) * left);
            right = (int) (selectionOffset * nextTab.getRight() + (1f - selectionOffset) * right);
        }

        indicatorPaint.setColor(color);
        // The bar is indicatorHeight pixels tall and sits flush with the bottom edge.
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }
}
