/*
 * Drives a map visualization. The constructor builds either a marker configuration or a plain
 * layer configuration from the document JSON, and registers the controller with the host state
 * when the document has a map layer. createWebView returns the map widget when Play services
 * report availability; otherwise it returns an inflated fallback widget, first offering an install
 * dialog for recoverable errors. Tapping a marker queues a group-by change keyed on the tapped
 * row, with an InfoWindowRunnable as its cancel action. That runnable builds or re-shows a popover
 * info window anchored at the stored touch point. registerMapListener and unregisterMapListener
 * push this controller onto the host viewer stack and pop it off, and refreshMap acts only while
 * it is registered.
 */
package com.ralrerix.android.ui.controller;

import com.ralrerix.android.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.view.BaseContainer;
import com.ralrerix.android.ui.view.widget.BaseWidgetLayout;
import com.ralrerix.android.ui.view.widget.GridAxisModel;
import com.ralrerix.android.ui.view.widget.InflatedWidget;
import com.ralrerix.android.ui.view.widget.MapWidget;
import app.core.NodeProperties;
import app.core.PageNode;
import app.core.ReportDocument;
import app.core.ReportDocumentView;
import app.core.SectionNode;
import app.data.IntentUtils;
import app.data.StyleUtils;
import app.heatmap.MapLayerConfig;
import app.heatmap.MarkerConfig;
import app.heatmap.PropertyStore;
import app.logging.AppLog;
import com.google.android.gms.maps.model.Marker;
import app.services.PlayServices;
import app.task2.ChangeGroupByManipulation;
import app.task2.Manipulation;
import toast.ToastMaker;

import java.util.HashMap;
import java.util.List;

public class MapViewController extends WidgetViewController {
	/**
	 * Chosen once in the constructor: a MarkerConfig when isMarker is true, otherwise a
	 * MapLayerConfig. getMapData returns it.
	 */
	protected MapLayerConfig mapLayerConfig;
	protected Configuration configuration;
	protected PropertyStore locale;
	private DraggableInfoWindowController mapHelper;
	/**
	 * Screen point of the last marker tap, set by showInfoWindowAt. updateInfoWindowVisibility
	 * reads its x and y, so a tap must come before the popover is shown.
	 */
	private Point touchPoint;
	/**
	 * Created in the viewer-ready callback the first time InfoWindowRunnable runs, then reused on
	 * later runs.
	 */
	private PopoverController infoWindow;
	private MapWidget mapWidget;
	private InflatedWidget fallbackWidget;
	/**
	 * True while this controller sits on the host viewer stack. It keeps the register and
	 * unregister calls from pushing twice or popping an entry that was never pushed.
	 */
	private boolean registered = false;
	/**
	 * Null until isRowAxisEnabled first computes it; after that the cached value is returned.
	 */
	private Boolean rowAxisEnabled;
	/**
	 * Null until isHasMapLayer first computes it; after that the cached value is returned.
	 */
	private Boolean mapLayerCache;

	public MapViewController(VisualizationController host, boolean isMarker) {
		super(host);
		this.locale = PropertyStore.from(((ReportDocument) model)
				.getDocumentJson());
		this.mapHelper = new DraggableInfoWindowController(host);

		this.configuration = getContext().getResources().getConfiguration();
		String sessionKey = ((MstrApplication)context.getApplicationContext()).getSessionKeyHash();
		if (isMarker) {
			this.mapLayerConfig = new MarkerConfig(getContext(), this.model,
					this.locale, StyleUtils.getAppLocale(), sessionKey);
		} else {
			this.mapLayerConfig = new MapLayerConfig(getContext(), this.model,
					this.locale, StyleUtils.getAppLocale(), sessionKey);
		}

		// Only documents with a map layer are added to the host state; reset removes the
		// controller again.
		if (isHasMapLayer()) {
			getHost().getState().addMapController(this);
		}
	}

	private NodeProperties getDocumentModel() {
		return getCommander().getRootController().getDocumentModel();
	}

