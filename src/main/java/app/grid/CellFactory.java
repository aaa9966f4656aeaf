/*
 * Lays out a report grid as a ViewGroup holding a data scroll pane, optional frozen-row and
 * frozen-column header panes, an optional corner view, two border bars and an empty-state label.
 * refreshViews builds these children and places cell views in them, and onScrolled keeps the panes
 * in step before asking the controller to update its visible range. scheduleRefresh queues a
 * message for RefreshHandler, which runs refreshLayout: both CellPools start a cycle, layoutCells
 * picks the cells inside the visible range and obtains or refreshes their views, then unused pool
 * views are released and the panes are resized. layoutCells also merges matching frozen cells and
 * moves every view into the pane chosen by getContainerFor. fastMode is shared state, read from
 * the application instance on each pass and passed to every placed cell view's updateEnabled.
 */
package app.grid;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.controller.GridController;
import com.ralrerix.android.ui.controller.GridActionPopoverController;

import app.routing.WebViewConfigurer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

/**
 * CellFactory is a subclass of ViewGroup. It represents the table grid used in
 * report view. It is responsible for body cell views, column header views,
 * row header views, first row bar view and first column bar view.
 */
public class CellFactory extends ViewGroup implements EdgeScrollView.ScrollListener
{

	/** Row header bar */
	private CellBorderView rowHeaderBar;
	
	/** Column header bar */
	private CellBorderView columnHeaderBar;
	
	/** Scroll view for the data cells */
	public EdgeScrollView dataView;
	
	/** Scroll view for the column header cells */
	EdgeScrollView columnHeaderView;
	
	/** Scroll view for the row header cells */
	EdgeScrollView rowHeaderView;
	
	/** View for corner cells. If null no corner cells */
	CornerView cornerView;
	
	/** Shown when the layout is empty. */
	TextView emptyView;
	
	/** Pool of cell views for cells in the frozen columns */
	CellPool rowCellPool;
	
	/** Pool of cell views for cells in the visible columns */
	CellPool columnCellPool;

	/** The grid viewer controller */
	GridController gridController;
	
	/** 
	 * A Handler allows you to send and process Message and Runnable objects associated with a thread's MessageQueue. 
	 * Each Handler instance is associated with a single thread and that thread's message queue. 
	 * When you create a new Handler, it is bound to the thread / message queue of the thread that is creating it -- 
	 * from that point on, it will deliver messages and runnables to that message queue and execute them  as they come out of the message queue.
     */
	private RefreshHandler refreshHandler;
	
	/**
	 * Copy of the application's isOnlineAccessible flag, read again at the start of refreshLayout
	 * and updateCells and handed to updateEnabled on each cell view placed in that pass.
	 */
	private boolean fastMode;
	
	/** Handler Message Types */
	private static final int MSG_REFRESH = 1001;
	
	public CellFactory(Context context, GridController controller)
	{
		super(context);
		gridController = controller;
		// The pools and the refresh handler must exist before scheduleRefresh, reset or any layout
		// pass, all of which use them without null checks; the views themselves are only created
		// later by refreshViews.
		initCellPools();
		setContentDescription("GridViewer");
	}
	
	/**
	 * Remove view from another container and add to the dest container
	 */
	private void attachCellView(ElementCell cell)
	{
		// A cell without a view is skipped, and the view is only re-parented when its current
		// parent is not the pane chosen by getContainerFor, so repeated calls on the same cell do
		// little work.
		if (cell != null && cell.callback != null) {
			ViewGroup parent = getContainerFor(cell);
			if (parent != null && parent != cell.callback.getParent()) {
				// Android rejects adding a view that already has a parent, so the view is detached
				// from its old pane first.
				if (cell.callback.getParent() != null) {
					((ViewGroup)cell.callback.getParent()).removeView(cell.callback);
				}
				
				parent.addView(cell.callback);
			}
			
			// Runs even when the parent did not change, so a cell attached later in a pass draws
			// above cells attached earlier in the same pane.
			cell.callback.bringToFront();
		}
	}
	
	/**
	 * The resetCycle and releaseUnused calls on both pools bracket layoutCells, the only step in
	 * this pass that obtains pooled views; panes and header bars are resized only after the set of
	 * placed cells is known.
	 */
	private void refreshLayout()
	{
		long time = System.currentTimeMillis();
		rowCellPool.resetCycle();
		columnCellPool.resetCycle();
		
		fastMode = MstrApplication.getInstance().isOnlineAccessible();
		layoutCells();
		
		rowCellPool.releaseUnused();
		columnCellPool.releaseUnused();
		
		layoutViews();
		updateHeaderFrames();
		
		time = System.currentTimeMillis() - time;
	}
	
