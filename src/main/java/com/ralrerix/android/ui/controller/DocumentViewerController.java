/*
 * Builds a tree of view controllers for a report document on a background thread and reports
 * render progress to a listener. buildReport creates a root container, a layout container and,
 * when the document's keyed section exists, a group-by container; an AsyncUpdateDispatcher then
 * walks the section and calls back into this class's ElementActions methods. Each callback asks
 * the ViewerNodeResolver for a controller type and attaches the new controller to the
 * GroupController held in the update context. buildDocument does the same walk for one node into a
 * section container that must be set beforehand. The restricted, lastKey and infoWindowShown
 * fields carry state from one callback to the next during a walk.
 */
package com.ralrerix.android.ui.controller;

import app.core.InfoWindowNode;
import app.core.InfoWindowSettings;
import app.core.NodeContainer;
import app.core.NodeProperties;
import app.core.ReportDocumentView;
import app.core.ReportNode;
import app.core.SectionNode;
import app.core.SectionType;
import app.routing.PerformanceTracer;
import java.util.ArrayList;
import java.util.List;

import executor.BackgroundExecutor;
import executor.UiExecutor;

public class DocumentViewerController implements ElementActions {
    /**
     * Static default shared by all instances; each constructor copies it into animated, so
     * changing it later does not affect existing controllers.
     */
    private static boolean defaultEnabled = true;
    boolean animated;
    AsyncUpdateDispatcher layoutBuilder;
    RenderPhaseListener renderListener;
    Commander context;
    boolean scrollable;
    boolean interactive;
    DocumentLayoutController rootContainer;
    GroupController sectionContainer;
    boolean finished;
    boolean showNavigation;
    ViewerNodeResolver nodeResolver;
    String lastKey;
    boolean infoWindowShown;
    boolean restricted;
    /**
     * Set true by buildDocumentAsync and false by buildReportAsync; finish() reads it to decide
     * whether the root or the section container is refreshed and cleared.
     */
    boolean asyncPending = false;

    public static boolean isDefaultEnabled() {
        return defaultEnabled;
    }

    /**
     * Navigation, scrolling and interaction start enabled and the default resolver is installed;
     * the root and section containers stay null until buildReport or setSectionContainer provides
     * them.
     */
    public DocumentViewerController(Commander context) {
        infoWindowShown = false;
        restricted = false;
        showNavigation = true;
        animated = defaultEnabled;
        scrollable = true;
        interactive = true;
        this.context = context;
        nodeResolver = new DefaultViewerNodeResolver();
    }

    /**
     * The layout controller is created with no node, bound to the document model, and returned so
     * buildReport can use it as the first parent in the update context.
     */
    private LayoutController createLayoutContainer(NodeProperties document) {
        LayoutController layout = (LayoutController)ViewerControllerFactory.create(ViewerControllerType.ViewerControllerLayoutContainerType, this.getContext(), null);
        layout.setModel(document);
        // The new layout is handed to the root container through addChild. This requires
        // createRootContainer to have run first, otherwise getRootContainer() is still null.
        this.getRootContainer().addChild(layout);
        return layout;
    }

    /**
     * Stores the root and also registers it as the commander's root controller when a commander
     * exists; it must run before createLayoutContainer and createGroupByContainer, which both add
     * children to the root.
     */
    private DocumentLayoutController createRootContainer(NodeProperties document) {
        DocumentLayoutController root = (DocumentLayoutController)ViewerControllerFactory.create(ViewerControllerType.ViewerControllerRootViewerContainerType, this.getContext(), null);
        root.setDocument(document);
        this.setRootContainer(root);
        if(this.getContext() != null) {
            this.getContext().setRootController(root);
        }

        return root;
    }

    private boolean isFinished() {
        return this.finished;
    }

    private void notifyRenderComplete() {
        this.notifyRenderPhase(100);
    }

    /**
     * This class only sends phase 0 at start and 100 at completion; the listener is called on the
     * UI executor and is read again when the posted task runs, not when it is posted.
     */
    private void notifyRenderPhase(final int phase) {
        if(this.getRenderListener() != null) {
            UiExecutor.post(new Runnable() {
                @Override
                public void run() {
                    DocumentViewerController.this.getRenderListener().onDocumentRenderPhase(phase);
                }
            });
        }

    }

    private void notifyRenderStart() {
        this.notifyRenderPhase(0);
    }

