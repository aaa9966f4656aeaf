/*
 * Keeps an ordered list of child view controllers and applies tree-wide operations to it: each
 * method acts on this group, then recurses into child groups and makes the single-node call on
 * leaf children. `transition` builds a main-looper handler and then queues phase 1. Phase 1
 * applies z-order and layout, phase 2 sizes against the visible area and makes sure views exist,
 * and phase 3 either starts `renderAnimated` or reports completion. `renderAnimated` hands a
 * `RenderTask` to `runAnimated`; its continuation repeats until no controllers are pending, then
 * finishes the completed children and reports the final phases to the listener. At each step, a
 * controller that is still loading stops the sequence and reports phase 100 instead.
 */
package com.ralrerix.android.ui.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.view.HighlightContainer;
import com.ralrerix.android.ui.view.Highlightable;

import executor.UiExecutor;
import app.core.ElementInfo;
import app.core.ReportNode;
import app.data.StyleUtils;
import app.logging.AppLog;
import app.routing.DeviceUtils;
import app.routing.PerformanceTracer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class BaseViewerController extends BaseElement implements GroupController
{
    /**
     * Created by `transition`; `queuePhase` and `flushDeferred` send through it, so `transition`
     * must run before either can dispatch a phase.
     */
    private Handler m_OnRenderHandler;
    
    /**
     * Defaults to true; passed to `runAnimated`, and while it is false `RenderContinuation` pushes
     * the visible flag into the state before each layout pass.
     */
    private boolean m_SelectedFlag = true;
    /**
     * Defaults to true; passed to `runAnimated` and used by `RenderContinuation` as the value
     * given to the state's `setVisibleFlag`.
     */
    private boolean m_Locked = true;
    
    /**
     * While true, `queuePhase` stores the requested phase here instead of posting it to the
     * handler.
     */
    private boolean m_Deferred = false;
    /**
     * Holds only the most recently requested phase while deferred, so an earlier request is
     * overwritten by a later one.
     */
    private int m_PendingPhase;

    /**
     * Each single call on this synchronized list takes the list's lock; the order of this list is
     * the z-order once `sortByZIndex` has run.
     */
    protected List<ViewController> children = Collections.synchronizedList(new ArrayList<ViewController>());
    
    BaseViewerController(Commander commander, ReportNode node)
    {   
        super(commander, node);
    }
    
	/**
	 * The handler reads the final parameters when each message arrives, so later calls to
	 * `transition` replace the handler that phases from earlier calls are posted to.
	 */
	@SuppressLint("HandlerLeak")
	public void transition(final boolean fade, final boolean animate,
            final DocumentViewerController.RenderPhaseListener listener)
    {
	    final BaseViewerController controller = this;
	    
        // Set the action on handle message
        this.m_OnRenderHandler = new Handler(Looper.getMainLooper())
        {

            @Override
            public void handleMessage(Message message)
            {
                // `message.what` is the phase number: 1 leads to 2, and 2 leads to 3; phase 3
                // either starts the animated render or reports 100 itself.
                switch (message.what)
                {
                case 1:
                {
                    PerformanceTracer.getInstance().beginPhase(PerformanceTracer.Phase.VIEWERCREATION, null);
                    
                    // Checked after the tracer starts, so a cancelled render still opens the
                    // viewer-creation phase but then reports 100 and queues nothing further.
                    if (BaseViewerController.checkCancelled(controller, listener)) return;
                    
                    // The z-order is fixed and animation switched off before `refreshLayout`, so
                    // the layout pass works on sorted, non-animating children.
                    controller.applyZOrderAll();
                    controller.setAnimatingAll(false);
                    
                    BaseViewerController.this.refreshLayout();
                    
                    // Both phase reports go out only after the layout refresh has finished.
                    if (listener != null)
                    {
                        listener.onDocumentRenderPhase(1);
                        listener.onDocumentRenderPhase(3);
                    }

                    // Queue the next rendering phase
                    BaseViewerController.queuePhaseOf(controller, 2);
                    
                    break;
                }
                case 2:
                    // Size and position elements before data
                    controller.updateVisibleRect(BaseViewerController.this.getVisibleRect());
                    
                    if (BaseViewerController.checkCancelled(controller, listener)) return;
                    
                    // This runs only after the cancellation check; `ensureViews` itself does
                    // nothing while loading.
                    BaseViewerController.this.ensureViews();
                    
                    // Current rendering phase complete, queue up the next
                    BaseViewerController.queuePhaseOf(controller, 3);
                    break;
                case 3:
                    // Phase 2 is reported before the cancellation check, so a cancelled render can
                    // report 2 followed by 100.
                    if (listener != null)
                    {
                        listener.onDocumentRenderPhase(2);
                    }
                    
                    if (BaseViewerController.checkCancelled(controller, listener)) return;

                    // Do the animation if selected, otherwise just report completion
                    if (animate)
                    {
                        // Completion (100) is left to the animated path, which reports it through
                        // `finishRender` or a cancellation.
                        controller.renderAnimated(fade, listener);
                    }
                    else
                    {
                        if (listener != null)
                        {
                            listener.onDocumentRenderPhase(100);
                        }
                    }
                    break;
                }//end switch
            };
        };

        // Queue the first rendering phase. Other phases will be queued
        // automatically
        BaseViewerController.queuePhaseOf(this, 1);
	}
	
	/**
	 * `RenderTask` and `RenderContinuation` go through this package-level static to reach the
	 * private `notifyIfCancelled`.
	 */
	static boolean checkCancelled(BaseViewerController target, DocumentViewerController.RenderPhaseListener listener)
	{
	    return target.notifyIfCancelled(listener);
	}
	
    /**
     * Lets `RenderContinuation` start the final child pass, which is private to this class.
     */
    static void renderPendingOf(final BaseViewerController target, final boolean fade,
            final DocumentViewerController.RenderPhaseListener listener, final List pending)
    {
        target.renderPendingChildren(fade, listener, pending);
    }
    
    /**
     * Used from the anonymous `AsyncTask` in `renderChildren` to report the final phases once all
     * children have completed.
     */
    static void finishRenderOf(final BaseViewerController target, final DocumentViewerController.RenderPhaseListener listener)
    {
        target.finishRender(listener);
    }
    
    /**
     * Static entry into `queuePhase`, used from inside the anonymous handler.
     */
    static void queuePhaseOf(final BaseViewerController target, final int phase)
    {
        target.queuePhase(phase);
    }
	
	private void queuePhase(final int phase)
    {
        // Deferral keeps one phase only; `flushDeferred` later posts whatever value is stored
        // here.
        if (this.m_Deferred)
        {
            this.m_PendingPhase = phase;
        }
        else
        {
            this.m_OnRenderHandler.obtainMessage(phase).sendToTarget();
        }
	}
	
	/**
	 * Returns false here, so `updateVisibleRect` always takes the per-child path unless a subclass
	 * overrides this.
	 */
	public boolean isRenderLocked()
	{
	    return false;
	}
	
    /**
     * `Collections.sort` is stable, so children with equal z-index, or with a missing node, keep
     * their insertion order.
     */
    void sortByZIndex()
    {
        if (this.children != null && this.children.size() > 0)
        {
            Collections.sort(this.children, new Comparator<ViewController>()
            {
                public int compare(final ViewController controller1, final ViewController controller2)
                {
                    ReportNode node1 = controller1.getElement();
                    ReportNode node2 = controller2.getElement();
                    
                    if (node1 != null && node2 != null)
                    {
                        ElementInfo info1 = node1.getStyle().getElementParent();
                        ElementInfo info2 = node2.getStyle().getElementParent();
                        
                        // A missing element parent counts as z-index 0. For example, indexes 3 and
                        // 0 return 3, which puts the first controller after the second.
                        int index1 = info1 != null ? info1.getZIndex() : 0;
                        int index2 = info2 != null ? info2.getZIndex() : 0;
                        return index1 - index2;
                    }
                    else
                    {
                        return 0;
                    }
                }
            });
        }
    }

    /**
     * Reports 100 on the UI thread when a listener is present; in every case it returns the
     * loading flag, which all render steps treat as a signal to stop.
     */
    private boolean notifyIfCancelled(final DocumentViewerController.RenderPhaseListener listener)
    {
        if (listener != null && this.loading)
        {
            UiExecutor.runOnUi(new Runnable()
            {
                public void run()
                {
                    listener.onDocumentRenderPhase(100);
                }
            });
        }
        return this.loading;
    }
	
    /**
     * Moves this group by the offset, then each leaf by the same offset; child groups repeat this
     * for their own subtree.
     */
    public void translateAll(final float dx, final float dy)
    {
        this.moveBy(dx, dy);
        final Iterator<ViewController> iterator = this.getAllChildren().iterator();
        
        while (iterator.hasNext())
        {
            final ViewController controller = iterator.next();
            
            if (controller instanceof GroupController)
            {
                ((GroupController) controller).translateAll(dx, dy);
            }
            else
            {
                controller.moveBy(dx, dy);
            }
        }
    }
    
    /**
     * Does nothing while loading, and in that case it skips the children as well.
     */
    public void ensureViews()
    {
        if (!this.loading)
        {
            // make sure this controller has a view: pause() is where the subclasses build (and
            // attach) theirs; the plain container is the fallback
            if ( getLayoutView() == null )
            {
                // `pause()` gets the first chance to build and attach a view; `createView()` is
                // used only when `pause()` leaves none, and `attachView()` runs either way.
                pause();
                if ( getLayoutView() == null )
                {
                    createView();
                }
                attachView();
            }
            Iterator<ViewController> iterator = getAllChildren().iterator();
            while (true)
            {
                if (!iterator.hasNext())
                {
                    break;
                }
                else
                {
                    ViewController controller = iterator.next();
                    // Child groups always recurse, even when they already have a view, so
                    // descendants that lack views still get one.
                    if (controller instanceof GroupController)
                    {
                        ((GroupController)controller).ensureViews();
                    }
                    else if ( controller.getLayoutView() == null )// make sure the child has a view
                    {
                        // The same fallback order as for this group: `pause()`, then
                        // `createView()` if still needed, then `attachView()`.
                        controller.pause();
                        if ( controller.getLayoutView() == null )
                        {
                            controller.createView();
                        }
                        controller.attachView();
                    }
                }
                
            }
        }
    }

    /**
     * Removes the first occurrence only; the child's parent is cleared even when it was not in the
     * list.
     */
    public void removeChild(ViewController child)
    {
        getAllChildren().remove(child);
        child.setParentGroup(null);
    }

    /**
     * When `flag` is false, the zoom is applied only to children that follow the parent scale, and
     * the rest are skipped together with their subtrees. When it is true, every child receives the
     * zoom.
     */
    public void setZoomScaleAll(float scale, boolean flag)
    {
        setZoomScale(scale);
        Iterator<ViewController> iterator = getAllChildren().iterator();
        label0:
        do
        {
            ViewController child;
            do
            {
                if (!iterator.hasNext())
                {
                    break label0;
                }
                // The inner loop keeps advancing while `flag` is false and the child does not
                // follow the parent scale, so skipped children are never touched.
                child = iterator.next();
            } while (!flag && (flag || !child.followsParentScale()));
            if (child instanceof GroupController)
            {
                ((GroupController)child).setZoomScaleAll(scale, flag);
            }
            else
            {
                child.setZoomScale(scale);
            }
        } while (true);
    }

    /**
     * Debounced: when delayed layout is enabled, each call drops any queued message 100 and queues
     * a new one 200 ms ahead, so a burst of calls results in one `refreshLayout` 200 ms after the
     * last call.
     */
    public void invalidateLayout()
    {
        super.invalidate();
        BaseViewerController controller = this;
        if (controller.isDelayedLayout())
        {
            Handler handler = controller.layoutHandler;
            if (handler != null)
            {
                handler.removeMessages(100);
                controller.layoutHandler.sendEmptyMessageDelayed(100, 200);
            }
        }
    }

    public void setAnimatingAll(boolean flag)
    {
        setAnimating(flag);
        for (int i = 0; i < getAllChildren().size(); i++)
        {
            ViewController child = getAllChildren().get(i);
            if (child instanceof GroupController)
            {
                ((GroupController)child).setAnimatingAll(flag);
            }
            else
            {
                child.setAnimating(flag);
            }
        }
    }

    public List<ViewController> getChildren()
    {
        return new ArrayList<ViewController>(getAllChildren());
    }

    /**
     * The fit of this group is computed first; in the locked path, that one result sets
     * focusability for the whole subtree.
     */
    public void updateVisibleRect(RectF r)
    {
        boolean isVisible = fitsIn(r);
        if (isRenderLocked())
        {
            setFocusableAll(isVisible);
        }
        else
        {
            for (int i = 0; i < getAllChildren().size(); i++)
            {
                ViewController child = getAllChildren().get(i);
                
                RectF rect = null;
                // Each child gets its own copy of the rect, so the shift made by `offsetToChild`
                // for one child does not carry over to its siblings; a null rect becomes an empty
                // one.
                if (r != null)
                {
                    rect = new RectF(r);
                }
                else
                {
                    rect = new RectF();
                }
                
                offsetToChild(child, rect);
                if (child instanceof GroupController)
                {
                    ((GroupController)child).updateVisibleRect(rect);
                }
                else
                {
                    // The result is discarded; `fitsIn` is called only for its effect on the
                    // child.
                    child.fitsIn(rect);
                }
            }
        }

    }

    /**
     * Starts from `createLayoutParams` (1×1 here) and, when the child has margins, replaces the
     * size with the margins converted to pixels times the child's scale ratio. For example, 200 px
     * with a ratio of 0.5 gives 100.
     */
    public ViewGroup.LayoutParams createLayoutParamsFor2(Highlightable highlightable)
    {
        ViewGroup.LayoutParams layoutparams = createLayoutParams(highlightable);
        RectF rectf1 = getChildMargins(highlightable);
        ViewController child = findChildByView(highlightable);
        
        if (rectf1 != null)
        {
            // A non-null margin rect means `findChildByView` found a child, so `child` is non-null
            // here.
            RectF rectf2 = StyleUtils.dpToPxRect(new RectF(rectf1));
            layoutparams.width = Math.round(rectf2.width()*child.getScaleRatio());
            layoutparams.height = Math.round(rectf2.height()*child.getScaleRatio());
        }
        
        return layoutparams;
    }
    
	public void whenAllReady(final Runnable runnable)
    {
        // One count for this group plus one for each direct child; with 3 children, the counter
        // starts at 4.
        final CompletionCounter counter = new CompletionCounter(getAllChildren().size() + 1,runnable);
        final Runnable onfinished = new Runnable()
        {
            public void run()
            {
                counter.countDown();
            }
        };
        // Every registration shares one countdown runnable, and a nested group receives it as its
        // own completion runnable, so the nested group counts as one.
        whenReady(onfinished, true);
        
        for (final ViewController controller : getAllChildren())
        {
            if (controller instanceof GroupController)
            {
                ((GroupController)controller).whenAllReady(onfinished);
            }
            else
            {
                controller.whenReady(onfinished, true);
            }
        }
    }
	
    public void applyLayoutToParent()
    {
        if (getParentGroup() != null)
        {
            RectF rect;
            RectF parentFrame;
            
            rect = getFrame();
            //request parent to check
            parentFrame = getParentGroup().getMargins();
            if ( parentFrame != null && rect != null )
            {
                // Stretches the frame's right edge to the parent's width when they differ. For
                // example, left 10 and width 80 give an edge at 90, which is not equal to a parent
                // width of 100, so right becomes 100.
                RectF newRect = new RectF(rect);
                {
                    if ( rect.left + rect.width() != parentFrame.width() )
                        newRect.right = parentFrame.width();
                    applyFrame(newRect);
                }
            }
            else
            {
                // Falls back to `resetLayout` when either rect is missing, and also when there is
                // no parent group.
                super.resetLayout();
            }
        }
        else
        {
            super.resetLayout();
        }
    }

    /**
     * Sorts the children by z-index and applies the z-order to the whole tree.
     */
    public void applyZOrderAll()
    {
        // Sorts only this group's own list; each child group sorts its own list in its recursive
        // call.
        sortByZIndex();
        Iterator<ViewController> iterator = getAllChildren().iterator();
        do
        {
            if (!iterator.hasNext())
            {
                break;
            }
            ViewController child = iterator.next();
            if (child instanceof GroupController)
            {
                ((GroupController)child).applyZOrderAll();
            }
            else
            {
                child.applyZOrder();
            }
        }
        while (true);
        // This group's z-order is applied after all of its descendants.
        applyZOrder();
    }

    /**
     * Null when no direct child owns the given view.
     */
    public RectF getChildMargins(Highlightable hlDiv)
    {
        ViewController selectedController = findChildByView(hlDiv);
        
        return selectedController != null ? selectedController.getMargins() : null;
    }

    /**
     * Resets the layout of this group and of all its descendants.
     */
    public void resetLayoutAll()
    {
        // A frozen layout stops the whole subtree, because descendants are reached only through
        // this method.
        if ( isLayoutFrozen() )
        {
            return ;
        }
        
        resetLayout();
        setAnimating(true);
        // Iterates over a snapshot, so resets that add or remove children do not disturb the loop.
        Iterator<ViewController> iterator = copyChildren().iterator();
        do
        {
            if (!iterator.hasNext())
            {
                break;
            }
            ViewController child = iterator.next();
            if (child instanceof GroupController)
                ((GroupController)child).resetLayoutAll();
            else
            {
                child.resetLayout();
                child.setAnimating(true);
            }
        }
        while (true);

    }

    /**
     * Hides this group and every descendant; views are not released.
     */
    public void hideAll()
    {
        setHidden(true);
        for (int i = 0; i < getAllChildren().size(); i++)
        {
            ViewController child = getAllChildren().get(i);
            if (child instanceof GroupController)
            {
                ((GroupController)child).hideAll();
            }
            else
            {
                child.setHidden(true);
            }
        }
    }

    /**
     * Placeholder 1×1 parameters; `createLayoutParamsFor2` overwrites the size when margins exist.
     */
    public ViewGroup.LayoutParams createLayoutParams(Highlightable highlightable)
    {
        return new RelativeLayout.LayoutParams(1,1);
    }

    public void setLocked(boolean flag)
    {
        m_Locked = flag;
    }
    
    /**
     * Hook that `layoutVertically` uses to get each child's frame; here it returns the child's own
     * frame.
     */
    protected RectF getFrameOf(ViewController child)
    {
        return child.getFrame();
    }

    /**
     * Affects only phases queued after this call; a message already posted still runs.
     */
    public void deferRender()
    {
        this.m_Deferred = true;
    }
    
    /**
     * Posts the stored phase and resets it to 0; the handler from `transition` must already exist.
     */
    public void flushDeferred()
    {
        this.m_Deferred = false;
        this.m_OnRenderHandler.obtainMessage(this.m_PendingPhase).sendToTarget();
        this.m_PendingPhase = 0;
    }

    /**
     * Hides this group first; child groups always recurse, while leaf children and this group are
     * released only when this group is not persistent.
     */
    public void releaseAll()
    {
        setHidden(true);
        for (int i = 0; i < getAllChildren().size(); i++)
        {
            ViewController child = getAllChildren().get(i);
            if (child instanceof GroupController)
            {
                ((GroupController)child).releaseAll();
            }
            else if (!isPersistent())
            {
                child.release();
            }
        }
        if (!isPersistent())
        {
            release();
        }
    }
    
    public ViewController findChildByView(Highlightable highlight)
    {
        ViewController controller = null;
        if ( highlight == null )
        {
            return null;
        }

        // Only direct children are searched, and the first child whose layout view equals the
        // argument is returned.
        for (final ViewController vc : getAllChildren())
        {
            if (highlight.equals(vc.getLayoutView()))
            {
                controller = vc;
                break;
            }
        }
        
        return controller;
    }
    
    public ViewController findChildOfType(final Class<?> childType)
    {
        ViewController child = null;
        final List<ViewController> childern = this.getAllChildren();
        for (int i = 0; i < childern.size(); i++)
        {
            // The loop does not stop at a match, so the last direct child whose class is the given
            // type or one of its supertypes wins; null when no child matches.
            if (childern.get(i).getClass().isAssignableFrom(childType))
            {
                child = childern.get(i);
            }
        }
        return child;
    }

    public void setSelectedFlag(boolean flag)
    {
        this.m_SelectedFlag = flag;
    }
    
    public GroupController asGroup()
    {
        return (GroupController) this;
    }

    /**
     * Returns a new list that is safe to iterate while the real list changes; it is empty when
     * there are no children.
     */
    public List<ViewController> copyChildren()
    {
        List<ViewController> list = new ArrayList<ViewController>();
        if (this.children != null)
        {
            list.addAll(this.children);
        }
        return list;
    }

    @SuppressWarnings("rawtypes")
    public ArrayList<ViewController> collectChildrenOfType(final Class<?> clazz)
    {
        // One filter and one result list at the same index, as `collectMatching` requires; this
        // group itself is included when it matches.
        ArrayList<ArrayList<ViewController>> results = new ArrayList<ArrayList<ViewController>>(1);
        ArrayList<ControllerFilter> filters = new ArrayList<ControllerFilter>(1);
        filters.add(new ControllerFilter()
        {
            public boolean matches(ViewController child)
            {
                return clazz.isAssignableFrom(child.getClass());
            }
        });
        ArrayList<ViewController> matches = new ArrayList<ViewController>(1);
        results.add(matches);
        collectMatching(results, filters);
        return matches;
    }

    /**
     * Returns the live list itself, so changes made by the caller change this group.
     */
    public List<ViewController> getAllChildren()
    {
        return this.children;
    }

    /**
     * Flat pass over the given list with no recursion; matches are appended to `matches` in list
     * order.
     */
    public void filterInto(List<ViewController> controllers, ArrayList<ViewController> matches, ControllerFilter filter)
    {
        for (ViewController child : controllers)
        {
            if (filter.matches(child))
            {
                matches.add(child);
            }
        }
    }

    // Readapts all descendants, then this controller.
    public void readaptAll()
    {
        if ( isLayoutFrozen() )
        {
            return ;
        }
        
        // Children are readapted before this group, working on a snapshot, so the parent's
        // `readapt` sees children that have already been readapted.
        for (ViewController child : copyChildren())
        {
            if (child instanceof GroupController)
            {
                ((GroupController)child).readaptAll();
            }
            else
            {
                child.readapt();
            }
        }
        
        readapt();
    }

    // Depth-first walk over this group and its descendants; each filter fills the list at its index
    public void collectMatching(ArrayList<ArrayList<ViewController>> results, ArrayList<ControllerFilter> filters)
    {
        // Children are pushed in reverse so that they pop in list order, which gives a pre-order
        // walk. `results` needs one list per filter, and a controller can be added to several
        // lists.
        Stack<ViewController> stack = new Stack<ViewController>();
        stack.push(this);
        while (!stack.empty())
        {
            ViewController controller = stack.pop();
            int i = 0;
            do
            {
                if (i >= filters.size())
                {
                    break;
                }
                if (filters.get(i).matches(controller))
                {
                    results.get(i).add(controller);
                }
                i++;
            }
            while (true);
            if (controller instanceof GroupController)
            {
                List<ViewController> childlist = ((GroupController)controller).getAllChildren();
                for (int j = childlist.size() - 1; j >= 0; j--)
                {
                    stack.push(childlist.get(j));
                }
            }
        }
    }

    public boolean isDelayedLayout()
    {
        return m_bDelayedLayout;
    }
    
    /**
     * When `flag` is true, only children that are initially visible are processed; when it is
     * false, all children are. Any leaf that is shown marks this group dirty.
     */
    public void setVisibleFlag(boolean flag)
    {
        // Simplifies to: not shown, and either `flag` is false or this group is initially visible.
        if (!isShown() && (!flag || flag && isInitiallyVisible()))
        {
            show();
            setDirty(true);
        }
        for (Iterator<ViewController> iterator = getAllChildren().iterator(); iterator.hasNext();)
        {
            ViewController child = iterator.next();
            if (flag && (!flag || !child.isInitiallyVisible()))
            {
                continue;
            }
            if (child instanceof GroupController)
            {
                ((GroupController)child).setVisibleFlag(flag);
                continue;
            }
            if (!child.isShown())
            {
                child.show();
                setDirty(true);
            }
        }

    }

    public boolean isLocked()
    {
        return m_Locked;
    }

    public boolean isSelectedFlag()
    {
        return this.m_SelectedFlag;
    }

    /**
     * Every child shares this group's layout view as its highlight container, or gets null when
     * that view is not a `HighlightContainer`.
     */
    public HighlightContainer createView(ViewController child)
    {
        if (getLayoutView() instanceof HighlightContainer)
        {
            return (HighlightContainer)getLayoutView();
        }
        return null;
    }

    /**
     * Stacks children top to bottom in list order and sets this group's frame to the widest right
     * edge and the summed height. For example, heights 20 and 30 give tops 0 and 20, and a frame
     * 50 high.
     */
    public void layoutVertically()
    {
        List<ViewController> children = getAllChildren();
        
        float fHeight = 0;
        float fWidth = 0;
        
        for (ViewController childController : children)
        {
            RectF childFrame = getFrameOf(childController);
            
            RectF yframe = childController.getFrame();
            // True when the hook frame is null or equal to the child's own frame; with the default
            // hook, a repositioned child is its own frame moved to the running height.
            boolean sizeChanged = (childFrame == null || childFrame.equals(yframe)) ? true : false;
            
            // Children missing either frame add neither height nor width.
            if (yframe == null || childFrame == null)
                continue;
            
            float scaledHeight = childFrame.height();
            fWidth = Math.max(fWidth, childFrame.right);

            if (sizeChanged)
            {
                yframe.top = fHeight;
                yframe.bottom = fHeight + scaledHeight;
                
                childController.setFrame(yframe);
            }
            
            // The height is added even when the child was not moved, so later children are placed
            // below it.
            fHeight += scaledHeight;
        }
        
        RectF thisFrame = new RectF(0, 0, fWidth, fHeight);
        setFrame(thisFrame);
    }
    
    /**
     * Converts a rect in this group's space into the child's space by taking away the child's dp
     * margins and then adding the offset between the two content views. Nothing is changed when
     * the child has no margins.
     */
    public void offsetToChild(ViewController child, RectF frame)
    {
        RectF margins = child.getMargins();
        
        if (margins != null)
        {
            // Account for the child's margins
            frame.offset(-margins.left, -margins.top);
            
            // Account for container layout offsets calculated using the
            // Android layout system
            Rect containerRect = new Rect();
            RectF relativeBounds = new RectF();
            
            HighlightContainer viewHLD = createView(child);
            
            // The view offset is computed only when the child's container differs from this
            // content view and both content views exist; otherwise `relativeBounds` stays zero.
            if (viewHLD != this.getContentView() && child.getContentView() != null && this.getContentView() instanceof ViewGroup)
            {
                try
                {
                    ViewGroup parentView = (ViewGroup) this.getContentView();
                    
                    // Calculate the coordinates of child's highlight container
                    // relative to the highlight container of the parent controller
                    parentView.offsetRectIntoDescendantCoords((View) viewHLD, containerRect);
                    
                    Rect childRect = new Rect();
                    ViewGroup childContainerDiv = (ViewGroup) viewHLD;
                    
                    // Calculate the coordinates of the child controller in
                    // child's highlight container
                    childContainerDiv.offsetRectIntoDescendantCoords((View) child.getContentView(), childRect);
                    
                    // Account for the child controller's margins, converted
                    // to pixels
                    childRect.offset(StyleUtils.dpToPxRounded(margins.left, getContext()), StyleUtils.dpToPxRounded(margins.top, getContext()));
                    
                    // Add the child container's offset in the parent
                    // controller's highlight container
                    relativeBounds.left = containerRect.left + childRect.left;
                    relativeBounds.top = containerRect.top + childRect.top;
                    relativeBounds.right = containerRect.right + childRect.right;
                    relativeBounds.bottom = containerRect.bottom + childRect.bottom;
                    // The pixel offsets are turned back into unscaled dp, so that they match the
                    // dp units of the frame being shifted.
                    relativeBounds = StyleUtils.toUnscaledDpRect(relativeBounds, this);
                }
                catch (IllegalArgumentException e)
                {
                    // `offsetRectIntoDescendantCoords` throws when the view is not a descendant;
                    // in that case only the margin shift applies.
                    AppLog.ignore(e);
                }
            }

            frame.offset(relativeBounds.left, relativeBounds.top);
        }
    }
    
    /**
     * Builds the plain `RelativeLayout` container, and does nothing while loading.
     */
    public void createView()
    {
        if (!this.loading)
        {
            setView(new ViewerHighlightContainer(getCommander().getActivity(), null));
        }
    }

    public void refreshLayout()
    {
        if ( isLayoutFrozen() )
        {
            return ;
        }
        
        // Readapt runs before reset, and then the view is asked to lay out again so the new frames
        // reach the screen.
        asGroup().readaptAll();
        asGroup().resetLayoutAll();
        Highlightable highlightable = getLayoutView();
        if ( highlightable != null && highlightable instanceof View )
        {
            ((View)highlightable).requestLayout();
        }
    }

    /**
     * Runs the full refresh twice, so the second pass starts from the frames produced by the
     * first.
     */
    public void refreshLayoutTwice()
    {
        refreshLayout();
        refreshLayout();
    }

    public void removeFromParent()
    {
        if (getParentGroup() != null)
        {
            getParentGroup().removeChild(this);
        }
    }

    public void resetAndAttach()
    {
        reset();
        attach();
    }

    public void refreshAndDetach()
    {
        refresh();
        detach();
    }

    /**
     * Null is ignored and duplicates are not checked. Only children that follow the parent scale
     * inherit the current zoom and display scale.
     */
    public void addChild(ViewController child)
    {
        if (child != null)
        {
            getAllChildren().add(child);
            child.setParentGroup(this);
            if (child.followsParentScale())
            {
                child.setZoomScale(getZoomScale());
                child.setDisplayScale(getDisplayScale());
            }
        }
    }

    public void setDisplayScaleAll(float factor)
    {
        setDisplayScale(factor);

        Iterator<ViewController> iterator = getAllChildren().iterator();
        do
        {
            if (!iterator.hasNext())
            {
                break;
            }
            ViewController child = iterator.next();
            if (child instanceof GroupController)
            {
                ((GroupController)child).setDisplayScaleAll(factor);
            }
            else
            {
                child.setDisplayScale(factor);
            }
        }
        while (true);
    }

    /**
     * The pending and done lists are shared between the task and each continuation pass;
     * `runAnimated` fills `pending`.
     */
    public void renderAnimated(final boolean fade, final DocumentViewerController.RenderPhaseListener listener)
    {
        final List<ViewController> done = Collections.synchronizedList(new ArrayList<ViewController>());
        final List<ViewController> pending = Collections.synchronizedList(new ArrayList<ViewController>());
        
        RenderTask task = new RenderTask(this, listener, pending, done, fade);
        runAnimated(task, isSelectedFlag(), isLocked(), pending);
    }

    /**
     * Of the done controllers, only completable, loaded, done ones that are either initially
     * visible or deferred and shown get a final `finish()`.
     */
    private void renderPendingChildren(final boolean fade, final DocumentViewerController.RenderPhaseListener listener, final List<ViewController> todoList)
    {
        final ArrayList pending = new ArrayList();
        filterInto(todoList, pending, new ControllerFilter()
        {
            @SuppressWarnings("unchecked")
            public boolean matches(ViewController child)
            {
                return (child instanceof Completable) && child.isLoaded() && ((Completable) child).isDone() && (child.isInitiallyVisible() || (child.isDeferred() && child.isShown()));
            }
        });
        if (pending.size() > 0)
        {
            renderChildren(pending, fade, listener);
        }
        else
        {
            // With nothing to finish, phase 5 is reported and the render ends at once with 6 and
            // 100.
            if (listener != null) listener.onDocumentRenderPhase(5);
            finishRender(listener);
        }
    }
    
    private void renderChildren(ArrayList<ViewController> list, boolean fade, DocumentViewerController.RenderPhaseListener listener)
    {
        // The counter is sized for the list. `onPostExecute` runs on the main thread, which puts
        // `finishRender` there.
        final CompletionCounter counter = new CompletionCounter(list.size(), new AsyncTask<Void, Void, Void>()
        {
 
            protected Void doInBackground(Void[] objects)
            {
                return null;
            }

            protected void onPostExecute(Void void1)
            {
                finishRenderOf(BaseViewerController.this, listener);
            }
        });
        final ViewController.Callback onCompleted = new ViewController.Callback()
        {
            public void invoke()
            {
                counter.countDown();
            }
        };
        for (Iterator<ViewController> iterator = list.iterator(); iterator.hasNext();)
        {
            ViewController child = iterator.next();
            if (child instanceof Completable)
            {
                Completable completable = (Completable)child;
                // The callback is set before `finish()`, so a child that completes synchronously
                // still counts down.
                completable.setCallback(onCompleted);
                completable.finish();
            }
        }

        if (listener != null)
        {
            // Reported once every `finish()` call has been made.
            listener.onDocumentRenderPhase(5);
        }
    }

    /**
     * The final pair reported for every render that is not cancelled: 6, then 100.
     */
    private void finishRender(DocumentViewerController.RenderPhaseListener listener)
    {
        if (listener != null)
        {
            listener.onDocumentRenderPhase(6);
            listener.onDocumentRenderPhase(100);
        }
    }
    
    public void setFocusableAll(boolean flag)
    {
        setFocusable(flag);
        for (int i = 0; i < getAllChildren().size(); i++)
        {
            ViewController child = getAllChildren().get(i);
            if (child instanceof GroupController)
            {
                ((GroupController)child).setFocusableAll(flag);
            }
            else
            {
                child.setFocusable(flag);
            }
        }
    }
    
    /**
     * Turns off focus for the whole tree, sizes everything against the visible area, then renders
     * without fade.
     */
    public void renderAndReveal(DocumentViewerController.RenderPhaseListener listener)
    {
        setFocusableAll(false);

        // Size and position elements before rendering
        updateVisibleRect(getVisibleRect());
        renderAnimated(false, listener);
    }

    /**
     * Detaches every child from this group before emptying the list.
     */
    public void clearChildren()
    {
        List<ViewController> arraylist = getAllChildren();
        for (Iterator<ViewController> iterator = arraylist.iterator(); iterator.hasNext();)
        {
            ViewController child = iterator.next();
            child.setParentGroup(null);
        }

        arraylist.clear();
    }

    /**
     * Returns null unless a direct child owns the view and has margins. The width and left margin
     * use this group's scale ratio, while the height and top margin come from the child.
     */
    public ViewGroup.LayoutParams createLayoutParamsFor(Highlightable highlightable)
    {
        ViewGroup.LayoutParams layoutparams;
        
    	layoutparams = null;
    	
    	ViewController controller = findChildByView(highlightable);
    	RectF rectf1 = getChildMargins(highlightable);
        if ( controller != null && rectf1 != null )
        {
            RectF rectf2 = StyleUtils.dpToPxRect(new RectF(rectf1));
            
            layoutparams = new RelativeLayout.LayoutParams(
                                                           Math.round(rectf2.width()* this.getScaleRatio()), controller.getLayoutHeight());
            ((RelativeLayout.LayoutParams)layoutparams).leftMargin = Math.round(rectf2.left * getScaleRatio());
            ((RelativeLayout.LayoutParams)layoutparams).topMargin = controller.getTopMargin();
        }
        
        return layoutparams;
    }
    
    private boolean m_bDelayedLayout = false;

    // Handler that runs delayed layout refreshes
    private Handler layoutHandler;
    
    public void setDelayedLayout(boolean delayedLayout)
    {
        // The handler is created only on a false-to-true change, so repeated enabling keeps the
        // existing handler and any messages queued on it.
        if (delayedLayout && !m_bDelayedLayout)
        {
            layoutHandler = new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    if (msg.what == 100)
                    {
                        refreshLayout();
                    }
                }
            };
        }
        else if (!delayedLayout && m_bDelayedLayout)
        {
            // Once this is cleared, `invalidateLayout` queues nothing further.
            layoutHandler = null;
        }

        m_bDelayedLayout = delayedLayout;
    }
    
    /**
     * Layout container used by `createView`; added highlights are attached through `DeviceUtils`
     * together with the owning controller.
     */
    public class ViewerHighlightContainer extends RelativeLayout implements HighlightContainer
    {
        public ViewerHighlightContainer(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public void addHighlight(Highlightable highlightable)
        {
            DeviceUtils.attachHighlight(highlightable, this, BaseViewerController.this);
        }
        
        public void onHighlightsChanged() {};

        public void clearHighlight() {}
    }
    

    /**
     * The first controller of the given class among this group's descendants, depth first.
     */
    public ViewController findController(Class<?> type)
    {
        // Depth first: each child is tested before its descendants, and only
        // `BaseViewerController` children are searched into.
        for (ViewController child : getAllChildren())
        {
            if (type.isInstance(child))
            {
                return child;
            }
            if (child instanceof BaseViewerController)
            {
                ViewController found = ((BaseViewerController) child).findController(type);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    public void postLayout(Runnable task)
    {
        View content = getContentView();
        if (content != null)
        {
            // Runs the task on the view's message queue, after pending layout work; with no
            // content view, it runs right away on the calling thread.
            content.post(task);
        }
        else
        {
            task.run();
        }
    }

    public void animateScale(float factor, boolean animated)
    {
        setZoomScaleAll(factor, false);
        refreshLayout();
    }

    /**
     * Scrolls the content to the given fraction of its height at the given scale.
     */
    public void setScrollPosition(float yRatio, float scale)
    {
        View content = getContentView();
        if (content != null)
        {
            // The horizontal scroll is kept. For example, a ratio of 0.5, a height of 1000 and a
            // scale of 2 give a scroll y of 1000.
            content.scrollTo(content.getScrollX(), Math.round(yRatio * content.getHeight() * scale));
        }
    }

    public void setZoom(float zoom)
    {
        setZoomScale(zoom);
    }

    public void setBounds(RectF rect)
    {
        setBoundsFrom(rect);
    }

    public void setInteractive(boolean interactive)
    {
        setExpanded(interactive);
    }

    /**
     * Switches animation off for the whole subtree.
     */
    public void finishAnimations()
    {
        setAnimatingAll(false);
    }
}