	/**
	 * Walks every installed package and returns the enabled flag of the first one whose name
	 * matches either store package. Returns false when neither is installed.
	 */
	private boolean isGoogleMarketEnabled(Context ctx) {
		PackageManager pkgMgr = ctx.getPackageManager();
		boolean result = false;
		List<PackageInfo> pkgAppsList = pkgMgr.getInstalledPackages(0);
		for (PackageInfo pkg : pkgAppsList) {
			if (pkg.packageName.equals("com.google.market") || pkg.packageName.equals("com.android.vending")) {
				result = pkg.applicationInfo.enabled;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns true only for availability code 0. Any other code returns false, and the install
	 * dialog is shown only when a store is enabled and the code is recoverable.
	 */
	private boolean checkGooglePlayServices() {
		int errorCode = PlayServices.getAvailabilityCode(context);
		if (errorCode != 0) {
			if(isGoogleMarketEnabled(context) && PlayServices.isRecoverableError(errorCode)) {
				// For a recoverable error, show the dialog.
				showGooglePlayDialog();
			}
			return false;
		}
		return true;
	}
	
	public boolean isOfflineMode() {
		return MstrApplication.getInstance().isLargeScreen();
	}

	private void showGooglePlayDialog() {
		android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(getCommander().getActivity());
		dialogBuilder.setTitle(context.getResources().getString(R.string.play_services_dialog_title));
		dialogBuilder.setMessage(context.getResources().getString(R.string.play_services_dialog_message));
		dialogBuilder.setPositiveButton(context.getResources().getString(R.string.play_services_dialog_button), createMarketClickListener());
		dialogBuilder.setCancelable(true);
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * The store check runs again at click time. If no enabled store is found, a toast is shown
	 * instead of the market intent.
	 */
	private DialogInterface.OnClickListener createMarketClickListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!isGoogleMarketEnabled(context)) {
					ToastMaker.makeText(context, R.string.market_unavailable_message,
							0).show();
				} else {
					Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
					IntentUtils.tryStartActivity(context, market);
				}
			}
		};
	}

	/**
	 * Pops the viewer stack only when registered. The flag is cleared either way, and nothing
	 * happens without a map layer.
	 */
	public synchronized void unregisterMapListener() {
		if (isHasMapLayer()) {
			if (registered) {
				host.getState().popViewerStack();
			}
			registered = false;
		}
	}

	/**
	 * Removes a listener that showInfoWindow attached to any info window of the document.
	 */
	public void unregisterInfoWindowListener(InfoWindowViewerController.LifecycleListener listener) {
		for (ViewController vc : getCommander().getRegisteredControllers()) {
			if (vc instanceof InfoWindowViewerController) {
				((InfoWindowViewerController) vc).removeLifecycleListener(listener);
			}
		}
	}

	/**
	 * Pushes onto the viewer stack only on the first call while unregistered, so repeated calls
	 * add one entry.
	 */
	public synchronized void registerMapListener() {
		if (isHasMapLayer()) {
			if (!registered) {
				host.getState().pushViewerStack(this);
			}
			registered = true;
		}
	}

	@Override
	public void handleWidgetEvent(HashMap<String, Object> params) {
		// The optional visitor stored under HANDLE_EVENT_CALLBACK goes to the map widget when one
		// exists. Without a map widget, it is applied directly to the host.
		ViewController.ControllerVisitor eventCallback = null;
		if (params != null) {
			eventCallback = (ViewController.ControllerVisitor) params.get("HANDLE_EVENT_CALLBACK");
		}
		
		if (mapLayerConfig != null)
			mapLayerConfig.resetOrder();
		if (mapWidget != null) {
			mapWidget.onMapTouched(eventCallback);
		} else if (eventCallback != null) {
			eventCallback.applyAll(getHost());
		}
	}
	
	/**
	 * Plain mode: the view has neither a map layer nor a selectable row axis.
	 */
	public boolean isPlainMode() {
		return !isHasMapLayer() && !isRowAxisEnabled();
	}

