/*
 * Shows a popover inside a full-size background container that is added to an anchor ViewGroup.
 * attachToParent moves the container into the anchor and adds this view at the given rect. It
 * stores the anchor point and tip direction, then calls layoutPopover, which sizes the body,
 * places the tip, the optional title bar, the content and the body background. Touches pass to a
 * nested scroll helper for interception, and onTouchEvent turns fast releases into swipe
 * callbacks. scrollTo clamps scrolling to the children's bounds. dismiss hides the keyboard and
 * removes the container, either at once or after the controller's animation.
 */
package com.ralrerix.android.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.ui.controller.PopoverController;
import com.ralrerix.android.ui.controller.PopoverController.AnchorTipPointing;

import app.routing.DeviceUtils;
import com.ralrerix.android.R;
import app.data.StyleUtils;

import java.util.Iterator;
import java.util.List;

/**
 * Acts as the background container's delegate: a tap on the background dismisses the popover, and
 * touch-downs on the controller's extra views are consumed there.
 */
public class PopoverView extends SimpleRelativeLayout implements PopoverBackgroundContainerView.BackgroundTouchListener {

    /**
     * Fired from onTouchEvent on ACTION_UP when the velocity on an axis passes 1000 px per second;
     * one horizontal and one vertical callback can both fire for the same gesture.
     */
    public interface OnSwipeListener {
        void onSwipeLeft(View v);
        void onSwipeUp(View v);
        void onSwipeRight(View v);
        void onSwipeDown(View v);
    }

    /**
     * The ViewGroup that holds backgroundContainer; dismiss removes the container from it.
     */
    private ViewGroup anchorParent;
    private PopoverBackgroundContainerView backgroundContainer;
    private PopoverController controller;
    /**
     * Tip direction read by every layout step; the constructor sets it to none only for popovers
     * that are not full screen, and attachToParent and computeSize overwrite it.
     */
    private AnchorTipPointing anchorTip;
    /**
     * Sizes from computeSize: the "excluding tip" pair is the body (content plus padding and
     * header), and popoverWidth/popoverHeight add the tip's length on the axis it points.
     */
    private int popoverWidth;
    private int popoverHeight;
    private int widthExcludingTip;
    private int heightExcludingTip;
    /**
     * Position in this view's coordinates where the tip's anchorOffset is placed; while it is null
     * the tip view is built but never added.
     */
    private Point anchorPoint;
    /**
     * Posted once, 20 ms after the next width change, then cleared by onSizeChanged.
     */
    private Runnable oneTimeRunnable;
    private PopoverTip tipView;
    private View graphTooltipContainer;
    private TextView titleView;
    private View divider;
    private View backgroundView;

    /**
     * Header and divider heights in dp, converted to pixels wherever they are used.
     */
    private static int HEADER_HEIGHT = 48;
    private static int DIVIDER_HEIGHT = 2;

    private NestedScrollHelper nestedScrollHelper;
    private int maxFlingVelocity;
    /**
     * Pointer whose motion feeds the velocity reads; -1 after a gesture ends or is cancelled.
     */
    private int activePointerId;
    private float lastX;
    private float lastY;
    /**
     * Reused by onSizeChanged for the focused view's rect, so no Rect is allocated on each resize.
     */
    private final Rect tempRect = new Rect();
    private VelocityTracker velocityTracker;
    private OnSwipeListener swipeListener;
    /**
     * The previous onInterceptTouchEvent decision; used to detect the moment interception starts
     * and cleared on ACTION_CANCEL.
     */
    private boolean touchIntercepted = false;
    boolean touchConsumed = false;

    public PopoverView(Context context, PopoverController controller) {
        super(context);
        this.controller = controller;
        backgroundContainer = new PopoverBackgroundContainerView(context, null);
        backgroundContainer.setDelegate(this);

        // The body background is added before any other child, so the tip, title bar and content
        // added later draw over it.
        if (!controller.isFullScreen()) {
            backgroundView = new View(context);
            backgroundView.setBackgroundResource(R.drawable.popoverBackground);
            addView(backgroundView);
            anchorTip = AnchorTipPointing.EnumAnchorTipPointingNone;
        }
        graphTooltipContainer = null;
        nestedScrollHelper = new NestedScrollHelper(this);
        // Upper bound passed to computeCurrentVelocity so fling speeds are capped to the platform
        // limit.
        maxFlingVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();

        this.setContentDescription("PopoverView");
    }

    /**
     * Returns TIP_WIDTH minus the tip's overlap with the body: 1dp up, 9dp down, 5dp left or
     * right. With no tip, both terms are 0. Example at 2 px per dp, pointing down: 24 - 18 = 6 px.
     */
    public static int computeTipOffset(AnchorTipPointing anchorTip) {
        int offset = (anchorTip != AnchorTipPointing.EnumAnchorTipPointingNone) ? PopoverTip.TIP_WIDTH : 0;

        int dpInsets = 0;
        switch (anchorTip) {
            case EnumAnchorTipPointingUp:
                dpInsets = 1;
                break;
            case EnumAnchorTipPointingDown:
                dpInsets = 9;
                break;
            case EnumAnchorTipPointingLeft:
            case EnumAnchorTipPointingRight:
                dpInsets = 5;
                break;
        }

        return offset - StyleUtils.dpToPixelsRounded(dpInsets, null);
    }

