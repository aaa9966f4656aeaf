/*
 * A horizontal scroll view that does its own dragging and flinging with an OverScroller and the
 * platform's fling velocity limits. onInterceptTouchEvent claims a gesture only when the content
 * is wider than the view and the movement runs more sideways than vertical, or a fling is still
 * running on touch down. It then asks ancestors not to intercept. onTouchEvent scrolls by finger
 * movement clamped to the content range, starts a fling on release and lets ancestors intercept
 * again, while computeScroll steps the scroller each frame until it finishes.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;

public class GroupbyScrollView extends HorizontalScrollView {

    protected OverScroller scroller;
    private boolean isDragging = false;
    /**
     * Last touch point, shared by the intercept and touch handlers; movement is measured from it.
     */
    private float lastTouchX;
    private float lastTouchY;
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    /**
     * Obtained on the first touch event and recycled on ACTION_UP.
     */
    private VelocityTracker velocityTracker;

    public GroupbyScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public GroupbyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScroller();
    }

    /**
     * True when the first child plus horizontal padding is wider than the view, e.g. view 400,
     * child 600, no padding.
     */
    private boolean canScroll() {
        boolean canScroll = false;

        View child = getChildAt(0);
        if (child != null) {
            int childWidth = child.getWidth();
            canScroll = getWidth() < childWidth + getPaddingLeft() + getPaddingRight();
        }

        return canScroll;
    }

    private void initScroller() {
        scroller = new OverScroller(getContext());

        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

        // Stretches the child to at least the viewport width.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(true);
    }

    @Override
    public void computeScroll() {
        // Moves to the scroller's current position and requests another frame until the animation
        // ends.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
            awakenScrollBars();
        }
    }

    @Override
    public void fling(int velocityX) {
        // The scroll range is 0 to max(0, childWidth - width), with up to half the visible width
        // of horizontal overscroll; e.g. width 400, child 1000 gives a range of 600 and overscroll
        // of 200. The vertical range is pinned at 0.
        if (getChildCount() > 0) {
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int childWidth = getChildAt(0).getWidth();

            scroller.fling(getScrollX(), getScrollY(),
                    velocityX, 0, 0, Math.max(0, childWidth - width), 0, 0,
                    width / 2, 0);

            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        isDragging = false;

        // && binds tighter than ||, so it refuses when nothing can scroll or when a touch down
        // starts on a screen edge.
        if (!canScroll() || ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
            return false;
        }

        final int action = ev.getAction();
        final float y = ev.getY();
        final float x = ev.getX();

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                final int yDiff = (int) Math.abs(y - lastTouchY);
                final int xDiff = (int) Math.abs(x - lastTouchX);
                // Compares distance from the down point, since this branch does not update the
                // last point; e.g. 30 px sideways against 10 px down starts a drag.
                if (xDiff > yDiff) {
                    isDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                break;

            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                lastTouchX = x;
                // A touch during a running fling counts as a drag so the fling can be stopped.
                isDragging = !scroller.isFinished();

                // Claims the gesture from ancestors on touch down only while a fling is running,
                // otherwise once movement turns horizontal; onTouchEvent releases it on ACTION_UP.
                if (isDragging) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isDragging = false;
                break;
        }

        return isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(ev);

        final int action = ev.getAction();
        final float y = ev.getY();
        final float x = ev.getX();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }

                lastTouchY = y;
                lastTouchX = x;
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves left, which scrolls the content right; e.g. last
                // x 200, now 180 gives 20.
                int xDiff = (int) (lastTouchX - x);
                lastTouchX = x;
                lastTouchY = y;

                int width = getWidth() - getPaddingRight();
                int childRight = getChildAt(0).getRight();
                // Distance left until the child's right edge meets the padded right side, e.g.
                // child right 1000, scrollX 300, width 400 gives 300.
                int scrollRange = childRight - getScrollX() - width;

                if (xDiff > 0) {// Scrolling right
                    // Clamps the step so the content never scrolls past either end.
                    xDiff = scrollRange > 0 ? Math.min(scrollRange, xDiff) : 0;
                } else if (xDiff < 0) {// Scroll left
                    xDiff = getScrollX() > 0 ? Math.max(-getScrollX(), xDiff) : 0;
                }

                if (xDiff != 0) {
                    scrollBy(xDiff, 0);
                }

                break;

            case MotionEvent.ACTION_UP:
                final VelocityTracker velTracker = velocityTracker;
                // Velocity in pixels per second, capped at the platform maximum; its sign is
                // flipped for fling because a leftward finger scrolls content right.
                velTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int vel = (int) velTracker.getXVelocity();

                if ((Math.abs(vel) > minFlingVelocity) && getChildCount() > 0) {
                    fling(-vel);
                }

                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                // Lets ancestors intercept again once the gesture ends.
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }

        // Every event is consumed, including ones that cause no scroll.
        return true;
    }
}
