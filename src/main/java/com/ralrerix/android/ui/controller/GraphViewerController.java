/*
 * Drives one chart on a report page. It sizes the chart from the host's rectangle, requests chart
 * data from the server and parses it into a GraphRenderer. It then draws either into a
 * GraphTextureView surface or, when texture drawing is off, by repainting the container view.
 * Loading and drawing run on BackgroundExecutor threads that block on semaphores until a server
 * callback or drawSemaphore answers; graphUpdateTask chains loadGraph and then drawInTexture. The
 * flags notDrawing, updateQueued and updateDeferred merge overlapping update requests, and paused
 * holds them back while the commander reports progress. Taps go through selectAtPoint, whose
 * answer becomes Shape selections shown by an OverlayController and may enqueue a
 * GraphSelectionManipulation popup; initView must run before layout or loading, and reset
 * unregisters listeners and unblocks waiting threads.
 */
package com.ralrerix.android.ui.controller;

import core.SeparatorNode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.network.ResponseCallback;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.GraphViewerContainer;
import com.ralrerix.android.ui.view.GraphJsonReader;
import com.ralrerix.android.ui.view.GraphRenderer;
import com.ralrerix.android.ui.view.GraphTextViewer;
import com.ralrerix.android.ui.view.GraphTextureView;
import com.ralrerix.android.ui.view.HighLightView;
import com.ralrerix.android.ui.view.Shape;