    /**
     * Length the tip adds to the popover along the axis it points, as computeSize adds it: the
     * tip size minus its overlap with the body (5dp for side tips, 1dp up, 9dp down), 0 for none.
     */
    public static int getTipLength(AnchorTipPointing anchorTip) {
        switch (anchorTip) {
            case EnumAnchorTipPointingLeft:
            case EnumAnchorTipPointingRight:
                return PopoverTip.getTipWidth(anchorTip, null) - StyleUtils.dpToPixelsRounded(5, null);
            case EnumAnchorTipPointingUp:
                return PopoverTip.getTipHeight(anchorTip, null) - StyleUtils.dpToPixelsRounded(1, null);
            case EnumAnchorTipPointingDown:
                return PopoverTip.getTipHeight(anchorTip, null) - StyleUtils.dpToPixelsRounded(9, null);
            default:
                return 0;
        }
    }

    /**
     * The argument is ignored; every direction gets the same 4dp gap.
     */
    public static int getTipGap(AnchorTipPointing anchorTip) {
        return StyleUtils.dpToPixelsRounded(4f, null);
    }

    /**
     * True only when top lies strictly between the two bounds, which are header height plus 1
     * minus half TIP_HEIGHT, and the same plus the divider height plus half TIP_HEIGHT on the
     * other side; topOfRange is the larger of the two.
     */
    public static boolean isInTipRange(int top) {
        int topOfRange = StyleUtils.dpToPixelsRounded(HEADER_HEIGHT + 1f + DIVIDER_HEIGHT + (PopoverTip.TIP_HEIGHT / 2f), null);
        int bottomOfRange = StyleUtils.dpToPixelsRounded(HEADER_HEIGHT + 1f - (PopoverTip.TIP_HEIGHT / 2f), null);

        return (top < topOfRange) && (top > bottomOfRange);
    }

    private void handlePointerUp(MotionEvent ev) {
        // The pointer index is packed into the action bits of ACTION_POINTER_UP, so it is masked
        // and shifted out.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastX = (int) ev.getX(newPointerIndex);
            lastY = (int) ev.getY(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
            if (velocityTracker != null) {
                velocityTracker.clear();
            }
        }
    }

