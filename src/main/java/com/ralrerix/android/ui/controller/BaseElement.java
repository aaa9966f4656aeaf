/*
 * Keeps the shared state of a controller tied to one ReportNode: layout rectangles, scale factors
 * and flags, and a link to its parent GroupController. The constructor registers the controller
 * with its Commander, takes the model's style bounds as the layout rectangle and computes
 * visibility. Rectangle, scale and visibility queries walk the parent chain. Beginning a layout or
 * an update registers this controller with a chosen ancestor, either as a child node or as a
 * completion listener, and ending it removes that registration. runAnimated loads this model and
 * then each child's model on a background executor, counts their completions and posts the final
 * callback through the UI executor.
 */
package com.ralrerix.android.ui.controller;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.view.HighlightContainer;
import com.ralrerix.android.ui.view.Highlightable;
import com.ralrerix.android.ui.view.ScrollableContainer;

import app.core.ElementInfo;
import app.core.ElementNode;
import app.core.InfoWindowNode;
import app.core.ReportNode;
import app.data.StyleUtils;
import executor.BackgroundExecutor;
import executor.UiExecutor;
import app.routing.DeviceUtils;
import app.routing.PerformanceTracer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Abstract base: subclasses change behaviour by overriding hooks such as isCommanderAttachable,
 * needsScaleHelper, isScrollable and onLoadModel, which default to true, false, false and doing
 * nothing.
 */
public abstract class BaseElement implements ViewController {
    /**
     * Controllers registered under this one through addChildNode. Created on first use, never
     * holds duplicates, and is read and written only inside synchronized(this).
     */
    private ArrayList<ViewController> childNodes;
    /**
     * Completion listeners run by notifyCallbacks. Created on first use, duplicates are skipped,
     * and access is guarded by synchronized(this).
     */
    private ArrayList<Commander.CompletionListener> callbacks;
    protected ViewerControllerType controllerType = ViewerControllerType.ViewerControllerDefaultType;
    /**
     * Written by setBoundsFrom and returned by getFrame; it is the second choice in
     * getEffectiveRect.
     */
    protected RectF clipRect;
    /**
     * Written by setFrame; it is the first choice in getEffectiveRect when non-null.
     */
    protected RectF viewportRect;
    protected float baseScale;
    /**
     * Multiplied with baseScale in getScaleRatio; getOpacity also returns this value.
     */
    private float scale;
    protected boolean enabled;
    protected boolean ready;
    protected boolean selected;
    protected boolean loaded;
    protected GroupController parent;
    protected boolean visible;
    /**
     * Set to true only in prepareLayout and returned by isTouchable.
     */
    protected boolean attached;
    protected boolean loading;
    protected Highlightable view;
    protected ScrollableContainer vizView;
    protected Commander commander;
    protected RectF boundsRect;
    protected TitleBuilder scaleHelper;
    protected boolean modal;
    protected ReportNode model;
    /**
     * Model bounds taken in the constructor and replaced by runAfterLayout when the model's bounds
     * move; it is the last fallback in getEffectiveRect and may be null.
     */
    protected RectF layoutRect;
    private boolean expanded;
    // bit 1: layout pending, bit 2: update in progress
    private int flags;
    /**
     * Set on the commander node by markParentRefreshPending and cleared by flushPendingRefresh
     * after it notifies the callbacks.
     */
    private boolean refreshPending;
    /**
     * Returned by isAnimationRunning, so findRootNode stops at the first node in the chain whose
     * flag is true.
     */
    private boolean root;

    /**
     * Assigns commander and model before anything else, because registerController receives this
     * and computeModelBounds reads getElement. Overridden hooks called here run before the
     * subclass's own field initializers have run.
     */
    BaseElement(Commander commander, ReportNode reportNode) {
        this.enabled = true;
        this.ready = false;
        this.visible = true;
        this.baseScale = 1.0F;
        this.root = false;
        this.expanded = false;
        this.scale = 1.0F;
        this.commander = commander;
        this.model = reportNode;
        if (this.isCommanderAttachable()) {
            this.commander.registerController(this);
        }

        // Null when the model, its style or the style's element parent is missing;
        // getEffectiveRect then falls back to null.
        this.layoutRect = this.computeModelBounds();
        this.updateVisibility();
        this.initScaleHelper();
    }

    /**
     * Finds the nearest node, starting with this one, whose isAnimationRunning is true and asks it
     * to drop this controller; if that node is this one, the removal runs on its own list.
     */
    private void detachFromParent() {
        ViewController rootNode = this.findRootNode();
        if (rootNode != null && rootNode instanceof BaseElement) {
            ((BaseElement)rootNode).onChildRemoved(this);
        }

    }

    /**
     * When removing the child leaves the list empty and this node has no pending layout, this node
     * detaches itself from its own registrar as well, so emptied nodes drop out up the chain. The
     * emptiness check needs the list to have been created.
     */
    private void onChildRemoved(ViewController child) {
        synchronized(this) {
            if (this.childNodes != null) {
                this.childNodes.remove(child);
            }

            if (this.childNodes != null && this.childNodes.size() == 0 && !this.isLayoutPending()) {
                this.detachFromParent();
            }

        }
    }

    /**
     * A child is added only once. Each new child also makes this node register with its own
     * registrar, so a chain of registrations forms up to the nodes marked as root.
     */
    private void addChildNode(ViewController child) {
        synchronized(this) {
            if (this.childNodes == null) {
                this.childNodes = new ArrayList(1);
            }

            if (!this.childNodes.contains(child)) {
                this.childNodes.add(child);
                this.registerWithParent();
            }

        }
    }

    private void registerWithParent() {
        ViewController rootNode = this.findRootNode();
        if (rootNode != null && rootNode instanceof BaseElement) {
            ((BaseElement)rootNode).addChildNode(this);
        }

    }

