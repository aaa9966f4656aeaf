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

/**
 * Full read and query contract for a loaded report document, covering rows, cells, grids, units
 * and page state.
 */
public interface ReportDocument extends ReportNode {
  public int getRowCount();
  public boolean isPromptRequired();
  public boolean isLayoutChanged();
  public JSONObject getDocumentJson();
  public int getColumnCount();
  /**
   * A cell is addressed by a row index, a caption and a column index together.
   */
  public String getCellText(int row, String caption, int col);
  public ArrayList<ValueSelector> getUnitList();
  public Grid getGrid(int idx);
  public boolean isFooterShown();
  public int getSectionCount();
  public boolean isRefreshNeeded();
  /**
   * Position of the named unit within the document's units.
   */
  public int indexOfUnit(String name);
  public Row getHeaderRow();
  public JSONObject getLayoutJson();
  public Map<String, ValueSelector> getUnitMap();
  public int getGroupCount();
  public int getSortIndex();
  public Map<String, ArrayList<ActionItem>> getActionItemMap();
  public Page getPage();
  public JSONArray getRowsJson();
  public String getFileName();
  public Map<String, ArrayList<ReportLink>> getGroupUnits();
  /**
   * Maps a position to a dimension index.
   */
  public int getDimensionIndex(int idx);
  public boolean isRowVisible(int idx);
  public int getTotalCount();
  public boolean hasContent();
  /**
   * Match test for the cell addressed by row, caption and column, the same addressing as
   * getCellText.
   */
  public boolean matchesCell(int row, String caption, int col);
  public String getTitle();
  public void setFileName(String fileName);
  public int getPageCount();
  public boolean isLoaded();
  public int getLevelCount();
  public boolean isUpdated();
  public Row getRowAt(int idx);
  public Cell getCurrentCell();
  public int getUnitCount();
  /**
   * Selection state keyed by integer position.
   */
  public SparseBooleanArray getSelectionMap();
  public Map<String, Integer> getIndexMap();
  public boolean isDirty();
  public boolean isExpandable();
  public int getRowHeight();
  public boolean isEmptyRow();
  public int getLevelIndex();
  public int getLastIndex();
  public boolean isSortable();
  public int getFieldIndex(String type, String name);
  public int getSize();
  public Row getFirstRow();
  public int getMinColumn();
  public int getMinRow();
  public int getMaxColumn();
  public boolean isMultiPage();
  public int getDepth();
  public boolean isHorizontal();
  public Cell getCell(int row, int col);
  public String getDocumentName();
  public boolean isValid();
  public int getTopIndex();
  public Grid getGridAt(int idx);
  public int getOffset(int idx);
  public boolean isRendered();
  /**
   * Numeric reading of the cell addressed the same way as getCellText, returned as a long.
   */
  public long getNumericValue(int row, String caption, int col);
  public boolean hasUnitNamed(String name);
  public Row getRowByIndex(int idx);
  public boolean isChanged();
}
