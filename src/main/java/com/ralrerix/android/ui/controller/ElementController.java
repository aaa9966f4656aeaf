/*
 * Base behaviour for controllers of one report element on a section page: it reads the element's
 * geometry and style from the model's properties, converts them from dp to pixels and scales them
 * by the container's ratio to place and size the view. It also turns touches, clicks and drill
 * popup menu choices into link actions, trying the style URL, then the source title, then a
 * default drill link. The control view is enabled or disabled based on network state and the
 * offline transaction queue. The constructor builds the drill items before loading properties, and
 * createPopupMenu must run before a touch can show the menu. Subclasses supply the actual views.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.Highlightable;
import com.ralrerix.android.ui.view.ScrollableContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import action.OfflineTransactionQueue;
import app.config2.Project;
import app.config2.ProjectConfig;
import app.core.ElementInfo;
import app.core.ReportNode;
import app.core.ValueNode;
import app.data.StyleUtils;
import app.logging.AppLog;
import app.report.ReportElement;
import app.report.ReportLink;
import app.routing.UrlHandler;

/**
 * One instance serves as the touch listener, the popup click and dismiss listener, and the offline
 * queue count listener, so all of these callbacks share the fields below.
 */
public abstract class ElementController implements View.OnTouchListener, PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener, OfflineTransactionQueue.CountListener {

    /**
     * These are set only by loadProperties and are already in pixels. The getScaled* methods
     * multiply them by the container's scale ratio.
     */
    protected float x, y, width, height;
    private int zOrder;
    protected LayoutContainer gridInfo;
    protected boolean hidden;
    /**
     * dropShadow is the raw DropShadowEffect attribute, while dropShadowDepth is a pixel depth
     * that falls back to 3 dp when the attribute is 0.
     */
    protected int dropShadowDepth, dropShadow;
    protected int fillStyle;

    protected PopupMenu popupMenu;
    /**
     * Stays null unless the style is a ReportElement with a drill link object. Many link methods
     * take a different branch when it is null.
     */
    protected LinkItems popupItems = null;

    protected GestureDetector gestureDetector;

    protected RectF bounds;

    protected ScrollableContainer elementView;

    /**
     * -1 means no position has been recorded yet. updateBoundsIfChanged compares new values
     * against these.
     */
    protected float lastLeft = -1, lastTop = -1, lastRight = -1, lastBottom = -1;

    protected Commander viewer;
    protected ReportNode model;
    protected ViewController container;

    /**
     * Both calls below dereference the model, so it must be non-null. initPopupItems runs first so
     * the drill items exist as soon as construction ends.
     */
    ElementController(Commander commander, ReportNode model, ViewController container) {
        this.viewer = commander;
        this.model = model;
        this.container = container;
        this.initPopupItems();
        loadProperties();
    }

    /**
     * Returns the ifw string only when it is non-empty. handleClick uses it as the key passed to
     * executeOnFoundController.
     */
    private String getTitle() {
        if (this.model.getStyle() instanceof ReportElement) {
            String title = ((ReportElement)this.model.getStyle()).getIfw();
            if (title != null && title.length() > 0)
                return title;
        }
        return null;
    }

    /**
     * Both the style and the node must be visible. loadProperties stores the negation in hidden.
     */
    private boolean isModelVisible() {
        return this.model.getStyle().isVisible() && this.model.isVisible();
    }

    private void initPopupItems() {
        if (this.model.getStyle() instanceof ReportElement) {
            JSONObject data = ((ReportElement)this.model.getStyle()).getDrillLinkObject();
            if (data != null) {
                this.popupItems = new LinkItems(data);
            }
        }
    }

    /**
     * The parameter order is right, bottom, left, top. updateBoundsIfChanged passes its arguments
     * in the same positions it compares them.
     */
    private void setLastPosition(float r, float b, float l, float t) {
        this.lastRight = r;
        this.lastBottom = b;
        this.lastLeft = l;
        this.lastTop = t;
    }

