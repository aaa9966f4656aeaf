/*
 * Coordinates one visualization that shows a grid, a graph or both. It turns the page's margins
 * and title into scaled frame, title and panel rects. Calls go from the owning
 * VisualizationController into this controller and then out to GridController and
 * GraphViewerController, which read the rects back through getPrimaryRect and getSecondaryRect.
 * updateBounds must run before the panels align, which is why refreshLayout and renderWithCallback
 * call it first. Every per-mode method branches on the same view type, and any type other than 521
 * or 522 takes the two-panel branch.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;

import app.core.ReportNode;
import app.core.TitledElement;
import app.data.StyleUtils;
import com.ralrerix.android.ui.view.GridGraphViewer;
import com.ralrerix.android.ui.view.Highlightable;

import java.util.HashMap;

/**
 * Lays out a title bar plus one or two content panels inside the page frame. The view type selects
 * grid mode (521), graph mode (522) or a shared panel (527).
 */
public class GridGraphViewerController {
	protected boolean showTitle;
	protected RectF frameRect;
	protected VisualizationController pageView;
	protected Commander commander;
	protected GridController gridPanel;
	protected GraphViewerController graphPanel;
	protected ReportNode model;
	protected TitleBuilder titleBar;
	/**
	 * The grid's area in frame pixels. computeRects replaces it in grid and shared modes, and the
	 * resize methods adjust it in place.
	 */
	private RectF primaryRect;
	/**
	 * The graph's area, set by computeRects in graph and shared modes.
	 */
	private RectF secondaryRect;
	/**
	 * Height of the title row in scaled pixels, or 0 without a title; the panels start below it.
	 */
	float topOffset;

	public GridGraphViewerController(VisualizationController page) {
		this.pageView = page;
		commander = page.getCommander();
		// The model is read before readFlags, which needs it for the title flag.
		model=page.getElement();
		
		readFlags();
		if (showTitle) {
			// The title bar exists only when showTitle is true, so every other use checks titleBar
			// or showTitle first.
			titleBar = new TitleBuilder(model, page);
			// The element's style must be a TitledElement here, or the cast fails.
			TitledElement re = (TitledElement) getModel().getStyle();
			titleBar.setTitle(re.getTitle());
		}
		// gridPanel is built for grid and panel modes, and graphPanel for graph and panel modes.
		// Any other view type leaves a panel null, and the shared branches below call both panels.
		if (isGridMode() || isPanelMode())
			gridPanel = new GridController(this);
		if (isGraphMode() || isPanelMode())
			graphPanel = new GraphViewerController(this);
	}

	/**
	 * Recomputes frameRect, topOffset and the panel rects. Margins default to an empty rect when
	 * the page has none.
	 */
	private void updateBounds() {		
		// A copy of the page margins is scaled, so the page's own rect is not the one passed to
		// the conversion.
		RectF margins=new RectF();		
		if(pageView.getMargins()!=null)
			margins = new RectF(pageView.getMargins());	
	    // make margins relative to active scale
		frameRect = StyleUtils.toScaledPxRect(margins, getPageView());		
		// The title height is the title's font size converted to scaled pixels. Without a title,
		// topOffset keeps the 0 set in readFlags.
		if(titleBar!=null)
			topOffset = StyleUtils.dpToPxScaled(titleBar.getFontSizeValue(), pageView);
		// Must run last, because computeRects reads frameRect and topOffset.
		computeRects();		
	}