    /**
     * Bit value 2 of flags marks an update in progress.
     */
    public boolean isUpdating() {
        return (this.flags & 2) == 2;
    }

    public void setUpdating(boolean updating) {
        if (updating) {
            this.flags |= 2;
        } else {
            // -3 is ~2 in two's complement, so only bit value 2 is cleared and the layout bit is
            // kept.
            this.flags &= -3;
        }
    }

    /**
     * Bit value 1 of flags marks a pending layout, set by beginLayout and cleared by endLayout.
     */
    private boolean isLayoutPending() {
        return (this.flags & 1) == 1;
    }

    /**
     * Matches an element when its runtime class is type itself or a supertype of type, because
     * isAssignableFrom is called on the element's class. An element whose class is a subclass of
     * type does not match. Expects a non-null list.
     */
    public static List<ViewController> filterByClass(Class<?> type, List<ViewController> controllers) {
        ArrayList result = new ArrayList();

        for(int index = 0; index < controllers.size(); ++index) {
            if (controllers.get(index).getClass().isAssignableFrom(type)) {
                result.add(controllers.get(index));
            }
        }

        return result;
    }

    /**
     * Builds left, top, left + width, top + height from the style's element parent; for example
     * left 10, top 20, width 100 and height 50 give (10, 20, 110, 70). Returns null if the node,
     * its style or the element parent is null.
     */
    public static RectF boundsOf(ReportNode node) {
        if (node != null) {
            ElementNode style = node.getStyle();
            if (style != null) {
                ElementInfo info = style.getElementParent();
                if (info != null) {
                    return new RectF(info.getLeft(), info.getTop(), info.getLeft() + info.getWidthValue(), info.getTop() + info.getHeightValue());
                }
            }
        }

        return null;
    }

    /**
     * Uses the same match rule as filterByClass, but returns only the first match and accepts a
     * null list, which yields null.
     */
    public static ViewController findFirstByClass(Class<?> type, List<ViewController> controllers) {
        for(int index = 0; controllers != null && index < controllers.size(); ++index) {
            if (controllers.get(index).getClass().isAssignableFrom(type)) {
                return controllers.get(index);
            }
        }

        return null;
    }

    /**
     * Returns the nearest node, starting with this one, whose isInteractive is true (for a
     * BaseElement, the expanded flag). If that node is not a BaseElement, the search stops and
     * returns null instead of going further up.
     */
    private BaseElement findCommanderNode() {
        for(ViewController node = this; node != null; node = node.getParentGroup()) {
            if (node.isInteractive()) {
                return node instanceof BaseElement ? (BaseElement)node : null;
            }
        }

        return null;
    }

    /**
     * Returns the first node, starting with this one, whose isAnimationRunning is true (the root
     * flag for a BaseElement), or null when no node in the chain has it.
     */
    private ViewController findRootNode() {
        ViewController node;
        for(node = this; node != null && !node.isAnimationRunning(); node = node.getParentGroup()) {
        }

        return node;
    }

    /**
     * Iterates over a copy, so a listener may call removeCallback during onCompleted, as the one
     * added by whenReady does, without a ConcurrentModificationException.
     */
    private void notifyCallbacks() {
        synchronized(this) {
            if (this.callbacks != null) {
                for(Commander.CompletionListener listener : new ArrayList<Commander.CompletionListener>(this.callbacks)) {
                    listener.onCompleted();
                }
            }

        }
    }

    /**
     * The argument is stored in selected, which is what isSelected and release read.
     */
    @Override
    public void setAnimating(boolean animating) {
        this.selected = animating;
    }

    @Override
    public boolean isAnimationRunning() {
        return this.root;
    }

    /**
     * Calls onDestroy on every registered child while holding this controller's lock.
     */
    protected void attachChildren() {
        synchronized(this) {
            if (this.childNodes != null && this.childNodes.size() >= 1) {
                Iterator<ViewController> iterator = this.childNodes.iterator();

                while(iterator.hasNext()) {
                    ViewController child = iterator.next();
                    child.onDestroy();
                }
            }

        }
    }

    @Override
    public boolean isCollapsed() {
        return this.ready;
    }

    /**
     * With a layout pending, beginLayout runs again so the registration follows the registrar
     * reached through the new parent chain.
     */
    @Override
    public void setParentGroup(GroupController parentGroup) {
        this.parent = parentGroup;
        if (this.isLayoutPending()) {
            this.beginLayout();
        }

    }

    /**
     * Visible only when both the style and the model report visible; a missing style or model
     * counts as visible. isAttached and isInitiallyVisible return this value.
     */
    public void updateVisibility() {
        ElementNode style = this.getElement() == null ? null : this.getElement().getStyle();
        this.visible = (style == null || style.isVisible()) && (this.model == null || this.model.isVisible());
    }

    /**
     * Needs a non-null commander.
     */
    @Override
    public DocumentLayoutController getState() {
        return this.getCommander().getRootController();
    }

    /**
     * Sets the update bit and subscribes this controller as a completion listener of the commander
     * node, so its onCompleted runs when that node's notifyCallbacks fires; endUpdate reverses
     * both steps.
     */
    public void beginUpdate() {
        this.flags |= 2;
        BaseElement commanderNode = this.findCommanderNode();
        if (commanderNode != null) {
            commanderNode.addCallback(this);
        }

    }

    /**
     * The argument is stored in ready, which isCollapsed returns and runAnimated checks when only
     * visible controllers are loaded.
     */
    @Override
    public void setFocusable(boolean focusable) {
        this.ready = focusable;
    }

    @Override
    public void setContentBounds(RectF bounds) {
        this.boundsRect = bounds;
    }