import executor.BackgroundExecutor;
import app.logging.AppLog;
import app.task2.GraphSelectionManipulation;
import app.core.PageNode;
import app.core.ReportDocument;
import app.core.ReportNode;
import app.core.TitledElement;
import app.routing.DeviceUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class GraphViewerController extends PlaceholderController implements Commander.ProgressListener, DocumentViewerActivity.ActivityLifecycleListener {
    /**
     * Starts with no permits. loadGraph blocks on it after posting populateViewer and after
     * invalidating the overlay, and reset releases it so a waiting background thread is not left
     * blocked after destroy.
     */
    public final Semaphore drawSemaphore;
    protected com.ralrerix.android.ui.view.GraphViewerContainer graphView;
    /**
     * Set by startGraphAnimation and cleared by handleEvent; onDeviceRotated only starts an
     * animation while it is false.
     */
    private boolean animating;
    /**
     * Created by showLoadingView; holds the progress spinner shown while chart data is slow to
     * arrive.
     */
    private RelativeLayout loading_view;
    /**
     * Info window controllers this controller listens to; reset detaches infoWindowListener from
     * each of them.
     */
    private List<InfoWindowViewerController> infoWindows;
    private InfoWindowViewerController.LifecycleListener infoWindowListener;
    private double last_updateTime = -1.0d;
    /**
     * Remembered by setOverlayAlpha so a texture view created later in populateViewer gets the
     * same alpha.
     */
    private float alpha = 1.0f;
    private String selectionKey = null;
    private String selectionLabel = null;
    private boolean autoResize = true;
    public final int sizeLimit = 50000000;
    /**
     * Chooses between texture drawing and the image path in loadGraph. parseTransparent sets it
     * from the server's answer, and loadGraph clears it when the chart is off screen or too large.
     */
    private boolean drawEnabled = true;
    /**
     * Result of the last chart-creation request; drawInTexture draws nothing while it is false.
     */
    private boolean renderReady = true;
    private boolean responseReceived = true;
    /**
     * Becomes true only after a transparency answer has been waited for without an exception, so
     * checkTransparent asks the server at most once per successful wait.
     */
    private boolean transparentChecked = false;
    /**
     * Guards loadingInProgress between the chart-creation callback and the delayed spinner task,
     * so the spinner is never added after the callback has already removed it.
     */
    private Object lock = new Object();
    /**
     * True between onProgressStarted and onProgressEnded; while it is set, requestGraphUpdate only
     * records updatePending.
     */
    private boolean paused = false;
    /**
     * Remembers that an update was asked for while paused, so onProgressEnded replays it once.
     */
    private boolean updatePending = false;
    /**
     * Passed to each server render request; handleEvent sets it and initView clears it.
     */
    protected boolean forceRefresh;
    protected boolean parsed;
    protected String infoWindowTarget;
    protected String keyContext;
    protected String ctrlKeys;
    protected Point lastPoint;
    protected RectF bounds;
    protected OverlayController selectionManager;
    /**
     * Selections saved per info window key when that window is dismissed, and taken off the
     * overlay again when it shows.
     */
    public Map<String, ArrayList<Shape>> savedSelections;
    protected String jsonData;
    protected boolean hasTitle;
    /**
     * Shapes that updateSelectionList puts on the overlay ahead of the unselected entries of
     * selections.
     */
    protected ArrayList<Shape> pendingSelections;
    protected ArrayList<Shape> selections;
    protected Point pendingPoint;
    /**
     * Taken from the selection JSON's isShowAll flag; when set, a tap that yields no title replays
     * pendingPoint.
     */
    protected boolean hasPendingPoint;
    protected String objectId;
    /**
     * Runs loadGraph and then drawInTexture on one background thread, so the draw in this task
     * starts only after the load has returned.
     */
    protected Runnable graphUpdateTask;
    protected boolean rotationPending;
    protected LabelController animator;
    /**
     * Records whether the label animation was showing when the layout changed; loadGraph and
     * drawInTexture bring the labels back through runAnimator when it is set.
     */
    protected boolean needsLayoutUpdate;
    protected boolean isDestroyed;
    /**
     * Set when requestGraphUpdate arrives during a draw; drawInTexture calls requestGraphUpdate
     * again when it finishes.
     */
    protected boolean updateDeferred;
    protected GraphRenderer renderState;
    /**
     * Marks that fresh data is wanted. While it is set, loadGraph's image path fetches again even
     * with cached response JSON, and it clears the flag at the end.
     */
    protected boolean updateRequested;
    /**
     * One-shot visitor taken from handleEvent. It receives applyBasic after loading and
     * applyExtended or applyAll at the end, and is cleared after either of the latter two.
     */
    protected ViewController.ControllerVisitor callback;
    protected boolean viewerReady;
    /**
     * Pixel size of the chart. It stays -1 until loadGraph derives it from bounds, and fitsScreen
     * and populateViewer treat -1 as unset.
     */
    protected int graphWidth;
    protected int graphHeight;
    protected GridGraphViewerController host;
    protected VisualizationController documentContext;
    protected Commander commander;
    protected ReportNode model;
    protected GraphTextureView textureView;
    protected GraphTextViewer overlayView;
    /**
     * True from a request until drawInTexture finishes its draw. drawInTexture only draws while it
     * is set, and loadGraph skips populateViewer while it is set.
     */
    protected boolean updateQueued;
    private boolean autoRender;
    /**
     * False only while drawInTexture is rendering. During that time requestGraphUpdate defers,
     * captureBitmap returns null, and reset sends a stop request.
     */
    protected boolean notDrawing;
    /**
     * Passed to each server render and load request; it starts as the inverse of the commander's
     * inProgress flag, and onDeviceRotated clears it.
     */
    private boolean fullRender;
    /**
     * Carries two meanings. In the texture path it stays false until the creation response
     * arrives. In the image path it is false while a fetch is running, which stops a second fetch
     * from starting.
     */
    private boolean loadingInProgress = true;
    protected int lastColumn;
    /**
     * Center of the first selected shape; buildPopup anchors the popup here.
     */
    protected PointF touchPoint;
    protected int selectedIndex;
    private boolean closed;
    private boolean waitingForDraw;

    /**
     * The host's page view must supply the document context, commander and report element. The
     * controller registers itself as a progress and activity listener, which reset undoes.
     */
    public GraphViewerController(final GridGraphViewerController host) {
        this.drawSemaphore = new Semaphore(0);
        this.animating = false;
        this.host = host;
        this.documentContext = host.getPageView();
        this.commander = this.host.getPageView().getCommander();
        this.model = this.host.getPageView().getElement();
        this.textureView = null;
        this.overlayView = null;
        this.callback = null;
        this.updateRequested = false;
        this.closed = false;
        this.renderState = new GraphRenderer();
        this.fullRender = true;
        this.selectedIndex = -1;
        this.lastColumn = -1;
        this.rotationPending = false;
        this.needsLayoutUpdate = false;
        this.waitingForDraw = false;
        this.isDestroyed = false;
        this.notDrawing = true;
        this.updateDeferred = false;
        this.updateQueued = false;
        this.autoRender = true;
        this.touchPoint = null;
        this.graphUpdateTask = new Runnable() {
            @Override
            public void run() {
                GraphViewerController.this.loadGraph();
                GraphViewerController.this.drawInTexture();
            }
        };
        this.graphWidth = -1;
        this.graphHeight = -1;
        Commander commander = this.commander;
        // A controller created while the commander is busy starts with partial rendering.
        this.fullRender = !commander.inProgress;
        commander.addProgressListener(this);
        this.commander.getActivity().addActivityListener(this);
    }

    /**
     * Compares with the current selections element by element using equals. It returns false when
     * either list is null or the sizes differ, and two empty lists count as equal.
     */
    private boolean sameSelections(ArrayList<Shape> selections) {
        if (selections != null && this.selections != null && selections.size() == this.selections.size()) {
            int i = 0;
            while (i < this.selections.size() && selections.get(i).equals(this.selections.get(i))) {
                i++;
            }
            if (i == this.selections.size()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends every info window controller found for objectId and attaches infoWindowListener, so
     * their show and dismiss events update the selection overlay; the list is created on first
     * use.
     */
    private void addInfoWindows(String str) {
        if (this.infoWindows == null) {
            this.infoWindows = new ArrayList();
        }
        List<InfoWindowViewerController> findInfoWindows = InfoWindowViewerController.findControllers(getDocumentContext(), this.objectId);
        for (int i = 0; i < findInfoWindows.size(); i++) {
            findInfoWindows.get(i).addLifecycleListener(this.infoWindowListener);
            this.infoWindows.add(findInfoWindows.get(i));
        }
    }

    /**
     * Each edge and size matches when the layout value equals the floor or the ceiling of the
     * float bound; for example, a left of 10.4 matches a margin of 10 or 11. The cast requires
     * graphView's layout params to be RelativeLayout.LayoutParams.
     */
    private boolean boundsMatchLayout(RectF bounds) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.graphView.getLayoutParams();
        boolean leftMatches = layoutParams.leftMargin == Math.floor(bounds.left) || layoutParams.leftMargin == Math.ceil(bounds.left);
        boolean topMatches = layoutParams.topMargin == Math.floor(bounds.top) || layoutParams.topMargin == Math.ceil(bounds.top);
        boolean widthMatches = layoutParams.width == Math.floor(bounds.width()) || layoutParams.width == Math.ceil(bounds.width());
        boolean heightMatches = layoutParams.height == Math.floor(bounds.height()) || layoutParams.height == Math.ceil(bounds.height());
        if (heightMatches && widthMatches && leftMatches && topMatches) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing when the spinner was never created or is already detached, so loadGraph's
     * callback can call it unconditionally.
     */
    private void removeLoadingView() {
        RelativeLayout relativeLayout = this.loading_view;
        if (relativeLayout != null && relativeLayout.getParent() != null) {
            ((ViewGroup) this.loading_view.getParent()).removeView(this.loading_view);
        }
    }

    /**
     * Records one tracking entry per report name, key and graph category; the containsTrackData
     * check keeps the same entry from being added twice.
     */
    private void reportGraphType(int graphType) {
        Commander commander;
        VisualizationController visualizationController = this.documentContext;
        if (visualizationController == null) {
            commander = null;
        } else {
            commander = visualizationController.getCommander();
        }
        if (commander != null) {
            String graphTypeName = graphTypeName(graphType);
            String name = this.model.getName();
            String key = this.model.getKey();
            if (!commander.containsTrackData(name, key, "Graph", null, graphTypeName)) {
                Commander.addTrackData(name, key, "Graph", null, graphTypeName, 1L, false);
            }
        }
    }

    /**
     * True only when a document context exists and is enabled; captureBitmap and handleEvent
     * require this.
     */
    private boolean isContextReady() {
        VisualizationController visualizationController = this.documentContext;
        if (visualizationController != null && visualizationController.isEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Blocks the calling thread until the server's transparency answer arrives; loadGraph reaches
     * it from a background task.
     */
    private void checkTransparent() {
        if (this.transparentChecked) {
            return;
        }
        final Semaphore semaphore = new Semaphore(0);
        try {
            // Flipped back to true inside the callback once an answer arrives.
            this.responseReceived = false;
            ServerRequests.checkBackgroundTransparent(getCommander().getActivity(), (MstrApplication) getCommander().getActivity().getApplication(), this.model.getDefinition().getDocumentId(), (TitledElement) this.model.getStyle(), ((ReportDocument) this.model).getIndex(), Commander.isTabletLayout(), new ResponseCallback() {
                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void returnResponse(String response, boolean success) {
                    GraphViewerController.this.responseReceived = true;
                    try {
                        // A parse failure is logged and ignored, which leaves drawEnabled as it
                        // was, and the semaphore is still released so the waiting thread
                        // continues.
                        GraphViewerController.this.parseTransparent(response);
                    } catch (IOException e) {
                        AppLog.ignore(e);
                    }
                    semaphore.release();
                }
            });
            // Wait for the renderer to answer.
            semaphore.acquire();
            // Reached only when the wait returns normally; after an exception the flag stays
            // false, and the next loadGraph asks again.
            this.transparentChecked = true;
        } catch (Exception e) {
            Log.d("Exception", "Check Transparent exception   " + e.getMessage());
            // Restores the interrupt status that acquire cleared, so the background thread's owner
            // can still see it.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Renders the chart into the texture view's SurfaceTexture and blocks until the server
     * callback signals completion. It draws only when an update is queued, no other draw runs, the
     * controller is alive and the last creation succeeded. Every exit except the drawEnabled check
     * notifies the host and hands any pending callback applyExtended once.
     */
    private void drawInTexture() {
        if (!this.drawEnabled) {
            return;
        }
        Log.d("GraphPerformanceTest", Thread.currentThread().getName() + "   drawInTextureView begin");
        if (this.updateQueued && this.notDrawing && !this.isDestroyed && this.renderReady) {
            // Cleared here and set back at the end, so requestGraphUpdate defers instead of
            // starting a second draw. On the exception path it is also set back to true.
            this.notDrawing = false;
            // With no surface the draw step is only logged, and the post-draw steps below still
            // run.
            if (getTextureView() != null && getTextureView().getSurfaceTexture() != null) {
                final Semaphore semaphore = new Semaphore(0);
                try {
                    ServerRequests.renderGraphToSurface(getCommander().getActivity(), (MstrApplication) getCommander().getActivity().getApplication(), this.model.getDefinition().getDocumentId(), (TitledElement) this.model.getStyle(), ((ReportDocument) this.model).getIndex(), Commander.isTabletLayout(), this.documentContext, this.fullRender, this.forceRefresh, getTextureView().getSurfaceTexture(), new ResponseCallback() {
                        @Override
                        public void onProgress(int progress) {
                        }

                        @Override
                        public void returnResponse(String response, boolean success) {
                            semaphore.release();
                        }
                    });
                    // Blocks this background thread until returnResponse releases it, whatever
                    // success value the response reports.
                    semaphore.acquire();
                } catch (Exception e) {
                    Log.d("Exception", Thread.currentThread().getName() + "renderGraphDataBySlice Exception catch :  " + e.getMessage());
                    this.notDrawing = true;
                    refreshHost();
                    if (getCallback() != null) {
                        getCallback().applyExtended(getDocumentContext());
                        this.callback = null;
                    }
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    return;
                }
            } else {
                Log.d("GraphPerformanceTest", Thread.currentThread().getName() + "   drawInTextureView NULL SurfaceTexture, this should not happen");
            }
            // Overlay updates touch views, so they are posted to the UI thread.
            if (this.pendingSelections != null && !this.isDestroyed) {
                getCommander().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GraphViewerController.this.updateSelectionList();
                    }
                });
            }
            // Restores the label animation that was stopped for a relayout, but only while the
            // document context is attached.
            if (this.needsLayoutUpdate && !this.isDestroyed && getDocumentContext().isAttached()) {
                runAnimator();
            }
            refreshHost();
            if (getCallback() != null) {
                getCallback().applyExtended(getDocumentContext());
                this.callback = null;
            }
            this.notDrawing = true;
            // Cleared only on this normal path; the exception path above leaves updateQueued true.
            this.updateQueued = false;
            // A request that arrived mid-draw set updateDeferred. Replaying it here starts a fresh
            // load and draw now that notDrawing is true again.
            if (!this.updateDeferred || this.isDestroyed) {
                return;
            }
            Log.d("GraphPerformanceTest", Thread.currentThread().getName() + "   Has DoGraphUpdate wait, to Run");
            requestGraphUpdate();
            return;
        }
        // When nothing could be drawn, the host is still notified and the callback released, so
        // whoever waits on it is not left pending.
        refreshHost();
        if (getCallback() != null) {
            getCallback().applyExtended(getDocumentContext());
            this.callback = null;
        }
    }

    /**
     * Creates the overlay lazily, sized to the current bounds at the top-left of graphView. Later
     * calls only invalidate the existing overlay so it redraws the new item list.
     */
    private void updateSelectionView() {
        if (this.selectionManager == null) {
            this.selectionManager = new OverlayController(this);
        }
        if (this.selectionManager.getOverlay() != null) {
            this.selectionManager.getOverlay().invalidate();
            return;
        }
        HighLightView createOverlay = this.selectionManager.createOverlay();
        RectF bounds = getBounds();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Math.round(bounds.width()), Math.round(bounds.height()));
        layoutParams.topMargin = 0;
        layoutParams.leftMargin = 0;
        addInfoView(createOverlay, layoutParams);
    }

    /**
     * Maps a numeric graph type to a category name by range and falls back to the number's decimal
     * text. For example, 60 and 101 give "Radar", 93 gives "Bubble", and 70 or 73 match no range
     * and return "70" or "73".
     */
    private String graphTypeName(int i) {
        String valueOf = String.valueOf(i);
        if ((i >= 1 && i <= 42) || ((i >= 91 && i <= 92) || ((i >= 102 && i <= 105) || (i >= 201 && i <= 206)))) {
            return "Area Bar Line";
        }
        if (i >= 43 && i <= 50) {
            return "Pie";
        }
        if (i >= 51 && i <= 54) {
            return "Scatter";
        }
        if (i >= 55 && i <= 56) {
            return "Polar";
        }
        // Values 57–60 and 100–101 skip this branch and reach the final return, while 106–108
        // return at the next level; both give "Radar".
        if ((i < 57 || i > 60) && (i < 100 || i > 101)) {
            if (i < 106 || i > 108) {
                // Values 61–62 and 93–94 skip this branch and return "Bubble".
                if ((i < 61 || i > 62) && (i < 93 || i > 94)) {
                    if (i == 63) {
                        return "Gantt";
                    }
                    if (i >= 64 && i <= 69) {
                        return "HiLo...Stock";
                    }
                    if (i >= 71 && i <= 72) {
                        return "Histogram";
                    }
                    if (i >= 74 && i <= 77) {
                        return "3D Risers";
                    }
                    if (i >= 78 && i <= 79) {
                        return "3D Floating";
                    }
                    if (i >= 80 && i <= 82) {
                        return "3D Connect Group";
                    }
                    if (i >= 83 && i <= 85) {
                        return "3D Connect Series";
                    }
                    if (i >= 86 && i <= 88) {
                        return "3D Surface";
                    }
                    if (i >= 89 && i <= 90) {
                        return "3D Scatter";
                    }
                    if (i == 95) {
                        return "Gauges";
                    }
                    if (i == 96) {
                        return "Funnel";
                    }
                    if (i >= 97 && i <= 98) {
                        return "Pareto";
                    }
                    if (i == 99) {
                        return "BoxPlot";
                    }
                    if (i < 207 || i > 210) {
                        return valueOf;
                    }
                    return "Budgeting";
                }
                return "Bubble";
            }
            return "Radar";
        }
        return "Radar";
    }

    /**
     * Requires selections to hold at least one shape, because its first entry supplies the anchor;
     * selectAtPoint checks this before calling.
     */
    private void buildPopup(final Point point, final String infoWindowTarget, final String keyContext, final String ctrlKeys, boolean runNow) {
        HashMap options = new HashMap();
        options.put("POPUP_ANCHOR_VIEW", getGraphView());
        this.touchPoint = this.selections.get(0).getCenter();
        PointF pointF = this.touchPoint;
        if (pointF != null) {
            // The anchor is a 2-by-2 pixel rectangle around the truncated center; for example,
            // center (50.7, 20.2) gives (49, 19, 51, 21).
            options.put("POPUP_ANCHOR_RECT", new Rect(((int) pointF.x) - 1, ((int) pointF.y) - 1, ((int) pointF.x) + 1, ((int) pointF.y) + 1));
        }
        GraphSelectionManipulation graphSelectionManipulation = new GraphSelectionManipulation(keyContext, ctrlKeys, ((ReportDocument) this.model).getIndex(), point.x, point.y, options, this.documentContext, null);
        // The manipulation is delayed when there is no anchor point, when the first shape is
        // already selected, or when the caller did not ask to run now.
        if (this.touchPoint == null || this.selections.get(0).isSelected() || !runNow) {
            graphSelectionManipulation.setDelayed(true);
        }
        // The info window target becomes the manipulation's only pending key.
        if (infoWindowTarget != null) {
            ArrayList pendingKeys = new ArrayList(1);
            pendingKeys.add(infoWindowTarget);
            graphSelectionManipulation.addPendingKeys(pendingKeys);
        }
        getCommander().enqueueManipulation(graphSelectionManipulation);
    }

    /**
     * Builds the overlay list from all pending shapes first, then adds only those current
     * selections whose isSelected is false. It passes the list to the OverlayController and then
     * redraws.
     */
    private void updateSelectionList() {
        if (this.selectionManager == null) {
            this.selectionManager = new OverlayController(this);
        }
        ArrayList<Shape> items = new ArrayList<>();
        int i = 0;
        if (this.pendingSelections != null) {
            for (int j = 0; j < this.pendingSelections.size(); j++) {
                items.add(this.pendingSelections.get(j));
            }
        }
        if (this.selections != null) {
            while (i < this.selections.size()) {
                if (!this.selections.get(i).isSelected()) {
                    items.add(this.selections.get(i));
                }
                i++;
            }
        }
        this.selectionManager.setItems(items);
        updateSelectionView();
    }

    /**
     * Compares the chart size with limits read from the application's retryCount and errorCount
     * fields. When the size is unset, it derives it from bounds as loadGraph does but without
     * changing bounds; for example, tablet bounds of 600 by 1000 give 600 by 360.
     */
    private boolean fitsScreen() {
        int maxWidth = MstrApplication.getInstance().retryCount;
        int maxHeight = MstrApplication.getInstance().errorCount;
        int targetWidth = this.graphWidth;
        int targetHeight = this.graphHeight;
        if (targetWidth == -1 || targetHeight == -1) {
            float height = this.bounds.height();
            if (Commander.isTabletLayout()) {
                if (height > this.bounds.width()) {
                    targetWidth = (int) this.bounds.width();
                    height = (int) ((this.bounds.width() * this.bounds.width()) / this.bounds.height());
                } else {
                    targetWidth = (int) this.bounds.width();
                }
            } else {
                targetWidth = (int) this.bounds.width();
            }
            targetHeight = (int) height;
        }
        if (targetWidth <= maxWidth && targetHeight <= maxHeight) {
            return true;
        }
        return false;
    }

    /**
     * Only the top-left corner is tested. A view whose corner lies left of or above the screen
     * still counts as on screen, a corner at or past the screen's width or height does not, and a
     * missing activity gives false.
     */
    private boolean isOnScreen() {
        int[] location = new int[2];
        this.graphView.getLocationOnScreen(location);
        androidx.fragment.app.FragmentActivity activity = this.documentContext.getActivity();
        if (activity == null) {
            return false;
        }
        int screenHeight = DeviceUtils.getScreenHeight(activity);
        int screenWidth = DeviceUtils.getScreenWidth(activity);
        if (location[0] >= screenWidth || location[1] >= screenHeight) {
            return false;
        }
        return true;
    }

    /**
     * Leaves every selection field untouched when reading fails or buildShapes returns false.
     * objectId is replaced only when hasTks reports true.
     */
    private void parseSelectionJson() {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.jsonData.getBytes());
        GraphJsonReader graphJsonReader = new GraphJsonReader(byteArrayInputStream, this);
        try {
            if (!graphJsonReader.buildShapes()) {
                return;
            }
        } catch (IOException e) {
            AppLog.ignore(e);
            return;
        }
        this.selections = graphJsonReader.getShapes();
        this.hasTitle = graphJsonReader.hasTks();
        if (this.hasTitle) {
            this.objectId = graphJsonReader.getTks();
        }
        this.infoWindowTarget = graphJsonReader.getInfowindowTarget();
        this.keyContext = graphJsonReader.getCk();
        this.ctrlKeys = graphJsonReader.getCkey();
        this.hasPendingPoint = graphJsonReader.isShowAll();
    }

    /**
     * Runs on the UI thread, posted from loadGraph. It adds the texture view and text overlay only
     * once graphWidth and graphHeight are known, both sized to the chart at the container's
     * origin.
     */
    private void populateViewer() {
        Log.d("GraphPerformanceTest", "StartPopulateViewer");
        if (this.graphView == null) {
            return;
        }
        this.graphView.setAlpha(0.99999f);
        this.textureView = new GraphTextureView(getCommander().getContext(), this);
        this.textureView.setOpaque(false);
        this.textureView.setVisibility(View.VISIBLE);
        this.textureView.setAlpha(this.alpha);
        if (this.graphWidth != -1 && this.graphHeight != -1) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(this.graphWidth, this.graphHeight);
            layoutParams.topMargin = 0;
            layoutParams.leftMargin = 0;
            this.graphView.addView(this.textureView, layoutParams);
            this.overlayView = new GraphTextViewer(getCommander().getActivity(), this);
            this.overlayView.setBackgroundColor(0);
            this.overlayView.updateLayerType(this.graphWidth, this.graphHeight);
            this.graphView.addView(this.overlayView, layoutParams);
        }
    }

    /**
     * Adds an 80-by-80 pixel spinner centered in a layout the size of the chart; removeLoadingView
     * takes it out again.
     */
    private void showLoadingView() {
        this.loading_view = new RelativeLayout(getCommander().getActivity());
        this.loading_view.setGravity(Gravity.CENTER);
        ProgressBar progressBar = new ProgressBar(getGraphView().getContext());
        this.loading_view.addView(progressBar, new LinearLayout.LayoutParams(80, 80));
        progressBar.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(this.graphWidth, this.graphHeight);
        layoutParams.topMargin = 0;
        layoutParams.leftMargin = 0;
        this.graphView.addView(this.loading_view, layoutParams);
    }

    /**
     * Does nothing when no shapes are pending; otherwise it rebuilds the overlay without them.
     */
    public void clearPending() {
        if (this.pendingSelections == null) {
            return;
        }
        this.pendingSelections = null;
        updateSelectionList();
    }

    public void closeInfoWindows() {
        InfoWindowViewerController.closeControllers(this.documentContext, this.objectId, true);
    }

    public boolean isClosed() {
        return this.closed;
    }

    /**
     * Loads chart data on the calling thread and blocks on server callbacks, so it is run from
     * background tasks. With drawEnabled it requests a renderable chart, may build the texture
     * views on the UI thread, and waits for the overlay to draw. Otherwise it fetches image JSON
     * and parses it for the container to paint. Most exits hand a pending callback applyBasic; the
     * image path returns without it when a fetch is already running.
     */
    public void loadGraph() {
        GraphJsonReader graphJsonReader;
        boolean jsonParsed;
        checkTransparent();
        boolean canDraw = true;
        // Once drawEnabled is false, this test keeps it false on later calls, because it reads the
        // field itself.
        if (!this.drawEnabled || !isOnScreen() || !fitsScreen()) {
            canDraw = false;
        }
        this.drawEnabled = canDraw;
        if (this.drawEnabled) {
            // Derived only while unset, and nothing in this class resets these values to -1, so
            // later calls reuse the first size even if bounds change.
            if (this.graphWidth == -1 || this.graphHeight == -1) {
                if (Commander.isTabletLayout()) {
                    if (this.bounds.height() > this.bounds.width()) {
                        // Portrait tablet layout: the height shrinks to width * width / height.
                        float height = (this.bounds.width() * this.bounds.width()) / this.bounds.height();
                        RectF rectF3 = this.bounds;
                        // bounds itself is shortened too; for example, 800 by 1200 becomes 800 by
                        // about 533, so later layout uses the reduced height.
                        rectF3.bottom = rectF3.top + height;
                        this.graphWidth = (int) rectF3.width();
                        this.graphHeight = (int) height;
                    } else {
                        this.graphWidth = (int) this.bounds.width();
                        this.graphHeight = (int) this.bounds.height();
                    }
                } else {
                    this.graphWidth = (int) this.bounds.width();
                    this.graphHeight = (int) this.bounds.height();
                }
            }
            final Semaphore semaphore = new Semaphore(0);
            try {
                // Cleared before the request so the 300 ms task below can tell that no response
                // has arrived yet.
                this.loadingInProgress = false;
                ServerRequests.getGraphCreated(getCommander().getActivity(), (MstrApplication) getCommander().getActivity().getApplication(), this.model.getDefinition().getDocumentId(), (TitledElement) this.model.getStyle(), ((ReportDocument) this.model).getIndex(), Commander.isTabletLayout(), this.documentContext, this.fullRender, this.forceRefresh, new ResponseCallback() {
                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void returnResponse(String response, boolean success) {
                        synchronized (GraphViewerController.this.lock) {
                            GraphViewerController.this.loadingInProgress = true;
                            ((ReportDocument) GraphViewerController.this.model).setResponseJson(response);
                            // A failed creation leaves renderReady false, which stops
                            // drawInTexture from drawing.
                            GraphViewerController.this.setRenderReady(success);
                            GraphViewerController.this.removeLoadingView();
                        }
                        semaphore.release();
                    }
                });
                // Show a progress indicator if no answer arrived within 300 ms.
                getGraphView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (GraphViewerController.this.lock) {
                            if (!GraphViewerController.this.loadingInProgress) {
                                GraphViewerController.this.showLoadingView();
                            }
                        }
                    }
                }, 300L);
                // Blocks until the creation callback releases.
                semaphore.acquire();
                if (((ReportDocument) this.model).getResponseJson() != null) {
                    // The texture views are built here only when auto rendering is on and no
                    // update is queued; the thread then waits on drawSemaphore for a permit.
                    if (this.autoRender && !this.updateQueued) {
                        getCommander().getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GraphViewerController.this.populateViewer();
                            }
                        });
                        this.drawSemaphore.acquire();
                    }
                } else {
                    // A null response is treated as a failure and handled by the catch below.
                    throw new Exception("Load model return data is null");
                }
            } catch (Exception e) {
                Log.d("Exception", "Load model exception   " + e.getMessage());
                if (getCallback() != null && !this.closed) {
                    getCallback().applyBasic(getDocumentContext());
                }
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    return;
                }
                return;
            }
            // The renderer is reset and bound to this controller before each parse;
            // reportGraphType then reads its index.
            this.renderState.reset();
            this.renderState.setController(this);
            try {
                setParsed(false);
                if (((ReportDocument) this.model).getResponseJson() != null) {
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(((ReportDocument) this.model).getResponseJson().getBytes());
                    graphJsonReader = new GraphJsonReader(byteArrayInputStream, this);
                    Log.d("GraphPerformanceTest", Thread.currentThread().getName() + "   parser json begin");
                    jsonParsed = graphJsonReader.parse();
                    reportGraphType(getRenderState().index);
                } else {
                    jsonParsed = false;
                }
                setParsed(true);
                // After a successful parse, the overlay is invalidated and the thread waits on
                // drawSemaphore. waitingForDraw tells reset to release an extra permit, so this
                // wait ends if the controller is destroyed.
                if (jsonParsed && !this.isDestroyed && this.overlayView != null) {
                    this.waitingForDraw = true;
                    this.overlayView.postInvalidate();
                    this.drawSemaphore.acquire();
                    this.waitingForDraw = false;
                }
            } catch (Exception e) {
                Log.d("Exception", Thread.currentThread().getName() + "Parser json Exception catch :  " + e.getMessage());
                if (getCallback() != null) {
                    getCallback().applyBasic(getDocumentContext());
                }
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    return;
                }
                return;
            }
            // The callback is not cleared here; drawInTexture later gives it applyExtended and
            // clears it.
            if (getCallback() != null) {
                getCallback().applyBasic(getDocumentContext());
            }
            return;
        }
        // The image path fetches only when no response is cached or an update was requested;
        // otherwise it re-parses the cached JSON.
        if (((ReportDocument) this.model).getResponseJson() == null || this.updateRequested) {
            // A false value means a fetch is already running, so this call returns without
            // touching the callback.
            if (!this.loadingInProgress) {
                return;
            }
            this.loadingInProgress = false;
            this.viewerReady = false;
            final Semaphore semaphore2 = new Semaphore(0);
            try {
                ServerRequests.getGraphImage(getCommander().getActivity(), (MstrApplication) getCommander().getActivity().getApplication(), this.model.getDefinition().getDocumentId(), (TitledElement) this.model.getStyle(), ((ReportDocument) this.model).getIndex(), Commander.isTabletLayout(), this.documentContext, this.fullRender, this.forceRefresh, new ResponseCallback() {
                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void returnResponse(String response, boolean success) {
                        // A failed fetch stores nothing. Any earlier cached response survives, so
                        // the null check below fails only when there was none.
                        if (success) {
                            ((ReportDocument) GraphViewerController.this.model).setResponseJson(response);
                        }
                        semaphore2.release();
                    }
                });
                semaphore2.acquire();
                if (((ReportDocument) this.model).getResponseJson() == null) {
                    throw new Exception();
                }
            } catch (Exception ex) {
                // Restored so a later call may fetch again.
                this.loadingInProgress = true;
                if (getCallback() != null && !this.closed) {
                    getCallback().applyBasic(getDocumentContext());
                }
                if (ex instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    return;
                }
                return;
            }
        }
        // Restores labels that were stopped for a relayout.
        if (this.needsLayoutUpdate) {
            runAnimator();
        }
        boolean imageJsonParsed;
        try {
            this.last_updateTime = System.currentTimeMillis();
            if (this.renderState == null) {
                this.renderState = new GraphRenderer();
            } else {
                this.renderState.reset();
            }
            this.renderState.setController(this);
            // parsed stays false until the parse completes, and the current selection label and
            // key are forgotten.
            this.parsed = false;
            this.selectionLabel = null;
            this.selectionKey = null;
            this.closed = false;
            ByteArrayInputStream byteArrayInputStream2 = new ByteArrayInputStream(((ReportDocument) this.model).getResponseJson().getBytes());
            imageJsonParsed = new GraphJsonReader(byteArrayInputStream2, this).parse();
            setParsed(true);
        } catch (Exception e) {
            Log.d("Exception", Thread.currentThread().getName() + "Parser image json Exception catch :  " + e.getMessage());
            imageJsonParsed = false;
        }
        // A failed parse drops the renderer, so getRenderState returns null afterwards.
        if (!imageJsonParsed) {
            this.renderState = null;
        }
        // viewerReady is set whether or not the parse worked, and loadingInProgress is restored so
        // later calls can fetch.
        this.viewerReady = true;
        this.updateRequested = false;
        this.loadingInProgress = true;
        if (getCallback() != null && !this.closed) {
            getCallback().applyBasic(getDocumentContext());
        }
        // Asks the container to repaint from whatever renderer state now exists.
        this.graphView.postInvalidate();
    }

    /**
     * Replays a remembered tap with runNow true and then forgets it. selectAtPoint is
     * asynchronous, so its callback may set pendingPoint again.
     */
    public void applyPendingPoint() {
        if (this.pendingPoint == null) {
            return;
        }
        Point point = new Point(this.pendingPoint.x, this.pendingPoint.y);
        selectAtPoint(point.x, point.y, true);
        this.pendingPoint = null;
    }

    public void refreshHost() {
        this.host.notifyListener();
    }

    /**
     * Entry point for redraws. Outside the default app mode only the current document updates, and
     * while the commander is busy the request is recorded for onProgressEnded. If no draw is
     * running, the flags are set and graphUpdateTask starts in the background when on screen;
     * otherwise updateDeferred makes the running draw replay the request.
     */
    public void requestGraphUpdate() {
        if (MstrApplication.getInstance().getAppState().getMode() != SeparatorNode.Default && !isCurrentDocument()) {
            return;
        }
        if (this.paused) {
            this.updatePending = true;
            return;
        }
        if (this.notDrawing) {
            Log.d("GraphPerformanceTest", Thread.currentThread().getName() + "   DoGraphUpdate Start");
            this.updateRequested = true;
            this.updateQueued = true;
            this.updateDeferred = false;
            // Off screen the flags stay set but nothing runs until a later request or event starts
            // the work.
            if (isOnScreen()) {
                BackgroundExecutor.execute(this.graphUpdateTask);
                return;
            }
            return;
        }
        Log.d("GraphPerformanceTest", Thread.currentThread().getName() + "   DoGraphUpdate wait");
        this.updateDeferred = true;
    }

    /**
     * Re-reads the rectangle from the host and switches to partial rendering. For a selected
     * context whose layout no longer matches, it stops the labels while remembering they were
     * showing, clears selections and lays the views out again. The runnable runs next, and a
     * dirty, on-screen context restarts the animation unless one is already marked as running.
     */
    public void onDeviceRotated(Runnable runnable) {
        this.bounds = new RectF(this.host.getSecondaryRect());
        this.fullRender = false;
        if (this.documentContext.selected && this.graphView != null && !boundsMatchLayout(this.bounds)) {
            Log.d("GraphPerformanceTest", "onDeviceDidRotate");
            this.needsLayoutUpdate = isAnimating();
            if (this.needsLayoutUpdate) {
                stopAnimation();
            }
            clearSelections();
            layoutViews();
        }
        if (runnable != null) {
            runnable.run();
        }
        if (isOnScreen() && this.documentContext.isDirty() && !this.animating) {
            startGraphAnimation();
        }
    }

    public GraphRenderer getRenderState() {
        return this.renderState;
    }

    public void onPause() {
    }

    /**
     * Sends the tap to the server and handles the answer in a callback. Identical shapes close the
     * info windows, and new shapes with a title update the overlay, info windows and popup. A
     * result without a title closes the info windows, keeps the previous selections and may replay
     * the remembered point.
     */
    public void selectAtPoint(final int x, final int y, final boolean runNow) {
        try {
            this.lastPoint = new Point(x, y);
            ServerRequests.handleSelectableTap((MstrApplication) getCommander().getActivity().getApplication(), (TitledElement) this.model.getStyle(), ((ReportDocument) this.model).getIndex(), x, y, new ResponseCallback() {
                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void returnResponse(String response, boolean success) {
                    if (success) {
                        GraphViewerController.this.jsonData = response;
                        // Kept so the comparison and the no-title branch can restore the earlier
                        // list.
                        ArrayList<Shape> previousSelections = GraphViewerController.this.selections;
                        GraphViewerController.this.parseSelectionJson();
                        // If parsing fails, selections is still previousSelections, so a non-null
                        // list matches itself and the info windows close.
                        if (GraphViewerController.this.sameSelections(previousSelections)) {
                            GraphViewerController.this.closeInfoWindows();
                        } else if (GraphViewerController.this.hasTitle) {
                            GraphViewerController.this.updateSelectionList();
                            GraphViewerController.this.addInfoWindows(GraphViewerController.this.objectId);
                            if (GraphViewerController.this.selections != null && GraphViewerController.this.selections.size() > 0) {
                                GraphViewerController.this.buildPopup(GraphViewerController.this.lastPoint, GraphViewerController.this.infoWindowTarget, GraphViewerController.this.keyContext, GraphViewerController.this.ctrlKeys, runNow);
                            }
                            if (GraphViewerController.this.selections != null && GraphViewerController.this.selections.size() > 0) {
                                // A first shape that is not yet selected keeps the tap point, so
                                // applyPendingPoint can replay it.
                                if (!GraphViewerController.this.selections.get(0).isSelected()) {
                                    GraphViewerController.this.pendingPoint = GraphViewerController.this.lastPoint;
                                } else {
                                    GraphViewerController.this.pendingPoint = null;
                                }
                            }
                        } else {
                            GraphViewerController.this.closeInfoWindows();
                            GraphViewerController.this.selections = previousSelections;
                            if (GraphViewerController.this.hasPendingPoint) {
                                GraphViewerController.this.applyPendingPoint();
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Creates the LabelController on first use and tells it to save its labels.
     */
    public void runAnimator() {
        if (this.animator == null) {
            this.animator = new LabelController(this);
        }
        this.animator.saveLabels();
    }

    /**
     * Only HighLightView instances are removed and any other view is ignored, matching
     * addInfoView.
     */
    public void removeInfoView(View view) {
        if (view instanceof HighLightView) {
            this.graphView.removeView(view);
        }
    }

    public void setFullRender(boolean fullRender) {
        this.fullRender = fullRender;
    }

    /**
     * False until an animator exists; after that it reflects whether the animator's labels are
     * showing, not the animating field.
     */
    public boolean isAnimating() {
        LabelController labelController = this.animator;
        if (labelController == null) {
            return false;
        }
        return labelController.isShowing();
    }

    public void setAutoRender(boolean autoRender) {
        this.autoRender = autoRender;
    }

    public void setParsed(boolean parsed) {
        this.parsed = parsed;
    }

    public void setPendingSelections(ArrayList<Shape> pendingSelections) {
        this.pendingSelections = pendingSelections;
    }

    /**
     * Reads one JSON object and sets drawEnabled false when its "transparent" member is the string
     * "1", and true for any other string; other members are skipped. Lenient mode lets JsonReader
     * accept loosely formed JSON.
     */
    public void parseTransparent(String json) throws IOException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(json.getBytes());
        JsonReader jsonReader = new JsonReader(new InputStreamReader(byteArrayInputStream, "UTF-8"));
        jsonReader.setLenient(true);
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            if (jsonReader.nextName().equals("transparent")) {
                String nextString = jsonReader.nextString();
                if (nextString.equals("1")) {
                    this.drawEnabled = false;
                } else {
                    this.drawEnabled = true;
                }
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
        jsonReader.close();
    }

    /**
     * Creates the LabelController on first use and asks it for labels at the given point.
     */
    public void animateTo(int x, int y) {
        if (this.animator == null) {
            this.animator = new LabelController(this);
        }
        this.animator.requestLabels(x, y);
    }

    public void setRenderReady(boolean renderReady) {
        this.renderReady = renderReady;
    }

    /**
     * Updates the renderer's index, page limit and redraw flag and schedules a repaint; any
     * exception, for example from a null renderer, is dropped.
     */
    public void setGraphSize(int currentIndex, int pageLimit) {
        try {
            this.renderState.setCurrentIndex(currentIndex);
            this.renderState.setPageLimit(pageLimit);
            this.renderState.setForceRedraw(true);
            getGraphView().postInvalidate();
        } catch (Exception e) {
        }
    }

    /**
     * Only HighLightView overlays are added; other views are ignored.
     */
    public void addInfoView(View view, RelativeLayout.LayoutParams layoutParams) {
        if (view instanceof HighLightView) {
            this.graphView.addView(view, layoutParams);
        }
    }

    public void setUpdateQueued(boolean updateQueued) {
        this.updateQueued = updateQueued;
    }

    /**
     * Works like onDeviceRotated without the selected check, the runnable or the animation
     * restart. bounds is always refreshed, and the views are laid out again only when graphView
     * exists and its layout no longer matches.
     */
    public void alignLayout() {
        this.bounds = new RectF(this.host.getSecondaryRect());
        if (this.graphView == null) {
            return;
        }
        if (!boundsMatchLayout(this.bounds)) {
            Log.d("GraphPerformanceTest", "align");
            this.needsLayoutUpdate = isAnimating();
            if (this.needsLayoutUpdate) {
                stopAnimation();
            }
            clearSelections();
            layoutViews();
        }
    }

    /**
     * The alpha is stored even without a texture view, so populateViewer applies it later; an
     * existing texture view is also made visible.
     */
    public void setOverlayAlpha(float alpha) {
        this.alpha = alpha;
        if (this.textureView != null) {
            this.textureView.setVisibility(View.VISIBLE);
            this.textureView.setAlpha(alpha);
        }
    }

    /**
     * Marks the animation as running. Without texture drawing the container animates itself;
     * otherwise a background draw starts, which draws only if an update is queued.
     */
    public void startGraphAnimation() {
        this.animating = true;
        Log.d("GraphPerformanceTest", "startGraphAnimation");
        if (!this.drawEnabled) {
            this.graphView.setGraphAnimationEnable(true);
            this.graphView.invalidate();
        } else {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    GraphViewerController.this.drawInTexture();
                }
            });
        }
    }

    /**
     * Places the container at the full bounds first. In portrait tablet layout it then shortens
     * bounds to width squared over height before sizing the inner views; for example, 800 by 1200
     * becomes 800 by about 533. Shortened bounds are no longer portrait, so repeated calls do not
     * shrink them again.
     */
    protected void layoutViews() {
        this.host.placeView(this.graphView, this.bounds);
        if (Commander.isTabletLayout() && this.bounds.height() > this.bounds.width()) {
            this.bounds.bottom = this.bounds.top + ((this.bounds.width() * this.bounds.width()) / this.bounds.height());
        }
        // Inner views sit at the container's origin with the possibly shortened size.
        RectF innerRect = new RectF(0.0f, 0.0f, this.bounds.width(), this.bounds.height());
        if (this.textureView != null) {
            this.host.placeView(this.textureView, innerRect);
        }
        if (this.overlayView != null) {
            this.host.placeView(this.overlayView, innerRect);
        }
    }

    public void clearCallback() {
        this.callback = null;
    }

    /**
     * Must run before any layout, loading or selection work, because it creates graphView, bounds,
     * the info window listener and savedSelections.
     */
    public void initView() {
        this.graphView = new GraphViewerContainer(getCommander().getActivity(), this);
        this.bounds = new RectF(this.host.getSecondaryRect());
        this.host.placeView(this.graphView, this.bounds);
        this.viewerReady = false;
        this.forceRefresh = false;
        this.infoWindowListener = new InfoWindowViewerController.LifecycleListener() {
            @Override
            public void onWillShow(InfoWindowViewerController infoWindowViewerController) {
                // The saved list is null for a key that was never dismissed, and removeSelections
                // ignores null.
                GraphViewerController.this.removeSelections(GraphViewerController.this.savedSelections.get(infoWindowViewerController.getInfoWindowNode().getKey()));
            }

            @Override
            public void onWillDismiss(InfoWindowViewerController infoWindowViewerController) {
                // Stores a shallow copy: a new list holding the same shapes, so later changes to
                // selections do not alter what is saved.
                GraphViewerController.this.savedSelections.put(infoWindowViewerController.getInfoWindowNode().getKey(), GraphViewerController.this.getSelectionsCopy());
            }
        };
        this.savedSelections = new HashMap();
        this.infoWindows = null;
    }

    public RectF getBounds() {
        return this.bounds;
    }

    public Commander getCommander() {
        return this.commander;
    }

    public OverlayController getSelectionManager() {
        return this.selectionManager;
    }

    public LabelController getAnimator() {
        return this.animator;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public com.ralrerix.android.ui.view.GraphViewerContainer getGraphView() {
        return this.graphView;
    }

    /**
     * Ends the paused state and replays at most one update recorded while paused.
     */
    @Override
    public void onProgressEnded() {
        this.paused = false;
        if (!this.updatePending) {
            return;
        }
        this.updatePending = false;
        requestGraphUpdate();
    }

    /**
     * Does nothing until an animator exists.
     */
    public void stopAnimation() {
        if (this.animator == null) {
            return;
        }
        getAnimator().hideLabels();
    }

    /**
     * Returns null unless a texture exists, no draw is running, and the context is enabled and
     * ready. The texture is read at its size scaled by scaleX and scaleY, and grown if needed to cover the
     * visible rectangle. The text overlay is then painted on top, and the selection overlay too
     * unless uncropped is true. Only when uncropped is false is the result cropped to the visible part.
     */
    public Bitmap captureBitmap(boolean uncropped, float scaleX, float scaleY) {
        GraphTextureView textureView = getTextureView();
        // Returns null while a draw runs, so the frame is not read in the middle of a render.
        if (textureView != null && this.notDrawing && isContextReady()) {
            Rect visibleRect = new Rect();
            Point globalOffset = new Point();
            if (!textureView.getGlobalVisibleRect(visibleRect, globalOffset)) {
                return null;
            }
            // Converts the visible rectangle from screen coordinates to view-local coordinates.
            visibleRect.offset(-globalOffset.x, -globalOffset.y);
            // The capture grows to at least the visible rectangle; for example, a 400-by-300 view
            // at scale 0.5 gives 200 by 150, which widens to 400 if the visible right edge is 400.
            Rect captureRect = new Rect(0, 0, Math.round(textureView.getWidth() * scaleX), Math.round(textureView.getHeight() * scaleY));
            int right = captureRect.right;
            int visibleRight = visibleRect.right;
            if (right < visibleRight) {
                right = visibleRight;
            }
            captureRect.right = right;
            int bottom = captureRect.bottom;
            int visibleBottom = visibleRect.bottom;
            if (bottom < visibleBottom) {
                bottom = visibleBottom;
            }
            captureRect.bottom = bottom;
            Bitmap bitmap = textureView.getBitmap(captureRect.width(), captureRect.height());
            if (bitmap == null) {
                return null;
            }
            Canvas canvas = new Canvas(bitmap);
            // The text overlay is drawn into its own bitmap at the same scale and then composited
            // over the texture frame.
            Bitmap overlayBitmap = Bitmap.createBitmap(captureRect.width(), captureRect.height(), Bitmap.Config.ARGB_8888);
            Canvas overlayCanvas = new Canvas(overlayBitmap);
            overlayCanvas.scale(scaleX, scaleY);
            getOverlayView().draw(overlayCanvas);
            canvas.drawBitmap(overlayBitmap, 0.0f, 0.0f, null);
            if (uncropped) {
                // With uncropped true, the full uncropped bitmap is returned, without the selection
                // overlay.
                return bitmap;
            }
            if (getSelectionManager() != null && getSelectionManager().getOverlay() != null) {
                Bitmap selectionBitmap = Bitmap.createBitmap(captureRect.width(), captureRect.height(), Bitmap.Config.ARGB_8888);
                Canvas selectionCanvas = new Canvas(selectionBitmap);
                selectionCanvas.scale(scaleX, scaleY);
                getSelectionManager().getOverlay().draw(selectionCanvas);
                canvas.drawBitmap(selectionBitmap, 0.0f, 0.0f, null);
            }
            // Crops to the visible rectangle in view-local coordinates.
            return Bitmap.createBitmap(bitmap, visibleRect.left, visibleRect.top, visibleRect.width(), visibleRect.height());
        }
        return null;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Hides the texture while the activity is stopped; onActivityResumed shows it again.
        if (getTextureView() != null) {
            getTextureView().setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    public GridGraphViewerController getHost() {
        return this.host;
    }

    @Override
    public void onProgressStarted() {
        this.paused = true;
    }

    public ViewController.ControllerVisitor getCallback() {
        return this.callback;
    }

    /**
     * Returns a shallow copy, a new list holding the same Shape objects, or null when there are no
     * selections.
     */
    public ArrayList<Shape> getSelectionsCopy() {
        if (this.selections == null) {
            return null;
        }
        return (ArrayList) this.selections.clone();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (getTextureView() != null) {
            getTextureView().setVisibility(View.VISIBLE);
        }
    }

    public boolean isViewerReady() {
        return this.viewerReady;
    }

    /**
     * Unregisters listeners, stops the labels and marks the controller destroyed. It then releases
     * drawSemaphore, twice if loadGraph is waiting for the overlay draw, so a blocked background
     * thread can finish. If a draw is running, it sends a stop request and sleeps 100 ms, ignoring
     * the response.
     */
    @Override
    public void reset() {
        this.commander.removeProgressListener(this);
        this.commander.getActivity().removeActivityListener(this);
        stopAnimation();
        if (this.infoWindows != null) {
            for (int i = 0; i < this.infoWindows.size(); i++) {
                this.infoWindows.get(i).removeLifecycleListener(this.infoWindowListener);
            }
        }
        // Set before the semaphore is released, so a woken loadGraph skips the overlay wait and
        // drawInTexture skips drawing.
        this.isDestroyed = true;
        if (this.waitingForDraw) {
            this.drawSemaphore.release();
        }
        try {
            Log.d("GraphPerformanceTest", toString() + "destroy controller  release!");
            this.drawSemaphore.release();
            if (this.notDrawing) {
                return;
            }
            int sliceId = ((ReportDocument) this.model).getIndex();
            if (Commander.isTabletLayout()) {
                // In tablet layout the stop request is sent with slice id -1 rather than the
                // report's own slice id.
                sliceId = -1;
            }
            ServerRequests.stopGraphRendering((MstrApplication) getCommander().getActivity().getApplication(), (TitledElement) this.model.getStyle(), sliceId, new ResponseCallback() {
                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void returnResponse(String response, boolean success) {
                }
            });
            Thread.sleep(100L);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public ReportNode getModel() {
        return this.model;
    }

    public VisualizationController getDocumentContext() {
        return this.documentContext;
    }

    public GraphTextViewer getOverlayView() {
        return this.overlayView;
    }

    public GraphTextureView getTextureView() {
        return this.textureView;
    }

    /**
     * Takes an optional callback from params under "HANDLE_EVENT_CALLBACK". A reload happens only
     * when auto rendering is off and the container is attached, the context highlighted and ready;
     * otherwise the callback gets applyAll at once and is cleared.
     */
    public void handleEvent(HashMap<String, Object> params) {
        this.callback = null;
        if (params != null) {
            this.callback = (ViewController.ControllerVisitor) params.get("HANDLE_EVENT_CALLBACK");
        }
        if (!this.autoRender && this.graphView.isAttached() && this.documentContext.isHighlighted() && isContextReady()) {
            this.forceRefresh = true;
            // animating is cleared, but needsLayoutUpdate reads whether the animator's labels are
            // showing.
            this.animating = false;
            this.needsLayoutUpdate = isAnimating();
            if (this.needsLayoutUpdate) {
                stopAnimation();
            }
            clearSelections();
            // Queued with full rendering. Off screen the context is marked not loaded and the
            // callback finishes now; on screen loadGraph runs in the background.
            this.updateQueued = true;
            this.fullRender = true;
            if (!isOnScreen()) {
                this.documentContext.setLoaded(false);
                if (this.callback != null) {
                    this.callback.applyAll(getDocumentContext());
                    this.callback = null;
                    return;
                }
                return;
            }
            // This task runs only loadGraph and does not call drawInTexture; the callback stays
            // set for a later draw.
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    GraphViewerController.this.loadGraph();
                }
            });
            return;
        }
        if (this.callback != null) {
            this.callback.applyAll(getDocumentContext());
            this.callback = null;
        }
    }

    /**
     * Walks up to the nearest CachedPanelController. With none, this counts as the current
     * document; otherwise the data service's document id must equal that panel's page id.
     */
    boolean isCurrentDocument() {
        ViewController parentGroup = getDocumentContext().getParentGroup();
        while (parentGroup != null && !(parentGroup instanceof CachedPanelController)) {
            parentGroup = parentGroup.getParentGroup();
        }
        if (parentGroup == null) {
            return true;
        }
        return TextUtils.equals(getCommander().getDataService().getDocumentId(), ((PageNode) ((CachedPanelController) parentGroup).model.getStyle()).getPageId());
    }

    public boolean isSupported() {
        return true;
    }

    public boolean isAutoRender() {
        return this.autoRender;
    }

    public boolean isDrawEnabled() {
        return this.drawEnabled;
    }

    /**
     * Does nothing before an overlay controller exists, so selections are kept in that case;
     * otherwise both lists are dropped and the overlay removed.
     */
    public void clearSelections() {
        if (this.selectionManager == null) {
            return;
        }
        this.selections = null;
        this.pendingSelections = null;
        this.selectionManager.removeOverlay();
    }

    public boolean isParsed() {
        return this.parsed;
    }

    /**
     * Keeps, in order, each current selection that equals none of the given shapes, then rebuilds
     * the overlay; for example, [A, B, C] minus [B] leaves [A, C]. A null argument, or no current
     * selections, leaves everything unchanged.
     */
    public void removeSelections(ArrayList<Shape> shapes) {
        if (shapes != null) {
            if (this.selections == null) {
                return;
            }
            ArrayList<Shape> kept = new ArrayList<>();
            for (int i = 0; i < this.selections.size(); i++) {
                int j = 0;
                while (true) {
                    if (j >= shapes.size()) {
                        kept.add(this.selections.get(i));
                        break;
                    } else if (this.selections.get(i).equals(shapes.get(j))) {
                        break;
                    } else {
                        j++;
                    }
                }
            }
            this.selections = kept;
            updateSelectionList();
        }
    }

    public boolean isWaitingForDraw() {
        return this.waitingForDraw;
    }
}
