/*
 * Shows one viewport-wide page at a time out of pageCount pages. The current, previous, next and
 * front page views are placed side by side in a single content container whose width is pageCount
 * times the viewport. Touch moves scroll that container; on release computeSnapPage picks a target
 * from fling velocity, drag direction and the delegate's veto, and changePage and scrollToPage
 * animate there with a Scroller that computeScroll advances. scheduleSettle marks a switch in
 * progress, which makes onTouchEvent ignore input, and its runnable polls until scrollX sits on a
 * page boundary before reporting onPageSettled. Measure and layout keep page params and scroll
 * position pinned to currentIndex * width, and an optional OverscrollEffect draws edge glows when
 * dragging or flinging past either end.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A HorizontalScrollView with paging support.
 */
public class PagingScrollView extends HorizontalScrollView implements HitBoundAware {
    /**
     * Set by trackDragDirection when the drag crosses the current page's boundary; computeSnapPage
     * then refuses a fling toward that side. resetDragState clears both at the end of each
     * gesture.
     */
    private boolean leftEdgeBlocked, rightEdgeBlocked;
    /**
     * X of the last touch sample that moved more than touchSlop from the previous tracked one, so
     * direction tracking ignores jitter.
     */
    private int lastTouchX;
    /**
     * Holds the signed offset currentIndex * width - scrollX recorded at the last tracked sample,
     * not a finger delta; only its sign is compared.
     */
    private int lastDeltaX;
    private int touchSlop;

    /**
     * Optional collaborator: computeSnapPage asks canSelectPage, isDelegateReady asks isReady,
     * getPageContentView takes the delegate's view, and dispatchDelegateUpdate calls refresh when
     * a real page change starts.
     */
    public interface ContentViewDelegate {
        boolean canSelectPage(int index);
        boolean isReady();
        View getDelegateContentView();
        void refresh();
    }

    /**
     * onPageSelected fires when a page change starts and once on first layout; onPageSelected
     * comes before the animation, onPageSettled only after scrollX lands exactly on a page.
     */
    public interface PageListener {
        void onPageSettled(int pageIndex);
        /**
         * notification for page switching
         */
        void onPageSelected(int position);
    }

    // contentView holds a view for each page. The width of the contentView equals
    // the page count times this view's width.
    private ContainerBaseView contentView;

    private PageListener pageListener;
    private ContentViewDelegate contentViewDelegate;

    /**
     * Upper bound for page indices and the multiplier for the content container's width.
     */
    private int pageCount;
    /**
     * When false, onTouchEvent consumes nothing and hasHitBound reports true.
     */
    private boolean allowScroll;
    /**
     * When true, a current page whose params are smaller than the viewport is centered within its
     * page slot instead of anchored top-left.
     */
    private boolean childPutToCenter;
    /**
     * Set by onLayout, onSizeChanged and a ready delegate; onMeasure rewrites the current page's
     * params and remeasures the content only while it is true, then clears it.
     */
    private boolean needsMeasure;

    /**
     * Makes the first onLayout send onPageSelected for the starting index exactly once.
     */
    private boolean needsInitialScroll;

    private View previousPage;
    private View nextPage;
    private View currentView;
    /**
     * View drawn over the current page slot; scrollToPage promotes the incoming side page into it
     * when moving to an adjacent page.
     */
    private View frontPage;

    /**
     * Cap passed to VelocityTracker so a very fast fling yields at most this many pixels per
     * second.
     */
    private int maxFlingVelocity;
    /**
     * Reference point for computeOverscrollDelta; each move resets it to the latest position, so
     * deltas are per event rather than per gesture.
     */
    private float downX, downY;
    private int previousIndex;

    /**
     * Set by onInterceptTouchEvent and by OverscrollEffect once a drag passes the touch slop; edge
     * pulls and releaseEdges act only while it is true.
     */
    private boolean dragging = false;

    // Touch UI related variables
    private Scroller scroller;
    /**
     * Pointer followed during a drag; set to -1 after up or cancel.
     */
    private int activePointerId;
    private float lastMotionX;
    private float lastMotionY;
    /**
     * Non-null only when the constructor was given hasEdgeFlag.
     */
    private OverscrollEffect overscrollEffect;
    /**
     * Obtained lazily on the first handled touch event and recycled on up or cancel.
     */
    private VelocityTracker velocityTracker;
    /**
     * Both values are only stored and returned through the HitBoundAware setters and getters.
     */
    private int hitBoundType = 0;
    private int childHitBoundType = 0;

    private String logTag = "PagingScrollView";

    /**
     * When set, setCurrentItem places each current page inside this frame instead of directly in
     * the content container.
     */
    private FrameLayout scrollContentView; // just a view for children who want to scroll

    private int currentIndex;

    /**
     * Milliseconds between settle checks, and the initial delay after scheduleSettle.
     */
    private int switchDelay = 100;

    private boolean interceptEnabled = false;

    /**
     * When true, onLayout positions pages by hand in layoutAllPages, and layoutPageView and
     * setLayoutParams leave child params untouched.
     */
    private boolean layoutChildrenEnabled = false;

    // Gesture helper consulted when intercepting touch events.
    private GestureHelper gestureHelper = new GestureHelper(this);

    private Runnable settleRunnable;

    /**
     *  Event status: pageBeingSwitched = true until scrollView is not scrolling.
     */
    private boolean pageBeingSwitched = false;

    public PagingScrollView(Context context, int pageCount) {
        this(context, null, pageCount);
    }

    public PagingScrollView(Context context, AttributeSet attrs, int pageCount) {
        this(context, attrs, pageCount, false);
    }

