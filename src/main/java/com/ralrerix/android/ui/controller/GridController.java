/*
 * Drives a paged, scrollable report grid: it turns row data from GridRowModel into ElementCell
 * objects, sizes columns and rows from measured content or configured values, and positions header
 * and body cells in separate frozen and scrolling coordinate spaces. Body rows are kept per column
 * in 50-row pages. updateVisibleRange trims pages that scroll far away and requests neighbouring
 * pages from the server, and applyLayoutJson applies the responses under the shared LOCK. Header
 * cells carry selections, sorts, drills, outline toggles and links, which become manipulations
 * queued on the Commander, and an action popover offers these per cell. A full rebuild goes
 * through reload or loadSynchronously, which call loadInitialWindow and wait until reloadGrid or a
 * failed fetch clears renderBusy.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.infrastructure.ServerRequests;
import com.ralrerix.android.infrastructure.ServiceException;
import com.ralrerix.android.network.ResponseCallback;
import com.ralrerix.android.ui.view.PlaceholderBitmap;
import com.ralrerix.android.ui.view.PopoverBackgroundContainerView;
import com.ralrerix.android.ui.view.PopoverView;
import com.ralrerix.android.ui.view.RootViewerContainer;
import com.ralrerix.android.ui.view.grid.GridActionPopover;

import contracts.Popup;
import contracts.PopupOwner;
import app.editor.SizeChangeListener;
import app.editor.InputUtils;
import app.core.ReportDocument;
import app.core.ReportNode;
import app.core.TitledElement;
import app.routing.BorderDrawable;
import executor.BackgroundExecutor;
import executor.UiExecutor;
import app.fields.FieldDefinition;
import app.fields.NumberDefinition;
import app.grid.CellData;
import app.grid.ElementCell;
import app.grid.GridCellView;
import app.grid.GridRowModel;
import app.grid.CellFactory;
import app.json.JsonWriteException;
import app.logging.AppLog;
import app.task2.DrillDownManipulation;
import app.task2.GridOutlineManipulation;
import app.task2.GridSelectionManipulation;
import app.task2.GridSortManipulation;
import app.task2.MarkRowTransactionAction;
import app.report.ActionItem;
import app.report.FlagSet;
import app.report.HeaderCell;
import app.report.Row;
import app.report.ReportLink;
import app.report.Grid;
import app.report.ValueSelector;
import app.report.XtabVisualization;
import validation.TextDescriptor;
import app.data.JsonUtils;
import app.data.LocationCallbacks;
import app.data.RestrictedAction;
import app.data.StyleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridController extends PlaceholderController implements SizeChangeListener, PopupOwner, LocationCallbacks.LocationUpdateListener {

	/**
	 * Remembers the last sort requested through sort: cellKey holds the sort key, cellName the
	 * sort sub key, actionType the order passed in and order the cell's unit index. isSortedBy
	 * compares a cell against these four values.
	 */
	public static class PopoverState {
		String cellKey = "";
		String cellName = "";
		public int actionType = -1;
		int order = -1;
	}

	/**
	 * Static, so every GridController instance shares this one monitor. It serializes page loads,
	 * cell refreshes and visible range updates, which run from response callbacks, the reload
	 * AsyncTask and view callbacks.
	 */
	private static Object LOCK = new Object();
	/**
	 * Summed column widths and row heights for the frozen header part and for the scrolling part.
	 * getContentRect and the scroll size methods combine them.
	 */
	private int frozenWidth;
	private int frozenHeight;
	/**
	 * Selected element ids per row-header column index (axis 0); columnHeaderSelections holds them
	 * per header row index (axis 1). The matching SelectedViews arrays hold the attached views
	 * that currently show those selections, so the ids survive while views are recycled.
	 */
	private SparseArray<List<String>> rowHeaderSelections;
	private int scrollableWidth;
	private SparseArray<List<String>> columnHeaderSelections;
	private int scrollableHeight;
	private SparseArray<List<GridCellView>> rowHeaderSelectedViews;
	/**
	 * Rows in the first page, frozen header rows included, taken from getRowLimit.
	 */
	private int rowCount;
	private SparseArray<List<GridCellView>> columnHeaderSelectedViews;
	private int columnCount;
	/**
	 * Header view whose selector click was remembered as the source of an info window; the info
	 * window dismiss listener clears that header's selection.
	 */
	private GridCellView actionPopoverCell;
	private int frozenColumnCount;
	private InfoWindowViewerController.LifecycleListener infoWindowListener;
	private int frozenRowCount;
	private List<InfoWindowViewerController> infoWindowControllers;
	private int trailingRowCount;
	private int columnHeaderRowCount;
	/**
	 * Rows returned for the latest page, header rows included; only loadedRowCount minus
	 * frozenRowCount of them are new body rows.
	 */
	private int loadedRowCount;
	private boolean firstLayout;
	private boolean loading;
	/**
	 * Loaded body rows run from rowStart up to rowEnd, counted from the first body row, so lookups
	 * by grid row add frozenRowCount. maxRowEnd is the furthest rowEnd reached and bounds
	 * rowOffsets and scrollableHeight in recomputeOffsets.
	 */
	private int rowStart;
	private int rowEnd;
	private int maxRowEnd;
	private int totalRowCount;
	/**
	 * Set when a newly measured cell widened a column, so applyLayoutJson repositions the existing
	 * cells through updateRowContainer.
	 */
	private boolean needsRelayout;
	/**
	 * True while a full load is under way; reload and loadSynchronously poll it, and reloadGrid or
	 * a failed fetch clears it.
	 */
	private boolean renderBusy;
	/**
	 * Model for the most recent incremental page, read row by row by appendRows or prependRows.
	 */
	private GridRowModel pageModel;
	/**
	 * Set once loadGridMetrics has finished; onAttached and reload's onPostExecute only touch the
	 * view when it holds.
	 */
	private boolean dataLoaded;
	/**
	 * True while the view shows current data; refresh and frame follow-ups in refreshCell and
	 * updateVisibleRange are skipped while it is false.
	 */
	private boolean displayed;
	private boolean reloading;
	private BorderDrawable outerBorder;
	private BorderDrawable innerBorder;
	/**
	 * Scale ratio at the last layout; a different ratio turns applyPendingLayout into a full
	 * reload.
	 */
	private float lastScaleRatio;
	private GridCellView highlightedCell;
	public PopoverState popoverState;
	private ArrayList<GridCellView> popoverHighlightedCells;
	protected RectF frame;
	/**
	 * Incremented for every page request and every reload. A page response is applied only if the
	 * counter still equals the pendingRequestId recorded when that request was sent, so answers
	 * overtaken by a later request or a reload are dropped.
	 */
	private int requestCounter;
	CellFactory gridView;
	private int pendingRequestId;
	/**
	 * left and right are column indices, top and bottom are row indices into rowOffsets;
	 * updateVisibleRange clamps them past the frozen part.
	 */
	public Rect visibleRange;
	/**
	 * Set to 1 once any cell holds image or HTML content; reportHtmlTagUsage reports each flag.
	 */
	private int imageCellsFound;
	private boolean layoutMeasured;
	private int htmlCellsFound;
	/**
	 * Cells of the frozen header rows, one list per header row, holding only cells that start a
	 * span (spanState 0).
	 */
	private ArrayList<ArrayList<ElementCell>> frozenRowCells;
	private Popup popup;
	/**
	 * Body cells per column in ascending row order; LinkedList lets pages be added or dropped at
	 * either end.
	 */
	private ArrayList<LinkedList<ElementCell>> columnCells;
	public GridActionPopoverController actionPopover;
	/**
	 * Cells from getTrailingCells per column, filled only when the model is not in frozen-column
	 * layout; findEmptyTextCell reads them in that case.
	 */
	private ArrayList<LinkedList<ElementCell>> trailingRowCells;
	/**
	 * Pending work for applyPendingLayout: 0 none, 1 relayout in place, 2 full reload.
	 */
	int layoutChange;
	/**
	 * Header cells built from getColumnHeader when the model has no header rows, one list per
	 * header row.
	 */
	private ArrayList<ArrayList<ElementCell>> columnHeaderCells;
	/**
	 * Row mode 2 grows rows to measured content and mode 3 starts body rows at a configured
	 * height. For columnWidthMode, 1 divides the content width evenly, 2 grows to measured content
	 * and 3 uses configured widths.
	 */
	int rowHeightMode;
	/**
	 * Cells spanning more than one row or column, held until expandSpanningCells runs after the
	 * single-span cells have set the base sizes.
	 */
	private ArrayList<ElementCell> spanningCells;
	int columnWidthMode;
	/**
	 * Per-row staging of every new cell, covered ones included, consumed and cleared by
	 * applyPendingBounds or layoutBottomCells.
	 */
	private ArrayList<ArrayList<ElementCell>> allRowCells;
	/**
	 * Value 2 on an axis means the frame follows the grid content along that axis.
	 */
	int horizontalSizing;
	/**
	 * Lookups taken from the model. Links and default link indices are keyed by getCellKey;
	 * selectors and drill paths are keyed by getTemplateKey.
	 */
	private Map<String, ArrayList<ReportLink>> linksByKey;
	int verticalSizing;
	private Map<String, Integer> keyIndexMap;
	private boolean transactionEnabled;
	private Map<String, ValueSelector> selectorsByKey;
	/**
	 * Transaction input fields: dicFieldMap by template unit id and then form id, dicFieldsByName
	 * by metric id.
	 */
	private HashMap<String, HashMap<String, FieldDefinition>> dicFieldMap;
	private Map<String, ArrayList<ActionItem>> drillPathsByKey;
	private HashMap<String, FieldDefinition> dicFieldsByName;
	/**
	 * Column widths at zoom 1, recorded by updateCellSize so getBaseColumnWidth can report
	 * unzoomed widths.
	 */
	private int[] baseColumnWidths;
	private boolean highlightChanges;
	private boolean submitOnChange;
	/**
	 * Current widths and heights in pixels. columnOffsets and rowOffsets are their prefix sums
	 * with one extra slot, so offsets[i] is where index i starts and the last entry is the total.
	 */
	private int[] columnWidths;
	/**
	 * When set, a check box column takes index 0 and row-header indices in saved selections shift
	 * by one.
	 */
	private boolean categoryTwo;
	private int[] rowHeights;
	private Point checkBoxSize;
	private int[] columnOffsets;
	/**
	 * Row check states: key -1 is the header check, other keys are body row indices counted from
	 * the first body row.
	 */
	private SparseBooleanArray selectionFlags;
	private int[] rowOffsets;
	/**
	 * Rows reported by a failed transaction validation; a successful validation clears them.
	 */
	private List<Integer> pendingRowIndices;
	private final Set<String> editedCells = new java.util.HashSet<>();
	private GridRowModel gridSettings;
	private Bitmap removeIcon;
	private boolean layoutPending;
	private final String rotateCompletionKey;
	protected GridGraphViewerController parent;
	protected VisualizationController viewer;
	protected Commander mCommander;
	protected ReportNode element;
	/**
	 * Start and size of the row window last fetched from the server.
	 */
	private int windowStart;
	private int windowSize;
	private final boolean hasHtmlTagSupport;
	private final boolean hasTransactionSupport;

	public GridController(GridGraphViewerController parent) {
		layoutPending = false;
		rotateCompletionKey = "ROTATE_COMPLETION_RUNNABLE";
		this.parent = parent;
		viewer = parent.getPageView();
		mCommander = parent.getCommander();
		// The parent's model is cast to XtabVisualization here and in many methods below, so this
		// controller requires such a model.
		windowStart = ((XtabVisualization) (element = parent.getModel())).getWindowStart();
		windowSize = ((XtabVisualization) element).getWindowSize();
		resetState();

		// Removed again in reset, so reset has to run for this controller to stop receiving
		// connectivity changes.
		MstrApplication.getInstance().addNetworkListener(this);

		// Both capabilities are read once here; a Commander without a data service disables
		// transactions.
		hasHtmlTagSupport = mCommander != null && mCommander.isCacheReady();
		hasTransactionSupport = mCommander != null && mCommander.getDataService() != null && mCommander.getDataService().isAllowEdit();
	}

	/**
	 * Gives every cell staged in allRowCells its pixel bounds after the first build. Widths and
	 * heights are summed over the spanned columns and rows: a cell at column 2 spanning two
	 * columns of 40 and 60 gets width 100. Covered cells (spanState not 0) get no bounds but still
	 * advance left by their column width, keeping later cells in the row aligned.
	 */
	private void applyPendingBounds() {
		int top = 0;
		for (int i = 0, len = allRowCells.size(); i < len; i++) {
			int left = 0;
			ArrayList<ElementCell> row = allRowCells.get(i);
			int celLen = row.size();
			for (int j = 0; j < celLen; j++) {
				ElementCell cell = row.get(j);
				int cellW = columnWidths[cell.element.column];
				int col = 0;
				int linkLen = 1;
				while (linkLen < cell.element.columnSpan) {
					col = cell.element.column + linkLen;
					cellW += columnWidths[col];
					linkLen++;
				}
				int cellH = rowHeights[cell.element.row];
				int row1 = cell.element.row;
				if (cell.element.spanState == 0) {
					while (row1 + 1 < cell.element.row + cell.element.rowSpan) {
						row1++;
						cellH += rowHeights[row1];
					}
					cell.setBounds(left, top, left + cellW, top + cellH);
				}
				left += cellW;
				// If we have crossed over to the scrollable area, reset left margin to 0
				if (gridSettings.lockedColumns && cell.element.column + cell.element.columnSpan == frozenColumnCount) {
					left = 0;
				}
			}
			top += rowHeights[i];
			// With locked rows the body starts its own vertical origin, so top restarts at 0 after
			// the last header row.
			if (gridSettings.lockedRows && i == frozenRowCount - 1) {
				top = 0;
			}
		}
		// The staging lists are only needed once; clearing them keeps later passes from placing
		// these cells again.
		allRowCells.clear();
	}

	/**
	 * Adds the answer for a link whose target has the same name. If the clicked cell's own form id
	 * is the target key, its element id and text are used. Otherwise, a row-header cell is matched
	 * against the frozen columns at the same row, and a column-side cell against the frozen header
	 * rows. The first cell with the target form id and the same element id is taken.
	 */
	private void collectSameNameCells(String cellKey, CellData left, Map<String, String> answers) {
		if (cellKey == null || answers == null || left.elementId == null) {
			return;
		}
		if (cellKey.equals(left.formId)) {
			answers.put(left.elementId, left.text);
			return;
		}
		if (left.column < frozenColumnCount) {
			for (int i = 0; i < frozenColumnCount; i++) {
				LinkedList<ElementCell> columnCells = this.columnCells.get(i);
				int cellIndex = this.gridView.findRowIndex(columnCells, left.row, true);
				if (cellIndex != -1) {
					ElementCell cell = columnCells.get(cellIndex);
					CellData cellData = cell.element;
					if (cellKey.equals(cellData.formId) && left.elementId.equals(cellData.elementId)) {
						answers.put(cellData.elementId, cellData.text);
						break;
					}
				}
			}
		} else {
			for (int i = 0; i < frozenRowCount; i++) {
				ArrayList<ElementCell> columnCells = frozenRowCells.get(i);
				for (int j = 0; j < columnCells.size(); j++) {
					ElementCell cell = columnCells.get(j);
					CellData cellData = cell.element;
					if (cellKey.equals(cellData.formId) && left.elementId.equals(cellData.elementId)) {
						answers.put(cellData.elementId, cellData.text);
						return;
					}
				}
			}
		}
	}

	/**
	 * Collects element id to text answers from the headers that frame a cell. For row-header
	 * cells, or cells whose header path has two entries, these are the cells to its left in the
	 * same row. For column-side cells, or two-entry paths, they are the header cells above it that
	 * cover its column. Null and empty ids are skipped, and a later cell with the same id
	 * overwrites the earlier text.
	 */
	private HashMap<String, String> buildSharedCellMap(CellData left) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (left.column < frozenColumnCount || left.getHeaderPath().size() == 2) {
			for (int i = 0; i < left.column && i < columnCells.size(); i++) {
				LinkedList<ElementCell> columnCells = this.columnCells.get(i);
				int cellIndex = this.gridView.findRowIndex(columnCells, left.row, true);
				if (cellIndex != -1) {
					ElementCell cell = columnCells.get(cellIndex);
					CellData cellData = cell.element;
					String value = cellData.elementId;
					if (value != null && !value.equals("")) {
						map.put(cellData.elementId, cellData.text);
					}
				}
			}
		}
		if (left.column >= frozenColumnCount || left.getHeaderPath().size() == 2) {
			for (int i = 0; i < frozenRowCount; i++) {
				ArrayList<ElementCell> columnCells = frozenRowCells.get(i);
				for (int j = 0; j < columnCells.size(); j++) {
					ElementCell cell = columnCells.get(j);
					CellData cellData = cell.element;
					// Example: a header cell at column 4 spanning 3 covers columns 4 to 6, so it
					// counts for a cell in column 5 when it lies in an earlier row.
					if (cellData.column <= left.column && cellData.column + cellData.columnSpan - 1 >= left.column
							&& cellData.row < left.row) {
						String value = cellData.elementId;
						if (value != null && !value.equals("")) {
							map.put(cellData.elementId, cellData.text);
						}
					}
				}
			}
		}
		return map;
	}

	/**
	 * Positions the cells of a page just read by loadNextPage. rowTop starts as the summed heights
	 * of the body rows before the page, plus the header rows when rows are not locked. Example:
	 * rowEnd 50, two locked header rows, rows 2 to 51 are summed. Staged rows below frozenRowCount
	 * are skipped because page loads create no cells for them.
	 */
	private void layoutBottomCells(boolean justRender) {
		// Rows loaded below continue after rowEnd, rows loaded above start 50 rows before rowStart
		int rowStartIndex = (justRender ? rowEnd : rowStart - 50);
		int rowTop = 0;
		for (int i = (hasLockedRows() ? frozenRowCount : 0); i < frozenRowCount + rowStartIndex; i++) {
			rowTop += rowHeights[i];
		}
		for (int i = frozenRowCount, len = allRowCells.size(); i < len; i++) {
			int cellLeft = 0;
			ArrayList<ElementCell> bottomCells = allRowCells.get(i);
			int j = 0;
			int celLen = bottomCells.size();
			for (; j < celLen; j++) {
				ElementCell nextElem = bottomCells.get(j);
				// If we have crossed over to the scrollable area, reset left margin to 0
				if (gridSettings.lockedColumns && nextElem.element.column == frozenColumnCount) {
					cellLeft = 0;
				}
				int cellW = columnWidths[nextElem.element.column];
				int col = 0;
				int linkLen = 1;
				while (linkLen < nextElem.element.columnSpan) {
					col = nextElem.element.column + linkLen;
					cellW += columnWidths[col];
					linkLen++;
				}
				int cellH = rowHeights[nextElem.element.row];
				int row1 = nextElem.element.row;
				if (nextElem.element.spanState == 0) {
					while (row1 + 1 < nextElem.element.row + nextElem.element.rowSpan) {
						row1++;
						cellH += rowHeights[row1];
					}
					nextElem.setBounds(cellLeft, rowTop, cellLeft + cellW, rowTop + cellH);
				}
				cellLeft += cellW;
			}
			// Staged row i is grid row i + rowStartIndex, since the page's first frozenRowCount
			// rows get no cells and its body rows follow at their page index.
			rowTop += rowHeights[i + rowStartIndex];
		}
		allRowCells.clear();
	}

	/**
	 * Builds the element id to text answers for a link drill. When the element's window starts
	 * past 1, the answers come from the loaded neighbouring cells. Otherwise the cell's header
	 * path is walked in the model. Two entries give the row header chain and the column header
	 * chain. One entry gives the column chain for a header-row cell or the row chain for a
	 * row-header cell. The cell's own element is added if missing, then same-name targets are
	 * added.
	 */
	private Map<String, String> collectDrillTargets(CellData cellData, ReportLink link) {
		Map<String, String> map = new HashMap<>();
		if (((XtabVisualization) element).getWindowStart() > 1) {
			map = buildSharedCellMap(cellData);
		} else {
			ArrayList<Pair<Integer, Integer>> path = cellData.getHeaderPath();
			if (path.size() == 2) {
				int firstRow = path.get(0).first.intValue();
				int firstIndex = path.get(0).second.intValue();
				int secondRow = path.get(1).first.intValue();
				int secondIndex = path.get(1).second.intValue();
				Map<String, String> rowElements = collectHeaderElements(firstRow, firstIndex, false);
				Map<String, String> columnElements = collectHeaderElements(secondRow, secondIndex, true);
				map.putAll(rowElements);
				map.putAll(columnElements);
			} else if (path.size() == 1) {
				int headerRow = path.get(0).first.intValue();
				int headerIndex = path.get(0).second.intValue();
				int row = cellData.row;
				int frozenRows = frozenRowCount;
				if (row < frozenRows && cellData.column >= frozenColumnCount) {
					map.putAll(collectHeaderElements(headerRow, headerIndex, true));
				} else if (row >= frozenRows && cellData.column < frozenColumnCount) {
					map.putAll(collectHeaderElements(headerRow, headerIndex, false));
				}
			}
		}
		String elementId = cellData.elementId;
		if (elementId != null && elementId.length() > 0 && !map.containsKey(cellData.elementId)) {
			map.put(cellData.elementId, cellData.text);
		}
		if (link != null && link.isSameNameTarget()) {
			collectSameNameCells(link.getTargetKey(), cellData, map);
		}
		return map;
	}

	/**
	 * Recomputes sizes after the hidden column set changed. resetBelowLists restores the mode's
	 * starting widths and header cells are measured again, spanning ones through expandCellWidth.
	 * Offsets are rebuilt, then the header rows are read from gridSettings again to refresh
	 * formats and place each header cell. Header views whose format changed are invalidated, or
	 * added when they had no view yet.
	 */
	private void layoutAllCells() {
		resetBelowLists();
		Set<Integer> templateIds = gridSettings.getHiddenColumns();
		for (ArrayList<ElementCell> row : frozenRowCells) {
			for (ElementCell nextElem : row) {
				if (templateIds.contains(nextElem.element.column)) {
					continue;
				}
				if (nextElem.element.columnSpan == 1) {
					updateCellSize(nextElem, false);
				} else {
					expandCellWidth(nextElem);
				}
			}

		}

		for (int i = 0; i < columnCount; i++) {
			columnOffsets[i + 1] = columnOffsets[i] + columnWidths[i];
		}

		if (!gridSettings.hasHeaderRows()) {
			return;
		}
		int rowTop = 0;
		int cellLeft = 0;
		for (int i = 0; i < frozenRowCount; i++) {
			// The model is read in step with frozenRowCells; covered cells are skipped so
			// cellIndex stays aligned with that list, which holds only span-starting cells.
			ArrayList<CellData> layouts = gridSettings.nextRow();
			if (layouts == null) {
				return;
			}
			int cellIndex = 0;
			for (int idx = 0, size = layouts.size(); idx < size; idx++) {
				if (layouts.get(idx).spanState != 0) {
					continue;
				}
				ElementCell cell = frozenRowCells.get(i).get(cellIndex);
				FlagSet prop = layouts.get(idx).format;
				// Compared by reference, so any newly read format object counts as a change.
				if (cell.element.format != prop) {
					cell.element.format = prop;
					if (cell.callback != null) {
						cell.callback.invalidate();
					} else {
						gridView.addCell(cell);
					}
				}
				// Visible header cells without a view are added even when their format did not
				// change.
				if (!gridSettings.getHiddenColumns().contains(cell.element.column) && cell.callback == null) {
					gridView.addCell(cell);
				}
				if (cellIndex == 0) {
					// Set the left origin as the leftmost cell in the row
					cellLeft = columnOffsets[cell.element.column];
				}
				// If we have crossed over to the scrollable area, reset left margin to 0
				if (gridSettings.lockedColumns && cell.element.column == frozenColumnCount) {
					cellLeft = 0;
				}
				int cellW = columnWidths[cell.element.column];
				int col = 0;
				int linkLen = 1;
				while (linkLen < cell.element.columnSpan) {
					col = cell.element.column + linkLen;
					cellW += columnWidths[col];
					linkLen++;
				}
				int cellH = rowHeights[cell.element.row];
				int row1 = cell.element.row;
				if (cell.element.spanState == 0) {
					while (row1 + 1 < cell.element.row + cell.element.rowSpan) {
						row1++;
						cellH += rowHeights[row1];
					}
					cell.setBounds(cellLeft, rowTop, cellLeft + cellW, rowTop + cellH);
				}
				cellLeft += cellW;
				cellIndex++;
			}

			rowTop += rowHeights[i];
			if (!gridSettings.moveToNextRow()) {
				return;
			}
		}

	}

	/**
	 * Returns the key that links and default links are looked up by. Attribute cells use the
	 * template unit id and metric cells the metric id. Other cells use the metric id of a header
	 * found by findEmptyTextCell. Returns null when none applies.
	 */
	private String getCellKey(CellData cellData) {
		if (cellData.isAttributeCell()) {
			return cellData.templateUnitId;
		} else if (cellData.isMetricCell()) {
			return cellData.metricId;
		} else {
			String key = findEmptyTextCell(cellData);
			if (key != null) {
				return key;
			}
		}
		return null;
	}

	/**
	 * Grows column width and row height from an attached view's current bounds and reports whether
	 * anything grew. Widths grow only in column mode 2; heights grow in row mode 2 and always in
	 * header rows. Both flags can hold at once: in mode 2, a cell spanning two columns but one row
	 * raises its row and spreads its width through expandCellHeight.
	 */
	private boolean updateColumnWidths(GridCellView cell) {
		boolean singleSpan = false;
		boolean multiSpan = false;
		boolean grew = false;

		if (columnWidthMode == 2) {
			if (cell.measurer.element.columnSpan == 1) // Spans 1 column
			{
				singleSpan = true;
			} else {
				multiSpan = true;
			}
		}
		if (rowHeightMode == 2 || cell.measurer.element.row < frozenRowCount) {
			if (cell.measurer.element.rowSpan == 1) {
				singleSpan = true;
			} else {
				multiSpan = true;
			}
		}

		if (singleSpan) {
			Rect cellRect = cell.measurer.getBounds();
			Point wrapSize = new Point(cellRect.width(), cellRect.height());
			if (cell.measurer.element.columnSpan == 1) {
				if (wrapSize.x > columnWidths[cell.measurer.element.column]) {
					columnWidths[cell.measurer.element.column] = wrapSize.x;
					grew = true;
				}
			}

			if (cell.measurer.element.rowSpan == 1) {
				if (wrapSize.y > rowHeights[cell.measurer.element.row]) {
					rowHeights[cell.measurer.element.row] = minCellHeight(wrapSize.y);
					grew = true;
				}
			}
		}

		if (multiSpan && expandCellHeight(cell)) {
			grew = true;
		}

		return grew;
	}

	/**
	 * Links configured for the cell's key, or null when the cell has no key or no links.
	 */
	private ArrayList<ReportLink> getDrillObjects(CellData cellData) {
		String key = getCellKey(cellData);
		if (key != null) {
			return linksByKey.get(key);
		}

		return null;
	}

	/**
	 * Same rules as updateColumnWidths, but sizes come from measureCell and spanning cells go
	 * through expandCellWidth, which also skips hidden columns.
	 */
	private boolean updateWidthsForCell(ElementCell cell) {
		boolean singleSpan = false;
		boolean multiSpan = false;
		boolean grew = false;

		if (columnWidthMode == 2) {
			if (cell.element.columnSpan == 1) // Spans 1 column
			{
				singleSpan = true;
			} else {
				multiSpan = true;
			}
		}
		if (rowHeightMode == 2 || cell.element.row < frozenRowCount) {
			if (cell.element.rowSpan == 1) {
				singleSpan = true;
			} else {
				multiSpan = true;
			}
		}

		if (singleSpan) {
			Point wrapSize = measureCell(cell);
			if (cell.element.columnSpan == 1) {
				if (wrapSize.x > columnWidths[cell.element.column]) {
					columnWidths[cell.element.column] = wrapSize.x;
					grew = true;
				}
			}
			if (cell.element.rowSpan == 1) {
				if (wrapSize.y > rowHeights[cell.element.row]) {
					rowHeights[cell.element.row] = minCellHeight(wrapSize.y);
					grew = true;
				}
			}
		}
		if (multiSpan && expandCellWidth(cell)) {
			grew = true;
		}
		return grew;
	}

	/**
	 * True when the visible bottom row is more than a page above the start of the last loaded
	 * page. Example: with rowEnd 200 and frozenRowCount 2, floorToPage gives 150, so a bottom row
	 * of 101 or less allows dropping rows from 150 on.
	 */
	private boolean canTrimBottom(int last) {
		return last + 50 < floorToPage(rowEnd) + frozenRowCount;
	}

	/**
	 * True when the visible top row lies more than two pages past rowStart. Example: rowStart 0
	 * and frozenRowCount 2 need a top row of 103 or more.
	 */
	private boolean canTrimTop(int top) {
		return top - 50 > rowStart + 50 + frozenRowCount;
	}

	/**
	 * Records usage for every configured transaction input field through reportDicUsage. Nothing
	 * is sent when the Commander already holds a Transaction entry under the DIC name.
	 */
	private void clearTransactionStates() {
		if (getCommander() != null) {
			if (getCommander().containsTrackDataEntry(getReportNode().getDefinition().getDocumentId(), getReportNode().getKey(), "Transaction",
					null, "DIC")) {
				return;
			}
			if (dicFieldMap != null) {
				for (HashMap<String, FieldDefinition> fieldDic : dicFieldMap.values()) {
					if (fieldDic == null) {
						continue;
					}
					for (FieldDefinition field : fieldDic.values()) {
						reportDicUsage("Transaction", field);
					}
				}
			}

			if (dicFieldsByName != null) {
				for (FieldDefinition field : dicFieldsByName.values()) {
					reportDicUsage("Transaction", field);
				}
			}
		}
	}

	/**
	 * Rebuilds everything from the element's current data. It makes a new GridRowModel and builds
	 * cells and sizes through loadGridMetrics. Then it takes the lookup maps, restores saved
	 * selections and registers info window listeners. Clearing renderBusy here ends the wait loops
	 * in reload and loadSynchronously.
	 */
	private void reloadGrid() {
		gridSettings = new GridRowModel((ReportDocument) element, this);
		loadGridMetrics();
		layoutPending = false;

		linksByKey = gridSettings.getLinks();
		keyIndexMap = gridSettings.getDefaultLinkIndices();
		selectorsByKey = gridSettings.getSelectors();
		drillPathsByKey = gridSettings.getDrillPaths();
		renderBusy = false;
		loading = false;
		selectionFlags = gridSettings.getSelectionFlags();

		restoreSelections(gridSettings.getSelectionState());

		pendingRowIndices = null;
		actionPopoverCell = null;

		prepareLayout();
		reportHtmlTagUsage();
	}

	/**
	 * True once the visible bottom row comes within a page of the loaded end. Example: rowEnd 100
	 * and frozenRowCount 2 trigger for bottom rows above 52.
	 */
	private boolean shouldLoadBelow(int top) {
		return top + 50 > rowEnd + frozenRowCount;
	}

	/**
	 * Records up to four usage entries per document and node, each only if not recorded yet: HTML
	 * content, image content, the extra column removal setting and locked headers.
	 */
	private void reportHtmlTagUsage() {
		if (getCommander() != null) {
			if (!mCommander.containsTrackData(getReportNode().getDefinition().getDocumentId(), getReportNode().getKey(), "Grid", null,
					"HTML Tag/CSS")) {
				if (htmlCellsFound != 0) {
					getCommander().addTrackData(getReportNode().getDefinition().getDocumentId(), getReportNode().getKey(), "Grid",
							null, "HTML Tag/CSS", 1L, false);
				}
			}
			if (!mCommander.containsTrackData(getReportNode().getDefinition().getDocumentId(), getReportNode().getKey(), "Grid", null,
					"Image In Grid")) {
				if (imageCellsFound != 0) {
					getCommander().addTrackData(getReportNode().getDefinition().getDocumentId(), getReportNode().getKey(), "Grid",
							null, "Image In Grid", 1L, false);
				}
			}
			if (!mCommander.containsTrackData(getReportNode().getDefinition().getDocumentId(), getReportNode().getKey(), "Grid", null,
					"Remove Extra Column") && ((XtabVisualization) element).isRemoveExtraColumn()) {
				getCommander().addTrackData(getReportNode().getDefinition().getDocumentId(), getReportNode().getKey(), "Grid", null,
						"Remove Extra Column", 1L, false);
			}
			if (!mCommander.containsTrackData(getReportNode().getDefinition().getDocumentId(), getReportNode().getKey(), "Grid", null,
					"Lock Header") && (((XtabVisualization) element).isLockRowHeaders()
							|| ((XtabVisualization) element).isLockColumnHeaders())) {
				getCommander().addTrackData(getReportNode().getDefinition().getDocumentId(), getReportNode().getKey(), "Grid", null,
						"Lock Header", 1L, false);
			}
		}
	}

	/**
	 * Applies a fetched page under LOCK. The response is loaded into the element, and a page of
	 * cells is built and positioned. Existing cells are repositioned if new content widened
	 * columns, and the views refresh. loading is cleared only after all of this succeeds;
	 * exceptions are logged, not thrown.
	 */
	private void applyLayoutJson(String json, boolean justRender) {
		try {
			applyLayoutData(json);
			loadNextPage(justRender);
			if (needsRelayout) {
				updateRowContainer();
			}
			gridView.refreshViews();
			loading = false;
		} catch (Exception ex) {
			AppLog.ignore(ex);
		}
	}

	/**
	 * True when the visible top row is within a page of rowStart. Example: rowStart 100 and
	 * frozenRowCount 2 trigger for top rows below 152.
	 */
	private boolean shouldLoadAbove(int index) {
		return index - 50 < rowStart + frozenRowCount;
	}

	/**
	 * Maps the field's type code to a usage label and records it under useField. Type 3 is cast to
	 * NumberDefinition and split by input type; unlisted codes, 11 among them, record "none".
	 */
	private void reportDicUsage(String useField, FieldDefinition field) {
		String name = null;
		switch (field.getType()) {
			case 1:
				name = "DIC-Text Field";
				break;
			case 2:
				name = "DIC-Switch";
				break;
			case 3:
				name = ((NumberDefinition) field).getInputType() == 0 ? "DIC-Pull Down List"
						: "DIC-Radio Button List";
				break;
			case 4:
				name = "DIC-Slider";
				break;
			case 5:
				name = "DIC-Calendar";
				break;
			case 6:
				name = "DIC-Time Picker";
				break;
			case 7:
				name = "DIC-Toggle";
				break;
			case 8:
				name = "DIC-Text Area";
				break;
			case 9:
				name = "DIC-Signature Capture";
				break;
			case 10:
				name = "DIC-Star Rating";
				break;
			case 12:
				name = "DIC-Stepper";
				break;
			case 13:
				name = "DIC-Barcoder";
				break;
			case 14:
				name = "DIC-Likert Scale";
				break;
			default:
				name = "none";
				break;
		}

		getCommander().addTrackData(getReportNode().getDefinition().getDocumentId(), getReportNode().getKey(), useField, null, name,
				1L, false);
	}

	/**
	 * Finds the metric id that applies to a cell with neither template unit nor metric key, by
	 * looking for a header cell whose template unit id is empty. With metrics on rows it searches
	 * the same row in the frozen columns, or in the trailing cells outside frozen-column layout.
	 * With metrics on columns it searches header cells covering the cell's column, either in the
	 * built header rows or in the model's column header list. Returns null when nothing matches.
	 */
	private String findEmptyTextCell(CellData left) {
		XtabVisualization grid = (XtabVisualization) element;
		int len;
		if (grid.hasMetricsOnRows()) {
			ArrayList<LinkedList<ElementCell>> arr;
			if (gridSettings.isFrozenColumnLayout()) {
				len = frozenColumnCount;
				arr = columnCells;
			} else {
				len = trailingRowCount;
				arr = trailingRowCells;
			}
			int i = 0;
			while (i < len) {
				LinkedList<ElementCell> columnCells = arr.get(i);
				int cellIndex = gridView.findRowIndex(columnCells, left.row, true);
				if (cellIndex != -1) {
					ElementCell cell = columnCells.get(cellIndex);
					if (cell.element.templateUnitId.equals("")) {
						return cell.element.metricId;
					}
				}
				i++;
			}
		} else {
			if (grid.hasMetricsOnColumns()) {
				if (gridSettings.hasHeaderRows()) {
					for (int i = 0; i < frozenRowCount; i++) {
						ArrayList<ElementCell> columnCells = frozenRowCells.get(i);
						for (int j = 0; j < columnCells.size(); j++) {
							ElementCell cell = columnCells.get(j);
							CellData cellData = cell.element;
							if (cellData.column <= left.column && cellData.column + cellData.columnSpan - 1 >= left.column
									&& cellData.templateUnitId.equals("")) {
								return cell.element.metricId;
							}
						}

					}
				} else {
					// The model's column header lists start at the first non-frozen column, so the
					// cell's column is shifted down by frozenColumnCount.
					ArrayList<CellData> cells = gridSettings.getColumnHeader(left.column - frozenColumnCount);
					int j = 0;
					while (j < cells.size()) {
						CellData cell = cells.get(j);
						if (cell.templateUnitId.equals("")) {
							return cell.metricId;
						}
						j++;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Decides whether the cell's measured height may raise its row height. Only single-row cells
	 * qualify. They always do in header rows or row mode 2; otherwise only when the content is not
	 * an image (contentType 1, or 2 drawn as an image).
	 */
	private boolean needsWidthFromCell(ElementCell cell) {
		boolean flag = false;
		if (cell.element.rowSpan == 1) {
			if (rowHeightMode != 2 && cell.element.row >= frozenRowCount) {
				int stype = cell.element.contentType;
				if (stype != 1 && (stype != 2 || !cell.element.renderAsImage)) {
					flag = true;
				}
			} else {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Opens the link at index i for the cell. The answers from collectDrillTargets are written
	 * into the link; a JSON write failure is logged and the drill still goes ahead.
	 */
	private void showDrillTarget(CellData cellSrc, int i) {
		ReportLink link = this.getDrillObject(cellSrc, i);

		Map<String, String> answers = this.collectDrillTargets(cellSrc, link);

		try {
			ReportLink.buildLinkAnswers(link, answers, this.mCommander.getActivity().getMessageId());
		} catch (JsonWriteException ex) {
			AppLog.ignore(ex);
		}

		this.mCommander.linkDrill(link);
	}

	/**
	 * Removes the whole selection on the header column or header row that holds the view. Attached
	 * views lose their highlight, and the change is passed to linked headers. Then the view list
	 * and the stored ids for that index are dropped. Body cells return unchanged.
	 */
	private void clearHeaderSelection(GridCellView view) {
		CellData data = view.measurer.element;
		int row = data.row;
		int index = data.column;
		int axis = 1;
		SparseArray<List<String>> selections;
		List<GridCellView> views;
		if (index < frozenColumnCount && row >= frozenRowCount - 1) {
			selections = rowHeaderSelections;
			if (selections.get(index) == null) {
				return;
			}
			views = rowHeaderSelectedViews.get(index);
			if (views == null) {
				return;
			}
			axis = 0;
		} else {
			if (row >= frozenRowCount) {
				return;
			}
			selections = columnHeaderSelections;
			if (selections.get(row) == null) {
				return;
			}
			views = columnHeaderSelectedViews.get(row);
			if (views == null) {
				return;
			}
			index = row;
		}
		int size = views.size();
		for (int i = 0; i < size; i++) {
			views.get(i).setSelectionHighlight(false);
			views.get(i).invalidate();
			propagateSelection(views.get(i), selections, axis, true, null, false);
		}
		views.clear();
		selections.remove(index);
	}

	/**
	 * Re-applies a stored selection to a newly attached header view of kind 1. Row-header cells
	 * below the header rows use their column index; header-row cells outside the frozen columns
	 * use their row index. If the element is stored as selected, the view is highlighted and
	 * remembered, and the highlight spreads to linked headers without changing stored ids. For
	 * info-window selectors the stored id is dropped instead.
	 */
	private void restoreSelection(GridCellView view) {
		CellData data = view.measurer.element;
		if (data.kind != 1) {
			return;
		}
		int index = data.row;
		int column = data.column;
		String elementId = data.elementId;
		List<String> selectedIds;
		int axis;
		SparseArray<List<String>> selections;
		SparseArray<List<GridCellView>> selectedViews;
		if (column < frozenColumnCount && index > frozenRowCount - 1) {
			selections = rowHeaderSelections;
			selectedIds = selections.get(column);
			if (selectedIds == null) {
				selectedIds = new ArrayList<>();
				selections.put(column, selectedIds);
			}
			selectedViews = rowHeaderSelectedViews;
			axis = 0;
			index = column;
		} else {
			if (index >= frozenRowCount || column < frozenColumnCount) {
				return;
			}
			selections = columnHeaderSelections;
			selectedIds = selections.get(index);
			if (selectedIds == null) {
				selectedIds = new ArrayList<>();
				selections.put(index, selectedIds);
			}
			selectedViews = columnHeaderSelectedViews;
			axis = 1;
		}
		if (selectedIds.contains(elementId) && !view.isRecycled()) {
			List<GridCellView> views = selectedViews.get(index);
			if (views == null) {
				views = new ArrayList<>();
				selectedViews.put(index, views);
			}
			if (isInfoWindowSelector(getSelector(view.measurer.element))) {
				selectedIds.remove(elementId);
				return;
			}
			view.setSelectionHighlight(true);
			if (!views.contains(view)) {
				views.add(view);
				propagateSelection(view, selections, axis, true, null, true);
			}
		}
	}

	/**
	 * Moves every existing header and body cell to match the current widths and heights after
	 * columns or rows grew. Header rows stack from 0, with left starting at the offset of each
	 * row's first cell. Body cells take their top from rowOffsets, shifted up by the header height
	 * when rows are locked. Example: two 20-pixel header rows make rowOffsets[2] 40, so a body
	 * cell at offset 100 gets top 60.
	 */
	private void updateRowContainer() {
		needsRelayout = false;
		int size = frozenRowCells.size();
		int top = 0;
		int left = 0;
		for (int i = 0; i < size; i++) {
			ArrayList<ElementCell> row = frozenRowCells.get(i);
			int celLen = row.size();
			for (int j = 0; j < celLen; j++) {
				ElementCell cell = row.get(j);
				if (j == 0) {
					left = columnOffsets[cell.element.column];
				}
				// If we have crossed over to the scrollable area, reset left margin to 0
				if (gridSettings.lockedColumns && cell.element.column == frozenColumnCount) {
					left = 0;
				}
				int cellW = columnWidths[cell.element.column];
				for (int span = 1; span < cell.element.columnSpan; span++) {
					cellW += columnWidths[cell.element.column + span];
				}
				int cellH = rowHeights[cell.element.row];
				if (cell.element.spanState == 0) {
					for (int span = 1; span < cell.element.rowSpan; span++) {
						cellH += rowHeights[cell.element.row + span];
					}
					Rect rect = new Rect(left, top, cellW + left, cellH + top);
					if (!cell.getBounds().equals(rect) && cell.callback != null) {
						// Views may only be invalidated on the main thread; from other threads
						// postInvalidate queues the redraw.
						if (Looper.myLooper() != Looper.getMainLooper()) {
							cell.callback.postInvalidate();
						} else {
							cell.callback.invalidate();
						}
					}
					cell.applyBounds(rect);
				}
				left += cellW;
			}
			top += rowHeights[i];
		}
		int columns = columnCells.size();
		int cellLeft = 0;
		for (int i = 0; i < columns; i++) {
			LinkedList<ElementCell> cells = columnCells.get(i);
			int cellCount = cells.size();
			for (int j = 0; j < cellCount; j++) {
				ElementCell cell = cells.get(j);
				int cellTop = rowOffsets[cell.element.row];
				if (gridSettings.lockedRows) {
					int frozenRows = frozenRowCount;
					if (frozenRows != 0) {
						cellTop -= rowOffsets[frozenRows];
					}
				}
				int cellW = columnWidths[cell.element.column];
				for (int span = 1; span < cell.element.columnSpan; span++) {
					cellW += columnWidths[cell.element.column + span];
				}
				int cellH = rowHeights[cell.element.row];
				if (cell.element.spanState == 0) {
					for (int span = 1; span < cell.element.rowSpan; span++) {
						cellH += rowHeights[cell.element.row + span];
					}
					cell.setBounds(cellLeft, cellTop, cellW + cellLeft, cellH + cellTop);
				}
			}
			// Each body column advances left by its width even if it holds no cells, and left
			// restarts at 0 after the last locked frozen column.
			cellLeft += columnWidths[i];
			if (hasLockedColumns() && i + 1 == frozenColumnCount) {
				cellLeft = 0;
			}
		}
	}

	/**
	 * When the view for the sorted header cell attaches while the action popover is open, it gets
	 * the popover highlight again. It is tracked so the popover's detach handler can clear it.
	 */
	private void restorePopoverHighlight(GridCellView view) {
		if (isSortHighlighted(view)) {
			GridActionPopoverController popover = this.actionPopover;
			if (popover != null && popover.isShowing()) {
				view.setActionPopoverHighlight(true);
				if (popoverHighlightedCells == null) {
					popoverHighlightedCells = new ArrayList<>();
				}
				popoverHighlightedCells.add(view);
				this.highlightedCell = view;
			}
		}
	}

	/**
	 * Applies the report's minimum row height of 18 dp when it has one. Example: at 2 pixels per
	 * dp the floor is 36, so a measured 30 becomes 36.
	 */
	private int minCellHeight(int height) {
		return gridSettings.reportData.hasMinimumRowHeight()
				? Math.max(height, StyleUtils.dpToPixelsInt(mCommander.getContext(), 18)) : height;
	}

	/**
	 * Reached only on the first updateVisibleRange; it marks the layout as measured when the
	 * computed visible cell count is not negative.
	 */
	private void checkVisibleCells() {
		if (visibleCellCount() >= 0) {
			layoutMeasured = true;
		}
	}

	/**
	 * Returns the view's own header index followed by the indices of other headers showing the
	 * same element, using propagateSelection in collecting mode.
	 */
	private ArrayList<Integer> collectLinkedIndices(GridCellView view, int axis) {
		ArrayList<Integer> list = new ArrayList<>();
		propagateSelection(view, null, axis, false, list, false);
		return list;
	}

	/**
	 * Example: 1 frozen column and visible columns 3 to 6 give 5 columns, multiplied by the frozen
	 * rows plus the visible rows.
	 */
	private int visibleCellCount() {
		int columns = getFrozenColumnCount() + visibleRange.right - visibleRange.left + 1;
		return columns * (getFrozenRowCount() + visibleRange.bottom - visibleRange.top + 1);
	}

	/**
	 * Start of the 50-row page holding the last of index rows: 120 gives 100, 100 gives 50, and 1
	 * gives 0.
	 */
	private int floorToPage(int index) {
		return (index - 1) / 50 * 50;
	}

	/**
	 * Releases every header and body cell before reload empties the lists.
	 */
	private void recycleCells() {
		recycleFrozenRowCells();
		recycleColumnCells();
	}

	/**
	 * Key for selectors and drill paths: the template unit id for attribute cells, the metric id
	 * for metric cells, else null. Unlike getCellKey, it never looks at headers.
	 */
	private String getTemplateKey(CellData cellData) {
		if (cellData.isAttributeCell()) {
			return cellData.templateUnitId;
		}
		if (cellData.isMetricCell()) {
			return cellData.metricId;
		}
		return null;
	}

	// Applies the selection state of the given header view to the cells sharing its element,
	// or only collects their indices when out is given and apply is false.
	private void propagateSelection(GridCellView view, SparseArray<List<String>> selections, int axis, boolean apply,
			ArrayList<Integer> out, boolean restoring) {
		// For axis 0 the view's row is looked up in each other frozen column, and a cell with the
		// same element id follows the view's highlight; the loop returns at the first column with
		// no loaded cell for that row. For axis 1 every other header row is scanned for cells with
		// the same element id. With restoring set, only views and view lists change, not stored
		// ids.
		CellData data = view.measurer.element;
		int row = data.row;
		int column = data.column;
		String elementId = data.elementId;
		boolean collect = !apply && out != null;
		if (axis == 0) {
			if (collect) {
				out.add(Integer.valueOf(column));
			}
			for (int i = 0; i < frozenColumnCount; i++) {
				if (i != column && i < columnCells.size()) {
					LinkedList<ElementCell> cells = columnCells.get(i);
					int cellIndex = gridView.findRowIndex(cells, row, true);
					if (cellIndex == -1) {
						return;
					}
					ElementCell cell = cells.get(cellIndex);
					if (cell != null && elementId.equals(cell.element.elementId)) {
						boolean selected = view.isHighlighted();
						if (collect) {
							out.add(Integer.valueOf(cell.element.column));
						} else {
							if (!restoring) {
								updateSelectedElements(axis, cell.element.column, elementId, selected);
							}
							GridCellView cellView = cell.callback;
							if (cellView != null) {
								cellView.setSelectionHighlight(selected);
								cellView.invalidate();
								updateSelectedViews(axis, cellView.measurer.element.column, cellView, selected);
							}
						}
					}
				}
			}
		} else {
			if (collect) {
				out.add(Integer.valueOf(row));
			}
			for (int i = 0; i < frozenRowCount; i++) {
				if (i != row) {
					ArrayList<ElementCell> cells = frozenRowCells.get(i);
					int size = cells.size();
					for (int j = 0; j < size; j++) {
						ElementCell cell = cells.get(j);
						if (elementId.equals(cell.element.elementId)) {
							boolean selected = view.isHighlighted();
							if (collect) {
								out.add(Integer.valueOf(cell.element.row));
							} else {
								if (!restoring) {
									updateSelectedElements(axis, cell.element.row, elementId, selected);
								}
								GridCellView cellView = cell.callback;
								if (cellView != null) {
									cellView.setSelectionHighlight(selected);
									cellView.invalidate();
									updateSelectedViews(axis, cellView.measurer.element.row, cellView, selected);
								}
							}
						}
					}
				}
			}
		}
	}

	private void recycleFrozenRowCells() {
		ArrayList<ArrayList<ElementCell>> rows = getFrozenRowCells();
		if (rows != null && !rows.isEmpty()) {
			int size = rows.size();
			for (int i = 0; i < size; i++) {
				ArrayList<ElementCell> cells = rows.get(i);
				int cellCount = cells.size();
				for (int j = 0; j < cellCount; j++) {
					cells.get(j).recycle();
				}
			}
		}
	}

	/**
	 * Selector bound to the cell's attribute or metric, or null.
	 */
	private ValueSelector getSelector(CellData cellData) {
		String key = getTemplateKey(cellData);
		if (key == null) {
			return null;
		}
		return selectorsByKey.get(key);
	}

	/**
	 * Applies a click to a header selection. Row-header cells from the last header row down use
	 * axis 0, keyed by column; header-row cells use axis 1, keyed by row; body cells return.
	 * First, earlier highlights on that index are cleared and passed on, and the linked headers'
	 * stored ids are emptied. Then the clicked element is selected. It is deselected instead when
	 * it was already selected and its selector is multi-select or an info window.
	 */
	private void toggleSelection(GridCellView view) {
		CellData data = view.measurer.element;
		int row = data.row;
		int index = data.column;
		String elementId = data.elementId;
		int frozenColumns = frozenColumnCount;
		int cellIndex = 0;
		SparseArray<List<GridCellView>> selectedViews;
		boolean cornerCell;
		SparseArray<List<String>> selections;
		List<String> selectedIds;
		int axis;
		resolve: {
			if (index < frozenColumns) {
				int frozenRows = frozenRowCount;
				if (row >= frozenRows - 1) {
					// The last header row of a row-header column is the corner above the row
					// headers; a click there only clears the stored ids.
					cornerCell = row == frozenRows - 1;
					selections = rowHeaderSelections;
					selectedIds = selections.get(index);
					if (selectedIds == null) {
						selectedIds = new ArrayList<>();
						selections.put(index, selectedIds);
					}
					selectedViews = rowHeaderSelectedViews;
					axis = 0;
					break resolve;
				}
			}
			if (row >= frozenRowCount) {
				return;
			}
			// A header-row cell above the frozen columns is a corner as well.
			cornerCell = index < frozenColumns;
			selections = columnHeaderSelections;
			selectedIds = selections.get(row);
			if (selectedIds == null) {
				selectedIds = new ArrayList<>();
				selections.put(row, selectedIds);
			}
			selectedViews = columnHeaderSelectedViews;
			index = row;
			axis = 1;
		}
		List<GridCellView> views = selectedViews.get(index);
		if (views != null) {
			for (int i = 0; i < views.size(); i++) {
				GridCellView selectedView = views.get(i);
				selectedView.setSelectionHighlight(false);
				selectedView.invalidate();
				propagateSelection(selectedView, selections, axis, true, null, false);
			}
			views.clear();
		} else {
			views = new ArrayList<>();
			selectedViews.put(index, views);
		}
		// Read before the linked lists are emptied below, because the view's own index is among
		// them and clearing it would lose the earlier state.
		boolean wasSelected = isElementSelected(elementId, axis, index);
		ArrayList<Integer> linked = collectLinkedIndices(view, axis);
		for (int i = 0; i < linked.size(); i++) {
			if (selections.get(linked.get(i).intValue()) != null) {
				selections.get(linked.get(i).intValue()).clear();
			}
		}
		if (!cornerCell) {
			ValueSelector selector = getSelector(view.measurer.element);
			boolean deselect;
			if (selector != null && (selector.isMultiSelect() || isInfoWindowSelector(selector))
					&& wasSelected) {
				selectedIds.clear();
				deselect = true;
			} else {
				selectedIds.clear();
				selectedIds.add(elementId);
				deselect = false;
			}
			// Every loaded cell of that column or header row with the same element id is
			// highlighted or cleared, not only the clicked one.
			List<ElementCell> cells = axis == 0 ? columnCells.get(index) : frozenRowCells.get(index);
			int size = cells.size();
			for (; cellIndex < size; cellIndex++) {
				ElementCell cell = cells.get(cellIndex);
				GridCellView cellView = cell.callback;
				if (cellView != null && elementId.equals(cell.element.elementId)) {
					cellView.setSelectionHighlight(!deselect);
					cellView.invalidate();
					if (deselect) {
						views.remove(cellView);
					} else {
						views.add(cellView);
					}
					propagateSelection(cellView, selections, axis, true, null, false);
				}
			}
		} else {
			selectedIds.clear();
		}
	}

	/**
	 * Keeps the scroll offset inside the content after a resize. Example: content 1000 wide in a
	 * 400-wide viewport allows at most 600, so an offset of 700 becomes 600. Content smaller than
	 * the viewport allows only 0.
	 */
	private void clampScrollOffset() {
		if (isEmptyGrid()) {
			return;
		}
		Point dataViewContentOffset = gridView.getDataViewContentOffset();
		Point viewport = getScrollViewportSize();
		Point content = getScrollContentSize();
		int maxX = content.x - viewport.x;
		if (maxX < 0) {
			maxX = 0;
		}
		int maxY = content.y - viewport.y;
		if (maxY < 0) {
			maxY = 0;
		}
		if (dataViewContentOffset.x > maxX) {
			dataViewContentOffset.x = maxX;
		}
		if (dataViewContentOffset.y > maxY) {
			dataViewContentOffset.y = maxY;
		}
		updateVisibleRange(dataViewContentOffset.x, dataViewContentOffset.y, true, false);
		gridView.scrollTo(dataViewContentOffset, true);
	}

	private void recycleColumnCells() {
		ArrayList<LinkedList<ElementCell>> columns = getCellsForRows();
		if (columns != null && !columns.isEmpty()) {
			int size = columns.size();
			for (int i = 0; i < size; i++) {
				LinkedList<ElementCell> cells = columns.get(i);
				int cellCount = cells.size();
				for (int j = 0; j < cellCount; j++) {
					cells.get(j).recycle();
				}
			}
		}
	}

	/**
	 * Adds or removes one element id in the stored list for the index; the list is created on
	 * first use and an id is never added twice.
	 */
	private void updateSelectedElements(int axis, int index, String elementId, boolean selected) {
		SparseArray<List<String>> selections;
		if (axis == 0) {
			selections = rowHeaderSelections;
		} else {
			selections = columnHeaderSelections;
		}
		List<String> ids = selections.get(index);
		if (ids == null) {
			ids = new ArrayList<>();
			selections.put(index, ids);
		}
		if (selected) {
			if (!ids.contains(elementId)) {
				ids.add(elementId);
			}
		} else {
			ids.remove(elementId);
		}
	}

	/**
	 * Same bookkeeping for the attached views that show a selection.
	 */
	private void updateSelectedViews(int axis, int index, GridCellView view, boolean selected) {
		SparseArray<List<GridCellView>> selectedViews;
		if (axis == 0) {
			selectedViews = rowHeaderSelectedViews;
		} else {
			selectedViews = columnHeaderSelectedViews;
		}
		List<GridCellView> views = selectedViews.get(index);
		if (views == null) {
			views = new ArrayList<>();
			selectedViews.put(index, views);
		}
		if (selected) {
			if (!views.contains(view)) {
				views.add(view);
			}
		} else {
			views.remove(view);
		}
	}

	/**
	 * When a highlighted header view detaches, it loses its highlight and leaves the view list.
	 * The stored ids stay (restoring mode), so restoreSelection can highlight a new view for the
	 * same element later.
	 */
	private void clearSelectionOnDetach(GridCellView view) {
		CellData data = view.measurer.element;
		if (data.kind != 1) {
			return;
		}
		int row = data.row;
		int index = data.column;
		int frozenColumns = frozenColumnCount;
		SparseArray<List<GridCellView>> selectedViews;
		SparseArray<List<String>> selections;
		int axis;
		if (index < frozenColumns && row > frozenRowCount - 1) {
			selectedViews = rowHeaderSelectedViews;
			selections = rowHeaderSelections;
			axis = 0;
		} else {
			if (row >= frozenRowCount || index < frozenColumns) {
				return;
			}
			selectedViews = columnHeaderSelectedViews;
			selections = columnHeaderSelections;
			axis = 1;
			index = row;
		}
		if (view.isHighlighted()) {
			view.setSelectionHighlight(false);
			List<GridCellView> views = selectedViews.get(index);
			if (views != null) {
				views.remove(view);
			}
			propagateSelection(view, selections, axis, true, null, true);
		}
	}

	/**
	 * Replaces the stored selections with the state saved in the model: "row" entries become axis
	 * 0 and "col" entries axis 1. A missing key keeps the current array.
	 */
	private void restoreSelections(JSONObject state) {
		if (state == null) {
			return;
		}
		if (state.has("row")) {
			readSelections(0, state.optJSONArray("row"), rowHeaderSelections = new SparseArray<>());
		}
		if (state.has("col")) {
			readSelections(1, state.optJSONArray("col"), columnHeaderSelections = new SparseArray<>());
		}
	}

	/**
	 * Clears the popover highlight of a detaching sorted header view; isHighlighted gates it.
	 */
	private void clearPopoverHighlight(GridCellView view) {
		if (!isSortHighlighted(view)) {
			return;
		}
		if (view.isHighlighted()) {
			view.setActionPopoverHighlight(false);
		}
	}

	/**
	 * Cells of kind 3, and kind 0 cells with an empty template unit id, get no action popover.
	 */
	private boolean isNonActionCell(GridCellView view) {
		CellData data = view.measurer.element;
		int type = data.kind;
		return type == 3 || type == 0 && data.templateUnitId.equals("");
	}

	/**
	 * Loads a server response into the element. The "data.layouts" array is scanned for the first
	 * layout that contains an object whose "k" is this element's key. That object and the layout's
	 * "xtabStyles" are loaded. Exceptions are logged, not thrown.
	 */
	private void applyLayoutData(String json) {
		try {
			JSONObject layout = new JSONObject(json).optJSONObject("data");
			JSONArray layouts = layout.optJSONArray("layouts");
			int i = 0;
			JSONObject styles;
			while (true) {
				if (i >= layouts.length()) {
					styles = null;
					break;
				}
				layout = findLayoutObject(layouts.optJSONObject(i), element.getKey());
				if (layout != null) {
					styles = layouts.optJSONObject(i).optJSONObject("xtabStyles");
					break;
				}
				i++;
			}
			((XtabVisualization) element).load(layout);
			((XtabVisualization) element).loadStyles(styles);
			return;
		} catch (Exception ex) {
			AppLog.ignore(ex);
		}
	}

	/**
	 * True for no model, or for one with no content, no icon and no title.
	 */
	private boolean hasNoActions(GridActionPopoverController.PopoverModel info) {
		return info == null || !info.hasContent() && info.isIconEmpty() && info.isTitleEmpty();
	}

	/**
	 * Grows the cell's row height and, in column mode 2, its column width to fit a single-span
	 * cell; hidden columns keep their width. The base width is stored directly at zoom 1, or
	 * divided by the zoom when a layout is pending: at zoom 2 a 200-pixel width stores 100. With
	 * markRelayout set, a wider column flags needsRelayout so earlier cells get moved.
	 */
	private void updateCellSize(ElementCell cell, boolean markRelayout) {
		Point size = measureCell(cell);
		if (needsWidthFromCell(cell)) {
			int height = size.y;
			int[] heights = rowHeights;
			int row = cell.element.row;
			if (height > heights[row]) {
				heights[row] = minCellHeight(height);
			}
		}
		CellData data = cell.element;
		if (data.columnSpan == 1 && columnWidthMode == 2 && size.x > columnWidths[data.column]
				&& !this.gridSettings.getHiddenColumns().contains(cell.element.column)) {
			columnWidths[cell.element.column] = size.x;
			if (viewer.getZoomScale() == 1.0F) {
				baseColumnWidths[cell.element.column] = size.x;
			} else if (layoutPending) {
				baseColumnWidths[cell.element.column] = Math.round(size.x / viewer.getZoomScale());
			}
			if (markRelayout) {
				needsRelayout = true;
			}
		}
	}

	/**
	 * Reads one page into cells and advances the loaded range. A page below starts at rowEnd; a
	 * page above starts 50 rows before rowStart. loadedRowCount includes the header rows, so the
	 * range grows by body rows only: rowEnd 50 with 52 loaded rows and 2 frozen rows becomes 100.
	 */
	private void loadNextPage(boolean below) {
		loadedRowCount = (pageModel = new GridRowModel((ReportDocument) element, below ? rowEnd : rowStart - 50, this))
				.getRowLimit();
		pageModel.close();
		buildPage(below);
		layoutBottomCells(below);
		if (below) {
			int end = rowEnd + (loadedRowCount - frozenRowCount);
			rowEnd = end;
			if (end > maxRowEnd) {
				maxRowEnd = end;
			}
		} else {
			rowStart -= loadedRowCount - frozenRowCount;
		}
	}

	/**
	 * Linear scan of the stored ids for that axis and index.
	 */
	private boolean isElementSelected(String elementId, int axis, int index) {
		List<String> ids = (axis == 0 ? rowHeaderSelections : columnHeaderSelections).get(index);
		if (ids == null) {
			return false;
		}
		int size = ids.size();
		for (int i = 0; i < size; i++) {
			if (ids.get(i).equals(elementId)) {
				return true;
			}
		}
		return false;
	}

	// The check box column shifts row header indices by one
	private int adjustColumnIndex(int axis, int index) {
		return axis == 0 && hasCheckBoxes() ? index + 1 : index;
	}

	/**
	 * Fills the part sums and both prefix arrays after the first build. The sums are added onto
	 * the fields, which readGridMetrics set to 0 just before. Example: widths 30, 50 and 20 give
	 * columnOffsets 0, 30, 80, 100.
	 */
	private void computeOffsets() {
		int i1 = 0;
		for (int i = 0; i < frozenColumnCount; i++) {
			frozenWidth += columnWidths[i];
		}
		for (int i = 0; i < frozenRowCount; i++) {
			frozenHeight += rowHeights[i];
		}
		for (int i = frozenColumnCount; i < columnCount; i++) {
			scrollableWidth += columnWidths[i];
		}
		for (int i = frozenRowCount; i < rowCount; i++) {
			scrollableHeight += rowHeights[i];
		}
		columnOffsets[0] = 0;
		for (int i = 0; i < columnCount; i++) {
			columnOffsets[i + 1] = columnOffsets[i] + columnWidths[i];
		}
		rowOffsets[0] = 0;
		for (; i1 < rowCount; i1++) {
			rowOffsets[i1 + 1] = rowOffsets[i1] + rowHeights[i1];
		}
	}

	/**
	 * Like computeOffsets, but resets the sums first and counts body rows only up to maxRowEnd, so
	 * rows never loaded add no height.
	 */
	private void recomputeOffsets() {
		frozenWidth = 0;
		for (int i = 0; i < frozenColumnCount; i++) {
			frozenWidth += columnWidths[i];
		}
		frozenHeight = 0;
		for (int i = 0; i < frozenRowCount; i++) {
			frozenHeight += rowHeights[i];
		}
		scrollableWidth = 0;
		for (int i = frozenColumnCount; i < columnCount; i++) {
			scrollableWidth += columnWidths[i];
		}
		scrollableHeight = 0;
		int end = maxRowEnd + frozenRowCount;
		for (int i = frozenRowCount; i < end; i++) {
			scrollableHeight += rowHeights[i];
		}
		columnOffsets[0] = 0;
		for (int i = 0; i < columnCount; i++) {
			columnOffsets[i + 1] = columnOffsets[i] + columnWidths[i];
		}
		rowOffsets[0] = 0;
		for (int i = 0; i < end; i++) {
			rowOffsets[i + 1] = rowOffsets[i] + rowHeights[i];
		}
	}

	/**
	 * Places the grid view, carries out the pending layoutChange and returns it; a changed scale
	 * ratio forces 2. For 1 the layout is refreshed in place. For 2 the grid reloads, and the
	 * runnable is handed over under the ROTATE_COMPLETION_RUNNABLE key so reload runs it when
	 * finished. In all other cases the runnable runs right away, and an empty grid returns 0.
	 */
	private int applyPendingLayout(Runnable runnable) {
		if (isEmptyGrid()) {
			if (runnable != null) {
				runnable.run();
			}
			return 0;
		}
		if (lastScaleRatio != viewer.getScaleRatio()) {
			this.layoutChange = 2;
			lastScaleRatio = viewer.getScaleRatio();
		}
		parent.placeView(gridView, frame);
		int change = this.layoutChange;
		this.layoutChange = 0;
		if (change == 1) {
			onLayoutChanged();
			if (runnable != null) {
				runnable.run();
			}
		} else if (change == 2) {
			HashMap<String, Object> map;
			if (runnable != null) {
				map = new HashMap<>();
				map.put("ROTATE_COMPLETION_RUNNABLE", runnable);
			} else {
				map = null;
			}
			reload(map);
		} else if (runnable != null) {
			runnable.run();
		}
		return change;
	}

	/**
	 * Extends the sums and prefix arrays for a page appended past the furthest loaded end.
	 * scrollableHeight adds only the new body rows, from rowEnd + frozenRowCount up to rowEnd +
	 * loadedRowCount, because rowEnd has not yet advanced when buildPage calls this.
	 */
	private void computeOffsetsForLoaded() {
		int i1 = 0;
		frozenWidth = 0;
		for (int i = 0; i < frozenColumnCount; i++) {
			frozenWidth += columnWidths[i];
		}
		frozenHeight = 0;
		for (int i = 0; i < frozenRowCount; i++) {
			frozenHeight += rowHeights[i];
		}
		scrollableWidth = 0;
		for (int i = frozenColumnCount; i < columnCount; i++) {
			scrollableWidth += columnWidths[i];
		}
		for (int i = rowEnd + frozenRowCount; i < rowEnd + loadedRowCount; i++) {
			scrollableHeight += rowHeights[i];
		}
		columnOffsets[0] = 0;
		for (int i = 0; i < columnCount; i++) {
			columnOffsets[i + 1] = columnOffsets[i] + columnWidths[i];
		}
		rowOffsets[0] = 0;
		for (; i1 < rowEnd + loadedRowCount; i1++) {
			rowOffsets[i1 + 1] = rowOffsets[i1] + rowHeights[i1];
		}
	}

	private boolean isInfoWindowSelector(ValueSelector selector) {
		return InfoWindowViewerController.isInfoWindowRequest(viewer, selector);
	}

	/**
	 * Resizes the viewer's frame to the grid frame when content sizing is on and the viewer is
	 * neither fit-to-width nor maximized. Left and top stay, width and height go through
	 * dpToPxScaled, and applyLayout only runs when the size actually changed.
	 */
	private void resizeFrame() {
		if (!viewer.getState().isFitWidthZoom() && !viewer.isMaximized()
				&& (horizontalSizing == 2 || verticalSizing == 2)) {
			RectF current = viewer.getFrame();
			float left;
			RectF resized = new RectF(left = current.left, current.top, StyleUtils.dpToPxScaled(frame.width(), viewer) + left,
					current.top + StyleUtils.dpToPxScaled(frame.height(), viewer));
			if (resized.width() != current.width() || resized.height() != current.height()) {
				viewer.setFrame(resized);
				viewer.applyLayout();
			}
		}
	}

	// Compares two keys, falling back to comparing the parts after the first ':'
	private boolean matchesUnitKey(String first, String second) {
		// Example: "a:xyz" and "b:xy" match because "xyz" contains "xy". A key without a colon, or
		// with nothing after it, only matches an equal key, and two nulls match.
		if (first != null && second != null) {
			if (first.equals(second)) {
				return true;
			}
			int firstColon = first.indexOf(':');
			int secondColon = second.indexOf(':');
			if (firstColon != -1 && secondColon != -1) {
				int firstStart = firstColon + 1;
				if (firstStart < first.length()) {
					int secondStart = secondColon + 1;
					if (secondStart < second.length()) {
						String firstPart = first.substring(firstStart);
						String secondPart = second.substring(secondStart);
						return firstPart.contains(secondPart) || secondPart.contains(firstPart);
					}
				}
			}
			return false;
		}
		return first == null && second == null;
	}

	/**
	 * Depth-first search for the object whose "k" equals key. Only the first of "sections",
	 * "subsections", "objects" and "panels" present on an object is searched.
	 */
	private JSONObject findLayoutObject(JSONObject object, String key) {
		if (object.has("k") && object.optString("k").equals(key)) {
			return object;
		}
		boolean has = object.has("sections");
		int i = 0;
		if (has) {
			JSONArray array = object.optJSONArray("sections");
			for (; i < array.length(); i++) {
				JSONObject found = findLayoutObject(array.optJSONObject(i), key);
				if (found != null) {
					return found;
				}
			}
		} else if (object.has("subsections")) {
			JSONArray array = object.optJSONArray("subsections");
			for (; i < array.length(); i++) {
				JSONObject found = findLayoutObject(array.optJSONObject(i), key);
				if (found != null) {
					return found;
				}
			}
		} else if (object.has("objects")) {
			JSONArray array = object.optJSONArray("objects");
			for (; i < array.length(); i++) {
				JSONObject found = findLayoutObject(array.optJSONObject(i), key);
				if (found != null) {
					return found;
				}
			}
		} else if (object.has("panels")) {
			JSONArray array = object.optJSONArray("panels");
			for (; i < array.length(); i++) {
				JSONObject found = findLayoutObject(array.optJSONObject(i), key);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Creates the header cells. When the model has header rows, frozenRowCount rows are read,
	 * every cell is staged, and span-starting cells are kept and measured. Otherwise the column
	 * header lists become rows: entry i of list j is a cell in header row i, and these cells are
	 * neither staged nor measured. Both ways set the image and HTML usage flags.
	 */
	private void buildFrozenRows() {
		if (gridSettings.hasHeaderRows()) {
			for (int i = 0; i < frozenRowCount; i++) {
				ArrayList<CellData> layouts = gridSettings.nextRow();
				if (layouts == null) {
					return;
				}
				int size = layouts.size();
				for (int j = 0; j < size; j++) {
					ElementCell cell = new ElementCell(layouts.get(j), this);
					attachField(cell);
					allRowCells.get(i).add(cell);
					if (cell.element.spanState == 0) {
						frozenRowCells.get(i).add(cell);
						if (cell.element.rowSpan > 1 || cell.element.columnSpan > 1) {
							spanningCells.add(cell);
						}
						updateCellSize(cell, false);
					}
					CellData data = cell.element;
					int type = data.contentType;
					if (type == 1 || type == 2 && data.renderAsImage) {
						imageCellsFound = 1;
					}
					if (type == 2 && !data.renderAsImage) {
						htmlCellsFound = 1;
					}
				}
				if (!gridSettings.moveToNextRow()) {
					return;
				}
			}
			return;
		}
		ArrayList<ArrayList<CellData>> headers = new ArrayList<>();
		for (int i = 0; i < gridSettings.getColumnHeaderCount(); i++) {
			headers.add(gridSettings.getColumnHeader(i));
		}
		for (int i = 0; i < columnHeaderRowCount; i++) {
			for (int j = 0; j < headers.size(); j++) {
				if (i < headers.get(j).size()) {
					CellData cellData = headers.get(j).get(i);
					ElementCell cell = new ElementCell(cellData, this);
					attachField(cell);
					if (cell.element.spanState == 0) {
						columnHeaderCells.get(i).add(cell);
						if (cell.element.rowSpan > 1 || cell.element.columnSpan > 1) {
							spanningCells.add(cell);
						}
					}
					CellData data = cell.element;
					int type = data.contentType;
					if (type == 1 || type == 2 && data.renderAsImage) {
						imageCellsFound = 1;
					}
					if (type == 2 && !data.renderAsImage) {
						htmlCellsFound = 1;
					}
				}
			}
		}
	}

	/**
	 * The order matters: lists must exist before cells are added, spanning cells are spread only
	 * after single-span cells set the base sizes, and offsets are summed last.
	 */
	private void buildCells() {
		createCellLists();
		buildFrozenRows();
		buildScrollableRows();
		expandSpanningCells();
		computeOffsets();
	}

	/**
	 * Reloads straight from the element when it already holds the requested window (or has no
	 * window); otherwise fetches the window first. A failed or throwing request skips
	 * reloadGrid and clears renderBusy itself.
	 */
	private void loadInitialWindow(int start, int count) {
		windowStart = ((XtabVisualization) element).getWindowStart();
		int size = ((XtabVisualization) element).getWindowSize();
		windowSize = size;
		int current = windowStart;
		// Example: asking for start 1 and count 50 while the element already holds window 1 of
		// size 50 rebuilds without a request; an element with no window does too.
		if (start == current && count == size || current == 0 && size == 0) {
			synchronized (LOCK) {
				reloadGrid();
			}
		} else {
			try {
				ServerRequests.fetchXtabIncremental((MstrApplication) getCommander().getActivity().getApplication(),
						element.getDefinition().getFormatName(), (TitledElement) element.getStyle(),
						((ReportDocument) element).getSid(), start, count, viewer, new ResponseCallback() {
					@Override
					public void onProgress(int code) {}

					@Override
					public void returnResponse(String response, boolean success) {
						if (success) {
							// The rebuild holds LOCK so it does not interleave with page loads,
							// visible range updates or cell refreshes.
							synchronized (LOCK) {
								applyLayoutData(response);
								windowStart = start;
								windowSize = count;
								reloadGrid();
							}
						} else {
							renderBusy = false;
						}
					}
				});
			} catch (Exception ex) {
				AppLog.ignore(ex);
				renderBusy = false;
			}
		}
	}

	/**
	 * Assembles the action popover model for a header view: outline toggle, drill paths, sort
	 * state, links, and an icon or title.
	 */
	private GridActionPopoverController.PopoverModel buildActionInfo(GridCellView view) {
		GridActionPopoverController.PopoverModel info = new GridActionPopoverController.PopoverModel();
		CellData data = view.measurer.element;
		boolean linkable = data.hasLinks(false);
		boolean sortable = isSortable(data);
		String key = getTemplateKey(data);
		if (view.hasOutline()) {
			info.setSelectable(true);
			info.setIndex(view.getOutlineCode());
		}
		// Drill paths are offered only for cells whose kind is not 0.
		if (this.drillPathsByKey.containsKey(key) && data.kind != 0) {
			ArrayList<ActionItem> paths = this.drillPathsByKey.get(key);
			if (paths != null && paths.size() > 0) {
				info.setPinned(false);
				info.setItems(paths);
			}
		}
		if (sortable) {
			info.setExpanded(sortable);
			// A cell that is already sorted shows the last order; others show -1.
			if (isSortedBy(data)) {
				info.setCount(popoverState.actionType);
			} else {
				info.setCount(-1);
			}
		}
		// Links appear only when the cell has links and LinkDrill is allowed; each flag says
		// whether that link can be opened locally.
		if (linkable && MstrApplication.getInstance().getRestrictions().isAllowed(RestrictedAction.LinkDrill)) {
			ArrayList<ReportLink> links = getDrillObjects(data);
			if (links != null) {
				ArrayList<String> names = new ArrayList<>();
				boolean[] enabled = new boolean[links.size()];
				MstrApplication application = MstrApplication.getInstance();
				int i = 0;
				for (ReportLink link : links) {
					names.add(link.getName());
					enabled[i] = link.canOpenLocally(application);
					i++;
				}
				info.setLabels(names.toArray(new String[0]));
				info.setChecked(enabled);
			}
		}
		ElementCell cell = view.measurer;
		// Cells flagged as plain text show their image, or an immutable copy of the placeholder
		// bitmap; other cells show their text as the title.
		if (cell.element.isPlainText()) {
			Bitmap image = cell.image;
			if (image != null) {
				info.setIcon(image);
			} else {
				Bitmap bitmap = PlaceholderBitmap.getPlaceholder();
				info.setIcon(bitmap.copy(bitmap.getConfig(), false));
			}
		} else {
			info.setTitle(cell.element.text);
		}
		return info;
	}

	/**
	 * Builds the cells of one page into fresh staging lists. Offsets are extended only for a page
	 * below that reaches past every earlier end, because earlier rows already have offsets.
	 */
	private void buildPage(boolean below) {
		resetPageLists();
		if (below) {
			appendRows();
		} else {
			prependRows();
		}
		expandSpanningCells();
		if (below && rowEnd >= maxRowEnd) {
			computeOffsetsForLoaded();
		}
	}

	/**
	 * Reads the body rows of the first page; each span-starting cell joins its column list and is
	 * measured. Outside frozen-column layout, the model's trailing cells are collected as well.
	 * Stops early when the model runs out of rows.
	 */
	private void buildScrollableRows() {
		int count = rowCount - frozenRowCount;
		for (int i = 0; i < count; i++) {
			ArrayList<CellData> layouts = gridSettings.nextRow();
			if (layouts == null) {
				break;
			}
			int size = layouts.size();
			for (int j = 0; j < size; j++) {
				ElementCell cell = new ElementCell(layouts.get(j), this);
				attachField(cell);
				allRowCells.get(frozenRowCount + i).add(cell);
				if (cell.element.spanState == 0) {
					columnCells.get(cell.element.column).add(cell);
					if (cell.element.rowSpan > 1 || cell.element.columnSpan > 1) {
						spanningCells.add(cell);
					}
					updateCellSize(cell, false);
				}
			}
			if (!gridSettings.isFrozenColumnLayout()) {
				ArrayList<CellData> trailing = gridSettings.getTrailingCells();
				int trailingSize = trailing.size();
				for (int j = 0; j < trailingSize; j++) {
					ElementCell cell = new ElementCell(trailing.get(j), this);
					if (cell.element.spanState == 0) {
						trailingRowCells.get(cell.element.column).add(cell);
					}
				}
			}
			if (!gridSettings.moveToNextRow()) {
				break;
			}
		}
	}

	/**
	 * Reads the sizing modes again and picks the layout change. It is 1 by default. It is 2 when
	 * the row mode changed, the column mode changed, or the column mode was or is 1, because
	 * equal-share widths depend on the frame width.
	 */
	private void updateSizingModes() {
		layoutChange = 1;
		int previousRowMode = this.rowHeightMode;
		int previousColumnMode = this.columnWidthMode;
		readSizingModes();
		if (previousRowMode == this.rowHeightMode) {
			int currentColumnMode = this.columnWidthMode;
			if (previousColumnMode != currentColumnMode || previousColumnMode == 1 || currentColumnMode == 1) {
				layoutChange = 2;
			}
		} else {
			layoutChange = 2;
		}
		frame = new RectF(parent.getPrimaryRect());
	}

	/**
	 * Turns a page below into cells. The first frozenRowCount rows of the page get no cells. The
	 * others are staged at their page index, appended to their column and measured with
	 * markRelayout set.
	 */
	private void appendRows() {
		int count = loadedRowCount;
		for (int i = 0; i < count; i++) {
			ArrayList<CellData> layouts = pageModel.nextRow();
			if (layouts == null) {
				break;
			}
			if (i >= frozenRowCount) {
				int size = layouts.size();
				for (int j = 0; j < size; j++) {
					ElementCell cell = new ElementCell(layouts.get(j), this);
					attachField(cell);
					allRowCells.get(i).add(cell);
					if (cell.element.spanState == 0) {
						columnCells.get(cell.element.column).add(cell);
						if (cell.element.rowSpan > 1 || cell.element.columnSpan > 1) {
							spanningCells.add(cell);
						}
						updateCellSize(cell, true);
					}
				}
			}
			if (!pageModel.moveToNextRow()) {
				break;
			}
		}
	}

	/**
	 * Same for a page above, but cells are first gathered per column and then added to the front
	 * in reverse, which keeps each column sorted. Example: new rows 10 and 11 before 12: 11 is
	 * added first, then 10, giving 10, 11, 12.
	 */
	private void prependRows() {
		int count = loadedRowCount;
		ArrayList<ArrayList<ElementCell>> newCells = new ArrayList<>();
		for (int i = 0; i < columnCount; i++) {
			newCells.add(new ArrayList<ElementCell>());
		}
		for (int i = 0; i < count; i++) {
			ArrayList<CellData> layouts = pageModel.nextRow();
			if (layouts == null) {
				break;
			}
			if (i >= frozenRowCount) {
				int size = layouts.size();
				for (int j = 0; j < size; j++) {
					ElementCell cell = new ElementCell(layouts.get(j), this);
					attachField(cell);
					allRowCells.get(i).add(cell);
					if (cell.element.spanState == 0) {
						newCells.get(cell.element.column).add(cell);
						if (cell.element.rowSpan > 1 || cell.element.columnSpan > 1) {
							spanningCells.add(cell);
						}
						updateCellSize(cell, true);
					}
				}
			}
			if (!pageModel.moveToNextRow()) {
				break;
			}
		}
		for (int i = 0; i < columnCount; i++) {
			int size = newCells.get(i).size();
			LinkedList<ElementCell> cells = columnCells.get(i);
			ArrayList<ElementCell> added = newCells.get(i);
			for (int j = size - 1; j >= 0; j--) {
				cells.addFirst(added.get(j));
			}
		}
	}

	/**
	 * Finds the index whose span holds value in an ascending offset array. With offsets 0, 20, 40,
	 * 60: value 45 gives 2, and value 10 gives 0. Value 40 gives 2 when exact and 1 otherwise. A
	 * value past 60 gives 2, the last index.
	 */
	private int findIndex(int[] offsets, int value, boolean exact) {
		int length = offsets.length;
		int i = 0;
		while (i < length) {
			int offset = offsets[i];
			if (offset > value) {
				return --i > 0 ? i : 0;
			}
			if (offset < value) {
				i++;
				continue;
			}
			if (exact) {
				return i;
			}
			return --i > 0 ? i : 0;
		}
		length -= 2;
		return length > 0 ? length : 0;
	}

	/**
	 * Allocates empty lists sized by the counts from readGridMetrics; rowOffsets covers all
	 * totalRowCount rows so later pages can extend it.
	 */
	private void createCellLists() {
		columnOffsets = new int[columnCount + 1];
		rowOffsets = new int[totalRowCount + 1];
		frozenRowCells = new ArrayList<>();
		for (int i = 0; i < frozenRowCount; i++) {
			frozenRowCells.add(new ArrayList<ElementCell>());
		}
		columnCells = new ArrayList<>();
		for (int i = 0; i < columnCount; i++) {
			columnCells.add(new LinkedList<ElementCell>());
		}
		trailingRowCells = new ArrayList<>();
		for (int i = 0; i < trailingRowCount; i++) {
			trailingRowCells.add(new LinkedList<ElementCell>());
		}
		columnHeaderCells = new ArrayList<>();
		for (int i = 0; i < columnHeaderRowCount; i++) {
			columnHeaderCells.add(new ArrayList<ElementCell>());
		}
		spanningCells = new ArrayList<>();
		allRowCells = new ArrayList<>();
		for (int i = 0; i < rowCount; i++) {
			allRowCells.add(new ArrayList<ElementCell>());
		}
	}

	/**
	 * Fresh staging lists for one page, one per loaded row.
	 */
	private void resetPageLists() {
		spanningCells = new ArrayList<>();
		allRowCells = new ArrayList<>();
		for (int i = 0; i < loadedRowCount; i++) {
			allRowCells.add(new ArrayList<ElementCell>());
		}
	}

	/**
	 * Resets columnWidths to the mode's starting values. Mode 3 converts configured widths; with
	 * check boxes, column 0 gets the check box width and model column s maps to grid column s + 1.
	 * Mode 1 splits the content width over visible columns, giving the remainder one pixel each to
	 * the first ones: 100 pixels over 3 columns gives 34, 33, 33. Mode 2 starts at 0 and grows
	 * through measurement.
	 */
	private void resetBelowLists() {
		columnWidths = new int[columnCount];
		Set<Integer> hidden = gridSettings.getHiddenColumns();
		int mode = this.columnWidthMode;
		int source = 0;
		int target = 1;
		if (mode == 3) {
			if (categoryTwo) {
				columnWidths[0] = checkBoxSize.x;
			} else {
				target = 0;
			}
			while (target < columnCount) {
				if (!hidden.contains(source)) {
					columnWidths[target] = StyleUtils.dpToPxScaledRounded(gridSettings.getColumnWidth(source), getViewer());
				}
				target++;
				source++;
			}
		} else if (mode == 1) {
			int visibleColumns = columnCount - hidden.size();
			Rect area = getContentArea();
			int each = area.width() / visibleColumns;
			int extra = area.width() % visibleColumns;
			for (; source < columnCount; source++) {
				if (!hidden.contains(source)) {
					columnWidths[source] = each;
					int next = extra - 1;
					if (extra > 0) {
						columnWidths[source] = each + 1;
					}
					extra = next;
				}
			}
		}
	}

	/**
	 * Reads counts and modes from a fresh model and resets the loaded range to the first page:
	 * rowStart is 0, and rowEnd and maxRowEnd are the body rows in that page. An empty grid only
	 * gets the three counts. baseColumnWidths is reallocated only at zoom 1 or with a pending
	 * layout, the same cases in which updateCellSize fills it.
	 */
	private void readGridMetrics() {
		rowCount = gridSettings.getRowLimit();
		columnCount = gridSettings.getTotalColumnCount();
		totalRowCount = gridSettings.getTotalRowCount();
		if (isEmptyGrid()) {
			return;
		}
		frozenColumnCount = gridSettings.getFrozenColumnCount();
		frozenRowCount = gridSettings.getFrozenRowCount();
		trailingRowCount = gridSettings.getTrailingRowCount();
		columnHeaderRowCount = gridSettings.getColumnHeaderRowCount();
		rowStart = 0;
		maxRowEnd = rowEnd = rowCount - frozenRowCount;
		frozenWidth = 0;
		frozenHeight = 0;
		scrollableWidth = 0;
		scrollableHeight = 0;
		imageCellsFound = 0;
		htmlCellsFound = 0;
		readSizingModes();
		if (viewer.getZoomScale() == 1.0F || layoutPending) {
			baseColumnWidths = new int[columnCount];
		}
		initRowHeights();
		gridSettings.close();
	}

	/**
	 * Each saved entry holds a depth "d" and an element id "eid"; axis 0 depths shift by one when
	 * check boxes are shown, and duplicate ids are stored once.
	 */
	private void readSelections(int axis, JSONArray array, SparseArray<List<String>> selections) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			int depth = object.optInt("d");
			String elementId = object.optString("eid");
			int index = adjustColumnIndex(axis, depth);
			if (selections.get(index) == null) {
				selections.put(index, new ArrayList<String>());
			}
			if (!selections.get(index).contains(elementId)) {
				selections.get(index).add(elementId);
			}
		}
	}

	/**
	 * In row mode 3, body rows start at the configured height with the minimum applied, while
	 * header rows start at 0 and grow by measurement; in other modes all rows start at 0.
	 */
	private void initRowHeights() {
		rowHeights = new int[totalRowCount];
		if (rowHeightMode == 3) {
			int height = minCellHeight(StyleUtils.dpToPxScaledRounded(gridSettings.getRowHeight(), getViewer()));
			for (int i = 0; i < totalRowCount; i++) {
				rowHeights[i] = height;
			}
			for (int i = 0; i < frozenRowCount; i++) {
				rowHeights[i] = 0;
			}
		}
		resetBelowLists();
	}

	/**
	 * Reads the transaction input configuration for the node; none returns false and disables
	 * transactions. With check boxes, a CheckBox is measured with unspecified specs to get its
	 * natural size for the check box column. Missing field maps are replaced by empty ones.
	 */
	private boolean loadTransactionSettings() {
		TextDescriptor settings = InputUtils.findChoiceByKey(getReportNode());
		if (settings == null) {
			return false;
		}
		dicFieldMap = settings.getAttributes();
		dicFieldsByName = settings.getMatrix();
		highlightChanges = settings.isTextArea();
		submitOnChange = settings.isScientific();
		if (categoryTwo = settings.isCategoryTwo()) {
			View view = new CheckBox(mCommander.getActivity());
			view.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
			checkBoxSize = new Point(view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		if (dicFieldMap == null) {
			dicFieldMap = new HashMap<>();
		}
		if (dicFieldsByName == null) {
			dicFieldsByName = new HashMap<>();
		}
		return true;
	}

	/**
	 * Fits the frame to the content on the content-sized axes. Width only shrinks, to the total
	 * column width plus the scaled left and right insets. Height becomes the offset of the last
	 * loaded row plus insets, capped at three first pages: with rowCount 52, at most offset 156
	 * counts. A height change requests a layout right away.
	 */
	private void fitFrameToContent() {
		if (viewer.getState().isFitWidthZoom()) {
			return;
		}
		int[] offsets;
		float width;
		boolean widthChanged;
		if (horizontalSizing == 2 && (offsets = this.columnOffsets).length > 0
				&& (width = offsets[offsets.length - 1]
						+ Math.round((getLeftInset() + getRightInset()) * viewer.getScaleRatio())) < frame.width()) {
			RectF bounds = frame;
			bounds.right = bounds.left + width;
			widthChanged = true;
		} else {
			widthChanged = false;
		}
		if (verticalSizing == 2) {
			int[] offsetsY = rowOffsets;
			if (offsetsY.length > 0) {
				int last = frozenRowCount + maxRowEnd;
				if (last >= offsetsY.length) {
					last = offsetsY.length - 1;
				}
				int loaded = rowCount;
				float height = offsetsY[loaded > 0 && last > loaded * 3 ? loaded * 3 : last]
						+ Math.round((getTopInset() + getBottomInset()) * viewer.getScaleRatio());
				if (height != frame.height()) {
					RectF bounds = frame;
					bounds.bottom = bounds.top + height;
					parent.refreshLayout();
					return;
				}
			}
		}
		if (!widthChanged) {
			return;
		}
		parent.refreshLayout();
	}

	// Binds the transaction input field configured for the cell, if any
	private void attachField(ElementCell cell) {
		// Only editable, non read-only cells get a field. Kind 1 cells look up their template unit
		// id and form id. Kind 2 cells need the metric id of a cell with the same groupId: header
		// rows are searched first, then the same row in the other columns. With no match the cell
		// gets no field.
		if (transactionEnabled) {
			CellData data = cell.element;
			if (data.editable && !data.readOnly) {
				int type = data.kind;
				boolean found = true;
				if (type == 2) {
					ArrayList<ArrayList<ElementCell>> rows = gridSettings.hasHeaderRows() ? frozenRowCells
							: columnHeaderCells;
					int count = gridSettings.hasHeaderRows() ? frozenRowCount : columnHeaderRowCount;
					String metricId = null;
					boolean inHeader = false;
					for (int i = 0; i < count; i++) {
						ArrayList<ElementCell> row = rows.get(i);
						for (int j = 0; j < row.size(); j++) {
							CellData other = row.get(j).element;
							if (other.groupId == cell.element.groupId) {
								metricId = other.metricId;
								inHeader = true;
								break;
							}
						}
						if (inHeader) {
							break;
						}
					}
					search: {
						if (!inHeader) {
							for (int i = 0; i < columnCells.size(); i++) {
								if (i != cell.element.column) {
									LinkedList<ElementCell> cells = columnCells.get(i);
									int cellIndex = gridView.findRowIndex(cells, cell.element.row, false);
									if (cellIndex != -1 && cellIndex < cells.size()) {
										CellData other = cells.get(cellIndex).element;
										if (other.groupId == cell.element.groupId) {
											metricId = other.metricId;
											break search;
										}
									}
								}
							}
						}
						found = inHeader;
					}
					if (!found) {
						return;
					}
					FieldDefinition field = dicFieldsByName.get(metricId);
					if (field != null) {
						cell.setField(field);
					}
					return;
				}
				if (type == 1) {
					Map<String, FieldDefinition> fields = dicFieldMap.get(data.templateUnitId);
					if (fields != null) {
						FieldDefinition field = fields.get(cell.element.formId);
						if (field != null) {
							cell.setField(field);
						}
					}
				}
			}
		}
	}

	/**
	 * Asks the parent to resize to the content on the axes with sizing 2, then takes the parent's
	 * new rect; fit-to-width zoom leaves the frame alone.
	 */
	private void fitContent() {
		if (viewer.getState().isFitWidthZoom()) {
			return;
		}
		int horizontal = this.horizontalSizing;
		if (horizontal == 2 || verticalSizing == 2) {
			parent.resizeToContent(horizontal == 2, verticalSizing == 2);
			frame.set(parent.getPrimaryRect());
		}
	}

	/**
	 * Lists the element ids that frame a cell: the cells to its left in the same row for
	 * row-header cells (left to right), otherwise the header cells above that cover its column
	 * (top to bottom). Empty ids are skipped.
	 */
	private ArrayList<String> collectParentElementIds(CellData cellData) {
		ArrayList<String> list = new ArrayList<>();
		int column = cellData.column;
		int i = 0;
		if (column < frozenColumnCount) {
			for (; i < cellData.column; i++) {
				LinkedList<ElementCell> cells = columnCells.get(i);
				int cellIndex = gridView.findRowIndex(cells, cellData.row, true);
				if (cellIndex != -1) {
					CellData other = cells.get(cellIndex).element;
					String elementId = other.elementId;
					if (elementId != null && !elementId.equals("")) {
						list.add(other.elementId);
					}
				}
			}
		} else {
			for (int r = 0; r < frozenRowCount; r++) {
				ArrayList<ElementCell> cells = frozenRowCells.get(r);
				for (int j = 0; j < cells.size(); j++) {
					CellData other = cells.get(j).element;
					if (other.column <= cellData.column && other.column + other.columnSpan - 1 >= cellData.column
							&& other.row < cellData.row) {
						String elementId = other.elementId;
						if (elementId != null && !elementId.equals("")) {
							list.add(other.elementId);
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * Content sizing is switched off under fit-page zoom without auto-size and for view type 527.
	 * Column mode 1 becomes 2 when the width follows the content, so widths come from measurement
	 * instead of a share of the frame.
	 */
	private void readSizingModes() {
		horizontalSizing = gridSettings.getHorizontalSizing();
		verticalSizing = gridSettings.getVerticalSizing();
		if (viewer.getState().isFitPageZoom() && !viewer.isAutoSizeAllowed()) {
			horizontalSizing = 0;
			verticalSizing = 0;
		}
		if (parent.getViewType() == 527) {
			horizontalSizing = 0;
			verticalSizing = 0;
		}
		rowHeightMode = gridSettings.getRowHeightMode();
		if ((columnWidthMode = gridSettings.getColumnWidthMode()) == 1 && horizontalSizing == 2) {
			columnWidthMode = 2;
		}
	}

	/**
	 * Finds the info window controllers tied to the grid's selectors and registers
	 * infoWindowListener on each, so closing one can clear the header selection that opened it.
	 */
	private void prepareLayout() {
		for (InfoWindowViewerController controller : infoWindowControllers = InfoWindowViewerController
				.findControllersFor(viewer, new ArrayList<>(selectorsByKey.values()))) {
			controller.addLifecycleListener(infoWindowListener);
		}
	}

	// Walks up the header tree from the given header element and collects element ids and names
	private Map<String, String> collectHeaderElements(int row, int index, boolean columnAxis) {
		// Each step moves to the header's parent row and index, until either is -1 or the row
		// lacks that index. The column axis reads header rows and column grids; the row axis reads
		// cell value sets and row grids. Headers of type 4 and empty ids are left out.
		Map<String, String> map = new HashMap<>();
		XtabVisualization grid = (XtabVisualization) element;
		HeaderCell header;
		for (; row != -1 && index != -1; row = header.getParentRow(), index = header.getParentIndex()) {
			Row headerRow;
			if (columnAxis) {
				headerRow = grid.getHeaderRow(row);
			} else {
				headerRow = grid.getCellValueSet(row);
			}
			if (headerRow == null || headerRow.getCellCount() <= index) {
				break;
			}
			header = headerRow.getCell(index);
			Grid unit;
			if (columnAxis) {
				unit = grid.getColumnGrid(header.getGridIndex());
			} else {
				unit = grid.getRowGrid(header.getGridIndex());
			}
			if (unit != null) {
				int elementIndex = header.getElementIndex();
				String elementId;
				if (elementIndex == -1) {
					elementId = "";
				} else {
					elementId = unit.getElement(elementIndex).getValue();
				}
				String name = elementIndex == -1 ? "" : unit.getElement(elementIndex).getName();
				if (!elementId.trim().equals("") && header.getType() != 4) {
					map.put(elementId, name);
				}
			}
		}
		return map;
	}

	/**
	 * Wrapping text under fixed or equal-share widths gets its height measured at the width it
	 * will have, summed over spanned columns; a zero width returns 0 by 0. Other cells report
	 * their natural size, swapped for rotated text: 80 by 20 becomes 20 by 80.
	 */
	private Point measureCell(ElementCell cell) {
		Point size = new Point(0, 0);
		CellData data = cell.element;
		if (data.decoration.textWrap) {
			int mode = this.columnWidthMode;
			if (mode == 3 || mode == 1) {
				int width = columnWidths[data.column];
				if (data.columnSpan > 1) {
					int column = data.column + 1;
					for (int span = 1; span < cell.element.columnSpan; span++) {
						width += columnWidths[column];
						column++;
					}
				}
				if (width > 0) {
					size.x = width;
					size.y = cell.measureHeight(width);
				}
				return size;
			}
		}
		size = cell.measure();
		if (cell.element.decoration.rotation != 0) {
			int x = size.x;
			size.x = size.y;
			size.y = x;
		}
		return size;
	}

	/**
	 * Drops the last loaded page from every column. Example: rowEnd 120 gives pageStart 100, so
	 * body rows 100 and above are removed and rowEnd becomes 100.
	 */
	private void trimBottomRows() {
		int pageStart = floorToPage(rowEnd);
		int size = columnCells.size();
		for (int i = 0; i < size; i++) {
			LinkedList<ElementCell> cells = columnCells.get(i);
			while (!cells.isEmpty() && cells.peekLast().element.row - frozenRowCount >= pageStart) {
				cells.pollLast();
			}
		}
		rowEnd = pageStart;
	}

	/**
	 * Spreads a spanning cell's measured size over the rows and columns it covers when it exceeds
	 * their sum, and reports whether anything grew. Rows grow in row mode 2 or in header rows;
	 * columns grow only in column mode 2, skipping hidden ones. The difference is split evenly,
	 * with the remainder going one each to the first ones: 7 extra pixels over 3 rows add 3, 2, 2.
	 */
	private boolean expandCellWidth(ElementCell cell) {
		Point size = measureCell(cell);
		CellData data = cell.element;
		int index = 0;
		boolean heightChanged;
		if (data.rowSpan > 1 && (rowHeightMode == 2 || data.row < frozenRowCount)) {
			int total = rowHeights[data.row];
			int i = 1;
			int span;
			while (true) {
				span = cell.element.rowSpan;
				if (i >= span) {
					break;
				}
				total += rowHeights[cell.element.row + i];
				i++;
			}
			if (size.y > total) {
				int diff = size.y - total;
				int each = diff / span;
				int extra = diff - span * each;
				for (int r = 0; r < cell.element.rowSpan; r++) {
					rowHeights[cell.element.row + r] += each;
				}
				for (int r = 0; r < extra; r++) {
					rowHeights[cell.element.row + r]++;
				}
				heightChanged = true;
			} else {
				heightChanged = false;
			}
		} else {
			heightChanged = false;
		}
		if (cell.element.columnSpan > 1 && columnWidthMode == 2) {
			int total = columnWidths[cell.element.column];
			int i = 1;
			int span;
			while (true) {
				span = cell.element.columnSpan;
				if (i >= span) {
					break;
				}
				total += columnWidths[cell.element.column + i];
				i++;
			}
			if (size.x > total) {
				needsRelayout = true;
				int diff = size.x - total;
				Set<Integer> hidden = this.gridSettings.getHiddenColumns();
				for (int c = 0; c < cell.element.columnSpan; c++) {
					if (hidden.contains(cell.element.column + c)) {
						span--;
					}
				}
				// When every spanned column is hidden nothing is spread, but the cell still counts
				// as grown and needsRelayout is set.
				if (span == 0) {
					return true;
				}
				int each = diff / span;
				int extra = diff - span * each;
				for (; index < cell.element.columnSpan; index++) {
					int column = cell.element.column + index;
					if (!hidden.contains(column)) {
						columnWidths[column] += each;
						int next = extra - 1;
						if (extra > 0) {
							columnWidths[column]++;
						}
						extra = next;
					}
				}
				return true;
			}
		}
		return heightChanged;
	}

	/**
	 * Drops the first loaded page: body rows below rowStart + 50 leave every column and rowStart
	 * moves up by 50.
	 */
	private void trimTopRows() {
		int newStart = rowStart + 50;
		int size = columnCells.size();
		for (int i = 0; i < size; i++) {
			LinkedList<ElementCell> cells = columnCells.get(i);
			while (!cells.isEmpty() && cells.peekFirst().element.row - frozenRowCount < newStart) {
				cells.pollFirst();
			}
		}
		rowStart = newStart;
	}

	/**
	 * Like expandCellWidth, but uses an attached view's current bounds; rows grow only in row mode
	 * 2, and hidden columns are not skipped.
	 */
	private boolean expandCellHeight(GridCellView view) {
		ElementCell cell = view.measurer;
		Rect rect = cell.getBounds();
		Point size = new Point(rect.width(), rect.height());
		CellData data = cell.element;
		int index = 0;
		boolean heightChanged;
		if (data.rowSpan > 1 && rowHeightMode == 2) {
			int total = rowHeights[data.row];
			int i = 1;
			int span;
			while (true) {
				span = cell.element.rowSpan;
				if (i >= span) {
					break;
				}
				total += rowHeights[cell.element.row + i];
				i++;
			}
			if (size.y > total) {
				int diff = size.y - total;
				int each = diff / span;
				int extra = diff - span * each;
				for (int r = 0; r < cell.element.rowSpan; r++) {
					rowHeights[cell.element.row + r] += each;
				}
				for (int r = 0; r < extra; r++) {
					rowHeights[cell.element.row + r]++;
				}
				heightChanged = true;
			} else {
				heightChanged = false;
			}
		} else {
			heightChanged = false;
		}
		if (cell.element.columnSpan > 1 && columnWidthMode == 2) {
			int total = columnWidths[cell.element.column];
			int i = 1;
			int span;
			while (true) {
				span = cell.element.columnSpan;
				if (i >= span) {
					break;
				}
				total += columnWidths[cell.element.column + i];
				i++;
			}
			if (size.x > total) {
				needsRelayout = true;
				int diff = size.x - total;
				int each = diff / span;
				int extra = diff - span * each;
				for (int c = 0; c < cell.element.columnSpan; c++) {
					columnWidths[cell.element.column + c] += each;
				}
				for (; index < extra; index++) {
					columnWidths[cell.element.column + index]++;
				}
				return true;
			}
		}
		return heightChanged;
	}

	/**
	 * Requests count body rows from start and appends them when the response arrives. The request
	 * id guard drops responses that a later request or a reload has overtaken. After a page is
	 * applied, another page is requested while rows remain and the visible bottom is still near
	 * the end.
	 */
	private void loadRowsBelow(int start, int count) {
		try {
			pendingRequestId = ++requestCounter;
			loading = true;
			needsRelayout = false;
			long requestTime = System.currentTimeMillis();
			ServerRequests.fetchXtabIncremental((MstrApplication) getCommander().getActivity().getApplication(),
					element.getDefinition().getFormatName(), (TitledElement) element.getStyle(),
					((ReportDocument) element).getSid(), start, count, this.viewer, new ResponseCallback() {
				@Override
				public void onProgress(int code) {}

				@Override
				public void returnResponse(String response, boolean success) {
					if (success) {
						System.currentTimeMillis();
						synchronized (LOCK) {
							if (requestCounter == pendingRequestId) {
								applyLayoutJson(response, true);
								windowStart = start;
								windowSize = count;
								// The stored bottom index points at offset 0 when it lay past the
								// loaded rows, so it is found again from the current scroll
								// offset.
								if (rowOffsets[visibleRange.bottom] == 0) {
									Point dataViewContentOffset = gridView.getDataViewContentOffset();
									visibleRange.bottom = findIndex(rowOffsets,
											Math.round(dataViewContentOffset.y + frame.height()), false);
								}
								if (rowEnd + frozenRowCount < totalRowCount) {
									if (shouldLoadBelow(visibleRange.bottom)) {
										loadRowsBelow(rowEnd + 1, 50);
									}
								}
							} else {
								loading = false;
							}
						}
					} else {
						loading = false;
					}
				}
			});
		} catch (Exception ex) {}
	}

	/**
	 * Runs after every single-span cell of the batch is measured, then empties the list.
	 */
	private void expandSpanningCells() {
		int size = spanningCells.size();
		for (int i = 0; i < size; i++) {
			expandCellWidth(spanningCells.get(i));
		}
		spanningCells.clear();
	}

	/**
	 * Requests the page before rowStart and prepends it, requesting again while rows remain above
	 * and the top is still near. Example: rowStart 100 asks for 50 rows from row 51.
	 */
	private void loadRowsAbove(int start, int count) {
		try {
			pendingRequestId = ++requestCounter;
			loading = true;
			needsRelayout = false;
			long requestTime = System.currentTimeMillis();
			ServerRequests.fetchXtabIncremental((MstrApplication) getCommander().getActivity().getApplication(),
					element.getDefinition().getFormatName(), (TitledElement) element.getStyle(),
					((ReportDocument) element).getSid(), start, count, this.viewer, new ResponseCallback() {
				@Override
				public void onProgress(int code) {}

				@Override
				public void returnResponse(String response, boolean success) {
					if (success) {
						System.currentTimeMillis();
						synchronized (LOCK) {
							if (requestCounter == pendingRequestId) {
								applyLayoutJson(response, false);
								windowStart = start;
								windowSize = count;
								if (rowStart > 0) {
									if (shouldLoadAbove(visibleRange.top)) {
										loadRowsAbove(rowStart - 49, 50);
									}
								}
							} else {
								loading = false;
							}
						}
					} else {
						loading = false;
					}
				}
			});
		} catch (Exception ex) {}
	}

	public BorderDrawable getOuterBorder() {
		return outerBorder;
	}

	public void dismissPopup() {
		Popup popup = this.popup;
		if (popup != null) {
			popup.dismiss();
		}
	}

	public void setLayoutPending(boolean pending) {
		layoutPending = pending;
	}

	/**
	 * getContentRect moved to origin 0, 0.
	 */
	public Rect getContentBounds() {
		Rect rect = getContentRect();
		rect.offset(-rect.left, -rect.top);
		return rect;
	}

	public boolean isSubmitOnChange() {
		return submitOnChange;
	}

	/**
	 * Grid content inside the outer border: each size is the smaller of the space inside the outer
	 * border and the content plus inner border. Example: a 500-wide frame with 2-pixel outer
	 * borders leaves 496; 300 of content plus 1-pixel inner borders gives 302, so the rect is 302
	 * wide starting at left 2.
	 */
	public Rect getContentRect() {
		RectF bounds = getFrame();
		int width = (int) bounds.width();
		int availableWidth = !viewer.isBorderless()
				? width - outerBorder.getLeftWidth() - outerBorder.getRightWidth() : width;
		int height = (int) bounds.height();
		int availableHeight = !viewer.isBorderless()
				? height - outerBorder.getTopWidth() - outerBorder.getBottomWidth() : height;
		int contentWidth = Math.min(availableWidth,
				getFrozenWidth() + getScrollableWidth() + innerBorder.getLeftWidth() + innerBorder.getRightWidth());
		int contentHeight = Math.min(availableHeight,
				getFrozenHeight() + getScrollableHeight() + innerBorder.getTopWidth() + innerBorder.getBottomWidth());
		boolean borderless = viewer.isBorderless();
		int top = 0;
		int left;
		if (borderless) {
			left = 0;
		} else {
			left = outerBorder.getLeftWidth();
		}
		if (!viewer.isBorderless()) {
			top = outerBorder.getTopWidth();
		}
		return new Rect(left, top, contentWidth + left, contentHeight + top);
	}

	public boolean hasCheckBoxes() {
		return categoryTwo;
	}

	public Rect getViewBounds() {
		return getFrameRect();
	}

	/**
	 * Link at index, or null when there are no links or the index is out of range.
	 */
	public ReportLink getDrillObject(CellData cellData, int index) {
		ArrayList<ReportLink> links = getDrillObjects(cellData);
		if (links == null) {
			return null;
		}
		if (index < links.size()) {
			return links.get(index);
		}
		return null;
	}

	/**
	 * Queues a drill along a drill path. The parent element ids plus the cell's own become tokens.
	 * Each token is "1A" for row-header cells or "2A" otherwise, followed by a level number, "A"
	 * and the id. The level rises whenever an id does not match the previous one by
	 * matchesUnitKey. Example: non-matching ids A then B give "1A1A" + A and "1A2A" + B; the list
	 * is reversed so B's token comes first.
	 */
	public void drillDown(CellData cellData, int index) {
		String elementId = cellData.elementId;
		String key = getTemplateKey(cellData);
		ArrayList<String> elementIds = collectParentElementIds(cellData);
		if (elementIds == null) {
			elementIds = new ArrayList<>();
		}
		elementIds.add(elementId);
		if (this.drillPathsByKey.containsKey(key)) {
			List<ActionItem> paths = this.drillPathsByKey.get(key);
			if (index >= 0 && paths.size() > index || index == -1 && paths.size() > 0) {
				String previous = null;
				ActionItem path;
				if (index >= 0) {
					path = paths.get(index);
				} else {
					path = null;
					// Index -1 takes the first path of high importance; if none is marked so, path
					// stays null and is passed as is.
					if (index == -1) {
						for (ActionItem candidate : paths) {
							if (candidate != null
									&& candidate.getImportance() == ActionItem.DrillImportance.DssDrillImportanceHigh) {
								path = candidate;
								break;
							}
						}
					}
				}
				String prefix = cellData.column < frozenColumnCount ? "1A" : "2A";
				ArrayList<String> tokens = new ArrayList<>();
				int level = 1;
				for (String id : elementIds) {
					if (previous != null && id != null && !matchesUnitKey(id, previous)) {
						level++;
					}
					tokens.add(prefix + String.format("%dA", Integer.valueOf(level)) + id);
					previous = id;
				}
				Collections.reverse(tokens);
				String messageId = mCommander.getActivity().getMessageId();
				DrillDownManipulation manipulation = new DrillDownManipulation(path, tokens, messageId, null,
						getViewer(), null);
				ValueSelector selector = getSelector(cellData);
				manipulation.setDrillKey(selector == null ? "" : selector.getCacheKey());
				manipulation.setNodeKey(getReportNode().getKey());
				manipulation.setDrillPath(cellData.elementId);
				mCommander.enqueueManipulation(manipulation);
			}
		}
	}

	public Rect getFrameRect() {
		RectF bounds = getFrame();
		return new Rect(0, 0, (int) bounds.width(), (int) bounds.height());
	}

	public boolean hasLockedRows() {
		return gridSettings.lockedRows;
	}

	/**
	 * Rebuilds the grid off the UI thread; bumping requestCounter makes pending page responses
	 * stale. The background step clears all cells and counts, calls loadInitialWindow and waits
	 * for renderBusy to clear, resizes the frame and, with transactions, asks the server to
	 * validate. onPostExecute hands the result to the view and refreshes the lookup maps only when
	 * data loaded; the event callback and completion runnable run either way.
	 */
	public void reload(HashMap<String, Object> map) {
		Runnable completion = map == null || !map.containsKey("ROTATE_COMPLETION_RUNNABLE") ? null
				: (Runnable) map.get("ROTATE_COMPLETION_RUNNABLE");
		ViewController.ControllerVisitor handleEventCallback = map != null
				? (ViewController.ControllerVisitor) map.get("HANDLE_EVENT_CALLBACK") : null;
		requestCounter++;
		reloading = true;
		new AsyncTask<HashMap<String, Object>, Void, HashMap<String, Object>>() {
			@Override
			protected HashMap<String, Object> doInBackground(HashMap<String, Object>... maps) {
				// A grid that is not on screen skips the rebuild, and onPostExecute then decides
				// by the current value of dataLoaded.
				if (!displayed) {
					return maps[0];
				}
				recycleCells();
				if (frozenRowCells != null) {
					frozenRowCells.clear();
					frozenRowCount = 0;
				}
				if (columnCells != null) {
					columnCells.clear();
					frozenColumnCount = 0;
				}
				if (trailingRowCells != null) {
					trailingRowCells.clear();
					trailingRowCount = 0;
				}
				if (columnHeaderCells != null) {
					columnHeaderCells.clear();
					columnHeaderRowCount = 0;
				}
				dataLoaded = false;
				displayed = false;
				renderBusy = true;
				// loadInitialWindow clears renderBusy through reloadGrid, so this loop waits in
				// 100 ms steps. A failed fetch clears it as well.
				loadInitialWindow(1, 50);
				while (renderBusy) {
					try {
						Thread.sleep(100L);
					} catch (Exception ex) {
						if (ex instanceof InterruptedException) {
							Thread.currentThread().interrupt();
						}
						// On interrupt the flag is restored and null is returned, which skips the
						// frame resize and the transaction check.
						return null;
					}
				}
				resizeFrame();
				if (transactionEnabled) {
					try {
						ServerRequests.validateTransaction(
								(MstrApplication) getCommander().getActivity().getApplication(),
								mCommander.getActivity().getMessageId(), new ResponseCallback() {
							@Override
							public void onProgress(int code) {}

							@Override
							public void returnResponse(String response, boolean success) {
								BackgroundExecutor.post(new Runnable() {
									@Override
									public void run() {
										// Success clears the rows to highlight. A failure with
										// this particular code lists failing rows per entry, and
										// each entry's rows are highlighted on the UI thread.
										if (success) {
											pendingRowIndices = null;
										} else {
											try {
												JSONObject result = JsonUtils.parseJsonObject(response);
												if (result.optInt("code") == -2147212061) {
													JSONArray failures = result.optJSONArray("frs");
													for (int i = 0; i < failures.length(); i++) {
														JSONArray rows = failures.optJSONObject(i).optJSONArray("rows");
														List<Integer> rowIndices = new ArrayList<>();
														for (int j = 0; j < rows.length(); j++) {
															rowIndices.add(Integer.valueOf(rows.optJSONObject(j)
																	.optInt("row")));
														}
														getCommander().getActivity().runOnUiThread(new Runnable() {
															@Override
															public void run() {
																highlightRows(rowIndices);
															}
														});
													}
												}
											} catch (JSONException ex) {
												AppLog.ignore(ex);
											}
										}
									}
								});
							}
						});
					} catch (Exception ex) {
						AppLog.ignore(ex);
					}
				}
				return maps[0];
			}

			@Override
			protected void onPostExecute(HashMap<String, Object> result) {
				if (!dataLoaded) {
					if (handleEventCallback != null) {
						handleEventCallback.applyAll(viewer);
					}
					if (completion != null) {
						completion.run();
					}
					return;
				}
				gridView.reloadWithOptions(result);
				displayed = true;
				reloading = false;
				if (handleEventCallback != null) {
					handleEventCallback.applyAll(viewer);
				}
				linksByKey = gridSettings.getLinks();
				keyIndexMap = gridSettings.getDefaultLinkIndices();
				selectorsByKey = gridSettings.getSelectors();
				prepareLayout();
				drillPathsByKey = gridSettings.getDrillPaths();
				if (completion != null) {
					completion.run();
				}
			}
		}.execute(new HashMap[]{map});
	}

	public boolean hasLockedColumns() {
		return gridSettings.lockedColumns;
	}

	public SparseBooleanArray getSelectionFlags() {
		return selectionFlags;
	}

	public void openDefaultLink(CellData cellData) {
		showDrillTarget(cellData, getDefaultLinkIndex(cellData));
	}

	/**
	 * Order matters: the parent resizes first, the frame then shrinks to the content, and the
	 * viewer frame follows last.
	 */
	public void updateFrame() {
		fitContent();
		fitFrameToContent();
		resizeFrame();
	}

	/**
	 * -1 for an index beyond the recorded widths.
	 */
	public int getBaseColumnWidth(int index) {
		int[] widths = baseColumnWidths;
		if (index >= widths.length) {
			return -1;
		}
		return widths[index];
	}

	/**
	 * Opens the action popover for a header cell that has any action, attached to the container
	 * found by getPopoverContainer. While attached, the popover receives zoom and back events; on
	 * detach, every popover highlight is cleared. Action 2 opens a link, 4 drills, 8 sorts and 16
	 * toggles the outline, each with the chosen index.
	 */
	public void showActionPopover(GridCellView view) {
		if (isNonActionCell(view)) {
			return;
		}
		GridActionPopoverController.PopoverModel info = buildActionInfo(view);
		if (hasNoActions(info)) {
			return;
		}
		this.highlightedCell = view;
		view.setActionPopoverHighlight(true);
		this.highlightedCell.invalidate();
		actionPopover = new GridActionPopoverController();
		ViewGroup group = getPopoverContainer();
		if (group == null) {
			return;
		}
		GridActionPopover popover = actionPopover.inflatePopover(group);
		popover.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View attachedView) {
				Commander commander = mCommander;
				if (commander != null) {
					DocumentLayoutController host = commander.getRootController();
					if (host != null) {
						host.addZoomListener(actionPopover);
					}
					if (mCommander.getActivity() != null) {
						mCommander.getActivity().setBackHandler(actionPopover);
					}
				}
				// The grid's parent stops intercepting touch events while the popover is attached.
				gridView.requestDisallowInterceptTouchEvent(false);
				gridView.getParent().requestDisallowInterceptTouchEvent(true);
			}

			@Override
			public void onViewDetachedFromWindow(View detachedView) {
				Commander commander = mCommander;
				if (commander != null) {
					DocumentLayoutController host = commander.getRootController();
					if (host != null) {
						host.removeZoomListener(actionPopover);
					}
					if (mCommander.getActivity() != null) {
						mCommander.getActivity().setBackHandler(null);
					}
				}
				if (highlightedCell != null) {
					highlightedCell.setActionPopoverHighlight(false);
					highlightedCell.invalidate();
				}
				if (popoverHighlightedCells != null) {
					for (GridCellView cellView : popoverHighlightedCells) {
						cellView.setActionPopoverHighlight(false);
						cellView.invalidate();
					}
					popoverHighlightedCells.clear();
				}
				actionPopover = null;
				highlightedCell = null;
			}
		});
		popover.setOnActionClickListener(new GridActionPopover.OnActionClickListener() {
			@Override
			public void onActionClick(int action, int index) {
				if (highlightedCell == null) {
					return;
				}
				if (action != 2) {
					if (action != 4) {
						if (action != 8) {
							if (action == 16) {
								toggleOutline(highlightedCell.measurer.element);
							}
						} else {
							sort(highlightedCell.measurer.element, index);
						}
					} else {
						drillDown(highlightedCell.measurer.element, index);
					}
				} else {
					showDrillTarget(highlightedCell.measurer.element, index);
				}
			}
		});
		actionPopover.show(popover, group);
		// The popover's content is filled on a later UI pass through post, after show has added
		// it.
		popover.post(new Runnable() {
			@Override
			public void run() {
				actionPopover.update(highlightedCell, info, MstrApplication.getInstance().isOnlineAccessible());
			}
		});
	}

	/**
	 * Takes the parent's new rect and, unless a reload is under way or has just been started,
	 * keeps the scroll offset in range.
	 */
	public void onFrameChanged() {
		frame = new RectF(parent.getPrimaryRect());
		if (displayed && !reloading && applyPendingLayout(null) != 2) {
			clampScrollOffset();
		}
	}

	public List<Integer> getPendingRowIndices() {
		return pendingRowIndices;
	}

	/**
	 * Expands or collapses an outline level. A negative unit index queues a
	 * GridOutlineManipulation. Otherwise the server is called directly and the response rebuilds
	 * the model in place. Row arrays grow if the total grew, all cells are laid out again if
	 * hidden columns changed, and rows after the toggled row or the visible top are dropped with
	 * their heights zeroed. Then the content size and visible range are updated.
	 */
	public void toggleOutline(CellData cellData) {
		String messageId = mCommander.getActivity().getMessageId();
		int axis;
		if (cellData.column < frozenColumnCount) {
			axis = 0;
		} else {
			axis = 1;
		}
		int unitIndex = cellData.unitIndex;
		int elementIndex = cellData.elementIndex;
		mCommander.getDataService().setContentDirty(false);
		if (cellData.unitIndex < 0) {
			GridOutlineManipulation manipulation = new GridOutlineManipulation(messageId, axis, elementIndex, unitIndex,
					!cellData.isExpanded());
			mCommander.enqueueManipulation(manipulation);
			return;
		}
		try {
			ServerRequests.manipulateOutline(messageId, ((XtabVisualization) element).getSid(), axis, elementIndex, unitIndex,
					!cellData.isExpanded(), new ResponseCallback() {
				@Override
				public void onProgress(int code) {}

				@Override
				public void returnResponse(String response, boolean success) {
					applyLayoutData(response);
					GridRowModel previous = gridSettings;
					gridSettings = new GridRowModel((ReportDocument) element, GridController.this);
					totalRowCount = gridSettings.getTotalRowCount();
					if (totalRowCount > rowHeights.length) {
						int[] heights = new int[totalRowCount];
						System.arraycopy(rowHeights, 0, heights, 0, rowHeights.length);
						rowHeights = heights;
						int[] offsets = new int[totalRowCount + 1];
						System.arraycopy(rowOffsets, 0, offsets, 0, rowOffsets.length);
						rowOffsets = offsets;
					}
					if (!previous.getHiddenColumns().equals(gridSettings.getHiddenColumns())) {
						layoutAllCells();
					}
					if (cellData.unitIndex >= 0) {
						rowEnd = cellData.row;
					} else {
						rowEnd = Math.min(visibleRange.top, totalRowCount);
					}
					trimBottomRows();
					scrollableHeight = 0;
					for (int row = frozenRowCount; row < rowEnd + frozenRowCount; row++) {
						scrollableHeight = scrollableHeight + rowHeights[row];
					}
					for (int row = rowEnd + frozenRowCount; row < Math.min(maxRowEnd, rowHeights.length); row++) {
						rowHeights[row] = 0;
					}
					scrollableWidth = 0;
					for (int column = 0; column < columnCount; column++) {
						scrollableWidth = scrollableWidth + columnWidths[column];
					}
					if (rowEnd < maxRowEnd) {
						maxRowEnd = rowEnd;
					}
					if (totalRowCount > 0 && totalRowCount <= rowOffsets.length
							&& rowOffsets[totalRowCount - 1] > 0) {
						gridView.dataView.setContentSize(scrollableWidth, rowOffsets[totalRowCount - 1]);
					}
					Point dataViewContentOffset = gridView.getDataViewContentOffset();
					updateVisibleRange(dataViewContentOffset.x, dataViewContentOffset.y, false, true);
				}
			});
		} catch (ServiceException ex) {
			AppLog.ignore(ex);
		}
	}

	/**
	 * Stores the rows and refreshes the highlight of loaded cells that have an editor; indices are
	 * positions in each column's loaded list, not grid rows.
	 */
	public void highlightRows(List<Integer> indices) {
		pendingRowIndices = indices;

		int len = 0;
		ArrayList<LinkedList<ElementCell>> columnCells = getCellsForRows();
		if (columnCells != null) {
			len = columnCells.size();
		}
		for (int rowIndex : indices) {
			for (int i = 0; i < len; i++) {
				LinkedList<ElementCell> targetCells = this.columnCells.get(i);
				if (!targetCells.isEmpty() && targetCells.size() > rowIndex) {
					ElementCell cell = targetCells.get(rowIndex);
					if (cell.getEditor() != null) {
						if (cell.callback != null) {
							cell.callback.updateHighlightView();
						}
					}
				}
			}
		}
	}

	public void onCellAttached(GridCellView view) {
		restorePopoverHighlight(view);
		restoreSelection(view);
	}

	/**
	 * Walks up from the grid view to the root viewer container, a popover background or a popover
	 * view. A popover view inside a background container yields the background container.
	 */
	public ViewGroup getPopoverContainer() {
		ViewGroup group = gridView;
		while (group != null && !(group instanceof RootViewerContainer)
				&& !(group instanceof PopoverBackgroundContainerView) && !(group instanceof PopoverView)) {
			ViewParent viewParent = group.getParent();
			if (viewParent instanceof ViewGroup) {
				group = (ViewGroup) viewParent;
				continue;
			}
			group = null;
		}
		return group instanceof PopoverView && group.getParent() instanceof PopoverBackgroundContainerView
				? (ViewGroup) group.getParent() : group;
	}

	/**
	 * Cycles the order on repeated clicks of the sorted cell: 1, then 0, then -1, then 1 again;
	 * any other cell starts at 1.
	 */
	public void onSortClicked(GridCellView view, CellData cellData) {
		if (isSortHighlighted(view)) {
			int order = popoverState.actionType;
			if (order != -1) {
				if (order != 0) {
					if (order == 1) {
						sort(cellData, 0);
					}
				} else {
					sort(cellData, -1);
				}
			} else {
				sort(cellData, 1);
			}
		} else {
			sort(cellData, 1);
		}
	}

	public ArrayList<LinkedList<ElementCell>> getCellsForRows() {
		return columnCells;
	}

	public void onContentChanged() {
		updateFrame();
	}

	public int getFrozenColumnCount() {
		return frozenColumnCount;
	}

	/**
	 * Handles a click on a header that may drive a selector. It decides whether the request
	 * selects all, which happens for corner cells and for a repeated click on a selected
	 * multi-select or info-window element. It also decides whether the view is remembered as the
	 * info window source. It then closes info windows as needed, updates the highlights through
	 * toggleSelection and queues a partial GridSelectionManipulation. Without a selector, it only
	 * closes an unrelated open info window.
	 */
	public void onSelectorClicked(GridCellView view) {
		CellData data = view.measurer.element;
		int row = data.row;
		int column = data.column;
		String elementId = data.elementId;
		String text = data.text;
		ValueSelector selector = getSelector(data);
		Object activeInfoWindow = viewer.getState().getTopInfoWindow();
		InfoWindowViewerController controller = InfoWindowViewerController.findInfoWindow(viewer, selector);
		boolean selectAll = true;
		// An info window other than the one for this selector is on top.
		boolean otherInfoWindow = activeInfoWindow != null && activeInfoWindow != controller;
		int frozenColumns = frozenColumnCount;
		boolean rememberSource;
		resolve: {
			if (column < frozenColumns) {
				int frozenRows = frozenRowCount;
				if (row >= frozenRows - 1) {
					if (row == frozenRows - 1) {
						rememberSource = false;
						break resolve;
					}
					if (isElementSelected(elementId, 0, column)) {
						if (isInfoWindowSelector(selector)) {
							selectAll = controller == null || controller.isInfoWindowVisible();
							if (selectAll) {
								closeInfoWindow();
								return;
							}
							rememberSource = true;
							break resolve;
						}
						if (selector != null && selector.isMultiSelect()) {
							rememberSource = true;
							break resolve;
						}
						if ((controller == null || controller.isInfoWindowVisible() && controller.getOwner() == this)
								&& (otherInfoWindow || actionPopoverCell == view)) {
							closeInfoWindow();
							return;
						}
					}
					rememberSource = true;
					selectAll = false;
					break resolve;
				}
			}
			if (row >= frozenRowCount) {
				rememberSource = false;
				selectAll = false;
			} else if (column >= frozenColumns) {
				// Column headers are checked against the column header axis by row index.
				if (isElementSelected(elementId, 1, row)) {
					if (isInfoWindowSelector(selector)) {
						selectAll = controller == null || controller.isInfoWindowVisible();
						if (selectAll) {
							closeInfoWindow();
							return;
						}
						rememberSource = true;
					} else if (selector != null && selector.isMultiSelect()) {
						rememberSource = true;
					} else {
						if ((controller == null || controller.isInfoWindowVisible() && controller.getOwner() == this)
								&& (otherInfoWindow || actionPopoverCell == view)) {
							closeInfoWindow();
							return;
						}
						rememberSource = true;
						selectAll = false;
					}
				} else {
					rememberSource = true;
					selectAll = false;
				}
			} else {
				rememberSource = false;
			}
		}
		if (selectAll) {
			// The request then carries the fixed "OA:(All)" id in place of the cell's element id.
			elementId = "OA:(All)";
		}
		if (selector != null) {
			if (selectAll || otherInfoWindow) {
				closeInfoWindow();
			}
			if (rememberSource) {
				actionPopoverCell = view;
			}
			toggleSelection(view);
			HashMap<String, Object> extras = new HashMap<>();
			Rect rect = new Rect(0, 0, view.measurer.getBounds().width(), view.measurer.getBounds().height());
			GridSelectionManipulation manipulation = new GridSelectionManipulation(selector, elementId, extras, viewer,
					null);
			manipulation.setSelectionValue(text);
			// the server answers a selection with the parts it changed, which patch the model
			manipulation.setPartial(true);
			// The anchor view and cell-sized bounds are attached only when an info window
			// controller exists or the selector has an info target.
			if (controller != null || selector.getInfoTarget() != null) {
				manipulation.setAnchorView(view);
				manipulation.setBounds(rect);
			}
			mCommander.enqueueManipulation(manipulation);
		} else if (otherInfoWindow) {
			closeInfoWindow();
		}
	}

	/**
	 * Reacts to a new content size. When the viewport already reaches the content end on both axes
	 * and the content is shorter than the frame, the vertical scroll is clamped; otherwise the
	 * frame is fitted again. If the new bottom row index lies past the stored range, the range is
	 * recomputed with page loading allowed.
	 */
	public void setContentSize(int width, int height) {
		CellFactory view = gridView;
		if (view.dataView == null) {
			return;
		}
		Point dataViewContentOffset = view.getDataViewContentOffset();
		float visibleBottom = dataViewContentOffset.y + frame.height();
		float contentHeight = height;
		if (!(visibleBottom < contentHeight) && !(dataViewContentOffset.x + frame.width() < width)) {
			if (contentHeight < frame.height()) {
				int min = Math.min(Math.max(0, gridView.dataView.getContentHeight() - gridView.dataView.bounds.height()),
						Math.max(0, gridView.dataView.getScrollY()));
				gridView.scrollTo(new Point(gridView.dataView.getScrollX(), min), true);
			}
		} else {
			updateFrame();
		}
		if (findIndex(rowOffsets, Math.round(dataViewContentOffset.y + frame.height()), false) > visibleRange.bottom) {
			updateVisibleRange(dataViewContentOffset.x, dataViewContentOffset.y, true, true);
		}
	}

	public int getFrozenWidth() {
		return frozenWidth;
	}

	/**
	 * Records the sort in popoverState before queuing, so isSortedBy reflects it at once; an empty
	 * sort key records the state but sends nothing. Row-header columns sort on axis 0, others on
	 * axis 1.
	 */
	public void sort(CellData cellData, int order) {
		String sortKey = cellData.getSortKey();
		String sortSubKey = cellData.getSortSubKey();
		if (this.popoverState == null) {
			this.popoverState = new PopoverState();
		}
		PopoverState state = this.popoverState;
		state.cellKey = sortKey;
		state.cellName = sortSubKey;
		state.actionType = order;
		state.order = cellData.unitIndex;
		if (!sortKey.isEmpty()) {
			GridSortManipulation manipulation = new GridSortManipulation(
					mCommander.getActivity().getMessageId(), sortKey, sortSubKey,
					cellData.column < frozenColumnCount ? 0 : 1, cellData.unitIndex, cellData.formIndex, order, null,
					viewer, null);
			// the server answers a sort with the grids it sorted, which patch the model
			manipulation.setPartial(true);
			mCommander.enqueueManipulation(manipulation);
		}
	}

	/**
	 * Turns a scroll offset into visible column and row indices through the offset arrays, clamped
	 * past the frozen part. With loadMore set and no load running, it trims a far page at the top,
	 * asks for the page above, trims a far page at the bottom and asks for the page below, in that
	 * order. Views refresh outside the lock.
	 */
	public void updateVisibleRange(int x, int y, boolean refresh, boolean loadMore) {
		synchronized (LOCK) {
			visibleRange.left = findIndex(columnOffsets, x, true);
			if (visibleRange.left < frozenColumnCount) {
				visibleRange.left = frozenColumnCount;
			}
			visibleRange.right = findIndex(columnOffsets, Math.round(x + frame.width()), false);
			if (visibleRange.right < visibleRange.left) {
				visibleRange.right = visibleRange.left;
			}
			visibleRange.top = findIndex(rowOffsets, y, true);
			if (visibleRange.top < frozenRowCount) {
				visibleRange.top = frozenRowCount;
			}
			visibleRange.bottom = findIndex(rowOffsets, Math.round(y + frame.height()), false);
			int top = visibleRange.top;
			if (visibleRange.bottom < top) {
				visibleRange.bottom = top;
			}
			if (loadMore && !loading && !renderBusy) {
				if (canTrimTop(top)) {
					trimTopRows();
				}
				if (rowStart > 0 && shouldLoadAbove(visibleRange.top)) {
					loadRowsAbove(rowStart - 49, 50);
				}
				if (canTrimBottom(visibleRange.bottom)) {
					trimBottomRows();
				}
				if (rowEnd + frozenRowCount < totalRowCount && shouldLoadBelow(visibleRange.bottom)) {
					loadRowsBelow(rowEnd + 1, 50);
				}
			}
			if (firstLayout) {
				checkVisibleCells();
			}
			firstLayout = false;
		}
		if (refresh && displayed) {
			gridView.refreshViews();
		}
	}

	/**
	 * Attribute or metric cells with flag bit 8 set.
	 */
	public boolean isSortable(CellData cellData) {
		if (cellData == null) {
			return false;
		}
		return (cellData.isAttributeCell() || cellData.isMetricCell()) && (cellData.flags & 8) != 0;
	}

	/**
	 * Moves the open popover to another actionable cell and swaps the highlight; a click on the
	 * same cell changes nothing.
	 */
	public void moveActionPopover(GridCellView view) {
		if (isNonActionCell(view)) {
			return;
		}
		if (this.highlightedCell == view) {
			return;
		}
		GridActionPopoverController.PopoverModel info = buildActionInfo(view);
		if (hasNoActions(info)) {
			return;
		}
		GridCellView previous = this.highlightedCell;
		if (previous != null) {
			previous.setActionPopoverHighlight(false);
			previous.invalidate();
		}
		GridActionPopoverController popover = this.actionPopover;
		if (popover == null) {
			return;
		}
		if (popover.isShowing()) {
			this.actionPopover.update(view, info, MstrApplication.getInstance().isOnlineAccessible());
		}
		this.highlightedCell = view;
		view.setActionPopoverHighlight(true);
		this.highlightedCell.invalidate();
	}

	public ReportNode getReportNode() {
		return element;
	}

	/**
	 * Kind 0 cells are looked up by template unit id and form id, kind 1 cells by metric id.
	 */
	public boolean hasDicField(CellData cellData) {
		int type = cellData.kind;
		if (type == 0) {
			HashMap<String, HashMap<String, FieldDefinition>> fieldMap = this.dicFieldMap;
			if (fieldMap != null && fieldMap.containsKey(cellData.templateUnitId)) {
				Map<String, FieldDefinition> fields = this.dicFieldMap.get(cellData.templateUnitId);
				if (fields != null && fields.get(cellData.formId) != null) {
					return true;
				}
			}
		} else if (type == 1) {
			HashMap<String, FieldDefinition> fieldsByName = this.dicFieldsByName;
			if (fieldsByName != null && fieldsByName.containsKey(cellData.metricId)) {
				return true;
			}
		}
		return false;
	}

	public void applyInnerBorder() {
		gridSettings.applyInnerBorder(innerBorder);
	}

	public int getGridMode() {
		return gridSettings.getGridMode();
	}

	public boolean isRowHeightAuto() {
		return rowHeightMode == 2;
	}

	public void applyOuterBorder() {
		if (!viewer.isBorderless()) {
			gridSettings.applyOuterBorder(outerBorder);
		}
	}

	/**
	 * Under fit-to-width only the scroll offset is clamped; otherwise frames that follow the
	 * content are fitted again.
	 */
	public void onLayoutChanged() {
		if (viewer.getState().isFitWidthZoom()) {
			clampScrollOffset();
		} else if (horizontalSizing == 2 || verticalSizing == 2) {
			updateFrame();
		}
	}

	public boolean isLayoutMeasured() {
		return layoutMeasured;
	}

	public boolean isHighlightChanges() {
		return highlightChanges;
	}

	public void onCellDetached(GridCellView view) {
		clearSelectionOnDetach(view);
		clearPopoverHighlight(view);
	}

	public VisualizationController getViewer() {
		return viewer;
	}

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	/**
	 * Records an edited cell by its absolute row and column key.
	 */
	public void markCellEdited(int row, String columnKey) {
		// Example: row 12 and column key "c" store "12:c"; the set keeps each entry once.
		editedCells.add(row + ":" + columnKey);
	}

	public int getHighlightColor() {
		return gridView.getContext().getResources().getColor(R.color.viewer_grid_highlight);
	}

	public boolean isSortedBy(CellData cellData) {
		PopoverState state = this.popoverState;
		boolean sorted = false;
		if (state != null && cellData != null) {
			String sortKey = cellData.getSortKey();
			String sortSubKey = cellData.getSortSubKey();
			if (sortKey != null && sortSubKey != null) {
				boolean sameOrder = cellData.unitIndex == this.popoverState.order;
				if (sortKey.equals(this.popoverState.cellKey) && sortSubKey.equals(this.popoverState.cellName)
						&& sameOrder) {
					sorted = true;
				}
			}
		}
		return sorted;
	}

	public int getBottomInset() {
		if (viewer.isBorderless()) {
			return innerBorder.getBottomWidth();
		}
		return outerBorder.getBottomWidth() + innerBorder.getBottomWidth();
	}

	public boolean isSortHighlighted(GridCellView view) {
		if (popoverState != null && view != null) {
			if (!isSortable(view.measurer.element)) {
				return false;
			}
			return isSortedBy(view.measurer.element);
		}
		return false;
	}

	public int getLeftInset() {
		if (viewer.isBorderless()) {
			return innerBorder.getLeftWidth();
		}
		return outerBorder.getLeftWidth() + innerBorder.getLeftWidth();
	}

	/**
	 * Runs the full build in order: borders, whose widths feed the insets, then counts and modes,
	 * the frame fit, cells and sizes, bounds, the frame shrink and the first visible range.
	 * dataLoaded is set for an empty grid as well.
	 */
	public void loadGridMetrics() {
		if (isEmptyGrid()) {
			dataLoaded = true;
			return;
		}
		ensureBorders();
		readGridMetrics();
		fitContent();
		buildCells();
		applyPendingBounds();
		dataLoaded = true;
		fitFrameToContent();
		updateVisibleRange(0, 0, false, false);
	}

	public int getRightInset() {
		if (viewer.isBorderless()) {
			return innerBorder.getRightWidth();
		}
		return outerBorder.getRightWidth() + innerBorder.getRightWidth();
	}

	/**
	 * A header row check applies to every body row. Flag -1 holds the header state, loaded rows
	 * with a view are set checked on the view, and the rest go through this method as body rows. A
	 * body row stores its flag by body index and queues a MarkRowTransactionAction with 2 when
	 * checked and 1 when unchecked.
	 */
	@Override
	public void onRowChecked(int row, int state) {
		int frozenRows = frozenRowCount;
		int unchecked = 1;
		if (row < frozenRows) {
			if (state == 1) {
				selectionFlags.put(-1, true);
			} else {
				selectionFlags.put(-1, false);
			}
			LinkedList<ElementCell> cells = columnCells.get(0);
			for (int r = frozenRowCount; r < totalRowCount; r++) {
				int cellIndex = gridView.findRowIndex(cells, r, false);
				GridCellView view;
				if (cellIndex >= 0 && cellIndex < cells.size() && (view = cells.get(cellIndex).callback) != null) {
					view.setChecked(state == 1);
				} else {
					onRowChecked(r, state);
				}
			}
		} else {
			int dataRow = row - getFrozenRowCount();
			if (state == 1) {
				selectionFlags.put(dataRow, true);
			} else {
				selectionFlags.put(dataRow, false);
			}
			MarkRowTransactionAction action = new MarkRowTransactionAction(getReportNode().getKey(), dataRow,
					state == 1 ? 2 : unchecked, "", ((XtabVisualization) element).getSid(), null, getViewer(),
					null);
			getCommander().enqueueManipulation(action);
		}
	}

	public int getTopInset() {
		if (viewer.isBorderless()) {
			return innerBorder.getTopWidth();
		}
		return outerBorder.getTopWidth() + innerBorder.getTopWidth();
	}

	/**
	 * Invalid models and models with neither rows nor columns count as empty.
	 */
	public boolean isEmptyGrid() {
		return !gridSettings.isValid() || gridSettings.getRowCount() == 0 && gridSettings.getColumnCount() == 0;
	}

	public boolean isColumnWidthAuto() {
		return columnWidthMode == 2;
	}

	/**
	 * Creates and places the grid view and the info window listener that prepareLayout registers;
	 * ensureBorders takes its context from gridView, so this has to run before loading. The
	 * listener clears the source header's selection when an info window for its selector is about
	 * to close.
	 */
	public CellFactory createGridView() {
		CellFactory view = gridView = new CellFactory(getCommander().getActivity(), this);
		parent.placeView(view, frame);
		infoWindowListener = new InfoWindowViewerController.LifecycleListener() {
			@Override
			public void onWillDismiss(InfoWindowViewerController controller) {
				if (actionPopoverCell == null) {
					return;
				}
				if (isInfoWindowSelector(getSelector(actionPopoverCell.measurer.element))) {
					clearHeaderSelection(actionPopoverCell);
				}
			}

			@Override
			public void onWillShow(InfoWindowViewerController controller) {}
		};
		return gridView;
	}

	public int getColumnWidthMode() {
		return columnWidthMode;
	}

	@Override
	public void setPopup(Popup popup) {
		this.popup = popup;
	}

	public boolean isTransactionSupported() {
		return hasTransactionSupport;
	}

	public boolean closeInfoWindow() {
		return InfoWindowViewerController.hideDocumentPopovers(viewer, (ReportDocument) element, false);
	}

	public boolean isHtmlTagSupported() {
		return hasHtmlTagSupport;
	}

	/**
	 * Each border is created once; the outer one only when the viewer draws borders.
	 */
	void ensureBorders() {
		if (outerBorder == null && !viewer.isBorderless()) {
			outerBorder = new BorderDrawable(gridView.getContext());
			applyOuterBorder();
		}
		if (innerBorder == null) {
			innerBorder = new BorderDrawable(gridView.getContext());
			applyInnerBorder();
		}
	}

	public boolean isTransactionEnabled() {
		return transactionEnabled;
	}

	public RectF getFrame() {
		return frame;
	}

	/**
	 * Blocks the calling thread in 100 ms steps until the first load finishes or fails; an
	 * interrupt restores the flag and stops waiting.
	 */
	public void loadSynchronously() {
		lastScaleRatio = viewer.getScaleRatio();
		renderBusy = true;
		loadInitialWindow(1, 50);
		while (renderBusy) {
			try {
				Thread.sleep(100L);
			} catch (Exception ex) {
				if (ex instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				break;
			}
		}
	}

	/**
	 * Unregisters the network listener added in the constructor before the base reset.
	 */
	@Override
	public void reset() {
		MstrApplication.getInstance().removeNetworkListener(this);
		super.reset();
		CellFactory view = gridView;
		if (view != null) {
			view.reset(true);
		}
	}

	public int getFrozenRowCount() {
		return frozenRowCount;
	}

	public int getFrozenHeight() {
		return frozenHeight;
	}

	/**
	 * count rows starting at the list position of startRow. Detached rows are marked through
	 * onRowChecked with the cell's grid row.
	 */
	public void checkRows(int startRow, int count) {
		LinkedList<ElementCell> cells = columnCells.get(0);
		int first = gridView.findRowIndex(cells, startRow, false);
		for (int i = first; i < first + count; i++) {
			GridCellView view = cells.get(i).callback;
			if (view != null) {
				view.setChecked(true);
			} else {
				onRowChecked(cells.get(i).element.row, 1);
			}
		}
	}

	public ArrayList<ArrayList<ElementCell>> getFrozenRowCells() {
		return frozenRowCells;
	}

	public boolean hasMoreRows() {
		return rowEnd + frozenRowCount < totalRowCount;
	}

	public Commander getCommander() {
		return mCommander;
	}

	public boolean isLayoutPending() {
		return layoutPending;
	}

	/**
	 * Frame size minus all insets; resetBelowLists uses its width for equal-share columns.
	 */
	public Rect getContentArea() {
		RectF bounds = getFrame();
		Rect rect = new Rect(0, 0, (int) bounds.width(), (int) bounds.height());
		rect.left += getLeftInset();
		rect.top += getTopInset();
		rect.right -= getRightInset();
		rect.bottom -= getBottomInset();
		return rect;
	}

	/**
	 * Returns the controller to its unloaded state and reloads the transaction settings. The
	 * constructor calls it while the frozen counts are still 0, so the selection arrays start
	 * without a preset capacity.
	 */
	public void resetState() {
		gridSettings = null;
		visibleRange = new Rect();
		dataLoaded = false;
		displayed = false;
		reloading = false;
		layoutChange = 0;
		firstLayout = true;
		loading = false;
		layoutMeasured = false;
		removeIcon = null;
		transactionEnabled = loadTransactionSettings();
		clearTransactionStates();
		rowHeaderSelections = new SparseArray<>(frozenColumnCount);
		columnHeaderSelections = new SparseArray<>(frozenRowCount);
		rowHeaderSelectedViews = new SparseArray<>(frozenColumnCount);
		columnHeaderSelectedViews = new SparseArray<>(frozenRowCount);
		requestCounter = 0;
	}

	/**
	 * Arrived content may change the cell's size, so it goes through refreshCell; otherwise the
	 * view is only redrawn on the UI thread.
	 */
	public void onCellContentLoaded(ElementCell cell) {
		if (cell.getContent() != null) {
			refreshCell(cell);
		} else {
			UiExecutor.post(new Runnable() {
				@Override
				public void run() {
					View view = cell.callback;
					if (view != null) {
						view.invalidate();
					}
				}
			});
		}
	}

	public int getScrollableHeight() {
		return scrollableHeight;
	}

	/**
	 * Measures a cell again whose content changed; if a row or column grew, it recomputes offsets
	 * and moves all cells under LOCK. When the grid is displayed, growth re-applies the scroll
	 * offset on the UI thread, fits the frame and refreshes the visible range. Without growth,
	 * only the cell's view is redrawn.
	 */
	public void refreshCell(ElementCell cell) {
		boolean resized;
		synchronized (LOCK) {
			if (!cell.needsMeasure() && !cell.isPending()) {
				resized = false;
			} else {
				resized = updateWidthsForCell(cell);
				if (resized) {
					recomputeOffsets();
					updateRowContainer();
				}
			}
		}
		if (!displayed) {
			return;
		}
		if (resized) {
			getViewer().getCommander().getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Point dataViewContentOffset = gridView.getDataViewContentOffset();
					gridView.scrollTo(dataViewContentOffset, true);
				}
			});
			Point dataViewContentOffset = gridView.getDataViewContentOffset();
			updateFrame();
			updateVisibleRange(dataViewContentOffset.x, dataViewContentOffset.y, true, false);
		} else if (cell.callback != null) {
			getViewer().getCommander().getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					View view = cell.callback;
					if (view != null) {
						view.invalidate();
					}
				}
			});
		}
	}

	/**
	 * Schedules a view refresh and tells the popover the new connectivity.
	 */
	@Override
	public void onNetworkConnectivityChanged(boolean connected) {
		CellFactory view = gridView;
		if (view != null) {
			view.scheduleRefresh();
		}
		GridActionPopoverController popover = this.actionPopover;
		if (popover != null) {
			popover.setOnline(connected);
		}
	}

	public String getGridName() {
		ReportNode node = element;
		return node == null ? "" : ((XtabVisualization) node).getTitle();
	}

	/**
	 * Re-reads the sizing modes and applies the resulting layout change, running the runnable when
	 * the layout is done or right away; popups and the action popover are closed. Before any model
	 * exists, only the runnable runs.
	 */
	public void onOrientationChanged(Runnable runnable) {
		if (gridSettings == null) {
			if (runnable != null) {
				runnable.run();
			}
			return;
		}
		updateSizingModes();
		if (viewer.layoutReady) {
			applyPendingLayout(runnable);
		} else if (runnable != null) {
			runnable.run();
		}
		dismissPopup();
		GridActionPopoverController popover = this.actionPopover;
		if (popover != null && popover.isShowing()) {
			this.actionPopover.hide();
		}
	}

	public int getScrollableWidth() {
		return scrollableWidth;
	}

	/**
	 * Same as refreshCell for an attached view, sized from its current bounds.
	 */
	public void refreshCellView(GridCellView view) {
		boolean resized;
		synchronized (LOCK) {
			resized = updateColumnWidths(view);
			if (resized) {
				recomputeOffsets();
				updateRowContainer();
			}
		}
		if (!displayed) {
			return;
		}
		if (resized) {
			getViewer().getCommander().getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Point dataViewContentOffset = gridView.getDataViewContentOffset();
					gridView.scrollTo(dataViewContentOffset, true);
				}
			});
			Point dataViewContentOffset = gridView.getDataViewContentOffset();
			updateFrame();
			updateVisibleRange(dataViewContentOffset.x, dataViewContentOffset.y, true, false);
		}
	}

	/**
	 * An unlocked frozen part scrolls with the body, so its size is added to the content.
	 */
	public Point getScrollContentSize() {
		int width = getScrollableWidth();
		int contentWidth = !hasLockedColumns() ? width + getFrozenWidth() : width;
		int height = getScrollableHeight();
		int contentHeight = !hasLockedRows() ? height + getFrozenHeight() : height;
		return new Point(contentWidth, contentHeight);
	}

	/**
	 * Example: a 500-wide frame with 10 pixels of insets leaves 490, and with 120 pixels of locked
	 * columns the scrolling viewport is 370 wide.
	 */
	public Point getScrollViewportSize() {
		RectF bounds = getFrame();
		Rect rect = new Rect(0, 0, (int) bounds.width(), (int) bounds.height());
		rect.left += getLeftInset();
		rect.top += getTopInset();
		rect.right -= getRightInset();
		rect.bottom -= getBottomInset();
		int frozenW = Math.min(getFrozenWidth(), rect.width());
		int lockedWidth = !hasLockedColumns() ? 0 : frozenW;
		int frozenH = Math.min(getFrozenHeight(), rect.height());
		int lockedHeight = hasLockedRows() ? frozenH : 0;
		int width = rect.width() - lockedWidth;
		int height = rect.height() - lockedHeight;
		return new Point(width, height);
	}

	/**
	 * Only after data has loaded: under LOCK, the view is placed in the parent's current rect,
	 * refreshed and marked displayed.
	 */
	public void onAttached() {
		if (!dataLoaded) {
			return;
		}
		synchronized (LOCK) {
			RectF bounds = frame = new RectF(parent.getPrimaryRect());
			parent.placeView(gridView, bounds);
			gridView.refreshViews();
			displayed = true;
			resizeFrame();
			return;
		}
	}

	/**
	 * -1 when the cell has no key or no default link index.
	 */
	public int getDefaultLinkIndex(CellData cellData) {
		String key = getCellKey(cellData);
		if (key != null && keyIndexMap.containsKey(key)) {
			return keyIndexMap.get(key).intValue();
		}
		return -1;
	}

	public Point getCheckBoxSize() {
		return checkBoxSize;
	}

	/**
	 * Drawn once and cached: a 14 by 14 square outline with two diagonal strokes forming a cross,
	 * all 2 pixels wide.
	 */
	public Bitmap getRemoveIcon() {
		if (removeIcon == null) {
			removeIcon = Bitmap.createBitmap(14, 14, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(removeIcon);
			Paint paint = new Paint(1);
			Paint.Style style = Paint.Style.STROKE;
			paint.setStyle(style);
			paint.setColor(-65536);
			paint.setStrokeWidth(2.0F);
			Paint borderPaint = new Paint(1);
			borderPaint.setStyle(style);
			borderPaint.setColor(-16777216);
			borderPaint.setStrokeWidth(2.0F);
			canvas.drawRect(0.0F, 0.0F, 14.0F, 14.0F, borderPaint);
			canvas.drawLine(4.0F, 4.0F, 10.0F, 10.0F, paint);
			canvas.drawLine(4.0F, 10.0F, 10.0F, 4.0F, paint);
		}
		return removeIcon;
	}

	public int getRowStart() {
		return rowStart;
	}

	public BorderDrawable getInnerBorder() {
		return innerBorder;
	}
}