    public int getScaledY() {
        float y = this.y;
        // x and y hold the element's width and height (width and height its left and top). A
        // negative size is kept as is; only non-negative values are multiplied by the
        // container's scale ratio.
        return Math.round(y < 0 ? y : y * this.container.getScaleRatio());
    }

    /**
     * Every touch is consumed by returning true. Only when the section page is not interactive
     * does a touch go straight to handleClick, with no menu involved.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!((SectionPageController) this.getContainer()).isInteractive()) {
            handleClick(v, false);
        }
        return true;
    }

    /**
     * The style's URL wins, and the node's description is the fallback, which requires the model
     * to be a ValueNode. For example, a url of "" with a description of "d" returns "d". Styles
     * that are not ReportElements always give null.
     */
    public String getLinkUrl() {
        if (this.model.getStyle() instanceof ReportElement) {
            String linkUrl = ((ReportElement)this.model.getStyle()).getUrl();
            if (linkUrl != null && linkUrl.length() > 0)
                return linkUrl;

            linkUrl = ((ValueNode)this.model).getDescription();
            if (linkUrl != null && linkUrl.length() > 0)
                return linkUrl;
        }
        return null;
    }

    /**
     * Unlike getTitle, this does not filter empty strings, so an empty ifw still counts as a link
     * in hasLink and handleClick.
     */
    public String getSourceTitle() {
        return ((ReportElement)this.model.getStyle()).getIfw();
    }

    public String getKey() {
        return this.model != null? this.model.getKey() : null;
    }

    public void openLink(String link, View anchor) {
        UrlLinkHandler.handleUrlAction(viewer, link, anchor, this);
    }

    public float getWidth() {
        return width;
    }

    /**
     * Unlike getScaledX and getScaledY, a negative value is scaled too. For example, 100 with a
     * ratio of 1.5 gives 150.
     */
    public int getScaledWidth() {
        return Math.round(width * container.getScaleRatio());
    }

    public ViewController getContainer() {
        return container;
    }

    public float getHeight() {
        return height;
    }

    public int getScaledHeight() {
        return Math.round(height * container.getScaleRatio());
    }

    public ScrollableContainer getElementView() {
        return elementView;
    }

    public RectF getBounds() {
        return bounds;
    }

    public float getX() {
        return x;
    }

    /**
     * Uses the same rule as getScaledY. For example, -1 stays -1, and 40 with a ratio of 0.5 gives
     * 20.
     */
    public int getScaledX() {
        float x = this.x;
        return Math.round(x < 0 ? x : x * container.getScaleRatio());
    }

    public int getZOrder() {
        return zOrder;
    }

    /**
     * The cache argument is not read. This does the same work as reload.
     */
    public void refresh(HashMap<String, Object> reportViewCache) {
        loadProperties();
        applyLayout();
    }


    public void setGridInfo(LayoutContainer gridInfo) {
        this.gridInfo = gridInfo;
    }

    /**
     * With no element view this returns RelativeLayout params. With a viz child it returns
     * FrameLayout params when wrapped for scrolling and LinearLayout params otherwise. An element
     * view without a viz child gives null. Every returned set is MATCH_PARENT.
     */
    public ViewGroup.LayoutParams createLayoutParams() {
        ScrollableContainer container = getElementView();

        if (container != null) {
            if (container.getVizChild() != null) {
                if (container.hasScrollWrapper()) {
                    return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                } else {
                    return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                }
            }

            return null;
        }

        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    }

    public void setBounds(RectF bounds) {
        this.bounds = bounds;
    }

