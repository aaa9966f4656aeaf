/*
 * Controls one visualization element of a report document by routing layout, pause, restore,
 * finish and load calls to one of two delegates. The constructor picks the delegate. When
 * usesStyleDelegate holds, it builds a WidgetViewController or a subclass, chosen by the
 * document's file name, a fixed set of known styles or a class named in a bundled properties file.
 * Otherwise it builds a GridGraphViewerController. In an embedded panel stack with the top panel
 * open, it tracks info window visibility through listeners that setParentGroup attaches and
 * prepareLayout detaches. A plugin visualization list is fetched from the server on first use and
 * decides whether the style counts as server hosted.
 */
package com.ralrerix.android.ui.controller;

import android.content.res.AssetManager;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.core.ReportDocument;
import app.core.ReportNode;
import app.core.TitledElement;
import app.data.StyleUtils;
import app.grid.GridRowModel;
import app.logging.AppLog;
import app.report.XtabVisualization;
import app.routing.BorderDrawable;
import app.task2.Manipulation;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.ServerRequest;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.ui.view.Highlightable;
import com.ralrerix.android.ui.view.HighlightContainer;
import com.ralrerix.android.ui.view.ScrollableContainer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class VisualizationController extends BaseElement implements ViewController.Completable, InfoWindowViewerController.VisibilityListener
{

    /**
     * Created only in an info window context by registerCommanderListener, and nulled again by
     * unregisterCommanderListener.
     */
    protected Commander.CommanderListener commanderListener;

    /**
     * Built in initBackground only when visible on screen, so null means no border. Its widths
     * inset the frame in applyInsetsToRect and pad the viz view in applyBackgroundAndPadding.
     */
    protected BorderDrawable backgroundDrawable;
    /** Set once the first layout has been applied. */
    boolean layoutReady;
    /**
     * Styles the app handles itself; before the plugin list is loaded, a file name outside this
     * array counts as a missing plugin style.
     */
    protected String[] styleNames = {"AndroidImageMapStyle", "MicroChartsVisualizationStyle",
            "InteractiveGridAjaxVisualizationStyle", "HeatMapVisualizationStyle", "TimeSeriesAjaxVisualizationStyle",
            "MultimediaStyle", "AndroidPhotoUploaderStyle", "AndroidMapStyle", "AndroidESRIMapStyle", "ImageViewerVisualizationStyle"};
    /**
     * Set only when usesStyleDelegate is false at construction; null otherwise.
     */
    GridGraphViewerController legacyDelegate;
    /**
     * Set only when usesStyleDelegate is true at construction; it may be an instance of a class
     * named in vismapping.properties.
     */
    WidgetViewController styleDelegate;
    /**
     * Written by onShown and onHidden when the info window viewer reports a change.
     */
    protected boolean infoWindowOpen = false;
    /**
     * Set when a selection is handled while the window is closed and cleared when a manipulation
     * finishes, so isInfoWindowShowing can be true before onShown arrives.
     */
    protected boolean infoWindowPending = false;
    /**
     * Written only in an info window context; see setVisibleState.
     */
    protected boolean visibleState = false;

    /**
     * True only after a mapped class was instantiated and initialized; while true, isPluginNeeded
     * returns false.
     */
    protected boolean customStyleLoaded = false;
    protected boolean blankSpaceTapsRegistered = false;

    Callback listener;
    /**
     * Null until loadPluginVisList completes; it becomes an empty object when the reply is an
     * error or cannot be parsed.
     */
    JSONObject pluginVisList;

    /**
     * Builds exactly one delegate, then the background; the other delegate field stays null.
     */
    VisualizationController(Commander c, ReportNode reportDocument)
    {
        super(c, reportDocument);

        if (this.usesStyleDelegate())
        {
            // The file name serves both as the key into vismapping.properties and as the style
            // matched below.
            String fileName = ((ReportDocument)model).getFileName();

            Properties properties = new Properties();
            AssetManager assetManager = ((MstrApplication)getCommander().getActivity().getApplication()).getAppContext().getAssets();

            String className = "";
            // A missing asset or load error leaves className empty, and a missing key makes it
            // null; both fall through to the plain WidgetViewController.
            try (InputStream inputStream = assetManager.open("vismapping.properties"))
            {
                // load a properties file
                properties.load(inputStream);
                className = properties.getProperty(fileName);
            } catch (Exception ex)
            {
                AppLog.ignore(ex);
            }

            // Known styles are checked before the mapping, so a mapping entry for these names is
            // ignored; for example, AndroidESRIMapStyle gives a MapViewController with the flag
            // true.
            if ("AndroidMapStyle".equals(fileName))
            {
                this.styleDelegate = new MapViewController(this, false);
            }
            else if ("AndroidESRIMapStyle".equals(fileName))
            {
                this.styleDelegate = new MapViewController(this, true);
            }
            else if ("AndroidPhotoUploaderStyle".equals(fileName))
            {
                this.styleDelegate = new PhotoUploaderController(this);
            }
            else if ("MultimediaStyle".equals(fileName))
            {
                this.styleDelegate = new MultimediaWidgetController(this);
            }
            else if ("ImageViewerVisualizationStyle".equals(fileName))
            {
                this.styleDelegate = new WidgetController(this);
            }
            else if (className != null && !className.equals(""))
            {
                try
                {
                    // The mapped class must have a public no-argument constructor and extend
                    // WidgetViewController. Any failure is logged and falls back to the default
                    // WidgetViewController, leaving customStyleLoaded false.
                    Class<? extends WidgetViewController> clazz = (Class<? extends WidgetViewController>) Class.forName(className);
                    this.styleDelegate = clazz.newInstance();

                    // A reflectively built delegate gets no controller in its constructor, so it
                    // is linked here before it is used.
                    this.styleDelegate.initialize(this);
                    customStyleLoaded = true;

                } catch (Exception ex)
                {
                    AppLog.ignore(ex);
                    this.styleDelegate = new WidgetViewController(this);
                }
            }
            else
            {
                this.styleDelegate = new WidgetViewController(this);
            }
            // Records usage only for the styles listed in registerStyleEntry; for other names it
            // does nothing.
            this.registerStyleEntry(fileName);
        }
        else
        {
            this.legacyDelegate = new GridGraphViewerController(this);
        }

        initBackground();
    }

    /**
     * Subscribes to show and hide events of the info window viewer owned by the grandparent panel
     * stack; it does nothing outside an info window context.
     */
    private void attachToInfoWindow()
    {
        ViewController parent = this.getParentGroup();
        // The info window belongs to the group two levels up, not to the direct parent.
        GroupController superParent = parent == null ? null : parent.getParentGroup();
        if (!this.isInfoWindowContext() || superParent == null || !(superParent instanceof PanelStackViewerController))
            return;
        InfoWindowViewerController infoWindowViewer = ((PanelStackViewerController)superParent).getInfoWindowViewer();
        if (infoWindowViewer == null)
            return;
        infoWindowViewer.addVisibilityListener(this);
    }

    /**
     * Only two callbacks act. A selection while the window is closed marks it pending; a finished
     * manipulation clears the pending flag and the visible state.
     */
    private void registerCommanderListener()
    {
        if (!this.isInfoWindowContext())
            return;
        // Captured so the anonymous listener can pass this controller to applyVisibility.
        final VisualizationController vc = this;
        this.commanderListener = new Commander.CommanderListener()
        {

            @Override
            public void onSortHandled(ArrayList<ViewController> removedData)
            {
            }

            @Override
            public void onValueSelectionHandled(ArrayList<ViewController> viewControllers)
            {
            }

            @Override
            public void onAllEventsHandled(ArrayList<ViewController> viewControllers)
            {
            }

            @Override
            public void onInfoWindowHandled(ArrayList<ViewController> viewControllers)
            {
            }

            @Override
            public void onManipulationFinished(Manipulation manipulation)
            {
                infoWindowPending = false;
                applyVisibility(vc, false);
            }

            @Override
            public void onSelectionHandled(ArrayList<ViewController> viewControllers)
            {
                if (!infoWindowOpen)
                    infoWindowPending = true;
            }
        };
        this.getCommander().addCommanderListener(this.commanderListener);
    }

    /**
     * Adds a tracking record keyed by the element's name and key for the map, photo uploader,
     * multimedia and image viewer styles, unless an identical record exists. Other names,
     * AndroidESRIMapStyle among them, leave interfaceType null and record nothing.
     */
    private void registerStyleEntry(String styleName)
    {

        String interfaceType = null;
        String output = null;

        if (getCommander() == null || styleName == null)
        {
            return;
        }

        if ("AndroidMapStyle".equals(styleName))
        {
            output = "Map";
            interfaceType = "Widget";
        }
        else if ("AndroidPhotoUploaderStyle".equals(styleName))
        {
            output = "Photo Uploader";
            interfaceType = "Transaction";
        }
        else if ("MultimediaStyle".equals(styleName))
        {
            output = "Multimedia";
            interfaceType = "Widget";
        }
        else if ("ImageViewerVisualizationStyle".equals(styleName))
        {
            output = "Image Viewer";
            interfaceType = "Transaction";
        }

        if (interfaceType != null && output != null)
        {
            ReportNode dataToAdd = this.getElement();
            if (!getCommander().containsTrackData(dataToAdd.getName(), dataToAdd.getKey(), interfaceType, null, output))
                Commander.addTrackData(dataToAdd.getName(), dataToAdd.getKey(), interfaceType, null, output, 1L, false);
        }
    }

    /**
     * Fetches the list only while it is null. An AsyncTask sends the request with the session key
     * in the background, and the caller blocks on a zero-permit semaphore until onPostExecute
     * stores the list and releases it.
     */
    private void loadPluginVisList()
    {
        if (pluginVisList == null)
        {
            try
            {
                final Semaphore semaphore = new Semaphore(0);

                new AsyncTask<String, Void, String>()
                {

                    @Override
                    protected String doInBackground(String... params)
                    {
                        // params[0] is the session key passed to execute below.
                        ServerRequest serverRequest = new ServerRequest("", params[0], "", "", "");
                        serverRequest.addParam("taskId", "getPluginVisList");
                        SynchronousHttpRequest request = new SynchronousHttpRequest(
                                serverRequest, VisualizationController.this.getActivity());
                        return request.executeForString();
                    }

                    @Override
                    protected void onPostExecute(String s)
                    {
                        try
                        {
                            // A reply holding both the message and the status marker is treated as
                            // an error and becomes an empty list, so the list is non-null and not
                            // fetched again. A null reply throws here and ends in the catch.
                            if (s.contains("message: ") && s.contains("status: "))
                                pluginVisList = new JSONObject("{}");
                            else
                                pluginVisList = new JSONObject(s);


                            // remove these visualizations from the plugin list
                            String[] toRemove = {"VIHeatMapVisualizationStyle", "GraphMatrixVisualizationStyle", "ESRIMapVisualizationStyle", "GoogleMapVisualizationStyle",
                                    "NetworkVisualizationStyle", "ImageLayoutVisualizationStyle", "ReportTimelineAjaxVisualizationStyle",
                                    "SurveyVisualizationStyle", "visAjaxDatePicker"};
                            // Removing these keys makes isPluginStyleMissing false for them once
                            // the list is loaded.
                            for (String vis : toRemove)
                            {
                                pluginVisList.remove(vis);
                            }
                        }
                        catch (Exception e)
                        {
                            AppLog.ignore(e);
                            try
                            {
                                pluginVisList = new JSONObject("{}");
                            }
                            catch (Exception e1)
                            {
                                AppLog.ignore(e1);
                            }
                        }
                        // Reached after both the parse branch and the fallback branch, so the
                        // waiting caller is always woken once onPostExecute runs.
                        semaphore.release();

                    }
                }.execute(((MstrApplication)getCommander().getActivity().getApplication()).getSessionKey());

                // If the wait is interrupted, the interrupt flag is restored and pluginVisList may
                // still be null.
                semaphore.acquire();
            } catch (Exception e)
            {
                if (e instanceof InterruptedException)
                    Thread.currentThread().interrupt();
            }
        }

    }


    /**
     * Undoes attachToInfoWindow by walking the same parent chain.
     */
    private void detachFromInfoWindow()
    {
        ViewController parent = this.getParentGroup();
        GroupController superParent = parent == null ? null : parent.getParentGroup();
        if (!this.isInfoWindowContext() || superParent == null || !(superParent instanceof PanelStackViewerController))
            return;
        InfoWindowViewerController infoWindowViewer = ((PanelStackViewerController)superParent).getInfoWindowViewer();
        if (infoWindowViewer == null)
            return;
        infoWindowViewer.removeVisibilityListener(this);
    }

    /**
     * Nulls the field so a second call does nothing.
     */
    private void unregisterCommanderListener()
    {
        if (this.commanderListener != null)
        {
            this.getCommander().removeCommanderListener(this.commanderListener);
            this.commanderListener = null;
        }
    }

    /**
     * Outside an info window context the call is ignored, so visibleState keeps its last value.
     */
    private void setVisibleState(boolean visibleState)
    {
        if (this.isInfoWindowContext())
            this.visibleState = visibleState;
    }

    /**
     * Shrinks the margin rect by the border widths converted with toUnscaledDp and sets it as the
     * frame. For example, a left of 10 with a left border converting to 2 becomes 12. Without a
     * background drawable, the frame is left alone.
     */
    private void applyInsetsToRect()
    {
        RectF padded = getMargins();
        // Nothing happens when the element is off screen or has no margins.
        if (!this.isVisibleOnScreen() || padded == null)
            return;
        if (this.backgroundDrawable != null)
        {
            padded.left += StyleUtils.toUnscaledDp(this.backgroundDrawable.getLeftWidth(), this);
            padded.top += StyleUtils.toUnscaledDp(this.backgroundDrawable.getTopWidth(), this);
            padded.right -= StyleUtils.toUnscaledDp(this.backgroundDrawable.getRightWidth(), this);
            padded.bottom -= StyleUtils.toUnscaledDp(this.backgroundDrawable.getBottomWidth(), this);
            setFrame(padded);
        }
    }


    /**
     * Fill and borders come from the document element, so only elements visible on screen get a
     * drawable.
     */
    private void initBackground()
    {
        if (this.isVisibleOnScreen())
        {
            this.backgroundDrawable = new BorderDrawable(getContext());
            GridRowModel.applyFillAndBorders(this.backgroundDrawable, (ReportDocument)this.getElement());
        }
    }

    /**
     * The listener wiring reads the parent chain, so it must run after super stores the parent.
     */
    @Override
    public void setParentGroup(GroupController parent)
    {
        super.setParentGroup(parent);
        this.attachToInfoWindow();
        this.registerCommanderListener();
    }

    /**
     * Only the style delegate shows a chart tooltip; the legacy path does nothing here.
     */
    @Override
    public void onCompleted()
    {
        if (this.usesStyleDelegate())
        {
            this.styleDelegate.hideChartTooltip();
        }
    }

    /**
     * super always gets false for loadContent. This method runs finishRunnable itself only when
     * loadContent is true: the style path runs it right after loadAllPages, and the legacy path
     * hands it to renderWithCallback.
     */
    @Override
    public void runAfterLayout(Runnable finishRunnable, boolean loadContent)
    {
        super.runAfterLayout(finishRunnable, false);
        if (usesStyleDelegate())
        {
            getStyleDelegate().loadAllPages();
            if (loadContent && finishRunnable != null)
                finishRunnable.run();
        }
        else
        {
            boolean useFinishRunnable = loadContent && finishRunnable != null;
            Runnable runnable = useFinishRunnable ? finishRunnable : null;
            this.getLegacyDelegate().renderWithCallback(runnable);
        }
    }


    /**
     * The style delegate refreshes its view, while the legacy delegate is suspended.
     */
    @Override
    public void resetState()
    {
        if (this.usesStyleDelegate())
            getStyleDelegate().refreshView();
        else
        {
            this.getLegacyDelegate().suspend();
        }
    }

    /**
     * Style delegate controllers never report done; legacy ones report done once their graph is
     * visible.
     */
    @Override
    public boolean isDone()
    {
        if (usesStyleDelegate())
            return false;
        else
        {
            return this.getLegacyDelegate().isGraphVisible();
        }
    }

    /**
     * In an info window context this marks the controller visible again after release.
     */
    @Override
    public void release()
    {
        super.release();
        this.setVisibleState(true);
    }

    /**
     * Clears both the open flag and the visible state, so isInfoWindowShowing turns false even
     * when a selection is pending.
     */
    @Override
    public void onHidden(InfoWindowViewerController window)
    {
        this.infoWindowOpen = false;
        this.setVisibleState(false);
    }

    @Override
    public void onShown(InfoWindowViewerController window)
    {
        this.infoWindowOpen = true;
    }

    /**
     * Tears down the delegate and both listeners before super; setParentGroup wires the listeners
     * again later.
     */
    @Override
    public void prepareLayout()
    {
        if (usesStyleDelegate())
            getStyleDelegate().reset();
        else
            this.getLegacyDelegate().destroy();
        this.unregisterCommanderListener();
        this.detachFromInfoWindow();
        super.prepareLayout();
    }

    public GridGraphViewerController getLegacyDelegate()
    {
        return legacyDelegate;
    }

    /**
     * Unlike isInfoWindowContext, this ignores whether the top panel is open; it needs only an
     * embedded panel stack two levels up.
     */
    public InfoWindowViewerController getInfoWindowViewer()
    {
        ViewController parent = this.getParentGroup();
        GroupController superParent = parent == null ? null : parent.getParentGroup();
        if (superParent instanceof PanelStackViewerController)
        {
            PanelStackViewerController psvc = (PanelStackViewerController)superParent;
            if (psvc.isEmbedded())
            {
                return psvc.getInfoWindowViewer();
            }
        }
        return null;
    }

    public ViewController.Callback getListener()
    {
        return listener;
    }

    /**
     * Accepts the value either nested in an object of the same name or as a plain string. For
     * {"A":{"A":"x"}}, key A gives x. A missing key, a wrong type or a null list gives null.
     */
    public String getPluginString(String key)
    {
        try
        {
            if (getPluginVisList().optJSONObject(key) != null)
            {
                return getPluginVisList().optJSONObject(key).getString(key);
            }
            return getPluginVisList().getString(key);
        }
        catch (Exception e)
        {
            return null;
        }

    }

    /**
     * The first call may block while the list is fetched.
     */
    public JSONObject getPluginVisList()
    {
        loadPluginVisList();
        return pluginVisList;
    }

    /**
     * Only the legacy delegate redraws its graph here.
     */
    @Override
    public void finish()
    {
        if (!usesStyleDelegate())
            this.getLegacyDelegate().refreshGraph();
    }

    public WidgetViewController getStyleDelegate()
    {
        return styleDelegate;
    }

    /**
     * Builds layout params that make the view fill its parent, using frame params when the
     * container has a scroll wrapper and linear params otherwise.
     *
     * @return LayoutParams that make the child the size of the parent, or null without a container.
     */
    @Override
    public ViewGroup.LayoutParams getLayoutParams()
    {
        ScrollableContainer parent = getVizView();
        if (parent != null)
        {
            ViewGroup.LayoutParams layoutParams;
            if (parent.hasScrollWrapper())
            {
                layoutParams = new FrameLayout.LayoutParams(0, 0);
            }
            else
            {
                layoutParams = new LinearLayout.LayoutParams(0, 0);
            }

            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            return layoutParams;
        }
        else
        {
            return null;
        }

    }

    /**
     * Needs an info window context, the visible state, and the window open or pending; a selection
     * handled while closed makes this true before onShown.
     */
    public boolean isInfoWindowShowing()
    {
        return this.isInfoWindowContext() && (this.infoWindowOpen || this.infoWindowPending) && this.visibleState;
    }


    /**
     * True only for element index 115, a file name outside styleNames, a style absent from the
     * loaded plugin list and no mapped class. The list is loaded first so isPluginStyleMissing
     * checks the server list.
     */
    public boolean isPluginNeeded()
    {
        boolean specialType = this.getElement().getStyle().getElementIndex() == 115;
        boolean isStyle = Arrays.asList(styleNames).contains(((ReportDocument)model).getFileName());

        this.loadPluginVisList();

        return specialType && !isStyle && !isPluginStyleMissing() && !customStyleLoaded;
    }

    /**
     * Event parameters go to whichever delegate exists, then the title is refreshed from the
     * style.
     */
    @Override
    public void restoreState(HashMap<String, Object> params)
    {
        if (this.usesStyleDelegate())
        {
            this.getStyleDelegate().handleWidgetEvent(params);
        }
        else
        {
            this.getLegacyDelegate().dispatchParams(params);
        }
        this.refreshTitle();
    }

    /**
     * A style that is not bundled with the app is a plugin whose page the server hosts.
     */
    public boolean isServerHosted()
    {
        // The answer can change after the first load: before it, any style outside styleNames
        // counts as server hosted.
        return isPluginStyleMissing();
    }

    /**
     * The widget page asks to be told of taps on the blank space around its content.
     */
    public void registerForBlankSpaceTaps()
    {
        this.blankSpaceTapsRegistered = true;
    }

    public void unregisterForBlankSpaceTaps()
    {
        this.blankSpaceTapsRegistered = false;
    }

    public boolean isSpecialType()
    {
        int elementIndex = this.getElement().getStyle().getElementIndex();
        return elementIndex == 521 || elementIndex == 522 || elementIndex == 527;
    }

    public boolean isInfoWindowContext()
    {
        if (this.getState().isTopPanelOpen())
        {
            ViewController parent = this.getParentGroup();
            GroupController superParent = parent == null ? null : parent.getParentGroup();
            if (superParent != null && superParent instanceof PanelStackViewerController)
            {
                return ((PanelStackViewerController)superParent).isEmbedded();
            }
        }

        return false;
    }

    /**
     * Never starts a load. Once the list exists, membership in it decides; before that, the
     * styleNames array does.
     */
    public boolean isPluginStyleMissing()
    {
        if (pluginVisList != null)
        {
            String style = ((ReportDocument)model).getFileName();
            return pluginVisList.has(style);
        }

        return !Arrays.asList(styleNames).contains(((ReportDocument)model).getFileName());
    }

    public boolean isNotReady()
    {
        if (model == null)
        {
            return false;
        }

        final boolean vizNotEmpty = !((XtabVisualization)this.getElement()).isVisEmpty();
        return vizNotEmpty;
    }

    /**
     * Read from the style on every call; the branching methods rely on it matching the answer at
     * construction, since only that delegate was built.
     */
    public boolean usesStyleDelegate()
    {
        int elementIndex = this.getElement().getStyle().getElementIndex();
        boolean isWidget = elementIndex == 113 || elementIndex == 115;
        return isWidget;
    }

    /**
     * When visible on screen, a fresh viz view wraps the delegate's content view; otherwise the
     * content view becomes this element's view. In both cases the outermost view is added to the
     * widget's highlight container.
     */
    @Override
    public void pause()
    {
        if (this.isVisibleOnScreen())
        {
            // Stores the new view in the field first, because applyBackgroundAndPadding reads
            // vizView.
            this.setView(this.vizView = this.createVizView());
            this.applyBackgroundAndPadding();
            this.refreshTitle();
        }
        else
        {
            this.vizView = null;
        }

        Highlightable webView;

        if (!usesStyleDelegate())
        {
            getLegacyDelegate().refreshLayout();
            webView = getLegacyDelegate().createContentView();
        }
        else
        {
            webView = getStyleDelegate().createWebView();
        }

        HighlightContainer container = getWidget();
        ScrollableContainer vizView = this.vizView;
        if (vizView != null)
        {
            vizView.addHighlight(webView);
            container.addHighlight(this.vizView);
        }
        else
        {
            this.setView(webView);
            container.addHighlight(webView);
        }

        this.updateElevation();
    }

    /**
     * Padding by the raw border widths keeps content inside the drawn border; it needs both the
     * view and the drawable.
     */
    public void applyBackgroundAndPadding()
    {
        if (this.vizView != null && this.backgroundDrawable != null)
        {
            this.vizView.setBackgroundDrawable(this.backgroundDrawable);
            this.vizView.setPadding(
                    this.backgroundDrawable.getLeftWidth(),
                    this.backgroundDrawable.getTopWidth(),
                    this.backgroundDrawable.getRightWidth(),
                    this.backgroundDrawable.getBottomWidth());
        }
    }

    /**
     * super computes the layout first, then the frame is inset by the borders, and only then does
     * the delegate react to the new size.
     */
    @Override
    public void applyLayout()
    {
        super.applyLayout();
        this.applyInsetsToRect();

        if (this.usesStyleDelegate())
            getStyleDelegate().onSizeChanged();
        else
            this.getLegacyDelegate().refreshLayout();
        layoutReady = true;
    }

    /**
     * True when the visualization draws no border of its own (no background drawable), so its
     * content uses the whole frame.
     */
    public boolean isBorderless()
    {
        return this.backgroundDrawable == null;
    }

    /**
     * True while the document is shown full screen.
     */
    public boolean isMaximized()
    {
        DocumentLayoutController state = this.getState();
        return state != null && state.isFullScreenMode();
    }

    /**
     * Inside an info window a grid may still size itself to its content in a fit-to-screen layout.
     */
    public boolean isAutoSizeAllowed()
    {
        return this.isInfoWindowContext();
    }

    /**
     * Used by the commander listener to clear the visible state once a manipulation finishes.
     */
    static void applyVisibility(VisualizationController vc, boolean b)
    {
        vc.setVisibleState(b);
    }

    @Override
    public void hide()
    {
        if (!this.isVisibleOnScreen())
        {
            super.hide();
        }
    }

    /**
     * Does nothing unless needsScaleHelper holds and a scale helper exists. It casts the style to
     * TitledElement and copies its title into both the helper and its title view.
     */
    public void refreshTitle()
    {
        if (this.needsScaleHelper() && this.scaleHelper != null)
        {
            TitledElement te = (TitledElement)this.getElement().getStyle();
            this.scaleHelper.setTitle(te.getTitle());
            this.scaleHelper.getTitleView().setTitle(te.getTitle());
            this.scaleHelper.refreshTitle();
        }
    }

    @Override
    public boolean needsScaleHelper()
    {
        return this.isScrollable() && this.model.getStyle().isElementEnabled();
    }

    /**
     * The style delegate loads its pages, while the legacy delegate clears its layers.
     */
    @Override
    public void onLoadModel()
    {
        if (this.usesStyleDelegate())
            getStyleDelegate().loadAllPages();
        else
            this.getLegacyDelegate().clearLayers();
    }

    /**
     * Stores the callback that getListener returns.
     */
    @Override
    public void setCallback(Callback callback)
    {
        listener = callback;
    }

}
