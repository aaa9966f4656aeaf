/*
 * Lays out one child with unbounded measure specs and moves it by changing this view's own scroll
 * offset. That offset is clamped between zero and how far the child overhangs the padded area.
 * Touches pass to children until the finger moves past the touch slop; then onInterceptTouchEvent
 * takes the gesture, and onTouchEvent scrolls by each move's distance. On release, a fast enough
 * drag hands over to an OverScroller fling, which computeScroll advances frame by frame. The
 * shared dragging and flinging flags decide when the listener hears that scrolling started and
 * stopped.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * A FrameLayout that scrolls its content in both directions. The content may be larger than
 * this view on either axis; with fillViewport set, content smaller than this view is stretched
 * to fill it. A ScrollListener hears when a drag or fling starts, each scroll step, and when the
 * scrolling stops.
 */
public class BaseContainer extends FrameLayout {

    /**
     * Receives the scroll events of a BaseContainer. Every method does nothing unless overridden.
     */
    public interface ScrollListener {
        /** Called once when a drag starts, before the first scroll step. */
        default void onScrollStarted(BaseContainer container) {}

        /** Called after each change of the scroll position. */
        default void onScroll(BaseContainer container) {}

        /** Called when a drag ends without a fling, or when a fling comes to rest. */
        default void onScrollStopped(BaseContainer container) {}

        /** Called when a drag starts, so the listener can show the scroll bars. */
        default void enableScrollBars(BaseContainer container) {}
    }

    private ScrollListener scrollListener;
    private boolean fillViewport;
    private final OverScroller scroller;
    /**
     * Created on the first touch event and recycled at the end of each gesture.
     */
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * Position of the last touch point that counted; moves are measured from it.
     */
    private float lastX, lastY;
    private boolean dragging;
    /**
     * Set while a fling runs, so computeScroll reports the stop once when the scroller finishes.
     */
    private boolean flinging;

    public BaseContainer(Context context) {
        super(context);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // Slop and fling speeds are the device's scaled values, in pixels and pixels per second.
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        setWillNotDraw(false);
    }

    public void setOnScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setFillViewport(boolean fillViewport) {
        // Layout is requested only on a real change.
        if (this.fillViewport != fillViewport) {
            this.fillViewport = fillViewport;
            requestLayout();
        }
    }

    public boolean isFillViewport() {
        return fillViewport;
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        // Routes plain measuring through measureChildWithMargins so both paths use the same specs;
        // the used-space arguments are passed as 0 and ignored there anyway.
        measureChildWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0);
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        // The content is measured without a limit on either axis, so it keeps its own size.
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        // A fixed size (0 or more) is kept exactly; MATCH_PARENT and WRAP_CONTENT are negative
        // constants and fall to UNSPECIFIED.
        int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, heightSpec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the first child is considered; with fillViewport off it keeps its unbounded size.
        if (!fillViewport || getChildCount() == 0) {
            return;
        }
        View child = getChildAt(0);
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        // Example: an inner area of 400 by 600 and a child of 300 by 900 gives an exact remeasure
        // at 400 by 900; a child already large enough on both axes is left alone.
        if (child.getMeasuredWidth() < width || child.getMeasuredHeight() < height) {
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(width, child.getMeasuredWidth()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(height, child.getMeasuredHeight()), MeasureSpec.EXACTLY));
        }
    }

    private int getScrollRangeX() {
        if (getChildCount() == 0) {
            return 0;
        }
        // The range is the part of the child beyond the padded area: a 1000-pixel-wide child in a
        // 400-pixel view without padding gives 600, a narrower child 0.
        return Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private int getScrollRangeY() {
        if (getChildCount() == 0) {
            return 0;
        }
        return Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    @Override
    public void scrollTo(int x, int y) {
        // Every scroll, including scrollBy and each fling step, passes through this clamp, so the
        // offset stays between 0 and the range.
        x = Math.max(0, Math.min(x, getScrollRangeX()));
        y = Math.max(0, Math.min(y, getScrollRangeY()));
        // Unchanged positions skip super, so no onScrollChanged and no listener call happen for
        // them.
        if (x != getScrollX() || y != getScrollY()) {
            super.scrollTo(x, y);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScroll(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down point is recorded here because a child may take the down event, and
                // this method still sees it first.
                lastX = ev.getX();
                lastY = ev.getY();
                dragging = false;
                // A touch during a fling stops it and turns straight into a drag so the finger
                // catches the content; flinging is cleared so computeScroll does not report a
                // stop.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                    flinging = false;
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Past the slop the gesture becomes a drag; resetting the last point makes the
                // first scroll step start from here rather than jump by the slop.
                if (!dragging && (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop)) {
                    lastX = ev.getX();
                    lastY = ev.getY();
                    startDrag();
                }
                break;
            default:
                break;
        }
        // Returning true once dragging takes the rest of the gesture away from the children, which
        // receive ACTION_CANCEL.
        return dragging;
    }

    private void startDrag() {
        dragging = true;
        if (getParent() != null) {
            // Stops ancestors, such as an enclosing scroll view, from intercepting the rest of
            // this gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (scrollListener != null) {
            scrollListener.enableScrollBars(this);
            scrollListener.onScrollStarted(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on down keeps the following events coming here when no child took
                // the touch.
                lastX = ev.getX();
                lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE: {
                // The offsets are the last point minus the current one, so moving the finger left
                // or up increases the scroll offset.
                float dx = lastX - ev.getX();
                float dy = lastY - ev.getY();
                if (!dragging && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    startDrag();
                }
                // Only drags scroll; moves still within the slop change nothing.
                if (dragging) {
                    lastX = ev.getX();
                    lastY = ev.getY();
                    scrollBy((int) dx, (int) dy);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean wasDragging = dragging;
                dragging = false;
                // Velocity in pixels per second, capped at the system maximum on each axis.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int vx = (int) velocityTracker.getXVelocity();
                int vy = (int) velocityTracker.getYVelocity();
                // The tracker is released on every up or cancel, and a new one starts with the
                // next gesture.
                velocityTracker.recycle();
                velocityTracker = null;
                // A fling needs a drag ended by ACTION_UP and a speed above the minimum on either
                // axis; a cancel never flings.
                if (wasDragging && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && (Math.abs(vx) > minFlingVelocity || Math.abs(vy) > minFlingVelocity)) {
                    flinging = true;
                    // Velocities are negated like the drag offsets, and the fling is bounded to 0
                    // through each scroll range.
                    scroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, getScrollRangeX(), 0, getScrollRangeY());
                    // Asks for the next frame, whose computeScroll starts moving the content.
                    postInvalidateOnAnimation();
                } else if (wasDragging && scrollListener != null) {
                    // Only a drag released too slowly, or cancelled, reports its stop here; a tap
                    // without a drag reports nothing.
                    scrollListener.onScrollStopped(this);
                }
                return true;
            }
            default:
                return true;
        }
    }

    @Override
    public void computeScroll() {
        // While the scroller runs, each frame moves to its current point and asks for another
        // frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        } else if (flinging) {
            flinging = false;
            if (scrollListener != null) {
                scrollListener.onScrollStopped(this);
            }
        }
    }
}
