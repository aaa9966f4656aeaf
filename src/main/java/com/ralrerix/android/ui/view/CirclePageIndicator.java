/*
 * Draws one dot per adapter page, with only the dot at currentPage filled. setViewPager registers
 * this view as the pager's page-change listener and reads the page already showing. After that,
 * only onPageSelected changes currentPage and asks for a redraw. onDraw reads the page count from
 * the adapter on every pass, so a new count shows at the next draw.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.data.StyleUtils;

/**
 * A row of dots under a ViewPager, one per page, centred in the view; the current page's dot is
 * filled and the others are outlined. It follows the pager once setViewPager is called.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint filledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius in pixels, converted from 3 dp; the spacing between dots is derived from it.
     */
    private final float radius;
    private ViewPager viewPager;
    /**
     * Index of the filled dot; only setViewPager and onPageSelected change it, so if it is at or
     * past the page count no dot is filled.
     */
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = StyleUtils.dpToPixels(3, context);
        filledPaint.setStyle(Paint.Style.FILL);
        filledPaint.setColor(0xFFFFFFFF);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(StyleUtils.dpToPixels(1, context));
        strokePaint.setColor(0xFFBBBBBB);
    }

    public void setViewPager(ViewPager viewPager) {
        // Passing the pager that is already set returns early, so this listener is never added to
        // it twice.
        if (this.viewPager == viewPager) {
            return;
        }
        // The old pager is detached first so its page changes stop moving this indicator.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
            // Read here because the pager sends no page event for the page it is already showing.
            currentPage = viewPager.getCurrentItem();
        }
        // Also redraws after a null pager, which counts as zero pages, so the dots disappear.
        invalidate();
    }

    private int getPageCount() {
        // No pager or no adapter counts as zero pages, and onDraw then draws nothing.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        // Dot centres are four radii apart.
        float spacing = radius * 4;
        float totalWidth = (count - 1) * spacing;
        // Centres the row in the padded width: radius 6 px gives spacing 24, so 3 dots span 48;
        // with a content width of 200 and no padding, startX is 76 and the centres are 76, 100 and
        // 124.
        float startX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - totalWidth) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float cx = startX + i * spacing;
            canvas.drawCircle(cx, centerY, radius, i == currentPage ? filledPaint : strokePaint);
        }
    }

    /**
     * The scroll offset is ignored, so the filled dot jumps only when a page is selected, not
     * while dragging.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
