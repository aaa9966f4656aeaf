/*
 * Drives one web-rendered grid or chart widget inside a document viewer: it pulls grid data from
 * the server page by page, walks the returned layout JSON down to the widget object, and builds
 * the axis model and cell-info helper that the selection methods delegate to. Loading runs off the
 * UI thread: loadAllPages starts requestPage, each server callback goes through
 * parseLayoutResponse, which either requests the next page or calls createWidgets, and the
 * volatile loading flag polled by loadAllPages is cleared once widgets are built or a step fails.
 * One ReentrantLock guards the ready, proceed and stopped flags, and its conditions let background
 * threads wait until the web view is ready, is allowed to proceed, or the controller is reset.
 * Activity lifecycle events, connectivity changes and layout changes feed back into the web view
 * as rendering, resizing and overlay messages.
 */
package com.ralrerix.android.ui.controller;

import com.ralrerix.android.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.network.ResponseCallback;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.Highlightable;
import com.ralrerix.android.ui.view.webwidget.WidgetViewerHost;
import com.ralrerix.android.ui.view.webwidget.WidgetWebView;
import com.ralrerix.android.ui.view.widget.BaseWidgetLayout;
import com.ralrerix.android.ui.view.widget.GridAxisModel;
import com.ralrerix.android.ui.view.widget.GridInfoHelper;
import com.ralrerix.android.ui.view.widget.JsonOptions;

import app.core.NodeProperties;
import app.core.ReportDocument;
import app.core.ReportNode;
import app.core.TitledElement;
import app.data.JsonUtils;
import app.data.LocationCallbacks;
import app.data.StyleUtils;
import executor.BackgroundExecutor;
import executor.UiExecutor;
import app.logging.AppLog;
import app.report.CssStyle;
import app.report.XtabVisualization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller that owns one web widget view and its paged grid data; it listens for location and
 * connectivity callbacks and for activity lifecycle events, and it is registered as an activity
 * listener in initialize and removed again in reset.
 */