    /**
     * Main constructor; the two shorter ones delegate here with no attributes and no edge effect.
     */
    public PagingScrollView(Context context, AttributeSet attrs, int pageCount, boolean hasEdgeFlag) {
        super(context, attrs);
        init(context);
        this.pageCount = pageCount;
        // Polls the scroll position: with width 1080 and scrollX 2160 it reports page 2 and clears
        // the switching flag; with scrollX 2000, or width 0, it reposts itself after switchDelay,
        // so it keeps checking until the animation ends on a page.
        settleRunnable = new Runnable() {
            @Override
            public void run() {
                int settledPage = -1;
                if (getWidth() != 0 && getScrollX() % getWidth() == 0) {
                    settledPage = getScrollX() / getWidth();
                }

                if (settledPage >= 0) {
                    if (getPageListener() != null) {
                        getPageListener().onPageSettled(settledPage);
                    }

                    // Clearing the flag lets onTouchEvent accept input again.
                    setPageSwitchingFlag(PagingScrollView.this, false);
                } else {
                    postDelayed(getSettleRunnable(PagingScrollView.this), getSwitchDelay(PagingScrollView.this));
                }
            }
        };

        if (hasEdgeFlag) {
            overscrollEffect = new OverscrollEffect();
        }

        // The content description is set to the log tag string.
        setContentDescription(logTag);
    }

    /**
     * Refresh is sent only when canUseDelegate holds, which requires both the global app flag and
     * a ready delegate.
     */
    private void dispatchDelegateUpdate() {
        if (canUseDelegate() && contentViewDelegate != null) {
            contentViewDelegate.refresh();
        }
    }

    /**
     * Called after each ACTION_UP so the next gesture starts with neither side blocked and no
     * recorded offset.
     */
    private void resetDragState() {
        leftEdgeBlocked = false;
        rightEdgeBlocked = false;
        lastDeltaX = 0;
        lastTouchX = 0;
    }

    /**
     * Scroll by the given amount and update the current page index accordingly.
     *
     * @param deltaX Amount to scroll horizontally
     * @param deltaY Amount to scroll vertically
     */
    private void scrollByAndUpdatePage(int deltaX, int deltaY) {
        // Zero deltas skip the scroll but still run the page-crossing check below.
        if (deltaY != 0 || deltaX != 0) {
            scrollBy(deltaX, deltaY);
        }

        // With width 1000 and currentIndex 2, a switch triggers only once scrollX is at most 1000
        // or at least 3000; scrollX 3000 gives page 3, clamped to pageCount - 1.
        int viewWidth = getWidth();
        // Switch the page once scrolled a full page away from the current one.
        if (getScrollX() <= (currentIndex - 1) * viewWidth ||
            getScrollX() >= (currentIndex + 1) * viewWidth) {
            int newPage = Math.max(0, Math.min(getScrollX() / viewWidth, pageCount - 1));

            if (newPage != currentIndex) {
                // changePage starts the animation and scheduleSettle, which sets the switching
                // flag, so onTouchEvent drops the rest of this drag until the page settles.
                changePage(newPage);
            }
        }
    }

    /**
     * Switch the page with animation (used for moving only one page away)
     * @param index The index of the page to move to (0-based)
     */
    private void scrollToPage(int index) {
        // Stops any running animation so startScroll below begins from the current scrollX.
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        // On an adjacent move, the incoming side page becomes the front page. Without a usable
        // delegate, the side slot is emptied so the caller must supply a new view; with one, the
        // slot is kept.
        if (index == currentIndex + 1 && hasNextPage()) {
            frontPage = nextPage;
            if (!canUseDelegate()) {
                nextPage = null;
            }
        } else if (index == currentIndex - 1 && hasPreviousPage()) {
            frontPage = previousPage;
            if (!canUseDelegate()) {
                previousPage = null;
            }
        }

        // Draws the front page above the current page while the animation runs.
        if (frontPage != null) {
            frontPage.bringToFront();
        }

        // A snap back to the same page does not refresh the delegate.
        if (index != currentIndex) {
            dispatchDelegateUpdate();
        }

        int pageWidth = getWidth();
        int startX = getScrollX();
        // With width 1080, scrollX 1300 and index 2, deltaX is 860, animated over 500 ms.
        int deltaX = pageWidth * index - startX;

        scroller.startScroll(startX, 0, deltaX, 0, 500);
        invalidate();
        scheduleSettle();
    }

    /**
     * Order matters: scrollToPage compares the target against the still-old currentIndex to choose
     * the incoming side view and decide on the delegate refresh; updating currentIndex first would
     * make it look like a snap back.
     */
    private void changePage(int newPage) {
        notifyPageSelected(newPage);
        scrollToPage(newPage);
        currentIndex = newPage;
    }

    private void notifyPageSelected(int newPage) {
        if (pageListener != null) {
            pageListener.onPageSelected(newPage);
        }
    }

    /**
     * Before the first layout, width and height fall back to this view's own layout params; a size
     * of 0 or a non-positive param makes layoutPageView do nothing.
     */
    private void layoutPage(View page, int pageIndex) {
        ViewGroup.LayoutParams params = getLayoutParams();
        layoutPageView(page, pageIndex,
            getWidth() > 0 ? getWidth() : (params != null ? params.width : 0),
            getHeight() > 0 ? getHeight() : (params != null ? params.height : 0));
    }

