/*
 * Lays out a document inside a RootViewerContainer scroll view and picks a zoom scale from the
 * document's zoom type: fixed, fit width or fit page. Child views are sized against the available
 * screen, with the heights of an optional left page and right page taken off. Around each
 * relayout, postLayout records every controller's scaled margins in controllerRects and refreshes
 * them afterwards. Render phases then play exit animations (resizes and disappearances) and entry
 * animations (creations and appearances) from those before/after RotationState pairs. A stack of
 * viewers, a list of floating popup views and the two pages form shared state that the overlay and
 * visibility methods walk. setDocument must run before any zoom, page or orientation query,
 * because those read the model it stores.
 */
package com.ralrerix.android.ui.controller;

import com.ralrerix.android.R;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.core.DocumentPage;
import app.core.NodeProperties;
import app.core.PageNode;
import app.core.ReportNode;
import app.core.SectionNode;
import app.data.StyleUtils;
import app.data.ViewCache;
import app.logging.AppLog;
import app.report.ScreenMetrics;
import app.routing.DeviceUtils;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.GraphTooltip;
import com.ralrerix.android.ui.view.HighlightContainer;
import com.ralrerix.android.ui.view.Highlightable;
import com.ralrerix.android.ui.view.RootViewerContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class DocumentLayoutController extends BaseViewerController
{

    /**
     * Both pages get the scroll view itself as their container. Any other controller gets the
     * scroll view's inner root scroll view, or null when this controller's layout view is not a
     * RootViewerContainer.
     */
    @Override
    public HighlightContainer createView(ViewController c_)
    {
        RootViewerContainer scrollView = getViewerScrollView();

        if (c_ == leftPage) return scrollView;
        if (c_ == rightPage) return scrollView;

        return scrollView != null ? scrollView.getRootScrollView() : null;

    }

    @Override
    protected RectF getFrameOf(ViewController c_)
    {
        // Only when a right page exists is the root controller's frame replaced. It keeps its
        // width, starts at the origin and takes the available height, with both page frames
        // subtracted, in unscaled dp. Every other case uses the base frame.
        if (rightPage != null && c_ != null && c_ == getRootController() && c_.getFrame() != null)
        {
            RectF oldBounds = c_.getFrame();
            RectF bounds = new RectF();
            bounds.left = 0;
            bounds.right = oldBounds.width();
            bounds.top = 0;
            bounds.bottom = StyleUtils.toUnscaledDp(getAvailableHeight(true), this);
            return bounds;
        }

        return super.getFrameOf(c_);
    }

    /**
     * Accepts any rect and marks this controller dirty, so a size check here never refuses the
     * document.
     */
    @Override
    public boolean fitsIn(RectF rect)
    {
        setDirty(true);
        return true;
    }

    /**
     * Called by notifyRenderListeners after a render finishes and whenever the viewer stack is
     * pushed or popped; the argument is always this controller.
     */
    public interface RenderListener
    {
        public void onPageRendered(DocumentLayoutController previousController);
    }

    /**
     * Bounds and visibility of a controller before and after a relayout, used to animate the change.
     */
    public static class RotationState
    {

        /**
         * saveControllerRect sets CreateController when a controller is first seen during a
         * refresh. updateControllerRect picks one of the other three from the before/after flags.
         * playEntryAnimations handles the first two values and playExitAnimations the last two.
         */
        public enum RotationType
        {
            EnumControllerRotationTypeCreateController,
            EnumControllerRotationTypeViewerAppear,
            EnumControllerRotationTypeResetViewerSize,
            EnumControllerRotationTypeViewerDisappear,
        }

        public RotationType rotationType;
        /**
         * Both rects are margins in scaled pixels, taken before and after a relayout; scaleX and
         * scaleY hold start size over end size and stay 1 until computed.
         */
        public RectF startRect;
        public RectF endRect;
        public boolean wasVisible;
        public boolean visible;
        public boolean wasExpanded;
        public boolean expanded;
        public float scaleX;
        public float scaleY;

        /**
         * Starts with empty rects, all flags false, no type and unit scale.
         */
        public RotationState()
        {
            this(null, null, false, false, false, false, 1, 1);
        }

        /**
         * Copies both rects, so later changes to the controller's margins leave the snapshot
         * intact; a null rect becomes an empty one.
         */
        public RotationState(RectF startRect, RectF endRect, boolean wasVisible, boolean visible, boolean wasExpanded, boolean expanded, float scaleX, float scaleY)
        {

            this.startRect = startRect == null ? new RectF() : new RectF(startRect);
            this.endRect = endRect == null ? new RectF() : new RectF(endRect);

            this.wasVisible = wasVisible;
            this.visible = visible;
            this.wasExpanded = wasExpanded;
            this.expanded = expanded;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }

        
        /**
         * Unlike the constructor, stores the given rect as is, so a null passed here leaves the
         * field null; playExitAnimations checks for that before animating a resize.
         */
        public void setEndRect(RectF rect) {
            this.endRect = rect;
        }
        
        public void setStartRect(RectF rect) {
            this.startRect = rect;
        }
    }

    /**
     * The left page's frame height becomes the document's top margin, and both pages' heights are
     * subtracted from the available screen height.
     */
    public FlexibleLayoutPage leftPage;
    public FlexibleLayoutPage rightPage;
    /**
     * Created lazily by getOverlayView from the document model's JSON properties.
     */
    private ImageViewController overlay;

    /**
     * Near-zero alpha given to views that will fade in, set before their entry animation starts
     * and reset to 1 when it ends or is cancelled.
     */
    protected static float hiddenAlpha = 0.0005f;

    /**
     * Lower bound for sizes and ratios in updateControllerRect, keeping scale computations away
     * from division by a zero size and from zero scales.
     */
    protected static float minRectDimension = 0.001f;

    /**
     * False from the start of postLayout until its final runnable runs, or until phase 100 of an
     * animated transition; while false, fit-page layout reapplies the zoom on each applyLayout.
     */
    private boolean rendered;
    // Receives the render phases of every transition, set while the layout is rebuilt.
    private DocumentViewerController.RenderPhaseListener renderPhaseListener;
    private boolean renderPending;
    private boolean clipEnabled;

    /**
     * Popover controllers dismissed together by setZoomListenersEnabled; the list is created on
     * the first add.
     */
    private ArrayList<GridActionPopoverController> zoomListeners;

    /**
     * Filled without duplicates by addPendingObject under the list's lock; findInfoWindowFor scans
     * it for info windows.
     */
    protected ArrayList<Object> pendingObjects = new ArrayList<>(1);
    /**
     * Viewers stacked on the document, with the most recently pushed on top; the info window and
     * map view methods read it, and every push or pop notifies the render listeners.
     */
    protected Stack<Object> viewerStack = new Stack<>();
    /**
     * Set to null by finishAnimations, after which addRenderListener and notifyRenderListeners do
     * nothing.
     */
    protected ArrayList<RenderListener> renderListeners = new ArrayList<>(1);

    /**
     * Taken from the document model's layout in setDocument; applyZoom switches on it, so it must
     * be set before applyZoom runs.
     */
    protected NodeProperties.ZoomType zoomType;
    private NodeProperties document;
    /**
     * -1 means unset; finishDocumentRender sets it, and a fixed zoom then uses it instead of the
     * current page's scale.
     */
    private double fitZoomFactor = -1;
    /**
     * 100 dp in scaled pixels, recomputed after each zoom change.
     */
    protected float zoomStep;
    /**
     * One snapshot per controller in the tree; resetRects rebuilds it before layout and
     * recalculateRects completes it afterwards, and either creates it on first use.
     */
    protected HashMap<ViewController, RotationState> controllerRects;

    /**
     * Cleared and set to null by finishAnimations; after that, stopAnimations and
     * finishAnimationsCache skip it.
     */
    private ViewCache animationManager;

    /**
     * -1 until syncCurrentPage records a page number; a later change of page hides the stacked
     * viewers.
     */
    private int currentPageIndex = -1;

    /**
     * Popups added by attachPopupView; hideFloatingViews hides them in place and removeAllOverlays
     * detaches and forgets them.
     */
    protected ArrayList<View> floatingViews = new ArrayList<>(1);

    /**
     * Package-private. The controller starts focusable, visible and clipped, with its own
     * animation cache; no document model is set yet, so setDocument must follow before any zoom or
     * page query.
     */
    DocumentLayoutController(Commander cmdr, ReportNode model)
    {
        super(cmdr, model);
        setFocusable(true);
        setVisible(true);
        setClipEnabled(true);
        this.animationManager = new ViewCache();
    }

    /**
     * Depth first, it records a start snapshot for the controller and then for every child of a
     * group, so each controller in the tree has a start rect before layout changes it.
     */
    private void saveRectsRecursively(ViewController row)
    {
        this.saveControllerRect(row, false);
        if (row instanceof GroupController)
        {
            GroupController group = (GroupController) row;
            List<ViewController> children = group.getAllChildren();
            for (ViewController c : children)
            {
                saveRectsRecursively(c);
            }
        }
    }

    /**
     * These static forwarders let the anonymous runnables and the dialog fragment call private
     * methods on an explicit instance.
     */
    static void invokeNotifyEmbeddedViewer(DocumentLayoutController that) {
        that.notifyEmbeddedViewer();
    }

    static void invokeAlignSheet(DocumentLayoutController that) {
        that.alignSheetToViewport();
    }
    
    /**
     * Prefers the orientation stored for the current page. Value 0 gives portrait, 1 gives
     * landscape, and any other value falls back to the template's own proportions.
     */
    private boolean isOrientationLandscape(){
        DocumentPage docPageInfo = document.getPageInfo();
        List<ScreenMetrics> metrics = docPageInfo.getPageFields();
        boolean result = false;
        boolean visited = false;
        int pageNumber = docPageInfo.getPageNumber();
        // A page number of -1 skips the per-page lookup; otherwise the number indexes the page
        // field list directly and must be within its size.
        if (pageNumber != -1) {
            //runtime rotation orientation is preferred over system rotation 
            int ori = metrics.get(pageNumber).getOrientation();
            if (ori == 0) {
                visited = true;
                result = false;
            } else if (ori == 1) {
                visited = true;
                result = true;
            }
        }
        // For example, a template with width 800 and getPadding 600 counts as landscape, while 600
        // against 800, or equal values, stays portrait.
        if (!visited) {
            //fall back to template orientation
            PageNode node = getCurrentNode();
            // The template counts as landscape when its width exceeds its height, which the page
            // node gives as getPadding.
            if (node.getWidth() > node.getPadding()) {
                result = true;
            }
        }
        return result;
    }

    static void invokeRelayout(DocumentLayoutController that) {
        that.relayoutCurrent();
    }

    static void invokeEntryAnimations(DocumentLayoutController that) {
        that.playEntryAnimations();
    }

    static void invokeExitAnimations(DocumentLayoutController that) {
        that.playExitAnimations();
    }

    static void invokeBackPress(DocumentLayoutController that) {
        that.triggerBackPress();
    }

    static void invokeFinishRender(DocumentLayoutController that, DocumentViewerController.RenderPhaseListener listener) {
        that.finishDocumentRender(listener);
    }

    static void invokeRefreshRects(DocumentLayoutController that) {
        that.recalculateRects();
    }

    /**
     * Records the controller's margins in scaled pixels. With creating false they fill the start
     * side, along with the attached and dirty flags. With creating true they fill the end side and
     * the type becomes CreateController. An attached view is then dimmed to hiddenAlpha so it
     * stays unseen until playEntryAnimations fades it in. The new entry replaces any earlier one
     * for the same controller.
     */
    private void saveControllerRect(ViewController c_, boolean creating)
    {
        RotationState rotationState = new RotationState();

        RectF rect = null;

        // Copied before conversion so the controller's own margins are left as they were; a
        // controller without margins yields a null rect, which the setters store as null.
        rect = c_.getMargins() == null ? null : new RectF(c_.getMargins());
        if (rect != null)
        {
            rect = StyleUtils.toScaledPxRect(rect, c_);
        }

        if (creating)
        {
            rotationState.setEndRect(rect);
            rotationState.visible = c_.isAttached();
            rotationState.expanded = c_.isDirty();

            rotationState.rotationType = RotationState.RotationType.EnumControllerRotationTypeCreateController;

            // set controller invisible
            if (c_.getLayoutView() != null && rotationState.visible)
            {
                ((View) c_.getLayoutView()).setAlpha(hiddenAlpha);
            }
        } else
        {
            rotationState.setStartRect(rect);
            rotationState.wasVisible = c_.isAttached();
            rotationState.wasExpanded = c_.isDirty();
        }

        controllerRects.put(c_, rotationState);
    }

    /**
     * Asks the active panel of the root layout, if there is one, to reveal its selected child;
     * this needs a LayoutController among the children.
     */
    private void notifyEmbeddedViewer()
    {
        CachedPanelController panel = this.getRootController().getActiveLayout();
        if (panel != null)
        {
            panel.revealSelectedChild();
        }
    }

    // full screen mode - set the sheet size to full screen
    private void alignSheetToViewport()
    {
        // Acts only in full screen mode. The first visualization child is sized to the viewport in
        // dp and released. When its parent is a panel, the panel turns on section details and
        // takes the sheet's new frame, so both match.
        if (isFullScreenMode())
        {
            VisualizationController sheet = findSheetController();
            if (sheet != null)
            {
                RectF screenRectDp = StyleUtils.toDpRect(getViewportRect());
                sheet.setBoundsFrom(new RectF(screenRectDp));
                sheet.release();
                
                GroupController parent = sheet.getParentGroup();
                if (parent instanceof PanelController)
                {
                    PanelController panel = (PanelController) parent;
                    panel.setSectionDetails(true);
                    panel.setBoundsFrom(new RectF(sheet.getFrame()));
                }
            }
        }
    }

    /**
     * Returns early when disposed, finished (list null) or empty. Callbacks run over a copy taken
     * under the list's lock, so a listener may register or unregister during its call without
     * disturbing the loop.
     */
    private void notifyRenderListeners()
    {
        if (isDisposed() || renderListeners == null || renderListeners.size() <= 0)
        {
            return;
        }

        ArrayList<RenderListener> listeners;
        synchronized (renderListeners)
        {
            listeners = new ArrayList<>(renderListeners);
        }

        for (RenderListener listener : listeners)
        {
            listener.onPageRendered(this);
        }
    }

    /**
     * Skipped in full screen mode or while the active panel has a selected key. Otherwise the
     * frame is widened to at least the content width. For example, margins 300 wide with a content
     * width of 420 become left + 420, and margins 500 wide are kept. A content width of -1 never
     * widens anything.
     */
    private void applyMinWidthLayout()
    {
        CachedPanelController panel = this.getRootController() != null ? this.getRootController().getActiveLayout() : null;

        boolean mapPanelActive = panel != null ? panel.hasSelectedKey() : false;
        boolean dontApplyMinWidthLayout = isFullScreenMode() || mapPanelActive;

        if (!dontApplyMinWidthLayout)
        {
            RectF margins = getMargins();
            RectF frame = margins;
            if (frame.width() < getContentWidth())
            {
                frame.right = frame.left + getContentWidth();
            }
            setFrame(frame);
        }
    }

    /**
     * The window's root content frame, used for popups that are placed against the activity window
     * instead of the scrolling document.
     */
    private FrameLayout getContentFrame()
    {
        return (FrameLayout) getActivity().getWindow().findViewById(android.R.id.content);
    }

    private void relayoutCurrent()
    {
        refreshLayout();
    }

    /**
     * For each snapshot typed CreateController or ViewerAppear, asks the controller for its
     * transition animator with true. When that animator ends or is cancelled, the view's alpha
     * goes back to 1 from hiddenAlpha. All animators are collected first and then started
     * together, each after a 50 ms delay.
     */
    private void playEntryAnimations()
    {

        ArrayList<AnimatorSet> entryAnimations = new ArrayList<>();

        Set<Map.Entry<ViewController, RotationState>> rects = controllerRects.entrySet();

        for (Map.Entry<ViewController, RotationState> e : rects)
        {
            final ViewController c_ = e.getKey();
            RotationState r_ = e.getValue();
            RotationState.RotationType rotation = r_.rotationType;

            AnimatorSet a = null;
            if (rotation == RotationState.RotationType.EnumControllerRotationTypeCreateController
                    || rotation == RotationState.RotationType.EnumControllerRotationTypeViewerAppear)
            {
                a = c_.createTransitionAnimator(true);
            }
            if (a != null)
            {
                a.addListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                        ((View) c_.getLayoutView()).clearAnimation();
                        ((View) c_.getLayoutView()).setAlpha(1.f);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        ((View) c_.getLayoutView()).clearAnimation();
                        ((View) c_.getLayoutView()).setAlpha(1.f);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {
                    }

                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        ((View) getLayoutView()).postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                            }
                        }, 70);

                    }
                });

                // The 50 ms start delay applies to every entry animator alike, so they still begin
                // together.
                a.setStartDelay(50);
                entryAnimations.add(a);
            }
        }

        for (AnimatorSet a : entryAnimations)
        {
            a.start();
        }

    }

    /**
     * Skips this controller, layout controllers and cached panels, which updateControllerRect also
     * leaves without scales. ResetViewerSize snapshots with both rects get a move-and-scale
     * animator. ViewerDisappear snapshots get the transition animator with false. Their view is
     * set GONE when it ends or is cancelled, and its alpha is restored to 1.
     */
    private void playExitAnimations()
    {

        ArrayList<AnimatorSet> exitAnimations = new ArrayList<AnimatorSet>();

        Set<Map.Entry<ViewController, RotationState>> rects = controllerRects.entrySet();

        for (Map.Entry<ViewController, RotationState> e : rects)
        {
            final ViewController c_ = e.getKey();
            RotationState r_ = e.getValue();

            if (c_ == this || c_ instanceof LayoutController || c_ instanceof CachedPanelController)
            {
                continue;
            }

            Animator a = null;
            RotationState.RotationType rotationType = r_.rotationType;
            if (rotationType == RotationState.RotationType.EnumControllerRotationTypeResetViewerSize && r_.startRect != null && r_.endRect != null)
            {
                // A child's scale is taken relative to its parent's recorded scale; for example, a
                // child at 0.5 under a parent at 0.8 gets 0.625. A parent without a snapshot
                // leaves the scale unchanged.
                RotationState parentState = controllerRects.get(c_.getParentGroup());

                // The arguments are passed in the order start x, end x, start y, end y: the
                // "right" and "bottom" slots carry the end rect's left and top.
                float left = r_.startRect.left;
                float top = r_.startRect.top;
                float right = r_.endRect.left;
                float bottom = r_.endRect.top;

                float scaleX = r_.scaleX;
                if (parentState != null)
                {
                    scaleX = scaleX / parentState.scaleX;
                }

                float scaleY = r_.scaleY;
                if (parentState != null)
                {
                    scaleY = scaleY / parentState.scaleY;
                }

                a = c_.createAnimatorSet(left, right, top, bottom, scaleX, scaleY);
            } else if (rotationType == RotationState.RotationType.EnumControllerRotationTypeViewerDisappear)
            {
                a = c_.createTransitionAnimator(false);

                if (a != null)
                {
                    a.addListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationCancel(Animator animation)
                        {
                            ((View) c_.getLayoutView()).setVisibility(View.GONE);
                            ((View) c_.getLayoutView()).clearAnimation();
                            ((View) c_.getLayoutView()).setAlpha(1.f);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            ((View) c_.getLayoutView()).setVisibility(View.GONE);
                            ((View) c_.getLayoutView()).clearAnimation();
                            ((View) c_.getLayoutView()).setAlpha(1.f);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation)
                        {
                        }

                        @Override
                        public void onAnimationStart(Animator animation)
                        {
                        }
                    });
                }
            }

            if (a != null)
            {
                exitAnimations.add((AnimatorSet) a);
            }
        }

        for (AnimatorSet a : exitAnimations)
        {
            a.start();
        }
    }

    /**
     * Hands control to the activity's back handling; the scale-down dialog uses this when the user
     * declines or cancels.
     */
    private void triggerBackPress()
    {
        getActivity().onBackPressed();
    }

    /**
     * true gives the window's content frame, false the scroll view, which is null when the layout
     * view is not a RootViewerContainer.
     */
    private ViewGroup getContainerView(boolean contentFrameBased)
    {
        ViewGroup ret = null;

        if (contentFrameBased)
        {
            // panel popup attach to Activity window
            ret = getContentFrame();
        } else
        {
            ret = getViewerScrollView();
        }

        return ret;
    }

    /**
     * Returns a rect at the origin with the margins' width and a height that sums every child's
     * frame height, treating the children as stacked. For example, margins 400 wide and children
     * 300 and 500 tall give 0, 0, 400, 800. Children without a frame add nothing. Without margins
     * the result is null, and computeFitPageScale then returns 1.
     */
    private RectF computeContentBounds()
    {
        RectF ret = null;

        if (getMargins() != null)
        {
            ret = new RectF();
            float width = getMargins().width();
            float height = 0;
            List<ViewController> children = getAllChildren();
            if (children != null && children.size() > 0)
            {
                for (int i = 0; i < children.size(); i++)
                {
                    ViewController child = children.get(i);
                    if (child.getFrame() != null)
                    {
                        height += child.getFrame().height();
                    }
                }
            }

            ret.set(0, 0, width, height);
        }

        return ret;
    }

    /**
     * The widest document this device can draw: the largest bitmap width a canvas takes.
     */
    private static class DocumentSize
    {
        float maxWidth;
    }

    private DocumentSize documentSize;

    /**
     * The canvas maximum is read once, from a fresh Canvas, and reused for the rest of the
     * controller's life.
     */
    private DocumentSize getDocumentSize()
    {
        if (documentSize == null)
        {
            documentSize = new DocumentSize();
            documentSize.maxWidth = new Canvas().getMaximumBitmapWidth();
        }
        return documentSize;
    }

    /**
     * Runs when the user accepts the scale-down dialog. It sets fitZoomFactor so that the scaled
     * width fits the canvas maximum; for example, a maximum of 4096, a scaled width of 8192 px and
     * a page scale of 1.0 give 0.5. applyZoom then uses that factor for the fixed zoom. Finally
     * the given listener is told phase 3 and the render listeners are notified.
     */
    private void finishDocumentRender(final DocumentViewerController.RenderPhaseListener listener)
    {        
        float scaledWidth = StyleUtils.toScaledPxRect(new RectF(getMargins()), this).width();
        fitZoomFactor = getDocumentSize().maxWidth / scaledWidth * getCurrentNode().getScale(); // calculate fitZoomFactor

        applyZoom();

        setRenderPending(false);
        invalidateLayout();
        if (listener != null)
        {
            listener.onDocumentRenderPhase(3);
        }

        notifyRenderListeners();
    }

    /**
     * Fills the end side of an existing snapshot from the controller's current margins, dirty flag
     * and attachment, then picks a type if none is set yet.
     */
    private RotationState updateControllerRect(ViewController c_, RotationState oldState)
    {
        RectF rect = null;

        rect = c_.getMargins() == null ? null : new RectF(c_.getMargins());
        if (rect != null)
        {
            rect = StyleUtils.toScaledPxRect(rect, c_);
        }

        oldState.setEndRect(rect);
        oldState.expanded = c_.isDirty();
        oldState.visible = c_.isAttached();

        // Snapshots from resetRects start without a type, while those created during a refresh
        // already carry CreateController and keep it. Once chosen, a type stays until resetRects
        // rebuilds the map.
        if (oldState.rotationType == null)
        {
            // && binds tighter than ||, so this reads (not wasExpanded and expanded) or (not
            // wasVisible and visible). An appearing view is made VISIBLE but dimmed, so its entry
            // animation can fade it in from hiddenAlpha.
            if (!oldState.wasExpanded && oldState.expanded || (!oldState.wasVisible && oldState.visible))
            {
                oldState.rotationType = RotationState.RotationType.EnumControllerRotationTypeViewerAppear;

                // set controller invisible
                if (c_.getLayoutView() != null)
                {
                    ((View) c_.getLayoutView()).setVisibility(View.VISIBLE);
                    ((View) c_.getLayoutView()).setAlpha(hiddenAlpha);
                }
            } else if (oldState.wasVisible && !oldState.visible)
            {
                oldState.rotationType = RotationState.RotationType.EnumControllerRotationTypeViewerDisappear;

                if (c_.getLayoutView() != null)
                {
                    ((View) c_.getLayoutView()).setVisibility(View.VISIBLE);
                    ((View) c_.getLayoutView()).setAlpha(1);
                }
            } else if (oldState.wasExpanded && oldState.expanded && oldState.wasVisible && oldState.visible)
            {
                oldState.rotationType = RotationState.RotationType.EnumControllerRotationTypeResetViewerSize;
            }

            // Scales are start size over end size; for example, a start width of 200 and an end
            // width of 400 give scaleX 0.5. An end size below minRectDimension gives 1, and every
            // result is floored at minRectDimension.
            if (c_ != this && !(c_ instanceof LayoutController) && !(c_ instanceof CachedPanelController))
            {
                boolean canAnimate = oldState.startRect != null && oldState.endRect != null;
                if (canAnimate)
                {
                    float scaleX = oldState.endRect.width() < minRectDimension ? 1 : oldState.startRect.width() / oldState.endRect.width();
                    oldState.scaleX = scaleX;
                    oldState.scaleX = Math.max(minRectDimension, scaleX);

                    float scaleY = oldState.endRect.height() < minRectDimension ? 1 : oldState.startRect.height() / oldState.endRect.height();
                    oldState.scaleY = scaleY;
                    oldState.scaleY = Math.max(minRectDimension, scaleY);
                }
            }
        }

        return oldState;
    }

    /**
     * Reads the page number from the stored document model. When it differs from the recorded
     * index, the stacked viewers are hidden, except when no page was recorded yet (-1), and then
     * the new index is stored.
     */
    private void syncCurrentPage(NodeProperties model)
    {
        DocumentPage pageInfo = getDocumentModel() != null ? getDocumentModel().getPageInfo() : null;

        if (pageInfo != null)
        {
            int pageIndex = pageInfo.getPageNumber();
            if (pageIndex != getCurrentPageIndex())
            {
                if (getCurrentPageIndex() != -1)
                {
                    setInfoWindowsVisible(false);
                }
                currentPageIndex = pageIndex;
            }
        }
    }

    /**
     * Returns the first visualization child collectChildrenOfType finds, or null when there is
     * none.
     */
    private VisualizationController findSheetController()
    {
        VisualizationController ret = null;

        ArrayList<ViewController> visualizations = collectChildrenOfType(VisualizationController.class);

        if (visualizations.size() >= 1)
        {
            ret = (VisualizationController) visualizations.get(0);
        }

        return ret;
    }

    /**
     * Fits the content bounds, in dp, inside the viewport converted to dp. The smaller of the two
     * ratios is taken so the whole page shows. For example, a 360 by 640 dp viewport and 400 by
     * 800 bounds give min(0.9, 0.8) = 0.8. Null bounds give 1.
     */
    static float computeFitPageScale(RectF bounds, DocumentLayoutController processor)
    {
        float ret = 1f;
        if (bounds != null)
        {
            RectF availRect = processor.getViewportRect();
            float availableHeight = StyleUtils.pxToDp(availRect.height(), processor.getContext());
            float availableWidth = StyleUtils.pxToDp(availRect.width(), processor.getContext());

            float scaleW = availableWidth / bounds.width();
            float scaleH = availableHeight / bounds.height();

            ret = Math.min(scaleH, scaleW);
        }

        return ret;
    }

    /**
     * Creates the map if resetRects has not run yet, then walks the whole tree to complete
     * existing snapshots and add missing ones.
     */
    private void recalculateRects()
    {
        if (controllerRects == null)
        {
            controllerRects = new HashMap<>();
        }

        // go through tree and update stored rects
        recalculateRectsRecursive(this);
    }

    @SuppressLint("NewApi")
    // The scale that fits a page of the given height (dp) into the viewport height.
    static float computeFitScale(int height, DocumentLayoutController processor)
    {
        // For example, a viewport 640 dp tall and a height of 800 give 0.8.
        RectF availRect = processor.getViewportRect();
        return StyleUtils.pxToDp(availRect.height(), processor.getContext()) / height;
    }

    /**
     * Converts the target width from dp to pixels and divides the available width by it. For
     * example, 360 px available and 400 dp at density 2 (800 px) give 0.45. For a document that
     * allows both orientations, the rotated available width is used when landscape and being a
     * tablet differ: landscape on a phone, or portrait on a tablet.
     */
    static float computeFitWidthScale(float targetWidthDp, DocumentLayoutController processor)
    {
        Context ctx = processor.getContext();
        float childWidthPx = StyleUtils.dpToPx(targetWidthDp, ctx);

        // visible size screen
        DisplayMetrics m = new DisplayMetrics();
        m.setTo(ctx.getResources().getDisplayMetrics());
        Activity a = processor.getActivity();

        if (a != null)
        {
            Display display = a.getWindowManager().getDefaultDisplay();
            // getRealMetrics fills a private copy of the metrics with the full display size,
            // including system bars, whenever an activity exists.
            display.getRealMetrics(m);
        }

        float availableWidth = (float) DeviceUtils.getAvailableWidth(processor.getActivity());
        float availableWidthUser = (float) DeviceUtils.getRotatedAvailableWidth(processor.getActivity());

        if (processor.isBothOrientation())
        {
            boolean isTablet = DeviceUtils.isTablet(processor.getContext());
            boolean landscape = processor.isOrientationLandscape();
            if (landscape != isTablet)
            {
                availableWidth = availableWidthUser;
            }
        }

        float scaleW = availableWidth / childWidthPx;
        return scaleW;
    }

    /**
     * A controller missing from the map, which layout added since the last snapshot, gets a
     * CreateController entry. One already present is completed by updateControllerRect and stored
     * again. Children are then visited in the same way.
     */
    private void recalculateRectsRecursive(ViewController row)
    {
        if (!controllerRects.containsKey(row))
        {
            saveControllerRect(row, true);
        } else
        {
            RotationState r_ = updateControllerRect(row, controllerRects.get(row));    
            controllerRects.put(row, r_);
        }

        if (row instanceof GroupController)
        {
            GroupController group = (GroupController) row;
            List<ViewController> children = group.getAllChildren();
            for (ViewController c : children)
            {
                recalculateRectsRecursive(c);
            }
        }
    }

    /**
     * reset store of all rects of document tree
     */
    private void resetRects()
    {
        if (controllerRects == null)
        {
            controllerRects = new HashMap<>();
        }

        // get all rects in tree and store them in controllerRects
        controllerRects.clear();
        // After the clear, every controller in the tree, this one included, gets a fresh start
        // snapshot without a type.
        saveRectsRecursively(this);
    }

    /**
     * Walks a copy of the stack from top to bottom and returns the first info window that is open;
     * closed info windows and other viewer kinds are skipped.
     */
    public InfoWindowViewerController getTopInfoWindow()
    {
        if (hasStackedViewers())
        {
            ArrayList<? extends Object> viewers = new ArrayList<>(viewerStack);
            for (int i = viewers.size() - 1; i >= 0; i--)
            {
                Object l_ = viewers.get(i);

                if (l_ instanceof InfoWindowViewerController)
                {
                    InfoWindowViewerController infoWindow = (InfoWindowViewerController) l_;
                    if (infoWindow.isInfoWindowOpen())
                    {
                        return infoWindow;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Creates the overlay controller on the first call, which needs the document model to be set;
     * returns its existing view, or asks it to create one.
     */
    public View getOverlayView()
    {
        if (overlay == null)
        {
            overlay = new ImageViewController(getCommander(), getDocumentModel().getJsonProperties());
        }
        if (overlay.getView() != null)
        {
            return (View) overlay.getView();
        } else
        {
            return (View) overlay.createView();
        }
    }

    public void removeZoomListener(GridActionPopoverController controller)
    {
        if (zoomListeners != null)
        {
            zoomListeners.remove(controller);
        }
    }

    public boolean hasStackedViewers()
    {
        return viewerStack.size() > 0;
    }

    /**
     * Uses the same lock as addPendingObject; removing an object that is not listed does nothing.
     */
    public void removePendingObject(Object o)
    {
        synchronized (pendingObjects)
        {
            if (pendingObjects.contains(o))
            {
                pendingObjects.remove(o);
            }
        }
    }

    /**
     * Only hides the views; they stay attached and listed until removeAllOverlays detaches them.
     */
    public void hideFloatingViews()
    {
        Iterator<View> v_ = floatingViews.iterator();

        while (v_.hasNext())
        {
            View v = v_.next();

            if (v.getVisibility() != View.GONE)
            {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Passes true to setTopMargin when the activity reports the document as not visible, and false
     * otherwise.
     */
    public void toggleActivityFullScreen()
    {
        if (getCommander() != null && getCommander().getActivity() != null)
        {
            DocumentViewerActivity viewerActivity = getCommander().getActivity();

            boolean fullscreenMode = !viewerActivity.isDocumentVisible();
            viewerActivity.setTopMargin(fullscreenMode);
        }
    }

    /**
     * True only when the section named by the document's key exists and is active; postLayout does
     * nothing otherwise.
     */
    public boolean isCurrentPageReady()
    {
        SectionNode currentPage = getCurrentPage();
        if (currentPage != null && currentPage.isActive())
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Acts only when the overlay and its view already exist, and then asks the overlay to refresh
     * itself if it changed.
     */
    public void hideOverlay()
    {
        if (overlay != null && overlay.getView() != null)
        {
            ((ImageViewController) overlay).refreshIfChanged();
        }
    }

    /**
     * Each of the three zoom checks compares against zoomType, so all three are false until
     * setDocument sets it.
     */
    public boolean isFitPageZoom()
    {
        return zoomType == NodeProperties.ZoomType.EnumRWDocZoomTypeFitPage;
    }

    public boolean isFitWidthZoom()
    {
        return zoomType == NodeProperties.ZoomType.EnumRWDocZoomTypeFitWidth;
    }

    public boolean isFixedZoom()
    {
        return zoomType == NodeProperties.ZoomType.EnumRWDocZoomTypeFixed;
    }

    /**
     * The full display size from the activity's display metrics, converted to unscaled dp;
     * computeDocumentBounds grows the document to at least this size.
     */
    @Override
    public RectF getBounds()
    {
        DocumentViewerActivity docViewerActivity = getCommander().getActivity();
        DisplayMetrics dm = docViewerActivity.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        RectF bounds = new RectF(0, 0, screenWidth, screenHeight);
        RectF scaled = StyleUtils.toUnscaledDpRect(bounds, this);

        return scaled;
    }

    /**
     * Needs setDocument to have stored a model.
     */
    public boolean isFullScreenMode()
    {
        return this.document.isFullScreen();
    }

    /**
     * Reports whether the scroll view's size-aware view is ready; it is false without a scroll
     * view.
     */
    public boolean hasInfoWindowOpen()
    {
        boolean ret = false;

        if (getViewerScrollView() != null)
        {
            ret = getViewerScrollView().isSizeAwareViewReady();
        }

        return ret;
    }

    /**
     * Only the top of the stack counts. An info window counts when its window is open, and a map
     * view counts when it is not in offline mode. Any other viewer, or an empty stack, gives
     * false.
     */
    public boolean isTopInfoWindowOpen()
    {
        boolean ret = false;
        Object l_ = getTopViewer();
        if (l_ != null)
        {
            if (l_ instanceof InfoWindowViewerController)
            {
                ret = ((InfoWindowViewerController) l_).isInfoWindowOpen();
            } else if (l_ instanceof MapViewController)
            {
                MapViewController mapController = (MapViewController) l_;
                ret = !mapController.isOfflineMode();
            }
        }
        return ret;
    }

    /**
     * The mirror of isTopInfoWindowOpen for the same two kinds: a closed info window, or a map
     * view in offline mode, counts as an open panel.
     */
    public boolean isTopPanelOpen()
    {
        boolean ret = false;
        Object l_ = getTopViewer();
        if (l_ != null)
        {
            if (l_ instanceof InfoWindowViewerController)
            {
                ret = !((InfoWindowViewerController) l_).isInfoWindowOpen();
            } else if (l_ instanceof MapViewController)
            {
                MapViewController mapController = (MapViewController) l_;
                ret = mapController.isOfflineMode();
            }
        }
        return ret;
    }

    /**
     * Finds the document's own model by key through LayoutController and reads the orientation
     * from its page style. Only the both-orientation value gives true, and so does no other value,
     * a missing style or no document.
     */
    public boolean isBothOrientation()
    {
        NodeProperties doc = this.document;
        NodeProperties.PageOrientation o = null;

        if (doc != null)
        {
            ReportNode model = LayoutController.findModelByKey(doc, doc.getKeyName());
            if (model.getStyle() != null)
            {
                PageNode style = (PageNode) model.getStyle();
                o = style.getOrientation();
            }
        }

        return o == NodeProperties.PageOrientation.EnumRWDocOrientationTypeBoth;
    }

    /**
     * For each existing page, releases its parent group, clears its selection and moves its view
     * into the scroll view: the left page's view at index 0, the right page's at the end. The left
     * page also resets this controller and removes every current child, the page included. Nothing
     * changes when neither page exists; otherwise the layout is invalidated.
     */
    public void rebuildViews()
    {
        boolean replacedPages = false;
        List<ViewController> children = null;
        if (this.leftPage != null)
        {
            if (leftPage.getParentGroup() != null)
            {
                leftPage.getParentGroup().release();
            }
            leftPage.clearSelection();
            
            // Iterating over a copy keeps removeChild from disturbing the loop.
            children = new ArrayList<ViewController>();
            children.addAll(this.getAllChildren());

            reset();
            removeChild(leftPage);
            {
                for (ViewController child : children)
                {
                    removeChild(child);
                }
            
            
                View pageView = (View) leftPage.getLayoutView();
                // An Android view can have only one parent, and adding one that still has a parent
                // throws IllegalStateException, so it is detached first.
                if (pageView != null && pageView.getParent() != null)
                {
                    ViewGroup vg = (ViewGroup) pageView.getParent();
                    vg.removeView(pageView);
                }
                getViewerScrollView().addView(pageView, 0);
            }
            release();
            
            replacedPages = true;
        }

        if (this.rightPage != null)
        {
            if (rightPage.getParentGroup() != null)
            {
                rightPage.getParentGroup().release();
            }
            rightPage.clearSelection();
            removeChild(rightPage);

            View pageView = (View) rightPage.getLayoutView();
            if (pageView != null && pageView.getParent() != null)
            {
                ViewGroup vg = (ViewGroup) pageView.getParent();
                vg.removeView(pageView);
            }
            getViewerScrollView().addView(pageView);
            release();
            
            replacedPages = true;
        }

        if (!replacedPages)
        {
            return;
        }

        invalidateLayout();
    }

    /**
     * Starts from the viewer layout params. When the child controller's getOpacity is above 1,
     * positive widths and heights are multiplied by it; for example, 200 by 100 with 1.5 gives 300
     * by 150. MATCH_PARENT and WRAP_CONTENT, which are negative, are kept. findChildByView must
     * find a controller for the view.
     */
    @Override
    public ViewGroup.LayoutParams createLayoutParams(Highlightable l_)
    {
        ViewGroup.LayoutParams params = createViewLayoutParams(l_);

        ViewController c_ = findChildByView(l_);
        float opacity = c_.getOpacity();
        if (opacity > 1f)
        {
            int w = params.width;
            int h = params.height;

            params.width = w > 0 ? Math.round(w * c_.getOpacity()) : w;
            params.height = h > 0 ? Math.round(h * c_.getOpacity()) : h;
        }
        return params;
    }

    /**
     * Takes the start snapshots, marks the document not rendered and syncs the page. After the
     * scroll view's next layout it applies zoom, aligns the sheet and reveals the embedded viewer.
     * It then runs the base postLayout with the inner runnable as its callback. Without a scroll
     * view the snapshots are taken but nothing is scheduled.
     */
    @Override
    public void postLayout(final Runnable callback)
    {

        if (!isCurrentPageReady())
            return;

        // rects are calculated here because they are used in playExitAnimations to animate the
        // replaced children out
        this.resetRects();
        this.setRendered(false);

        syncCurrentPage(getDocumentModel());

        final Runnable after_layout = new Runnable()
        {
            @Override
            public void run()
            {
                applyZoom();
                Runnable after_layout = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(rightPage != null){
                            release();
                        }
                        // Resets the size-aware view and refreshes the snapshots before the
                        // animation runnable is armed, so exit animations compare start rects with
                        // positions after this layout.
                        resetViewerState();
                        invokeRefreshRects(DocumentLayoutController.this);
                        getViewerScrollView().setAnimationRunnable(new Runnable()
                        {
                            @Override
                            public void run()
                            {                                
                                // Refreshed again inside the runnable, so the exit animations read
                                // end rects measured when the scroll view runs it.
                                invokeRefreshRects(DocumentLayoutController.this);
                                invokeExitAnimations(DocumentLayoutController.this);
                            }
                        });
                        
                        getViewerScrollView().refreshSizeAwareView();
                        
                        // Phase 3 only refreshes the snapshots; phase 4 refreshes them and plays
                        // the entry animations. transition forwards every phase it receives to
                        // this listener.
                        DocumentViewerController.RenderPhaseListener new_listener = new DocumentViewerController.RenderPhaseListener()
                        {
                            @Override
                            public void onDocumentRenderPhase(int phase)
                            {
                                switch (phase)
                                {
                                case 3:
                                    invokeRefreshRects(DocumentLayoutController.this);
                                    break;
                                case 4:
                                    invokeRefreshRects(DocumentLayoutController.this);
                                    invokeEntryAnimations(DocumentLayoutController.this);
                                    break;
                                }
                            }
                        };
                        setRenderPhaseListener(new_listener);
                        if (getViewerScrollView() != null)
                        {
                            getViewerScrollView().requestLayout();
                        }
                        // The caller's callback runs after the listener is installed and before
                        // the document is marked rendered.
                        Runnable cb = callback;
                        if (cb != null)
                        {
                            cb.run();
                        }
                        setRendered(true);
                        
                        // Labels of an existing graph tooltip are hidden, because its anchor
                        // positions may have changed with the relayout.
                        if (getViewerScrollView().getGraphTooltipViewerContainer() != null) {
                            View tooltipView = getViewerScrollView().getGraphTooltipViewerContainer();
                            if (tooltipView instanceof GraphTooltip) {
                                GraphTooltip graphTooltip = (GraphTooltip) tooltipView;
                                if(graphTooltip.getGraphTooltipViewerController() != null) {
                                    graphTooltip.getGraphTooltipViewerController().hideLabels();
                                }
                            }
                        }
                    }
                };

                invokeAlignSheet(DocumentLayoutController.this);
                
                invokeNotifyEmbeddedViewer(DocumentLayoutController.this);

                DocumentLayoutController.super.postLayout(after_layout);
            }
        };

        RootViewerContainer scrollView = getViewerScrollView();

        if (scrollView != null)
        {
            // The layout is requested first, so a layout pass is pending for the one-time runnable
            // to follow.
            scrollView.requestLayout();
            scrollView.setOneTimeRunnableAfterLayout(after_layout);
        }
    }

    /**
     * Sends tracking events through the commander. They cover full screen or not, the page field
     * count when there is more than one, and a single orientation count: landscape-only first,
     * then portrait-only, then both. Last comes the zoom kind, and for a fixed zoom its value is
     * the mean page scale in percent, for example scales 1.0 and 0.5 give (100 + 50) / 2 = 75.
     */
    public void reportDocumentStats()
    {
        if (getCommander() != null)
        {
            Commander cmdr = getCommander();

            cmdr.addTrackData(null, null, "Document General", null, document.isFullScreen() ? "Full Screen" : "Non Full Screen", 1, false);

            long numSheets = 1;
            if (document.getPageInfo().getPageFields() != null)
            {
                numSheets = document.getPageInfo().getPageFields().size();
            }

            if (numSheets > 1)
            {
                cmdr.addTrackData(null, null, "Document General", null, "Mobile Rotation", numSheets, false);
            }

            List<SectionNode> sections = document.getData().getSections();

            int numLandscapeOnly = 0;
            int numPortraitOnly = 0;
            int numBothOrientation = 0;
            for (SectionNode page : sections)
            {
                PageNode style = (PageNode) page.getStyle();
                NodeProperties.PageOrientation orientation = style.getOrientation();
                switch (orientation)
                {
                case EnumRWDocOrientationTypeLandscape:
                    numLandscapeOnly++;
                    break;
                case EnumRWDocOrientationTypePortrait:
                    numPortraitOnly++;
                    break;
                case EnumRWDocOrientationTypeBoth:
                    numBothOrientation++;
                    break;
                default:
                    break;
                }
            }

            if (numLandscapeOnly > 0)
            {
                cmdr.addTrackData(null, null, "Document General", null, "Landscape Only", numLandscapeOnly, false);
            } else if (numPortraitOnly > 0)
            {
                cmdr.addTrackData(null, null, "Document General", null, "Portrait Only", numPortraitOnly, false);
            } else if (numBothOrientation > 0)
            {
                cmdr.addTrackData(null, null, "Document General", null, "Both Orientation", numBothOrientation, false);
            }

            String zoomType = "Zoom Factor";

            if (this.isFitPageZoom())
            {
                zoomType = "Fit To Page";
            } else if (this.isFitWidthZoom())
            {
                zoomType = "Fit To Width";
            }

            long data = 1;
            if ("Zoom Factor".equals(zoomType))
            {
                int totalZoom = 0;
                for (SectionNode page : sections)
                {
                    PageNode pageNode = (PageNode) page.getStyle();
                    // The compound assignment truncates the running total to an int after each
                    // addition; for example, two pages at 0.625 give 62 and then 124, a mean of
                    // 62.
                    totalZoom += pageNode.getScale() * 100.0;
                }
                data = totalZoom / sections.size();
            }
            cmdr.addTrackData(null, null, "Document General", null, zoomType, data, false);
        }
    }

    public void addToViewerContainer(View v_)
    {
        getViewerScrollView().addView(v_);
    }

    /**
     * After the base reattach, the scroll view's inner root layout is updated when there is a
     * scroll view.
     */
    @Override
    public void reattachView()
    {
        super.reattachView();

        RootViewerContainer vc = getViewerScrollView();
        if (vc != null)
        {
            vc.updateRootScrollViewLayout();
        }
    }

    public void refreshLayout()
    {
        flushPendingRefresh();
    }

    /**
     * replacePages detaches the old pages, the new ones are stored, and rebuildViews moves their
     * views into the scroll view; the layout is invalidated in every case.
     */
    public void setDocumentPages(FlexibleLayoutPage left, FlexibleLayoutPage right)
    {
        this.replacePages(left, right);

        leftPage = left;
        rightPage = right;

        rebuildViews();
        invalidateLayout();
    }

    /**
     * Picks a scale from zoomType. A fixed zoom uses fitZoomFactor when set, otherwise the current
     * page's scale. Fit width divides the available width by the content width. Fit page fits
     * computeContentBounds into the viewport. The scale is applied, zoomStep is reset to 100 dp in
     * scaled pixels, and the overlay is refreshed.
     */
    public void applyZoom()
    {

        float scale = 1.0f;
        switch (zoomType)
        {

        case EnumRWDocZoomTypeFixed:
            double factor = getCurrentNode().getScale();
            if (fitZoomFactor != -1)
            {
                factor = fitZoomFactor;
            }
            // A non-positive factor, for example 0 or -0.5, becomes 1.
            if (factor <= 0d)
            {
                factor = 1f;
            }
            scale = (float) factor;
            break;
        case EnumRWDocZoomTypeFitWidth:
            float width = getContentWidth();
            // A content width of -1 means none was found, so the method returns without applying
            // any scale or touching zoomStep.
            if (-1 == width)
            {
                return;
            }
            scale = computeFitWidthScale(width, this);
            break;
        case EnumRWDocZoomTypeFitPage:

            RectF bounds = computeContentBounds();
            scale = computeFitPageScale(bounds, this);
            break;
        default:
            scale = 1.0f;
        }

        applyZoomFactor(scale);
        this.zoomStep = StyleUtils.dpToPxScaled(100.0f, this);

        this.hideOverlay();
    }

    /**
     * Same scheduling as postLayout: a layout is requested, then r is registered to run once after
     * it.
     */
    public void setRunnableAfterLayout(Runnable r)
    {
        RootViewerContainer scrollView = getViewerScrollView();
        if (scrollView != null)
        {
            scrollView.requestLayout();
            scrollView.setOneTimeRunnableAfterLayout(r);
        }
    }

    /**
     * Clears only the layout entries of the animation cache; finishAnimationsCache clears the
     * panel entries instead.
     */
    public void stopAnimations()
    {
        ViewCache cache_ = this.getAnimationManager();
        if (cache_ != null)
        {
            cache_.clearLayoutEntries();
        }
    }

    public void resetViewerState()
    {
        RootViewerContainer sv = getViewerScrollView();

        if (sv != null)
        {
            sv.refreshVisibilityState();
            sv.resetSizeAwareView();
        }
    }

    /**
     * Acts only when the model and its font object both exist.
     */
    public void cancelPendingRender()
    {
        NodeProperties model = document;
        if (null != model && null != model.getFont())
        {
            model.getFont().collapseOthers();
        }
    }

    /**
     * Paired with restoreDocumentState. This one invalidates the layout, drops the render phase
     * listener installed by postLayout and hides every stacked viewer; restore refreshes the
     * layout, drops the listener too and shows the viewers again.
     */
    public void resetDocumentState()
    {
        invalidateLayout();
        setRenderPhaseListener(null);

        setInfoWindowsVisible(false);
    }

    @Override
    public void finishAnimations()
    {
        // After the base cleanup, the animation cache is cleared and dropped, and the render
        // listener list is emptied and nulled.
        super.finishAnimations();

        if (this.getAnimationManager() != null)
        {
            this.getAnimationManager().clearAll();
            this.animationManager = null;
        }

        // After this call renderListeners is null, and addRenderListener ignores new listeners.
        this.renderListeners.clear();
        this.renderListeners = null;
    }

    public void finishAnimationsCache()
    {
        ViewCache cache_ = this.getAnimationManager();
        if (cache_ != null)
        {
            cache_.clearPanelEntries();
        }
    }

    public void refreshDocumentPages()
    {
        rebuildViews();
    }

    /**
     * Hides the scroll view as a whole.
     */
    public void disableViewerInteraction()
    {
        RootViewerContainer vc = getViewerScrollView();
        if (vc != null)
        {
            vc.setVisible(false);
        }
    }

    public void restoreDocumentState()
    {
        refreshLayout();
        setRenderPhaseListener(null);

        setInfoWindowsVisible(true);
    }

    /**
     * Dismisses every showing popover, passing the cancel flag through, and returns true if at
     * least one was showing.
     */
    public boolean setZoomListenersEnabled(boolean cancel)
    {
        boolean changed = false;
        if (zoomListeners != null)
        {
            for (GridActionPopoverController controller : zoomListeners)
            {
                if (controller.isShowing())
                {
                    changed = true;
                    controller.dismiss(cancel);
                }
            }
        }

        return changed;
    }

    /**
     * Invalidates now. On the scroll view's next turn of the message loop, the stacked viewers are
     * shown again when viewers are stacked but the size-aware view is not ready, and floating
     * views are hidden. Needs a scroll view.
     */
    public void scheduleLayoutRefresh()
    {
        invalidateLayout();

        getViewerScrollView().post(new Runnable() {
            @Override
            public void run() {
                if (!hasInfoWindowOpen() && hasStackedViewers()) {
                    setInfoWindowsVisible(true);
                }

                hideFloatingViews();
            }
        });
    }

    /**
     * Walks a copy from top to bottom, so callbacks may change the stack. Info windows get the
     * visibility flag, map views are refreshed with it, and anything else is left alone.
     */
    public void setInfoWindowsVisible(boolean visible)
    {
        ArrayList<? extends Object> viewers = new ArrayList<>(viewerStack);
        for (int i = viewers.size() - 1; i >= 0; i--)
        {
            Object l_ = viewers.get(i);

            if (l_ instanceof InfoWindowViewerController)
            {
                ((InfoWindowViewerController) l_).setWindowVisible(visible);
            } else if (l_ instanceof MapViewController)
            {
                ((MapViewController) l_).refreshMap(visible);
            }
        }
    }

    public void invalidateLayout2()
    {
        invalidateLayout();
    }

    /**
     * A tooltip container that is a GraphTooltip is taken off the scroll view through
     * showGraphTooltip, which calls removeGraphTooltipViewer.
     */
    public void removeGraphTooltip()
    {
        View infoWindowView = getViewerScrollView().getGraphTooltipViewerContainer();
        if (infoWindowView != null && infoWindowView instanceof GraphTooltip) {
            showGraphTooltip(infoWindowView);
        }
    }

    /**
     * Hides every stacked viewer, removes the graph tooltip and detaches every floating view;
     * clearOverlays performs the same three steps.
     */
    public void dismissAllInfoWindows()
    {
        this.setInfoWindowsVisible(false);

        removeGraphTooltip();

        removeAllOverlays();
    }

    /**
     * Only the top of the stack changes; an empty stack makes this a no-op.
     */
    public void setTopInfoWindowVisible(boolean visible)
    {
        if (hasStackedViewers())
        {
            Object l_ = viewerStack.peek();
            if (l_ instanceof InfoWindowViewerController)
            {
                ((InfoWindowViewerController) l_).setWindowVisible(visible);
            }

            if (l_ instanceof MapViewController)
            {
                ((MapViewController) l_).refreshMap(visible);
            }
        }
    }

    public void clearOverlays()
    {
        setInfoWindowsVisible(false);

        removeGraphTooltip();

        removeAllOverlays();
    }

    @Override
    public ViewGroup.LayoutParams createLayoutParamsFor2(Highlightable l_)
    {
        
        return getViewerScrollView().createLayoutParams(l_);
    }

    public void resetMapLayers()
    {
        getViewerScrollView().resetScroll();
    }

    /**
     * Always scrolls back. With forceRemoval, both pages are also detached through replacePages
     * with nulls, which leaves leftPage and rightPage null.
     */
    public void resetDocumentPages(boolean forceRemoval)
    {

        getViewerScrollView().resetScroll();

        if (forceRemoval)
        {
            this.replacePages(null, null);
        }
    }

    /**
     * Aligns the sheet, reveals the embedded viewer and applies zoom before the base transition,
     * then wraps the caller's listener. Every phase goes to the caller first and then to the
     * listener that postLayout installed.
     */
    @Override
    public void transition(final boolean animate, boolean prevent_transform, final DocumentViewerController.RenderPhaseListener listener)
    {
        alignSheetToViewport();

        notifyEmbeddedViewer();

        applyZoom();

        DocumentViewerController.RenderPhaseListener listener2 = new DocumentViewerController.RenderPhaseListener()
        {
            @Override
            public void onDocumentRenderPhase(int phase)
            {
                if (listener != null)
                {
                    listener.onDocumentRenderPhase(phase);
                }
                if (renderPhaseListener != null)
                {
                    renderPhaseListener.onDocumentRenderPhase(phase);
                }

                // Only an animated fixed-zoom transition checks at phase 1 whether the scaled
                // document is wider than the canvas can draw.
                if (animate && isFixedZoom() && phase == 1)
                {

                    float scaledWidth = StyleUtils.toScaledPxRect(new RectF(getMargins()), DocumentLayoutController.this).width();
                    // A maximum of 0 skips the check. For example, a scaled width of 6000 px
                    // against a maximum of 4096 shows the dialog.
                    if (getDocumentSize().maxWidth > 0 && scaledWidth > getDocumentSize().maxWidth)
                    {
                        AppLog.warn(" Report/Document too large to be rendered!");

                        ScaleDownDialogFragment dialog = new ScaleDownDialogFragment();
                        dialog.renderListener = listener;
                        dialog.layout = DocumentLayoutController.this;

                        // Show the Alert Dialog box
                        dialog.show(dialog.layout.getActivity().getSupportFragmentManager(), "askForScaleDownDialogFragment");

                        // The relayout happens right away, without waiting for the user's answer
                        // in the dialog.
                        invokeRelayout(DocumentLayoutController.this);
                    }
                }
                // set document as rendered on phase 100
                if (animate && phase == 100)
                {
                    setRendered(true);
                }
            }
        };

        super.transition(animate, prevent_transform, listener2);
    }

    /**
     * Asks the user whether to scale the document down. Accepting runs finishDocumentRender with
     * the stored listener; declining or cancelling goes back through the activity. Both public
     * fields are set before show, and with a null layout the buttons do nothing.
     */
    public static class ScaleDownDialogFragment extends DialogFragment
    {
        public DocumentViewerController.RenderPhaseListener renderListener;
        public DocumentLayoutController layout;

        @Override
        public void onCancel(DialogInterface dialog)
        {
            super.onCancel(dialog);
            if (layout != null)
            {
                invokeBackPress(layout);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.scaleDownMessage).setPositiveButton(R.string.positiveButton, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    if (layout != null)
                    {
                        invokeFinishRender(layout, renderListener);
                    }
                }
            }).setNegativeButton(R.string.negativeButton, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    if (layout != null)
                    {
                        invokeBackPress(layout);
                    }
                }
            });
            FragmentActivity a = getActivity();
            if (a instanceof DocumentViewerActivity)
            {
                DocumentViewerActivity docViewer = (DocumentViewerActivity) a;
                builder.setTitle(docViewer.getDocumentTitle());
            }
            Dialog dialog = builder.create();
            // Touches outside do not dismiss it, so the user must pick a button or press back, and
            // back reaches onCancel.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    /**
     * Returns the screen height available to the document minus both pages' heights in scaled
     * pixels, never below 0. includePadding picks the pages' full frames, otherwise their
     * effective rects. For example, 1800 px available and pages of 50 and 40 dp, scaled to 180 px
     * together, leave 1620. The context must be a DocumentViewerActivity.
     */
    public int getAvailableHeight(boolean includePadding)
    {

        float headerHeight = 0;
        if (leftPage != null)
        {
            RectF frame = !includePadding ? leftPage.getEffectiveRect() : leftPage.getFrame();
            if (frame != null)
            {
                headerHeight += frame.height();
            }
        }

        float footerHeight = 0;
        if (rightPage != null)
        {
            RectF frame = !includePadding ? rightPage.getEffectiveRect() : rightPage.getFrame();
            if (frame != null)
            {
                footerHeight += frame.height();
            }
        }

        int availableScreenHeight = DeviceUtils.getAvailableScreenHeight((DocumentViewerActivity) getContext(), true);
        int result = availableScreenHeight - StyleUtils.dpToPxScaledRounded(headerHeight + footerHeight, this);

        return Math.max(result, 0);
    }

    /**
     * The part of the document on screen, which the render's visibility pass starts from: the
     * viewport, in the controllers' dp units.
     */
    @Override
    public RectF getVisibleRect()
    {
        return StyleUtils.toDpRect(getViewportRect());
    }

    /**
     * An origin-based rect of the available screen width and height in pixels; getVisibleRect and
     * the fit scales convert it to dp.
     */
    public RectF getViewportRect()
    {
        DocumentViewerActivity activity = getCommander().getActivity();
        return new RectF(0, 0, DeviceUtils.getAvailableScreenWidth(activity), DeviceUtils.getAvailableScreenHeight(activity, true));
    }

    public ViewCache getAnimationManager()
    {
        return animationManager;
    }

    public int getCurrentPageIndex()
    {
        return currentPageIndex;
    }

    /**
     * Popping an empty stack returns null and notifies nobody.
     */
    public Object popViewerStack()
    {
        Object ret = null;
        if (viewerStack.size() > 0)
        {
            ret = viewerStack.pop();

            notifyRenderListeners();
        }
        return ret;
    }

    public Object getTopViewer()
    {
        Object ret = null;

        if (hasStackedViewers())
        {
            ret = viewerStack.peek();
        }

        return ret;
    }

    /**
     * The section in the document data named by the document model's key name; null when no
     * section has that name, and an error when no model is set.
     */
    public SectionNode getCurrentPage()
    {
        NodeProperties document = this.getDocumentModel();
        String currentKey = this.getDocumentModel().getKeyName();
        SectionNode currentPage = document.getData().getSectionByName(currentKey);
        return currentPage;
    }

    public void pushViewerStack(Object l_)
    {
        viewerStack.push(l_);
        notifyRenderListeners();
    }

    // Map controllers of this document that have a map layer.
    private final List<MapViewController> mapControllers = new ArrayList<>();

    /**
     * A controller already in the list is not added again.
     */
    public void addMapController(MapViewController controller)
    {
        if (!mapControllers.contains(controller))
            mapControllers.add(controller);
    }

    public void removeMapController(MapViewController controller)
    {
        mapControllers.remove(controller);
    }

    /**
     * The page node in the page info found by the same key name that getCurrentPage uses.
     */
    public PageNode getCurrentNode()
    {
        NodeProperties document = this.getDocumentModel();
        String currentKey = this.getDocumentModel().getKeyName();
        PageNode currentNode = document.getPageInfo().getNodeByKey(currentKey);
        return currentNode;
    }

    public void addPendingObject(Object o)
    {
        synchronized (pendingObjects)
        {
            if (!pendingObjects.contains(o))
            {
                pendingObjects.add(o);
            }
        }
    }

    public NodeProperties getDocumentModel()
    {
        return this.document;
    }

    /**
     * A listener already registered is not added twice.
     */
    public void addRenderListener(RenderListener listener)
    {
        // A detached controller, or one whose animations are finished, ignores new listeners.
        if (isDisposed() || renderListeners == null)
            return;

        synchronized (renderListeners)
        {
            if (!renderListeners.contains(listener))
            {
                renderListeners.add(listener);
            }
        }
    }

    public FlexibleLayoutPage getRightPage()
    {
        return this.rightPage;
    }

    /**
     * Null controllers are ignored, but a controller already listed is added again.
     */
    public void addZoomListener(GridActionPopoverController controller)
    {
        if (zoomListeners == null)
        {
            zoomListeners = new ArrayList<>(1);
        }
        if (controller != null)
        {
            zoomListeners.add(controller);
        }
    }

    public FlexibleLayoutPage getLeftPage()
    {
        return this.leftPage;
    }

    /**
     * Every listed view must still have a parent when this runs; the list is emptied afterwards.
     */
    public void removeAllOverlays()
    {
        synchronized (floatingViews)
        {
            for (View floatingView : floatingViews)
            {
                ViewGroup parent = (ViewGroup) floatingView.getParent();
                parent.removeView(floatingView);
            }
        }

        floatingViews.clear();
    }

    /**
     * Detaches whatever pages are set. Each page's parent group is released, and only that counts
     * as a replacement. Children are cleared only when the page is not passed back in. The
     * selection is cleared, the view is removed from its parent and the field is nulled. The new
     * pages are only compared here; setDocumentPages stores them. The layout is invalidated only
     * when a page had a parent group.
     */
    public void replacePages(FlexibleLayoutPage newLeftPage, FlexibleLayoutPage newRightPage)
    {
        boolean replacedPages = false;

        if (this.leftPage != null)
        {
            if (leftPage.getParentGroup() != null)
            {
                leftPage.getParentGroup().release();
                replacedPages = true;
            }
            if (leftPage != newLeftPage)
            {
                this.leftPage.clearChildren();
            }
            leftPage.clearSelection();
            
            View pageView = (View) leftPage.getLayoutView();
            if (pageView != null && pageView.getParent() != null)
            {
                ViewGroup vg = (ViewGroup) pageView.getParent();
                vg.removeView(pageView);
            }
            leftPage = null;
        }

        if (this.rightPage != null)
        {
            if (rightPage.getParentGroup() != null)
            {
                rightPage.getParentGroup().release();
                replacedPages = true;
            }
            if (rightPage != newRightPage)
            {
                this.rightPage.clearChildren();
            }
            rightPage.clearSelection();
            
            View pageView = (View) rightPage.getLayoutView();
            if (pageView != null && pageView.getParent() != null)
            {
                ViewGroup vg = (ViewGroup) pageView.getParent();
                vg.removeView(pageView);
            }
            rightPage = null;
        }

        if (replacedPages)
        {
            invalidateLayout();
        }
    }

    /**
     * Starts from the effective rect moved to the origin and grows it to the screen bounds minus
     * both pages' heights wherever those are larger. For example, an effective rect of 300 by 500,
     * a 400 by 700 screen and pages totalling 100 give 0, 0, 400, 600.
     */
    public RectF computeDocumentBounds()
    {
        RectF frame = getEffectiveRect();
        RectF inner = new RectF(frame == null ? new RectF() : frame);
        inner.offsetTo(0, 0);

        RectF scrollable = getBounds();

        if (leftPage != null)
        {
            RectF pageFrame = leftPage.getFrame();
            if (pageFrame != null)
            {
                scrollable.top += pageFrame.height();
            }
        }

        if (rightPage != null)
        {
            RectF pageFrame = rightPage.getFrame();
            if (pageFrame != null)
            {
                scrollable.top += pageFrame.height();
            }
        }

        if (scrollable.width() > inner.width())
        {
            inner.right = scrollable.width();
        }

        if (scrollable.height() > inner.height())
        {
            inner.bottom = scrollable.height();
        }

        return inner;
    }

    /**
     * Removes the given view through the scroll view's removeGraphTooltipViewer.
     */
    public void showGraphTooltip(View v)
    {
        getViewerScrollView().removeGraphTooltipViewer(v);
    }

    @Override
    public void pause()
    {
        // A new RootViewerContainer is created for the commander's activity and set as this
        // controller's view before elevation is updated.
        setView(new RootViewerContainer(getCommander().getActivity(), this));

        updateElevation();
    }

    public GroupbySelectionController getFloatingController()
    {
        return (GroupbySelectionController) this.findChildOfType(GroupbySelectionController.class);
    }

    /**
     * Applies scale 1 whatever the zoom type is, and resets zoomStep; fitZoomFactor keeps its
     * value.
     */
    public void resetZoom()
    {
        this.applyZoomFactor(1.0f);
        this.zoomStep = StyleUtils.dpToPxScaled(100.0f, this);
    }

    /**
     * Returns the first pending info window whose anchor node has the same key as the stack
     * controller's current panel. It is null when none match or when either node is null.
     */
    public InfoWindowViewerController findInfoWindowFor(PanelStackViewerController stackController)
    {
        for (Object o : pendingObjects)
        {
            if (!(o instanceof InfoWindowViewerController))
            {
                continue;
            }

            ReportNode panelLayoutNode = stackController.getCurrentPanel();
            InfoWindowViewerController panelViewer = (InfoWindowViewerController) o;
            ReportNode panelNode = panelViewer.getAnchorNode();
            if (panelLayoutNode != null && panelNode != null && panelLayoutNode.getKey().equals(panelNode.getKey()))
            {
                return panelViewer;
            }
        }
        return null;
    }

    @Override
    public void applyLayout()
    {
        // isScrollable returns false in this class, so the zoom-specific steps below always run
        // unless a subclass overrides it.
        super.applyLayout();

        if(isScrollable()){
            return;
        }
        
        // Fit page widens to at least the content width and reapplies zoom until the document is
        // rendered. Fixed zoom widens the same way without reapplying zoom.
        if (isFitPageZoom())
        {
            applyMinWidthLayout();

            if (!this.rendered)
            {
                applyZoom();
            }
        } else if (isFitWidthZoom())
        {

            // Fit width sets the frame to exactly the content width, narrowing as well as
            // widening, unless a panel has a selected key. For example, a frame 500 wide with
            // content 420 becomes left + 420, and a width of -1 leaves it unchanged.
            CachedPanelController panel = this.getRootController() != null ? this.getRootController().getActiveLayout() : null;

            if (panel == null || !panel.hasSelectedKey())
            {
                float width = getContentWidth();

                RectF frame = getMargins();
                if (frame.width() != width && -1 != width)
                {
                    frame.right = frame.left + width;
                }
                this.setFrame(frame);
            }
        } else if (isFixedZoom())
        {
            applyMinWidthLayout();
        }
    }

    /**
     * The first LayoutController found by findChildOfType, or whatever that lookup returns when
     * there is none.
     */
    public LayoutController getRootController()
    {
        return (LayoutController) this.findChildOfType(LayoutController.class);
    }

    /**
     * Without pages the document fills its parent. Otherwise its height is the available height,
     * and its top margin is the left page's height in scaled pixels, which places it just below
     * that page.
     */
    public RelativeLayout.LayoutParams createDocumentLayoutParams()
    {
        RelativeLayout.LayoutParams ret;
        if (leftPage == null && rightPage == null)
        {
            ret = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        } else
        {
            float headerHeight = (leftPage != null && leftPage.getFrame() != null) ? leftPage.getFrame().height() : 0;

            int availableScreenHeight = this.getAvailableHeight(true);
            ret = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, availableScreenHeight);
            ret.topMargin = StyleUtils.dpToPxScaledRounded(headerHeight, this);
        }

        return ret;
    }

    @Override
    public void hide()
    {
        super.hide();
    }

    /**
     * In full screen mode the width is the sheet's layout width. Otherwise, or without a sheet, it
     * comes from the template: getMargin when the node is visible in the page, else its element
     * parent's width value. -1 means none was found, and callers treat -1 as no width.
     */
    public float getContentWidth()
    {
        float ret = -1;

        if (isFullScreenMode())
        {
            // fullscreen -> use sheet width
            VisualizationController sheet = findSheetController();
            if (sheet != null)
            {
                ret = sheet.getLayoutRect().width();
            }
        }

        if (-1 == ret)
        {
            // use template width
            PageNode node = getCurrentNode();

            if (node != null)
            {
                if (node.isVisibleInPage())
                {
                    ret = node.getMargin();
                } else if (node.getElementParent() != null)
                {
                    ret = node.getElementParent().getWidthValue();
                }
            }
        }

        return ret;
    }

    public void setRendered(boolean b)
    {
        this.rendered = b;
    }

    /**
     * Child margins are converted from dp to pixels and multiplied by the controller's base scale;
     * for example, 100 by 50 dp at density 2 with base scale 1.5 give 300 by 150. Fit page then
     * forces the full screen width and at least the available height. Other zoom types raise sizes
     * from 0 up to just below the screen size to the screen size, and keep negative values such as
     * MATCH_PARENT.
     */
    public ViewGroup.LayoutParams createViewLayoutParams(Highlightable l_)
    {
        
        ViewGroup.LayoutParams params = createLayoutParamsFor2(l_);
        
        RectF bounds = getChildMargins(l_);

        ViewController c_ = findChildByView(l_);
        
        if (bounds != null)
        {
            bounds = StyleUtils.dpToPxRect(new RectF(bounds));
            float rotationScale = c_.getBaseScale();

            params.width = Math.round(bounds.width() * rotationScale);
            params.height = Math.round(bounds.height() * rotationScale);
        }

        boolean isFitPage = isFitPageZoom();

        DocumentViewerActivity activity = this.getState().getCommander().getActivity();

        int availableWidth = DeviceUtils.getAvailableScreenWidth(activity);
        int availableHeight = getAvailableHeight(true);
        if (isFitPage)
        {
            params.width = availableWidth;
            params.height = Math.max(params.height, availableHeight);
        } else
        {
            params.width = params.width < 0 || params.width >= availableWidth ? params.width : availableWidth;
            params.height = params.height < 0 || params.height >= availableHeight ? params.height : availableHeight;
        }

        return params;
    }

    /**
     * Passing the model already stored does nothing. Otherwise the model is stored and the zoom
     * type is taken from its layout. Then the zoom is applied, the page is recorded and tracking
     * events are sent, in that order.
     */
    public void setDocument(NodeProperties model)
    {

        if (model == document)
        {
            return;
        }
        document = model;
        zoomType = document.getLayout();

        applyZoom();
        syncCurrentPage(model);
        reportDocumentStats();
       
    }

    @Override
    public boolean isScrollable()
    {
        return false;
    }

    public void applyZoomFactor(float factor)
    {
        super.animateScale(factor, false);
    }
    
    /**
     * Returns the layout view when it is a RootViewerContainer, otherwise null.
     */
    public RootViewerContainer getViewerScrollView()
    {
        Highlightable layoutView = getLayoutView();
        if (layoutView != null && layoutView instanceof RootViewerContainer)
        {
            return (RootViewerContainer) layoutView;
        }

        return null;
    }

    /**
     * Places the popup at the anchor's left edge. It goes below the anchor when its measured
     * height does not fit above the anchor's top, and directly above it otherwise. For example, an
     * anchor at top 40 and bottom 90 with a popup 120 tall puts it at 90, while an anchor top of
     * 300 puts it at 180. The popup must already be measured, and the anchor must be a descendant
     * of the container, or offsetDescendantRectToMyCoords throws.
     */
    public void attachPopupView(View v_, ViewGroup.MarginLayoutParams margins_, View boundToView, boolean contentFrameBased)
    {
        final Rect anchor = new Rect(0, 0, boundToView.getWidth(), boundToView.getHeight());

        ViewGroup popupContainer = getContainerView(contentFrameBased);

        popupContainer.offsetDescendantRectToMyCoords(boundToView, anchor);

        margins_.leftMargin = anchor.left;
        if (anchor.top < v_.getMeasuredHeight())
        {
            margins_.topMargin = anchor.bottom;
        } else
        {
            margins_.topMargin = anchor.top - v_.getMeasuredHeight();
        }

        // A popup already attached is repositioned rather than added again, and it is listed in
        // floatingViews only once.
        if (v_.getParent() == null)
        {
            popupContainer.addView(v_, margins_);
        } else
        {
            popupContainer.updateViewLayout(v_, margins_);
        }
        synchronized (floatingViews)
        {
            if (!floatingViews.contains(v_))
            {
                floatingViews.add(v_);
            }
        }
    }

    @Override
    public ViewGroup.LayoutParams createLayoutParamsFor(Highlightable l_)
    {
        ViewGroup.LayoutParams childParams = super.createLayoutParamsFor(l_);
        // A child without margins, the layout container, is laid out as the scroll view first
        // placed it.
        if (childParams == null)
        {
            return createLayoutParams(l_);
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) childParams;

        // Every child that has layout params from the base class is stretched to the available
        // screen width.
        int screenWidth = DeviceUtils.getAvailableScreenWidth(getCommander().getActivity());

        params.width = screenWidth;

        if (isFitPageZoom())
        {
            if (params.width < screenWidth && params.width > 0)
            {
                params.leftMargin = (screenWidth - params.width) / 2;
            }
        }

        return params;
    }

    public void setRenderPhaseListener(DocumentViewerController.RenderPhaseListener listener)
    {
        this.renderPhaseListener = listener;
    }

    public void setRenderPending(boolean pending)
    {
        this.renderPending = pending;
    }

    public void setClipEnabled(boolean enabled)
    {
        this.clipEnabled = enabled;
    }
}