    /**
     * asyncPending is set before scheduling, so a finish() that arrives while this build runs
     * clears the section container rather than the root.
     */
    public void buildDocumentAsync(final ReportNode node) {
        this.asyncPending = true;
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                DocumentViewerController.this.buildDocument(node);
            }
        });
    }

    /**
     * Requires setSectionContainer to have been called, because callbacks start attaching
     * controllers to that container; waitForFutures blocks this background thread until the
     * dispatch is done.
     */
    protected void buildDocument(ReportNode node) {
        AsyncUpdateDispatcher dispatcher = new AsyncUpdateDispatcher();
        dispatcher.setParent(this.getContext());
        dispatcher.setListener(this);
        this.setLayoutBuilder(dispatcher);
        AsyncUpdateDispatcher.UpdateContext updateContext = dispatcher.new UpdateContext();
        updateContext.state = this.getSectionContainer();
        // The interactive setting is passed through here, whereas buildReport always dispatches
        // with true.
        dispatcher.dispatchUpdate(node, updateContext, this.isInteractive());
        dispatcher.waitForFutures();
        // If finish() ran during the dispatch, only phase 100 is reported and no transition
        // starts.
        if(this.isFinished()) {
            this.notifyRenderComplete();
        } else {
            this.notifyRenderStart();
            // The section container is prepared before its transition: animation off, selected
            // flag from showNavigation, locked flag from animated, and scrolling from scrollable.
            GroupController section = this.getSectionContainer();
            section.setAnimating(false);
            section.setSelectedFlag(this.isShowNavigation());
            section.setLocked(this.isAnimated());
            this.getSectionContainer().transition(true, this.isScrollable(), this.getRenderListener());
        }
    }

    public void setSectionContainer(GroupController sectionContainer) {
        this.sectionContainer = sectionContainer;
    }

    public void setLayoutBuilder(AsyncUpdateDispatcher layoutBuilder) {
        this.layoutBuilder = layoutBuilder;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public void setRenderListener(DocumentViewerController.RenderPhaseListener renderListener) {
        this.renderListener = renderListener;
    }

    public void setNodeResolver(DocumentViewerController.ViewerNodeResolver nodeResolver) {
        this.nodeResolver = nodeResolver;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setRootContainer(DocumentLayoutController rootContainer) {
        this.rootContainer = rootContainer;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public void setShowNavigation(boolean showNavigation) {
        this.showNavigation = showNavigation;
    }

    @Override
    public ArrayList<ReportNode> findElements(NodeContainer container) {
        return this.getNodeResolver().getChildren(container);
    }

    @Override
    public void addElementListener(ReportNode node, AsyncUpdateDispatcher.UpdateContext updateContext) {
        ViewerControllerType type = this.getNodeResolver().getSectionType(node);
        ViewController controller = null;
        // When restricted, panel-stack and panel types are skipped; for example, with restricted
        // true and a panel node no controller is made, updateContext.state is left as is, and the
        // node's children attach to the current parent.
        if(type != null && (!this.restricted || type != ViewerControllerType.ViewerControllerPanelStackType && type != ViewerControllerType.ViewerControllerPanelType)) {
            controller = ViewerControllerFactory.create(type, this.getContext(), node);
        }

        GroupController parent = updateContext.state;
        if(parent != null && controller != null) {
            parent.addChild(controller);
            // A cached panel switches on restricted when it has a selected key and stores that key
            // in lastKey; for the rest of the walk field groups and selectors are then skipped,
            // and only a template whose key equals lastKey is added.
            if(controller instanceof CachedPanelController) {
                CachedPanelController panel = (CachedPanelController)controller;
                this.restricted = panel.hasSelectedKey();
                this.lastKey = panel.getSelectedKey();
            }
        }

        // A new group controller becomes the parent for the callbacks that follow.
        if(controller != null && controller instanceof GroupController) {
            updateContext.state = (GroupController)controller;
        }

    }

    @Override
    public void removeElementListener(ReportNode node, AsyncUpdateDispatcher.UpdateContext updateContext) {
        // Adds a field-group controller unless restricted; unlike addElementListener, it relies on
        // updateContext.state being non-null.
        ViewerControllerType type = this.getNodeResolver().getFieldGroupType(node);
        if(type != null && !this.restricted) {
            ViewController controller = ViewerControllerFactory.create(type, this.getContext(), node);
            updateContext.state.addChild(controller);
        }

    }

    @Override
    public void expandElement(ReportNode node, AsyncUpdateDispatcher.UpdateContext updateContext) {
        ViewerControllerType type = this.getNodeResolver().getTemplateType(node);
        // Unrestricted, every template node is added; restricted, a template is added only while
        // no info window has been shown and its key equals lastKey. For example, with lastKey "K",
        // the first template keyed "K" is added and sets infoWindowShown, and a second one keyed
        // "K" is skipped. Nothing in this class clears infoWindowShown, so one instance adds at
        // most one template while restricted.
        if(type != null && (!this.restricted || this.restricted && !this.infoWindowShown && node.getKey().equals(this.lastKey))) {
            ViewController controller = ViewerControllerFactory.create(type, this.getContext(), node);
            updateContext.state.addChild(controller);
            if(!this.infoWindowShown) {
                this.infoWindowShown = true;
            }
        }

    }

    @Override
    public void collapseElement(ReportNode node, AsyncUpdateDispatcher.UpdateContext updateContext) {
        // Same rule as field groups: a selector controller is added to the current parent unless
        // restricted.
        ViewerControllerType type = this.getNodeResolver().getSelectorType(node);
        if(type != null && !this.restricted) {
            ViewController controller = ViewerControllerFactory.create(type, this.getContext(), node);
            updateContext.state.addChild(controller);
        }

    }

    @Override
    public boolean hasFinished() {
        return this.isFinished();
    }

    /**
     * The finished flag is checked by both build methods after their dispatch; a null container is
     * skipped.
     */
    public void finish() {
        this.finished = true;
        if(this.getRootContainer() != null && !this.asyncPending) {
            this.getRootContainer().refresh();
            this.getRootContainer().clearChildren();
        }

        if(this.getSectionContainer() != null && this.asyncPending) {
            this.getSectionContainer().refresh();
            this.getSectionContainer().clearChildren();
        }

    }

    /**
     * The group-by controller is built from the section's view and attached to the root if one
     * exists; it is returned in either case.
     */
    public GroupbySelectionController createGroupByContainer(SectionNode section) {
        ReportDocumentView view = section.getView();
        GroupbySelectionController groupBy = (GroupbySelectionController)ViewerControllerFactory.create(ViewerControllerType.ViewerControllerGroupByType, this.getContext(), view);
        if(this.getRootContainer() != null) {
            this.getRootContainer().addChild(groupBy);
        }

        return groupBy;
    }

    public Commander getContext() {
        return this.context;
    }

    public GroupController getSectionContainer() {
        return this.sectionContainer;
    }

    public DocumentViewerController.RenderPhaseListener getRenderListener() {
        return this.renderListener;
    }

    public DocumentViewerController.ViewerNodeResolver getNodeResolver() {
        return this.nodeResolver;
    }

    public DocumentLayoutController getRootContainer() {
        return this.rootContainer;
    }

    public boolean isAnimated() {
        return this.animated;
    }

    public boolean isShowNavigation() {
        return this.showNavigation;
    }

    public boolean isScrollable() {
        return this.scrollable;
    }

    public boolean isInteractive() {
        return this.interactive;
    }

    public void buildReportAsync(final NodeProperties document) {
        // Clearing asyncPending makes a later finish() refresh and clear the root container, which
        // this build creates.
        this.asyncPending = false;
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                DocumentViewerController.this.buildReport(document);
            }
        });
    }

    protected void buildReport(NodeProperties document) {
        // The order matters: the root must exist before the layout and group-by containers,
        // because both are added to it.
        PerformanceTracer.getInstance().beginPhase(PerformanceTracer.Phase.CONTROLLERSBUILDING, null);
        this.createRootContainer(document);
        LayoutController layout = this.createLayoutContainer(document);
        String keyName = document.getKeyName();
        // The section is looked up by the document's key name. A missing section gets no
        // group-by container and nothing is dispatched.
        SectionNode section = document.getData().getSectionByName(keyName);
        if(section != null) {
            this.createGroupByContainer(section);
        }
        AsyncUpdateDispatcher dispatcher = new AsyncUpdateDispatcher();
        dispatcher.setParent(this.getContext());
        dispatcher.setListener(this);
        this.setLayoutBuilder(dispatcher);
        AsyncUpdateDispatcher.UpdateContext updateContext = dispatcher.new UpdateContext();
        // The dispatch starts with the layout container as parent, and no dispatch happens when
        // the section is missing.
        updateContext.state = layout;
        if(section != null) {
            dispatcher.dispatchUpdate(section, updateContext, true);
        }
        dispatcher.waitForFutures();
        // Unless finished, the root receives the navigation and lock flags and starts its
        // transition; otherwise only completion is reported.
        if(this.isFinished()) {
            this.notifyRenderComplete();
        } else {
            this.notifyRenderStart();
            DocumentLayoutController root = this.getRootContainer();
            root.setSelectedFlag(this.isShowNavigation());
            root.setLocked(this.isAnimated());
            root.transition(true, this.isScrollable(), this.getRenderListener());
        }
    }

    public static class DefaultViewerNodeResolver implements DocumentViewerController.ViewerNodeResolver {
        public DefaultViewerNodeResolver() {
        }

        @Override
        public ArrayList<ReportNode> getChildren(NodeContainer container) {
            List<ReportNode> children = container.getChildren();
            ArrayList<ReportNode> result = new ArrayList<>(children);
            SectionType type = container.getStyle().getElementType();
            if(SectionType.DssRWSectionContainer == type) {
                result.clear();
                // For this element type the container must be an InfoWindowNode whose style is
                // InfoWindowSettings, or these casts throw.
                InfoWindowNode infoWindow = (InfoWindowNode)container;
                InfoWindowSettings settings = (InfoWindowSettings)infoWindow.getStyle();
                if(!settings.isAutoPlacement()) {
                    SectionNode content = infoWindow.getContent();
                    if(content != null) {
                        for(int i = 0; i < children.size(); ++i) {
                            ReportNode child = children.get(i);
                            if(content.hasUnit(child.getKey())) {
                                result.add(child);
                            }
                        }
                    }

                    ReportNode infoChild = infoWindow.getChildByName(infoWindow.getInfoText());
                    if(!result.contains(infoChild)) {
                        result.add(infoChild);
                    }
                }
            }

            return result;
        }

        @Override
        public ViewerControllerType getSectionType(ReportNode node) {
            ViewerControllerType type;
            // Section containers split on auto placement into info-window or panel-stack
            // controllers; every type not listed falls back to the section controller.
            switch(node.getStyle().getElementType()) {
                case DssRWSectionContainer:
                    if(((InfoWindowSettings)node.getStyle()).isAutoPlacement()) {
                        type = ViewerControllerType.ViewerControllerInfoWindowType;
                    } else {
                        type = ViewerControllerType.ViewerControllerPanelStackType;
                    }
                    break;
                case DssRWSectionGeneric:
                    type = ViewerControllerType.ViewerControllerLayoutType;
                    break;
                case DssRWSectionReportHeader:
                case DssRWSectionReportFooter:
                case DssRWSectionPageHeader:
                case DssRWSectionPageFooter:
                case DssRWSectionGroupBySection:
                case DssRWSectionGroupByHeader:
                case DssRWSectionGroupByFooter:
                case DssRWSectionBody:
                case DssRWSectionBodyHeader:
                case DssRWSectionDetails:
                case DssRWSectionBodyFooter:
                case DssRWSectionContent:
                    type = ViewerControllerType.ViewerControllerSectionType;
                    break;
                case DssRWSectionSubSection:
                    type = ViewerControllerType.ViewerControllerSubSectionType;
                    break;
                case DssRWSectionPanel:
                    type = ViewerControllerType.ViewerControllerPanelType;
                    break;
                default:
                    type = ViewerControllerType.ViewerControllerSectionType;
                    break;
            }

            return type;
        }

        @Override
        public ViewerControllerType getSelectorType(ReportNode node) {
            return ViewerControllerType.ViewerControllerSelectorType;
        }

        @Override
        public ViewerControllerType getTemplateType(ReportNode node) {
            ViewerControllerType type = null;
            boolean isTemplate = false;
            int index = node.getStyle().getElementIndex();
            // Only these five element indexes produce a template type; any other node gets null,
            // so expandElement adds nothing for it.
            if(index == 113 || index == 115 || index == 527 || index == 521 || index == 522) {
                isTemplate = true;
            }

            if(isTemplate) {
                type = ViewerControllerType.ViewerControllerTemplateType;
            }

            return type;
        }

        @Override
        public ViewerControllerType getFieldGroupType(ReportNode node) {
            return ViewerControllerType.ViewerControllerFieldGroupType;
        }
    }

    /**
     * Receives 0 when a build's transition starts and 100 when the build ends after finish().
     */
    public interface RenderPhaseListener {
        void onDocumentRenderPhase(int phase);
    }

    /**
     * A null type from any method means the matching callback creates no controller for that node.
     */
    public interface ViewerNodeResolver {
        ArrayList<ReportNode> getChildren(NodeContainer container);

        ViewerControllerType getSectionType(ReportNode node);

        ViewerControllerType getSelectorType(ReportNode node);

        ViewerControllerType getTemplateType(ReportNode node);

        ViewerControllerType getFieldGroupType(ReportNode node);
    }
}
