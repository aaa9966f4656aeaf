package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A dimmed container behind a popover. It clamps its own scrolling to the children's bounds and
 * reports background touches to a delegate.
 */
public class PopoverBackgroundContainerView extends RelativeLayout
{
    public static interface BackgroundTouchListener
    {
        public void onBackgroundTap();
        public boolean onBackgroundTouchDown(MotionEvent pEvent);
    }

    // used to compute scroll Delta.
    private final Rect focusRect = new Rect();
    private BackgroundTouchListener delegate;

    public BackgroundTouchListener getDelegate()
    {
        return delegate;
    }

    public void setDelegate(BackgroundTouchListener pDelegate)
    {
        delegate = pDelegate;
    }

    public PopoverBackgroundContainerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Alpha 38 of 255 gives roughly a 15% black dim.
        setBackgroundColor(Color.argb(38, 0, 0, 0));
        setContentDescription("PopoverBackgroundContainerView");
    }

    /**
     * @param scroll   requested scroll offset
     * @param screenSize   current height of the popover
     * @param childrenSize     total height of all the contents in this view
     * @return  amount of scrolling
     */
    private int clampScroll(int scroll, int screenSize,
                            int childrenSize)
    {
        // If this view is longer than its children, do not scroll.
        if ( screenSize < childrenSize)
        {
            // Adjust scroll to be within acceptable values.
            // Compute the maximum scroll amount.
            // if scroll < 0, it will not be able to display the first row so we round it down to 0
            // if scroll+screenSize >childrenSize, it will not be able to display the last row. round it down to childrenSize-screenSize
            if (0 > scroll)
            {
                return(0);
            }
            else if(screenSize + scroll > childrenSize)
            {
                return childrenSize - screenSize;
            }
        }
        else
        {
            return(0);
        }
        return scroll;
    }

    /**
     * Returns the bounding box of all children in this view's coordinates. With no children, it
     * returns an empty rect at the origin.
     */
    private Rect getChildrenRange()
    {
        Rect rect = new Rect(0, 0, 0, 0);
        if(getChildCount() > 0)
        {
            // The initial minimums start at this view's size, so children beyond it still win
            // through the comparisons.
            int frameLeft = getWidth();
            int frameTop = getHeight();
            int frameRight = 0;
            int frameBottom = 0;
            int count;
            for (count = 0; count < getChildCount(); count++)
            {
                View child = getChildAt(count);
                if(child.getLeft() < frameLeft)
                {
                    frameLeft = child.getLeft();
                }

                if(child.getRight() > frameRight)
                {
                    frameRight = child.getRight();
                }

                if(child.getTop() < frameTop)
                {
                    frameTop = child.getTop();
                }

                if(child.getBottom() > frameBottom)
                {
                    frameBottom = child.getBottom();
                }
            }
            rect.left = frameLeft;
            rect.top = frameTop;
            rect.right = frameRight;
            rect.bottom = frameBottom;
        }
        return rect;
    }

    protected int computeScrollDelta(Rect pre)
    {
        int delta = 0;
        // If we have no child, we cannot scroll.
        if (getChildCount() == 0)
        {
            return 0;
        }

        int height = getHeight();
        int screenTop = getScrollY();
        int screenBottom = screenTop + height;

        int fadingEdge = getVerticalFadingEdgeLength();

        Rect childsize = getChildrenRange();

        // top and bottom has fading edges
        // If we do not show the top item, we need to leave a fading edge space above it.
        // pre.top is the top position of the view we want to show.
        if (pre.top > 0)
        {
            screenTop += fadingEdge;
        }
        // If we do not show the bottom item, we need to leave a fading edge space below it.
        // pre.bottom is the bottom position of the view we want to show.
        // childsize.height() is the total height of all the contents in this view.
        if (pre.bottom < childsize.height())
        {
            screenBottom -= fadingEdge;
        }

        if (pre.bottom > screenBottom && pre.top > screenTop)
        {
            // The focused view extends past the bottom edge of the screen.  Scroll down
            // so that it is displayed at the bottom of the screen.
            // However, if the focused view is too tall to be displayed completely,
            // only scroll until the top edge is at the top of the screen
            int scrollYDelta = 0;

            // If the focused view is too tall to be displayed completely, only
            // scroll until the top edge is at the top of the screen.
            if (pre.height() > height) {
                scrollYDelta = pre.top - screenTop;
            } else {
                scrollYDelta = pre.bottom - screenBottom;
            }

            // A downward scroll is capped at the remaining content below the visible bottom.
            int magicalMaxDelta = (childsize.bottom - screenBottom);

            // Make sure scrollYDelta is not > magicalMaxDelta
            // otherwise the view can get scrolled off screen.
            delta = Math.min(scrollYDelta, magicalMaxDelta);
        }
        else if (pre.top < screenTop && pre.bottom < screenBottom) {
            // The focused view extends past the top edge of the screen.  Scroll up
            // so that it is displayed at the top of the screen.
            // However, if the focused view is too tall to be displayed completely,
            // only scroll until the bottom edge is at the bottom of the screen
            int scrollYDelta = 0;
            // If the focused view is too tall to be displayed completely, only
            // scroll until the bottom edge is at the bottom of the screen.
            if (pre.height() > height) {
                scrollYDelta = pre.bottom - screenBottom;
            } else {
                scrollYDelta = pre.top - screenTop;
            }

            // An upward scroll cannot go past scroll position 0.
            int magicalMaxDelta = -getScrollY();

            // Make sure scrollYDelta is not < magicalMaxDelta
            // otherwise the view can get scrolled off screen.
            delta = Math.max(scrollYDelta, magicalMaxDelta);
        }

        return delta;
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Nothing needs to be scrolled when no child holds focus.
        View currentFocused = findFocus();
        if (null == currentFocused || this == currentFocused)
        {
            return;
        }

        // If the currently-focused view was visible on the screen when the
        // screen was at the old height, then scroll the screen to make that
        // view visible with the new screen height.
        currentFocused.getDrawingRect(focusRect);
        offsetDescendantRectToMyCoords(currentFocused, focusRect);
        int scrollDelta = computeScrollDelta(focusRect);
        if (scrollDelta != 0) {
            scrollBy(0, scrollDelta);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // The current scroll is re-applied so that it is re-clamped to the new child bounds.
        scrollTo(getScrollX(), getScrollY());
    }

    @Override
    public void scrollTo(int x, int y) {
        // we set the scroll position to within valid values if we have children
        if (getChildCount() > 0)
        {
            Rect childSize = getChildrenRange();
            int inner_width =  getWidth() - getPaddingRight() - getPaddingLeft();
            int inner_height = getHeight() - getPaddingBottom() - getPaddingTop();
            int cxDelta = childSize.width();
            int cyDelta = childSize.height();

            x = clampScroll(x, inner_width, cxDelta);
            y = clampScroll(y, inner_height, cyDelta);

            // super.scrollTo is skipped when the position is unchanged, which avoids a redundant
            // invalidate.
            if (x != getScrollX() || y != getScrollY())
            {
                super.scrollTo(x, y);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent pEvent)
    {
        boolean consume_event = super.onTouchEvent(pEvent);
        boolean do_dismiss = true;

        // Only DOWN and UP can report the event as handled without super doing so. DOWN counts
        // unless the delegate returns true; UP counts only when a delegate exists.
        switch (pEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                if (getDelegate() != null &&
                        getDelegate().onBackgroundTouchDown(pEvent) == true)
                {
                    do_dismiss = false;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (getDelegate() != null)
                {
                    getDelegate().onBackgroundTap();
                    do_dismiss = true;
                }
                else
                {
                    do_dismiss = false;
                }
                break;

            default:
                do_dismiss = false;
                break;
        }

        return consume_event || do_dismiss;
    }

}
