/*
 * Manages a section panel whose child SectionLayoutControllers are held in a view cache slot named
 * by this section's element key. Children are stored as CacheEntry items keyed "<element
 * key>_<style type>", and lookup, touch, removal and persistence all build keys in that same form.
 * Listeners registered at construction do four things: mark children in or out of the view
 * hierarchy, destroy and persist removed children, shift usage bits on each use, and recompute
 * priorities on each add by walking the element tree. Layout overrides force page width on
 * fixed-width pages, apply a fit-page zoom and pass zoom changes on to cached children.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.ui.view.SectionViewer;

import app.core.ChartNode;
import app.core.InfoWindowNode;
import app.core.NodeContainer;
import app.core.NodeProperties;
import app.core.ElementNode;
import app.core.PageNode;
import app.core.ReportNode;
import app.core.SectionNode;
import app.data.ObjectCache;
import app.data.PriorityCache;
import app.data.StyleUtils;
import app.data.ViewCache;
import app.task2.Manipulation;
import app.task2.ParentKeyManipulation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class CachedPanelController extends BaseViewerController {
    private String pageName;
    private String selectedKey;
    /**
     * Stays -1 until setZoomScale is called. It is only read back through getZoomScale.
     */
    private float zoomScale = -1;

    @Override
    public void runAfterLayout(Runnable runnable, boolean needsExec) {
        // Widths are truncated to int before comparing. For example, 100.4 and 100.9 both give
        // 100, so such a change does not invalidate the pages.
        int w1 = this.getLayoutRect() == null ? 0 : (int)this.getLayoutRect().width();

        // False keeps the superclass from running the runnable, so it runs below, after any page
        // invalidation.
        super.runAfterLayout(runnable, false);

        int w2 = this.getLayoutRect() == null ? 0 : (int)this.getLayoutRect().width();

        if (w1 != w2) {
            // When the width changed, both the left and right pages of the document controller
            // have their layout invalidated.
            DocumentLayoutController docCtrler = this.getState();
            if (docCtrler != null) {
                if (docCtrler.leftPage != null)
                    docCtrler.leftPage.invalidateLayout();
                if (docCtrler.rightPage != null)
                    docCtrler.rightPage.invalidateLayout();
            }
        }

        if (runnable != null && needsExec)
            runnable.run();
    }

    @Override
    public void pause() {
        // Each call builds a new SectionViewer, installs it as this controller's view and
        // registers it with the widget for highlighting before the view is reattached.
        SectionViewer sectionViewer = new SectionViewer(getContext(), this);
        setView(sectionViewer);
        getWidget().addHighlight(sectionViewer);

        reattachView();
    }

    /**
     * Wraps one cached child so the priority cache can rank it. Usage bits live on the wrapped
     * panel, and the priority is lastAccess.
     */
    private class CacheEntry implements PriorityCache.PriorityItem {
        public SectionLayoutController panel = null;
        private long lastAccess = 0L;

        public CacheEntry() {
        }

        @Override
        public int getUsageBits() {
            // An empty entry reports -1 and ignores setUsageBits.
            if (panel != null) {
                return panel.getUsageBits();
            } else {
                return -1;
            }
        }

        @Override
        public long getLevelPriority() {
            // Set to 0 by cacheChild and later to a signed, shifted value by updateChildFlags.
            return lastAccess;
        }

        @Override
        public void setUsageBits(int bits) {
            if (panel != null) {
                panel.setUsageBits(bits);
            }
        }

        @Override
        public String getKey() {
            // Yields "<element key>_<style type>", the form used by findChild, removeChild and
            // clearFor. An entry without a panel, element or element key gets "".
            if (panel != null && panel.getElement() != null && panel.getElement().getKey() != null)
                return panel.getElement().getKey() + "_" + panel.getElement().getStyle().getType();
            else
                return "";
        }

        public void setLastAccess(long la) {
            lastAccess = la;
        }

        @Override
        public boolean equals(Object o) {
            // Two entries are equal only when they wrap the very same panel instance.
            if (o == null || !(o instanceof CacheEntry)) {
                return false;
            }
            return (panel == ((CacheEntry) o).panel);
        }

        @Override
        public int hashCode() {
            return Objects.hash(panel);
        }
    }

    /**
     * Only stored by setSelected and returned by getSelected.
     */
    boolean selected2 = false;
    private boolean needsInitialLayout = false;
    ViewCache.CacheType cacheType = ViewCache.CacheType.EnumCacheTypePanel;
    /**
     * Stays null when no cache manager existed at construction. Later cache calls then pass a null
     * slot key.
     */
    String cacheKey = null;

    /**
     * The cache comes from the document state on each call. With no state, every cache method
     * below does nothing or returns null or false.
     */
    private ViewCache getCacheManager() {
        if (getState() != null) {
            return getState().getAnimationManager();
        } else {
            return null;
        }
    }

    CachedPanelController(Commander commander, ReportNode model) {
        super(commander, model);

        readModel();

        // readModel runs first. The cache slot and its four listeners are set up only when a cache
        // manager is available now.
        ViewCache cm = getCacheManager();
        if (cm != null) {
            cacheKey = getElement().getKey();
            cm.addCache(cacheType, getElement().getKey(), 10);

            registerRemoveListener();
            registerLoadListener();
            registerRefreshListener();
            registerReloadListener();
        }
    }

    private void readModel() {
        // A null section, or one without a page style, leaves pageName and selectedKey null.
        SectionNode section = (SectionNode)getElement();
        if (section != null && section.getStyle() != null) {
            PageNode page = (PageNode)section.getStyle();
            // The layout's full-page visualization: its name and its key.
            pageName = page.getNote();
            selectedKey = page.getHeight();
            section.getName();
        }
    }

    // Marks a SectionLayoutController as being in the view hierarchy once it is added to the cache.
    private void registerLoadListener() {
        ViewCache cm = getCacheManager();
        if (cm != null) {
            cm.setAddListener(cacheKey, new ObjectCache.AddListener() {
                @Override
                public void onAdded(ObjectCache.CacheItem item) {
                    // Only CacheEntry items with a panel are flagged. Other item types are
                    // ignored.
                    if (item != null && item instanceof CacheEntry) {
                        SectionLayoutController slc = ((CacheEntry) item).panel;
                        if (slc != null) {
                            slc.setInViewHierarchy(true);
                        }
                    }
                }
            });
        }
    }

    private void registerRemoveListener() {
        ViewCache cm = getCacheManager();
        if (cm != null) {
            cm.setRemoveListener(cacheKey, new ObjectCache.RemoveListener() {
                @Override
                public void onRemoved(final ObjectCache.CacheItem item) {
                    if (item != null && item instanceof CacheEntry) {
                        final CacheEntry entry = (CacheEntry) item;
                        // Text flags used only in the debug log below.
                        String isDestroyed = "false";
                        String isCleaned = "false";
                        SectionLayoutController sl = entry.panel;
                        if (sl != null) {
                            // Flag the SectionLayoutController as no longer being in the view hierarchy.
                            sl.setInViewHierarchy(false);

                            // detachView and persistEnabled are true unless removeChild,
                            // removeChildren or clearFor has set them for the current removal.
                            if (detachView) {
                                // runOnUiThread runs the block at once on the UI thread and posts
                                // it otherwise, so persistChild below may run before the panel is
                                // destroyed and detached from its parent.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        entry.panel.onDestroy();
                                        if (entry.panel.getContentView() != null) {
                                            View view = entry.panel.getContentView();
                                            if (view.getParent() != null)
                                                ((ViewGroup) view.getParent()).removeView(view);
                                        }
                                    }
                                });
                                isDestroyed = "true";
                                if (persistEnabled) {
                                    persistChild(entry.panel);
                                    isCleaned = "true";
                                }
                            }
                        }
                        Log.d("CacheManager", "remove " + item.getKey() + " : " + entry.getLevelPriority() + " from cache manager, destroyed: " + isDestroyed +", model cleaned: " + isCleaned);
                    }
                }
            });
        }
    }

    // When a cached object is used, flag each cached SectionLayoutController
    // according to whether its key is the one that was used.
    private void registerReloadListener() {
        ViewCache cm = getCacheManager();
        if (cm != null) {
            cm.setUsageListener(cacheKey, new PriorityCache.UsageListener() {
                @Override
                public void onUsed(String key) {
                    // Walks every SectionLayoutController child, not only cached ones, and shifts
                    // each one's usage bits.
                    List<ViewController> slcs = collectChildrenOfType(SectionLayoutController.class);
                    for (int i = 0; slcs != null && i < slcs.size(); i++) {
                        SectionLayoutController slc = (SectionLayoutController) slcs.get(i);
                        ReportNode model = slc.getElement();
                        String slcKey = model.getKey() + "_" + model.getStyle().getType();
                        // The key is built as "<key>_<type>", the same form getKey and findChild
                        // use. Only the child whose key equals the used key is marked dirty. Every
                        // other child is shifted with a 0.
                        setChildFlag(slc, slcKey.equals(key));
                    }
                }
            });
        }
    }

    // Recomputes the cache priorities whenever an item is added to the cache.
    private void registerRefreshListener() {
        ViewCache cm = getCacheManager();
        if (cm != null) {
            cm.setItemAddListener(cacheKey, new PriorityCache.ItemAddListener() {
                @Override
                public void onAdd(PriorityCache.PriorityItem item) {
                    updateAllFlags();
                }
            });
        }
    }

    // Shifts the usage bits returned by SectionLayoutController.getUsageBits() left, keeps the
    // low 10 bits and sets the lowest bit when the controller is dirty.
    private void setChildFlag(SectionLayoutController slc, boolean isDirty) {
        int flag = slc.getUsageBits();
        int bit = 0;
        if (isDirty)
            bit = 1;
        // Example: bits 513 become 1026, the mask leaves 2, and a dirty child ends at 3.
        flag = flag << 1;
        flag &= 1023;
        flag += bit;
        slc.setUsageBits(flag);
    }

    // Adds a cache entry for the child.
    public boolean cacheChild(SectionLayoutController slc, boolean start) {
        ViewCache cm = getCacheManager();
        boolean added = false;
        if (cm != null) {
            // The new entry starts with priority 0. If the cache fires the item-add listener,
            // updateAllFlags then reassigns priorities. The result is whatever addItem reports, or
            // false without a cache.
            final CacheEntry entry = new CacheEntry();
            entry.panel = slc;
            entry.setLastAccess(0L);
            added = cm.addItem(cacheKey, entry, getContext(), start);
        }
        return added;
    }

    public void clearCache() {
        ViewCache cm = getCacheManager();
        if (cm != null) {
            cm.clearEntry(cacheKey);
        }
    }

    public List<SectionLayoutController> findCachedChildren(String key) {
        ViewCache cm = getCacheManager();
        if (cm != null) {
            // Matching against key with "_" as separator is left to the cache. The result may
            // include null panels, and it is null when there is no cache or no item list.
            ArrayList<ObjectCache.CacheItem> items = cm.getItemsByKey(cacheKey, key, "_");
            if (items != null) {
                ArrayList<SectionLayoutController> result = new ArrayList<>();

                for (int i = 0; i < items.size(); i++) {
                    ObjectCache.CacheItem ci = items.get(i);
                    if (ci instanceof CacheEntry) {
                        result.add(((CacheEntry) ci).panel);
                    }
                }

                return result;
            }
        }
        return null;
    }

    public SectionLayoutController findChild(String key, int type) {
        ViewCache cm = getCacheManager();
        if (cm != null) {
            // The exact key "<key>_<type>" is looked up. The item is cast straight to CacheEntry.
            CacheEntry item = (CacheEntry) cm.getItem(cacheKey, key + "_" + type);
            if (item != null) {
                return item.panel;
            }
        }
        return null;
    }

    public ArrayList<SectionLayoutController> getCachedChildren() {
        ViewCache cm = getCacheManager();
        if ( cm == null) {
            return null;
        }

        ArrayList<ObjectCache.CacheItem> items = cm.getItems(cacheKey);
        // An empty cache gives null rather than an empty list. Entries without a panel are
        // skipped.
        if (items != null && items.size() != 0) {
            ArrayList<SectionLayoutController> result = new ArrayList();
            for (int i = 0; i < items.size(); i++) {
                ObjectCache.CacheItem ci = items.get(i);
                if (ci instanceof CacheEntry) {
                    SectionLayoutController slc = ((CacheEntry) ci).panel;
                    if (slc != null)
                        result.add(slc);
                }
            }
            return result;
        }
        return null;
    }

    public String getSelectedKey() {
        return selectedKey;
    }

    public float getZoomScale() {
        return zoomScale;
    }

    public boolean getSelected() {
        return selected2;
    }

    public boolean containsChild(String key, int type) {
        return (findChild(key, type) != null);
    }

    /**
     * Finds the first VisualizationController with a style delegate whose element key equals
     * selectedKey. It makes that delegate full screen and sizes the controller to the viewport.
     */
    public void revealSelectedChild() {
        String selected = getSelectedKey();
        if (selected != null && selected.length() > 0) {
            List<ViewController> children = collectChildrenOfType(VisualizationController.class);

            if (children != null) {
                for (int i = 0; i < children.size(); i++) {
                    ViewController vc = children.get(i);
                    if (vc instanceof VisualizationController) {
                        if (((VisualizationController) vc).usesStyleDelegate() && vc.getElement().getKey().equals(getSelectedKey())) {
                            WidgetViewController dwc = ((VisualizationController) vc).getStyleDelegate();
                            if (dwc != null)
                                dwc.setFullScreen(true);

                            // The viewport rectangle is converted to unscaled dp relative to this
                            // controller before being applied to the child.
                            RectF slcRect = StyleUtils.toUnscaledDpRect(getState().getViewportRect(), this);

                            vc.setBoundsFrom(new RectF(slcRect));
                            vc.release(); // set needs layout
                            GroupController parent = vc.getParentGroup();
                            if (parent instanceof PanelController) {
                                PanelController pc = (PanelController) parent;
                                // A PanelController parent is invalidated and resized to the
                                // child's new frame.
                                pc.invalidateLayout();
                                pc.setBoundsFrom(new RectF(vc.getFrame()));
                            }
                            // Only the first match is changed.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Depends on pageName, the page note read in readModel, not on selectedKey.
     */
    public boolean hasSelectedKey() {
        return pageName != null && pageName.length() > 0;
    }

    /**
     * Read by the remove listener. The three removal methods set them for the call and restore
     * both to true afterwards.
     */
    boolean detachView = true;
    boolean persistEnabled = true;

    public void removeChild(String key, int type, boolean detach, boolean persist) {
        // Removes the one entry keyed "<key>_<type>". Nothing is removed when key is null.
        detachView = detach;
        persistEnabled = persist;
        ViewCache cm = getCacheManager();
        if (cm != null && key != null) {
            String theKey = key + "_" + type;
            cm.removeItem(cacheKey, theKey);
        }
        persistEnabled = true;
        detachView = true;
    }

    public void removeChildren(String key, boolean detach, boolean persist) {
        detachView = detach;
        persistEnabled = persist;
        ViewCache cm = getCacheManager();
        if (cm != null && key != null) {
            // Removes entries matched by key with "_" as separator, as findCachedChildren selects
            // them.
            cm.removeItems(cacheKey, key, "_");
        }
        persistEnabled = true;
        detachView = true;
    }

    public void persistChild(SectionLayoutController child) {
        if (child != null) {
            // Saves this element's key with the child's node key, element key and style type into
            // the document's child store. Nothing is saved when the child's element has no parent.
            NodeProperties nodeProps = getState().getDocumentModel();
            ChartNode cn = (ChartNode)child.getElement();
            if (nodeProps != null && cn != null && cn.getParent() != null && getElement() != null) {
                nodeProps.getChildStore().save(getElement().getKey(), cn.getStyle().getNodeKey(), cn.getKey(), cn.getStyle().getType());
            }
        }
    }

    @Override
    public void dispose() {
        super.dispose();

        // Entries are cleared before the cache slot itself is dropped.
        clearCache();

        ViewCache cm = getCacheManager();
        if (cm != null) {
            cm.remove(cacheKey);
        }
    }

    /**
     * Removes the cached entry of each child of the panel stack's current panel, keyed
     * "<key>_<type>", with the given detach and persist settings.
     */
    public void clearFor(PanelStackViewerController panelStackController, boolean detach, boolean persist) {
        detachView = detach;
        persistEnabled = persist;
        ViewCache cm = getCacheManager();
        if (cm != null) {
            List<ReportNode> children = panelStackController.getCurrentPanel().getChildren();
            for (int i = 0; children != null && i < children.size(); i++) {
                ReportNode child = children.get(i);
                String panelStackKey = child.getKey() + "_" + child.getStyle().getType();
                cm.removeItem(cacheKey, panelStackKey);
            }
        }
        persistEnabled = true;
        detachView = true;
    }

    // Traverses the element tree and updates the priorities of the cached entries.
    public void updateAllFlags() {
        // Starts at this section's element with flags 0 and level 0.
        updateChildFlags((NodeContainer)getElement(), 0, 0);
    }

    // Sets a bit in the priority of cached nodes which are not ancestors of the selected node.
    private void updateChildFlags(NodeContainer rn, long parentFlags, int level) {
        ViewCache cm = getCacheManager();
        if (cm == null)
            return;

        // The flags are only shifted further for the first 16 levels of the element tree.

        // The element may be null.
        if (rn != null) {
            // Ordinary containers pass the same flags and level on, so level counts only
            // InfoWindowNode nesting.
            if (!(rn instanceof InfoWindowNode)) {
                // Recurse into child containers.
                List<ReportNode> children = rn.getChildren();
                for (int i = 0; children != null && i < children.size(); i++) {
                    ReportNode child = children.get(i);
                    if (child != null && child instanceof NodeContainer) {
                        updateChildFlags((NodeContainer)child, parentFlags, level);
                    }
                }
            } else {
                InfoWindowNode infoNode = (InfoWindowNode) rn;
                List<ReportNode> children = infoNode.getChildren();

                String key = infoNode.getInfoText();

                for (int i = 0; children != null && i < children.size(); i++) {
                    ReportNode child = children.get(i);
                    ElementNode pn = child.getStyle();
                    // Only children whose style type is 9 are given a priority and descended into.
                    if (pn.getType() == 9) {
                        String childKey = child.getKey();
                        // Set the lowest bit if the child is not the one matching the key
                        long newFlags = parentFlags << 1;
                        if (childKey == null || !childKey.equals(key))
                            newFlags += 0x00000001;

                        PriorityCache.PriorityItem obj = (PriorityCache.PriorityItem) cm.getItem(cacheKey, childKey + "_" + child.getStyle().getType());
                        if (obj != null) {
                            if (obj instanceof CacheEntry) {
                                // Example at level 0: a non-matching child gets -1 << 15 = -32768
                                // and the matching child gets 0. At level 1 under a non-matching
                                // parent, the two get -3 << 14 = -49152 and -2 << 14 = -32768.
                                long flag = -newFlags;
                                // From level 16 on, the negated flags are stored unshifted. At
                                // level 15 the shift is 0.
                                if (level < 16)
                                    flag = flag << (15 - level);
                                ((CacheEntry) obj).setLastAccess(flag);
                            }
                        }

                        if (child instanceof NodeContainer) {
                            // Traverse the tree to look for other child descendents to flag.
                            List<ReportNode> controllerChildren = ((NodeContainer) child).getChildren();
                            for (int ii = 0; controllerChildren != null && ii < controllerChildren.size(); ii++) {
                                ReportNode childNode = controllerChildren.get(ii);
                                if (childNode != null && childNode instanceof NodeContainer) {
                                    // Grandchildren are visited one level deeper, carrying this
                                    // child's flags.
                                    updateChildFlags((NodeContainer) childNode, newFlags, level + 1);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void setZoomScale(float scale) {
        zoomScale = scale;
    }

    public void setSelected(boolean bool) {
        selected2 = bool;
    }

    public void setNeedsInitialLayout(boolean bool) {
        needsInitialLayout = bool;
    }

    @Override
    public void restoreState(HashMap<String, Object> data) {
        if (data != null) {
            ParentKeyManipulation pkm = null;
            // The parent key comes from a ParentKeyManipulation in the options. The callback is
            // stored under "HANDLE_EVENT_CALLBACK".
            pkm = Manipulation.fromOptions(data, ParentKeyManipulation.class);
            String mkey = null;
            if (pkm != null) {
                mkey = pkm.getParentKey();
            }

            ViewController.ControllerVisitor cv = (ViewController.ControllerVisitor) data.get("HANDLE_EVENT_CALLBACK");
            // When the extracted parent key names this element, the page-by controller renders
            // this layout's group-by section again, then the callback runs.
            if (mkey != null && mkey.equals(getElement().getKey())) {
                // The callback is handed over as is, even when it is null.
                DocumentLayoutController controller = this.getState();
                controller.getFloatingController().renderSectionWithCallback(this, cv);
            } else {
                // Otherwise the callback, if any, is applied directly to this controller.
                if (cv != null) {
                    cv.applyAll(this);
                }
            }
        }
    }

    public void touchChild(String key, int type) {
        ViewCache cm = getCacheManager();
        if (cm != null) {
            // Selects the entry keyed "<key>_<type>" in this controller's cache slot.
            cm.selectPanel(cacheKey, key + "_" + type);
        }
    }

    // A panel shown inside an info window.
    public boolean isInfoWindowPanel() {
        return findInfoWindowController() != null;
    }

    public boolean hasFixedWidth() {
        // A PageNode style is fixed width only when it is visible in page.
        ElementNode definition = getElement().getStyle();
        // Counts as fixed width whenever the style is not a PageNode.
        return definition instanceof PageNode ? ((PageNode) definition).isVisibleInPage() : true;
    }

    @Override
    public RectF computeModelBounds() {
        // A null superclass frame becomes an empty rectangle at the origin before the width is
        // set.
        RectF initFrame = super.computeModelBounds();
        ElementNode definition = getElement().getStyle();
        if (definition instanceof PageNode) {
            PageNode pn = (PageNode) definition;
            if (pn.isVisibleInPage()) {
                if (initFrame == null)
                    initFrame = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
                // Keeps left and forces the page width. For example, left 20 and width 300 give
                // right 320.
                initFrame.right = initFrame.left + pn.getWidth();
            }
        }
        return initFrame;
    }

    @Override
    public void applyLayout() {
        // The fit-page scale is applied without deep scaling before the superclass lays out. The
        // flag is not cleared here.
        if (needsInitialLayout) {
            setZoomScaleAll(DocumentLayoutController.computeFitPageScale(getMargins(), getState()), false);
        }

        super.applyLayout();

        // Layout parameters are applied after the superclass layout.
        applyLayoutParams();
    }

    @Override
    public void setZoomScaleAll(float scale, boolean deepScale) {
        super.setZoomScaleAll(scale, deepScale);

        // Cached children, which may not be attached as children, receive the same scale.
        List<SectionLayoutController> cachedPanels = this.getCachedChildren();

        // Propagate changes to cached children.
        if (cachedPanels != null && !cachedPanels.isEmpty()) {
            for (SectionLayoutController slc : cachedPanels) {
                // Cached children are always scaled shallowly, whatever deepScale was.
                slc.setZoomScaleAll(scale, false);
            }
        }
    }

    @Override
    public void hide() {
        // Children are laid out first, then the frame is adjusted.
        FlexibleLayoutPage.layoutChildren(this);

        // The style is cast to PageNode here.
        if (hasFixedWidth() && !isScrollable()) {
            PageNode pageNode = (PageNode)this.getElement().getStyle();
            RectF lastFrame = this.getFrame();

            float left = 0.0f, right = 0.0f, top = 0.0f;
            if (lastFrame != null) {
                left = lastFrame.left;
                right = lastFrame.bottom;
                top = lastFrame.top;
            }
            // The frame keeps its left, top and bottom, and its width becomes the page width. With
            // no frame, it starts at the origin with zero height.
            this.setBoundsFrom(new RectF(left, top, left + pageNode.getWidth(), right));
        }
    }
}
