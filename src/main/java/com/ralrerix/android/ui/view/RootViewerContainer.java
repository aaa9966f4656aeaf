/*
 * Builds the top-level document viewer: a white relative layout that stacks the controller's
 * overlay view, a scroll container for the document content, a 1x1 PerformanceView and a
 * size-aware view, and sends touches through a pinch-zoom interceptor. Scroll start and stop and
 * first-finger touch-downs are passed on to the DocumentLayoutController, which also supplies the
 * layout params. On each changed layout it compares its bounds and the screen size with the
 * previous pass; when a one-axis resize matches the screen change, it asks the controller to lay
 * out again. A one-time runnable is held until the next width change, or posted at once if a size
 * change has already happened. The constructor sets none of this up unless it gets a non-null
 * controller.
 */
package com.ralrerix.android.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.DocumentLayoutController;
import com.ralrerix.android.ui.controller.BaseElement;

import app.memory.StabilityGuard;
import app.routing.DeviceUtils;

/**
 * Serves as HighlightContainer for root-level highlights and as ScrollListener for its own
 * RootScrollView.
 */
public class RootViewerContainer extends SimpleRelativeLayout implements HighlightContainer, BaseContainer.ScrollListener {

    /**
     * Set on every size change. Cleared when a one-time runnable is posted or
     * refreshVisibilityState runs while visible. While true, setOneTimeRunnableAfterLayout posts
     * its runnable at once instead of storing it.
     */
    private boolean sizeChangedBeforeRunnable = false;

    public boolean isImageViewAdded() {
        return imageViewAdded;
    }

    /**
     * Only addImageView sets this; nothing in this class resets it to false.
     */
    private boolean imageViewAdded;

    private SizeAwareView sizeAwareView;

    public PerformanceView getPerformanceEndingView() {
        return performanceEndingView;
    }

    /**
     * A 1x1 PerformanceView, added after the scroll view and exposed through
     * getPerformanceEndingView.
     */
    PerformanceView performanceEndingView;

    /**
     * Built only in the constructor, and only when shouldUseTouchInterceptor returns true; both
     * touch hooks fall back to default handling while it is null.
     */
    PinchZoomController touchInterceptor;
    private boolean disallowIntercept = false;

    public RootViewerContainer(Context context, final DocumentLayoutController controller) {
        super(context);

        // With no controller the constructor stops here, so the scroll view, the added views and
        // the interceptor all stay null.
        if (controller == null) {
            return;
        }

        rootViewerController = controller;

        this.setBackgroundColor(Color.WHITE);
        // The controller's overlay view is added first, so every child added later draws above it.
        this.addControllerView();

        this.rootScrollView = new RootScrollView(context);
        this.rootScrollView.setHorizontalScrollBarEnabled(true);
        this.rootScrollView.setVerticalScrollBarEnabled(true);
        // Scroll start and stop events from the scroll view come back to onScrollStarted and
        // onScrollStopped.
        this.rootScrollView.setOnScrollListener(this);
        this.rootScrollView.setFillViewport(true);

        this.rootViewerController.getFloatingController();

        // The controller owns these params; updateRootScrollViewLayout asks for them again and
        // reapplies them.
        ViewGroup.LayoutParams layoutParams = this.rootViewerController.createDocumentLayoutParams();
        this.addView(this.rootScrollView, layoutParams);
        this.setContentDescription("RootViewerContainer");

        performanceEndingView = new PerformanceView(context);
        RelativeLayout.LayoutParams endingViewParams = new RelativeLayout.LayoutParams(1, 1);
        this.addView(performanceEndingView, endingViewParams);

        sizeAwareView = new SizeAwareView(context);
        // The two-element array is read as width, then height, for the view's layout params.
        int[] defaultSize = sizeAwareView.getAnotherSize();
        sizeAwareView.setLayoutParams(new LayoutParams(defaultSize[0], defaultSize[1]));
        this.addView(sizeAwareView);

        if (shouldUseTouchInterceptor()) {
            touchInterceptor = new PinchZoomController(this);
        }

        // Starts lastViewerSize at the current screen size; onLayout replaces it on each changed
        // layout.
        Activity activity = controller.getActivity();
        if (activity != null) {
            lastViewerSize.x = DeviceUtils.getScreenWidth(activity);
            lastViewerSize.y = DeviceUtils.getScreenHeight(activity);
        }
    }

    /**
     * Bounds from the last changed layout. They are empty until the first one, which keeps
     * handleScrollBounce from running on that first pass.
     */
    Rect layoutBounds = new Rect();
    /**
     * Screen size recorded together with layoutBounds and compared with the current screen size on
     * the next changed layout.
     */
    Point lastViewerSize = new Point();

