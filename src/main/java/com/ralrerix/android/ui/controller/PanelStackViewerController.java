/*
 * Shows one panel of a panel stack at a time, the child selected by the node's info text, inside a
 * PanelStackViewer. switchPanel leads to a UI-thread step where prepareSwitch files the outgoing
 * panel in the CachedPanelController, removePanelView detaches it, panelIndex is updated and
 * showPanelAt reattaches a cached panel or renders one with a DocumentViewerController. Render
 * phase 100 and commander events inside the stack call scheduleCacheSave, which after 200 ms
 * snapshots the visible panel on the UI thread and writes it to an image file in the background
 * through pendingBitmap and pendingCacheKey. The other methods size the panel area from padding,
 * borders, title height and shadow.
 */
package com.ralrerix.android.ui.controller;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.core.ElementInfo;
import app.core.ElementNode;
import app.core.InfoWindowNode;
import app.core.InfoWindowSettings;
import app.core.NodeContainer;
import app.core.NodeProperties;
import app.core.PageNode;
import app.core.ReportNode;
import app.core.SectionType;
import app.core.TextNode;
import app.core.TitledNode;
import app.data.FileUtils;
import app.data.StyleUtils;
import app.routing.BorderDrawable;
import app.routing.DeviceUtils;
import app.task2.Manipulation;
import app.task2.SelectorSelectionTask;
import app.task2.SwitchPanelTask;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.HighlightContainer;
import com.ralrerix.android.ui.view.Highlightable;
import com.ralrerix.android.ui.view.PagingScrollView;
import com.ralrerix.android.ui.view.PanelStackViewer;
import com.ralrerix.android.ui.view.PanelViewer;
import com.ralrerix.android.ui.view.TitleBarViewer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PanelStackViewerController extends
		BaseViewerController implements Commander.SelectionListener {

	/**
	 * scheduleRefresh gates the cache save after render phase 100 and after commander events;
	 * allowScroll is handed to the container in finishCachedSwitch; suppressRefresh is set by
	 * switchPanel so the next event batch skips its save and clears the flag.
	 */
	boolean scheduleRefresh = true, allowScroll, suppressRefresh;
	boolean cacheEnabled = false;
	/**
	 * Index of the panel currently attached; -1 until createView or a switch sets it, and
	 * removePanelView relies on it still naming the outgoing panel.
	 */
	int panelIndex = -1;
	/**
	 * Created only when usesPanelLayoutHelper is true in the constructor, so every use checks for
	 * null first.
	 */
	TitleBuilder panelLayoutHelper;
	InfoWindowSettings panelModel;
	/**
	 * Kept so onDestroy can unregister the same listener instance.
	 */
	Commander.CommanderListener commanderListener;
	protected boolean layoutEnabled;
	private final String JPEG_SUFFIX = ".jpg";
	private final String PNG_SUFFIX = ".png";
	private final int JPEG_QUALITY = 90;
	/**
	 * Handed from BitmapCacheSaveTask.onPreExecute on the UI thread to its doInBackground; both
	 * are cleared once the bitmap is saved or the task is cancelled.
	 */
	private Bitmap pendingBitmap = null;
	private String pendingCacheKey = null;
	/**
	 * Replaced on each scheduleCacheSave; the runnable is posted to the panel view and
	 * cancelPendingSave removes it again.
	 */
	BitmapCacheSaveTask saveTask;
	Runnable saveDelayRunnable = null;
	/**
	 * Start time of the switch being measured for the debug log; -1 means no measurement is
	 * pending.
	 */
	long switchStartTime = -1;
	/**
	 * Integer downscale factor per cache key, written in renderPanelBitmap and read through
	 * getScale.
	 */
	private Map<String, Integer> scaleByKey = new HashMap<String, Integer>();
	boolean hasLinkedPanels = false;
	/** Set for embedded stacks, which float over the page as overlays. */
	boolean floating = false;
	
	PanelStackViewerController(Commander commander, ReportNode element) {
		// panelModel must be set before usesPanelLayoutHelper and isEmbedded run, since both read
		// it.
		super(commander, element);
		panelModel = (InfoWindowSettings) element.getStyle();
		layoutEnabled = panelModel.hasHeaderOffset();
		// Evaluated before setFloating below, so isOverlay is still false here and embedded stacks
		// are excluded only through isEmbedded.
		if (usesPanelLayoutHelper()) {
			panelLayoutHelper = new TitleBuilder(element, this);
			panelLayoutHelper.setTitle(getPanelTitle());
		}
		setRoot(true);
		if (isEmbedded()) {
			setExpanded(true);
			setFloating(true);
		}
		// Deletes any stored image for every panel key in both orientations before this instance
		// saves its own.
		deleteCachedImages();
		setAllowScroll(getPanelModel().isFixed());
		updateLinkedPanelFlag();
		registerCommanderListener();
		setCacheEnabled(true);
		setScheduleRefresh(true);
	}
	
	/**
	 * Outcome of the cache half of a switch, used on the UI thread in onPostExecute.
	 */
	private class SwitchResult {
		/**
		 * nextPanel is the panel to attach, null when showPanelAt must find or render it;
		 * extraPanels are panels handed in during an evicting switch that still receive
		 * prepareLayout; changed is true when the outgoing panel went into the cache.
		 */
		public SectionLayoutController nextPanel;
		public ArrayList<SectionLayoutController> extraPanels;
		public boolean changed = false;
	}
	
	/**
	 * The cache bookkeeping, view removal and attach all run in onPostExecute on the UI thread,
	 * so two switches never touch the cache or panel index at the same time.
	 */
	public void loadPanelAsync(final int index, final boolean evict,
			final ControllerVisitor callback, final SectionLayoutController panel) {
		// doInBackground does no work, so everything happens in onPostExecute, which AsyncTask
		// runs on the UI thread.
		new AsyncTask<Void, Void, SwitchResult>() {
			@Override
			protected SwitchResult doInBackground(Void... arg0) {
				return null;
			}

			@Override
			protected void onPostExecute(SwitchResult result) {
				// doInBackground always returns null, so the result is computed here on the UI
				// thread.
				result = prepareSwitch(evict, panel, isCacheEnabled());
				if (result.extraPanels != null) {
					for (int i=0;i<result.extraPanels.size();i++) {
						result.extraPanels.get(i).prepareLayout();
					}
				}
				// Must precede setPanelIndex, because removePanelView finds the outgoing panel by
				// the old panelIndex; a cached outgoing panel skips prepareLayout.
				removePanelView(result.changed);
				setPanelIndex(index);
				showPanelAt(result.nextPanel, index, evict, callback);
				// Runs after the new panel is attached so the title text and background match it.
				updatePanelLayout();
			}
		}.execute(new Void[]{null, null});
	}

	/**
	 * Without a cache or an outgoing panel, returns no change, no extras and the given panel
	 * unchanged. Otherwise, a non-evicting switch looks up a cached panel for the current key and
	 * page index and takes it out of the cache with replaced false; an evicting switch removes
	 * that cache entry, moves the given panel to extraPanels and clears nextPanel so showPanelAt
	 * renders anew. In both cases the outgoing panel is then offered to cacheChild, and a true
	 * return sets changed.
	 */
	public SwitchResult prepareSwitch(boolean evict, SectionLayoutController panel, boolean isCacheEnabled) {
		SectionLayoutController child = findPanelById(getPanelIndex());
		SwitchResult result = new SwitchResult();
		ArrayList<SectionLayoutController> extraPanels = new ArrayList<SectionLayoutController>();
		boolean changed = false;
		if (child != null && isCacheEnabled) {
			int index = getCurrentPageIndex();
			CachedPanelController cachePanel = getState().getRootController().getActiveLayout();
			boolean replaced = true;
			if (!evict) {
				if (panel == null) {
					panel = cachePanel.findChild(getCurrentKey(), index);
				}
				if (panel != null) {
					cachePanel.removeChild(getCurrentKey(), index, false, false);
					replaced = false;
				}
				
			} else {
				cachePanel.removeChild(getCurrentKey(), index, true, false);
				if (panel != null) {
					extraPanels.add(panel);
					panel = null;
				}
			}
			if (cachePanel.cacheChild(child, replaced)) {
				changed = true;
			}
		}
		
		result.changed = changed;
		result.extraPanels = extraPanels;
		result.nextPanel = panel;
		return result;
	}
	
	/**
	 * A request for the already attached index starts no load and only applies the visitor to this
	 * controller right away.
	 */
	public void switchPanel(final int index, final boolean evict, final ControllerVisitor callback,
			final SectionLayoutController panel) {
		if (getPanelIndex() != index) {
			// Makes the next onAllEventsHandled batch skip its cache save and reset this flag.
			suppressRefresh = true;
			loadPanelAsync(index, evict, callback, panel);
		} else {
			if (callback != null) {
				callback.applyAll(this);
			}
		}
	}
	
	/**
	 * Two-step snapshot save: onPreExecute renders the visible panel into pendingBitmap on the UI
	 * thread, and doInBackground writes it under pendingCacheKey and then recycles it.
	 */
	public class BitmapCacheSaveTask extends AsyncTask<Void, Integer, Long> {

		@Override
		protected Long doInBackground(Void... arg0) {
			DocumentViewerActivity activity = null;
			if (getCommander() != null && getCommander().getActivity() != null) {
				activity = getCommander().getActivity();
			}
			// Copies the shared fields into locals before use, since onDestroy also clears them.
			Bitmap bitmap = pendingBitmap;
			String cacheKey = pendingCacheKey;
			if (!isCancelled() && activity != null && bitmap != null && cacheKey != null) {
				FileUtils.saveBitmap(activity, bitmap, cacheKey, JPEG_QUALITY);
			}
			// Recycled whether or not it was saved, so a skipped save still frees the bitmap.
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			pendingBitmap = null;
			pendingCacheKey = null;
			return 1L;
		}
		
		@Override  
	    protected void onPostExecute(Long result) {  
	        super.onPostExecute(result);
	        
	    }
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isCancelled()) {
				// The key comes from the model's current panel index; removing its old scale entry
				// lets renderPanelBitmap store a fresh one.
				pendingCacheKey = getPageImagePathFor(PanelStackViewerController.this, getCurrentPanelIndex());
				scaleByKey.remove(pendingCacheKey);
				if (pendingCacheKey != null && pendingCacheKey.length() > 0) {
					pendingBitmap = renderPanelBitmap(getCommander().getActivity());
				}
			} else {
				// A cancelled task releases any bitmap left from an earlier pre-execute and clears
				// the key.
				if (pendingBitmap != null && !pendingBitmap.isRecycled()) {
					pendingBitmap.recycle();
				}
				pendingBitmap = null;
				pendingCacheKey = null;
			}
		}
	}
	
	/**
	 * Cancels a running save with interruption and drops the delayed runnable; the runnable is
	 * unposted only when the panel view still exists, but the reference is cleared either way.
	 */
	private void cancelPendingSave() {
		if (saveTask != null) {
			saveTask.cancel(true);
			saveTask = null;
		}
		if (saveDelayRunnable != null) {
			if (getPanelView() != null) {
				getPanelView().removeCallbacks(saveDelayRunnable);
			}
			saveDelayRunnable = null;
		}
	}
	
	/**
	 * Debounces saves: each call cancels the previous one and posts a new runnable 200 ms later,
	 * so a burst of calls ends in a single save. A new task is created every time because an
	 * AsyncTask can be executed only once. The panel view must exist here.
	 */
	private void scheduleCacheSave() {
		cancelPendingSave();
		saveTask = new BitmapCacheSaveTask();
		saveDelayRunnable = new Runnable() {
			
			@Override
			public void run() {
				// When the delay ends and isTouchable() returns true, this snapshot is dropped.
				if (!isTouchable()) {
					saveTask.execute(new Void[]{null, null});
				}
			}
		};
		getPanelView().postDelayed(saveDelayRunnable, 200);
	}
	
	/**
	 * Static pass-throughs to private state and methods; the listeners in this class use
	 * triggerCacheSave, triggerHideLoading and getCurrentPageIndexOf, and the save task uses
	 * getPageImagePathFor.
	 */
	static String getPendingCacheKey(PanelStackViewerController controller) {
		return controller.pendingCacheKey;
	}
	
	static void setPendingCacheKey(PanelStackViewerController controller, String key) {
		controller.pendingCacheKey = key;
	}
	
	static Bitmap getPendingBitmap(PanelStackViewerController controller) {
		return controller.pendingBitmap;
	}
	
	static void setPendingBitmap(PanelStackViewerController controller, Bitmap bitmap) {
		controller.pendingBitmap = bitmap;
	}
	
	static Map getScaleByKey(PanelStackViewerController controller) {
		return controller.scaleByKey;
	}
	
	static int getCurrentPageIndexOf(PanelStackViewerController controller) {
		return controller.getCurrentPageIndex();
	}
	
	static void triggerCacheSave(PanelStackViewerController controller) {
		controller.scheduleCacheSave();
	}
	
	/**
	 * Refreshes the title text with 18 dp horizontal padding, the same value createView and
	 * relayoutPanelView use, then the panel view background.
	 */
	private void updatePanelLayout() {
		if (getPanelLayoutHelper() != null) {
			TitleBarViewer v = getPanelLayoutHelper().getTitleView();
			int padding = StyleUtils.dpToPixelsRounded(18, getContext());
			v.setPadding(padding, 0, padding, 0);
			v.setTitle(getPanelTitle());
		}
		if (isEmbedded()) {
			getInfoWindowViewer().clearPanelStack();
		}
		getPanelView().updateBackground();
	}
	
	static void triggerLayoutUpdate(PanelStackViewerController controller) {
		controller.updatePanelLayout();
	}
	
	/**
	 * Only invalidates the panel view's border, and does nothing when no view exists.
	 */
	private void hideLoadingIndicator() {
		if (getPanelView() != null) {
			getPanelView().invalidateBorder();
		}
	}
	static void triggerHideLoading(PanelStackViewerController controller) {
		controller.hideLoadingIndicator();
	}
	
	static String getPageImagePathFor(PanelStackViewerController controller, int index) {
		return controller.getPageImagePath(index);
	}
	
	private DocumentViewerActivity getViewerActivity() {
		if (getCommander() != null && getCommander().getActivity() != null) {
			return getCommander().getActivity();
		} else {
			return null;
		}
	}
	
	/**
	 * Linear search over the stack's children for the first whose title equals the given one,
	 * returning its element text; null for a null stack, no children or no match. Each child's
	 * style is cast to TitledNode.
	 */
	public static String getPanelIdByTitle(InfoWindowNode panelSet, String title) {
		if (panelSet != null) {
			List<ReportNode> panels = panelSet.getChildren();
			for (int i=0;panels != null && i<panels.size();i++) {
				TitledNode panel = (TitledNode) (panels.get(i).getStyle());
				if (panel.getTitle().equals(title)) {
					return panel.getElementText();
				}
			}
		}
		return null;
	}
	
	// Draws the visible panel, its backgrounds and overlay graphs into a bitmap for the image cache
	public Bitmap renderPanelBitmap(Activity activity) {
		// Renders the panel the model selects now, not necessarily the one at panelIndex.
		SectionLayoutController panel = findPanelById(getCurrentPanelIndex());
		Bitmap bitmap = null;
		Highlightable layoutView = panel != null ? panel.getLayoutView() : null;
		View view = layoutView != null ? (PanelViewer) layoutView : null;
		// Returns null while paging is in progress or when the panel has no view.
		if (view != null && !getPanelView().isPagingInProgress()) {
			// Takes the larger of the view size and the configured panel size, so a view not yet
			// laid out still yields a full-size image.
			int width = Math.max(view.getWidth(), getPanelView().getPanelWidthInPixel());
			int height = Math.max(view.getHeight(), getPanelView().getPanelHeightInPixel());
			bitmap = createPanelBitmap(width, height);
			if (bitmap != null) {
				Canvas canvas = new Canvas(bitmap);
				// Maps full-size coordinates onto a reduced bitmap: 2000 px wide halved to 1000
				// gives 0.5.
				float scale = (float) bitmap.getWidth() / width;
				canvas.scale(scale, scale);
				// Stored as integer width over bitmap width, 2 in the example above and 1 when no
				// halving occurred; pendingCacheKey was set in onPreExecute just before this call.
				scaleByKey.put(pendingCacheKey, width / bitmap.getWidth());
				// A BorderDrawable is unwrapped so only its inner fill is drawn into the snapshot.
				Drawable background = getPanelView().getBackground();
				if (background != null && background instanceof BorderDrawable) {
					background = ((BorderDrawable) background).getInnerDrawable();
				}
				if (background != null) {
					background.setBounds(new Rect(0, 0, width, height));
					background.draw(canvas);
				}
				// Drawn after the stack background and before the panel view, so the panel's own
				// fill sits between the two.
				if (getPageBackground() != null) {
					Drawable pageBackground = getPageBackground();
					pageBackground.setBounds(new Rect(0, 0, width, height));
					pageBackground.draw(canvas);
				}
				view.draw(canvas);
				drawOverlayPanels(panel, canvas);
			}
		}
		return bitmap;
	}
	
	/**
	 * Key of the child at that position in the stack node; the index must lie within the child
	 * list.
	 */
	public String getPageKey(int pageIndex) {
		return getPanelKeyAt(getCurrentPanel(), pageIndex);
	}

	/**
	 * Null when there is no activity or the document has no orientation.
	 */
	private String getPageImagePath(int pageIndex) {
		DocumentViewerActivity activity = getViewerActivity();
		String path = null;
		if (activity != null && activity.getDocumentOrientation() != null) {
			int code = activity.getDocumentOrientation().getCode(); 
			path = buildPageImagePath(pageIndex, code);
		}
		return path;
	}
	
	/**
	 * Builds documentId_orientation_panelKey plus an extension: for id D, orientation code C and
	 * key K, a solid-filled panel gives D_C_K.png and any other gives D_C_K.jpg. Null without an
	 * activity or document id.
	 */
	private String buildPageImagePath(int pageIndex, int docOrientation) {
		DocumentViewerActivity activity = getViewerActivity();
		String path = null;
		if (activity != null && activity.getDocumentId() != null) {
			String ext = ".jpg";
			if (isOpaqueAt(pageIndex)) {
				ext = PNG_SUFFIX;
			}
			path = activity.getDocumentId() + "_" + docOrientation + "_" +
					getPageKey(pageIndex) + ext;
		}
		return path;
	}
	
	private Bitmap createPanelBitmap(int docWidth, int docHeight) {
		// Try to limit memory usage
		DisplayMetrics m = Resources.getSystem().getDisplayMetrics();
		// The budget is the smaller of 32 MiB and screen pixels times 8.
		int maxBitmapMem = 1024 * 1024 * 32;
		int maxScreenMem = m.widthPixels * m.heightPixels * 8;
		int scaledMem = Math.min(maxScreenMem, maxBitmapMem);
		int defaultMem = 2;
		int drawWidth = docWidth;
		int drawHeight = docHeight;
		// Null for a zero or negative size or unreadable screen metrics.
		if (drawWidth > 0 && drawHeight > 0 && m.widthPixels > 0 && m.heightPixels > 0) {
			// Both sides are halved while width times height times 2 bytes, the ARGB_4444 pixel
			// size, exceeds the budget. On a 1080 by 1920 screen the budget is 16,588,800; 3000 by
			// 4000 needs 24,000,000, so it becomes 1500 by 2000 at 6,000,000.
			while (drawWidth * drawHeight * defaultMem > scaledMem) {
				drawWidth /= 2;
				drawHeight /= 2;
			}
			Bitmap dst = null;
			if (drawHeight > 0 && drawWidth > 0) {
				dst = Bitmap.createBitmap(drawWidth,
						drawHeight,
						Bitmap.Config.ARGB_4444);
			}
			return dst;
		} else{
			return null;
		}
	}
	
	/**
	 * Draws each visualization child that is highlighted, of the special type and showing its
	 * graph, as a captured bitmap at its window position relative to the panel view: a graph at
	 * (300, 500) over a panel at (100, 200) lands at (200, 300). The canvas is returned unchanged
	 * in identity.
	 */
	private Canvas drawOverlayPanels(SectionLayoutController layout, Canvas canvas) {
		if (layout != null && layout.getLayoutView() != null) {
			PanelViewer panelView = (PanelViewer) layout.getLayoutView();
			ArrayList<ViewController> kids = layout.collectChildrenOfType(VisualizationController.class);
			for (int k=0;k<kids.size();k++) {
				if (((VisualizationController)kids.get(k)).isHighlighted() &&
					((VisualizationController)kids.get(k)).isSpecialType() &&
					((VisualizationController)kids.get(k)).getLegacyDelegate().isGraphVisible()) {
					GraphViewerController child = 
						((VisualizationController) kids.get(k)).getLegacyDelegate().getGraphPanel();
					Bitmap childBitmap = child.captureBitmap(true, 1f, 1f);
					if (childBitmap != null) {
						int[] loc = new int[2]; int[] toLoc = new int[2];
						child.getGraphView().getLocationInWindow(loc);
						panelView.getLocationInWindow(toLoc);
						canvas.drawBitmap(childBitmap, loc[0]-toLoc[0], loc[1]-toLoc[1], null);
					}
				}
			}
		}
		return canvas;
	}
	
	/**
	 * False for a null container or style, otherwise whether the style name equals the given name.
	 */
	public static boolean isNamedPanel(String name, InfoWindowNode container) {
		boolean result = false;
		if (container != null) {
			InfoWindowSettings settings = (InfoWindowSettings) container.getStyle();
			if (settings != null && settings.getName().equals(name)) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * The child whose name equals the node's info text, which is the selected panel.
	 */
	public static ReportNode getItemOf(InfoWindowNode infoWindow) {
		return infoWindow.getChildByName(infoWindow.getInfoText());
	}
	
	/**
	 * With settings offset 1 the title is the settings anchor; otherwise it is the selected
	 * child's title.
	 */
	public static String getTitleOf(InfoWindowNode panelStack) {
		String title = null;
		InfoWindowSettings settings = (InfoWindowSettings) panelStack.getStyle();
		if (settings.getOffset() == 1) {
			title = ((InfoWindowSettings) panelStack.getStyle()).getAnchor();
		} else {
			ReportNode panel = getItemOf(panelStack);
			title = ((TitledNode) panel.getStyle()).getTitle();
		}
		return title;
	}
	
	/**
	 * Returns the pinned setting; handleEventRedirect uses it to decide whether to reset to the
	 * first panel.
	 */
	public static boolean hasPanelContent(InfoWindowNode panelStack) {
		if (panelStack != null && panelStack.getStyle() != null) {
			InfoWindowSettings settings = (InfoWindowSettings) panelStack.getStyle();
			boolean result = settings.isPinned();
			return result;
		}
		return false;
	}
	
	/**
	 * Position of the child whose key equals the info text ignoring case; -1 when no child matches
	 * or the stack is null.
	 */
	public static int getPanelIndexOf(InfoWindowNode panelStack) {
		if (panelStack != null) {
			String infoText = panelStack.getInfoText();
			List<ReportNode> panels = panelStack.getChildren();
			for (int i=0;i<panels.size();i++) {
				if (panels.get(i).getKey().equalsIgnoreCase(infoText)) {
					return i;
				}
			}
		} 
		return -1;
	}
	
	/**
	 * Reads FillColor from the selected child's parent element info.
	 */
	public static boolean hasFillColor(InfoWindowNode panelStack) {
		ElementInfo info = ((TitledNode) getItemOf(panelStack).getStyle()).getElementParent();
		return info.isAttrSet("FillColor");
	}
	
	/**
	 * Returns 0 when FillColor is not set.
	 */
	public static int getFillColor(InfoWindowNode panelStack) {
		int result = 0;
		if (hasFillColor(panelStack)) {
			ElementInfo info = ((TitledNode) getItemOf(panelStack).getStyle()).getElementParent();
			result = StyleUtils.getColorProperty(null, info, "FillColor");
		}
		return result;
	}
	
	/**
	 * Nests the selected child's background inside the stack's border when the border is a
	 * BorderDrawable, otherwise returns the background alone; null when the selected child has no
	 * parent info, even if a border exists.
	 */
	public Drawable getPanelBackground() {
		Drawable drawable = null;
		DocumentViewerActivity activity = getCommander().getActivity();
		Drawable borderDrawable = StyleUtils.createBorderDrawable(this.getPanelModel().getElementParent(), activity);
		Drawable backgroundDrawable = null;
		ElementInfo backdropInfo = ((TitledNode) getCurrentItem().getStyle()).getElementParent();
		if (backdropInfo != null) {
			backgroundDrawable = StyleUtils.createBorderDrawable(backdropInfo, activity);
			if (borderDrawable != null && borderDrawable instanceof BorderDrawable) {
				((BorderDrawable) borderDrawable).setInnerDrawable(backgroundDrawable);
				drawable = borderDrawable;
			} else {
				drawable = backgroundDrawable;
			}
		}
		return drawable;
	}
	
	/**
	 * With a header offset only the top moves down by the title font size, so the height shrinks:
	 * top 10 with font size 14 becomes 24.
	 */
	public static RectF getPanelBoundsOf(InfoWindowNode panel) {
		RectF bounds = BaseElement.boundsOf(panel);
		float offset = ((InfoWindowSettings) panel.getStyle()).hasHeaderOffset() ? getTopOffsetOf(panel) : 0f;
		bounds.top += offset;
		return bounds;
	}
	
	public static float getTopOffsetOf(ReportNode panelStackViewer) {
		return TitleBuilder.getFontSize(panelStackViewer);
	}
	
	
	public String getPanelTitle() {
		return getTitleOf(getCurrentPanel());
	}
	
	
	 public static String getPanelKeyAt(InfoWindowNode infoWindow, int index) {
		 return infoWindow != null ? infoWindow.getChildren().get(index).getKey() : null;
	 }
	 
	 /**
	  * The base call always gets false; the delegate runs here only when isRoot is true, after the
	  * panel view has been relaid out when this stack is selected.
	  */
	 @Override
	 public void runAfterLayout(Runnable delegate, boolean isRoot) {
		 super.runAfterLayout(delegate, false);
		 if (isSelected() && getPanelView() != null) {
			 relayoutPanelView();
		 }
		 if (isRoot && delegate != null) {
			 delegate.run();
		 }
	 }
	 
	 /**
	  * Overlays and embedded stacks never get the title helper; others need a header offset.
	  */
	 public boolean usesPanelLayoutHelper() {
		 if (isOverlay()) {
			 return false;
		 }
		 return isLayoutEnabled() && !isEmbedded();
	 }
	 
	 public boolean isLayoutEnabled() {
		 return layoutEnabled;
	 }
	 
	 public TitleBuilder  getPanelLayoutHelper() {
		 return panelLayoutHelper;
	 }
	 
	 public InfoWindowSettings getPanelModel() {
		 return panelModel;
	 }
	 
	 public ElementInfo getPanelStyle() {
		 return getPanelModel().getElementParent();
	 } 
	 
	 public InfoWindowNode getCurrentPanel() {
		 return (InfoWindowNode) getElement();
	 }
	 
	 public ReportNode getCurrentItem() {
		 return getItemOf(getCurrentPanel());
	 }
	 
	 public String getCurrentKey() {
		 return getCurrentPanel().getInfoText();
	 }
	 
	 public int getPanelCount() {
		 if (getElement() == null)
			 return 0;
		 List<ReportNode> childElements = ((InfoWindowNode) getElement()).getChildren();
		 int panelCount = childElements != null ? childElements.size() : 0;
		 return panelCount;
	 }
	 
	 /**
	  * Matches on position among siblings, not on an id, and returns the first
	  * SectionLayoutController at that position or null.
	  */
	 public SectionLayoutController findPanelById(int panelId) {
		 for (ViewController next : getAllChildren()) {
			 if (next instanceof SectionLayoutController) {
				 SectionLayoutController child = (SectionLayoutController) next;
				 if (panelId == child.indexInSiblings()) {
					 return child;
				 }
			 }
		 }
		 return null;
	 }
	 
	 public SectionLayoutController getVisiblePanel() {
		 return findPanelById(getCurrentPanelIndex());
	 }
	 
	 /**
	  * Null until createView has installed a PanelStackViewer.
	  */
	 public PanelStackViewer getPanelView() {
		Highlightable container = getLayoutView();
		if (container instanceof PanelStackViewer) {
			return (PanelStackViewer) container;
		} else {
			return null;
		}
	}
	
	 public int getPanelIndex() {
		return panelIndex;
	}
	
	 public void setPanelIndex(int index) {
		 panelIndex = index;
	 }
	
	 /**
	  * Reads the model's selection, whereas getPanelIndex is the index actually attached; the two
	  * differ during a switch.
	  */
	 public int getCurrentPanelIndex() {
		return getPanelIndexOf(getCurrentPanel());
	}
	
	 /**
	  * Second half of every cache key used with CachedPanelController; 0 without a stack node.
	  */
	 private int getCurrentPageIndex() {
		 return getCurrentPanel() != null ? getCurrentPanel().getIndex() : 0;
	 }
	
	 /**
	  * A top-level stack is sized from its scaled margins and ignores useMargins. Otherwise width
	  * is panel width minus horizontal padding and height is panel height minus title and vertical
	  * padding, floored: 600 px minus 60 title minus 20 padding gives 520. With useMargins the
	  * area starts below the title plus top padding and after the left padding.
	  */
	 public RelativeLayout.LayoutParams createPanelLayoutParams(boolean useMargins) {
		 int width, height;
		 RelativeLayout.LayoutParams params;
		 if (isTopLevel()) {
			 RectF scaledMargins = StyleUtils.toScaledPxRect(new RectF(getMargins()), this);
			 params = new RelativeLayout.LayoutParams(Math.round(scaledMargins.width()), Math.round(scaledMargins.height()));
		 } else {
			 float dontScale = getPanelHeight();
			 int heightDeductions = getHeaderHeight();
	         float availableHeight = StyleUtils.dpToPxScaledRounded(dontScale, this) - 
	         	StyleUtils.dpToPxScaledRounded(heightDeductions, this) -
	         	getVerticalPadding(); 
	         float availableWidth = StyleUtils.dpToPxScaledRounded(getPanelWidth(), this) - getHorizontalPadding();
	         width = (int) Math.floor(availableWidth);
	         height = (int) Math.floor(availableHeight);
	         params = new RelativeLayout.LayoutParams(width, height);
		if (useMargins) {
			 Rect cardMargins = getPanelPadding();
			 params.topMargin = StyleUtils.dpToPxScaledRounded(getHeaderHeight(), this) + cardMargins.top;
			 params.leftMargin = cardMargins.left;
		 } else {
			 params.topMargin = 0;
			 params.leftMargin = 0;
		 }
		}
		 return params;
	 }
	
	 public void setAllowScroll(boolean allowScroll) {
		this.allowScroll = allowScroll;
	}
	
	 public boolean getAllowScroll() {
		return allowScroll;
	}
	
	 /**
	  * Without a scroll container the panel sits below the title and padding; in a paging scroll
	  * view it is placed in its page slot, so index 2 at width 400 starts at 800.
	  */
	 @Override
	public ViewGroup.LayoutParams createLayoutParamsFor(Highlightable layoutView) {
		 RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
		super.createLayoutParamsFor(layoutView);
		 PanelStackViewer panelView = getPanelView();
		 if (panelView != null && params != null) {
			if (!panelView.isScrollContainer()) {
				Rect panelMargins = getPanelPadding();
				params.topMargin = StyleUtils.dpToPxScaledRounded(getHeaderHeight(), this) + panelMargins.top;
				params.leftMargin = panelMargins.left;
			} else if (panelView.getExtraPanelsContainer() instanceof PagingScrollView) {
				params.leftMargin = getCurrentPanelIndex() * params.width;
			}
		}
		return params;
	}
	
	/**
	 * Replaced by FrameLayout params with the same width and height when the panel parent is not a
	 * RelativeLayout.
	 */
	@Override
	public ViewGroup.LayoutParams createLayoutParamsFor2(Highlightable layoutView) {
		ViewGroup.LayoutParams params = super.createLayoutParamsFor2(layoutView);
		View panelParent = null;
		if (getPanelView() != null) {
			panelParent = (View) getPanelView().getPanelParent();
		}
		return panelParent != null && !(panelParent instanceof RelativeLayout)
				? new FrameLayout.LayoutParams(params.width, params.height) : params;
	}
	
	/**
	 * Child views go into the panel view's panel parent, or nowhere when there is no view yet.
	 */
	@Override
	public HighlightContainer createView(ViewController child) {
		return getPanelView() != null ? getPanelView().getPanelParent() : null;
	}
	
	// Reuses a cached panel; re-renders it when the orientation changed since it was cached
	private void finishCachedSwitch(SectionLayoutController panel, float previousScale, final ControllerVisitor callback) {
		DocumentViewerActivity activity = getCommander().getActivity();
		DocumentLayoutController layout = panel.getState();
		// The document orientation is compared with the orientation the panel was laid out for; on
		// a change the panel is rebuilt after layout and the visitor then receives phases through
		// PanelRenderPhaseListener.
		if (activity != null && activity.getDocumentOrientation() != panel.getLayoutInfo() && layout != null) {
			PanelRenderRunnable renderRunnable = new PanelRenderRunnable(this, activity, layout, callback);
			// Applied before the relayout so the rebuild uses the current zoom.
			if (getZoomScale() != previousScale) {
				panel.setZoomScale(getZoomScale());
			}
			panel.runAfterLayout(renderRunnable, true);
		} else if (getZoomScale() != previousScale && activity != null && layout != null) {
			panel.setZoomScale(getZoomScale());
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PanelStackViewerController.this.setDirty(false);
					PanelStackViewerController.this.invalidateLayout();
					if (callback != null) {
						callback.applyAll(PanelStackViewerController.this);
					}
				}
			});
		} else if (callback != null) {
			callback.applyAll(this);
		}
		// Runs in every branch and needs the panel view to exist.
		getPanelView().setContainerAllowScroll(getAllowScroll());
	}
	
	/**
	 * The index text is parsed in base 10, and non-numeric text throws NumberFormatException. A
	 * request for the attached index is ignored; otherwise the switch is enqueued as a
	 * SwitchPanelTask rather than done here.
	 */
	@Override
	public void onSelectionChanged(InfoWindowNode panelStack, String indexText, HashMap<String, Object> data) {
		int index = Integer.parseInt(indexText, 10);
		if (index == getPanelIndex()) {
			return;
		}
		SwitchPanelTask task = new SwitchPanelTask(panelStack, getPageKey(index), data, this, null);
		getCommander().enqueueManipulation(task);
	}
	
	/**
	 * Looks up the stored image for a panel under the current orientation; null without an
	 * activity or path.
	 */
	public File getPanelImageFile(int index, Rect imageBounds) {
		File path = null;
		DocumentViewerActivity activity = null;
		if (getCommander() != null && getCommander().getActivity() != null) {
			activity = getCommander().getActivity();
		}
		String pageImagePath = getPageImagePath(index);
		if (activity != null && pageImagePath != null && pageImagePath.length() > 0) {
			path = FileUtils.getCachedImage(activity, pageImagePath, imageBounds);
		}
		return path;
	}
	
	/**
	 * Null without state; otherwise whatever findInfoWindowFor returns for this controller.
	 */
	public InfoWindowViewerController getInfoWindowViewer() {
		return getState() != null ? getState().findInfoWindowFor(this) : null;
	}
	
	/**
	 * A pinned stack not on its first panel is reset to panel 0 unless the event data carries a
	 * switch, either a SwitchPanelTask or a local SelectorSelectionTask. The reset is enqueued
	 * only for an info window sender or a stack sender outside an info window, copying the
	 * original task's options, yet true is returned for any sender, telling the caller not to
	 * switch.
	 */
	public static boolean handleEventRedirect(Commander commander, ViewController sender, InfoWindowNode panelStack, HashMap<String, Object> data) {
		boolean pinned = hasPanelContent(panelStack);
		boolean isPageSwitch = false;
		Manipulation task = null;
		if (data != null) {
			task = Manipulation.fromOptions(data, Manipulation.class);
			if (task != null && (task instanceof SwitchPanelTask || (task instanceof SelectorSelectionTask && ((SelectorSelectionTask)task).isLocalPu()))) {
				isPageSwitch = true;
			}
		}
		if (!isPageSwitch && pinned && getPanelIndexOf(panelStack) != 0) {
			if ((sender instanceof PanelStackViewerController ? ((PanelStackViewerController)sender).getInfoWindowViewer() == null : false) ||
					(sender instanceof InfoWindowViewerController)) {
				Manipulation manipulation = new SwitchPanelTask(panelStack, getPanelKeyAt(panelStack, 0), data, sender, null);
				if (task != null) {
					manipulation.copyFrom(task);
				}
				commander.enqueueManipulation(manipulation);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Top plus bottom padding plus the border's top and bottom widths when the style gives a
	 * BorderDrawable: 4 and 4 with 1 px borders give 10. Returns 0 when padding is disabled.
	 */
	public int getVerticalPadding() {
		if (!hasPanelPadding()) {
			return 0;
		}
		DocumentViewerActivity activity = getCommander().getActivity();
		Drawable drawBorder = StyleUtils.createBorderDrawable(getPanelStyle(), activity);
		BorderDrawable backing = drawBorder instanceof BorderDrawable ? (BorderDrawable) drawBorder : null;
		ElementInfo style = getPanelStyle();
		return Math.round(StyleUtils.getDimensionProperty(activity, style, "TopPadding") + (backing != null ? backing.getTopWidth() : 0)
				+ (StyleUtils.getDimensionProperty(activity, style, "BottomPadding") + (backing != null ? backing.getBottomWidth() : 0)));
	}
	
	/**
	 * Left plus right, built the same way as getVerticalPadding.
	 */
	public int getHorizontalPadding() {
		if (!hasPanelPadding()) {
			return 0;
		}
		DocumentViewerActivity activity = getCommander().getActivity();
		Drawable drawBorder = StyleUtils.createBorderDrawable(getPanelStyle(), activity);
		BorderDrawable backing = drawBorder instanceof BorderDrawable ? (BorderDrawable) drawBorder : null;
		ElementInfo style = getPanelStyle();
		return Math.round(StyleUtils.getDimensionProperty(activity, style, "LeftPadding") + (backing != null ? backing.getLeftWidth() : 0)
				+ (StyleUtils.getDimensionProperty(activity, style, "RightPadding") + (backing != null ? backing.getRightWidth() : 0)));
	}
	
	 /**
	  * One side's padding plus that side's border width; a property name other than the four sides
	  * gets the dimension alone.
	  */
	 public int getPaddingValue(String property) {
		float collectPadding = 0f;
		if (!hasPanelPadding()) {
			return 0;
		}
		DocumentViewerActivity activity = getCommander().getActivity();
		Drawable drawBorder = StyleUtils.createBorderDrawable(getPanelStyle(), activity);
		BorderDrawable backing = drawBorder instanceof BorderDrawable ? (BorderDrawable) drawBorder : null;
		collectPadding = StyleUtils.getDimensionProperty(activity, getPanelStyle(), property);
		if (property.equals("LeftPadding")) {
			collectPadding += backing != null ? backing.getLeftWidth() : 0;
		} else if (property.equals("RightPadding")) {
			collectPadding += backing != null ? backing.getRightWidth() : 0;
		} else if (property.equals("TopPadding")) {
			collectPadding += backing != null ? backing.getTopWidth() : 0;
		} else if (property.equals("BottomPadding")) {
			collectPadding += backing != null ? backing.getBottomWidth() : 0;
		} 
		return Math.round(collectPadding);
	 }
	 
	 /**
	  * The shadow offset is added to right and bottom even when padding is disabled, so a 3 px
	  * shadow with no padding gives (0, 0, 3, 3).
	  */
	 public Rect getPanelPadding() {
		 int left = 0;
		 int right = 0;
		 int top = 0;
		 int bottom = 0;
		 if (hasPanelPadding()) {
			 left = getPaddingValue("LeftPadding");
			 right = getPaddingValue("RightPadding");
			 top = getPaddingValue("TopPadding");
			 bottom = getPaddingValue("BottomPadding");
		 }
		 if (hasDropShadow()) {
			 // Move far right bottom down
			 right += getShadowOffsetPx();
			 bottom += getShadowOffsetPx();
		 }
		 
		 return new Rect(left, top, right, bottom);
	 }
	 
	 /**
	  * True outside an info window; inside one it follows the viewer's padding setting.
	  */
	 public boolean hasPanelPadding() {
		 return getInfoWindowViewer() == null || getInfoWindowViewer().isPaddingEnabled();
	 }
	 
	 public Rect getPanelRect() {
		 Rect rect = new Rect();
		 rect.set(0, 0, StyleUtils.dpToPxScaledRounded(getPanelWidth(), this),
				 StyleUtils.dpToPxScaledRounded(getPanelHeight(), this));
		 return rect;
	 }
	 
	 /**
	  * Area inside the padding and below the title, without the shadow: width 400 with padding 8
	  * each side spans 8 to 392.
	  */
	 public Rect getContentRect() {
		 Rect rect = new Rect();
		 rect.set(getPaddingValue("LeftPadding"),
				 StyleUtils.dpToPxScaledRounded(getHeaderHeight(), this) + getPaddingValue("TopPadding"),
				 StyleUtils.dpToPxScaledRounded(getPanelWidth(), this) - getPaddingValue("RightPadding"),
				 StyleUtils.dpToPxScaledRounded(getPanelHeight(), this) - getPaddingValue("BottomPadding"));
		 return rect;
	 }
	 
	 /**
	  * Title height in dp, 0 when there is no title helper.
	  */
	 public int getHeaderHeight() {
		 if (!usesPanelLayoutHelper()) {
			 return 0;
		 }
		 return getPanelLayoutHelper().getTitleHeight();
	 }
	 
	 /**
	  * Embedded stacks use their margins' width, others the style width; 0 when neither exists.
	  */
	 public float getPanelWidth() {
		 if (isEmbedded()) {
			 RectF margins = getMargins();
			 if (margins != null) {
				 return margins.width();
			 }
		 }
		 if (getPanelStyle() != null) {
			 return getPanelStyle().getWidthValue();
		 }
		 return 0.0F;
	 }
	 
	 /**
	  * Margins height minus the shadow reserve, which is 0 on devices with elevation.
	  */
	 public float getPanelHeight() {
		 RectF margins = getMargins();
		 if (margins != null) {
			 return margins.height() - getShadowOffset();
		 }
		 return 0.0F;
	 }
	 
	 /**
	  * Embedded stacks use the full margins height; others subtract the title from the style
	  * height.
	  */
	 public float getContentHeight() {
		 if (isEmbedded()) {
			 RectF margins = getMargins();
			 if (margins != null) {
				 return margins.height();
			 }
		 }
		 return (float) getPanelStyle().getHeightValue() - getHeaderHeight();
	 }
	 
	 /**
	  * Only stacks outside an info window whose style sets DropShadowEffect to 1.
	  */
	 public boolean hasDropShadow() {
		 ElementInfo style = getPanelStyle();
		 return getInfoWindowViewer() == null && style != null && style.getLongAttr("DropShadowEffect") == 1L;
	 }
	 
	 /**
	  * A stored depth of 0 falls back to 3.
	  */
	 public int getShadowDepth() {
		 int depth;
		 if (hasDropShadow()) {
			 depth = (int) getPanelStyle().getLongAttr("DropShadowDepth");
			 if (depth == 0) {
				 depth = 3;
			 }
		 } else {
			 depth = 0;
		 }
		 return depth;
	 }
	 
	 /**
	  * Space is reserved for the shadow only where elevation is not supported; elsewhere
	  * getElevationOffset supplies an elevation instead.
	  */
	 public int getShadowOffset() {
		 return !DeviceUtils.supportsElevation() ? getShadowDepth() : 0;
	 }
	 
	 public float getElevationOffset() {
		 return DeviceUtils.supportsElevation() ? getDefaultElevation() : 0.0F;
	 }
	 
	 public int getShadowOffsetPx() {
		 return StyleUtils.dpToPxScaledRounded(getShadowOffset(), this);
	 }
	 
	 /**
	  * Driven by the auto-placement setting; false before panelModel is set.
	  */
	 public boolean isEmbedded() {
		 InfoWindowSettings settings = panelModel;
		 return settings != null ? settings.isAutoPlacement() : false;
	 }
	 
	 // A stack sized to its content measures its panel's content.
	 public boolean needsContentMeasure() {
		 InfoWindowNode panelStack = getCurrentPanel();
		 return panelStack != null && panelStack.isSizedToContent();
	 }

	 public void setFloating(boolean floating) {
		 this.floating = floating;
	 }

	 public boolean isOverlay() {
		 return floating;
	 }

	 /**
	  * Only an overlay whose node is sized to its content, which makes createPanelLayoutParams
	  * size it from its margins.
	  */
	 public boolean isTopLevel() {
		 InfoWindowNode panelStack = getCurrentPanel();
		 return isOverlay() && panelStack != null && panelStack.isSizedToContent();
	 }
	 
	 public boolean isNamed(String name) {
		 return isNamedPanel(name, getCurrentPanel());
	 }
	 
	 /**
	  * A null style counts as solid; otherwise FillStyle must equal 1.
	  */
	 public boolean isSolidFill(ElementInfo style) {
		 return style == null || (int) style.getLongAttr("FillStyle") == 1;
	 }
	 
	 /**
	  * True without a stack node or a styled child, which makes buildPageImagePath choose .png;
	  * the index must be within the child list.
	  */
	 public boolean isOpaqueAt(int index) {
		 if (getCurrentPanel() != null) {
			 ReportNode page = getCurrentPanel().getChildren().get(index);
			 if (page != null && page.getStyle() != null) {
				 return isSolidFill(page.getStyle().getElementParent());
			 }
		 }
		 return true;
	 }
	 
	 /**
	  * Uses the child the model selects now; null when it has no parent style.
	  */
	 public Drawable getPageBackground() {
		 if (getCurrentPanel() != null) {
			 ReportNode page = getCurrentPanel().getChildren().get(getCurrentPanelIndex());
			 if (page != null && page.getStyle() != null) {
				 ElementInfo style = page.getStyle().getElementParent();
				 if (style != null) {
					 return StyleUtils.createBorderDrawable(style, getContext());
				 }
			 }
		 }
		 return null;
	 }
	 
	 public boolean isTextOverflow() {
		 return getPanelModel().getElementParent().isAttrSet("TextOverflow");
	 }
	 
	 /**
	  * With a helper, the result is the fill of the title model's parent info, and any missing
	  * link in that chain counts as solid; without one it is usesPanelLayoutHelper's value.
	  */
	 public boolean hasSolidTitleFill() {
		 boolean result = usesPanelLayoutHelper();
		 TitleBuilder helper = getPanelLayoutHelper();
		 if (helper != null) {
			 ReportNode titleElement = helper.getModel();
			 ElementNode properties = titleElement == null ? null : titleElement.getStyle();
			 ElementInfo style = properties == null ? null : properties.getElementParent();
			 result = isSolidFill(style != null ? style.getParentInfo() : null);
		 }
		 return result;
	 }
	 
	 public boolean hasLinkedPanels() {
		 return hasLinkedPanels;
	 }
	 
	 public void dismissIfEmbedded() {
		 if (isEmbedded()) {
			 getInfoWindowViewer().dismiss(true);
		 }
	 }
	 
	 public void clearExtraPanels() {
		 if (getPanelView() != null) {
			 getPanelView().clearExtraPanels();
		 }
	 }
	 
	 // Render phases of this stack's panels reach the listener through the document layout.
	 public void setRenderListener(DocumentViewerController.RenderPhaseListener listener) {
		 getState().setRenderPhaseListener(listener);
	 }

	 /**
	  * Both branches clear the document layout's phase listener before flushDeferred runs.
	  */
	 public void resetRenderListener() {
		 if (isEmbedded()) {
			 setRenderListener(null);
		 } else {
			 getState().setRenderPhaseListener(null);
		 }
		 flushDeferred();
	 }
	 
	 /**
	  * The dirty flag is set first so it is already in place when the layout refresh runs.
	  */
	 public void refreshPanel() {
		 setDirty(true);
		 getState().refreshLayout();
	 }
	 
	 /**
	  * The cache is keyed by panel key plus this stack's page index; false when there is no active
	  * cache layout.
	  */
	 public boolean isCachedPanel(String panelKey) {
		 CachedPanelController cachePanel = getState().getRootController().getActiveLayout();
		 return cachePanel != null ? cachePanel.containsChild(panelKey, getCurrentPageIndex()) : false;
	 }
	 
	 /**
	  * For each panel index, deletes the portrait and landscape paths; the extension follows
	  * isOpaqueAt at the time of the call.
	  */
	 public void deleteCachedImages() {
		 if (getCommander() != null) {
			 DocumentViewerActivity activity = getCommander().getActivity();
			 if (activity != null) {
				 for (int i = 0; i < getPanelCount(); i++) {
					 String portraitPath = buildPageImagePath(i,
							 NodeProperties.PageOrientation.EnumRWDocOrientationTypePortrait.getCode());
					 if (portraitPath != null && portraitPath.length() > 0) {
						 FileUtils.deleteCachedImage(activity, portraitPath);
					 }
					 String landscapePath = buildPageImagePath(i,
							 NodeProperties.PageOrientation.EnumRWDocOrientationTypeLandscape.getCode());
					 if (landscapePath != null && landscapePath.length() > 0) {
						 FileUtils.deleteCachedImage(activity, landscapePath);
					 }
				 }
			 }
		 }
	 }
	 
	 /**
	  * Looks up the stack's element text in the root page's child-page map and sets the flag when
	  * any entry is a linked TextNode; false when the key is absent.
	  */
	 public void updateLinkedPanelFlag() {
		 InfoWindowSettings properties = getPanelModel();
		 boolean linked = false;
		 if (properties != null) {
			 String key = properties.getElementText();
			 HashMap<String, ArrayList<ElementNode>> linkMap = ((PageNode) getState().getRootController()
					 .getActiveLayout().getElement().getStyle()).getChildPages();
			 if (linkMap != null && linkMap.containsKey(key)) {
				 ArrayList<ElementNode> list = linkMap.get(key);
				 for (int i = 0; list != null && i < list.size(); i++) {
					 ElementNode candidate = list.get(i);
					 if (candidate instanceof TextNode && ((TextNode) candidate).isLinked()) {
						 linked = true;
						 break;
					 }
				 }
			 }
		 }
		 hasLinkedPanels = linked;
	 }
	 
	 // Refreshes the cached image when a controller inside this panel stack changes
	 public void registerCommanderListener() {
		 // Listens to every event batch the commander finishes.
		 commanderListener = new Commander.NoOpCommanderListener() {
			 @Override
			 public void onAllEventsHandled(ArrayList<ViewController> controllers) {
				 // After a switch the whole batch is skipped once and the flag reset; otherwise
				 // the first non-touchable controller inside this stack ends the loop, scheduling
				 // one save when scheduleRefresh is on.
				 if (!suppressRefresh) {
					 for (int i = 0; controllers != null && i < controllers.size(); i++) {
						 ViewController controller = controllers.get(i);
						 if (!controller.isTouchable() && controller.isChildOf(PanelStackViewerController.this)) {
							 if (PanelStackViewerController.this.scheduleRefresh()) {
								 triggerCacheSave(PanelStackViewerController.this);
							 }
							 return;
						 }
					 }
					 return;
				 }
				 suppressRefresh = false;
			 }
		 };
		 getCommander().addCommanderListener(commanderListener);
	 }
	 
	 /**
	  * Leaves the cache before cancelling the save and deleting the image files, then unregisters
	  * the listener, and calls the base last.
	  */
	 @Override
	 public void onDestroy() {
		 if (isCacheEnabled()) {
			 CachedPanelController cachePanel = findContainerAncestor();
			 if (cachePanel != null) {
				 cachePanel.clearFor(this, true, false);
			 }
		 }
		 cancelPendingSave();
		 pendingBitmap = null;
		 pendingCacheKey = null;
		 deleteCachedImages();
		 if (commanderListener != null && getCommander() != null) {
			 getCommander().removeCommanderListener(commanderListener);
		 }
		 super.onDestroy();
	 }
	 
	 /**
	  * Reads from the data a switch task, or a local selector task, for eviction, start time and a
	  * ready panel, plus the visitor under HANDLE_EVENT_CALLBACK. Without a task, evict stays
	  * true, so the cache entry is dropped and the panel is rendered anew. If handleEventRedirect
	  * takes over, only the visitor runs.
	  */
	 @Override
	 public void restoreState(HashMap<String, Object> data) {
		 ControllerVisitor callback = null;
		 SectionLayoutController panel = null;
		 boolean evict = true;
		 if (data != null) {
			 SwitchPanelTask switchTask = Manipulation.fromOptions(data, SwitchPanelTask.class);
			 if (switchTask != null) {
				 evict = switchTask.isDeferred();
				 switchStartTime = switchTask.getStartTime();
				 panel = switchTask.findControllerById(getCurrentPageIndex());
			 } else {
				 SelectorSelectionTask selectorTask = Manipulation.fromOptions(data, SelectorSelectionTask.class);
				 if (selectorTask != null && selectorTask.isLocalPu()) {
					 evict = selectorTask.isDeferred();
					 switchStartTime = selectorTask.getStartTime();
					 panel = selectorTask.findControllerById(getCurrentPageIndex());
				 }
			 }
			 callback = (ControllerVisitor) data.get("HANDLE_EVENT_CALLBACK");
		 }
		 // Cleared before switchPanel, which sets it again when the index changes.
		 suppressRefresh = false;
		 if (!handleEventRedirect(getCommander(), this, getCurrentPanel(), data)) {
			 switchPanel(getCurrentPanelIndex(), evict, callback, panel);
		 } else if (callback != null) {
			 callback.applyAll(this);
		 }
	 }
	 
	 /**
	  * The view is attached before the border and title are added to it.
	  */
	 @Override
	 public void createView() {
		 DocumentViewerActivity activity = getCommander().getActivity();
		 PanelStackViewer panelView = new PanelStackViewer(activity, this);
		 panelView.setManipulateDelegate(this);
		 setView(panelView);
		 attachView();
		 updateElevation();
		 if (hasPanelPadding()) {
			 Drawable drawable = StyleUtils.createBorderDrawable(getPanelModel().getElementParent(), activity);
			 // The inner drawable is cleared so the view draws only the border; the fill comes
			 // from updateBackground.
			 if (drawable instanceof BorderDrawable) {
				 ((BorderDrawable) drawable).setInnerDrawable(null);
				 panelView.setBorderDrawable(drawable);
			 }
		 }
		 panelView.updateBackground();
		 hideLoadingIndicator();
		 if (usesPanelLayoutHelper()) {
			 // The title spans the full width (-1 is MATCH_PARENT) at the title height, inset by
			 // the panel padding.
			 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1,
					 StyleUtils.dpToPxScaledRounded(getHeaderHeight(), this));
			 Rect rect = getPanelPadding();
			 params.topMargin = rect.top;
			 params.leftMargin = rect.left;
			 params.rightMargin = rect.right;
			 View titleView = getPanelLayoutHelper().getTitleView();
			 int padding = StyleUtils.dpToPixelsRounded(18, getContext());
			 titleView.setPadding(padding, 0, padding, 0);
			 panelView.addView(titleView, params);
		 }
		 // Records the model's index as attached, so a switchPanel call for that same index only
		 // applies its visitor.
		 setPanelIndex(getCurrentPanelIndex());
	 }
	 
	 @Override
	 public void applyLayout() {
		 super.applyLayout();
		 if (getLayoutView() != null) {
			 relayoutPanelView();
		 }
	 }
	 
	 /**
	  * An overlay copies the visible panel's bounds; any other stack computes model bounds once,
	  * when none are set, widened right and down by the shadow.
	  */
	 public void computeBounds() {
		 if (isOverlay()) {
			 if (getVisiblePanel() != null) {
				 setBounds(new RectF(getVisiblePanel().getBounds()));
			 }
		 } else if (computeModelBounds() != null && getBounds() == null) {
			 RectF bounds = new RectF(computeModelBounds());
			 if (hasDropShadow()) {
				 float shadow = getShadowOffset();
				 bounds.right += shadow;
				 bounds.bottom += shadow;
			 }
			 setBounds(bounds);
		 }
	 }
	 
	 /**
	  * Reuses the title's RelativeLayout params when present so only size and margins change, then
	  * resizes the extra panels container to createPanelLayoutParams(true).
	  */
	 public void relayoutPanelView() {
		 if (usesPanelLayoutHelper()) {
			 View titleView = getPanelLayoutHelper().getTitleView();
			 int height = StyleUtils.dpToPxScaledRounded(getHeaderHeight(), this);
			 RelativeLayout.LayoutParams layoutParams;
			 if (titleView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
				 layoutParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
				 layoutParams.width = -1;
				 layoutParams.height = height;
			 } else {
				 layoutParams = new RelativeLayout.LayoutParams(-1, height);
			 }
			 Rect rect = getPanelPadding();
			 layoutParams.topMargin = rect.top;
			 layoutParams.leftMargin = rect.left;
			 layoutParams.rightMargin = rect.right;
			 int padding = StyleUtils.dpToPixelsRounded(18, getContext());
			 titleView.setPadding(padding, 0, padding, 0);
			 titleView.setLayoutParams(layoutParams);
			 getPanelLayoutHelper().refreshTitle();
		 }
		 PanelStackViewer panelView = getPanelView();
		 if (panelView != null) {
			 FrameLayout extraPanelsContainer = panelView.getExtraPanelsContainer();
			 if (extraPanelsContainer != null) {
				 panelView.updateViewLayout(extraPanelsContainer, createPanelLayoutParams(true));
			 }
			 panelView.updateCircleLayout();
		 }
		 hideLoadingIndicator();
	 }
	 
	 /**
	  * Finds the outgoing panel by panelIndex, detaches it from the controller tree and removes
	  * its view from the parent, since an Android view with a parent cannot be added to another;
	  * an uncached panel also gets prepareLayout.
	  */
	 public void removePanelView(boolean cached) {
		 SectionLayoutController panel = findPanelById(getPanelIndex());
		 if (panel != null) {
			 panel.removeFromParent();
			 if (!cached) {
				 panel.prepareLayout();
			 }
			 Highlightable layoutView = panel.getLayoutView();
			 if (layoutView != null && layoutView instanceof View) {
				 View view = (View) layoutView;
				 ViewGroup parent = (ViewGroup) view.getParent();
				 if (parent != null) {
					 parent.removeView(view);
				 }
			 }
		 }
	 }
	 
	 // Shows the panel at index, taken from the panel cache when possible, otherwise rendered anew
	 public void showPanelAt(SectionLayoutController panel, final int index, boolean evict, final ControllerVisitor callback) {
		 // With the cache disabled any given panel is dropped and rendered anew; evicting also
		 // removes the cache entry first.
		 CachedPanelController cachePanel = getState().getRootController().getActiveLayout();
		 if (isCacheEnabled()) {
			 if (!evict) {
				 if (panel == null) {
					 panel = cachePanel.findChild(getPageKey(index), getCurrentPageIndex());
				 }
			 } else {
				 cachePanel.removeChild(getPageKey(index), getCurrentPageIndex(), true, false);
				 panel = null;
			 }
		 } else {
			 panel = null;
		 }
		 // A panel is reused only when its key matches the key at index; otherwise it is rendered
		 // anew.
		 if (panel != null && panel.getElement().getKey().equals(getPageKey(index))) {
			 float previousScale = panel.getZoomScale();
			 addChild(panel);
			 getPanelView().clearExtraPanels();
			 createView(this).addHighlight(panel.getLayoutView());
			 hideLoadingIndicator();
			 finishCachedSwitch(panel, previousScale, callback);
			 // Reports the reuse to the cache under the same key and page index.
			 cachePanel.touchChild(getPageKey(index), getCurrentPageIndex());
			 // The switch time is logged once, then the start time is reset to -1.
			 if (DeviceUtils.isDebugLoggingEnabled(getContext()) && switchStartTime != -1L) {
				 Log.d("PanelStackViewer",
						 getElement().getKey() + " switch panel time duration: " + (System.currentTimeMillis() - switchStartTime) + " ms");
				 switchStartTime = -1L;
			 }
			 Log.d("CacheManager", "=== " + getPageKey(index) + "_" + getCurrentPageIndex() + " is added from cache ===");
		 } else {
			 // Phase 2 hides the loading indicator, phase 4 stops the paging scroll when
			 // scheduleRefresh is on and logs timing, and phase 100 schedules a cache save; every
			 // phase is then passed on to the visitor.
			 DocumentViewerController.RenderPhaseListener phaseListener = new DocumentViewerController.RenderPhaseListener() {
				 @Override
				 public void onDocumentRenderPhase(int phase) {
					 if (phase != 2) {
						 if (phase != 4) {
							 if (phase == 100 && PanelStackViewerController.this.scheduleRefresh()) {
								 triggerCacheSave(PanelStackViewerController.this);
							 }
						 } else {
							 if (PanelStackViewerController.this.scheduleRefresh()) {
								 PanelStackViewerController.this.getPanelView().stopPagingScroll();
							 }
							 if (PanelStackViewerController.this.isCacheEnabled()) {
								 Log.d("CacheManager",
										 "=== " + PanelStackViewerController.this.getPageKey(index) + "_"
										 + getCurrentPageIndexOf(PanelStackViewerController.this) + " render finish ===");
							 }
							 if (DeviceUtils.isDebugLoggingEnabled(PanelStackViewerController.this.getContext())
									 && PanelStackViewerController.this.switchStartTime != -1L) {
								 Log.d("PanelStackViewer",
										 PanelStackViewerController.this.getElement().getKey() + " switch panel time duration: "
										 + (System.currentTimeMillis() - PanelStackViewerController.this.switchStartTime) + " ms");
								 PanelStackViewerController.this.switchStartTime = -1L;
							 }
						 }
					 } else {
						 triggerHideLoading(PanelStackViewerController.this);
					 }
					 if (callback != null) {
						 callback.applyAt(phase, PanelStackViewerController.this);
					 }
				 }
			 };
			 // A non-interactive viewer that renders this stack's element into this controller.
			 DocumentViewerController viewer = new DocumentViewerController(getCommander());
			 viewer.setSectionContainer(this);
			 viewer.setInteractive(false);
			 viewer.setRenderListener(phaseListener);
			 // For section container nodes the child list is replaced by the selected child alone;
			 // an embedded stack other than this controller's own gets no children at all.
			 viewer.setNodeResolver(new DocumentViewerController.DefaultViewerNodeResolver() {
				 @Override
				 public ArrayList<ReportNode> getChildren(NodeContainer node) {
					 ArrayList<ReportNode> children = super.getChildren(node);
					 SectionType type = node.getStyle().getElementType();
					 if (SectionType.DssRWSectionContainer == type) {
						 children.clear();
						 InfoWindowNode panelStack = (InfoWindowNode) node;
						 InfoWindowSettings settings = (InfoWindowSettings) panelStack.getStyle();
						 if (!settings.isAutoPlacement() || settings.isAutoPlacement()
								 && panelStack.getKey().equals(PanelStackViewerController.this.getCurrentPanel().getKey())) {
							 children.add(panelStack.getChildByName(panelStack.getInfoText()));
						 }
					 }
					 return children;
				 }
			 });
			 // Builds asynchronously, so the result arrives only through the phase listener.
			 viewer.buildDocumentAsync(getElement());
		 }
	 }
	 
	 /**
	  * Exact key match over the stack's children; -1 when nothing matches or there is no element.
	  */
	 public int getPanelIndexByKey(String panelKey) {
		 if (getElement() != null) {
			 List<ReportNode> panels = ((InfoWindowNode) getElement()).getChildren();
			 for (int i = 0; i < panels.size(); i++) {
				 ReportNode panel = panels.get(i);
				 if (panel.getKey().equals(panelKey)) {
					 return i;
				 }
			 }
		 }
		 return -1;
	 }
	 
	 public boolean isCacheEnabled() {
		 return cacheEnabled;
	 }
	 
	 public void setCacheEnabled(boolean enabled) {
		 this.cacheEnabled = enabled;
	 }
	 
	 public boolean scheduleRefresh() {
		 return scheduleRefresh;
	 }
	 
	 public void setScheduleRefresh(boolean refresh) {
		 this.scheduleRefresh = refresh;
	 }
	 
	 /**
	  * Null for a null key or one that renderPanelBitmap has not drawn.
	  */
	 public Integer getScale(String key) {
		 return key != null ? scaleByKey.get(key) : null;
	 }
	 
	 /**
	  * A preview is shown when sync is set, or for a known key that is not cached;
	  * getPanelIndexByKey gives -1 for an unknown key, which is passed on unchanged.
	  */
	 public void setPreviewTo(String panelIdentifier, boolean sync) {
		 PanelStackViewer panelView = getPanelView();
		 if (panelView!= null && (sync || panelIdentifier != null && !isCachedPanel(panelIdentifier))) {
			 panelView.setPreviewAt(getPanelIndexByKey(panelIdentifier));
		 }
	 }

}
