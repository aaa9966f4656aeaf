/*
 * Read access to a grid-shaped report document: row and column grids and counts, header and data
 * cells, column widths, format lookups, thresholds, selection, totals, and the response JSON with
 * its file name. Row traversal uses moveToFirstRow, moveToNextRow and getCurrentRow. Value
 * traversal uses moveToFirstValue, moveToNextValue and getValueCell. Each move call returns a
 * boolean, and the interface leaves the cursor state to the implementation.
 */
package app.core;

import app.report.ActionItem;
import app.report.Cell;
import app.report.Grid;
import app.report.Page;
import app.report.ReportLink;
import app.report.Row;
import app.report.ValueSelector;

import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ReportDocument extends ReportNode {
  public int getRowCount();
  public boolean hasMetricsOnColumns();
  public boolean hasMetricsOnRows();
  public JSONObject getDocumentJson();
  public int getColumnCount();
  /**
   * getFormatText, getFormatFlag and getFormatNumber all take (row, caption, col) with the caption
   * between the two ints. Swapping row and col still compiles but reads a different cell.
   */
  public String getFormatText(int row, String caption, int col);
  public ArrayList<ValueSelector> getUnitList();
  public Grid getRowGrid(int idx);
  public boolean isColumnHeaderVisible();
  public int getGridRowCount();
  public boolean isRowHeaderVisible();
  public int getFormatProperty(String name);
  public Row getTotalRow();
  public JSONObject getSelection();
  public Map<String, ValueSelector> getUnitMap();
  public int getWidthMode();
  public int getHeightMode();
  public Map<String, ArrayList<ActionItem>> getUnitsByName();
  public Page getGridData();
  public JSONArray getThresholds();
  public String getFileName();
  public Map<String, ArrayList<ReportLink>> getGroupUnits();
  public int getDataColumnWidth(int idx);
  public boolean setCurrentIndex(int idx);
  public int getColumnGridCount();
  public boolean isColumnHeaderMerged();
  public boolean getFormatFlag(int row, String caption, int col);
  public String getTitle();
  /**
   * Its only parameter is named fileName; getFileName and getResponseJson are the matching reads,
   * and the interface does not say how they relate.
   */
  public void setResponseJson(String fileName);
  public int getRowGridCount();
  public boolean isLoaded();
  public int getSid();
  public boolean isRowHeaderMerged();
  public Row getHeaderRow(int idx);
  public Cell getValueCell();
  public int getFillColor();
  /**
   * SparseBooleanArray is an Android type, so every implementation depends on the Android
   * framework.
   */
  public SparseBooleanArray getMarkedCells();
  public Map<String, Integer> getIndexMap();
  public boolean isLockRowHeaders();
  public boolean isLockColumnHeaders();
  public int getRowHeight();
  public boolean hasMetricHeader();
  public int getDataColumnCount();
  public int getRowTc();
  public boolean moveToFirstValue();
  public int getGridFormatProperty(String type, String name);
  public int getSelectorColor();
  public Row getCurrentRow();
  public int getHeaderDepth();
  public int getFormatCount();
  public int getColStyleCount();
  public boolean moveToNextValue();
  public int getColumnScenario();
  public boolean moveToFirstRow();
  public Cell getCell(int row, int col);
  public String getResponseJson();
  public boolean isValid();
  public int getRowScenario();
  public Grid getColumnGrid(int idx);
  public int getHeaderColumnWidth(int idx);
  public boolean moveToNextRow();
  public long getFormatNumber(int row, String caption, int col);
  public boolean hasFormatProperty(String name);
  public Row getCellValueSet(int idx);
  public boolean isOutlineMode();
  public boolean isShowHeaders();
  public boolean hasTotals();
  public boolean isShowSubtotals();
  public boolean hasAggregates();
  public boolean hasNestedHeaders();
  public boolean hasSelection();
  public int getFooterHeight();
  public int getPageCount();
  public int getWindowStart();
  public int getWindowSize();
  public boolean hasMinimumRowHeight();
  public int getViewMode();
}