    /**
     * Bounds are converted to scaled pixels, then placed through margins. The params type follows
     * the container widget, FrameLayout or otherwise RelativeLayout. For example, a scaled rect of
     * (10.4, 20.6, 110.4, 70.6) gives width 100, height 50, leftMargin 10 and topMargin 21.
     */
    public void applyBoundsToView() {
        RectF bounds = getBounds();
        View view = this.getElementView();
        if (bounds != null && view != null) {
            RectF scaledRect = StyleUtils.toScaledPxRect(bounds, this.container);
            ViewGroup.MarginLayoutParams tempParams = null;
            if (this.container.getWidget() instanceof FrameLayout) {
                tempParams = new FrameLayout.LayoutParams(0, 0);
            } else {
                tempParams = new RelativeLayout.LayoutParams(0, 0);
            }


            tempParams.width = Math.round(scaledRect.width());
            tempParams.height = Math.round(scaledRect.height());
            tempParams.leftMargin = Math.round(scaledRect.left);
            tempParams.topMargin = Math.round(scaledRect.top);
            view.setLayoutParams(tempParams);
        }
    }

    /**
     * Does nothing unless there is a link and a control view. Online, the view is fully enabled
     * and stops listening to the queue. Offline outside section level, it is dimmed to 0.3.
     * Offline at section level, the showPrompts parameter and pending transactions decide.
     */
    public void updateEnabledState(boolean hasNetwork, boolean isSectionLevel) {
        if(this.hasLink() && getControlView()!=null){
            boolean hasPending = hasPendingTransaction();
            View anchorView = (View)getControlView();
            if (hasNetwork) {
                anchorView.setEnabled(true);
                anchorView.setAlpha(1);
                if (hasPending) {
                    OfflineTransactionQueue.getInstance().removeListener(this);
                }
            }
            else{
                if (isSectionLevel) {
                    boolean shouldDisable = false;
                    String encodedUrl = getLinkUrl();
                    if (encodedUrl != null) {
                        ReportLink link = new ReportLink();
                        link.parseLink(encodedUrl);
                        if (link.getLinkParams().containsKey("showPrompts")) {
                            // A showPrompts value above 0 means the link needs prompts, so it is
                            // disabled while offline.
                            if (Integer.parseInt(link.getLinkParams().get("showPrompts")) > 0) {
                                shouldDisable = true;
                            }
                        }

                    }

                    // The controller registers so that onCountChanged can toggle the view later.
                    // If the queue has no groups, the view is disabled right away and the prompt
                    // check is skipped.
                    if (hasPending) {
                        OfflineTransactionQueue queue = OfflineTransactionQueue.getInstance();
                        boolean noGroups = ! queue.hasGroups();
                        queue.addListener(this);
                        if(noGroups){
                            anchorView.setEnabled(false);
                            anchorView.setAlpha(0.3f);
                            return;
                        }
                    }
                    if (shouldDisable) {
                        anchorView.setEnabled(false);
                        anchorView.setAlpha(0.3f);
                    } else {
                        // Enables the view but leaves its alpha as it was.
                        anchorView.setEnabled(true);
                    }

                } else {
                    anchorView.setEnabled(false);
                    anchorView.setAlpha(0.3f);
                }
            }
        }
    }
    /**
     * Reads the current properties on each call, so a threshold format can change the answer. Only
     * a value of exactly 1 counts.
     */
    public boolean hasDropShadow() {
        long shadowEffect = getProperties().getLongAttr("DropShadowEffect");
        return (shadowEffect == 1 );
    }

    /**
     * Any one of the three link sources is enough.
     */
    public boolean hasLink() {
        return (getDefaultLink() != null || getSourceTitle() != null || getLinkUrl() != null);
    }

    /**
     * Checks the primary URL first, then falls back to any drill item's URL.
     */
    public boolean hasPendingTransaction() {
        String url = getLinkUrl();
        boolean result = url != null && (new UrlHandler(url)).getType() == UrlHandler.UrlType.URLTypePendingTransaction;
        if(!result){
            result=this.popupItems!=null && this.popupItems.hasPendingTransaction();
        }

        return result;
    }