    private boolean isSizeChangedBeforeRunnable() {
        return sizeChangedBeforeRunnable;
    }

    /**
     * Decides whether a layout resize matched a screen-size change along exactly one axis. If it
     * did, it has the controller run postLayout after the activity's runAfterLayout hook.
     */
    private void handleScrollBounce(Activity activity, int newWidth, int newHeight, int oldWidth, int oldHeight, Point oldViewerSize, Point newViewerSize) {
        if (newWidth <= 0 || newHeight <= 0 || oldWidth <= 0 || oldHeight <= 0 || oldViewerSize == null || newViewerSize == null) {
            return;
        }

        // Only handle when just one dimension was changed
        int dw = Math.abs(newWidth - oldWidth);
        int dh = Math.abs(newHeight - oldHeight);
        // The view's own size change is compared with the screen's size change over the same pass.
        int dow = Math.abs(oldViewerSize.x - newViewerSize.x);
        int doh = Math.abs(oldViewerSize.y - newViewerSize.y);

        int statusBarHeight = DeviceUtils.getStatusBarHeight(activity);
        int screenHeight = DeviceUtils.getScreenHeight(activity);
        // Example: a 2000 px screen gives a 500 px cap. With an 80 px status bar, a 300 px height
        // change in both the view and the screen, with widths unchanged, qualifies; a 60 px or a
        // 600 px change does not.
        int maxExpectedShrink = screenHeight / 4;

        // Both axes must match the screen change exactly and one of them must be zero, so a change
        // on both axes, or one the screen size doesn't account for, is ignored.
        boolean bouncedAlongY = (dw == dow) && (dh == doh)
                && ((dw == 0 && dh > statusBarHeight && dh <= maxExpectedShrink)
                || (dh == 0 && dw > statusBarHeight && dw <= maxExpectedShrink));

        if (bouncedAlongY) {
            // Refresh the viewer layout
            final DocumentLayoutController controller = getRootViewerController();
            FragmentActivity containerActivity = (controller == null) ? null : controller.getActivity();
            // Only a DocumentViewerActivity can defer the refresh; with any other activity, or no
            // controller, nothing happens.
            if (containerActivity != null && containerActivity instanceof DocumentViewerActivity) {
                DocumentViewerActivity documentViewerActivity = (DocumentViewerActivity) containerActivity;
                documentViewerActivity.runAfterLayout(new Runnable() {
                    @Override
                    public void run() {
                        controller.postLayout(null);
                    }
                });
            }
        }
    }

    /**
     * Scroll container for the document content. Highlights added to it are children of the scroll
     * view and are placed with the controller's createLayoutParams.
     */
    public class RootScrollView extends BaseContainer implements HighlightContainer {

        public RootScrollView(Context context) {
            super(context);
        }

        @Override
        public void addHighlight(Highlightable highlightable) {
            DocumentLayoutController controller = RootViewerContainer.this.getRootViewerController();
            ViewGroup.LayoutParams layoutParams = controller.createLayoutParams(highlightable);

            // Every Highlightable passed here must be a View, or this cast throws
            // ClassCastException.
            View view = (View) highlightable;
            this.addView(view, layoutParams);
        }

        @Override
        public void clearHighlight() {

        }
    }

    RootScrollView rootScrollView;
    DocumentLayoutController rootViewerController;
    /**
     * Runnable waiting for the next width change; setOneTimeRunnableAfterLayout stores it and
     * onSizeChanged releases it.
     */
    private Runnable oneTimeRunnableAfterLayout;
    private boolean runnableScheduled;
    private int retryCount;
    /**
     * The tooltip view attached by addGraphTooltipViewer, or null.
     */
    private View graphTooltipViewerContainer;

    public DocumentLayoutController getRootViewerController() {
        return rootViewerController;
    }

    /**
     * A flag kept apart from the View's own visibility; refreshVisibilityState uses it to choose
     * between clearing the size flag and setting it back to true.
     */
    private boolean visible = true;

    public RootScrollView getRootScrollView() {
        return rootScrollView;
    }

    @Override
    public void clearHighlight() {

    }