	private void applyTitleLayout() {
		if (isTitleShown()) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, StyleUtils.dpToPxScaledRounded(getTitleBar().getFontSizeValue(), pageView));
			getTitleBar().getTitleView().setLayoutParams(lp);
			getTitleBar().refreshTitle();
		}
	}

	/**
	 * Grows primaryRect to fill the document bounds left after the page's offset inside its
	 * parents. It never shrinks below MIN_W, or below the page's own margin size.
	 */
	public void resizeFrame(boolean orientationChanged, boolean forceRefresh) {
		/*
		 * HORIZONTAL RESIZE:
		 */
    	final int MIN_W=200;
		// Offsets are summed in dp and converted to pixels only when they are subtracted from the
		// document size.
		int offset[] = new int[2];
		RectF path = pageView.getMargins();
		offset[0]=0;
		// offset[0] holds the horizontal offset and offset[1] the vertical offset, both in dp. The vertical
		// offset starts at the title font size so the title row is subtracted too.
		if(titleBar!=null)
			offset[1] = titleBar.getFontSizeValue();
		else
			offset[1] = 0;
		
		RectF margins;
		ViewController pathParent = pageView.getParentGroup();
		// Walks parent groups and sums the position of each child rect relative to its parent. The
		// walk stops at the first DocumentLayoutController, which is the outermost level counted.
		while (pathParent != null) { // walk up the hierarchy
			margins = pathParent.getMargins();
			// A level with no margins adds nothing. It also makes the next level add nothing,
			// because path becomes null.
			if (path != null && margins != null) { // accumulate offsets relative to each parent
				// The compound assignment truncates each float step to int. For example, a page at
				// left 50 inside a group at left 10, inside a layout at left 0, adds 40 and then
				// 10, for an offset of 50.
				offset[0] += path.left - margins.left;
				offset[1] += path.top - margins.top;
			}
			path = margins;
			if (pathParent instanceof DocumentLayoutController)
				break;
			pathParent = pathParent.getParentGroup();
		}
		// The document bounds are in dp and are converted with the state's scale.
		RectF outer = pageView.getState().computeDocumentBounds();
		int w = StyleUtils.dpToPxScaledRounded(outer.width(), pageView.getState());
		int h = StyleUtils.dpToPxScaledRounded(outer.height(), pageView.getState());

		// horizontal resize
		if (orientationChanged) {
			// The width is the larger of MIN_W and the page width, unless the document leaves more
			// room. For example, with w=800 and an offset of 100px, availW is 700, which replaces
			// a 300px width.
			int graphW = Math.max(MIN_W, Math.round(pageView.getMargins() != null ? pageView.getMargins().width() : 0));
			int availW = w - StyleUtils.dpToPxScaledRounded(offset[0], pageView);
			if (availW >= graphW)
				graphW = availW;

			// Only the right edge moves, so the frame grows or shrinks to the right while its left
			// edge stays put.
			if (graphW != primaryRect.width())
				primaryRect.right = primaryRect.left + graphW;
		}

		/*
		 * VERTICAL RESIZE:
		 */
		if (forceRefresh) {
			// The title height is removed before the floor is applied, so the panel height is
			// never below MIN_W, even for short pages.
			int graphH = Math.round(pageView.getMargins() != null ? pageView.getMargins().height() : 0);
			int availH;
			if(titleBar!=null)
				graphH -= titleBar.getFontSizeValue();
			graphH = Math.max(MIN_W, graphH);

			// For example, h=1000 with a vertical offset that converts to 120 px gives availH 880,
			// which replaces a smaller 400 px page height.
			availH = h - StyleUtils.dpToPxScaledRounded(offset[1], pageView);
			if (availH >= graphH)
				graphH = availH;

			if (graphH != primaryRect.height())
				primaryRect.bottom = primaryRect.top + graphH;
		}
	}

	/**
	 * Sets the primary rect's width and/or height to the grid's content size (frozen plus
	 * scrollable part).
	 */
	public void resizeToContent(boolean fitWidth, boolean fitHeight) {
		// gridPanel must exist, so this applies only to grid and shared modes.
		if (fitWidth)
			primaryRect.right = primaryRect.left + gridPanel.getFrozenWidth() + gridPanel.getScrollableWidth();
		if (fitHeight)
			primaryRect.bottom = primaryRect.top + gridPanel.getFrozenHeight() + gridPanel.getScrollableHeight();
	}

	public void refreshGraph() {
		// Graph and shared modes animate; grid mode has no graph panel and is skipped.
		if (isGraphMode() || isPanelMode())
			graphPanel.startGraphAnimation();
	}

	/**
	 * Width and height are rounded independently of the left and top margins.
	 */
	public void placeView(View v, RectF f) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				Math.round(f.width()), Math.round(f.height()));
		lp.leftMargin = Math.round(f.left);
		lp.topMargin = Math.round(f.top);
		v.setLayoutParams(lp);
	}

	/**
	 * The title layout is applied only once a layout view exists. Bounds must be updated before
	 * the panels realign to them.
	 */
	public void refreshLayout() {
		if (pageView.getLayoutView() != null)
			applyTitleLayout();
		updateBounds();

		int viewType = getViewType();
		if (viewType == 521)
			gridPanel.onFrameChanged();
		else
			if (viewType == 522)
				graphPanel.alignLayout();
			else {
				gridPanel.onFrameChanged();
				graphPanel.alignLayout();
			}
	}

	/**
	 * Builds the container view. The title, if any, is added first at height topOffset, then the
	 * panel views for the current view type.
	 */
	public Highlightable createContentView() {
		GridGraphViewer gridGraphViewer = new GridGraphViewer(getCommander()
				.getActivity(), this);
		View gridGraphChild;
		RelativeLayout.LayoutParams layoutParams;
		if (showTitle) {
			layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, (int) topOffset);
			gridGraphViewer.addView(titleBar.getTitleView(), layoutParams);
		}
		int type = getViewType();
		if (type == 521) {
			gridGraphChild = gridPanel.createGridView();
			// Each child is added with the layout params it already carries.
			gridGraphViewer.addView(gridGraphChild,
					gridGraphChild.getLayoutParams());
		} else 
			if (type == 522) {
				graphPanel.initView();
				gridGraphChild = graphPanel.getGraphView();
				gridGraphViewer.addView(gridGraphChild,
						gridGraphChild.getLayoutParams());
			} else { // panel stack
				// In the shared case the grid view is added before the graph view.
				gridGraphChild = gridPanel.createGridView();
				gridGraphViewer.addView(gridGraphChild,
						gridGraphChild.getLayoutParams());
				graphPanel.initView();
				gridGraphChild = graphPanel.getGraphView();
				gridGraphViewer.addView(gridGraphChild,
						gridGraphChild.getLayoutParams());
			}
		return gridGraphViewer;
	}

	public void destroy() {
		// Resets only the panels of the current type, grid before graph in the shared case.
		int type = getViewType();
		if (type == 521)
			gridPanel.reset();
		else
			if (type == 522)
				graphPanel.reset();
			else {
				gridPanel.reset();
				graphPanel.reset();
			}
	}

	public RectF getFrameRect() {
		return frameRect;
	}

	public Commander getCommander() {
		return commander;
	}

	public RectF getSecondaryRect() {
		return secondaryRect;
	}

	public GraphViewerController getGraphPanel() {
		return graphPanel;
	}

	public RectF getPrimaryRect() {
		return primaryRect;
	}

	/**
	 * The style's element index is the view type: 521 is grid, 522 is graph and 527 is both.
	 */
	public int getViewType() {
		return getModel().getStyle().getElementIndex();
	}

	public GridController getGridPanel() {
		return gridPanel;
	}

	public ReportNode getModel() {
		return model;
	}

	public VisualizationController getPageView() {
		return pageView;
	}

	public TitleBuilder getTitleBar() {
		return titleBar;
	}

	/**
	 * Forwards event parameters to the active panel or panels.
	 */
	public void dispatchParams(HashMap<String, Object> pairs) {
		int type = getViewType();
		if (type == 521) {
			// Grid mode turns on loading before reloading; the shared branch reloads without
			// setting it.
			gridPanel.setLoading(true);
			gridPanel.reload(pairs);
		} else
			if (type == 522) {
				graphPanel.handleEvent(pairs);
			} else { // shared
				// the callback fires once both panels have handled the event
				ViewController.ControllerVisitor callback = pairs == null ? null
						: (ViewController.ControllerVisitor) pairs
								.get("HANDLE_EVENT_CALLBACK");
				if (callback != null) {
					// EventCounter receives the count 2 and the caller's callback. It replaces the
					// callback in a copied map, so the caller's own map is left unchanged.
					Commander.EventCounter pair = new Commander.EventCounter(2,
							callback);
					HashMap<String, Object> boxed = new HashMap<String, Object>(
							pairs);
					boxed.put("HANDLE_EVENT_CALLBACK", pair);
					pairs = boxed;
				}
				gridPanel.reload(pairs);
				graphPanel.handleEvent(pairs);
			}
	}

	public boolean isGraphMode() {
		return getModel().getStyle().getElementIndex() == 522;
	}

	/**
	 * Returns false for grid mode, where graphPanel is never created, before it is dereferenced.
	 */
	public boolean isGraphVisible() {
	    if (!(this.isGraphMode() || this.isPanelMode()))
	        return false;
	    return graphPanel.isSupported();
	}

	public boolean isGridMode() {
		return getModel().getStyle().getElementIndex() == 521;
	}

	public boolean isPanelMode() {
		return getModel().getStyle().getElementIndex() == 527;
	}

	public boolean isTitleShown() {
		return showTitle;
	}

	/**
	 * Splits the frame below topOffset between primaryRect and secondaryRect. Single-panel modes
	 * set only their own rect, so the other keeps any earlier value.
	 */
	public void computeRects() {
		float w, h;
		int type = getViewType();
		if (type == 521)
			primaryRect = new RectF(0, topOffset, getFrameRect().width(), getFrameRect().height());
		else 
			if (type == 522)
				secondaryRect = new RectF(0, topOffset, getFrameRect().width(), getFrameRect().height());
			else {	
				w = getFrameRect().width();
				h = getFrameRect().height();			
				// The "ga" attribute is a percentage of the primary panel's share. For example, 60
				// gives a ratio of 0.6.
				float ratio = pageView.getElement().getStyle().getElementParent().getLongAttr("ga") * 0.01f;
				// ggp selects one of four arrangements, and any value other than 0, 1 or 2 takes
				// the last branch.
				int shape = (int) pageView.getElement().getStyle().getElementParent().getLongAttr("ggp");
				if (shape == 0) { // primary frame above the secondary one
					// With h=500, topOffset=20 and ratio 0.6, the primary panel spans y=20..308
					// and the secondary panel spans y=308..500.
					primaryRect = new RectF(0, topOffset, w, topOffset + ratio
							* (h - topOffset));
					secondaryRect = new RectF(0, primaryRect.bottom, w, h);
				} else
					if (shape == 1) { // secondary frame above the primary one
						// For example, h=500, topOffset 20 and ratio 0.6 give the secondary panel
						// y=20..212 and the primary panel y=212..500.
						secondaryRect = new RectF(0, topOffset, w, topOffset
								+ (1.0f - ratio) * (h - topOffset));
						primaryRect = new RectF(0, secondaryRect.bottom, w, h);
					} else
						if (shape == 2) { // primary frame left of the secondary one
							// Side by side, the ratio splits the full width: w=1000 with ratio 0.6
							// puts the boundary at x=600.
							primaryRect = new RectF(0, topOffset, ratio * w, h);
							secondaryRect = new RectF(primaryRect.right,
									topOffset, w, h);
						} else { // secondary frame left of the primary one
							secondaryRect = new RectF(0, topOffset,
									(1.0f - ratio) * w, h);
							primaryRect = new RectF(secondaryRect.right,
									topOffset, w, h);
						}
			}
	}

	public void clearLayers() {
		int viewType = getViewType();

		// Loads the panels of the current type, the grid before the graph in the shared case.
		if (viewType == 521)
			gridPanel.loadSynchronously();
		else
			if (viewType == 522)
				graphPanel.loadGraph();
			else {
				gridPanel.loadSynchronously();
				graphPanel.loadGraph();
			}
	}

	public void readFlags() {			
		// The title is shown only when the page is not scrollable (a scrollable page shows it through
		// its scale helper) and the style enables it. topOffset
		// is reset here and recomputed in updateBounds.
		showTitle = !pageView.isScrollable()  && model.getStyle().isElementEnabled();
		topOffset = 0.0f;
	}

	public void notifyListener() {
		// The listener is optional, and nothing is notified without one.
		if (pageView.getListener() != null)
			pageView.getListener().invoke();
	}

	/**
	 * In the shared mode only the gridPanel call receives onComplete, so the callback runs once.
	 */
	public void renderWithCallback(final Runnable onComplete) {
		// The title layout is reapplied only when the page is dirty, but bounds are recomputed on
		// every render.
		if (pageView.isDirty())
			applyTitleLayout();
		updateBounds();

		int viewType = getViewType();
		if (viewType == 521)
			gridPanel.onOrientationChanged(onComplete);
		else
			if (viewType == 522)
				graphPanel.onDeviceRotated(onComplete);
			else {
				gridPanel.onOrientationChanged(onComplete);
				graphPanel.onDeviceRotated(null);
			}
	}

	public void suspend() {
		int viewType = getViewType();
		
		// In shared mode both panels are suspended, the grid through onAttached and the graph
		// through onPause.
		if (viewType == 521)
			gridPanel.onAttached();
		else
			if (viewType == 522)
				graphPanel.onPause();
			else {
				gridPanel.onAttached();
				graphPanel.onPause(); 
			}
	}

	/**
	 * Overwrites the rect in place, so holders of getPrimaryRect() see the new frame. It requires
	 * primaryRect to have been computed already.
	 */
	public void syncPrimaryRect() {	    
		primaryRect.set(gridPanel.getFrame());
	}
}