    public boolean hasElementView() {
        return isContainerReady() && getElementView() != null;
    }

    /**
     * Used for logging. Actions other than down, up and move give an empty string.
     */
    protected String actionName(int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return "ACTION_DOWN";
            case MotionEvent.ACTION_UP:
                return "ACTION_UP";
            case MotionEvent.ACTION_MOVE:
                return "ACTION_MOVE";
            default:
                return "";
        }
    }

    /**
     * Hook for subclasses. It runs on dismiss and again after a menu item is clicked.
     */
    protected void onPopupDismissed() {

    }

    @Override
    public void onDismiss(PopupMenu popupMenu) {
        onPopupDismissed();
    }

    /**
     * Each item's order was set to its index in createPopupMenu, so this selects that item. With
     * fromMenu set to true, handleClick goes to followLink using the chosen item's URL and level.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        popupItems.selectItem(menuItem.getOrder());
        View anchor = ((View)getDisplayView());
        handleClick(anchor, true);
        onPopupDismissed();
        return true;
    }

    /**
     * Needs at least one item, otherwise popupMenu is left unchanged. Order i maps each menu entry
     * back to its index in popupItems.
     */
    protected void createPopupMenu() {
        if (this.popupItems != null && this.popupItems.getItemCount() > 0) {
            View anchorView = (View)getDisplayView();
            this.popupMenu = new PopupMenu(this.viewer.getActivity(), anchorView);
            for (int i = 0; i < this.popupItems.getItemCount(); i++) {
                this.popupMenu.getMenu().add(0, 0, i, this.popupItems.getTitles().get(i));
            }
            this.popupMenu.setOnMenuItemClickListener(this);
            this.popupMenu.setOnDismissListener(this);
        }
    }


    /**
     * Keeps titles, urls and levels as parallel lists of the same length. selectedIndex points
     * into all three.
     */
    public class LinkItems {
        public int selectedIndex = 0;
        /**
         * Becomes true as soon as any item has idf equal to 1. handleTouch then clicks directly
         * instead of showing the menu.
         */
        public boolean exclusive = false;
        public List<String> titles, urls;
        public List<Integer> levels;

        public LinkItems(JSONObject data) {
            this.titles = new ArrayList<>();
            this.urls = new ArrayList<>();
            this.levels = new ArrayList<>();

            if (data != null) {
                try {
                    JSONArray array = data.getJSONArray("items");
                    int count = array.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject object = array.getJSONObject(i);

                        // Missing keys give a null title, level 0 and a null URL. lt is read as a
                        // string and parsed as an integer.
                        String title = object.has("n") ? object.optString("n") : null;
                        int level = object.has("lt") ? Integer.parseInt(object.optString("lt")) : 0;
                        String url = object.has("url") ? object.optString("url") : null;
                        // Items with idf 1 go to the front. For example, items A, B(idf), C become
                        // B, A, C, and with two idf items the later one ends up first.
                        if (object.has("idf") && object.optInt("idf") == 1) {
                            insertItem(title, url, level);
                            exclusive = true;
                        } else {
                            addItem(title, url, level);
                        }

                    }
                } catch (JSONException e) {
                    AppLog.ignore(e);
                }
            }
        }

        private void addItem(String title, String url, int level) {
            this.titles.add(title);
            this.urls.add(url);
            this.levels.add(level);
        }

        private void insertItem(String title, String url, int level) {
            this.titles.add(0, title);
            this.urls.add(0, url);
            this.levels.add(0, level);
        }

        public int getItemCount() {
            return this.titles.size();
        }

        public List<String> getTitles() {
            return this.titles;
        }

        /**
         * selectedIndex must be inside the lists, otherwise get throws. followLink reads this
         * value through getSelectedIndex.
         */
        public int getSelectedLevel() {
            return this.levels.get(selectedIndex);
        }

        public String getDefaultUrl() {
            return this.urls.get(selectedIndex);
        }

        /**
         * Stops at the first URL that UrlHandler classifies as a pending transaction.
         */
        public boolean hasPendingTransaction() {
            boolean result = false;
            for (int i = 0; this.urls != null && i < this.urls.size(); i++) {
                String url = this.urls.get(i);
                if ((new UrlHandler(url)).getType() == UrlHandler.UrlType.URLTypePendingTransaction) {
                    result = true;
                    break;
                }
            }
            return result;
        }

        public void resetSelection() {
            this.selectedIndex = 0;
        }

        public void selectItem(int id) {
            this.selectedIndex = id;
        }
    }

    public boolean isHidden() {
        return this.hidden;
    }

    /**
     * Called by the queue. A count above 0 enables the view, and 0 or less disables and dims it.
     */
    @Override
    public void onCountChanged(int count) {
        View anchorView = (View)getControlView();
        if(anchorView!=null){
            if(count > 0){
                anchorView.setEnabled(true);
                anchorView.setAlpha(1);
            }
            else{
                anchorView.setEnabled(false);
                anchorView.setAlpha(0.3f);
            }
        }
    }

    public void onShow() {

    }

    void reload() {
        loadProperties();
        applyLayout();
    }

    void onHide() {

    }

    /**
     * In details section mode the view is pushed along the grid by (level - 1) content sizes. For
     * example, with level 3, contentWidth 200, ratio 0.5 and leftMargin 10, the horizontal margin
     * becomes 10 + 2*200*0.5 = 210. This expects RelativeLayout params on the display view.
     */
    public void applyLayout() {
        // in details section mode, shift the view by its grid level
        if (((SectionPageController) this.container).isDetailsSectionMode()) {
            RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) (((View)getDisplayView()).getLayoutParams());
            if (((SectionPageController) this.container).isHorizontal) {
                int marginLeft = (int) (para.leftMargin + (this.gridInfo.getLevel() - 1) * ((SectionPageController) this.container).contentWidth * this.container.getScaleRatio());
                para.leftMargin = marginLeft;
            } else {
                int marginTop = (int) (para.topMargin + (this.gridInfo.getLevel() - 1) * ((SectionPageController) this.container).contentHeight * this.container.getScaleRatio());
                para.topMargin = marginTop;
            }
            ((View)getDisplayView()).setLayoutParams(para);
        }

        View v = (View)getDisplayView();
        if (hidden) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
        }
        // Passes the left, top, measured width and measured height. When any of them differs from
        // the last recorded values, the section page is released.
        if (this.updateBoundsIfChanged(((View)getDisplayView()).getLeft(), ((View)getDisplayView()).getTop(), ((View)getDisplayView()).getMeasuredWidth(), ((View)getDisplayView()).getMeasuredHeight())) {
            ((SectionPageController) this.container).release();
        }
    }

    public void refreshLayout() {
        loadProperties();
    }

    public boolean isContainerReady() {
        return this.container.isVisibleOnScreen();
    }

    /**
     * An l of -1 just stores the values and reports no change. For example, on the first call (0,
     * 0, 100, 50) differs from the initial -1 values and returns true, and repeating the same call
     * returns false.
     */
    public boolean updateBoundsIfChanged(float l, float t, float r, float b) {
        if (l == -1) {
            setLastPosition(l, t, r, b);
            return false;
        }
        if (this.lastRight != l || this.lastBottom != t || this.lastLeft != r || this.lastTop != b) {
            setLastPosition(l, t, r, b);
            return true;
        }

        return false;
    }

    /**
     * A link with only a source title and no URL counts as internal. Otherwise the URL or default
     * link is used, and the result is true when UrlHandler says it is not navigable.
     */
    public boolean isExternalLink() {
        if(this.hasLink() && getControlView()!=null){
            String targetUrl = this.getLinkUrl();
            if (targetUrl == null) {
                targetUrl = this.getSourceTitle();
                if(targetUrl!=null){
                    return false;
                }
            }
            targetUrl = targetUrl == null? this.getDefaultLink(): targetUrl;
            return (! (new UrlHandler(targetUrl)).isNavigable());
        }
        else{
            return false;
        }
    }

    /**
     * Does nothing while the document is not visible. On up, a plain link is clicked directly,
     * while drill items either click (exclusive) or show the menu. On down, the menu shows when
     * there are items and either they are not exclusive or there is more than one. popupMenu must
     * already have been built by createPopupMenu.
     */
    protected void handleTouch(MotionEvent event, boolean up) {
        View anchorView = (View)getControlView();
        DocumentViewerActivity activity = this.viewer.getActivity();
        if (activity != null && !activity.isDocumentVisible()) {
            return;
        }

        if (up) {
            if (getLinkUrl() == null && getSourceTitle() == null) {
                if (popupItems != null) {
                    if (popupItems.exclusive) {
                        handleClick(anchorView, false);
                    } else {
                        popupMenu.show();
                    }
                } else if (getDefaultLink() != null) {
                    handleClick(anchorView, false);
                }
            } else {
                handleClick(anchorView, false);
            }
        } else {
            if (popupItems != null && (!popupItems.exclusive || popupItems.getItemCount() > 1)) {
                popupMenu.show();
            }
        }
    }

    /**
     * Returns without acting when the section page's appeared flag is set. Usage is recorded
     * before any link runs. The link URL comes first, then the source title (acted on only if
     * getTitle is non-empty), then the default link.
     */
    public void handleClick(View anchor, boolean fromMenu) {
        if(((SectionPageController) this.getContainer()).appeared){
            return;
        }
        
        UrlLinkHandler.reportLinkUsage("Link Drill Times");
        if (fromMenu) {
            followLink(anchor);
        } else {
            if (getLinkUrl() != null) {
                openLink(getLinkUrl(), anchor);
            } else if (getSourceTitle() != null) {
                String title = getTitle();
                if (title != null) {
                    HashMap<String, Object> extra = new HashMap<String, Object>();
                    extra.put("POPUP_ANCHOR_VIEW", anchor);
                    // The rect covers the whole anchor in its own coordinates, starting at 0,0.
                    extra.put("POPUP_ANCHOR_RECT", new Rect(0, 0, anchor.getWidth(), anchor.getHeight()));
                    this.viewer.executeOnFoundController(title, extra);
                }
            } else if (getDefaultLink() != null) {
                followLink(anchor);
            }
        }


    }

    /**
     * Only selected levels 0, 1 and 2 open the link. The selection is reset either way, so the
     * next default link is the first item.
     */
    public void followLink(View v) {
        String targetUrl = getDefaultLink();
        int selectedLevel = getSelectedIndex();
        if(selectedLevel ==0 || selectedLevel ==1 || selectedLevel ==2 ){
            openLink(targetUrl, v);
        }
        if (popupItems != null) {
            popupItems.resetSelection();
        }
    }

    /**
     * Builds a view only when the container is on screen. Otherwise it returns the previous view,
     * which may be null.
     */
    public ScrollableContainer createElementView() {
        if (isContainerReady()) {
            this.elementView = new ScrollableContainer(this.container.getContext(), this.container);
        }
        return this.elementView;
    }

    /**
     * Returns the selected item's level, not its index, or 0 when there are no drill items.
     */
    public int getSelectedIndex() {
        return this.popupItems != null? this.popupItems.getSelectedLevel(): 0;
    }

    /**
     * With drill items this returns the selected item's URL, which may be null. Otherwise it
     * returns the node's non-empty description.
     */
    public String getDefaultLink() {
        if (popupItems != null) {
            return popupItems.getDefaultUrl();
        } else {
            String value = ((ValueNode) this.model).getDescription();
            if (value != null &&value.length() > 0)
                return value;
            return null;
        }

    }

    /**
     * Uses the same link priority as isExternalLink: URL, then source title, then default link. st
     * is added only for a non-empty subtype. projectID comes from the project matching the link
     * parameters, or else the model's definition. The link then adds its own request entries.
     */
    public JSONObject buildRequestParams() {
        String targetUrl = this.getLinkUrl();
        if(targetUrl == null){
            targetUrl = this.getSourceTitle();
        }
        targetUrl = targetUrl == null? this.getDefaultLink(): targetUrl;
        ReportLink tempLink = new ReportLink();
        tempLink.parseLink(targetUrl);
        HashMap<String, Object> map = new HashMap<String, Object>();
        Map<String, String> params = tempLink.getLinkParams();
        // getSubtype is assumed to be non-null here.
        if (!tempLink.getSubtype().equals("")) {
            map.put("st", tempLink.getSubtype());
        }

        ProjectConfig configObject = MstrApplication.getInstance().getConfigObject();
        if (configObject != null) {
            Project project = configObject.findItemByParams(params);
            if (project == null) {
                // no project matches the link params, so use the project of the report object.
                project = this.model.getDefinition().getBorderStyle();
            }
            map.put("projectID", project.getProjectId());
        }

        tempLink.fillRequestMap(map, true);

        return new JSONObject(map);
    }

    /**
     * With thresholds, the format is chosen by the node's display text, so the properties can
     * differ per value.
     */
    protected ElementInfo getProperties() {

        ElementInfo properties = null;
        if(this.model.getStyle() instanceof ReportElement){
            ReportElement re = (ReportElement)this.model.getStyle();
            properties = re.hasThresholds() ? re.getFormatFor(((ValueNode)this.model).getDisplayText()) : re.getElementParent();
        } else {
            properties = this.model.getStyle().getElementParent();
        }
        return properties;
    }

    /**
     * The dp to px conversion uses the viewer's activity. The call order matters: hidden and the
     * shadow fields are recomputed on every refresh, reload and refreshLayout.
     */
    public void loadProperties() {

        DocumentViewerActivity activity = this.viewer.getActivity();

        ElementInfo properties = getProperties();

        x = StyleUtils.dpToPx(properties.getWidthValue(), activity);
        y = StyleUtils.dpToPx(properties.getHeightValue(), activity);
        width = StyleUtils.dpToPx(properties.getLeft(), activity);
        height = StyleUtils.dpToPx(properties.getTop(), activity);
        zOrder = properties.getZIndex();
        hidden = !this.isModelVisible();

        dropShadow = (int) properties.getLongAttr("DropShadowEffect");
        long dropShadowDepth = properties.getLongAttr("DropShadowDepth");
        // A depth of 0 becomes 3 dp. For example, depth 0 gives 3 dp and depth 5 gives 5 dp, each
        // then converted to pixels.
        if (dropShadowDepth == 0 && dropShadow == 1) {
            dropShadowDepth = 3;
        }

        this.dropShadowDepth = (int)StyleUtils.dpToPx(dropShadowDepth == 0 ? 3 : dropShadowDepth, activity);

        this.fillStyle = (int) properties.getLongAttr("FillStyle");
    }

    /**
     * Unregisters from the queue only in the pending-transaction case, which is the only case in
     * which updateEnabledState registers it.
     */
    public void detachIfPending() {
        if(this.hasPendingTransaction()){
            OfflineTransactionQueue.getInstance().removeListener(this);
        }
    }

    /**
     * Every caller casts these results to View, so implementations must return Views.
     */
    public abstract Highlightable getDisplayView();
    public abstract Highlightable createView();
    public abstract Highlightable getControlView();

    /**
     * Hook for subclasses. It does nothing here.
     */
    public void onMove(float dx, float dy){

    }

    public float getY() {
        return y;
    }
}