    /**
     * Hands the runnable to the size-aware view; it is dropped when that view was never built.
     */
    public void setAnimationRunnable(Runnable animationRunnable){
        if(sizeAwareView != null){
            sizeAwareView.setOneTimeRunnableAfterSizeChanged(animationRunnable);
        }
    }
    @Override
    public void addHighlight(Highlightable highlightable) {
        // Uses the controller's createLayoutParamsFor, not the createLayoutParams that
        // RootScrollView uses for its highlights.
        ViewGroup.LayoutParams layoutParams = this.getRootViewerController().createLayoutParamsFor(highlightable);

        BaseElement control = rootViewerController.getRootController();

        // The comparison is by identity: only the root controller's own layout view gets the slot
        // at the scroll view's index. Every other highlightable is appended and draws above all
        // earlier children.
        if(control != null && highlightable == control.getLayoutView()){
            // The root node's layout view is inserted directly below the RootScrollView.
            this.addView((View) highlightable, indexOfChild(rootScrollView), layoutParams);
        } else {
            this.addView((View) highlightable, layoutParams);
        }
    }

    @Override
    public void onScrollStarted(BaseContainer container) {
        DocumentLayoutController rootViewerController = this.getRootViewerController();
        // Any scroll start asks the controller to schedule a layout refresh.
        rootViewerController.scheduleLayoutRefresh();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Children handle the event first; the refresh runs afterwards and does not change the
        // returned result.
        boolean result = super.dispatchTouchEvent(event);
        // getAction is not masked, so it equals ACTION_DOWN only for the first finger; extra
        // pointers don't trigger refreshLayout.
        if(event.getAction()==MotionEvent.ACTION_DOWN)
            rootViewerController.refreshLayout();
        return result;
    }

    @Override
    public void draw(Canvas canvas) {
        // A stack overflow while drawing a deep child tree shows the StabilityGuard error dialog,
        // and an out-of-memory error leaves the frame partly drawn; neither propagates out of
        // draw.
        try {
            super.draw(canvas);
        } catch (StackOverflowError e) {
            StabilityGuard.getInstance().showErrorDialog(e);
        } catch (OutOfMemoryError e) {
            // suppress
        }
    }

    @Override
    public void onScrollStopped(BaseContainer container) {
        // When scrolling ends, the controller restores its document state.
        this.getRootViewerController().restoreDocumentState();
    }

    public void resetScroll(){
        // Moves the document back to its top-left corner.
        rootScrollView.scrollTo(0,0);
    }

    public void updateRootScrollViewLayout() {
        if (rootScrollView != null) {
            RelativeLayout.LayoutParams layoutParams = rootViewerController.createDocumentLayoutParams();
            updateViewLayout(rootScrollView, layoutParams);
        }
    }

    public void resetSizeAwareView() {
        if (sizeAwareView != null) {
            // isSizeAwareViewReady reports this pending flag.
            sizeAwareView.markSizeChangePending();
        }
    }

    public void addImageView(ImageView imageView, RelativeLayout.LayoutParams layoutParams) {
        // A Z of 255 raises the image above siblings with lower Z, whatever order the children
        // were added in.
        imageView.setZ(255);
        this.addView(imageView, layoutParams);
        imageViewAdded = true;
    }

