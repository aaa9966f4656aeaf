/*
 * Keeps a panel's size and visibility in line with label flags read from its LabelNode style.
 * loadState copies those flags into fields, and runAfterLayout reloads them and releases the view
 * when any of them changed. applyLayout lays out the children, then calls hide, which fits the
 * bounds to the attached children according to the flags. isAttached also hides a locked panel
 * that has no visible child. restoreState either releases the panel and schedules a layout
 * refresh, or rebuilds it. During a rebuild its children are registered as floating controllers
 * until render phase 100.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.core.ChartNode;
import app.core.ElementInfo;
import app.core.LabelNode;
import app.core.NodeType;
import app.core.ReportNode;
import app.core.SectionType;
import app.data.StyleUtils;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.SubsectionViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PanelController extends BaseViewerController {

    /**
     * While this or pendingUpdate is set, hide returns at once and leaves the bounds as they are.
     */
    private boolean hidden = false;
    private boolean pendingUpdate = false;
    ReportNode reportNode;

    /**
     * Copies of the LabelNode flags made by loadState; hide reads these copies rather than the
     * style.
     */
    boolean selected;
    boolean marked; 
    boolean enabled;
    boolean visible;
    /**
     * Refreshed only by updateVisibility and read by isAttached.
     */
    boolean locked;
    int labelX = 0;
    int labelY = 0;
    /**
     * Set when the parent node is a details section; hide then forces selected on and drops the
     * label offset.
     */
    boolean sectionDetails = false;

    PanelController(Commander commander, ReportNode elt) {
        super(commander, elt);
        this.reportNode = elt;
        // load state
        loadState();
        ReportNode parent = this.getElement().getParent();
        // The parent may be null, so it is checked before its style is read.
        if (parent != null &&
                parent.getStyle().getNodeType() == NodeType.DssRWNodeSection &&
                parent.getStyle().getElementType() == SectionType.DssRWSectionDetails) {
            sectionDetails = true;
        }
    }

    /**
     * Without a LabelNode style every flag defaults to true and both label offsets to 0.
     */
    private void loadState() {
        LabelNode labelNode = (LabelNode)this.getElement().getStyle();
        if (labelNode != null) {
            selected = labelNode.isLabelSelected();
            marked = labelNode.isLabelMarked();
            enabled = labelNode.isLabelEnabled();
            visible = labelNode.isLabelVisible();
            labelX = labelNode.getLabelX();
            labelY = labelNode.getLabelY();
        } else {
            selected = true;
            marked = true;
            enabled = true;
            visible = true;
            labelX = 0;
            labelY = 0;
        }
    }
    
    @Override
    public void updateVisibility() {
        super.updateVisibility();
        LabelNode labelNode = (LabelNode)this.getElement().getStyle();
        if (labelNode != null) {
            locked = labelNode.isLabelLocked();
        } else {
            locked = false;
        }
    }

    /**
     * Reads the style directly and expects a non-null LabelNode. When not selected it returns the
     * layout rect's height; otherwise it returns the value from getLabelX clamped at zero, so -5
     * gives 0 and 40 gives 40.
     */
    public float computeHeight() {
        LabelNode style = (LabelNode)this.getElement().getStyle();
        boolean selected = style.isLabelSelected();
        float labelY = style.getLabelX();

        RectF lr = getLayoutRect();

        if(!selected) {
            return lr.height();
        } else {
            return labelY > 0f ? labelY : 0f;
        }
    }
    
    @Override
    public void runAfterLayout(Runnable completeCB, boolean force) {
        super.runAfterLayout(completeCB, false);
        
        // Snapshot of the flags so that any change made by the reload below can be detected.
        boolean origSelected = selected;
        boolean origMarked = marked;
        boolean origEnabled = enabled;
        boolean origVisible = visible;
        int origLabelX = labelX;
        int origLabelY = labelY;
        loadState();
        if (origSelected != selected ||
                origMarked != marked ||
                origEnabled != enabled ||
                origVisible != visible ||
                origLabelX != labelX ||
                origLabelY != labelY) {
            // invalidate view if property is changed
            release();
        }

        // The callback runs here only when force is true and it is non-null.
        if (force && completeCB != null) {
            completeCB.run();
        }
        
    }

    public float computeWidth() {
        // A marked label gives a width of 0; otherwise the width comes from the layout rect.
        boolean marked = ((LabelNode)this.getElement().getStyle()).isLabelMarked();

        RectF lr = getLayoutRect();

        // Uses the layout rect's width as the width result.
        return !marked ? lr.width() : 0f;
    }

    /**
     * @return the pendingUpdate
     */
    public boolean isPendingUpdate() {
        return pendingUpdate;
    }

    public boolean isSectionDetails() {
        return sectionDetails;
    }

    public void setSectionDetails(boolean sectionDetails) {
        this.sectionDetails = sectionDetails;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean hasVisibilityChanged() {
        // True when the view's actual visibility differs from what isAttached now reports.
        boolean visible = ((View) getLayoutView()).getVisibility() == View.VISIBLE;
        return isAttached() != visible;
    }

    /**
     * Does no layout here; it only flags the parent for a later refresh.
     */
    public void refreshLayout() {
        this.markParentRefreshPending();
    }

    public void pendingUpdateSet(boolean pending) {
        pendingUpdate = pending;
    }

    public void hiddenSet(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public void restoreState(final HashMap<String, Object> eventData) {
        DocumentViewerActivity activity = getCommander().getActivity();

        LabelNode labelElement = (LabelNode)getElement().getStyle();
        // Looks up the border style by the element's chart title, so the element must be a
        // ChartNode.
        ElementInfo styleElement = labelElement.findElement(((ChartNode)getElement()).getChartTitle());
        if (styleElement != null) {
            Drawable border = StyleUtils.create3DBorderDrawable(styleElement, activity);
            ((SubsectionViewer)view).setBackgroundDrawable(border);
        }

        // remember the visibility before updating it
        boolean prevVisibility = false;
        prevVisibility = this.isAttached();
        // The attached state is taken before updateVisibility so that a flip in either direction
        // can be seen.
        this.updateVisibility();
        
        this.detach();

        // A dirty or detached panel is not rebuilt: it is released and rescheduled only if its
        // visibility flipped, the event callback is applied either way, and the method returns.
        if (this.isDirty() || !this.isAttached()) {
            if (prevVisibility != this.isAttached()) {
                // the visibility status changed
                this.release();
                this.getState().scheduleLayoutRefresh();
            }
            if (eventData != null) {
                ViewController.ControllerVisitor applyCallback = (ViewController.ControllerVisitor)eventData.get("HANDLE_EVENT_CALLBACK");
                if (applyCallback != null) {
                    applyCallback.applyAll(this);
                }
            }
            
            return;
        }

        // Children are registered as floating controllers while the panel is rebuilt, and the
        // listener removes them again at render phase 100.
        final ArrayList<ViewController> children = collectChildrenOfType(ViewController.class);
        final Commander commander = getCommander();
        if (children != null) {
            // The list may include this controller, which must not float itself.
            if (children.contains(this)) {
                // keep this controller out of the floating controllers
                children.remove(this);
            }
            for(ViewController c : children) {
                commander.addFloatingController(c);
            }
        }
        rebuildView(new DocumentViewerController.RenderPhaseListener() {
            @Override
            public void onDocumentRenderPhase(int renderPhase) {
                // The cleanup, release and event callback wait for render phase 100; other phases
                // are ignored.
                if(renderPhase == 100) {
                    if(children != null) {
                        for(ViewController c : children) {
                            commander.removeFloatingController(c);
                        }
                    }
                    PanelController.this.release();

                    if (eventData != null) {
                        ViewController.ControllerVisitor applyCallback = (ViewController.ControllerVisitor)eventData.get("HANDLE_EVENT_CALLBACK");
                        if (applyCallback != null) {
                            applyCallback.applyAll(PanelController.this);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void pause() {
        // Gives the controller a fresh SubsectionViewer as its view, with the same border lookup
        // as restoreState, and registers it as a highlight before updating the elevation.
        SubsectionViewer container = new SubsectionViewer(getCommander().getActivity(), this);
        DocumentViewerActivity activity = getCommander().getActivity();

        LabelNode labelElement = (LabelNode)getElement().getStyle();
        ElementInfo styleElement = labelElement.findElement(((ChartNode)getElement()).getChartTitle());
        if (styleElement != null) {
            Drawable ddrawable = StyleUtils.create3DBorderDrawable(styleElement, activity);
            container.setBackgroundDrawable(ddrawable);
        }

        this.setView(container);
        this.getWidget().addHighlight(container);

        updateElevation();
    }
    
    @Override
    public boolean isAttached() {
        boolean visibility = super.isAttached();
        boolean hasVisibleChild = true;
        
        if (locked) {
            // a locked panel is only shown when at least one child is shown
            hasVisibleChild = false;
            List<ViewController> children = this.getChildren();
            
            // Stops at the first visible child. Page controllers count only with more than zero
            // pages, and visualization controllers count through isNotReady.
            for (int i = 0; children != null && i < children.size(); i++) {
                ViewController child = children.get(i);
                boolean childVisible;
                if (child instanceof SectionPageController) {
                    int pageCount = ((SectionPageController)child).getPageCount();
                    childVisible = pageCount > 0 && child.isAttached();
                } else if (child instanceof VisualizationController) {
                    childVisible = ((VisualizationController)child).isNotReady();
                } else {
                    childVisible = child.isAttached();
                }
                if (childVisible) {
                    hasVisibleChild = true;
                    break;
                }
            }
        }

        return visibility && hasVisibleChild;
    }

    @Override
    public void applyLayout() {
        // Flexible-layout parents lay out this panel's children; either way hide runs afterwards
        // to fit the bounds.
        if (FlexibleLayoutPage.isFlexibleMarked(getParentGroup())) {
            FlexibleLayoutPage.layoutChildren(this);
        } else {
            applyLayoutToParent();
        }
        this.hide();
    }
    
    @Override
    public void hide() {
        // A scrollable panel spans from the origin to the largest right and bottom of its attached
        // children; bottoms of 120 and 300 give a height of 300.
        if (isScrollable()) {
            float maxBottom = 0, maxRight = 0;
            for (ViewController child : getChildren()) {
                RectF cframe = child.getFrame();
                if (cframe != null && child.isAttached()) {
                    maxBottom = Math.max(maxBottom, cframe.bottom);
                    maxRight = Math.max(maxRight, cframe.right);
                }
            }
            setBoundsFrom(new RectF(0, 0, maxRight, maxBottom));
        } else 
        {
            boolean selected = this.selected;
            boolean marked = this.marked;
            boolean enabled = this.enabled;
            boolean visible = this.visible;
            float labelX = this.labelX;
            if (isHidden() || isPendingUpdate()) {
                return; // pass-through, do not modify input frame;
            }
    
            if (isSectionDetails()) {
                // section details always use the selected state without a label offset
                selected = true;
                labelX = 0;
            }
    
            RectF rect = getLayoutRect();
            float height = rect.height();
            float width = rect.width();
            float maxBottom = 0, maxRight = 0;
    
            for(ViewController c : getChildren()) {
                RectF cframe = c.getFrame();
                if(cframe != null && c.isAttached()) {
                    maxBottom = Math.max(maxBottom, cframe.bottom);
                    maxRight = Math.max(maxRight, cframe.right);
                }
            }
            // fit the size to the children depending on the label properties
            if ((selected && marked) || (marked ? maxBottom < height : selected && maxBottom > height)) {
                height = maxBottom;
            }
            // A positive label offset caps the height when selected; labelX 100 with height 150
            // gives 100.
            if (selected && labelX > 0 && height > labelX) {
                height = labelX;
            }
            // Width follows the same rule as height, with enabled in the role of selected and
            // visible in the role of marked.
            if ((enabled && visible) || (visible ? maxRight < width : enabled && maxRight > width)) {
                width = maxRight;
            }
    
            float left = rect.left;
            float top = rect.top;
            // The layout rect's top-left corner is kept; only the size changes.
            setBoundsFrom(new RectF(left, top, width + left, height + top));
        }
    }

    /**
     * Hides the view, reapplies its bounds, releases it and schedules a layout refresh before
     * rendering without animation, so the listener hears each render phase of the rebuild.
     */
    public void rebuildView(DocumentViewerController.RenderPhaseListener listener) {
        this.setVisible(false);
        this.setBounds(this.getBounds());
        release();
        this.getState().scheduleLayoutRefresh();
        this.renderAnimated(false, listener);
    }

}
