/*
 * Scrolls its children in two directions over a content size set from outside. Every position is
 * clamped to between 0 and the content size minus the frame size. Drags pass the touch slop before
 * they take the gesture from a child. The release speed starts an OverScroller fling, which
 * computeScroll steps frame by frame. Each real change of position goes to scrollListener, which
 * is how the grid keeps its header strips aligned.
 */
package app.grid;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

/**
 * A view group that scrolls its cells in both directions over a content area of a set size. The
 * grid uses one for the data cells and one for each header strip, and keeps them in step through
 * the scroll listener.
 */
public class EdgeScrollView extends ViewGroup
{
    /**
     * Told after every change of the scroll position.
     */
    public interface ScrollListener
    {
        void onScrolled(EdgeScrollView scrollView);
    }

    public ScrollListener scrollListener;

    /** Frame of this view in its parent. */
    public Rect bounds = new Rect();

    private int contentWidth;
    private int contentHeight;

    private final OverScroller scroller;
    private final int touchSlop;
    private final int minimumVelocity;
    private final int maximumVelocity;
    private VelocityTracker velocityTracker;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public EdgeScrollView(Context context)
    {
        super(context);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
        setWillNotDraw(false);
    }

    public void setFrame(Rect frame)
    {
        bounds = new Rect(frame);
        requestLayout();
    }

    public void setContentSize(int width, int height)
    {
        // The clamp in scrollTo uses these sizes, so the setter re-applies it at once when they
        // change.
        contentWidth = width;
        contentHeight = height;
        // keep the position inside the new content
        scrollTo(getScrollX(), getScrollY());
    }

    public int getContentWidth()
    {
        return contentWidth;
    }

    public int getContentHeight()
    {
        return contentHeight;
    }

    private int getMaxScrollX()
    {
        // Example: a content width of 1000 and a frame width of 300 give a maximum of 700; content
        // narrower than the frame gives 0.
        return Math.max(0, contentWidth - bounds.width());
    }

    private int getMaxScrollY()
    {
        return Math.max(0, contentHeight - bounds.height());
    }

    public void scrollToPosition(int x, int y, boolean animated)
    {
        if (animated)
        {
            scroller.forceFinished(true);
            // startScroll takes deltas, so the targets are clamped here to keep the animation from
            // aiming past an edge.
            int dx = clamp(x, getMaxScrollX()) - getScrollX();
            int dy = clamp(y, getMaxScrollY()) - getScrollY();
            scroller.startScroll(getScrollX(), getScrollY(), dx, dy);
            postInvalidateOnAnimation();
        }
        else
        {
            scrollTo(x, y);
        }
    }

    private static int clamp(int value, int max)
    {
        // clamp(-20, 700) is 0 and clamp(900, 700) is 700.
        return Math.max(0, Math.min(value, max));
    }

    @Override
    public void scrollTo(int x, int y)
    {
        // View.scrollBy, the drag steps and the fling steps all call scrollTo, so all their
        // positions are clamped here.
        super.scrollTo(clamp(x, getMaxScrollX()), clamp(y, getMaxScrollY()));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        // View.scrollTo calls this only when the position really changes, so the listener never
        // sees the same offset twice in a row.
        if (scrollListener != null)
        {
            scrollListener.onScrolled(this);
        }
    }

    @Override
    public void computeScroll()
    {
        // While the scroller runs, this moves to its current point and asks for another frame,
        // repeating until the fling or animation ends.
        if (scroller.computeScrollOffset())
        {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected int computeHorizontalScrollRange()
    {
        return contentWidth;
    }

    @Override
    protected int computeVerticalScrollRange()
    {
        return contentHeight;
    }

    /**
     * @return the cell under the given point of this view, taking the scroll position into
     * account, or null.
     */
    public GridCellView findChildAt(float x, float y)
    {
        // Adding the scroll offset turns a point in the view into content coordinates; e.g. x 50
        // with scrollX 200 checks content x 250.
        return CornerView.cellAt(this, (int) x + getScrollX(), (int) y + getScrollY());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(bounds.width(), bounds.height());
        CornerView.measureCells(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // cells are placed at their own bounds in content coordinates
        CornerView.layoutCells(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                // A touch that lands during a fling is taken at once as a drag, so it stops the
                // fling instead of reaching a child.
                dragging = !scroller.isFinished();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop)
                {
                    dragging = true;
                    // Resetting the anchor makes the first drag step start here, so the content
                    // does not jump by the slop distance.
                    lastX = ev.getX();
                    lastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent and cancels it for the
        // child.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (velocityTracker == null)
        {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastX = ev.getX();
                lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Anchor minus current point: lastX 200 and x 180 give dx 20, so the scroll offset
                // grows by 20 and the content follows a finger moving left.
                int dx = (int) (lastX - ev.getX());
                int dy = (int) (lastY - ev.getY());
                if (dragging || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)
                {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    scrollTo(getScrollX() + dx, getScrollY() + dy);
                    lastX = ev.getX();
                    lastY = ev.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // The velocity is in pixels per second, capped at the system maximum, and negated
                // because the scroll offset moves against the finger.
                velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                int vx = (int) -velocityTracker.getXVelocity();
                int vy = (int) -velocityTracker.getYVelocity();
                if (Math.abs(vx) > minimumVelocity || Math.abs(vy) > minimumVelocity)
                {
                    // The fling is bounded to the range from 0 to the current maximum on both
                    // axes, so it stops at the edges.
                    scroller.fling(getScrollX(), getScrollY(), vx, vy, 0, getMaxScrollX(), 0, getMaxScrollY());
                    postInvalidateOnAnimation();
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