    /**
     * The pinch and double-tap zoom go through the interceptor; it checks the document's own zoom
     * flag and passes every touch on when zoom is off.
     */
    public boolean shouldUseTouchInterceptor() {
        // Returns true unconditionally, so a constructor given a controller always builds the
        // interceptor.
        return true;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Interception decisions go to the pinch-zoom controller whenever it exists.
        if (shouldUseTouchInterceptor() && touchInterceptor != null) {
            return touchInterceptor.onInterceptTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Activity activity = (getRootViewerController() == null) ? null : getRootViewerController().getActivity();
        // Only changed layouts with an activity available are compared and recorded.
        if (!changed || activity == null) {
            return;
        }

        Point newViewerSize = new Point(DeviceUtils.getScreenWidth(activity), DeviceUtils.getScreenHeight(activity));
        int newWidth = right - left;
        int newHeight = bottom - top;
        int oldWidth = layoutBounds.width();
        int oldHeight = layoutBounds.height();

        // Old and new sizes must both be positive, so the first changed layout only records its
        // bounds.
        if(newWidth > 0 && newHeight > 0 && oldWidth > 0 && oldHeight > 0) {
            // The same top-left corner plus at least one unchanged far edge means the view was
            // resized in place rather than moved.
            if(left == layoutBounds.left && top == layoutBounds.top && (right == layoutBounds.right || bottom == layoutBounds.bottom)) {
                // handleScrollBounce runs only when the screen size also changed since the last
                // recorded layout.
                if(!lastViewerSize.equals(newViewerSize)) {
                    handleScrollBounce(activity, newWidth, newHeight, oldWidth, oldHeight, lastViewerSize, newViewerSize);
                }
            }
        }

        // Recorded on every changed layout, whether or not a refresh was requested, so the next
        // comparison is against this pass.
        layoutBounds.set(left, top, right, bottom);
        lastViewerSize = newViewerSize;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any size change, height-only included, marks a pending change for
        // setOneTimeRunnableAfterLayout.
        if(!isSizeChangedBeforeRunnable()){
            setSizeChangedBeforeRunnable(true);
        }

        // Only width changes release the stored runnable and toggle full screen. A height-only
        // change leaves the flag set, so the next runnable handed in is posted at once.
        if (w != oldw) {
            Runnable runnable = getOneTimeRunnableAfterLayout();
            if(runnable != null){
                // Posted 20 ms later, then cleared along with the flag so that it runs only once.
                postDelayed(getOneTimeRunnableAfterLayout(), 20);
                setOneTimeRunnableAfterLayout(null);
                setSizeChangedBeforeRunnable(false);
            }

            // Full-screen toggling is posted on every width change, whether or not a runnable was
            // stored.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    getRootViewerController().toggleActivityFullScreen();
                }
            }, 20);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (shouldUseTouchInterceptor() && touchInterceptor != null) {
            return touchInterceptor.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    public void addControllerView() {
        // Does nothing until a controller is assigned; an overlay view of null is skipped.
        if (rootViewerController == null) {
            return;
        }
        View holderView = this.rootViewerController.getOverlayView();
        if (holderView != null) {
            this.addView(holderView);
        }
    }

    public void refreshSizeAwareView() {
        if (sizeAwareView != null) {
            // Reads the size the view reports again and forces a new layout pass with it.
            int[] size = sizeAwareView.getAnotherSize();
            LayoutParams layoutParams = new LayoutParams(size[0], size[1]);
            sizeAwareView.setLayoutParams(layoutParams);
            sizeAwareView.requestLayout();
        }
    }
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    // When visible, drops a pending size change; otherwise marks the container visible again.
    public void refreshVisibilityState() {
        if (isVisible()) {
            setSizeChangedBeforeRunnable(false);
        } else {
            setVisible(true);
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        // Records the latest request after passing it up the parent chain.
        this.disallowIntercept = disallowIntercept;
    }

    public ViewGroup.LayoutParams createLayoutParams(Highlightable highlightable) {
        // Returns new 1x1 FrameLayout params, whatever highlightable is given.
        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(1, 1);
        return layoutParams;
    }

    public void setOneTimeRunnableAfterLayout(Runnable oneTimeRunnableAfterLayout) {
        // Replacing the runnable resets the scheduling counters.
        runnableScheduled = false;
        retryCount = 0;
        this.oneTimeRunnableAfterLayout = oneTimeRunnableAfterLayout;
        // Example: a width change at startup sets the flag, so a runnable set afterwards is posted
        // after 20 ms and the next one waits for another size change. Passing null while the flag
        // is set only clears the flag.
        if(isSizeChangedBeforeRunnable()){
            if(oneTimeRunnableAfterLayout != null){
                postDelayed(this.oneTimeRunnableAfterLayout, 20);
                this.oneTimeRunnableAfterLayout = null;
            }
            setSizeChangedBeforeRunnable(false);
        }
    }

    public void setRootScrollView(RootScrollView rootScrollView) {
        this.rootScrollView = rootScrollView;
    }

    public void setRootViewerController(DocumentLayoutController rootViewerController) {
        this.rootViewerController = rootViewerController;
    }

    public void setSizeChangedBeforeRunnable(boolean sizeChangedBeforeRunnable) {
        this.sizeChangedBeforeRunnable = sizeChangedBeforeRunnable;
    }

    public void addGraphTooltipViewer(View view){
        // Only GraphTooltip views are accepted; any other view is ignored and the stored reference
        // is left unchanged.
        if(view instanceof GraphTooltip){
            // Fills the container and is added last, so it covers everything added before it.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            this.addView(view, layoutParams);
            graphTooltipViewerContainer = view;
        }
    }

    public void removeGraphTooltipViewer(View view){
        // The stored reference is cleared whenever a GraphTooltip is removed.
        if(view instanceof GraphTooltip){
            this.removeView(view);
            graphTooltipViewerContainer = null;
        }
    }

    public View getGraphTooltipViewerContainer() {
        return graphTooltipViewerContainer;
    }

    public Runnable getOneTimeRunnableAfterLayout() {
        return oneTimeRunnableAfterLayout;
    }

    public boolean isSizeAwareViewReady() {
        if (sizeAwareView != null) {
            // False when the size-aware view was never built.
            return sizeAwareView.isSizeChangePending();
        }
        return false;
    }
}
