/*
 * Hosts a ViewPager and a draggable info window in a RelativeLayout, letting the user drag or
 * fling the info window vertically between resting tops while horizontal swipes page the pager.
 * Touches pass through onInterceptTouchEvent and then onTouchEvent, which fixes one drag direction
 * per gesture: horizontal movement goes to the pager and vertical movement goes to ViewDragHelper.
 * TouchCallback records the dragged top in currentTop and requests layout, and onLayout places
 * both the info window and the pager at that top. Settling animations start in smoothSlideTo or
 * onViewReleased and are advanced frame by frame in computeScroll. Parent height and the resting
 * tops are read once, on the first layout, by measureOnce.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.adapter.ReportPagerAdapter;
import app.auth.PagePairFragment;
import com.ralrerix.android.R;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.DraggableInfoWindowController;

public class DragViewPager extends RelativeLayout implements Highlightable {
    public static final String TAG = DragViewPager.class.getSimpleName();
    /**
     * Comes from the headerHeight layout attribute; when it is zero, measureOnce replaces it with
     * the info window's measured height.
     */
    private int headerHeight;
    private int parentHeight;
    private ViewPager pager;
    private View infoWindow;
    /**
     * Top in pixels shared by the info window and the pager; measureOnce sets it to parentHeight,
     * and each drag callback updates it.
     */
    private int currentTop;
    /**
     * Resting top where only a strip of headerHeight pixels shows, e.g. parentHeight 1000 and
     * headerHeight 100 give 900.
     */
    private int lowerTop;
    private final ViewDragHelper dragHelper;
    /**
     * Recomputed on every layout as parentHeight minus the info window height; it is the vertical
     * drag range and the divisor for slideOffset.
     */
    private int slideRange;
    private float slideOffset;
    /**
     * The constructor overwrites this default with the layout attribute, which falls back to 0;
     * zero switches onViewReleased to velocity-based settling.
     */
    private int anchorPercent = 30;
    private DraggableInfoWindowController controller;
    private FragmentManager fragmentManager;
    private LayoutInflater inflater;
    private GestureListener gestureListener;
    private GestureDetector gestureDetector;
    private boolean measured = false;
    private ReportPagerAdapter pagerAdapter;
    /**
     * Only page selection is used, and it is forwarded to the adapter's listeners; it is
     * registered only when pagerAdapter has been created.
     */
    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            Log.i(TAG, "page selected = " + position);
            pagerAdapter.getListeners().dispatchPageSelected(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private enum DragDirection {Horizontal, Vertical}

    /**
     * Null until a gesture moves past half the touch slop, then fixed for the rest of that
     * gesture.
     */
    private DragDirection dragDirection;
    private float downX, downY;
    /**
     * Null between gestures; while set, onTouchEvent ignores events whose action pointer differs
     * from it.
     */
    private Integer activePointerId;
    private boolean pagingEnabled = false;
    private MotionEvent lastEvent;

    public DragViewPager(Context context) {
        this(context, null);
    }

    /**
     * Converts the percentage to pixels from the top of the parent, e.g. parentHeight 1000 and
     * anchorPercent 30 give 0.3 and an anchor of 300.
     */
    private int getAnchorPoint() {
        float anchorPercentFloat = (float) (anchorPercent / 100.0);
        int anchorPoint = (int) (parentHeight * anchorPercentFloat);
        return anchorPoint;
    }

    private int getLowerTop() {
        return lowerTop;
    }

    /**
     * Drag rules for ViewDragHelper; only the info window can be moved, and every position change
     * is turned into a relayout.
     */
    private class TouchCallback extends ViewDragHelper.Callback {

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            DragViewPager.this.currentTop = top;
            slideOffset = (float) top / slideRange;

            // onLayout positions both children from currentTop, so without this relayout the next
            // layout pass would put the info window back at its old top.
            DragViewPager.this.requestLayout();

        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == infoWindow;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return slideRange;
        }

        /**
         * Keeps the top between the padding and the point where the window's bottom meets this
         * view's bottom, e.g. height 1000 and window 200 with no padding give 0 to 800.
         */
        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            final int topBound = getPaddingTop();
            final int bottomBound = getHeight() - infoWindow.getHeight() - infoWindow.getPaddingBottom();

            return Math.min(Math.max(top, topBound), bottomBound);
        }

        /**
         * With an anchor, a release below it snaps to whichever of anchor or lowerTop is nearer,
         * e.g. anchor 300, lowerTop 900, top 700 gives 400 against 200, so lowerTop. A release
         * above it snaps to 0 when 0 is nearer, e.g. top 100. Without an anchor, a downward
         * velocity, or no velocity past half the range, settles at padding plus slideRange;
         * otherwise it settles at the padding.
         */
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int top = getPaddingTop();
            if (anchorPercent != 0) {
                top = getAnchorPoint();
                int currentTop = infoWindow.getTop();
                if (currentTop < 0 || currentTop > top) {
                    int dist1, dist2;
                    dist1 = currentTop - top;
                    dist2 = getLowerTop() - currentTop;
                    if (dist1 > dist2) {
                        top = getLowerTop();
                    }
                } else {
                    if (top - currentTop > currentTop) {
                        top = 0;
                    }
                }
            } else {
                if (yvel > 0 || (yvel == 0 && slideOffset > 0.5f)) {
                    top += slideRange;
                }
            }
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), top);
            // Starts the computeScroll loop that advances the settle animation.
            DragViewPager.this.invalidate();
        }
    }

    /**
     * Turns vertical flings into slides between the top, the anchor and lowerTop.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private final String simpleName = GestureListener.class.getSimpleName();

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false lets the down event reach the ACTION_DOWN handling in onTouchEvent
            // instead of being consumed here.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (Math.abs(velocityY) > Math.abs(velocityX)) {
                // A gesture already locked to horizontal keeps flowing to the pager.
                if (dragDirection != null && dragDirection == DragDirection.Horizontal) {
                    return false;
                }

                // Downward flings move one step down: from the band above the anchor to the
                // anchor, and from the anchor band to lowerTop; upward flings move one step the
                // other way.
                if (velocityY > 0) {
                    // on fling to lower position
                    if (infoWindow.getTop() >= 0 && infoWindow.getTop() < getAnchorPoint()) {
                        DragViewPager.this.smoothSlideTo(getAnchorPoint());
                    } else if (infoWindow.getTop() >= getAnchorPoint() && infoWindow.getTop() <= getLowerTop()) {
                        DragViewPager.this.smoothSlideTo(getLowerTop());
                    }
                } else {
                    // on fling up
                    if (infoWindow.getTop() <= getLowerTop() && infoWindow.getTop() >= getAnchorPoint()) {
                        DragViewPager.this.smoothSlideTo(getAnchorPoint());
                    } else if (infoWindow.getTop() <= getAnchorPoint()) {
                        DragViewPager.this.smoothSlideTo(0);
                    }
                }
                // Consuming the fling stops onTouchEvent from handling this event any further.
                return true;
            }
            return false;
        }
    }

    public DragViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.dragViewPager);

        try {
            // Both attributes default to 0, so a layout without them has no anchor and takes its
            // header height from the measured info window.
            anchorPercent = attributes.getInteger(R.styleable.dragViewPager_anchorPercent, 0);
            headerHeight = (int) attributes.getDimension(R.styleable.dragViewPager_headerHeight, 0);
        } catch (Exception e) {
            Log.e(TAG, "Error in getting values from layout xml");
        } finally {
            attributes.recycle();
        }

        dragHelper = ViewDragHelper.create(this, 1.0f, new TouchCallback());

        inflater = (LayoutInflater) context.getSystemService(Context.
                LAYOUT_INFLATER_SERVICE);

        // Inflating with attachToRoot true returns this view itself, so v and this find the same
        // children.
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.dragViewPager, this, true);

        pager = (ViewPager) v.findViewById(R.id.viewPager);

        infoWindow = (RelativeLayout) this.findViewById(R.id.infoWindow);

        // Gestures and the pager adapter exist only when hosted by DocumentViewerActivity;
        // onTouchEvent skips gestureDetector when it is absent.
        if (context instanceof DocumentViewerActivity) {
            fragmentManager = ((DocumentViewerActivity) context).getSupportFragmentManager();
            gestureListener = new GestureListener();
            gestureDetector = new GestureDetector(context, gestureListener);
            pagerAdapter = new ReportPagerAdapter(pager, fragmentManager);
            pager.addOnPageChangeListener(pageListener);
        }
    }


    @Override
    public void clearHighlight() {
        pageListener = null;
        gestureListener = null;
    }

    /**
     * Runs from onLayout while parentHeight is zero, so the parent must already have its height.
     * currentTop starts at parentHeight, which puts the info window just below the visible area.
     * The measured flag limits this to one run, and requestLayout makes a second pass with the new
     * values.
     */
    private void measureOnce() {
        if (!measured) {
            parentHeight = ((ViewGroup) getParent()).getHeight();

            if (headerHeight == 0) {
                headerHeight = infoWindow.getMeasuredHeight();
            }

            lowerTop = parentHeight - headerHeight;
            currentTop = parentHeight;

            requestLayout();
            measured = true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        final int action = MotionEventCompat.getActionMasked(ev);

        // Only a down event can be intercepted; every other action cancels any helper drag and
        // falls back to the default handling.
        if (action != MotionEvent.ACTION_DOWN) {
            dragHelper.cancel();
            return super.onInterceptTouchEvent(ev);
        }

        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            dragHelper.cancel();
            return false;
        }

        final float x = ev.getX();
        final float y = ev.getY();

        // A down over the info window is intercepted so the whole gesture is routed to
        // onTouchEvent.
        boolean interceptTap = dragHelper.isViewUnder(infoWindow, (int) x, (int) y);

        return interceptTap;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (parentHeight == 0) {
            measureOnce();
        }

        // Both children are laid out from currentTop: the info window keeps its measured height,
        // and the pager fills from currentTop down to parentHeight.
        slideRange = (parentHeight - infoWindow.getMeasuredHeight());
        infoWindow.layout(0, currentTop, right, currentTop + infoWindow.getMeasuredHeight());
        pager.layout(0, currentTop, right, parentHeight);

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Multi-touch gestures are not handled at all.
        if (ev.getPointerCount() > 1) {
            return false;
        }

        // A consumed vertical fling ends handling here; the detector exists only in
        // DocumentViewerActivity.
        if (gestureDetector != null && gestureDetector.onTouchEvent(ev)) {
            return true;
        }

        final int action = ev.getAction();

        final float x = ev.getX();
        final float y = ev.getY();

        if (activePointerId != null && ev.getPointerId(ev.getActionIndex()) != activePointerId) {
            return false;
        }

        // Whether the touch point lies over the info window; the final return value and the tap
        // toggle depend on it.
        boolean fromDrag = dragHelper.isViewUnder(infoWindow, (int) x, (int) y);

        switch (action & MotionEvent.ACTION_MASK) {
            // The down event goes to both the helper and the pager, so either one can take over
            // once the drag direction is known.
            case MotionEvent.ACTION_DOWN: {
                downX = x;
                downY = y;
                activePointerId = ev.getPointerId(ev.getActionIndex());

                dragDirection = null;

                setPagingEnabled(false);

                lastEvent = ev;

                dragHelper.processTouchEvent(ev);
                pager.onTouchEvent(ev);


                break;
            }

            case MotionEvent.ACTION_MOVE: {
                Log.i(TAG, "onTouch Move");

                if (pagingEnabled) {
                    return pager.onTouchEvent(ev);
                }

                // Direction is chosen at half the touch slop, e.g. a slop of 16 locks after 8
                // pixels of dominant movement.
                float xDiff = Math.abs(x - downX);
                float yDiff = Math.abs(y - downY);
                int touchSlop = dragHelper.getTouchSlop() / 2;

                if (dragDirection == null) {
                    if (xDiff > yDiff && xDiff > touchSlop) {

                        dragDirection = DragDirection.Horizontal;

                        setPagingEnabled(true);

                        // Cancels the helper so a vertical drag cannot also start during
                        // horizontal paging.
                        dragHelper.cancel();

                        return true;

                    } else if (yDiff > xDiff && yDiff > touchSlop) {
                        dragDirection = DragDirection.Vertical;

                        setPagingEnabled(false);

                        // A vertical move that starts outside the info window gets the default
                        // handling instead of driving the helper.
                        if (!isPointInsideView(infoWindow, (int) x, (int) y)) {
                            return super.onTouchEvent(ev);

                        }
                    } else {
                        // Movement still under the threshold is consumed while the direction is
                        // undecided.
                        return true;
                    }
                } else {
                    switch (dragDirection) {
                        case Horizontal: {
                            if (xDiff > yDiff) {
                                return this.pager.onTouchEvent(ev);
                            } else {
                                return super.onTouchEvent(ev);
                            }
                        }
                        case Vertical: {
                            dragHelper.processTouchEvent(ev);

                            return true;
                        }
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                activePointerId = null;

                if (pagingEnabled) {
                    dragDirection = null;
                    lastEvent = null;

                    setPagingEnabled(false);

                    return pager.onTouchEvent(ev);
                }

                final float xDiff = x - downX;
                final float yDiff = y - downY;
                int slop = dragHelper.getTouchSlop();

                // Compares squared distances, e.g. slop 16 and a move of (3, 4) give 25 below 256,
                // so a short tap on the info window toggles it between the anchor and lowerTop.
                if (xDiff * xDiff + yDiff * yDiff < slop * slop && fromDrag) {

                    if (isAtAnchor()) {
                        smoothSlideTo(getLowerTop());
                    } else {
                        smoothSlideTo(getAnchorPoint());
                    }

                    return true;
                } else if (dragDirection != null && dragDirection == DragDirection.Vertical) {
                    lastEvent = null;

                    setPagingEnabled(false);

                    dragDirection = null;

                    // Passing the up event lets the helper call onViewReleased, which starts the
                    // settle animation.
                    dragHelper.processTouchEvent(ev);

                    return dragHelper.shouldInterceptTouchEvent(ev) || fromDrag;

                } else {
                    dragDirection = null;
                    lastEvent = null;

                    setPagingEnabled(false);
                }
            }
        }

        // Reached when no earlier branch returned; the event counts as handled when it lies over
        // the info window or the pager.
        boolean isPointInVP = (fromDrag && isPointInsideView(infoWindow, (int) x, (int) y)) || (isPointInsideView(pager, (int) x, (int) y));

        return isPointInVP;

    }

    /**
     * The argument is an offset below the top padding; the result says whether an animation
     * started, and computeScroll keeps it running.
     */
    private boolean smoothSlideTo(int slideOffset) {
        Log.i(TAG, "smooth slide to " + slideOffset);
        Log.i(TAG, "visibility = " + this.getVisibility());

        int top = (int) (getPaddingTop() + slideOffset);

        if (dragHelper.smoothSlideViewTo(infoWindow, infoWindow.getLeft(), top)) {
            ViewCompat.postInvalidateOnAnimation(this);
            return true;
        }
        return false;
    }

    /**
     * x and y are local to this view; they are moved into screen coordinates and tested against
     * the view's screen rectangle, with the right and bottom edges excluded.
     */
    private boolean isPointInsideView(View view, int x, int y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        int[] dvpLoc = new int[2];
        DragViewPager.this.getLocationOnScreen(dvpLoc);

        x += dvpLoc[0];
        y += dvpLoc[1];

        if (x >= location[0] && x < location[0] + view.getWidth()
                && y >= location[1] && y < location[1] + view.getHeight()) {
            return true;
        }
        return false;
    }

    @Override
    public void computeScroll() {
        // Called on every animation frame; it keeps asking for frames until the helper reports
        // that settling has ended.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public DraggableInfoWindowController getController() {
        return this.controller;
    }

    public ViewPager getPager() {
        return this.pager;
    }

    public ReportPagerAdapter getPagerAdapter() {
        return this.pagerAdapter;
    }

    public int getanchorPercent() {
        return this.anchorPercent;
    }

    /**
     * Casts the cached fragment at this position to PagePairFragment and returns its secondary
     * container; getRightView returns the primary one.
     */
    public View getLeftView(int position) {
        PagePairFragment f = (PagePairFragment) this.getPagerAdapter().getCachedFragment(position);
        return f.getSecondaryContainer();
    }

    public View getRightView(int position) {
        PagePairFragment f = (PagePairFragment) this.getPagerAdapter().getCachedFragment(position);
        return f.getPrimaryContainer();
    }

    /**
     * Both show and hide animate only while the pager is visible; hiding slides the window down to
     * parentHeight, below the visible area.
     */
    public void showInfoWindow() {
        if (this.pager != null && pager.getVisibility() == View.VISIBLE) {
            smoothSlideTo(lowerTop);
        }
    }

    public void hideInfoWindow(String msg) {
        Log.i(TAG, "hideInfoWindow " + msg);

        if (this.pager != null && pager.getVisibility() == View.VISIBLE) {
            smoothSlideTo(parentHeight);
        }
    }

    public void setController(DraggableInfoWindowController controller) {
        this.controller = controller;
    }

    public void setPagingEnabled(boolean val) {
        this.pagingEnabled = val;
    }

    private String getNextElementId() {
        return "";
    }

    /**
     * Exact pixel comparison, so it is false while the window is animating past the anchor.
     */
    public boolean isAtAnchor() {
        return getAnchorPoint() == infoWindow.getTop();
    }

    /**
     * From the anchor the window slides down to lowerTop; from any other top it slides off to
     * parentHeight.
     */
    public void toggleInfoWindow(){
        if (this.isAtAnchor()) {
            showInfoWindow();
        } else {
            hideInfoWindow("DragViewPager::mapTouched");
        }
    }
}