    /**
     * Acts only on pages that are direct children of the content container, placing each by left
     * margin: width 1080 and pageIndex 3 give leftMargin 3240.
     */
    private void layoutPageView(View page, int pageIndex, int width, int height) {
        // When children are laid out by layoutAllPages, their params are left untouched.
        if (layoutChildrenEnabled) {
            return;
        }
        if (page != null && page.getParent() == getContentView() && width > 0 && height > 0) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.leftMargin = width * pageIndex;

            if (page == currentView && isChildPutToCenter()) {
                // For centering, the page's existing params supply its requested size: a page 800
                // wide in a 1080 slot gets 140 added to its left margin.
                RelativeLayout.LayoutParams cLayoutParams = (RelativeLayout.LayoutParams) page.getLayoutParams();
                if (cLayoutParams != null) {
                    if (cLayoutParams.width > 0 && cLayoutParams.width < width) {
                        layoutParams.leftMargin += (width - cLayoutParams.width) / 2;
                        layoutParams.width = cLayoutParams.width;
                    }
                    if (cLayoutParams.height > 0 && cLayoutParams.height < height) {
                        layoutParams.topMargin = (height - cLayoutParams.height) / 2;
                        layoutParams.height = cLayoutParams.height;
                    }
                }
            }

            // Replaces the page's params in the container, which lays it out again.
            getContentView().updateViewLayout(page, layoutParams);
        }
    }

    /**
     * Runs only when the delegate is usable. The new screen size in dp is converted to pixels with
     * StyleUtils; a size of 0 falls back to this view's layout params.
     */
    private void relayoutOnConfigChange(View child, int pageIndex, Configuration newConfig) {
        if (!canUseDelegate()) {
            return;
        }
        int width = newConfig.screenWidthDp > 0
            ? app.data.StyleUtils.dpToPixelsRounded(newConfig.screenWidthDp, getContext())
            : getLayoutParams().width;
        int height = newConfig.screenHeightDp > 0
            ? app.data.StyleUtils.dpToPixelsRounded(newConfig.screenHeightDp, getContext())
            : getLayoutParams().height;

        layoutPageView(child, pageIndex, width, height);
    }

    /**
     * Velocity is in pixels per second (units of 1000 ms). Positive means the finger moves right,
     * toward the previous page. scrollOffset is positive when the content sits left of the current
     * page's start.
     */
    private int computeSnapPage() {
        VelocityTracker velocityTracker = this.velocityTracker;
        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
        final int initialVelocity = (int) velocityTracker.getXVelocity();

        int newPage = currentIndex;
        int viewWidth = getWidth();
        int scrollOffset = viewWidth * newPage - getScrollX();
        // Velocity pushes us to the next or previous page.
        if (initialVelocity > 1000 && currentIndex > 0) {
            // A fling back is refused if the content is displaced toward the next page, the left
            // side was blocked, or the offset changed sign since the last tracked sample.
            if (scrollOffset < 0 || leftEdgeBlocked || (scrollOffset * lastDeltaX < 0)) {
                // Scrolled the other way or reversed direction: stay on the current page.
            } else {
                newPage--;
            }
        } else if (initialVelocity < -1000 && currentIndex < pageCount - 1) {
            // Mirror of the case above for a fling toward the next page.
            if (scrollOffset > 0 || rightEdgeBlocked || (scrollOffset * lastDeltaX < 0)) {
                // Scrolled the other way or reversed direction: stay on the current page.
            } else {
                newPage++;
            }
        } else {
            // No page flipping, swipe didn't have enough velocity. But we do snapping.
            int targetPage = (getScrollX() + viewWidth / 2) / viewWidth;
            targetPage = Math.min(targetPage, currentIndex + 1);
            targetPage = Math.max(currentIndex - 1, targetPage);
            newPage = Math.max(0, Math.min(targetPage, pageCount - 1));
        }

        // finally, we're done with the intended index. Consult contentViewDelegate
        // about whether it's OK to switch.
        if (isDelegateReady() && !contentViewDelegate.canSelectPage(newPage)) {
            newPage = currentIndex;
        }

        return newPage;
    }

    /**
     * Samples only moves farther than touchSlop from the last tracked sample. The first sample
     * never blocks, because lastDeltaX starts at 0 and the product is then 0.
     */
    private void trackDragDirection(int currentMotionX) {
        if (Math.abs(lastTouchX - currentMotionX) > touchSlop) {
            // Mark the side as blocked when the drag reverses direction relative to the current page.
            int remainderDistance = currentIndex * getWidth() - getScrollX();
            // A sign change of the offset means the content crossed the current page's start.
            // Crossing to negative, toward the next page, blocks a later fling to the right side;
            // crossing to positive blocks the left.
            if (lastDeltaX * remainderDistance < 0) {
                if (remainderDistance < 0) {
                    rightEdgeBlocked = true;
                } else {
                    leftEdgeBlocked = true;
                }
            }
            lastDeltaX = remainderDistance;
            lastTouchX = currentMotionX;
        }
    }

    /**
     * Static accessors through which settleRunnable and OverscrollEffect read and change this
     * view's private state.
     */
    static boolean isDragging(PagingScrollView pagingScrollView) { return pagingScrollView.dragging; }

    static int getPageCountOf(PagingScrollView pagingScrollView) { return pagingScrollView.pageCount; }

    static Scroller getScroller(PagingScrollView pagingScrollView) { return pagingScrollView.scroller; }

    static int getTouchSlop(PagingScrollView pagingScrollView) { return pagingScrollView.touchSlop; }

    static int getSwitchDelay(PagingScrollView pagingScrollView) { return pagingScrollView.switchDelay; }

    static Runnable getSettleRunnable(PagingScrollView pagingScrollView) { return pagingScrollView.settleRunnable; }

    static void setDragging(PagingScrollView pagingScrollView, boolean dragging) { pagingScrollView.dragging = dragging; }

    static void setLastMotionX(PagingScrollView pagingScrollView, float lastMotionX) { pagingScrollView.lastMotionX = lastMotionX; }

    static void setPageSwitchingFlag(PagingScrollView pagingScrollView, boolean status) {
        pagingScrollView.setPageIsBeingSwitched(status);
    }

    // Computes the horizontal and vertical scroll deltas from the last down position,
    // clamped to the scrollable range of the content.
    private int[] computeOverscrollDelta(float currentX, float currentY) {
        // down minus current means a finger moving left yields a positive delta, scrolling content
        // right.
        int deltaX = (int) (downX - currentX);
        int deltaY = (int) (downY - currentY);

        // rightEdgeScroll is how far the content's right edge still extends past the viewport:
        // with child right 5000, scrollX 3000, width 1000 and no padding, it is 1000. Forward
        // deltas are clamped to it.
        int maxScrollX = getWidth() - getPaddingRight();
        int rightEdgeScroll = getChildAt(0).getRight() - getScrollX() - maxScrollX;
        int maxScrollY = getHeight() - getPaddingBottom();
        int bottomEdgeScroll = getChildAt(0).getBottom() - getScrollY() - maxScrollY;
        // Leftward deltas pass through unchanged unless scrollX is already at or below 0.
        if (deltaX < 0) {
            if (getScrollX() <= 0) {
                deltaX = 0;
            }
        } else if (deltaX > 0) {
            if (rightEdgeScroll > 0) {
                deltaX = Math.min(rightEdgeScroll, deltaX);
            } else {
                deltaX = 0;
            }
        }
        // Vertical deltas follow the same rules against the content's bottom edge.
        if (deltaY < 0) {
            if (getScrollY() <= 0) {
                deltaY = 0;
            }
        } else if (deltaY > 0) {
            if (bottomEdgeScroll > 0) {
                deltaY = Math.min(bottomEdgeScroll, deltaY);
            } else {
                deltaY = 0;
            }
        }

        return new int[]{deltaX, deltaY};
    }

    private void init(Context context) {
        // Touch slop and maximum fling velocity are scaled for this display's density.
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();

        scroller = new Scroller(context);
        currentIndex = 0;
        setAllowScroll(true);
        setChildPutToCenterEnabled(false);
        // Both flags start true so that the first layout reports the initial page and the first
        // measure sizes the current page.
        needsInitialScroll = true;
        needsMeasure = true;
        // The default container is the single direct child a HorizontalScrollView allows;
        // setContentView swaps it while keeping that single-child rule.
        contentView = new ContainerBaseView(context);
        addView(contentView);
        setHorizontalScrollBarEnabled(true);
    }

    /**
     * Marks whether a page switch is in progress.
     */
    private void setPageIsBeingSwitched(boolean status) {
        pageBeingSwitched = status;
    }

    private boolean isPageBeingSwitched() {
        return pageBeingSwitched;
    }

    /**
     * Invokes {@code super.onInterceptTouchEvent}. If it throws an IllegalArgumentException,
     * the dragging state is read from HorizontalScrollView's {@code mIsBeingDragged} field instead.
     *
     * @param event motion event
     * @return Whether dragging or not info retrieve by super.onInterceptTouchEvent.
     */
    private boolean safeSuperInterceptTouch(MotionEvent event) {
        // If the reflective read also fails because the field is missing or inaccessible, the
        // method returns false.
        boolean ret;
        try {
            ret = super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            ret = false;
            try {
                Field field = HorizontalScrollView.class.getDeclaredField("mIsBeingDragged");
                field.setAccessible(true);
                ret = (Boolean) field.get(this);
            } catch (NoSuchFieldException | IllegalAccessException ignore) {
                // Do nothing.
            }
        }
        return ret;
    }

    /**
     * Layout mode when all children are layout-ed according to their params, and the current view
     * is put aligned center.
     */
    private void layoutCenteredCurrent() {
        // Despite its name, right is the left coordinate of the current page's slot. With parent
        // width 1080, index 1 and page width 800, the page spans 1220 to 2020.
        int parentWidth = getMeasuredWidth();
        int parentHeight = getMeasuredHeight();
        View view = currentView;
        int right = currentIndex * parentWidth;
        int hMax = right + parentWidth;
        int top = 0;
        int vMax = parentHeight;

        if (view != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            if (params != null) {
                int width = params.width;
                if (width > 0 && width < parentWidth) {
                    right = right + (parentWidth - width) / 2;
                    hMax = right + width;
                }
                int height = params.height;
                if (height > 0 && height < parentHeight) {
                    top = (parentHeight - height) / 2;
                    vMax = top + height;
                }
            }
            // Let's lay it out by our hand.
            view.layout(right, top, hMax, vMax);
        }
    }

    /**
     * Layout mode when all children are layout'ed to fill the parent view. This mode forces all
     * children are filling the view.
     */
    private void layoutAllPages() {
        // The container is laid out to span all pages. Side pages sit one slot left and right of
        // the current slot, and the front page covers the current slot and is raised above it.
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        contentView.layout(0, 0, width * pageCount, height);
        if (hasPreviousPage()) {
            layoutSidePage(previousPage, width * (currentIndex - 1),
                0, width * currentIndex, height);
        }
        if (hasNextPage()) {
            layoutSidePage(nextPage, width * (currentIndex + 1),
                0, width * (currentIndex + 2), height);
        }
        if (hasFrontPage()) {
            layoutSidePage(frontPage, width * currentIndex,
                0, width * (currentIndex + 1), height);
            frontPage.bringToFront();
        }

        if (isChildPutToCenter()) {
            layoutCenteredCurrent();
        } else if (currentView != null) {
            // Without centering, the current page is anchored at its slot's top-left corner; hMax
            // and vMax are sizes, capped to smaller positive params.
            int right = width * currentIndex;
            int hMax = width;
            int vMax = height;
            int bottom = 0;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) currentView.getLayoutParams();
            if (params != null) {
                if (params.width > 0 && params.width < width) {
                    hMax = params.width;
                }
                if (params.height > 0 && params.height < height) {
                    vMax = params.height;
                }
            }
            currentView.layout(right, bottom, right + hMax, bottom + vMax);

            // When the current view is the scroll wrapper, its first child is laid out to the full
            // viewport if it has no params or fills the parent in both dimensions.
            if (currentView.equals(scrollContentView)) {
                ViewGroup vcv = (ViewGroup) currentView;
                if (vcv.getChildAt(0) != null) {
                    View child = vcv.getChildAt(0);
                    ViewGroup.LayoutParams childParams = child.getLayoutParams();
                    if (childParams == null || (childParams.width == LayoutParams.MATCH_PARENT && childParams.height == LayoutParams.MATCH_PARENT)) {
                        child.layout(0, 0, width, height);
                    }
                }
            }
        }
    }

    /**
     * Lays a side page into its slot, then sizes its first child from positive params or else to
     * fill the page.
     */
    private void layoutSidePage(View page, int left, int top, int right, int bottom) {
        page.layout(left, top, right, bottom);
        int viewWidth = right - left;
        int viewHeight = bottom - top;

        if (page instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) page;
            if (container.getChildAt(0) != null) {
                View child = container.getChildAt(0);
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                int childWidth = (lp != null && lp.width > 0) ? lp.width : viewWidth;
                int childHeight = (lp != null && lp.height > 0) ? lp.height : viewHeight;

                if (page == previousPage) {
                    // Once the viewport is entirely right of the previous page, the child is
                    // pushed against the page's right edge, next to the current page: a 1080 page
                    // with an 800 child puts the child at 280 to 1080.
                    if (getScrollX() >= page.getRight()) {
                        child.layout(viewWidth - childWidth, 0, viewWidth, childHeight);
                    } else {
                        child.layout(0, 0, childWidth, childHeight);
                    }
                } else if (page == nextPage || page == frontPage) {
                    child.layout(0, 0, childWidth, childHeight);
                }
            }
        }
    }

    /**
     * Decodes which pointer lifted. If it was the active one, tracking moves to the other of the
     * first two pointers, and velocity is cleared so the jump in position doesn't count as a
     * fling.
     */
    private void handlePointerUp(MotionEvent event) {
        int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
            MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointerId = event.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastMotionX = (int) event.getX(newPointerIndex);
            activePointerId = event.getPointerId(newPointerIndex);
            if (velocityTracker != null) {
                velocityTracker.clear();
            }
        }
    }

    /**
     * Removes the view holding the current page.
     */
    public void removeCurrentView() {
        // The wrapper stays in the container and is only emptied; the currentView field itself is
        // not cleared.
        if (scrollContentView != null && currentView == scrollContentView) {
            scrollContentView.removeAllViews();
        } else {
            contentView.removeView(currentView);
        }
    }

    /**
     * Removes the view holding the next page.
     */
    public void removeNextPage() {
        // Removal happens only while the page is still attached to the content container; the slot
        // is then cleared.
        if (hasNextPage()) {
            contentView.removeView(nextPage);
            nextPage = null;
        }
    }

    /**
     * Removes the view holding the view in front of current page.
     */
    public void removeFrontPage() {
        if (hasFrontPage()) {
            contentView.removeView(frontPage);
            frontPage = null;
        }
    }

    /**
     * Removes the view holding the previous page.
     */
    public void removePreviousPage() {
        if (hasPreviousPage()) {
            contentView.removeView(previousPage);
            previousPage = null;
        }
    }

    /**
     * Show the next page.
     *
     * @param view The view to fill the next page.
     * @return Whether the view has been added as the next page.
     */
    public boolean addNextPage(View view) {
        // Any existing next page is replaced. The call is refused on the last page or for a null
        // view. The view is detached from its old parent first, since an Android view can have
        // only one parent.
        if (hasNextPage()) {
            contentView.removeView(nextPage);
            nextPage = null;
        }
        if (currentIndex != pageCount - 1 && view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }

            nextPage = view;
            contentView.addView(view);
            layoutPage(nextPage, currentIndex + 1);
            return true;
        }
        return false;
    }

    /**
     * Set the current content page.
     *
     * @param currentPage   The view filling the current page
     * @param pageIndex     The index of the page to move to (0-based)
     * @return true if the current page has been set.
     */
    public boolean setCurrentItem(View currentPage, int pageIndex) {
        // Filter invalid request - page out of bound.
        if (pageIndex >= pageCount || pageIndex < 0 || currentPage == null) {
            return false;
        }
        // The old current view is detached from whatever holds it, the wrapper or the container;
        // this also detaches the wrapper when it was current, so it can be re-added below.
        if (this.currentView != null && this.currentView.getParent() != null) {
            ((ViewGroup) this.currentView.getParent()).removeView(this.currentView);
            this.currentView = null;
        }

        if (scrollContentView != null) {
            scrollContentView.removeAllViews();
            scrollContentView.addView(currentPage);
            contentView.addView(scrollContentView);
            this.currentView = scrollContentView;
        } else {
            contentView.addView(currentPage);
            this.currentView = currentPage;
        }
        // Every page is repositioned for the new index before currentIndex changes; null side
        // slots are skipped inside layoutPageView.
        layoutPage(currentView, pageIndex);
        if (hasFrontPage()) {
            layoutPage(frontPage, pageIndex);
            frontPage.bringToFront();
        }
        layoutPage(previousPage, pageIndex - 1);
        layoutPage(nextPage, pageIndex + 1);

        // Keeps the index being replaced before moving to the new one.
        previousIndex = currentIndex;
        currentIndex = pageIndex;

        return true;
    }

    /**
     * Add a view shown in front of the page at the given index.
     *
     * @param view      The view in front of the current page.
     * @param pageIndex The page that will be displayed in front of.
     */
    public void addFrontPage(View view, int pageIndex) {
        // Unlike the side-page adders, this takes any index and replaces the old front page even
        // when the same view is passed.
        if (hasFrontPage()) {
            contentView.removeView(frontPage);
        }

        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        frontPage = view;
        contentView.addView(frontPage, 0); //same as previous, index 0
        //layout the view on the page index
        layoutPage(frontPage, pageIndex);
        frontPage.bringToFront();
    }

    /**
     * Show the previous page.
     *
     * @param view The view to fill the previous page.
     * @return Whether the view has been added as the previous page.
     */
    public boolean addPreviousPage(View view) {
        // Any existing previous page is replaced. The call is refused on page 0 or for a null
        // view; insertion at index 0 puts it beneath later-added views in drawing order.
        if (hasPreviousPage()) {
            contentView.removeView(previousPage);
            previousPage = null;
        }
        if (currentIndex != 0 && view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }

            previousPage = view;
            contentView.addView(previousPage, 0);
            layoutPage(previousPage, currentIndex - 1);
            return true;
        }

        return false;
    }

    /**
     * Tell paging scroll view to update the settled index.
     */
    public void scheduleSettle() {
        // Removing pending callbacks first keeps at most one settle check queued, however often
        // this is called.
        setPageIsBeingSwitched(true);

        removeCallbacks(settleRunnable);
        postDelayed(settleRunnable, switchDelay);
    }

    @Override
    public boolean hasHitBound() {
        return !isAllowScroll();
    }

    @Override
    public void computeScroll() {
        // The framework calls this while drawing; as long as the scroller runs, the view jumps to
        // its position and requests another frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            if (overscrollEffect != null) {
                overscrollEffect.absorbFlingEdge();
            }
            postInvalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Edge glows are drawn after the content so they overlay it.
        super.draw(canvas);
        if (overscrollEffect != null) {
            overscrollEffect.drawEdges(canvas);
        }
    }

    public int getChildHitBoundType() {
        return childHitBoundType;
    }

    public ContainerBaseView getContentView() {
        return contentView;
    }

    public View getCurrentItem() {
        // Unwraps the scroll wrapper so callers get the page view they passed to setCurrentItem.
        return scrollContentView != null && currentView == scrollContentView ? scrollContentView.getChildAt(0) : currentView;
    }

    public int getCurrentSelectedIndex() {
        return currentIndex;
    }

    public int getHitBoundType() {
        return hitBoundType;
    }

    /**
     * A set delegate supplies the view even when it is not ready.
     */
    public View getPageContentView() {
        if (contentViewDelegate != null) {
            return contentViewDelegate.getDelegateContentView();
        } else {
            return scrollContentView != null && scrollContentView == currentView ? scrollContentView.getChildAt(0) : currentView;
        }
    }

    public int getPageCount() {
        return pageCount;
    }

    public PageListener getPageListener() {
        return pageListener;
    }

    public FrameLayout getScrollContentView() {
        return scrollContentView;
    }

    public boolean hasFrontPage() {
        // Each of these checks counts a slot only while its view is still attached to the content
        // container, so a view removed elsewhere no longer counts.
        return frontPage != null && frontPage.getParent() != null && frontPage.getParent() == contentView;
    }

    public boolean hasNextPage() {
        return nextPage != null && nextPage.getParent() != null && nextPage.getParent() == contentView;
    }

    public boolean hasPreviousPage() {
        return previousPage != null && previousPage.getParent() != null && previousPage.getParent() == contentView;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Only the side pages are repositioned here; the current page is resized by the next
        // measure pass.
        super.onConfigurationChanged(newConfig);
        // Recalculates layout params of previous and next page.
        relayoutOnConfigChange(previousPage, currentIndex - 1, newConfig);
        relayoutOnConfigChange(nextPage, currentIndex + 1, newConfig);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Both checks run on every event without short-circuiting, and interception happens only
        // when both report a drag.
        boolean gestureCaptureResult = gestureHelper.interceptTouchEvent(event);
        boolean isDragging = safeSuperInterceptTouch(event);

        boolean previous = dragging;
        dragging = gestureCaptureResult && isDragging;
        // When dragging starts, the pointer and position are recorded so onTouchEvent's first move
        // measures from here.
        if (!previous && dragging) {
            activePointerId = event.getPointerId(0);
            downX = event.getX();
            downY = event.getY();
        }
        return dragging;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // After the superclass layout, the first pass reports the initial page. Optional hand
        // layout runs next, and finally the scroll is pinned to the current page, overriding any
        // position the superclass left.
        super.onLayout(changed, l, t, r, b);

        if (needsInitialScroll) {
            notifyPageSelected(currentIndex);
            needsInitialScroll = false;
        }

        if (layoutChildrenEnabled) {
            layoutAllPages();
        }
        scrollTo(currentIndex * getWidth(), 0);

        // Forces the next measure pass to refit the current page.
        needsMeasure = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This view's own size comes from the spec, overridden by positive fixed layout params;
        // the raw spec sizes below are used for page geometry.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        if (getLayoutParams() != null) {
            if (getLayoutParams().width > 0) {
                width = getLayoutParams().width;
            }
            if (getLayoutParams().height > 0) {
                height = getLayoutParams().height;
            }
        }
        setMeasuredDimension(width, height);

        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        View child = currentView;

        // A ready delegate forces the current page to be refitted on every pass.
        if (isDelegateReady()) {
            needsMeasure = true;
        }

        if (child != null && needsMeasure) {
            // Let's measure the current page ourselves.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();
            if (params != null) {
                // The frame size is the viewport size. Anchor the top-left corner.
                if (params.width != width || params.height != height || params.leftMargin != width * currentIndex) {
                    params.width = width;
                    params.height = height;
                    params.leftMargin = width * currentIndex;
                }
            } else {
                // Add params if necessary.
                params = new RelativeLayout.LayoutParams(width, height);
                params.leftMargin = width * currentIndex;
                child.setLayoutParams(params);
            }
        }

        // The container is measured exactly at pageCount viewports wide; a current page that is
        // not a ViewGroup falls back to HorizontalScrollView's own measuring.
        if (child != null && child instanceof ViewGroup && needsMeasure) {
            // Measure the content view to span all pages at the measured size.
            int measureWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth() * pageCount, MeasureSpec.EXACTLY);
            int measureHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
            contentView.measure(measureWidth, measureHeight);

        } else if (child != null && !(child instanceof ViewGroup)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        // A running animation is retargeted to the current page at the new width: changing from
        // 1080 to 1920 at index 2 moves its end to 3840.
        if (!scroller.isFinished()) {
            int finalX = scroller.getFinalX();
            if (finalX != currentIndex * width) {
                scroller.setFinalX(currentIndex * width);
            }
        }

        // If the scroll is off the current page, it is smoothly brought back.
        int currentScrollX = getScrollX();
        if (currentScrollX != currentIndex * width) {
            smoothScrollTo(currentIndex * width, 0);
            invalidate();
        }

        needsMeasure = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The container is remeasured right away at pageCount times the new width, and the next
        // measure pass refits the current page.
        super.onSizeChanged(w, h, oldw, oldh);

        int measureWidth = MeasureSpec.makeMeasureSpec(pageCount * w, MeasureSpec.EXACTLY);
        int measureHeight = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        contentView.measure(measureWidth, measureHeight);

        needsMeasure = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Disabled until page switch finished.
        if (!isAllowScroll() || 0 != event.getEdgeFlags() || isPageBeingSwitched()) {
            return false;
        }

        final int action = event.getAction();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {

                // Touching down stops any running scroll animation.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }

                activePointerId = event.getPointerId(0);
                lastMotionX = event.getX();
                downX = lastMotionX;
                lastMotionY = event.getY();
                downY = lastMotionY;

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int activePointerIndex = event.findPointerIndex(activePointerId);
                // The active pointer can be missing from this event; the move is then logged and
                // skipped.
                if (activePointerIndex == -1) {
                    Log.e(logTag, "Invalid pointerId=" + activePointerId + " in onTouchEvent");
                    break;
                }
                final float y = event.getY(activePointerIndex);
                final float x = event.getX(activePointerIndex);
                final int currentMotionX = (int) x;

                // Direction tracking runs before this move is applied, so it sees the scroll
                // position from the previous event.
                trackDragDirection(currentMotionX);
                if (overscrollEffect != null) {
                    OverscrollEffect.dispatchDragEvent(overscrollEffect, event, activePointerIndex, currentMotionX, (int) (downX - x));
                }

                // The clamped deltas are applied, and a full-page crossing may start a page
                // change.
                int[] deltas = computeOverscrollDelta(x, y);
                scrollByAndUpdatePage(deltas[0], deltas[1]);

                // Resetting the down point makes the next move's delta incremental.
                lastMotionX = x;
                downX = lastMotionX;
                lastMotionY = y;
                downY = lastMotionY;

                break;
            }
            case MotionEvent.ACTION_UP:
                // Release either animates to a new page or snaps back to the current one, then
                // frees the tracker, lets the parent intercept again, releases the glows and
                // clears direction state.
                int newPage = computeSnapPage();

                // Finishing the swipe.
                if (newPage != currentIndex) {
                    changePage(newPage);
                } else {
                    scrollToPage(currentIndex);
                }

                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                getParent().requestDisallowInterceptTouchEvent(false);
                activePointerId = -1;
                if (overscrollEffect != null) {
                    overscrollEffect.releaseEdges();
                }
                resetDragState();
                break;

            // Cancel starts no snap animation; it only clears pointer, drag and tracker state and
            // releases the glows.
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                dragging = false;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                if (overscrollEffect != null && getChildCount() > 0) {
                    overscrollEffect.releaseEdges();
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(event);
                break;

        }
        // Once past the guard, every action is consumed, including ones not handled above.
        return true;
    }

    public boolean isAllowScroll() {
        return allowScroll;
    }

    public boolean isChildPutToCenter() {
        return childPutToCenter;
    }

    boolean isDelegateReady() {
        return contentViewDelegate != null && contentViewDelegate.isReady();
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // Focus changes may scroll to reveal a child; if the scroll moved, it is snapped back to
        // the current page.
        int oldX = getScrollX();
        super.requestChildFocus(child, focused);
        if (oldX != getScrollX()) {
            scrollTo(currentIndex * getWidth(), 0);
        }
    }

    boolean canUseDelegate() {
        // The delegate is used only when the global app flag is on and the delegate reports ready.
        return AppConfig.AppListener.isEnabled() && isDelegateReady();
    }

    public void setAllowScroll(boolean allowScroll) {
        this.allowScroll = allowScroll;
    }

    @Override
    public void setChildHitBoundType(int boundType) {
        childHitBoundType = boundType;
    }

    public void setChildPutToCenterEnabled(boolean centered) {
        childPutToCenter = centered;
    }

    /**
     * Children move from the old container to the new one from last to first, each inserted at
     * index 0, so A, B, C stays A, B, C. The old container is removed so this view keeps a single
     * child.
     */
    public void setContentView(ContainerBaseView contentView) {
        if (this.contentView != null) {
            for (int i = this.contentView.getChildCount() - 1; i >= 0; i--) {
                View child = this.contentView.getChildAt(i);
                this.contentView.removeView(child);
                contentView.addView(child, 0);
            }
            removeView(this.contentView);
        }
        this.contentView = contentView;

        if (getLayoutParams() != null) {
            // When this view has layout params, the new container gets pageCount times their
            // width.
            ViewGroup.LayoutParams vgp = new FrameLayout.LayoutParams(getLayoutParams().width * pageCount, getLayoutParams().height);
            this.contentView.setLayoutParams(vgp);
        }
        addView(this.contentView);
    }

    public void setContentViewDelegate(ContentViewDelegate contentViewDelegate) {
        this.contentViewDelegate = contentViewDelegate;
    }

    public void setCurrentSelectedIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    @Override
    public void setHitBoundType(int boundType) {
        hitBoundType = boundType;
    }

    public void setLayoutChildrenEnabled(boolean layoutChildren) {
        layoutChildrenEnabled = layoutChildren;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // The superclass applies the params first. With hand layout on, nothing else happens.
        // Otherwise positive fixed sizes resize the container to pageCount times the width and
        // reposition every page slot.
        super.setLayoutParams(params);
        if (layoutChildrenEnabled) {
            return;
        }
        if (params.width > 0 && params.height > 0) {
            if (getContentView() != null) {
                FrameLayout.LayoutParams vgp = new FrameLayout.LayoutParams(params.width * pageCount, params.height);
                updateViewLayout(getContentView(), vgp);
            }

            // Also layout all pages' new content area - we need it.
            layoutPage(currentView, currentIndex);
            layoutPage(frontPage, currentIndex);
            layoutPage(previousPage, currentIndex - 1);
            layoutPage(nextPage, currentIndex + 1);
        }
    }

    public void setPageCount(int pageCount) {
        // Only stores the count; the container width follows on the next pass that measures with
        // pageCount.
        this.pageCount = pageCount;
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    public void setScrollContentView(FrameLayout scrollContentView) {
        // Takes effect on the next setCurrentItem call.
        this.scrollContentView = scrollContentView;
    }

    /**
     * Whether the view is scrolling to next page, which means the view is not stable at a page.
     */
    public boolean isNotAtPage() {
        // With width 1080 and index 1, scrollX 1080 gives false, and any scrollX in between gives
        // true.
        int viewWidth = getWidth();
        return (getScrollX() != currentIndex * viewWidth);
    }

    /**
     * Class that wraps all overscroll drawing related functionality.
     */
    class OverscrollEffect {
        /**
         * Inner class that reads the outer view's scroll, size and padding directly.
         * overscrollDistance is read from ViewConfiguration.
         */
        private int overscrollDistance;
        private EdgeEffect leftEdge;
        private EdgeEffect rightEdge;

        public OverscrollEffect() {
            overscrollDistance = ViewConfiguration.get(getContext()).getScaledOverscrollDistance();
            // A new instance always has null edges here, so both edge effects are created in every
            // constructor call.
            if (leftEdge == null) {
                Context context = getContext();
                leftEdge = new EdgeEffect(context);
                rightEdge = new EdgeEffect(context);
            }
        }

        static void dispatchDragEvent(OverscrollEffect effect, MotionEvent event, int pointerIndex, int x, int deltaX) {
            effect.handleOverscrollDrag(event, pointerIndex, x, deltaX);
        }

        /**
         * With a single page, the outer view never scrolls horizontally, so the scroll of the page
         * content's parent is used instead.
         */
        private int getOverscrollScrollX() {
            int scrollX = getScrollX();
            if(getPageCountOf(PagingScrollView.this) == 1) {
                View pageView = getPageContentView();
                if(pageView != null)
                    scrollX = ((ViewGroup)pageView.getParent()).getScrollX();
            }
            return scrollX;
        }

        /**
         * Only move events matter. Once the drag passes the touch slop, the parent is told not to
         * intercept and the delta is reduced by the slop, so the glow starts without a jump: slop
         * 16 and delta 40 give 24.
         */
        private void handleOverscrollDrag(MotionEvent event, int pointerIndex, int x, int deltaX) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    if (!isDragging(PagingScrollView.this) && Math.abs(deltaX) > getTouchSlop(PagingScrollView.this)) {
                        final ViewParent parent = getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }

                        setDragging(PagingScrollView.this, true);
                        if (deltaX > 0) {
                            deltaX -= getTouchSlop(PagingScrollView.this);
                        } else {
                            deltaX += getTouchSlop(PagingScrollView.this);
                        }
                    }

                    if (isDragging(PagingScrollView.this)) {
                        setLastMotionX(PagingScrollView.this, x);
                        final int oldX = getOverscrollScrollX();
                        final int oldY = getScrollY();
                        final int range = getOverscrollRange();
                        final int overScrollMode = getOverScrollMode();
                        // Overscroll is allowed always, or only when the content is wider than the
                        // viewport under OVER_SCROLL_IF_CONTENT_SCROLLS.
                        boolean canOverscroll = overScrollMode == View.OVER_SCROLL_ALWAYS || (overScrollMode == View.OVER_SCROLL_IF_CONTENT_SCROLLS && range > 0);
                        int newScrollX = oldX + deltaX;
                        if (canOverscroll) {
                            if (newScrollX < 0) {
                                // The pull amount is the delta as a fraction of the width. The
                                // finger's y is inverted for the left edge because drawEdges
                                // rotates that canvas by 270 degrees.
                                leftEdge.onPull((float) deltaX / getWidth(), 1.f - event.getY(pointerIndex) / getHeight());
                                if (!rightEdge.isFinished()) {
                                    rightEdge.onRelease();
                                }
                            } else if (newScrollX > range) {
                                // Pulling one edge releases the other so only one glow grows.
                                rightEdge.onPull((float) deltaX / getWidth(), event.getY(pointerIndex) / getHeight());
                                if (!leftEdge.isFinished()) {
                                    leftEdge.onRelease();
                                }
                            }
                            // Another animation frame is requested while either glow is still
                            // active.
                            if (leftEdge != null && (!leftEdge.isFinished() || !rightEdge.isFinished())) {
                                postInvalidateOnAnimation();
                            }
                        }
                    }
                    break;
                }
            }
        }

        /**
         * Absorb velocity.
         */
        public void absorbFlingEdge() {
            // When the fling crosses an end this frame, going from at least 0 to below 0 or from
            // at most range to beyond it, the scroller's current velocity is fed into that edge's
            // glow.
            if (!getScroller(PagingScrollView.this).computeScrollOffset()) {
                return;
            }
            int oldX = getScrollX();
            int oldY = getScrollY();
            int x = getScroller(PagingScrollView.this).getCurrX();
            int y = getScroller(PagingScrollView.this).getCurrY();

            if (oldX != x || oldY != y) {
                final int range = getOverscrollRange();
                final int overScrollMode = getOverScrollMode();
                boolean canOverscroll = overScrollMode == View.OVER_SCROLL_ALWAYS
                    || (overScrollMode == View.OVER_SCROLL_IF_CONTENT_SCROLLS && range > 0);

                if (canOverscroll) {
                    if (x < 0 && oldX >= 0) {
                        leftEdge.onAbsorb((int) getScroller(PagingScrollView.this).getCurrVelocity());
                    } else if (x > range && oldX <= range) {
                        rightEdge.onAbsorb((int) getScroller(PagingScrollView.this).getCurrVelocity());
                    }
                }
            }
        }

        /**
         * The left glow is rotated to run along the view's height and follows scrollX when it is
         * negative. The right glow is rotated the other way and moved to the content's right end,
         * or to the viewport's right edge for a single page.
         */
        public void drawEdges(Canvas canvas) {
            if (leftEdge != null) {
                final int scrollX = getScrollX();

                if (!leftEdge.isFinished()) {
                    final int restoreCount = canvas.save();
                    final int width = getHeight() - getPaddingTop() - getPaddingBottom();

                    canvas.rotate(270);
                    canvas.translate(-width + getPaddingTop(), Math.min(0, scrollX));
                    leftEdge.setSize(width, getWidth());
                    if (leftEdge.draw(canvas)) {
                        postInvalidateOnAnimation();
                    }
                    canvas.restoreToCount(restoreCount);
                }

                if (!rightEdge.isFinished()) {
                    final int restoreCount = canvas.save();
                    final int width = getWidth();
                    final int height = getHeight() - getPaddingTop() - getPaddingBottom();

                   canvas.rotate(90);
                    if (getPageCountOf(PagingScrollView.this) == 1) {
                        canvas.translate(-getPaddingTop(), -width);
                    } else {
                        canvas.translate(-getPaddingTop(), -(Math.max(getOverscrollRange(), scrollX) + width));
                    }
                    rightEdge.setSize(height, width);
                    if (rightEdge.draw(canvas)) {
                        postInvalidateOnAnimation();
                    }
                    canvas.restoreToCount(restoreCount);
                }
            }
        }

        /**
         * @return Horizontal scroll range: how much wider the content is than the visible area.
         */
        public int getOverscrollRange() {
            // Multi-page views measure the content container; a single page measures its page
            // content view. Content 3240 wide in a 1080 viewport with no padding gives 2160;
            // narrower content gives 0.
            int range = 0;
            final int childCount = getChildCount();
            if (childCount > 0) {
                View child;
                if (getPageCountOf(PagingScrollView.this) > 1) {
                    child = getChildAt(0);
                } else {
                    child = getPageContentView();
                    if (child == null) {
                        return 0;
                    }
                }
                int paddingLeft = getPaddingLeft();
                int paddingRight = getPaddingRight();
                range = Math.max(0, child.getWidth() - (getWidth() - paddingLeft - paddingRight));
            }
            return range;
        }

        /**
         * Both glows are released only while a drag is active, letting them animate back.
         */
        public void releaseEdges() {
            if (isDragging(PagingScrollView.this)) {
                if (leftEdge != null) {
                    leftEdge.onRelease();
                    rightEdge.onRelease();
                }
            }
        }
    }

}
