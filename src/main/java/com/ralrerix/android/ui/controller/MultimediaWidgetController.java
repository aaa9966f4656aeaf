package com.ralrerix.android.ui.controller;

import android.graphics.RectF;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.Highlightable;
import com.ralrerix.android.ui.view.widget.GridWidget;
import com.ralrerix.android.ui.view.widget.MediaFileHandler;
import com.ralrerix.android.ui.view.widget.MediaListParser;
import app.data.StyleUtils;
import app.core.ReportDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps at most three media downloads active. Extra widgets wait in a FIFO pending list and are
 * promoted as active ones finish.
 */
public class MultimediaWidgetController extends WidgetViewController implements DocumentViewerActivity.ResultCallback {
	 
	private MediaListParser widgetManager;
	// list of tasks in download queue
	private List<MediaFileHandler> pendingWidgets = new ArrayList<MediaFileHandler>();
	// list of active tasks
	private List<MediaFileHandler> activeWidgets = new ArrayList<MediaFileHandler>();
	// count the number of active thread
	private int activeCount = 0;
	// file name for viewing content as the URL response
	private String fileName;
	
	public MultimediaWidgetController(VisualizationController controller) {
		super(controller);
	}
	
	@Override
	public void handleWidgetEvent(HashMap<String, Object> data) {
		super.handleWidgetEvent(data);
	}

	/**
	 * The visualization's view mode; 0 picks the light widget background.
	 */
	public int getViewMode() {
		return ((ReportDocument) getModel()).getViewMode();
	}

	@Override
	public void refreshLayout() {
		refreshWidget();
	}

	@Override
	public void loadAllPages() {
		super.loadAllPages();
		onAfterResume();
	}

	/**
	 * add widget to active list or pending list based on the active count
	 * @param widget
	 */
	public void addWidget(MediaFileHandler widget) {
		
		// at most three downloads run at the same time
		if (activeCount < 3) {
			activeWidgets.add(widget);
			int widgetIndex = widget.getItemIndex();
			// widgetManager is created in onViewsCreated, so adding widgets before that throws.
			widget.startDownload(widgetManager.getMediaItem(widgetIndex));
			activeCount++;
		}
		else {
			pendingWidgets.add(widget);
		}
	}

	/**
	 * This is a callback triggered whenever activity receive a response
	 *
	 */
	@Override
	public void onResult(String s) {
		MstrApplication application = (MstrApplication) getCommander().getActivity().getApplication();
		try {
			ServerRequests.doneViewingContent(application, fileName);
		} catch (ServiceException e) {
			Log.v("MultimediaWidget", "doneViewFile failed");
		}
	}

	@Override
	public void onBoundsUpdated() {
	}

	/**
	 * Only the file name is kept. fileType and url are not used here.
	 */
	public void startViewFile(String fileName, String fileType, String url) {
		this.fileName = fileName;
		
		DocumentViewerActivity activity = getCommander().getActivity();
		// Request code 11 ties the activity's result back to onResult, which reports the stored
		// fileName as done viewing.
		activity.registerResultCallback(String.valueOf(11),
						this);
	}
	
	@Override
	public void reset() {
		releaseWidgets();
		((MstrApplication) getCommander().getActivity().getApplication()).removeNetworkListener(this);
		super.reset();
	}

	public void releaseWidgets() {
		// cancel any loading thread
		for (MediaFileHandler widget : activeWidgets ) {
			
			int widgetIndex = widget.getItemIndex();
			widget.cancelDownload(widgetManager.getMediaItem(widgetIndex));
		}
		// activeCount is reset here, so later addWidget calls start from zero.
		activeCount = 0;
		activeWidgets.clear();
		pendingWidgets.clear();
	}
	
	public void toggleWidget(MediaFileHandler widget) {
		
		int widgetIndex = widget.getItemIndex();
		Map<String, String> mediaItem = widgetManager.getMediaItem(widgetIndex);
		// A pending widget is just dropped. Nothing has started for it, so there is nothing to
		// cancel and the count is unchanged.
		if (pendingWidgets.contains(widget)) {
			pendingWidgets.remove(widget);	
		}
		else {
			widget.cancelDownload(mediaItem);
			removeWidget(widget);
		}
	}
	
	// remove a completed task from the active list
	public void removeWidget(MediaFileHandler widget) {
		// This decrements without checking that the widget was active. It must be called once per
		// started download, or activeCount drifts from activeWidgets.size().
		activeCount--;
		
		// remove from active list
		if (activeWidgets.contains(widget)) {
			activeWidgets.remove(widget);
		}
		
		if (!pendingWidgets.isEmpty()) {
			// pick up the task from pending list
			MediaFileHandler nextWidget = pendingWidgets.get(0);
			if (nextWidget != null) {
				activeWidgets.add(nextWidget);
				
				int widgetIndex = nextWidget.getItemIndex();
				nextWidget.startDownload(widgetManager.getMediaItem(widgetIndex));
				activeCount++;
				pendingWidgets.remove(0);
			}
		}
	}
	
	public boolean isWidgetReady() {
		return widgetManager.isEmpty();
	}
	
	public String getMediaUrl() {
		return widgetManager.getPageUrl();
	}

	public void refreshWidget() {
		if(resizeToBounds) {
			((GridWidget)(loadingView)).onRefresh();
		}
	}

	public boolean isMediaLoaded() {
		return widgetManager.isRequiredColumnsFound();
	}
	
	public MediaListParser getWidgetManager() {
		return widgetManager;
	}

	public boolean hasMedia() {
		return widgetManager.isColumnsScanned();
	}

	public void onAfterResume() {
	}

	@Override
	public Highlightable createWebView() {
		bounds = StyleUtils.toScaledPxRect(new RectF(host.getFrame()), 
				getHost());
		this.loadingView = null;
		this.loadingView = new GridWidget(this.context, this);

		((MstrApplication) getCommander().getActivity().getApplication()).addNetworkListener(this);
		
		return (Highlightable) this.loadingView;
	}
	
	@Override
	public void onViewsCreated() {
		// get media list
        this.widgetManager = new MediaListParser(this.pageWidget);
        // The media list must be loaded before the hasMedia, isMediaLoaded and getMediaUrl queries
        // mean anything.
        widgetManager.loadMediaItems();
	}
	
	
}