	/**
	 * Cached result, true only when at least one page is italic and the map data reports dynamic
	 * labels. Example: pages with italic flags false and true, plus dynamic labels, give true.
	 */
	public boolean isHasMapLayer() {
		if (mapLayerCache == null) {
			boolean italicPresent = false;
			for (PageNode pageInfo : this.getDocumentModel().getPageInfo().getPages()) {
				if (pageInfo.isItalic()) {
					italicPresent = true;
				}
			}
			this.mapLayerCache = italicPresent && this.getMapData().isDynamicLabels();
		}
		return mapLayerCache;
	}

	/**
	 * A negative highlight index is clamped first. For example, -1 becomes 0, and 0 is then passed
	 * to canSelect with the row axis type.
	 */
	public boolean isRowAxisEnabled() {
		if (rowAxisEnabled == null) {
			this.rowAxisEnabled = false;
			
			int index = getMapData().getHighlightIndex();
			if(index < 0)
				index = 0;
			
			rowAxisEnabled = canSelect(GridAxisModel.AxisType.EnumAxisTypeRow, 0, index);
		}
		return rowAxisEnabled;
	}
	
	@Override
	public void loadAllPages() {
		createWidgets();
	}

	
	@Override
	public void onLayoutUpdate() {
		if (registered) {
			refreshMap(false);
		}
	}

	@Override
	public void refreshView() {
		getActiveWidget().onShow();
	}

	@Override
	public void reset() {
		super.reset();
		refreshMap(false);
		if (mapHelper != null) {
			mapHelper.reset();
		}
		host.getState().removeMapController(this);
	}

	/**
	 * Each widget is created at most once and then reused. Creating the map widget also calls
	 * createWidgets.
	 */
	@Override
	public BaseWidgetLayout createWebView() {
		boolean playServices = checkGooglePlayServices();
		if (playServices) {
			if (mapWidget == null) {
				mapWidget = new MapWidget(context, this);
				createWidgets();
			}
			return mapWidget;
		} else {
			AppLog.warn("Google Services apk not found when run google map!");
			if (fallbackWidget == null) {
				fallbackWidget = new InflatedWidget(context, this);
			}
			return fallbackWidget;
		}
	}
	
	public void refreshMap(boolean showSubPrompt) {
		if (isHasMapLayer() && registered) {
			if (infoWindow != null) {
				infoWindow.dismiss();
			}
			if (mapWidget != null) {
				mapWidget.onPopoverDismissed();
			}
		}
	}
	
	public DraggableInfoWindowController getMapHelper() {
		return mapHelper;
	}

	public MapLayerConfig getMapData() {
		return mapLayerConfig;
	}

	/**
	 * The fallback widget wins when both widgets exist. The result is null before createWebView
	 * has run.
	 */
	public BaseWidgetLayout getActiveWidget() {
		BaseWidgetLayout activeWidget = null;
		if (fallbackWidget != null)
			activeWidget = fallbackWidget;
		else if (mapWidget != null)
			activeWidget = mapWidget;
		return activeWidget;
	}

	public void showInfoWindowAt(Marker tapped, Point point) {
		if (tapped == null || point == null)
			return;

		this.touchPoint = point;

		// The marker title is parsed as an integer index and mapped to a data row. A non-numeric
		// title throws NumberFormatException.
		int rowIndex = mapLayerConfig.getRowForIndex(Integer.parseInt(tapped.getTitle()));

		NodeProperties documentModel = getCommander().getRootController().getDocumentModel();

		String viewLayerId = mapLayerConfig.getLayerType();
		if (viewLayerId == null)
			return;

		ReportDocumentView viewLayer = documentModel.getData()
				.getSectionByName(viewLayerId).getView(); 
		if (viewLayer == null || viewLayer.getViewItem(0) == null)
			return;

		// The group-by key is the first view item's key, then a 0x1F separator character, then the
		// label of the tapped row.
		String key = viewLayer.getViewItem(0).getKey() + (char) 0x1F
				+ mapLayerConfig.getLabel(rowIndex);

		HashMap<String, Object> extras = new HashMap<String, Object>();

		Manipulation changeGroup = new ChangeGroupByManipulation(viewLayer, key, false, extras, getHost(), null);
		// The info window is built from the cancel action of this manipulation, so it appears only
		// through that path.
		changeGroup.setOnCancel(new InfoWindowRunnable());

		getCommander().enqueueManipulation(changeGroup);
	}