    /**
     * Sets the layout bit and registers with the root ancestor. The bit keeps onChildRemoved from
     * detaching this node while its list is empty.
     */
    public void beginLayout() {
        this.flags |= 1;
        this.registerWithParent();
    }

    void removeCallback(Commander.CompletionListener listener) {
        synchronized(this) {
            if (this.callbacks != null) {
                this.callbacks.remove(listener);
            }

        }
    }

    @Override
    public void onCompleted() {
    }

    /**
     * Takes the current model bounds and compares them with layoutRect. A change stores the new
     * rect in layoutRect and a copy as clipRect, then calls release. Only a width change, or a
     * change of visibility, counts as a layout change that calls refreshLayout. For example, going
     * from (0,0,100,50) to (0,10,100,60) keeps width 100, so it releases but does not refresh the
     * layout. The view is reattached only when nothing was released.
     */
    @Override
    public void runAfterLayout(Runnable runnable, boolean runNow) {
        RectF modelBounds = this.computeModelBounds() == null ? null : new RectF(this.computeModelBounds());
        // Read before updateVisibility so that a change of the visible flag can be detected below.
        boolean wasAttached = this.isAttached();
        this.updateVisibility();
        boolean layoutChanged = false;
        boolean released = false;
        if (modelBounds != null && !DeviceUtils.rectsEqual(modelBounds, this.getLayoutRect())) {
            layoutChanged = modelBounds.width() != this.getLayoutRect().width();
            this.setLayoutRect(modelBounds);
            this.setBoundsFrom(new RectF(modelBounds));
            this.release();
            released = true;
        }

        // A change of visibility counts as a layout change and triggers release once, unless
        // release has already run.
        if (wasAttached != this.isAttached()) {
            if (!released) {
                released = true;
                this.release();
            }

            layoutChanged = true;
        }

        if (layoutChanged && this instanceof BaseViewerController) {
            ((BaseViewerController)this).refreshLayout();
        }

        if (!released) {
            this.reattachView();
        }

        // The runnable runs only when runNow is true; otherwise this method ignores it.
        if (runNow && runnable != null) {
            runnable.run();
        }

    }

    @Override
    public void resetState() {
    }