public class WidgetViewController extends PlaceholderController implements LocationCallbacks.LocationUpdateListener,
        DocumentViewerActivity.ActivityLifecycleListener {

    /**
     * Cleared by stop and set by resume; onActivityResumed renders only while this and stopped are
     * both false.
     */
    private boolean active;
    /**
     * Set to true only in reset, under the lock; once true, awaitReady and awaitProceed return at
     * once and loadAllPages, refreshView and createWebView skip their view work.
     */
    private boolean destroyed = false;
    protected boolean fullScreen = false;
    /**
     * File names of the styles handled as web chart styles; handleWidgetEvent, loadAllPages,
     * hideChartTooltip and onActivityResumed test the model's file name against this list, while
     * logStyleUsage compares the same names as literals.
     */
    protected String[] chartStyles =
        {"AndroidImageMapStyle", "MicroChartsVisualizationStyle", "InteractiveGridAjaxVisualizationStyle",
         "HeatMapVisualizationStyle", "TimeSeriesAjaxVisualizationStyle"};
    /**
     * Created by createWebWidget in createWebView; several methods cast it to WebView, so the
     * created object must be one.
     */
    private WidgetViewerHost view;
    protected BaseWidgetLayout loadingView;

    protected Commander commander;
    protected ReportNode model;
    protected Context context;
    /**
     * a helper to do common functions on the model
     */
    protected TitleBuilder helper;

    protected String objectName;

    protected VisualizationController host;
    protected RectF bounds;
    protected TextView limitView;
    protected JsonOptions layoutWidget;
    protected GridAxisModel pageWidget;
    protected GridInfoHelper eventHandler;
    protected ViewController.ControllerVisitor eventCallback;
    protected ArrayList<ReportDocument> pages;
    /**
     * Zero-based index of the next page to parse; reset to 0 by loadAllPages and incremented once
     * per parsed page in parseLayoutResponse.
     */
    protected int pageIndex = 0;
    /**
     * Zero-based index of the final page, computed in loadAllPages as (row total - 1) / pageSize;
     * for 4500 rows and 2000 per page it is 4499 / 2000 = 2, so three pages are fetched.
     */
    protected int lastPage = -1;
    /**
     * Row window last received while paginated; recorded by the requestPage callback and reused by
     * loadAllPages for its next request.
     */
    protected int rangeStart;
    protected int rangeEnd;
    protected boolean paginated;
    protected boolean singlePage;
    /**
     * Rows asked for per server request and the page size handed to GridAxisModel.
     */
    protected int pageSize = 2000;
    /**
     * Only read by initialize; the helper is built just when this is true at that moment.
     */
    protected boolean useHelper;
    /**
     * Guards ready, proceed, stopped, active and destroyed; every condition below belongs to this
     * lock, so waiting and signalling must happen while holding it.
     */
    protected ReentrantLock lock;
    /**
     * Set by allowProceed and cleared by blockProceed; awaitProceed waits for it, and refreshView
     * draws nothing while it is false.
     */
    boolean proceed = false;
    /**
     * Set by markReady and cleared by markNotReady; awaitReady waits for it.
     */
    boolean ready = false;
    boolean stopped = false;
    protected Condition proceedCondition;
    protected Condition readyCondition;
    /**
     * Volatile because it is set and polled on the loading thread but cleared from server
     * callbacks and createWidgets, which may run on other threads.
     */
    protected volatile boolean loading;
    protected Condition stopCondition;
    
    // tell the host to resize the webview only when bounds have been modified
    protected boolean resizeToBounds = false;

    protected int sectionIndex = 0;

    /**
     * Starts from the application's online state in initialize and then follows
     * onNetworkConnectivityChanged.
     */
    protected boolean offline = false;

    /**
     * All setup happens in initialize, so the host must already provide a commander with an
     * activity and an element that is a ReportDocument.
     */
    public WidgetViewController(VisualizationController host) {
        this.initialize(host);
    }

    /**
     * Re-puts every non-NaN "rv" value of the grid's "gvs" items as a double, so that the
     * javascript side always receives numeric values.
     *
     * @return the normalized grid as a JSON string
     * @throws JSONException
     */
    private String normalizeGridValues(String jsonObject) throws JSONException {
        // A "gvs" value that is present but is not an object leaves gvsObjects null; callers see
        // the resulting failure as an exception.
        JSONObject objectJSON = JsonUtils.parseJsonObject(jsonObject);
        if (objectJSON.has("gvs")) {
            JSONObject gvsObjects = objectJSON.optJSONObject("gvs");
            if (gvsObjects.has("items")) {
                JSONArray items = gvsObjects.optJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject element = items.getJSONObject(i);
                    if (element.has("items")) {
                        JSONArray groupItems = element.optJSONArray("items");
                        for (int j = 0; j < groupItems.length(); j++) {
                            JSONObject valueObject = groupItems.getJSONObject(j);
                            // optDouble yields NaN for a missing key or a non-numeric value and
                            // coerces numeric strings, so {"rv":"3.5"} becomes {"rv":3.5} while
                            // {"rv":"n/a"} stays unchanged.
                            double value = valueObject.optDouble("rv");
                            if (!Double.isNaN(value)) {
                                // Removing first and then putting replaces the string form with
                                // the double under the same key.
                                valueObject.remove("rv");
                                valueObject.put("rv", value);
                            }
                        }
                    }
                }
            }
        }
        return objectJSON.toString();
    }

    /**
     * Walks the response from data.layouts down to the widget object and either loads it into the
     * model (single page) or appends it as a new page and continues paging; hasAllPages picks
     * between the onPagesLoaded hook and createWidgets, and every call in this class passes false.
     */
    private void parseLayoutResponse(String response, boolean hasAllPages) {
        JSONObject root;
        try {
            root = new JSONObject(response);
            JSONObject data = root.optJSONObject("data");
            JSONArray layouts = data.optJSONArray("layouts");
            JSONObject layout = data;
            // Picks the first layout that has "sections"; if none has them, layout ends as the
            // last entry, and with an empty array it stays the data object itself.
            for (int i = 0; i < layouts.length(); i++) {
                layout = layouts.getJSONObject(i);
                if (layout.has("sections")) {
                    break;
                }
            }
            JSONArray sections = layout.optJSONArray("sections");
            JSONObject styleInfo = layout.optJSONObject("xtabStyles");
            JSONObject section = sections.getJSONObject(0);
            // Nested sections are followed through their first entry each time until a section
            // without "sections" is reached.
            while (section.has("sections")) {
                JSONArray section2 = section.optJSONArray("sections");
                section = section2.getJSONObject(0);
            }
            // the innermost first section holds the widget in its first subsection
            JSONArray subsections = section.optJSONArray("subsections");
            JSONObject subsection = subsections.getJSONObject(0);
            // now get the objects array
            JSONArray objects = subsection.optJSONArray("objects");
            JSONObject object = objects.getJSONObject(0);

            // When the first object is a panel stack, the widget is the first object of its first
            // panel.
            if (object.has("panels")) {
                // Panels panes exist, navigate one more level down
                JSONArray arrOfPanels = object.optJSONArray("panels");
                JSONObject firstPanel = arrOfPanels.getJSONObject(0);
                objects = firstPanel.optJSONArray("objects");
                object = objects.getJSONObject(0);
            }

            // A single page fills the existing model in place instead of building a separate
            // XtabVisualization per page.
            if (singlePage) { // there should only be 1 page, so we don't need to
                // create unnecessary objects
                ((XtabVisualization) model).load(object);
                ((XtabVisualization) model).loadStyles(styleInfo);
                if (hasAllPages) {
                    onPagesLoaded();
                } else {
                    createWidgets();
                }
            } else { // read an XtabVisualization

                XtabVisualization sub = new XtabVisualization();
                sub.parseJson(object);

                if (pages == null) {
                    pages = new ArrayList<ReportDocument>();
                }

                pages.add(sub);

                pageIndex++;

                // With lastPage 2 the first parse moves pageIndex to 1 and requests row 2001, the
                // second moves it to 2 and requests row 4001, and the third moves it to 3 and
                // builds the widgets.
                if (pageIndex <= lastPage) {
                    // need more
                    requestPage((pageIndex * pageSize) + 1, sub.getRowTc());
                } else {
                    createWidgets();
                }
            }
        } catch (Exception e) {
            AppLog.ignore(e);
            loading = false;
        }
    }

    /**
     * Counts only when the plugin style is missing: columns times column styles, each raised to at
     * least 1, above 30000 marks the grid as too large; 200 columns by 151 styles gives 30200 and
     * returns true, while 0 columns and 0 styles count as 1 by 1.
     */
    private boolean isLargeGrid() {
        if (host.isPluginStyleMissing()) {
            int col = ((ReportDocument) model).getColumnCount();
            if (col < 1) {
                col = 1;
            }
            int colStyle = ((ReportDocument) model).getColStyleCount();
            if (colStyle < 1) {
                colStyle = 1;
            }
            if (colStyle * col > 30000) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows or removes the centered cell-limit text on top of the web view; the overlay is created
     * once and kept in limitView until show is false, and bounds must already be set because the
     * margins come from it.
     */
    private void showLimitMessage(boolean show) {
        if (show && limitView == null) {
            RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                RelativeLayout.LayoutParams.MATCH_PARENT);
            if (limitView == null) {
                limitView = new TextView(getCommander().getContext());
                String limitString = getCommander().getContext().getResources().getString(R.string.cell_limit_message);
                // The message is formatted with 30000, the same threshold isLargeGrid tests.
                String infoString = String.format(limitString, 30000);
                limitView.setText(infoString);
                limitView.setTextSize(24);
                limitView.setGravity(Gravity.CENTER);
                limitView.setTextColor(Color.BLACK);
                limitView.setBackgroundColor(Color.WHITE);
                // Measuring with UNSPECIFIED specs gives the text's natural size, which the
                // margins below need to center it.
                int wms = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int hms = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                limitView.setLayoutParams(params);
                limitView.measure(wms, hms);
                int w = limitView.getMeasuredWidth();
                int h = limitView.getMeasuredHeight();
                // Centers by margins: with bounds 800 wide and text measured at 300, the left
                // margin is 400 - 150 = 250.
                params.leftMargin = (int) (this.bounds.width()) / 2 - w / 2;
                params.topMargin = (int) (this.bounds.height()) / 2 - h / 2;
                ((WebView) view).addView(limitView, params);
            }
        } else {
            if (show == false && limitView != null) {
                ((WebView) view).removeView(limitView);
                limitView = null;
            }
        }
    }
    
    /**
     * Adds a centered message naming the object when a plugin is needed; the view is not stored,
     * so showLimitMessage(false) does not remove it and each call adds another one.
     */
    private void showDocumentMessage() {
            TextView documentView = new TextView(getCommander().getActivity());
            String documentString =
                getCommander().getContext().getResources().getString(R.string.plugin_needed_message);
            String infoString =
                String.format(documentString, this.getObjectName());
            documentView.setText(infoString);
            documentView.setTextSize(24);
            documentView.setGravity(Gravity.CENTER);
            documentView.setTextColor(Color.BLACK);
            documentView.setBackgroundColor(Color.WHITE);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                            RelativeLayout.LayoutParams.MATCH_PARENT);
            int wms = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int hms = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            documentView.setLayoutParams(lp);
            documentView.measure(wms, hms);
            int docWidth = documentView.getMeasuredWidth();
            int docHeight = documentView.getMeasuredHeight();
            lp.leftMargin = (int) (this.bounds.width()) / 2 - docWidth / 2;
            lp.topMargin = (int) (this.bounds.height()) / 2 - docHeight / 2;
            ((WebView) view).addView(documentView, lp);
    }

    /**
     * Maps a style file name to a readable label, falling back to "none", and records one usage
     * entry for the model's name and key unless the commander already holds an entry for that
     * combination.
     */
    private void logStyleUsage(String styleName) {
        if (this.commander != null) {
            String styleType;
            if (styleName.equals("AndroidImageMapStyle")) {
                styleType = "Image Layout";
            } else if (styleName.equals("MicroChartsVisualizationStyle")) {
                styleType = "Microchart";
            } else if (styleName.equals("InteractiveGridAjaxVisualizationStyle")) {
                styleType = "Interactive Grid";
            } else if (styleName.equals("HeatMapVisualizationStyle")) {
                styleType = "Heatmap";
            } else if (styleName.equals("TimeSeriesAjaxVisualizationStyle")) {
                styleType = "Time Series";
            } else {
                styleType = "none";
            }

            // The containsTrackData check keeps repeated initializations of the same widget from
            // adding duplicate entries with a count of 1.
            if (!commander.containsTrackData(model.getName(), model.getKey(), "Widget", null, styleType)) {
                Commander.addTrackData(model.getName(), model.getKey(), "Widget", null, styleType, 1L, false);
            }
        }
    }

    public VisualizationController getHost() {
        return host;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    /**
     * Resolves the object name through the host's plugin strings, so it works only after
     * initialize has set objectName.
     */
    public String getDisplayName() {
        return this.host.getPluginString(objectName);
    }

    public String getObjectName() {
        return this.objectName;
    }
    
    /**
     * Builds the JSON handed to the web side: layout CSS when the field has a style, report and
     * full-screen flags, the definition and document settings, a nested controller.view.model
     * placeholder, and finally the model text itself.
     */
    public String buildWidgetJson() throws JSONException {
        JSONObject json = new JSONObject();
        NodeProperties properties = this.model.getDefinition();
        CssStyle s = properties.getData().getSectionByName(properties.getKeyName()).getFieldInfo(this.model.getKey());
        if (s != null) {
            json.put("layoutStyles", s.getCssString());
        }
        json.put("isReport", this.getModel().getDefinition().isReport());
        json.put("isFullScreenWidget", this.isFullScreen());
        json.put("defn", ((TitledElement)this.getModel().getStyle()).getJsonData());
        json.put("docDef", this.getModel().getDefinition().getJsonSettings());

        JSONObject controllerJSONObj = new JSONObject();
        JSONObject viewJSONObj = new JSONObject();
        controllerJSONObj.put("model", new Object());
        viewJSONObj.put("view", controllerJSONObj);
        json.put("controller", viewJSONObj);

        // append the model data as raw json in place of the closing brace
        String jsonString = json.toString();
        // For {"isReport":true} this leaves {"isReport":true, to which ,"model": plus the raw
        // model text and a closing brace are appended, giving {"isReport":true,"model":{...}}
        // without parsing or escaping the model again.
        jsonString = jsonString.substring(0, jsonString.length() - 1);
        StringBuilder jsonStringBuilder = new StringBuilder(jsonString);
        jsonStringBuilder.append(",").append("\"model\":");

        // The model JSON is taken from the document's title, and its values are normalized only
        // when the plugin style is missing.
        String model = ((ReportDocument) this.getModel()).getTitle();
        if (this.getHost().isPluginStyleMissing()) {
            model = normalizeGridValues(model);
        }
        jsonStringBuilder.append(model);
        jsonStringBuilder.append("}");
        return jsonStringBuilder.toString();
    }

    /**
     * Delegates to the cell-info helper, so createWidgets must have run first or eventHandler is
     * null.
     */
    public void handleSelection(GridAxisModel.AxisType atype, int row, int col, View sender, Rect rectangle,
            boolean ifNeedToScrollInTheView, boolean ifInvokededFromNativeCode) {
        this.eventHandler.showCellInfoWindow(atype, row, col, sender, rectangle, ifNeedToScrollInTheView,
                ifInvokededFromNativeCode);
    }
    
    /**
     * Keeps the event callback, then either reloads every page in the background (non-chart styles
     * with the plugin style present) or updates the existing web view in place, running the
     * callback once the work is done.
     */
    public void handleWidgetEvent(HashMap<String, Object> inputParams) {
        // Retrieve the params from the input
        JSONObject jsCallbackParam = null;

        if (inputParams != null) {
            eventCallback = (ViewController.ControllerVisitor) inputParams.get("HANDLE_EVENT_CALLBACK");
        } else {
            eventCallback = null;
        }

        final String fileString = ((ReportDocument) model).getFileName();
        List<String> fileList = Arrays.asList(this.chartStyles);
        if (!fileList.contains(fileString) && !this.getHost().isPluginStyleMissing()) {
            new AsyncTask<HashMap<String, Object>, Void, HashMap<String, Object>>() {

                @Override
                protected HashMap<String, Object> doInBackground(HashMap<String, Object>... params) {
                    // retrieve all the data
                    pageWidget = null;
                    eventHandler = null;
                    loadAllPages();
                    return params[0];
                }

                @Override
                protected void onPostExecute(HashMap<String, Object> inputParams) {
                    hideLoading();
                    if (eventCallback != null) {
                        eventCallback.applyAll(host);
                        eventCallback = null;
                    }
                }
            }.execute(inputParams);
        } else {
            // A grid over the cell limit shows only the message, and the callback runs at once
            // because nothing is rendered.
            if (isLargeGrid()) {
                showLimitMessage(true);
                if (eventCallback != null) {
                    eventCallback.applyAll(host);
                    eventCallback = null;
                }
            } else {
                showLimitMessage(false);
                view.reset();
                if (inputParams != null) {
                    jsCallbackParam = (JSONObject) inputParams.get("JS_CALLBACK_PARAM");
                }
                // Load js callback in to WebView if it's a grid data navigation.
                if ((jsCallbackParam != null) && ("toggleSortOrderAndArrow").equals(jsCallbackParam.optString("handler"))) {
                    ((WebView) view).loadUrl("javascript: widget.smoothScrollTo("
                            + jsCallbackParam.optInt("xOffset") + "," + jsCallbackParam.optInt("yOffset") + ");");
                    ((WebView) view).loadUrl("javascript: widget.toggleSortOrderAndArrow("
                            + jsCallbackParam.optInt("sortKeyIdx") + "," + jsCallbackParam.optInt("currSortOrder")
                            + ");");
                }
            }
        }
    }
    
    public void handleSelectionChange(GridAxisModel.AxisType atype, Integer[] rows, int col) {
        eventHandler.showCellsInfoWindow(atype, rows, col);
    }
    
    public void handleCellSelect(GridAxisModel.AxisType atype, int row, boolean isElement) {
        eventHandler.showAllCellInfo(atype, row, isElement);
    }

    /**
     * Does nothing in this class; parseLayoutResponse calls it in place of createWidgets when told
     * all pages are present.
     */
    public void onPagesLoaded() {
    }

    /**
     * Builds the layout options, the axis model (from the single model or from the collected
     * pages) and the cell-info helper, then calls onViewsCreated; loading is cleared last so the
     * poll in loadAllPages ends only after the helpers exist.
     */
    public void createWidgets() {
        layoutWidget = new JsonOptions(((ReportDocument) model).getDocumentJson());
        if (singlePage) {
            pageWidget = new GridAxisModel((ReportDocument) this.model, true, pageSize);
        } else {
            // add the rest of the model pages
            pageWidget = new GridAxisModel(this.pages, false, pageSize);
        }

        eventHandler = new GridInfoHelper(commander, pageWidget, this.model, this);

        onViewsCreated();

        loading = false;
    }

    public void refreshLayout() {
        if (loadingView != null) {
            loadingView.onRefresh();
        }
        if (view != null) {
            applySize();
        }
    }

    public void hideLoading() {
        if (loadingView != null) {
            loadingView.onHide();
        }
    }

    /**
     * Copies the commander, model and object name from the host, reads the offline state, creates
     * the lock and its three conditions, and registers for activity events; it must run before any
     * lock-based method, which the no-argument constructor does not do.
     */
    public void initialize(VisualizationController host) {
        this.host = host;
        commander = host.getCommander();
        this.model = host.getElement();
        this.objectName = ((ReportDocument) this.model).getFileName();
        this.context = commander.getActivity();
        if (useHelper == true) {
            this.helper = new TitleBuilder(this.model, host);
        }

        this.paginated = false;
        this.singlePage = true;
        // offline starts as the inverse of the application's online access and afterwards follows
        // connectivity callbacks.
        this.offline = !((MstrApplication) getCommander().getActivity().getApplication()).isOnlineAccessible();

        // initialize the lock and conditions
        this.lock = new ReentrantLock();
        this.readyCondition = lock.newCondition();
        this.proceedCondition = lock.newCondition();
        this.stopCondition = lock.newCondition();
        commander.getActivity().addActivityListener(this);
        
        // log which custom chart widget style is being used
        this.logStyleUsage(((ReportDocument) model).getFileName());
    }
    
    public boolean isFullScreen() {
        return this.fullScreen;
    }
    
    /**
     * Both queries delegate to the cell-info helper and need createWidgets to have run.
     */
    public boolean canSelect(GridAxisModel.AxisType atype, int row, int col) {
        return eventHandler.hasInfoWindow(atype, row, col);
    }
    
    public boolean canExpand(GridAxisModel.AxisType atype, int rows, int cols) {
        return eventHandler.isInteractive(atype, rows, cols);
    }

    /**
     * Blocks the calling thread until data is loaded or the web view may proceed; it must not run
     * on the UI thread because it waits on conditions or sleeps in a loop.
     */
    public void loadAllPages() {
        // Each early exit sets proceed first, so threads waiting in awaitProceed are released even
        // though nothing is loaded.
        if (this.host.isPluginNeeded()) {
            this.allowProceed();
            return;
        }
        if (isLargeGrid()) {
            this.allowProceed();
            return;
        }
        if (this.view instanceof WidgetWebView && !((WidgetWebView)this.view).isPageAllowed()) {
            this.allowProceed();
            return;
        }
        List<String> fileList = Arrays.asList(this.chartStyles);
        // Chart styles, and grids without their plugin style, are drawn by the web view itself:
        // this waits for the view to be ready, pauses it and then waits for permission to proceed.
        if ((fileList.contains(((ReportDocument) model).getFileName()) || this.getHost().isPluginStyleMissing())
                && view != null) {
            if (!((MstrApplication) getCommander().getActivity().getApplication()).isPendingResume()
                    && !destroyed) {
                awaitReady();
                view.onPause();
                awaitProceed();
            }
        } else {
            this.loading = true;
            // With 2000 rows the page index is 1999 / 2000 = 0, a single page; with 2001 rows it
            // is 2000 / 2000 = 1, so two pages are loaded.
            this.lastPage = (((XtabVisualization) model).getRowTc() - 1) / this.pageSize;
            this.pageIndex = 0;
            this.pages = null;

            if (lastPage > 0) {
                singlePage = false;
            } else {
                singlePage = true;
            }

            // A paginated controller reloads the window it last received; otherwise the request
            // spans row 1 to the row total.
            if (this.paginated) {
                this.requestPage(this.rangeStart, this.rangeEnd);
            } else {
                this.requestPage(1, ((XtabVisualization) model).getRowTc());
            }
            while (this.loading) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    // The loop only polls the loading flag, which is cleared by createWidgets once
                    // every page has been parsed, or when a request fails, returns no data or
                    // cannot be parsed. An interrupt restores the
                    // interrupt status and returns without waiting further.
                    return;
                }
            }
        }
    }
    
    /**
     * Fetches pageSize rows starting at the 1-based row start when the wanted range differs from
     * what the model holds; otherwise it builds the widgets directly from the loaded model. Only
     * start and pageSize reach the server, while end is used for the comparison and stored as the
     * range.
     */
    public void requestPage(int start, int end) {
        // Paginated with start 1 and end 50 against a model window starting at 1 of size 50 needs
        // no request; without pagination, no request is made when end equals the model's column
        // count.
        if ((this.paginated && (start != ((XtabVisualization) this.model).getWindowStart() || end != ((XtabVisualization) this.model).getWindowSize()))
            || (!this.paginated && end != ((XtabVisualization) this.model).getColumnCount()))
        {
            try {
                ServerRequests.fetchXtabIncrementalWithView(
                        (MstrApplication) this.getCommander().getActivity().getApplication(),
                        this.model.getDefinition().getFormatName(), (TitledElement) this.model.getStyle(),
                        ((ReportDocument) this.model).getSid(), start, this.pageSize, this.host, new ResponseCallback() {

                            @Override
                            public void onProgress(int percent) {
                            }

                            @Override
                            public void returnResponse(String response, boolean receivedData) {
                                // A response without data ends the loading.
                                if (receivedData) {
                                    if (paginated) {
                                        rangeStart = start;
                                        rangeEnd = end;
                                    }
                                    parseLayoutResponse(response, false);
                                } else {
                                    // Clearing loading here ends the poll in loadAllPages without
                                    // widgets being built.
                                    loading = false;
                                }
                            }
                        });
            } catch (Exception e) {
                // A request that cannot be started also clears loading so loadAllPages does not
                // keep polling.
                AppLog.ignore(e);
                loading = false;
            }
        } else {
            createWidgets();
        }
    }

    /**
     * Only chart-style widgets with a web view receive the tooltip call.
     */
    public void hideChartTooltip() {
        List<String> fileList = Arrays.asList(this.chartStyles);
        if (fileList.contains(((ReportDocument) model).getFileName()) && view != null) {
            ((WebView) view).loadUrl("javascript: hideChartTooltip();");
        }
    }
    
    /**
     * Skips the update until both the loading view and the model exist, then calls the
     * onBoundsUpdated hook; with a host frame it recomputes the bounds from the host margins.
     */
    public void onLayoutUpdate() {
        if (loadingView == null) {
            return;
        }
        if (this.model == null) {
            return;
        }
        this.onBoundsUpdated();
        if (host.getFrame() != null) {
            final RectF rect = StyleUtils.toScaledPxRect(new RectF(host.getMargins()), this.getHost());
            // Only width and height are compared: previous 400x300 and new 400x300 leave
            // resizeToBounds false, while 500x300 sets it so applySize will resize the view.
            if (((rect.right - rect.left) == (this.bounds.right - this.bounds.left))
                    && ((rect.bottom - rect.top) == (this.bounds.bottom - this.bounds.top))) {
                resizeToBounds = false; 
            } else { 
                resizeToBounds = true;
            }
            this.bounds = rect;
            this.refreshLayout();
        }
    } 
    
    /**
     * Allow execution to proceed.
     */
    public void allowProceed() {
        // signal wakes at most one thread waiting on proceedCondition; later callers of
        // awaitProceed see proceed already true and do not wait.
        lock.lock();
        proceed = true;
        proceedCondition.signal();
        lock.unlock();
    }
    
    /**
     * Put a lock on allowing execution to proceed.
     */
    public void blockProceed() {
        // No signal is needed because waiters only wake for a true value.
        lock.lock();
        proceed = false; 
        lock.unlock();
    }
    
    /**
     * Sets this object to ready.
     */
    public void markReady() {
        // Wakes at most one awaitReady caller; later callers find ready already true.
        lock.lock();
        ready = true;
        readyCondition.signal();
        lock.unlock();
    }
    
    /**
     * Sets this object to not ready.
     */
    public void markNotReady() {
        lock.lock();
        ready = false;
        lock.unlock();
    }
    
    /**
     * Marks this object as stopped and runs the pending event callback.
     */
    public void stop() {
        // The flags are changed under the lock, while the pending callback runs after the lock is
        // released.
        lock.lock();
        stopped = true;
        active = false;
        stopCondition.signal();
        lock.unlock();
        
        if (eventCallback != null) {
            eventCallback.applyAll(host);
            eventCallback = null;
        }
    } 
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    
    public void resume() {
        // After resume both stopped and active differ from the values onActivityResumed renders
        // for, so a resumed widget is not rendered again there.
        lock.lock();
        stopped = false;
        active = true;
        lock.unlock();
    }
    
    /**
     * Shows the loading view, then draws once proceed is set: the plugin message takes priority,
     * then the cell-limit overlay, and otherwise the limit overlay is removed and the widget
     * rendered.
     */
    public void refreshView() {
        if (loadingView != null) {
            loadingView.onShow();
        }
        if (view != null && !((MstrApplication) getCommander().getActivity().getApplication()).isPendingResume()
                && !destroyed) {
            if (proceed) {
                if (this.host.isPluginNeeded()) {
                    showDocumentMessage();
                } else if (isLargeGrid()) {
                    showLimitMessage(true);
                } else {
                    showLimitMessage(false);
			        view.renderWidget();
                }
            }
        }
    }
    
    public void showInfoWindow(GridAxisModel.AxisType atype, int index, InfoWindowViewerController.LifecycleListener listener) {
        eventHandler.attachListenerToCell(atype, index, listener);
    }
    
    @Override
    public void onActivityStopped(Activity activity) {};
    @Override
    public void onActivityPaused(Activity activity) { };
    public void onBoundsUpdated() { };

    public void setFullScreen(boolean fs) {
        this.fullScreen = fs;
    }

    
    
    /**
     * Does nothing while the host is hidden; the work runs on a background executor because
     * awaitReady and awaitProceed block.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        if(! host.visible)
            return;
        BackgroundExecutor.execute(new Runnable() {
            // restore the web widget state for the web based chart styles
            @Override
            public void run() {
                
                List<String> fileList = Arrays.asList(chartStyles);
                if (fileList.contains(((ReportDocument) model).getFileName()) && view != null) {
                    // A view that is not ready is refreshed and then waited on; a view that may
                    // not proceed is paused and then waited on.
                    if (!ready) {
                        view.refresh();
                        awaitReady();
                    }
                    if (!proceed) {
                        view.onPause();
                        awaitProceed();
                    }
                    // A widget that is neither stopped nor active is rendered after the state has
                    // been restored.
                    if (!stopped && !active) {
                        view.renderWidget();
                    }
                }
            }
        });
    }

    public void hideInfoWindow(InfoWindowViewerController.LifecycleListener listener) {
        eventHandler.attachListenerToAll(listener);
    }

    /**
     * Tears the controller down: after unregistering and dropping the callback it sets destroyed
     * under the lock, so any later wait returns at once, then sets ready and proceed to wake
     * threads already waiting before calling stop.
     */
    @Override
    public void reset() {
        this.commander.getActivity().removeActivityListener(this);
        this.eventCallback = null;
        this.lock.lock();
        this.destroyed = true;
        this.lock.unlock();
        this.markReady();
        this.allowProceed();
        this.stop();
        if (this.view != null) {
            // WebView methods must be called on the UI thread, so clearing the cache, history and
            // form data and loading a blank page is posted there.
            UiExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ((WebView) view).clearCache(true);
                    ((WebView) view).clearHistory();
                    ((WebView) view).clearFormData();
                    ((WebView) view).loadUrl("about:blank");
                }
            });
        }
    }
    
    /**
     * Copies the bounds into the web view's layout params only when resizeToBounds is set,
     * rounding each side, so a width of 480.6 becomes 481; the return value tells whether anything
     * changed.
     */
    public boolean applySize() {
        if(resizeToBounds) {
            ViewGroup.LayoutParams params = ((WebView) view).getLayoutParams();
            params.height = Math.round(this.bounds.height());
            params.width = Math.round(this.bounds.width());
            ((WebView) view).setLayoutParams(params);
            return true;
        }
        return false;
    }
    
    /**
     * Block execution until the proceed flag is set to true or this object is destroyed
     */
    public void awaitProceed() {
        // The while loop re-checks the flags after each wake-up; on interrupt the wait ends
        // without the flag being set, and the interrupt status is restored for the caller.
        lock.lock();
        
        try {
            while (!proceed && !destroyed) {
                proceedCondition.await();
            }
        } catch (InterruptedException e) {
            AppLog.ignore(e);
            Thread.currentThread().interrupt();
        }
        finally {
            lock.unlock();
        }
    }
    
    /**
     * Block execution until the ready flag is set to true or this object is destroyed
     */
    public void awaitReady() {
        // Same pattern as awaitProceed for the ready flag: returns on ready, on destroyed, or
        // after an interrupt with the interrupt status restored.
        lock.lock();
        
        try {
            while (!ready && !destroyed) {
                readyCondition.await();
            }
        } catch (InterruptedException e) {
            AppLog.ignore(e);
            Thread.currentThread().interrupt();
        }
        finally {
            lock.unlock();
        }
    };
    
    @Override
    public void onNetworkConnectivityChanged(boolean connected) {
        // Updates offline and highlights the loading view while connected.
        offline = !connected;
        // let the loading view reflect the network connectivity
        if (loadingView != null) {
            loadingView.setHighlighted(connected);
        }
    };
    
    /**
     * Same size comparison as onLayoutUpdate, but it needs either view to exist and the bounds to
     * have been set once before.
     */
    public void onSizeChanged() {
        if (loadingView != null || view != null) {
            if (this.bounds == null) { // layout not updated yet
                return;
            }
            final RectF rect = StyleUtils.toScaledPxRect(new RectF(host.getMargins()), this.getHost());
            if (((rect.right - rect.left) == (this.bounds.right - this.bounds.left))
                    && ((rect.bottom - rect.top) == (this.bounds.bottom - this.bounds.top))) {
                resizeToBounds = false; 
            } else {
                resizeToBounds = true;
            }
            this.bounds = rect;
            this.refreshLayout();
        }
    }
    
    /**
     * Computes the bounds first because the overlays and applySize depend on them, drops any
     * previous view and limit overlay, and asks the application's web view manager for a widget
     * bound to this controller; the view is refreshed unless a resume is pending or the controller
     * has been reset.
     */
    public Highlightable createWebView() {
        this.bounds = StyleUtils.toScaledPxRect(new RectF(this.host.getMargins()), this.getHost());
        this.view = null;
        this.limitView = null;
        this.view =
            MstrApplication.getInstance().getWebViewManager()
                    .createWebWidget(this.getCommander().getActivity()
                    .getApplicationContext(), this);
        if (!((MstrApplication) getCommander().getActivity().getApplication()).isPendingResume() && !destroyed) {
            this.view.refresh();    
        }
        return (Highlightable) view;
    }

    /**
     * Called by createWidgets after the helpers are built; it does nothing in this class.
     */
    public void onViewsCreated() {
    }
    
    /**
     * Delegates to the cell-info helper, so widgets must have been created.
     */
    public void clearSelection() {
        eventHandler.showSelectionInfoWindow();
    }

    public RectF getBounds() {
        return this.bounds;
    }

    public Commander getCommander() {
        return this.commander;
    }

    public Context getContext() {
        return this.context;
    }
    
    public boolean isOffline() {
        return offline;
    }

    public ReportNode getModel() {
        return this.model;
    }

    /**
     * Leaves host, commander and lock unset; initialize must be called before any other method.
     */
    public WidgetViewController() {
    }
}