	public class InfoWindowRunnable implements Runnable {

		@Override
		public void run() {
			// The first run builds the viewer asynchronously and creates the popover inside its
			// callback. Later runs only re-show the existing popover.
			if (infoWindow == null) {
				InfoWindowViewerController.createViewer(getDocumentModel().getData().getSectionByName(
						mapLayerConfig.getLayerType()), commander,
						new InfoWindowViewerController.RenderCallback() {

							@Override
							public void onViewerReady(
									CachedPanelController panelController,
									SectionNode section) {

								if (panelController == null)
									return;

								View panelView = (View) panelController.getLayoutView();

								((ViewGroup) panelView.getParent())
										.removeView(panelView);

								BaseContainer baseContainer = new BaseContainer(
										context);
								baseContainer.addView(panelView);
								int viewColor = android.R.color.white;
								baseContainer
										.setBackgroundResource(viewColor);

								Rect sizeRect = new Rect();
								// The panel's content bounds are converted to pixels and rounded
								// into an integer rect that sizes the popover.
								RectF panelSizeRect = StyleUtils
										.dpToPxRect(panelController.getContentBounds());
								panelSizeRect.round(sizeRect);

								infoWindow = new PopoverController(
										getCommander().getActivity(),
										baseContainer,
										sizeRect.width(), sizeRect.height());
								
								infoWindow.setListener(new MapWidgetCallback());
								
								updateInfoWindowVisibility(true);
							}
						});
			} else {
				updateInfoWindowVisibility(false);
			}
		}
	}

	private void updateInfoWindowVisibility(boolean setWidgetNull) {
		if (infoWindow == null) {
			return;
		}

		// A zero-size rect at the touch point serves as the popover anchor.
		Rect touch = new Rect(touchPoint.x, touchPoint.y, touchPoint.x,
				touchPoint.y);
		infoWindow.show(getActiveWidget(), touch,
				15, true, null);

		View contentView = infoWindow.getContentView();
		View widgetView = contentView.findViewWithTag(MapWidget.TAG);
		if (widgetView == null) {
			return;
		}
		MapWidget mapWidget1 = (MapWidget) widgetView;

		final View backgroundView = infoWindow.getPopover()
				.getBackgroundContainerView();
		// The background container stays invisible and is made visible 500 ms later. The map
		// fragment is initialized only on the first show, when true is passed.
		backgroundView.setVisibility(View.INVISIBLE);
		if (setWidgetNull) {
			mapWidget1.initMapFragment();
		}

		mapWidget1.postDelayed(new Runnable() {
			@Override
			public void run() {
				backgroundView.setVisibility(View.VISIBLE);
			}
		}, 500);
	}

	/**
	 * On dismiss, the controller's own mapWidget field is notified, not the widget found inside
	 * the popover.
	 */
	public class MapWidgetCallback extends PopoverController.PopoverListenerAdapter {
		
		@Override
		public void onDismiss(PopoverController popover) {
			super.onDismiss(popover);
			mapWidget.onPopoverDismissed();
		}
	}

	/**
	 * Queues the same kind of group-by manipulation as showInfoWindowAt, but takes the view, key,
	 * controller and cancel callback as arguments.
	 */
	public static class ShowPanelTask implements Runnable {

		private ReportDocumentView dataModel;
		private String key;
		private WidgetViewController controller;
		private Runnable callback;

		public ShowPanelTask(ReportDocumentView dataModel, String key,
				WidgetViewController controller, Runnable callback) {
			this.dataModel = dataModel;
			this.key = key;
			this.controller = controller;
			this.callback = callback;
		}

		@Override
		public void run() {
			HashMap<String, Object> extras = new HashMap<String, Object>();

			Manipulation changeGroup = new ChangeGroupByManipulation(
					dataModel, key, false, extras, controller.getHost(), null);
			changeGroup.setOnCancel(callback);

			controller.getCommander().enqueueManipulation(changeGroup);
		}
	}


}