    /**
     * True for the group itself or for any ancestor up the parent chain, compared with equals.
     */
    @Override
    public boolean isChildOf(GroupController group) {
        if (this.equals(group)) {
            return true;
        } else {
            for(ViewController node = this.getParentGroup(); node != null; node = node.getParentGroup()) {
                if (node.equals(group)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Posts to the UI executor, so executeOnExecutor is called on the main thread as AsyncTask
     * requires, and the work then runs on the shared thread pool.
     */
    public void executeTaskAsync(final AsyncTask<Void, Void, Void> task) {
        if (task != null) {
            UiExecutor.post(new Runnable() {
                @Override
                public void run() {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
                }
            });
        }

    }

    @Override
    public void setListener(ViewerControllerType type) {
        this.controllerType = type;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Asks each ancestor in turn, nearest first, for a container for this controller; the first
     * non-null answer is returned.
     */
    @Override
    public HighlightContainer getWidget() {
        GroupController group;
        HighlightContainer container;
        for(group = this.getParentGroup(); group != null; group = group.getParentGroup()) {
            container = group.createView(this);
            if (container != null) {
                return container;
            }
        }

        return null;
    }

    /**
     * A non-root node takes the topmost ancestor's bounds and offsets them down the chain to
     * itself. The topmost node returns its margins moved to the origin; for example (30,40,130,90)
     * becomes (0,0,100,50).
     */
    @Override
    public RectF getBounds() {
        ViewController rootNode = this.getRootNode();
        if (rootNode != this) {
            // The topmost node must be a GroupController, and propagateBounds changes the returned
            // rect in place.
            return this.propagateBounds(rootNode.getBounds(), (GroupController)rootNode);
        } else {
            RectF margins = this.getMargins();
            if (margins != null) {
                RectF bounds = new RectF(margins);
                bounds.offsetTo(0.0F, 0.0F);
                return bounds;
            } else {
                return null;
            }
        }
    }

    @SuppressLint({"NewApi"})
    public void updateElevation() {
        Highlightable layoutView = this.getLayoutView();
        View view = layoutView != null ? (View)layoutView : null;
        // The elevation is written only when the platform supports it and the value differs, so
        // repeated calls leave the view alone.
        if (view != null && DeviceUtils.supportsElevation() && view.getElevation() != this.getDefaultElevation()) {
            view.setElevation(this.getDefaultElevation());
        }

    }

    @Override
    public RectF getMargins() {
        // before the first layout pass the frame falls back to the clip, then the model's bounds
        return this.getEffectiveRect();
    }

    public void setLayoutRect(RectF rect) {
        this.layoutRect = rect;
    }

    @Override
    public boolean isHighlighted() {
        return this.loaded;
    }

    /**
     * Clears selected on this controller and, for a BaseViewerController, on each of its children,
     * then repeats on the parent, so the whole ancestor chain is released.
     */
    @Override
    public void release() {
        this.setAnimating(false);
        if (this instanceof BaseViewerController) {
            List<ViewController> children = ((BaseViewerController)this).getAllChildren();
            Iterator<ViewController> iterator = children.iterator();

            while(iterator.hasNext()) {
                ViewController child = iterator.next();
                child.setAnimating(false);
            }
        }

        if (this.getParentGroup() != null) {
            this.getParentGroup().release();
        }

    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Only flags the commander node; nothing runs until flushPendingRefresh is called.
     */
    protected void markParentRefreshPending() {
        BaseElement commanderNode = this.findCommanderNode();
        if (commanderNode != null) {
            commanderNode.refreshPending = true;
        }

    }

    @Override
    public void setFrame(RectF frame) {
        this.viewportRect = frame;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public void setView(Highlightable view) {
        this.view = view;
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    /**
     * False when there is no root controller or when any node from this one up to the topmost has
     * isAttached false (for a BaseElement, the visible flag).
     */
    @Override
    public boolean isEnabled() {
        DocumentLayoutController state = this.getState();
        if (state == null) {
            return false;
        } else {
            for(ViewController node = this; node != null; node = node.getParentGroup()) {
                if (!node.isAttached()) {
                    return false;
                }
            }

            return true;
        }
    }

    @Override
    public void setBaseScale(float value) {
        this.baseScale = value;
    }

    /**
     * Subclasses return false to stay unregistered; the constructor checks this before
     * registering.
     */
    public boolean isCommanderAttachable() {
        return true;
    }

    void addCallback(Commander.CompletionListener listener) {
        synchronized(this) {
            if (this.callbacks == null) {
                this.callbacks = new ArrayList(1);
            }

            if (!this.callbacks.contains(listener)) {
                this.callbacks.add(listener);
            }

        }
    }

    /**
     * detach first brings the view's visibility in line with isAttached. The view is then added to
     * the parent's container only if it exists, a parent is set and the controller is visible;
     * that container must be a ViewGroup. Layout params are applied only when isVisibleOnScreen is
     * true.
     */
    public void reattachView() {
        this.detach();
        if (this.getLayoutView() != null && this.getParentGroup() != null && this.isAttached()) {
            GroupController group = this.getParentGroup();
            ViewGroup container = (ViewGroup)group.createView(this);
            DeviceUtils.attachView(this.getLayoutView(), container, group);
            if (this.isVisibleOnScreen()) {
                this.applyLayoutParams();
            }

        }
    }

    /**
     * Needs the viz container, its child and non-null params; if any of them is missing, nothing
     * changes.
     */
    public void applyLayoutParams() {
        ScrollableContainer container = this.getVizView();
        if (container != null) {
            View vizChild = container.getVizChild();
            if (vizChild != null) {
                ViewGroup.LayoutParams params = this.getLayoutParams();
                if (params != null) {
                    vizChild.setLayoutParams(params);
                }

            }
        }
    }

    @Override
    public void setHidden(boolean hidden) {
        this.loading = hidden;
    }

    /**
     * Clears only bit value 2 and unsubscribes from the commander node found at the moment of this
     * call, which may differ from the one beginUpdate found if the chain has changed.
     */
    public void endUpdate() {
        this.flags &= -3;
        BaseElement commanderNode = this.findCommanderNode();
        if (commanderNode != null) {
            commanderNode.removeCallback(this);
        }

    }

    /**
     * Builds a 250 ms alpha fade, 0 to 1 for fadeIn and 1 to 0 otherwise; returns null and builds
     * no animator when there is no layout view.
     */
    @Override
    public AnimatorSet createTransitionAnimator(boolean fadeIn) {
        Highlightable layoutView = this.getLayoutView();
        AnimatorSet set = null;
        if (layoutView != null) {
            set = new AnimatorSet();
            ObjectAnimator animator;
            if (fadeIn) {
                animator = ObjectAnimator.ofFloat(layoutView, "alpha", new float[]{0.0F, 1.0F});
            } else {
                animator = ObjectAnimator.ofFloat(layoutView, "alpha", new float[]{1.0F, 0.0F});
            }

            set.setDuration(250L);
            set.play(animator);
        }

        return set;
    }

    /**
     * collectAncestors lists the parent first and the given ancestor last. The loop runs from the
     * top down, offsetting bounds into each next lower group, and finally into this controller.
     * For a parent P under a grandparent G, it calls G.offsetToChild(P) and then
     * P.offsetToChild(this). Each group must be a BaseViewerController.
     */
    RectF propagateBounds(RectF bounds, GroupController ancestor) {
        List<GroupController> ancestors = this.collectAncestors(ancestor);
        GroupController[] groups = new GroupController[ancestors.size()];
        ancestors.toArray(groups);
        int count = groups.length;

        for(int index = count - 1; index > 0; --index) {
            ((BaseViewerController)groups[index]).offsetToChild(groups[index - 1], bounds);
        }

        if (count > 0) {
            ((BaseViewerController)groups[0]).offsetToChild(this, bounds);
        }

        return bounds;
    }

    /**
     * Clears only bit value 1 and then asks the root ancestor to drop this node.
     */
    public void endLayout() {
        this.flags &= -2;
        this.detachFromParent();
    }

    /**
     * Marks the controller as touchable and loading, unregisters it from the commander and
     * notifies manipulation listeners. The highlight is cleared on the UI thread. Any pending
     * layout or update is ended so its registrations are removed. Once loading is set, runAnimated
     * only runs its callback.
     */
    @Override
    public void prepareLayout() {
        this.attached = true;
        this.setHidden(true);
        this.commander.unregisterController(this);
        this.commander.notifyManipulationListeners(this);
        if (this.getLayoutView() != null && this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BaseElement.this.getLayoutView().clearHighlight();
                }
            });
        }

        if (this.isLayoutPending()) {
            this.endLayout();
        }

        if (this.isUpdating()) {
            this.endUpdate();
        }

    }

    public ScrollableContainer createVizView() {
        // vizView is created only when the controller is visible on screen; the header step below
        // runs only when it exists.
        if (this.isVisibleOnScreen()) {
            this.vizView = new ScrollableContainer(this.getContext(), this);
        }

        // The header is added on each call, and the TitleBuilder made by initScaleHelper is reused
        // when one exists.
        if (this.needsScaleHelper() && this.vizView != null) {
            if (this.scaleHelper == null) {
                this.scaleHelper = new TitleBuilder(this.getElement(), this);
            }

            this.vizView.addHeaderView(this.scaleHelper.getTitleView(), StyleUtils.dpToPxScaledRounded(this.scaleHelper.getFontSizeValue(), this));
        }

        return this.vizView;
    }

    /**
     * A null margin or a null area counts as fitting. The margins are moved to the origin before
     * the test; for example (50,50,150,100) becomes (0,0,100,50), which intersects an area
     * (90,0,200,40). The result is also stored through setFocusable.
     */
    @Override
    public boolean fitsIn(RectF area) {
        RectF margins = this.getMargins();
        boolean intersects = margins == null || area == null;
        if (!intersects) {
            RectF bounds = new RectF(margins);
            bounds.offsetTo(0.0F, 0.0F);
            intersects = bounds.intersects(area.left, area.top, area.right, area.bottom);
        }

        this.setFocusable(intersects);
        return intersects;
    }

    /**
     * Called from the constructor, so an override of needsScaleHelper must not depend on subclass
     * fields.
     */
    public void initScaleHelper() {
        if (this.needsScaleHelper()) {
            this.scaleHelper = new TitleBuilder(this.getElement(), this);
        }

    }

    /**
     * Offsets the rect by each ancestor's left and top to get an absolute top, then subtracts the
     * rounded pixel value of the ancestors' share. For example, with own top 10, ancestors adding
     * 20 and a factor of 2, the result is round(60) - round(40) = 20.
     */
    @Override
    public int getLevel() {
        int level = 0;
        RectF margins = this.getMargins();
        if (margins != null) {
            RectF rect = new RectF(margins);
            float originalTop = rect.top;

            for(ViewController node = this.getParentGroup(); node != null; node = node.getParentGroup()) {
                RectF nodeMargins = node.getMargins();
                if (nodeMargins != null) {
                    rect.offset(nodeMargins.left, nodeMargins.top);
                }
            }

            level = Math.round(StyleUtils.dpToPxScaled(rect.top, this)) - Math.round(StyleUtils.dpToPxScaled(rect.top - originalTop, this));
        }

        return level;
    }

    @Override
    public boolean isReady() {
        return this.enabled;
    }

    /**
     * True only for scrollable controllers whose model's grandparent is an InfoWindowNode that is
     * open; with the default isScrollable it is always false.
     */
    @Override
    public boolean isVisibleOnScreen() {
        ReportNode parentNode = this.getElement() == null ? null : this.getElement().getParent();
        ReportNode grandParentNode = parentNode == null ? null : parentNode.getParent();
        return this.isScrollable() && grandParentNode != null && grandParentNode instanceof InfoWindowNode ? ((InfoWindowNode)grandParentNode).isOpen() : false;
    }

    public FragmentActivity getActivity() {
        return this.commander != null ? this.commander.getActivity() : null;
    }

    @Override
    public float getOpacity() {
        return this.scale;
    }

    /**
     * The list includes the given ancestor itself; if that ancestor is not in the chain, every
     * ancestor up to the top is returned.
     */
    public List<GroupController> collectAncestors(GroupController ancestor) {
        ArrayList list = new ArrayList();

        for(ViewController node = this.getParentGroup(); node != null; node = node.getParentGroup()) {
            list.add(node);
            if (node.equals(ancestor)) {
                break;
            }
        }

        return list;
    }

    @Override
    public void moveBy(float dx, float dy) {
    }

    public MstrApplication getMstrApplication() {
        Activity activity = this.getActivity();
        if (activity != null) {
            Application application = activity.getApplication();
            if (application instanceof MstrApplication) {
                return (MstrApplication)application;
            }
        }

        return null;
    }

    @Override
    public boolean isInteractive() {
        return this.expanded;
    }

    @SuppressLint({"NewApi"})
    public float getDefaultElevation() {
        // The tablet spacing is used where elevation is supported, otherwise 0; updateElevation
        // compares against this value.
        return DeviceUtils.supportsElevation() ? StyleUtils.getTabletSpacing(this.getContext()) : 0.0F;
    }

    /**
     * Margins must be non-null, because they are copied unconditionally. FrameLayout params are
     * used inside a scroll wrapper and LinearLayout params otherwise, with rounded pixel width and
     * height. Returns null when there is no viz container.
     */
    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        RectF margins = new RectF(this.getMargins());
        ViewGroup.LayoutParams params = null;
        ScrollableContainer container = this.getVizView();
        if (container != null) {
            if (container.hasScrollWrapper()) {
                params = new FrameLayout.LayoutParams(0, 0);
            } else {
                params = new LinearLayout.LayoutParams(0, 0);
            }

            RectF scaledRect = StyleUtils.toScaledPxRect(margins, this);
            params.width = Math.round(scaledRect.width());
            params.height = Math.round(scaledRect.height());
        }

        return params;
    }

    public RectF getLayoutRect() {
        return this.layoutRect;
    }

    /**
     * Returns a pixel height: the rect is made absolute through the ancestors' offsets, and the
     * rounded top is subtracted from the rounded bottom. With a factor of 1.5, top 10.2 and bottom
     * 20.2 give round(30.3) - round(15.3) = 30 - 15 = 15.
     */
    @Override
    public int getIndex() {
        int height = 0;
        RectF margins = this.getMargins();
        if (margins != null) {
            RectF rect = new RectF(margins);

            for(ViewController node = this.getParentGroup(); node != null; node = node.getParentGroup()) {
                RectF nodeMargins = node.getMargins();
                if (nodeMargins != null) {
                    rect.offset(nodeMargins.left, nodeMargins.top);
                }
            }

            height = Math.round(StyleUtils.dpToPxScaled(rect.bottom, this)) - Math.round(StyleUtils.dpToPxScaled(rect.top, this));
        }

        return height;
    }

    @Override
    public Commander getCommander() {
        return this.commander;
    }

    @Override
    public Context getContext() {
        return this.getActivity();
    }

    /**
     * For example, baseScale 2 and scale 0.5 give 1.
     */
    @Override
    public float getScaleRatio() {
        return this.baseScale * this.scale;
    }

    @Override
    public void restoreState(HashMap<String, Object> state) {
        if (state != null) {
            // Looks up the visitor stored under the "HANDLE_EVENT_CALLBACK" key and applies it to
            // this controller; a null map or a missing entry does nothing.
            ViewController.ControllerVisitor visitor = (ViewController.ControllerVisitor)state.get("HANDLE_EVENT_CALLBACK");
            if (visitor != null) {
                visitor.applyAll(this);
            }
        }

    }

    @Override
    public boolean isDirty() {
        return this.modal;
    }

    /**
     * Starts with this controller and returns the info window viewer of the first embedded
     * PanelStackViewerController found up the chain.
     */
    public InfoWindowViewerController findInfoWindowController() {
        for(ViewController node = this; node != null; node = node.getParentGroup()) {
            if (node instanceof PanelStackViewerController && ((PanelStackViewerController)node).isEmbedded()) {
                return ((PanelStackViewerController)node).getInfoWindowViewer();
            }
        }

        return null;
    }

    @Override
    public void detach() {
        if (this.getLayoutView() != null) {
            View view = (View)this.getLayoutView();
            // 0 is View.VISIBLE and 8 is View.GONE, so a hidden controller's view takes up no
            // layout space; setVisibility is called only when the value changes.
            int visibility = this.isAttached() ? 0 : 8;
            if (view.getVisibility() != visibility) {
                view.setVisibility(visibility);
            }

        }
    }

    @Override
    public ArrayList<String> getTags() {
        ArrayList tags = new ArrayList();
        // The model must be non-null here; the list always has exactly one entry.
        tags.add(this.model.getKey());
        return tags;
    }

    @Override
    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Precedence: viewportRect (setFrame), then clipRect (setBoundsFrom), then layoutRect (model
     * bounds).
     */
    public RectF getEffectiveRect() {
        if (this.viewportRect != null) {
            return this.viewportRect;
        } else {
            return this.clipRect != null ? this.clipRect : this.layoutRect;
        }
    }

    @Override
    public void setVisible(boolean visible) {
        this.enabled = visible;
    }

    @Override
    public float getBaseScale() {
        return this.baseScale;
    }

    public RectF computeModelBounds() {
        return boundsOf(this.getElement());
    }

    /**
     * The pivot at the top-left means scaling grows from the view's origin. Each property animates
     * from its start offset or scale to the view's own value over 250 ms; for example startX 100
     * and endX 40 animate translationX from 60 to 0. Returns null without a layout view.
     */
    @Override
    public AnimatorSet createAnimatorSet(float startX, float endX, float startY, float endY, float scaleX, float scaleY) {
        Highlightable layoutView = this.getLayoutView();
        AnimatorSet set = null;
        if (layoutView != null) {
            View view = (View)layoutView;
            view.setPivotX(0.0F);
            view.setPivotY(0.0F);
            set = new AnimatorSet();
            ObjectAnimator translationX = ObjectAnimator.ofFloat(view, "translationX", new float[]{startX - endX, 0.0F});
            ObjectAnimator translationY = ObjectAnimator.ofFloat(view, "translationY", new float[]{startY - endY, 0.0F});
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", new float[]{scaleX, 1.0F});
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", new float[]{scaleY, 1.0F});
            set.setDuration(250L);
            set.playTogether(translationX, translationY, scaleXAnimator, scaleYAnimator);
        }

        return set;
    }

    @Override
    public ReportNode getElement() {
        return this.model;
    }

    /**
     * Returns the topmost ancestor whatever its root flag, unlike findRootNode, and returns this
     * controller when there is no parent.
     */
    public ViewController getRootNode() {
        ViewController rootNode = this;

        for(ViewController node = this.getParentGroup(); node != null; node = node.getParentGroup()) {
            rootNode = node;
        }

        return rootNode;
    }

    @Override
    public void invalidate() {
    }

    /**
     * A panel stack that has an info window starts the search from the info window viewer. Only
     * ancestors are checked, never the starting node itself.
     */
    public CachedPanelController findContainerAncestor() {
        ViewController node = this;

        if (this instanceof PanelStackViewerController) {
            PanelStackViewerController panelStack = (PanelStackViewerController)this;
            if (panelStack.hasInfoWindow()) {
                node = panelStack.getInfoWindowViewer();
            }
        }

        while(node != null) {
            node = node.getParentGroup();
            if (node != null && node instanceof CachedPanelController) {
                return (CachedPanelController)node;
            }
        }

        return null;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public Highlightable getLayoutView() {
        return this.view;
    }

    public ViewerControllerType getControllerType() {
        return this.controllerType;
    }

    @Override
    public void refreshView() {
    }

    /**
     * Runs the callback directly when the controller is loading, not attached, or, with
     * visibleOnly, not marked ready. Otherwise it loads this model once and then recurses into
     * each qualifying child on the background executor. The counter starts at one plus the child
     * count, and the completion is posted on the UI thread when it reaches zero. For two children,
     * one of them not attached, the count goes 3 to 2 after this load, to 1 for the skipped child
     * and to 0 when the other child finishes.
     */
    @Override
    public void runAnimated(final Runnable callback, final boolean populate, final boolean visibleOnly, final List<ViewController> loadedControllers) {
        if (!this.isLoading() && (!visibleOnly || this.isCollapsed()) && this.isAttached()) {
            int childCount = 0;
            List<ViewController> children = null;
            // getAllChildren only decides whether getChildren is asked; the count that is used
            // comes from getChildren.
            if (this instanceof GroupController) {
                GroupController group = (GroupController)this;
                childCount = group.getAllChildren().size();
                if (childCount != 0) {
                    children = group.getChildren();
                    childCount = children.size();
                }
            }

            if (visibleOnly && !this.isCollapsed()) {
                callback.run();
            } else {
                Runnable completion = callback;
                // When populate is set and the controller is not yet dirty, the completion first
                // resets state and sets the dirty flag, so a later populate pass calls the
                // callback unchanged.
                if (populate) {
                    completion = callback;
                    if (true != populate || !this.isDirty()) {
                        completion = new Runnable() {
                            @Override
                            public void run() {
                                PerformanceTracer tracer = PerformanceTracer.getInstance();
                                tracer.beginPhase(PerformanceTracer.Phase.CONTROLLINGPOPULATINGCONTENTS, BaseElement.this);
                                BaseElement.this.resetState();
                                BaseElement.this.setModal(true);
                                tracer.recordPhase(PerformanceTracer.Phase.CONTROLLINGPOPULATINGCONTENTS, BaseElement.this);
                                if (callback != null) {
                                    callback.run();
                                }

                            }
                        };
                    }
                }

                final CompletionCounter counter = new CompletionCounter(childCount + 1, completion);
                PerformanceTracer tracer = PerformanceTracer.getInstance();
                tracer.beginPhase(PerformanceTracer.Phase.CONTROLLERLOADINGMODEL, this);
                // The loaded flag is set before onLoadModel, so a later pass that gets here sees
                // isHighlighted true and skips the load.
                if (!this.isLoading() && (!visibleOnly || this.isCollapsed() && visibleOnly) && this.isAttached() && !this.isHighlighted()) {
                    this.setLoaded(true);
                    this.onLoadModel();
                    if (loadedControllers != null) {
                        loadedControllers.add(this);
                    }
                }

                tracer.recordPhase(PerformanceTracer.Phase.CONTROLLERLOADINGMODEL, this);
                // This countDown accounts for this controller's own load; the children account for
                // the rest of the count.
                counter.countDown();
                if (childCount > 0) {
                    Iterator<ViewController> iterator = children.iterator();

                    while(iterator.hasNext()) {
                        final ViewController child = iterator.next();
                        // A child that fails the check is counted down at once, so the total still
                        // reaches zero.
                        if (!this.isLoading() && (!visibleOnly || child.isCollapsed()) && child.isAttached()) {
                            BackgroundExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    Runnable childDone = new Runnable() {
                                        @Override
                                        public void run() {
                                            counter.countDown();
                                        }
                                    };
                                    // The child runs its own runAnimated and counts down here when
                                    // done, whichever branch it takes.
                                    child.runAnimated(childDone, populate, visibleOnly, loadedControllers);
                                }
                            });
                        } else {
                            counter.countDown();
                        }
                    }

                }
            }
        } else {
            callback.run();
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public boolean isAttached() {
        return this.visible;
    }

    @Override
    public View getContentView() {
        Highlightable layoutView = this.getLayoutView();
        return layoutView instanceof View ? (View)layoutView : null;
    }

    public ScrollableContainer getVizView() {
        return this.vizView;
    }

    @Override
    public void applyLayout() {
        // getFrame returns clipRect, so this copies clipRect into viewportRect, which then takes
        // precedence in getEffectiveRect.
        if (this.getFrame() != null) {
            this.setFrame(new RectF(this.getFrame()));
        }

        this.reattachView();
    }

    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public float getZoomRatio() {
        // 0 unless this subclass uses a scale helper and one has been created.
        return this.needsScaleHelper() && this.scaleHelper != null ? this.scaleHelper.getFontSizeValue() : 0.0F;
    }

    @Override
    public void clearSelection() {
        if (this.getParentGroup() != null) {
            // Asks the parent to remove this child; nothing happens without a parent.
            this.getParentGroup().removeChild(this);
        }

    }

    public boolean hasInfoWindow() {
        return this.findInfoWindowController() != null;
    }

    @Override
    public void setBoundsFrom(RectF rect) {
        this.clipRect = rect;
    }

    @Override
    public void hide() {
        // Seeds clipRect with a copy of layoutRect only when no clip rect is set yet, so an
        // existing frame is kept.
        if (this.getLayoutRect() != null && this.getFrame() == null) {
            this.setBoundsFrom(new RectF(this.getLayoutRect()));
        }

    }

    public boolean isLoading() {
        return this.loading;
    }

    @Override
    public String toString() {
        ReportNode element = this.getElement();
        String text = null;
        ElementNode style = element == null ? null : element.getStyle();
        if (style != null) {
            text = style.getElementText();
        }

        // Produces, for example, "ClassName:TypeName:null" when the model has no style text.
        return String.format("%s:%s:%s", this.getClass().getSimpleName(), this.getControllerType().toString(), text == null ? "null" : text);
    }

    @Override
    public RectF getContentBounds() {
        return this.boundsRect;
    }

    public boolean needsScaleHelper() {
        return false;
    }

    @Override
    public GroupController getParentGroup() {
        return this.parent;
    }

    public boolean isScrollable() {
        return false;
    }

    public void onLoadModel() {
    }

    @Override
    public boolean isTouchable() {
        return this.attached;
    }

    @Override
    public RectF getFrame() {
        return this.clipRect;
    }

    protected void flushPendingRefresh() {
        BaseElement commanderNode = this.findCommanderNode();
        // Runs the commander node's listeners only if markParentRefreshPending flagged it, then
        // clears the flag, so one request leads to one notification.
        if (commanderNode != null && commanderNode.refreshPending) {
            commanderNode.notifyCallbacks();
            commanderNode.refreshPending = false;
        }

    }

    protected void notifyChildrenDetach() {
        synchronized(this) {
            // Calls refreshView on each registered child while holding the lock.
            if (this.childNodes != null && this.childNodes.size() >= 1) {
                Iterator<ViewController> iterator = this.childNodes.iterator();

                while(iterator.hasNext()) {
                    ViewController child = iterator.next();
                    child.refreshView();
                }
            }

        }
    }

    /**
     * Counts completions down from a fixed number. decrementAndGet returns 0 only once, so the
     * task and the callback start on that call alone, even when several threads count down.
     */
    public class CompletionCounter {
        AsyncTask<Void, Void, Void> task;
        Runnable callback;
        AtomicInteger remaining;

        public CompletionCounter(int count, AsyncTask<Void, Void, Void> task) {
            this.remaining = new AtomicInteger(count);
            this.task = task;
        }

        public void countDown() {
            if (this.remaining.decrementAndGet() == 0) {
                BaseElement.this.executeTaskAsync(this.task);
                UiExecutor.post(this.callback);
            }

        }

        public CompletionCounter(int count, Runnable callback) {
            this.remaining = new AtomicInteger(count);
            this.callback = callback;
        }
    }

    // Members the group controllers call on each child.
    private float zoomScale = 1.0F;
    /**
     * Scales read and written by the group controllers; both start at 1.
     */
    private float displayScale = 1.0F;
    /**
     * Set by dispose and read by isDisposed; nothing resets it.
     */
    private boolean disposed;

    /**
     * A leaf shows its content in a scrollable container, made on first use.
     */
    @Override
    public void createView() {
        // createVizView returns null unless the controller is visible on screen, so view can stay
        // null and a later call tries again.
        if (this.view == null) {
            this.setView(this.createVizView());
        }
    }

    @Override
    public void attachView() {
        // Needs both a parent and a view; the parent's createView supplies the container that
        // receives the view.
        if (this.parent != null && this.view != null) {
            HighlightContainer container = this.parent.createView(this);
            // a view that pause() has attached already stays where it is
            if (container != null && ((View) this.view).getParent() == null) {
                container.addHighlight(this.view);
            }
        }
    }

    public void attach() {
        this.attachView();
    }

    public void reset() {
        this.resetState();
    }

    public void refresh() {
        this.refreshView();
    }

    @Override
    public boolean followsParentScale() {
        return true;
    }

    @Override
    public float getZoomScale() {
        return this.zoomScale;
    }

    @Override
    public void setZoomScale(float scale) {
        this.zoomScale = scale;
    }

    @Override
    public float getDisplayScale() {
        return this.displayScale;
    }

    @Override
    public void setDisplayScale(float scale) {
        this.displayScale = scale;
    }

    /**
     * Runs the task now when asked to or when ready, otherwise once this controller completes.
     */
    @Override
    public void whenReady(final Runnable runnable, boolean runNow) {
        // isReady returns the enabled flag, which setVisible writes.
        if (runNow || this.isReady()) {
            runnable.run();
        } else {
            this.addCallback(new Commander.CompletionListener() {
                @Override
                public void onCompleted() {
                    // Removed before running, so the runnable runs once per call even if
                    // notifyCallbacks fires again.
                    BaseElement.this.removeCallback(this);
                    runnable.run();
                }
            });
        }
    }

    /**
     * Puts the frame back to the layout rectangle of the model.
     */
    @Override
    public void resetLayout() {
        if (this.getLayoutRect() != null) {
            // Passes a copy, so later changes to the frame do not alter layoutRect.
            this.applyFrame(new RectF(this.getLayoutRect()));
        }
    }

    /**
     * Sets viewportRect and then reapplies layout params, so the view's size follows the new
     * frame.
     */
    public void applyFrame(RectF frame) {
        this.setFrame(frame);
        this.applyLayoutParams();
    }

    @Override
    public void applyZOrder() {
        View content = this.getContentView();
        if (content != null) {
            // Moves the content view to the top of its parent's drawing order; with no content
            // view, nothing happens.
            content.bringToFront();
        }
    }

    @Override
    public void readapt() {
        this.applyLayout();
    }

    @Override
    public boolean isShown() {
        View content = this.getContentView();
        // Checks only this view's own visibility, not that of its ancestors.
        return content != null && content.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isInitiallyVisible() {
        return this.visible;
    }

    @Override
    public void show() {
        View content = this.getContentView();
        if (content != null) {
            content.setVisibility(View.VISIBLE);
        }
    }

    public void setDirty(boolean dirty) {
        // Writes the same field as setModal, which isDirty reads.
        this.modal = dirty;
    }

    @Override
    public boolean isLoaded() {
        return this.loaded;
    }

    @Override
    public boolean isDeferred() {
        return false;
    }

    public boolean isPersistent() {
        return false;
    }

    public boolean isLayoutFrozen() {
        // Follows the update bit, so the layout counts as frozen between beginUpdate and
        // endUpdate.
        return this.isUpdating();
    }

    public RectF getVisibleRect() {
        return this.getEffectiveRect();
    }

    @Override
    public RectF getRawFrame() {
        return this.getLayoutRect();
    }

    @Override
    public int getLayoutHeight() {
        RectF frame = this.getEffectiveRect();
        // Converts the effective frame to pixels and scales it; for example, a pixel height of 80
        // with a scale ratio of 1.5 gives 120. A null frame gives 0.
        return frame == null ? 0 : Math.round(StyleUtils.dpToPxRect(new RectF(frame)).height() * this.getScaleRatio());
    }

    @Override
    public int getTopMargin() {
        RectF frame = this.getEffectiveRect();
        // Same conversion applied to the top edge; a null frame gives 0.
        return frame == null ? 0 : Math.round(StyleUtils.dpToPxRect(new RectF(frame)).top * this.getScaleRatio());
    }

    public boolean isDisposed() {
        return this.disposed;
    }

    public void dispose() {
        // The flag is set before release runs, so isDisposed is already true while the ancestors
        // are released.
        this.disposed = true;
        this.release();
    }
}