	/**
	 * Static entry point used by RefreshHandler, which holds only a weak reference and calls this
	 * only while the grid still exists.
	 */
	static void runRefresh(CellFactory cellFactory)
	{
		cellFactory.refreshLayout();
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Returning true while the action popover is showing makes this group take the gesture
		// away from its scroll panes, so onTouchEvent receives the moves; otherwise children
		// handle touches as usual.
		GridActionPopoverController actionPopover = this.gridController.actionPopover;
		if (actionPopover != null && actionPopover.isShowing())
			return true;
		else
			return false;
	}
	
	private GridCellView findCellAt(float x, float y)
	{
		GridCellView cell = null;
		// Every direct child whose rectangle holds the point is checked, edges included, and the
		// point is converted into that child's coordinates; when children overlap, the last one in
		// child order wins, which is the one drawn on top.
		for (int i = 0; i < this.getChildCount(); ++i) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x <= child.getRight() && y >= child.getTop() && y <= child.getBottom()) {
				// Only scroll panes and the corner view are searched; a hit on a border bar or the
				// empty label leaves the result unchanged.
				if (child instanceof EdgeScrollView) {
					cell = ((EdgeScrollView)child).findChildAt(x - child.getLeft(), y - child.getTop());
				} else if (child instanceof CornerView) {
					cell = ((CornerView)child).findCellAt(x - child.getLeft(), y - child.getTop());
				}
			}
		}
		
		return cell;
	}
	
	private void registerScrollView(EdgeScrollView scrollView){
		WebViewConfigurer.configure(scrollView);
	}
	
	/**
	 * Each pane reports its scroll changes back to onScrolled through scrollListener, which is how
	 * the header panes and the data pane stay aligned.
	 */
	private EdgeScrollView createScrollView(boolean hBar, boolean vBar, int overScrollMode)
	{
		EdgeScrollView scrollView = new EdgeScrollView(this.getContext());
		
		scrollView.setHorizontalScrollBarEnabled(hBar);
		scrollView.setVerticalScrollBarEnabled(vBar);
		scrollView.setOverScrollMode(overScrollMode);
		scrollView.scrollListener = this;
		
		return scrollView;
	}
	
	private void addHeaderViews()
	{
		// The bars are created once and kept across refreshes until reset sets them back to null;
		// the row header bar exists only when there are no locked columns, the column header bar
		// always.
		if (rowHeaderBar == null)
		{
			if (!gridController.hasLockedColumns())
			{
				rowHeaderBar = new CellBorderView(getContext(), gridController.getPopoverContainer(), this, false);
				addView(rowHeaderBar);
			}
		}

		if (columnHeaderBar == null)
		{
			columnHeaderBar = new CellBorderView(getContext(), this.gridController.getPopoverContainer(), this, true);
			addView(columnHeaderBar);
		}
	}
	
	private void updateCells()
	{
		// The order matters: fastMode is refreshed first, updateCellContent creates views for
		// frozen cells, then layoutCells places the visible cells using that same flag.
		fastMode = MstrApplication.getInstance().isOnlineAccessible();
		updateCellContent();
		layoutCells();
	}
	
	private void updateCellContent()
	{
		//Add all row headers and data cells.
		ArrayList<ArrayList<ElementCell>> colCells = gridController.getFrozenRowCells();
		int colCount = colCells.size();
		for (int i = 0; i < colCount; i++)
		{
			ArrayList<ElementCell> rowCells = colCells.get(i);
			int rowCount = rowCells.size();
			for (int j = 0; j < rowCount; ++j)
			{
				ElementCell curCell = rowCells.get(j);		
				// Cells with zero width or height get no view and no update.
				if (curCell.getBounds().width() == 0 || curCell.getBounds().height() == 0)
					continue;
				// Only depth 0 cells get a new view here; any existing view, at any depth, just
				// has its enabled state updated.
				if (curCell.element.depth == 0)
				{
					addCell(curCell);
				}
				if (curCell.callback != null) {
					curCell.callback.updateEnabled(fastMode);
				}
			}
		}
	}
	
	private void addEmptyView()
	{
		// Shown instead of all panes when the grid is empty; its size comes from this group's
		// layout params, so those must already be set.
		emptyView = new TextView(this.getContext());
		addView(emptyView);
		emptyView.setText(gridController.getGridName());
		emptyView.setWidth(this.getLayoutParams().width);
		emptyView.setHeight(this.getLayoutParams().height);
	}
	
	private void layoutCells()
	{
		// One list per column; findRowIndex's binary search over the frozen lists assumes each
		// list is ordered by row.
		ArrayList<LinkedList<ElementCell>> cellLists = gridController.getCellsForRows();
		if (cellLists.isEmpty())
			return;
		
		// left and right are used as column indexes into cellLists, top and bottom as row numbers
		// passed to findRowIndex.
		Rect visibleRect = gridController.visibleRange;
		LinkedList<ElementCell> curList;
		
		ArrayList<ElementCell> cellsToMove = new ArrayList<ElementCell>();
		// Groups measured frozen cells by column so that duplicates in the same column can be
		// merged after collection.
		Multimap<Integer, ElementCell> colHeaderCellsMap = ArrayListMultimap.create();
		
		//Collect the visible cells of the frozen columns
		for (int i = 0; i < gridController.getFrozenColumnCount(); ++i)
		{
			curList = cellLists.get(i);
			if (!curList.isEmpty())
			{
				int startIndex = findRowIndex(curList, visibleRect.top, true);
				if (startIndex == -1)
					startIndex = 0;
				
				// Steps back one extra cell when the found cell does not need measuring, giving a
				// one-cell margin above the visible top.
				if (startIndex > 0 && !curList.get(startIndex).needsMeasure())
					startIndex--;
				
				// When bottom lies above every frozen cell of the column, findRowIndex gives -1
				// and the column is skipped; otherwise the end gets the same one-cell margin,
				// never past the last index.
				int endIndex = findRowIndex(curList, visibleRect.bottom, true);
				if (endIndex != -1)
				{
					if (endIndex < (curList.size() - 1) && !curList.get(endIndex).needsMeasure())
						endIndex++;
				}
				else {
					continue;
				}
				
				// A list iterator walks the LinkedList once, where calling get for each index
				// would traverse the list again for every cell.
				ListIterator<ElementCell> iter = curList.listIterator(startIndex);
				for (int j = startIndex; j <= endIndex; j++)
				{
					ElementCell cell = iter.next();
					// Marks the cell for display; mergeCells may clear the flag again for a cell
					// absorbed into another.
					cell.ready = true;
					cellsToMove.add(cell);
					if (!cell.needsMeasure())
					{
						colHeaderCellsMap.put(cell.element.column, cell);
					}
				}

			}
		}
		
		ArrayList<ElementCell> rowCellsToMove = new ArrayList<ElementCell>();
		
		int left = visibleRect.left;
		int right = visibleRect.right;
		
		// Clamps the column range to the last list index; a negative left or right from the
		// controller skips the scrolling columns entirely.
		if (left >= cellLists.size())
			left = cellLists.size() -1;
		
		if (right >= cellLists.size())
			right = cellLists.size() -1;
		
		if (left > -1 && right > -1)
		{
			for (int i = left; i <= right; ++i)
			{
				curList = cellLists.get(i);
				if (!curList.isEmpty())
				{
					// Non-frozen indexes come from arithmetic and are clamped below; for a
					// five-cell column an end index of 12 becomes 4, and if the start then exceeds
					// the end the inner loop runs zero times.
					int startIndex = findRowIndex(curList, visibleRect.top, false);
					int endIndex = findRowIndex(curList, visibleRect.bottom, false);
					
					if (startIndex >= curList.size())
						startIndex = curList.size() -1;
					
					if (startIndex < 0)
						startIndex = 0;
					
					if (endIndex >= curList.size())
						endIndex = curList.size() -1;
					
					// A negative end index means the range lies above the scrolling rows, so
					// the column is skipped.
					if (startIndex > -1 && endIndex > -1)
					{
						ListIterator<ElementCell> iter = curList.listIterator(startIndex);
						for (int j = startIndex; j <= endIndex; j++)
						{
							ElementCell currCell = iter.next();
							currCell.ready = true;
							rowCellsToMove.add(currCell);
						}
					}
				}
			}
		}
		
		Iterator<Integer> iter = colHeaderCellsMap.keySet().iterator();
		while (iter.hasNext())
		{
			Integer colNum = iter.next();
			Collection<ElementCell> colCells = colHeaderCellsMap.get(colNum);
			// Pairs of measured frozen cells in the same column are compared, which costs a
			// quadratic number of canMerge checks per column.
			if (colCells.size() > 1)
			{
				Object[] elemCells = colCells.toArray();
				for (int i = 0; i < elemCells.length; ++i)
				{
					for (int j = i+1; j < elemCells.length; ++j)
					{
						ElementCell cell1 = (ElementCell)elemCells[i];
						ElementCell cell2 = (ElementCell)elemCells[j];
						if (canMerge(cell1, cell2))
						{
							// Called in both directions because mergeCells only acts when the
							// first cell's maxValue is not greater and it is still ready: with
							// equal maxValue, cell1 grows and cell2 loses ready, so the second
							// call returns at once.
							mergeCells(cell1, cell2);
							mergeCells(cell2, cell1);
						}
					}
				}
			}
		}

		int count = cellsToMove.size();

		ElementCell cell;
		for (int i = 0; i < count; i++)
		{
			cell = cellsToMove.get(i);
			// A cell without bounds ends the whole of layoutCells here, so the scrolling cells
			// collected for this pass are not placed.
			if (cell.getBounds() == null) 
				return;

			if (cell.getBounds().width() == 0 || cell.getBounds().height() == 0)
				continue;
			// A pooled view is only taken for depth 0 cells that have none and are still ready, so
			// a cell merged away gets no view; cells that already have one just refresh their
			// content.
			if (cell.element.depth == 0 && cell.callback == null && cell.ready) {
				rowCellPool.obtain(cell);
			} else {
				if (cell.callback != null) {
					cell.callback.refreshContent();
				}
			}
			attachCellView(cell);
			
			GridCellView callback = cell.callback;
			if (callback != null) {
				callback.updateEnabled(fastMode);
			}
		}

		//Hide frozenCells
		for (ElementCell hideCell : cellsToMove)
		{
			View cellView = hideCell.callback;
			if (cellView != null) {
				cellView.setVisibility(hideCell.isReady() ? View.VISIBLE : View.GONE);
			}
		}
		
		count = rowCellsToMove.size();
		// Scrolling cells follow the same steps as frozen ones, but draw from columnCellPool and
		// have no ready check or merging.
		for (int i = 0; i < count; ++i)
		{
			cell = rowCellsToMove.get(i);
			if (cell.getBounds().width() == 0 || cell.getBounds().height() == 0)
				continue;
			
			if (cell.element.depth == 0 && cell.callback == null) {
				columnCellPool.obtain(cell);
			} else {
				if (cell.callback != null) {
					cell.callback.refreshContent();
				}
			}
			
			attachCellView(cell);
			
			GridCellView callback = cell.callback;
			if (callback != null) {
				callback.updateEnabled(fastMode);
			}
		}
		
		cellsToMove.clear();
		rowCellsToMove.clear();
	}
	
	private void addScrollViews()
	{
		// A corner view exists only when both columns and rows are locked, which is also exactly
		// when both header panes are created below.
		if (gridController.hasLockedColumns() && gridController.hasLockedRows())
		{
			cornerView = new CornerView(this.getContext());
			addView(cornerView);
		}
		
		if (gridController.hasLockedColumns())
		{
			rowHeaderView = createScrollView(true, true, View.OVER_SCROLL_IF_CONTENT_SCROLLS);
			addView(rowHeaderView);
			registerScrollView(rowHeaderView);
			
			// Header panes are created with scroll bars and then have them disabled, so only the
			// data pane shows scroll bars.
			rowHeaderView.setVerticalScrollBarEnabled(false);
			rowHeaderView.setHorizontalScrollBarEnabled(false);
		}
		
		if (gridController.hasLockedRows())
		{
			columnHeaderView = createScrollView(true, true, View.OVER_SCROLL_IF_CONTENT_SCROLLS);
			addView(columnHeaderView);
			registerScrollView(columnHeaderView);
			
			columnHeaderView.setVerticalScrollBarEnabled(false);
			columnHeaderView.setHorizontalScrollBarEnabled(false);
		}

		// The data pane is recreated on every call; its previous horizontal offset is carried over
		// so a rebuild keeps the column position, while the vertical offset starts again at zero.
		int scrollX = 0;
		if (dataView != null)
		{
			scrollX = dataView.getScrollX();
		}
		
		dataView = createScrollView(true, true, View.OVER_SCROLL_IF_CONTENT_SCROLLS);

		if (scrollX != 0)
		{
			dataView.setScrollX(scrollX);
		}
		
		addView(dataView);
		registerScrollView(dataView);
	}
	
	/**
	 * Return the proper parent layout for a cell, either the cornerView,
	 * columnHeaderView,rowHeaderView or dataView.
	 */
	private ViewGroup getContainerFor(ElementCell cell)
	{
		// The pane follows which header panes exist. With 2 frozen columns, 1 frozen row and both
		// headers, a cell at row 0 column 1 goes to the corner, row 5 column 0 to the row header,
		// row 0 column 4 to the column header, and row 5 column 4 to the data pane.
		if (rowHeaderView != null && columnHeaderView != null)
		{
			if (cell.element.column < gridController.getFrozenColumnCount()
					&& cell.element.row < gridController.getFrozenRowCount())
			{
				return cornerView;
			}
			else if (cell.element.column < gridController.getFrozenColumnCount())
			{
				return rowHeaderView;
			}
			else if (cell.element.row < gridController.getFrozenRowCount())
			{
				return columnHeaderView;
			}
			else
			{
				return dataView;
			}
		}
		else if (rowHeaderView != null)
		{
			if (cell.element.column < gridController.getFrozenColumnCount())
			{
				return rowHeaderView;
			}
			else
			{
				return dataView;
			}
		}
		else if (columnHeaderView != null)
		{
			if (cell.element.row < gridController.getFrozenRowCount())
			{
				return columnHeaderView;
			}
			else
			{
				return dataView;
			}
		}
		else
		{
			// Without header panes every cell, frozen or not, lives in the data pane.
			return dataView;
		}
	}
	
	private void initCellPools()
	{
		rowCellPool = new CellPool(this);
		columnCellPool = new CellPool(this);

		// The handler is made only once, so re-initialising the pools keeps any refresh messages
		// already queued.
		if (refreshHandler == null)
			refreshHandler = new RefreshHandler(this);
	}

	private void updateHeaderFrames()
	{
		// Matches addHeaderViews: the row header bar is only sized when there are no locked
		// columns, and each bar gets border bounds and a frame from the controller.
		if (!gridController.hasLockedColumns())
		{
			if (rowHeaderBar != null)
			{
				rowHeaderBar.getBorder().setBounds(gridController.getContentBounds());
				rowHeaderBar.setFrame(gridController.getContentRect());
			}
		}

		if (columnHeaderBar != null)
		{
			columnHeaderBar.getBorder().setBounds(gridController.getViewBounds());
			columnHeaderBar.setFrame(gridController.getFrameRect());
		}
	}

	private boolean canMerge(ElementCell cell1, ElementCell cell2)
	{
		// Height is not compared here; mergeCells checks it before changing any frame.
		if (cell1.element.width == cell2.element.width &&
				cell1.element.text.equals(cell2.element.text) &&
				cell1.element.valueText.equals(cell2.element.valueText) &&
				cell1.element.label.equals(cell2.element.label))
			 return true;
		
		return false;
	}
	
	private void mergeCells(ElementCell currCell, ElementCell cmpCell)
	{
		// Only the cell whose maxValue is not greater than the other's can grow, and only while it
		// is still ready.
		if (currCell.element.maxValue > cmpCell.element.maxValue)
			return;
		
		if (!currCell.ready)
			return;
		
		if (currCell.element.height == cmpCell.element.height)
		{
			Rect currFrame = currCell.getBounds();
			Rect cmpFrame = cmpCell.getBounds();
			// Frames are united, for example (0,0,100,20) with (0,20,100,40) gives (0,0,100,40);
			// when one already contains the other the bounds stay, but the compared cell is still
			// marked not ready.
			if (!currFrame.contains(cmpFrame))
			{
				currFrame.union(cmpFrame);
				currCell.applyBounds(currFrame);
				GridCellView currView = currCell.callback;
				if (currView != null) {
					currView.updateLayoutParams();
				}
			}
			cmpCell.ready = false;
		}
	}

	/**
	 * For frozen lists, binary-searches the cells by row and returns the index of the
	 * cell on the given row, or of the last cell before it. Otherwise the index is
	 * computed from the frozen row counts.
	 * @param cells
	 * @param item
	 * @param frozen
	 * @return -1 when no such cell is found in a frozen list
	 */
	public int findRowIndex(LinkedList<ElementCell> cells, int item, boolean frozen)
	{
        int result = -1;
        // Non-frozen lists are never searched, so their content does not affect the result.
        if (!frozen){
			// Non-frozen lists are not searched; the index is derived arithmetically. For example,
			// item 10 with getFrozenRowCount 2 and getRowStart 1 gives 7. The result can be
			// negative or past the end, so callers clamp it.
			result = item-gridController.getFrozenRowCount()-gridController.getRowStart();
			return result;
		}
		int lo = 0;
		// An empty list gives hi of -1, so the loop does not run and -1 is returned.
		int hi = cells.size() - 1;
		
		// Example: rows 0, 2, 5, 9 and item 4 give index 1, the row 2 cell; item 6 gives index 2,
		// the row 5 cell. Each get on the LinkedList still walks the list.
		while (lo <= hi)
		{
			final int mid = (lo + hi) / 2;
			final int row = (cells.get(mid)).element.row;
			if (row < item)
			{
				lo = mid + 1;
				result = mid;
			}
			else if (row == item)
			{
				result = mid;
				break;
			}
			else
			{
				hi = mid - 1;
			}
		}
		
		return result;
	}
	
	public void scrollTo(Point offset, boolean animated)
	{
		// The row header only follows the vertical offset and the column header only the
		// horizontal one, each keeping its own offset on the other axis.
		dataView.scrollToPosition(offset.x, offset.y, animated);
		if (rowHeaderView != null)
		{
			rowHeaderView.scrollToPosition(rowHeaderView.getScrollX(), offset.y, animated);
		}
		if (columnHeaderView != null)
		{
			columnHeaderView.scrollToPosition(offset.x, columnHeaderView.getScrollY(), animated);
		}
	}

	public void layoutViews()
	{
		gridController.setContentSize(dataView.getContentWidth(), dataView.getContentHeight());
		
		Rect gridInnerFrame = gridController.getContentArea();
		// Frozen sizes are capped by the inner frame so no pane gets a negative size. With an 800
		// by 600 frame, frozen width 150 and height 40, the data pane is (150,40,800,600), the
		// corner (0,0,150,40), the row header (0,40,150,600) and the column header (150,0,800,40).
		int width = Math.min(gridController.getFrozenWidth(), gridInnerFrame.width());
		if (!gridController.hasLockedColumns())
			width = 0;
		
		int height = Math.min(gridController.getFrozenHeight(), gridInnerFrame.height());
		if (!gridController.hasLockedRows())
			height = 0;
		
		int right = gridInnerFrame.width() - width;
		int bottom = gridInnerFrame.height() - height;
		
		dataView.setFrame(new Rect(gridInnerFrame.left + width, gridInnerFrame.top + height, gridInnerFrame.left + width + right, gridInnerFrame.top + height + bottom));
		Point contentSize = gridController.getScrollContentSize();
		
		// When the content height does not exceed the data view height while more rows exist,
		// set the content height to bounds.bottom - bounds.top + 1 so the view can still scroll
		if(contentSize.y <= (dataView.bounds.bottom-dataView.bounds.top) && gridController.hasMoreRows()){
			// With a 560-pixel tall data pane and 500 pixels of content, the height becomes 561.
			contentSize.y = dataView.bounds.bottom - dataView.bounds.top + 1;
		}
		
		dataView.setContentSize(contentSize.x, contentSize.y);
		
		if (cornerView != null)
		{
			cornerView.setFrame(new Rect(gridInnerFrame.left, gridInnerFrame.top, gridInnerFrame.left + width, gridInnerFrame.top + height));
		}
		
		if (rowHeaderView != null)
		{
			rowHeaderView.setFrame(new Rect(gridInnerFrame.left, gridInnerFrame.top + height, gridInnerFrame.left + width, gridInnerFrame.top + height + bottom));
			// The row header's content is exactly as wide as its frame, so it never scrolls
			// sideways, and it shares the data content height so vertical offsets line up; the
			// column header is the same with the axes swapped.
			rowHeaderView.setContentSize(width, contentSize.y);
		}
		
		if (columnHeaderView != null)
		{
			columnHeaderView.setFrame(new Rect(gridInnerFrame.left + width, gridInnerFrame.top, gridInnerFrame.left + width + right, gridInnerFrame.top + height));
			columnHeaderView.setContentSize(contentSize.x, height);
		}
		
		// The controller is given the content size both before the frames are computed and after
		// the new size is set.
		gridController.setContentSize(dataView.getContentWidth(), dataView.getContentHeight());
	}

	public void scheduleRefresh()
	{
		// Removing pending messages first makes several calls made before the looper runs produce
		// a single refresh on the thread that created this view.
		refreshHandler.removeMessages(MSG_REFRESH);
		
		refreshHandler.sendEmptyMessage(MSG_REFRESH);
	}
	
	@Override
	public void onScrolled(EdgeScrollView scrollView)
	{
		long time = System.currentTimeMillis();
		
		int scrolledX = scrollView.getScrollX();
		int scrolledY = scrollView.getScrollY();

		// In both header cases the offsets sent to updateVisibleRange are taken from the data pane
		// on the axis that header does not move.
		if (scrollView == rowHeaderView)
		{
			// Update data cells when scroll vertically.
			dataView.scrollToPosition(dataView.getScrollX(), scrollView.getScrollY(), false);
			scrolledX = dataView.getScrollX();
		}
		
		if (scrollView == columnHeaderView)
		{
			// Update data cells when scroll horizontally.
			dataView.scrollToPosition(scrollView.getScrollX(), dataView.getScrollY(), false);
			scrolledY = dataView.getScrollY();
		}
		else if (scrollView == dataView)
		{
			// Update header views when scroll data view.
			if (rowHeaderView != null)
			{
				rowHeaderView.scrollToPosition(rowHeaderView.getScrollX(), scrollView.getScrollY(), false);
			}
			
			if (columnHeaderView != null)
			{
				columnHeaderView.scrollToPosition(scrollView.getScrollX(), columnHeaderView.getScrollY(), false);
			}
		}
		
		if (columnHeaderBar != null)
		{
			// Redraw the column header bar.
			columnHeaderBar.invalidate();
		}

		// Every scroll, from any pane, closes the popup and passes the offsets to the controller.
		getGridViewerController().dismissPopup();
		getGridViewerController().updateVisibleRange(scrolledX, scrolledY, true, true);

		time = System.currentTimeMillis() - time;
	}

	public GridCellView addCell(ElementCell cell)
	{
		// Creates a fresh view rather than a pooled one; getContainerFor must find a pane, so this
		// only works after addScrollViews.
		GridCellView callback = new GridCellView(this.getContext(), cell);

		ViewGroup parent = getContainerFor(cell);
		parent.addView(callback);
		
		return callback;
	}

	public void refreshViews()
	{
		// An empty grid only gets the label; otherwise bars and panes come first, because cells
		// need panes as parents, then sizes and header frames.
		if (gridController.isEmptyGrid())
		{
			addEmptyView();
			return;
		}
		
		addHeaderViews();
		addScrollViews();
		updateCells();
		layoutViews();
		updateHeaderFrames();
	}
	
	public void reset(boolean isFresh)
	{
		// Clearing the weak reference on a fresh reset makes any queued refresh do nothing; the
		// bars are nulled so the next addHeaderViews builds new ones. Child views are not removed
		// here.
		if (isFresh && refreshHandler != null)
			refreshHandler.clearOwner();
		
		rowCellPool.reset();
		columnCellPool.reset();
		rowHeaderBar = null;
		columnHeaderBar = null;
	}
	
	public Point getDataViewContentOffset()
	{
		Point actualOffset = new Point(dataView.getScrollX(), dataView.getScrollY());
		Point maxPoint = new Point(dataView.getContentWidth() - dataView.bounds.width(), dataView.getContentHeight() - dataView.bounds.height());
		// The offset is clamped to the range from 0 to content minus pane size. With content 1000
		// wide and a 400 pane, a scrollX of 700 becomes 600 and an overscroll of -30 becomes 0;
		// when content is smaller than the pane the upper limit is negative and the zero check
		// wins.
		if (actualOffset.x > maxPoint.x)
			actualOffset.x = maxPoint.x;
		
		if (actualOffset.y > maxPoint.y)
			actualOffset.y = maxPoint.y;
		
		if (actualOffset.x < 0)
			actualOffset.x = 0;
		if (actualOffset.y < 0)
			actualOffset.y = 0;
		
		return actualOffset;
	}
	
	public GridController getGridViewerController()
	{
		return gridController;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int count = getChildCount();
		for (int i = 0; i < count; ++i)
		{
			View child = this.getChildAt(i);
			// Exact class comparison is used, not instanceof, so a subclass of any listed view
			// falls to the last branch and is placed at the origin with its measured size.
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			if (child.getClass().equals(EdgeScrollView.class))
			{
				Rect frame = ((EdgeScrollView)child).bounds;
				child.layout(frame.left, frame.top, frame.right, frame.bottom);
			}
			else if (child.getClass().equals(GridCellView.class))
			{
				((GridCellView)child).relayout();
			}
			else if (child.getClass().equals(CellBorderView.class))
			{
				Rect frame = ((CellBorderView)child).getFrame();
				child.layout(frame.left, frame.top, frame.right, frame.bottom);
			}
			else if (child.getClass().equals(CornerView.class))
			{
				Rect frame = ((CornerView)child).getFrame();
				child.layout(frame.left, frame.top, frame.right, frame.bottom);
			}
			else
			{
				final int childL = 0;
				final int childT = 0;
				final int childR = childL + child.getMeasuredWidth();
				final int childB = childT + child.getMeasuredHeight();
				child.layout(childL, childT, childR, childB);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int count = this.getChildCount();

		int measuredWidth = 0;
		int measuredHeight = 0;
		// Every child is measured with zero UNSPECIFIED specs, so each takes its own preferred
		// size; this group's own size comes from super.onMeasure.
		measuredWidth = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.UNSPECIFIED);
		measuredHeight = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < count; ++i)
		{
			View child = getChildAt(i);
			child.measure(measuredWidth, measuredHeight);
		}
	}
	
	static class RefreshHandler extends Handler
	{
		/**
		 * A weak reference lets a pending message outlive the grid without keeping it from being
		 * garbage collected.
		 */
		private final WeakReference<CellFactory> mOwnerRef;
		
		RefreshHandler(CellFactory owner)
		{
			mOwnerRef = new WeakReference<CellFactory>(owner);
		}
		
		public void clearOwner()
		{
			mOwnerRef.clear();
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_REFRESH:
					CellFactory cellFactory = mOwnerRef.get();
					// Null after collection or after reset(true) clears the reference, in which
					// case the message is dropped.
					if (cellFactory == null)
					{
						return;
					}
					runRefresh(cellFactory);
					break;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		final float posX = event.getX();
		final float posY = event.getY();
		
		// Only moves are consumed: the cell under the finger, if any, is registered and true is
		// returned; every other action returns false.
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_MOVE:
			event.getRawX();
			event.getRawY();
			
			GridCellView cell = findCellAt(posX, posY);
			if (cell != null) {
				cell.registerCell();
			}
			return true;
		}
		
		return false;
	}
	
	public void reloadWithOptions(HashMap<String, Object> options)
	{
		// A full rebuild: all children go, the pools and bars are reset without touching the
		// handler, and refreshViews creates everything again.
		removeAllViews();
		reset(false);
		refreshViews();

		if (options != null) {
			final Set<String> keySet = options.keySet();
			for (String key : keySet) {
				if (key.equals("showRequiredFiled")) {
					// Nothing to do for this option.
				}
			}
		}
	}

	public void setCellsEnabled(boolean enabled) {
		// Only direct GridCellView children of the four panes change; panes not yet created are
		// skipped.
		final ViewGroup[] roots = new ViewGroup[] { cornerView, dataView, columnHeaderView, rowHeaderView };
		for(int i = 0; i < roots.length; i++) {
			final ViewGroup current = roots[i];
			if (current != null) {
				for (int j = 0; j < current.getChildCount(); j++) {
					final View child = current.getChildAt(j);
					if (child instanceof GridCellView) {
						GridCellView cell = (GridCellView) child;
						cell.updateEnabled(enabled);
					}
				}
			}
		}
	}
	
	public boolean canScrollDown()
	{
		return dataView.getScrollY() + dataView.bounds.height() < dataView.getContentHeight();
	}
	
	/**
	 * Left scrolling is reported as impossible whenever a row header pane exists, whatever the
	 * data pane offset.
	 */
	public boolean canScrollLeft()
	{
		if (rowHeaderView != null)
			return false;
		
		return dataView.getScrollX() > 0;
	}
	
	public boolean canScrollRight()
	{
		return dataView.getScrollX() + dataView.bounds.width() < dataView.getContentWidth();
	}
	
	public boolean canScrollUp()
	{
		// Upward scrolling is reported as impossible whenever a column header pane exists.
		if (columnHeaderView != null)
			return false;
		
		return dataView.getScrollY() > 0;
	}
	
	public void setCellOffset(int dX, int dY)
	{
		// Both pools receive the same offsets through hideOutside.
		columnCellPool.hideOutside(dX, dY);
		rowCellPool.hideOutside(dX, dY);
	}
}