    /**
     * Inflates the title bar layout straight into this view, so the title becomes a direct child.
     * It is called lazily from layoutContent the first time a title bar is needed.
     */
    private void createTitleBar() {
        LayoutInflater li = controller.getActivity().getLayoutInflater();
        li.inflate(R.layout.popoverTitleBar, this);
        titleView = (TextView) findViewById(R.id.popoverTitle);
        titleView.setText(controller.getTitle());
        titleView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only touches within the left 38dp count as taps on the icon, and only when the
                // controller reports one. The listener returns true for every touch, so the title
                // never passes events on.
                if (controller.hasTitleIcon() && (event.getX() < StyleUtils.dpToPixelsRounded(38, getContext()))) {

                    Drawable[] drawables =  titleView.getCompoundDrawables();

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        (drawables)[0].setColorFilter(0x64000000, PorterDuff.Mode.LIGHTEN);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        (drawables)[0].setColorFilter(0x00000000, PorterDuff.Mode.LIGHTEN);
                        controller.onTitleTapped();
                    }
                }
                return true;
            }
        });

        if (!controller.hasTitleIcon()) {
            // Without an icon, the compound drawables are dropped and the text gets an 18 px left
            // padding in raw pixels, not dp.
            titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            titleView.setPadding(18, 0, 0, 0); // third parameter is the padding-right
        }

        // Added without size or position; layoutContent sets both through updateViewLayout, so the
        // divider must exist before that call.
        divider = new View(getContext());
        divider.setBackgroundColor(0xFFE5E5E5);
        addView(divider);
    }

    /**
     * Full-screen path: the content is sized to the controller's last size rect with no margins or
     * tip offset.
     */
    private void attachContent()
    {
        final View content = controller.getContentView();
        final ViewParent contentViewParent = content.getParent();
        final Rect frame = controller.getLastSizeRect();

        // re-parent the page content to the main content view
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(frame.width(), frame.height());
        if( contentViewParent == this )
        {
            // exists already
            updateViewLayout(content, params);
        }
        else
        {
            // add it to this view
            addView(content, params);
        }
    }

    private void layoutPopover()
    {
        final View content = controller.getContentView();
        if( content != null )
        {
            // re-parent as necessary
            final ViewParent contentViewParent = content.getParent();
            // A view can have only one parent, so content still held by another ViewGroup is
            // detached first; addView would throw otherwise.
            if( contentViewParent != null &&
                contentViewParent != this )
            {
                ((ViewGroup)contentViewParent).removeView(content);
            }

            if( controller.isFullScreen() )
            {
                attachContent();
            }
            else
            {
                // The order matters: resetSize sets the body sizes used by layoutBackgroundView,
                // layoutTip returns the offset consumed by layoutContent, and the background is
                // laid out last from those sizes.
                resetSize();
                Point contentOffset = layoutTip();
                layoutContent(contentOffset);
                layoutBackgroundView();
            }
        }
    }

    /**
     * Sizes the body background to the sizes excluding the tip. For left and up tips it is pushed
     * right or down by the tip's length so the tip sticks out before it. For right and down tips
     * the tip extends past the far edge, so no margin is needed. Example for an up tip at 2 px per
     * dp: 32 - 2 = 30 px top margin.
     */
    private void layoutBackgroundView()
    {
        final Context context = getContext();
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthExcludingTip, heightExcludingTip);
        if( anchorTip == AnchorTipPointing.EnumAnchorTipPointingNone ||
            anchorTip == AnchorTipPointing.EnumAnchorTipPointingDown ||
            anchorTip == AnchorTipPointing.EnumAnchorTipPointingRight  )
        {
            params.leftMargin = 0;
            params.topMargin = 0;
        }
        else if( anchorTip == AnchorTipPointing.EnumAnchorTipPointingLeft )
        {
            params.leftMargin = PopoverTip.getTipWidth(anchorTip,context) - StyleUtils.dpToPixelsRounded(5, context);
            params.topMargin = 0;
        }
        else // anchorTip == AnchorTipPointingUp
        {
            params.leftMargin = 0;
            params.topMargin = PopoverTip.getTipHeight(anchorTip,context)-StyleUtils.dpToPixelsRounded(1, context);
        }
        updateViewLayout(backgroundView, params);
    }

    private Point layoutTip()
    {
        Point contentOffset = new Point();

        if( anchorTip != AnchorTipPointing.EnumAnchorTipPointingNone )
        {
            // The existing tip is reused when its direction still matches; otherwise the old one
            // is detached from any parent and a new one is built for the current direction.
            if( tipView == null || tipView.getPointing() != anchorTip )
            {
                if( tipView != null && tipView.getParent() != null )
                {
                    ((ViewGroup)tipView.getParent()).removeView(tipView);
                }

                tipView = PopoverTip.create(anchorTip, getContext(), null);
            }

            updateTipColor();

            // Up and left tips sit before the content, so the content is shifted by the tip's full
            // height or width; right and down tips leave the offset at zero.
            if( anchorTip == AnchorTipPointing.EnumAnchorTipPointingUp ) {
                contentOffset.y += tipView.height;
            }
            else if( anchorTip == AnchorTipPointing.EnumAnchorTipPointingLeft ) {
                contentOffset.x += tipView.width;
            }

            if( anchorPoint != null ) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tipView.width, tipView.height);

                // Positions the tip so that its anchorOffset point lands exactly on anchorPoint.
                params.leftMargin = anchorPoint.x - tipView.anchorOffset.x;
                params.topMargin = anchorPoint.y - tipView.anchorOffset.y;

                if (tipView.getParent() == this) {
                    updateViewLayout(tipView, params);
                }
                else {
                    addView(tipView, params);
                }
            }
        }

        return(contentOffset);
    }

    private void layoutContent(Point contentOffset)
    {
        final View content = controller.getContentView();
        final Context context = getContext();
        Rect contentBounds = controller.getAnchorBounds();
        // Copied so the caller's Point is not changed.
        contentOffset = new Point(contentOffset);

        // Enforces at least the 5dp side and 1dp top insets that computeSize's padding allows for.
        // Example with no tip and no title at 2 px per dp: content at (10, 2). With a title bar,
        // the title top is 2, the divider top is 2 + 96 = 98, and the content top is 98 + 4 = 102.
        contentOffset.x = Math.max(contentOffset.x, StyleUtils.dpToPixelsRounded(5,context));
        contentOffset.y = Math.max(contentOffset.y, StyleUtils.dpToPixelsRounded(1,context));

        if (controller.hasTitleBar()) {
            if (titleView == null) {
                createTitleBar();
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.round(contentBounds.width()), StyleUtils.dpToPixelsRounded(HEADER_HEIGHT,context));
            params.topMargin = contentOffset.y;
            params.leftMargin = contentOffset.x;
            updateViewLayout(titleView, params);

            RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(Math.round(contentBounds.width()), StyleUtils.dpToPixelsRounded(DIVIDER_HEIGHT,context));
            dividerParams.topMargin = params.topMargin + StyleUtils.dpToPixelsRounded(HEADER_HEIGHT,context);
            dividerParams.leftMargin = params.leftMargin;
            updateViewLayout(divider, dividerParams);

            contentOffset.y = dividerParams.topMargin + StyleUtils.dpToPixelsRounded(DIVIDER_HEIGHT,context);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.round(contentBounds.width()), Math.round(contentBounds.height()));
        params.leftMargin = contentOffset.x;
        params.topMargin = contentOffset.y;

        if( content.getParent() == this )
        {
            // exists already
            updateViewLayout(content, params);
        }
        else
        {
            // add it to this view
            addView(content, params);
        }
    }

    /**
     * Bounding box of all children's laid-out edges. left and top start at this view's size and
     * right and bottom at 0, so each child can only widen the box. With no children it returns an
     * empty rect at the origin.
     */
    private Rect getChildrenRange() {
        Rect rect = new Rect(0, 0, 0, 0);
        if (getChildCount() > 0) {
            int left = getWidth();
            int top = getHeight();
            int right = 0, bottom = 0;
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i).getLeft() < left) {
                    left = getChildAt(i).getLeft();
                }
                if (getChildAt(i).getRight() > right) {
                    right = getChildAt(i).getRight();
                }
                if (getChildAt(i).getTop() < top) {
                    top = getChildAt(i).getTop();
                }
                if (getChildAt(i).getBottom() > bottom) {
                    bottom = getChildAt(i).getBottom();
                }
            }
            rect.left = left;
            rect.top = top;
            rect.right = right;
            rect.bottom = bottom;
        }
        return rect;
    }

    /**
     * Same value as the lower bound of isInTipRange; updateTipColor uses it to decide whether side
     * tips may take the highlight color.
     */
    public static int getFallbackTipToTopDistance() {
        return StyleUtils.dpToPixelsRounded(HEADER_HEIGHT + 1f - PopoverTip.TIP_HEIGHT/2f, null);
    }

    /**
     * Returns 0 when the content fits the viewport or the request is negative; otherwise it
     * returns the request, capped at rangeSize - portSize. Example with port 100 and range 250: a
     * request of 200 gives 150, 50 gives 50, and -10 gives 0.
     */
    private int clampScrollAmount(int scrollAmount, int portSize, int rangeSize)
    {
        int clamped = 0;
        if( portSize < rangeSize && scrollAmount >= 0 )
        {
            int scrollMax = (rangeSize - portSize);
            if( scrollAmount + portSize > rangeSize )
            {
                clamped = scrollMax;
            }
            else
            {
                clamped = scrollAmount;
            }
        }
        return(clamped);
    }

    /**
     * Works on a copy. It trims 16dp from the side the tip points to, then trims each other side
     * by its direction inset: 1dp top, 9dp bottom, 5dp left and right. Example for a left tip at 1
     * px per dp: left +16, top +1, bottom -9, right -5. With no tip, all four inset trims apply.
     */
    public static Rect insetForAnchorTip(Rect rect, AnchorTipPointing anchorTip) {
        Rect inset = new Rect(rect);
        final int tipBodyLength = StyleUtils.dpToPixelsRounded(16, null);
        switch (anchorTip) {
            case EnumAnchorTipPointingUp:
                inset.top += tipBodyLength;
                break;
            case EnumAnchorTipPointingDown:
                inset.bottom -= tipBodyLength;
                break;
            case EnumAnchorTipPointingLeft:
                inset.left += tipBodyLength;
                break;
            case EnumAnchorTipPointingRight:
                inset.right -= tipBodyLength;
                break;
            default:
                break;
        }

        if (anchorTip != AnchorTipPointing.EnumAnchorTipPointingUp) {
            inset.top += getDirectionInset(2);
        }
        if (anchorTip != AnchorTipPointing.EnumAnchorTipPointingDown) {
            inset.bottom -= getDirectionInset(1);
        }
        if (anchorTip != AnchorTipPointing.EnumAnchorTipPointingLeft) {
            inset.left += getDirectionInset(8);
        }
        if (anchorTip != AnchorTipPointing.EnumAnchorTipPointingRight) {
            inset.right -= getDirectionInset(4);
        }

        return inset;
    }

    /**
     * Accepts the codes 1, 2, 4 and 8, which map to 9, 1, 5 and 5 dp; any other code gives 0 px.
     */
    public static int getDirectionInset(int direction) {
        int dpInset = 0;
        switch (direction) {
            case 4:
                // fall through
            case 8:
                dpInset = 5;
                break;
            case 1:
                dpInset = 9;
                break;
            case 2:
                dpInset = 1;
                break;
        }

        return StyleUtils.dpToPixelsRounded(dpInset, null);
    }

    /**
     * TIP_HEIGHT is already in pixels, so only the direction inset is converted here.
     */
    public static int getTipCenterOffset(int direction) {
        return (PopoverTip.TIP_HEIGHT / 2) + getDirectionInset(direction);
    }

    public void refreshTitle() {
        // The tip is recolored along with the title, since the highlight state it depends on can
        // change with the title.
        updateTipColor();
        if (titleView != null) {
            titleView.setText(controller.getTitle());
        }
    }

    public void removeGraphTooltip(View graphTooltip) {
        // Only GraphTooltip instances are removed; anything else leaves the container reference
        // untouched.
        if (graphTooltip instanceof GraphTooltip) {
            removeView(graphTooltip);
            graphTooltipContainer = null;
        }
    }

    /**
     * useTitleAttribute is not read. The popover is attached with overSizeBar false, then the
     * controller animates the background container in and runs onAnimationComplete when done.
     */
    public void showPopover(ViewGroup anchor,
                            Rect parentRect,
                            AnchorTipPointing preferredAnchorTip,
                            Point anchorPoint,
                            boolean useTitleAttribute,
                            Runnable onAnimationComplete)
    {
        // attach to parent
        attachToParent(anchor, parentRect, preferredAnchorTip, anchorPoint, false);

        // show the popover
        controller.animatePopover(backgroundContainer, true, onAnimationComplete);
    }

    public void updateTipColor() {
        if (tipView != null) {

            int color = 0xFFF8F7F7;

            // Up tips always keep the default color. Side tips take the highlight only when an
            // anchor point exists at or below the fallback tip distance plus 1. Down tips and any
            // other direction take the highlight whenever the controller reports it.
            switch (anchorTip) {
                case EnumAnchorTipPointingUp:
                    color = 0xFFF8F7F7;
                    break;
                case EnumAnchorTipPointingLeft:
                case EnumAnchorTipPointingRight:
                    // If the anchor is pinned near the top, keep the default color.
                    if (anchorPoint != null && anchorPoint.y >= (PopoverView.getFallbackTipToTopDistance() + 1))
                    {
                        color = controller.isTipHighlighted() ? controller.getHighlightColor() : 0xFFF8F7F7;
                    }
                    break;
                default:
                    color = controller.isTipHighlighted() ? controller.getHighlightColor() : 0xFFF8F7F7;
            }

            tipView.setTipColor(color);
        }
    }

    public void refreshLayout()
    {
        layoutPopover();
    }

    /**
     * Keeps the popover attached but out of sight while its controller is paused; the next
     * attachToParent shows it again.
     */
    public void pause()
    {
        backgroundContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Moves the background container from any earlier parent into the anchor, filling it and
     * making it visible again after pause. The container is emptied, then this view is added at
     * parentRect. overSizeBar is not read.
     */
    public void attachToParent( ViewGroup anchor,
                                Rect parentRect,
                                AnchorTipPointing tip,
                                Point anchorPoint,
                                boolean overSizeBar ) {
        // store off the anchor parent
        anchorParent = anchor;

        // add the background container to the anchor
        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        if( backgroundContainer.getParent() != null )
        {
            final ViewGroup parent = (ViewGroup) backgroundContainer.getParent();
            parent.removeView(backgroundContainer);
        }
        anchor.addView(backgroundContainer, params);
        backgroundContainer.setVisibility(View.VISIBLE);

        // add self (PopoverView) to backgroundContainer
        backgroundContainer.removeAllViews();
        RelativeLayout.LayoutParams popoverLayoutParams = new RelativeLayout.LayoutParams(parentRect.width(), parentRect.height());
        popoverLayoutParams.leftMargin = parentRect.left;
        popoverLayoutParams.topMargin = parentRect.top;
        backgroundContainer.addView(this, popoverLayoutParams);

        // store off parameters for later
        this.anchorPoint = anchorPoint;
        anchorTip = tip;

        // do layout
        layoutPopover();
    }

    /**
     * Tap on the area outside the popover body, reported by the background container.
     */
    @Override
    public void onBackgroundTap()
    {
        controller.dismiss();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean isConsumed = super.dispatchTouchEvent(ev);

        return isConsumed;

    }

    /**
     * Checks raw screen coordinates against the controller's extra views; returning true consumes
     * the touch so it does not count as a background touch. A null or empty list gives false.
     */
    @Override
    public boolean onBackgroundTouchDown(MotionEvent ev) {
        List<View> touchableViews = controller.getExtraViews();
        if (touchableViews != null && touchableViews.size() > 0) {
            float x = ev.getRawX();
            float y = ev.getRawY();
            Iterator<View> i = touchableViews.iterator();

            while (i.hasNext()) {
                View touchableView = i.next();
                if (DeviceUtils.isPointInside(x, y, touchableView)) {
                    // We consume the event if it occurs within confines of touchable views on popover.
                    return true;
                }
            }
        }

        return false;
    }

    public ViewGroup getAnchorParentViewGroup()
    {
        return anchorParent;
    }

    public PopoverBackgroundContainerView getBackgroundContainerView()
    {
        return backgroundContainer;
    }

    public View getGraphTooltipViewerContainer()
    {
        return graphTooltipContainer;
    }

    public int getInfoWinHeightExcludingTip()
    {
        return heightExcludingTip;
    }

    public Runnable getOneTimeRunnableAfterSizeChanged()
    {
        return oneTimeRunnable;
    }

    /**
     * Full-screen popovers report the screen size from DeviceUtils, not the values computed by
     * computeSize.
     */
    public int getPopoverHeight()
    {
        if( controller.isFullScreen() )
        {
            return DeviceUtils.getScreenHeight(controller.getActivity(), true);
        }
        else
        {
            return popoverHeight;
        }
    }

    public int getPopoverWidth()
    {
        if( controller.isFullScreen() )
        {
            return DeviceUtils.getScreenWidth(controller.getActivity());
        }
        else
        {
            return popoverWidth;
        }
    }

    public int getPopoverWidthExcludingTip()
    {
        return widthExcludingTip;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Interception is decided by the nested scroll helper. On the first event it starts
        // intercepting, the pointer and position are recorded so onTouchEvent has a starting
        // point.
        boolean watchingGestures = nestedScrollHelper.interceptTouchEvent(ev);
        boolean wasIntercepted = touchIntercepted;

        touchIntercepted = watchingGestures;

        // Remember where the motion event started
        if (!wasIntercepted && touchIntercepted) {
            activePointerId = ev.getPointerId(0);
            lastX = ev.getX();
            lastY = ev.getY();
        }

        return touchIntercepted;

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Re-applies the current scroll after layout so scrollTo clamps it against the new
        // children range, for example when content shrinks.
        super.onLayout(changed, l, t, r, b);

        // validate scroll
        scrollTo(getScrollX(), getScrollY());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // is the width actually changing?
        if( w != oldw && getOneTimeRunnableAfterSizeChanged() != null )
        {
            // add the entry runnable back to the queue
            postDelayed(getOneTimeRunnableAfterSizeChanged(),20);
            setOneTimeRunnableAfterSizeChanged(null);
        }

        // if full screen, see if we need to scroll to make content visible
        if( controller != null &&
            controller.isFullScreen() )
        {
            // find the focused view and make sure it is visible
            final View focus = findFocus();
            if( focus != null &&
                this != focus )
            {
                // The focused view's rect is converted into this view's coordinates before
                // computeScrollDelta compares it with the scroll window.
                focus.getDrawingRect(tempRect);
                offsetDescendantRectToMyCoords(focus, tempRect);
                int scrollDelta = computeScrollDelta(tempRect);
                if( scrollDelta != 0 )
                {
                    scrollBy(0,scrollDelta);
                }
            }
        }
    }

    @Override @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {

        // does not handle edge gestures
        if (ev.getEdgeFlags() != 0) {
            return(false);
        }

        boolean consumedEvent = true;
        final int action = ev.getAction();

        // The tracker is created lazily on the first event and released on up or cancel, so each
        // gesture starts with fresh samples.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        touchConsumed = false;

        switch( action ) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                lastX = ev.getX();
                lastY = ev.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                ev.findPointerIndex(activePointerId);
                break;

            case MotionEvent.ACTION_UP:
                final VelocityTracker velocityTracker = this.velocityTracker;
                // Compute the current velocity
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                final int velocityX = (int) velocityTracker.getXVelocity(activePointerId);
                final int velocityY = (int) velocityTracker.getYVelocity(activePointerId);

                // Fling X
                if (velocityX > 1000) {
                    if (swipeListener != null) {
                        swipeListener.onSwipeRight(this);
                    }
                } else if (velocityX < -1000) {
                    if (swipeListener != null) {
                        swipeListener.onSwipeLeft(this);
                    }
                }
                // Fling Y
                if (velocityY > 1000) {
                    if (swipeListener != null) {
                        swipeListener.onSwipeDown(this);
                    }
                } else if (velocityY < -1000) {
                    if (swipeListener != null) {
                        swipeListener.onSwipeUp(this);
                    }
                }

                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }

                activePointerId = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                touchIntercepted = false;
                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(ev);
                break;
        }

        return consumedEvent;

    }

    /**
     * Only GraphTooltip instances are added. The tooltip fills this view, and a Z of 255 draws it
     * above siblings with lower Z.
     */
    public void addGraphTooltip(View graphTooltip) {
        if (graphTooltip instanceof GraphTooltip) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            graphTooltip.setZ(255.0f);
            addView(graphTooltip, params);
            graphTooltipContainer = graphTooltip;
        }
    }

    public void resetSize() {
        computeSize(anchorTip);
    }

    /**
     * Clamps both axes with clampScrollAmount and calls the parent only when the result differs
     * from the current scroll. With no children the request is ignored entirely.
     */
    @Override
    public void scrollTo(int x,int y)
    {
        // compute the maximum scrolled range
        if( getChildCount() > 0 )
        {
            Rect childrenRange = getChildrenRange();
            int portWidth = getWidth() - getPaddingRight() - getPaddingLeft();
            int portHeight = getHeight() - getPaddingBottom() - getPaddingTop();

            int scrollX = clampScrollAmount(x,portWidth,childrenRange.width());
            int scrollY = clampScrollAmount(y,portHeight,childrenRange.height());
            if( scrollX != getScrollX() ||
                    scrollY != getScrollY() )
            {
                super.scrollTo(scrollX,scrollY);
            }
        }
    }

    public void setAnchorParentViewGroup( ViewGroup anchor )
    {
        anchorParent = anchor;
    }

    public void setBackgroundContainerView( PopoverBackgroundContainerView backgroundContainer )
    {
        this.backgroundContainer = backgroundContainer;
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        swipeListener = onSwipeListener;
    }

    public void setOneTimeRunnableAfterSizeChanged(Runnable stdPopoverEntranceAnimationRunnable)
    {
        oneTimeRunnable = stdPopoverEntranceAnimationRunnable;
    }

    /**
     * Stores the tip, then derives the sizes. The body is the content plus 10dp (5dp each side) on
     * both axes, plus 50dp of header and divider when there is a title bar. The tip's length minus
     * its overlap is added on its axis. Example at 2 px per dp with 200x100 px content, a title
     * bar and a left tip: body 220x220, popoverWidth 220 + 32 - 10 = 242.
     */
    public void computeSize(AnchorTipPointing anchorTip)
    {
        Rect contentBounds = controller.getAnchorBounds();
        Context context = getContext();

        this.anchorTip = anchorTip;

        // add 5dps for padding around the content
        widthExcludingTip = Math.round( contentBounds.width() + StyleUtils.dpToPixelsRounded(10,context));
        heightExcludingTip = Math.round( contentBounds.height() + StyleUtils.dpToPixelsRounded(10,context));

        // Add height for header.
        if (controller.hasTitleBar()) {
            heightExcludingTip += StyleUtils.dpToPixelsRounded((float) HEADER_HEIGHT + DIVIDER_HEIGHT,context);
        }

        if( anchorTip == AnchorTipPointing.EnumAnchorTipPointingNone )
        {
            popoverWidth = widthExcludingTip;
            popoverHeight = heightExcludingTip;
        }
        else if( anchorTip == AnchorTipPointing.EnumAnchorTipPointingLeft ||
                 anchorTip == AnchorTipPointing.EnumAnchorTipPointingRight )
        {
            float adjustment = anchorTip==AnchorTipPointing.EnumAnchorTipPointingLeft ?
                                   StyleUtils.dpToPixelsRounded(5,context) :
                                   StyleUtils.dpToPixelsRounded(5,context);
            popoverWidth = Math.round(widthExcludingTip + PopoverTip.getTipWidth(anchorTip,context) - adjustment);
            popoverHeight = heightExcludingTip;
        }
        else
        {
            popoverWidth = widthExcludingTip;

            float adjustment = anchorTip==AnchorTipPointing.EnumAnchorTipPointingUp ?
                                   StyleUtils.dpToPixelsRounded(1, context) :
                                   StyleUtils.dpToPixelsRounded(9, context);
            popoverHeight = Math.round(heightExcludingTip + PopoverTip.getTipHeight(anchorTip,context) - adjustment);
        }
    }

    /**
     * Same idea as a scroll view bringing a child into view. A fading edge is reserved at the top
     * unless the view starts at 0, and at the bottom unless it reaches the children's height.
     * Example with viewport 500, scrollY 0, no fading edge and focus 600–700: the delta is 700 -
     * 500 = 200, capped at childRect.bottom - 500. Upward deltas are limited to -getScrollY().
     */
    protected int computeScrollDelta(Rect focusedView) {
        // If no child,return 0
        if (getChildCount() == 0) {
            return 0;
        }

        // viewportHeight
        int viewportHeight = getHeight();
        // already scrolled distance
        int scrollYOffset = getScrollY();
        // end of viewportHeight
        int scrollYLowerBounds = scrollYOffset + viewportHeight;

        int verticalFadingEdgeLength = getVerticalFadingEdgeLength();

        Rect childRect = getChildrenRange();

        //If there is still space in top ,then increase top limit.
        if (focusedView.top > 0) {
            scrollYOffset += verticalFadingEdgeLength;
        }

        //If there is still space in bottom, then reduce bottom limit.
        if (focusedView.bottom < childRect.height()) {
            scrollYLowerBounds -= verticalFadingEdgeLength;
        }

        int scrollYDelta = 0;
        // bottom of view is below the viewport
        if (focusedView.bottom > scrollYLowerBounds && focusedView.top > scrollYOffset) {
            // all of view's height will not be shown in one viewport, scrollDelta should be viewport's top to view's top.
            if (focusedView.height() > viewportHeight) {
                scrollYDelta += (focusedView.top - scrollYOffset);
            } else {
                // view's height will exactly be shown in one viewport, or less.
                scrollYDelta += (focusedView.bottom - scrollYLowerBounds);
            }

            // don't exceed bottom edge of range
            scrollYDelta = Math.min(
                    scrollYDelta, childRect.bottom - scrollYLowerBounds);
        }
        // top of view is above the viewport
        else if (focusedView.top < scrollYOffset && focusedView.bottom < scrollYLowerBounds) {
            if (focusedView.height() > viewportHeight) {
                //in this case scrollDelta is negative.
                scrollYDelta -= (scrollYLowerBounds - focusedView.bottom);
            } else {
                scrollYDelta -= (scrollYOffset - focusedView.top);
            }

            //don't exceed range
            scrollYDelta = Math.max(scrollYDelta, -getScrollY());
        }
        return scrollYDelta;
    }

    public void dismiss(boolean animated )
    {
        // dismiss the keyboard
        View focusView = backgroundContainer.findFocus();
        if( focusView != null )
        {
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }

        Runnable r = new Runnable() {
            @Override
            public void run()
            {
                // Guards against a popover that was never attached or whose container was replaced
                // with null.
                if( anchorParent != null &&
                    backgroundContainer != null )
                {
                    anchorParent.removeView(backgroundContainer);
                }
            }
        };

        // Animated dismissal removes the container only when the controller's animation completes;
        // otherwise it is removed at once.
        if( animated )
        {
            controller.animatePopover(backgroundContainer,false,r);
        }
        else
        {
            r.run();
        }
    }

    /**
     * Draws a triangular tip from one path that points left, then rotates and shifts it per
     * direction. The software layer type lets the paint's shadow layer be drawn on the path.
     */
    static public class PopoverTip extends View {
        /**
         * Pixel values computed once when the class loads, with a null context.
         */
        public static final int TIP_WIDTH = (int) StyleUtils.dpToPixelsRounded(12, null);
        public static final int TIP_HEIGHT = (int) StyleUtils.dpToPixelsRounded(20, null);

        public int width;
        public int height;
        /**
         * Point inside the tip view, in pixels, that layoutTip aligns with the popover's anchor
         * point.
         */
        public Point anchorOffset;
        private AnchorTipPointing pointing;
        private Path path;
        private Paint paint;
        private int shadowRadius;
        /**
         * translation is in dp and converted in onDraw; rotation is in degrees.
         */
        private Point translation;
        private float rotation;

        public PopoverTip(Context context, AttributeSet attrs) {
            super(context, attrs);
            initPath();

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xFFF8F7F7);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        /**
         * Apex at (4,14)dp and a vertical base at x = 16dp from y = 4 to 24, so the unrotated tip
         * points left inside a 16x28dp box.
         */
        private void initPath() {
            path = new Path();
            path.moveTo(StyleUtils.dpToPixelsRounded(4, getContext()), StyleUtils.dpToPixelsRounded(14, getContext())); // Start
            path.lineTo(StyleUtils.dpToPixelsRounded(16, getContext()), StyleUtils.dpToPixelsRounded(4, getContext()));
            path.lineTo(StyleUtils.dpToPixelsRounded(16, getContext()), StyleUtils.dpToPixelsRounded(24, getContext()));
            path.close();
        }

        public AnchorTipPointing getPointing() {
            return pointing;
        }

        /**
         * Up and down tips are 28dp wide and 16dp tall; side tips swap the two, and getTipWidth
         * mirrors this.
         */
        public static int getTipHeight( AnchorTipPointing anchorTip, Context context ) {
            if (anchorTip != AnchorTipPointing.EnumAnchorTipPointingUp
                    && anchorTip != AnchorTipPointing.EnumAnchorTipPointingDown) {
                return StyleUtils.dpToPixelsRounded(28, context);
            }
            return StyleUtils.dpToPixelsRounded(16, context);
        }

        public static int getTipWidth( AnchorTipPointing anchorTip, Context context ) {
            if (anchorTip != AnchorTipPointing.EnumAnchorTipPointingUp
                    && anchorTip != AnchorTipPointing.EnumAnchorTipPointingDown) {
                return StyleUtils.dpToPixelsRounded(16, context);
            }
            return StyleUtils.dpToPixelsRounded(28, context);
        }

        public static PopoverTip create(AnchorTipPointing anchorTip, Context context, AttributeSet attrs) {
            PopoverTip v = new PopoverTip(context, attrs);
            v.pointing = anchorTip;

            // Setup Transformations
            switch (anchorTip) {
                case EnumAnchorTipPointingUp:
                    v.rotation = 90f;
                    v.translation = new Point(28, 0);
                    v.anchorOffset = new Point(StyleUtils.dpToPixelsRounded(14, context), StyleUtils.dpToPixelsRounded(4, context));
                    v.shadowRadius = StyleUtils.dpToPixelsRounded(1, context);
                    break;
                case EnumAnchorTipPointingLeft:
                    v.rotation = 0f;
                    v.translation = new Point(0, 0);
                    v.anchorOffset = new Point(StyleUtils.dpToPixelsRounded(4, context), StyleUtils.dpToPixelsRounded(14, context));
                    v.shadowRadius = StyleUtils.dpToPixelsRounded(2, context);
                    break;
                case EnumAnchorTipPointingDown:
                    v.rotation = -90f;
                    v.translation = new Point(0, 16);
                    v.anchorOffset = new Point(StyleUtils.dpToPixelsRounded(14, context), StyleUtils.dpToPixelsRounded(12, context));
                    v.shadowRadius = StyleUtils.dpToPixelsRounded(4, context);
                    break;
                case EnumAnchorTipPointingRight:
                    v.rotation = 180f;
                    v.translation = new Point(16, 28);
                    v.anchorOffset = new Point(StyleUtils.dpToPixelsRounded(12, context), StyleUtils.dpToPixelsRounded(14, context));
                    v.shadowRadius = StyleUtils.dpToPixelsRounded(2, context);
                    break;
                // With no tip direction, the transforms and anchorOffset stay unset; layoutTip
                // only creates tips for a real direction.
                default:
                    break;
            }

            v.width = getTipWidth(anchorTip, context);
            v.height = getTipHeight(anchorTip, context);

            return v;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Take care of translation here

            if (translation != null) {
                // Translation comes before rotation so the path turns about the shifted origin,
                // which is what the per-direction offsets in create rely on.
                canvas.translate(StyleUtils.dpToPixelsRounded(translation.x, getContext()), StyleUtils.dpToPixelsRounded(translation.y, getContext()));
            }

            // Then rotation
            canvas.rotate(rotation);

            // The shadow radius depends on the direction and is reapplied on every draw with a
            // translucent black color and no offset.
            paint.setShadowLayer(shadowRadius, 0, 0, 0x40000000);

            canvas.drawPath(path, paint);
        }

        /**
         * Changes only the paint's color, which the next draw of the path uses.
         */
        public void setTipColor(int color) {

            paint.setColor(color);
        }
    }
}
