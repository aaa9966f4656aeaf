/*
 * Turns a crosstab's JSON definition into header pages, total grid lists, value styles, column
 * styles, window counts and marked cells, then answers the ReportDocument queries from those
 * fields. load clears the state with resetState and then calls parseJson. parseJson reads the
 * top-level keys and passes the visualization object to parseVisualization, which fills the grid
 * fields and derives cellCount and wsCount. Row and value cursors (currentIndex, currentColumn,
 * currentCell) are moved by the moveTo methods and read by getValueCell and getCurrentRow. Style
 * lookups load xtabData lazily through the content node the first time a format getter needs it.
 */
package app.report;

import android.util.SparseBooleanArray;

import app.core.ElementInfo;
import app.core.ReportDocument;
import app.core.SectionNode;
import app.data.StyleUtils;
import app.logging.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the parsed definition state for a single crosstab visualization.
 */
public class XtabVisualization extends WidgetNode
		implements ReportDocument {
	/**
	 * Whether a visualization definition was parsed; false when the JSON is
	 * missing or carries an "eg" entry.
	 */
	private boolean enabled = true;
	/** Workspace identifier. */
	private int wid;
	/** Section identifier. */
	private int sid;
	/**
	 * Raw "eg" value; its presence in the JSON is what sets enabled to false.
	 */
	private String eg;
	/**
	 * Row and column header pages, read from the "rhs" and "chs" objects under "ghs"; most header
	 * getters return a default when these are null.
	 */
	private Page rowHeaders;
	private Page colHeaders;
	/**
	 * Row and column grid lists from the "row" and "col" arrays under "gts"; the name-keyed maps
	 * walk row grids first and column grids second.
	 */
	private GridList rowList;
	private GridList colList;
	/**
	 * Parsed "gvs" object; its item count becomes cellCount, which bounds the row cursor.
	 */
	private SectionList valueStyles;
	/**
	 * Single Row reused by getTotalRow, so every caller gets the same instance, refilled on each
	 * call.
	 */
	private Row cellCache;
	/**
	 * Width entries from "gts.cws"; colStyles below come from "gvs.cws" instead, and only
	 * colStyles sets wsCount.
	 */
	private PixelSize[] rowStyles;
	private JSONObject viewport;
	private JSONObject infoWindow;
	private JSONArray thresholds;
	private JSONObject selection;
	/**
	 * Keys are the "o" offsets of the "marked" entries; an entry without "o" is stored under -1.
	 */
	private SparseBooleanArray markedCells;
	private JSONObject dcv;
	private String tag;
	/**
	 * One entry per "css" item, holding its "n" value; the index passed to the format getters
	 * selects the style rule name here.
	 */
	private String[] names;
	private PixelSize[] colStyles;
	private boolean afc;
	private boolean afw;
	private boolean co;
	private double rowHeight;
	private String visName;
	private boolean outlineMode;
	private boolean show;
	private boolean rec;
	/**
	 * Subtotal positions, read as 0 when absent.
	 */
	private int rowSubPos;
	private int colSubPos;
	/**
	 * Count of value-style items; the row cursor runs from 0 to cellCount - 1.
	 */
	private int cellCount;
	private boolean isReport;
	/**
	 * Length of colStyles; the value cursor runs from 0 to wsCount - 1.
	 */
	private int wsCount;
	/**
	 * At -1 getSelectorColor looks the color up in the styles; any other value is returned as is.
	 */
	private int sc = -1;
	/**
	 * Row window figures from "rw.row": bb is the window start, bc the window size and tc the
	 * total, which getPageCount divides into windows.
	 */
	private int rowBc;
	private int rowTc;
	private int rowBb;
	private int colBc;
	private int colTc;
	private int colBb;
	private boolean visEmpty;
	/**
	 * Footer height taken straight from "lhv".
	 */
	private int lhv;
	/**
	 * Row cursor, also used by getTotalRow and getValueCell.
	 */
	private int currentIndex;
	private CssStyle xtabData;
	private String jsonText;
	private int currentColumn;
	private boolean afcFlag;
	private boolean afwFlag;
	private boolean coFlag;
	private Row currentCell;
	/**
	 * Scenario codes; both parseVisualization and resetState fall back to 2 for rows and 1 for
	 * columns.
	 */
	private int rowScenario;
	private int columnScenario;
	private boolean rowScenarioFlag;

	/**
	 * When there is no "selection" key, the selection field keeps whatever it already held.
	 */
	private void parseGridHeaders(JSONObject gh) {
		if (gh == null) {
			return;
		}
		this.rowHeaders = Page.fromJson(gh.optJSONObject("rhs"));
		this.colHeaders = Page.fromJson(gh.optJSONObject("chs"));
		if (gh.has("selection")) {
			this.selection = gh.optJSONObject("selection");
		}
	}

	/**
	 * Callers check xtabData for null before calling, and this method checks again, so a style set
	 * by parseJson or loadStyles is never replaced.
	 */
	private void ensureStyleLoaded() {
		if (this.xtabData == null) {
			this.xtabData = getContent().getFieldInfo(this.key);
		}
	}

	/**
	 * Copies the header row at currentIndex into currentCell. It is skipped when there are no
	 * headers, the page is empty, the headers are hidden or no currentCell exists, and then
	 * currentCell keeps its previous contents.
	 */
	private void syncCurrentCell() {
		if (this.rowHeaders == null
				|| this.rowHeaders.getRowCount() == 0
				|| !this.rowHeaders.isShow()
				|| this.currentCell == null) {
			return;
		}
		Row row = this.rowHeaders.getRow(this.currentIndex);
		this.currentCell.alignCells(row);
	}

	/**
	 * A missing "row" or "col" object leaves the matching three counters unchanged; under load
	 * they stay at the 0 that resetState set.
	 */
	private void parseRowColStats(JSONObject rw) {
		if (rw == null) {
			return;
		}
		JSONObject rowObj = rw.optJSONObject("row");
		if (rowObj != null) {
			this.rowBb = rowObj.optInt("bb");
			this.rowBc = rowObj.optInt("bc");
			this.rowTc = rowObj.optInt("tc");
		}
		JSONObject colObj = rw.optJSONObject("col");
		if (colObj != null) {
			this.colBb = colObj.optInt("bb");
			this.colBc = colObj.optInt("bc");
			this.colTc = colObj.optInt("tc");
		}
	}

	/**
	 * A null name is also treated as not a heat map, since equals returns false for it.
	 */
	private boolean isNotHeatMap(String name) {
		return !"HeatMapVisualizationStyle".equals(name);
	}

	/**
	 * show feeds hasTotals, and rec feeds both isShowSubtotals and isLoaded.
	 */
	private void parseGridTotals(JSONObject gt) {
		if (gt == null) {
			return;
		}
		this.show = gt.optBoolean("show");
		this.rec = gt.optBoolean("rec");
		this.rowSubPos = gt.optInt("rowSubPos");
		this.colSubPos = gt.optInt("colSubPos");
		this.rowList = GridList.fromJson(gt.optJSONArray("row"));
		this.colList = GridList.fromJson(gt.optJSONArray("col"));
		this.rowStyles = PixelSize.parseArray(gt.optJSONArray("cws"));
	}

	private void parseValueStyles(JSONObject gvs) {
		if (gvs == null) {
			return;
		}
		this.valueStyles = SectionList.fromJson(gvs);
		this.colStyles = PixelSize.parseArray(gvs.optJSONArray("cws"));
	}

	/**
	 * Restores parse defaults before each load, so keys absent from the new JSON do not keep
	 * values from an earlier load. The scenario defaults match the ones in parseVisualization.
	 */
	private void resetState() {
		this.enabled = true;
		this.wid = 0;
		this.sid = 0;
		this.rowHeaders = null;
		this.colHeaders = null;
		this.rowList = null;
		this.colList = null;
		this.valueStyles = null;
		this.rowStyles = null;
		this.colStyles = null;
		this.afc = false;
		this.afw = false;
		this.co = false;
		this.rowHeight = 0.0;
		this.names = null;
		this.rowBb = 0;
		this.rowBc = 0;
		this.rowTc = 0;
		this.colBb = 0;
		this.colBc = 0;
		this.colTc = 0;
		this.tag = null;
		this.show = false;
		this.rec = false;
		this.rowSubPos = 0;
		this.colSubPos = 0;
		this.cellCount = 0;
		this.wsCount = 0;
		this.currentIndex = 0;
		this.currentColumn = 0;
		this.currentCell = null;
		this.markedCells = null;
		this.xtabData = null;
		this.afcFlag = false;
		this.afwFlag = false;
		this.coFlag = false;
		this.rowScenarioFlag = false;
		this.rowScenario = 2;
		this.columnScenario = 1;
	}

	/**
	 * Escapes control characters other than \b, \t, \n, \f and \r as
	 * \\uXXXX sequences.
	 */
	private void escapeJsonText() {
		StringBuilder panelJSON = new StringBuilder();
		int i = 0;
		for (int length = this.jsonText.length(); i < length; i++) {
			char ch = this.jsonText.charAt(i);
			switch (ch) {
				case '"':
				case '/':
				case '\b':
				case '\t':
				case '\f':
				case '\n':
				case '\r':
				case '\\':
					panelJSON.append(ch);
					break;
				default:
					if (ch <= 31) {
						panelJSON.append(String.format("\\u%04x", (int) ch));
					} else {
						panelJSON.append(ch);
					}
					break;
			}
		}
		this.jsonText = panelJSON.toString();
	}

	/**
	 * A null or empty array leaves names untouched, so after resetState getFormatCount reports 0.
	 */
	private void parseNames(JSONArray css) {
		if (css == null || css.length() == 0) {
			return;
		}
		this.names = new String[css.length()];
		for (int i = 0; i < this.names.length; i++) {
			// Entry i of "css" gives name i.
			this.names[i] = css.optJSONObject(i).optString("n");
		}
	}

	/**
	 * Two-step lookup: the rule object in xtabData, then the named group inside it; it returns
	 * null if either step is missing. xtabData must already be non-null.
	 */
	private JSONObject getStyleObject(String rule, String name) {
		JSONObject style = this.xtabData.getStyleObject(rule);
		if (style == null) {
			return null;
		}
		return style.optJSONObject(name);
	}

	private void parseVisualization(JSONObject vis) {
		// These three parsers must run before wsCount and cellCount are derived below, because
		// both counts read the fields they set.
		parseGridHeaders(vis.optJSONObject("ghs"));
		parseGridTotals(vis.optJSONObject("gts"));
		parseValueStyles(vis.optJSONObject("gvs"));
		this.afc = vis.optBoolean("afc");
		this.afw = vis.optBoolean("afw");
		this.co = vis.optBoolean("co");
		// optDouble gives NaN for a missing "rh"; getRowHeight then casts NaN to 0.
		this.rowHeight = vis.optDouble("rh");
		this.lhv = vis.optInt("lhv");
		parseNames(vis.optJSONArray("css"));
		parseRowColStats(vis.optJSONObject("rw"));
		this.wsCount = (this.colStyles == null) ? 0 : this.colStyles.length;
		this.cellCount = (this.valueStyles == null) ? 0 : this.valueStyles
				.getItemCount();
		this.rowScenario = 2;
		if (vis.has("RowScenario")) {
			this.rowScenario = vis.optInt("RowScenario");
		}
		this.columnScenario = 1;
		if (vis.has("ColumnScenario")) {
			this.columnScenario = vis.optInt("ColumnScenario");
		}

		JSONArray marked = vis.optJSONArray("marked");
		if (marked != null) {
			int len = marked.length();
			markedCells = new SparseBooleanArray(len);
			for (int i = 0; i < len; i++) {
				JSONObject markedCell = marked.optJSONObject(i);
				// A marked entry without "o" is stored under key -1.
				int o = markedCell.optInt("o", -1);
				markedCells.put(o, true);
			}
		}
	}

	@Override
	public int getRowCount() {
		// Returns the widest row-header width from getMaxColumnCount(true), not a row count;
		// moveToFirstRow uses it to size currentCell.
		return this.rowHeaders == null ? 0 : this.rowHeaders.getMaxColumnCount(true);
	}

	@Override
	public boolean hasMetricsOnColumns() {
		return this.colHeaders != null && this.colHeaders.hasMetrics();
	}

	@Override
	public boolean hasMetricsOnRows() {
		return this.rowHeaders != null && this.rowHeaders.hasMetrics();
	}

	@Override
	public JSONObject getDocumentJson() {
		return this.viewport;
	}

	void setJsonText(String t) {
		this.jsonText = t;
	}

	@Override
	public int getColumnCount() {
		// Same value that bounds the row cursor in setCurrentIndex and moveToNextRow.
		return this.cellCount;
	}

	/**
	 * A null style or a missing property falls back to the default for key; the JSONException from
	 * getString covers the missing-property case.
	 */
	@Override
	public String getFormatText(int index, String type, int key) {
		if (this.xtabData == null) {
			ensureStyleLoaded();
		}
		try {
			JSONObject style = getStyleObject(this.names[index], type);
			if (style == null) {
				return StyleTables.getDefaultValue(key);
			}
			return style.getString(StyleTables.getPropertyName(key));
		} catch (JSONException e) {
			return StyleTables.getDefaultValue(key);
		}
	}

	@Override
	public int getWindowStart() {
		return this.rowBb;
	}

	@Override
	public ArrayList<ValueSelector> getUnitList() {
		// Each grid's sort config is repeated columnSpan times so list positions line up with
		// header columns. For example, spans of 2 and 1 give [A, A, B]. Row grids come before
		// column grids.
		ArrayList<ValueSelector> list = new ArrayList<ValueSelector>();
		if (this.rowList != null) {
			for (int i = 0; i < this.rowList.getGridCount(); i++) {
				Grid item = this.rowList.getGrid(i);
				ValueSelector controller = item.getSortConfig();
				for (int j = 0; j < item.getColumnSpan(); j++) {
					list.add(controller);
				}
			}
		}
		if (this.colList != null) {
			for (int i = 0; i < this.colList.getGridCount(); i++) {
				Grid item = this.colList.getGrid(i);
				ValueSelector controller = item.getSortConfig();
				for (int j = 0; j < item.getColumnSpan(); j++) {
					list.add(controller);
				}
			}
		}
		return list;
	}

	@Override
	public Grid getRowGrid(int index) {
		// Out-of-range indexes give null instead of an exception.
		return this.rowList != null && index >= 0
				&& index < this.rowList.getGridCount()
				? this.rowList.getGrid(index)
				: null;
	}

	@Override
	public boolean isColumnHeaderVisible() {
		return this.colHeaders == null ? false : this.colHeaders.isShow();
	}

	@Override
	public int getGridRowCount() {
		return this.rowHeaders == null ? 0 : this.rowHeaders.getRowCount();
	}

	@Override
	public int getWindowSize() {
		return this.rowBc;
	}

	/**
	 * Resets the value cursor; it returns false when there are no column styles, so no value is
	 * visited.
	 */
	@Override
	public boolean moveToFirstValue() {
		this.currentColumn = 0;
		return this.wsCount > 0;
	}

	@Override
	public int getFormatProperty(String key) {
		return StyleUtils.getDimensionValue(null,
				getStyle().getElementParent(), key);
	}

	/**
	 * With no headers a new empty Row is made on every call. Otherwise the cache is sized from the
	 * first row it sees and then refilled from the row at currentIndex.
	 */
	@Override
	public Row getTotalRow() {
		if (this.rowHeaders == null) {
			this.cellCache = new Row(0);
			return this.cellCache;
		}
		Row row = this.rowHeaders.getRow(this.currentIndex);
		if (this.cellCache == null) {
			this.cellCache = new Row(row.getCellCount());
		}
		this.cellCache.alignCells(row);
		return this.cellCache;
	}

	/**
	 * Loads the styles into the content node, then reads them back by key, replacing any xtabData
	 * built from "xtabStyles".
	 */
	public void loadStyles(JSONObject jsonStyle) {
		SectionNode sectionNode = getContent();
		sectionNode.loadJson(jsonStyle);
		this.xtabData = sectionNode.getFieldInfo(this.key);
	}

	@Override
	public JSONObject getSelection() {
		return this.selection;
	}

	@Override
	public Map<String, ValueSelector> getUnitMap() {
		// Unnamed grids add one entry per element name; named grids add one entry under the grid
		// name. A column grid overrides a row grid that shares a name, because it is put later.
		Map<String, ValueSelector> controllerMap = new HashMap<String, ValueSelector>();
		if (this.rowList != null) {
			for (int i = 0; i < this.rowList.getGridCount(); i++) {
				Grid item = this.rowList.getGrid(i);
				ValueSelector controller = item.getSortConfig();
				if (item.getName().equals("")) {
					int repeat = item.getElementCount();
					for (int x = 0; x < repeat; x++) {
						CellData field = item.getElement(x);
						controllerMap.put(field.getName(), controller);
					}
				} else {
					controllerMap.put(item.getName(), controller);
				}
			}
		}
		if (this.colList != null) {
			for (int i = 0; i < this.colList.getGridCount(); i++) {
				Grid item = this.colList.getGrid(i);
				ValueSelector controller = item.getSortConfig();
				if (item.getName().equals("")) {
					int repeat = item.getElementCount();
					for (int x = 0; x < repeat; x++) {
						CellData field = item.getElement(x);
						controllerMap.put(field.getName(), controller);
					}
				} else {
					controllerMap.put(item.getName(), controller);
				}
			}
		}
		return controllerMap;
	}

	@Override
	public int getWidthMode() {
		// An absent attribute gives mode 0; the long attribute is cast to int.
		return getStyle().getElementParent().hasAttr("WidthMode")
				? (int) getStyle().getElementParent().getLongAttr("WidthMode")
				: 0;
	}

	@Override
	public int getColumnGridCount() {
		return this.colList == null ? 0 : this.colList.getGridCount();
	}

	@Override
	public Map<String, ArrayList<ActionItem>> getUnitsByName() {
		// Grids without data-point lists are skipped. For an unnamed grid, element x is paired
		// with list x, and only non-empty lists are stored; a named grid stores its first list.
		Map<String, ArrayList<ActionItem>> unitsMap = new HashMap<>();
		if (this.rowList != null) {
			for (int i = 0; i < this.rowList.getGridCount(); i++) {
				Grid item = this.rowList.getGrid(i);
				ArrayList<ArrayList<ActionItem>> valueLists = item.getDataPointsArray();
				if (valueLists == null || valueLists.size() == 0) {
					continue;
				}
				if (item.getName().equals("")) {
					int repeat = item.getElementCount();
					for (int x = 0; x < repeat; x++) {
						CellData field = item.getElement(x);
						if (x < valueLists.size()) {
							ArrayList<ActionItem> valueList = valueLists.get(x);
							if (valueList != null && valueList.size() > 0) {
								unitsMap.put(field.getName(), valueList);
							}
						}
					}
				} else {
					unitsMap.put(item.getName(), valueLists.get(0));
				}
			}
		}
		if (this.colList != null) {
			for (int i = 0; i < this.colList.getGridCount(); i++) {
				Grid item = this.colList.getGrid(i);
				ArrayList<ArrayList<ActionItem>> valueLists = item.getDataPointsArray();
				if (valueLists == null || valueLists.size() == 0) {
					continue;
				}
				if (item.getName().equals("")) {
					int repeat = item.getElementCount();
					for (int x = 0; x < repeat; x++) {
						CellData field = item.getElement(x);
						if (x < valueLists.size()) {
							ArrayList<ActionItem> valueList = valueLists.get(x);
							if (valueList != null && valueList.size() > 0) {
								unitsMap.put(field.getName(), valueList);
							}
						}
					}
				} else {
					unitsMap.put(item.getName(), valueLists.get(0));
				}
			}
		}
		return unitsMap;
	}

	@Override
	public Page getGridData() {
		return this.rowHeaders;
	}

	@Override
	public JSONArray getThresholds() {
		return this.thresholds;
	}

	@Override
	public String getFileName() {
		return this.visName;
	}

	@Override
	public Map<String, ArrayList<ReportLink>> getGroupUnits() {
		// Unlike getUnitsByName, elements with no matching link group are stored with a null value
		// rather than left out; a named grid with no groups also gets null.
		Map<String, ArrayList<ReportLink>> groupMap = new HashMap<String, ArrayList<ReportLink>>();
		if (this.rowList != null) {
			for (int i = 0; i < this.rowList.getGridCount(); i++) {
				Grid item = this.rowList.getGrid(i);
				ArrayList<ArrayList<ReportLink>> metricLists = item.getLinkGroups();
				if (item.getName().equals("")) {
					int repeat = item.getElementCount();
					for (int x = 0; x < repeat; x++) {
						CellData field = item.getElement(x);
						if (x < metricLists.size()) {
							groupMap.put(field.getName(), metricLists.get(x));
						} else {
							groupMap.put(field.getName(), null);
						}

					}
				} else {
					ArrayList<ReportLink> metricList = metricLists
							.size() > 0 ? metricLists.get(0) : null;
					groupMap.put(item.getName(), metricList);
				}
			}
		}
		if (this.colList != null) {
			for (int i = 0; i < this.colList.getGridCount(); i++) {
				Grid item = this.colList.getGrid(i);
				ArrayList<ArrayList<ReportLink>> metricLists = item.getLinkGroups();
				if (item.getName().equals("")) {
					int repeat = item.getElementCount();
					for (int x = 0; x < repeat; x++) {
						CellData field = item.getElement(x);
						if (x < metricLists.size()) {
							groupMap.put(field.getName(), metricLists.get(x));
						} else {
							groupMap.put(field.getName(), null);
						}

					}
				} else {
					ArrayList<ReportLink> metricList = metricLists
							.size() > 0 ? metricLists.get(0) : null;
					groupMap.put(item.getName(), metricList);
				}
			}
		}
		return groupMap;
	}

	@Override
	public int getDataColumnWidth(int index) {
		// An index at or beyond the column header count gives width 0.
		if (index < this.colHeaders.getColumnCount()) {
			return this.colHeaders.getColumnWidth(index);
		} else {
			return 0;
		}
	}

	@Override
	public boolean setCurrentIndex(int i) {
		// Only the upper bound is checked here, against cellCount.
		if (i >= this.cellCount) {
			return false;
		}
		this.currentIndex = i;
		return true;
	}

	public boolean isVisEmpty() {
		return this.visEmpty;
	}

	@Override
	public int getSid() {
		return this.sid;
	}

	@Override
	public boolean isColumnHeaderMerged() {
		return this.colHeaders == null ? false : this.colHeaders.isMerge();
	}

	/**
	 * A default that is not the text "true", ignoring case, parses to false.
	 */
	@Override
	public boolean getFormatFlag(int index, String key, int name) {
		if (this.xtabData == null) {
			ensureStyleLoaded();
		}
		try {
			JSONObject style = getStyleObject(this.names[index], key);
			if (style == null) {
				return Boolean.parseBoolean(StyleTables.getDefaultValue(name));
			}
			return style.getBoolean(StyleTables.getPropertyName(name));
		} catch (JSONException e) {
			return Boolean.parseBoolean(StyleTables.getDefaultValue(name));
		}
	}

	@Override
	public String getTitle() {
		// When not loaded, isSelected is called first. The text is escaped in place on each call,
		// which repeated calls leave stable.
		if (!this.loaded) {
			isSelected();
		}
		if (this.jsonText != null) {
			escapeJsonText();
		}
		return this.jsonText;
	}

	@Override
	public void setResponseJson(String tag) {
		this.tag = tag;
	}

	@Override
	public int getHeightMode() {
		return getStyle().getElementParent().hasAttr("HeightMode")
				? (int) getStyle().getElementParent().getLongAttr("HeightMode")
				: 0;
	}

	@Override
	public boolean isLoaded() {
		return this.rec;
	}

	@Override
	public int getFillColor() {
		// Falls back to the default fill color when the element has no "FillColor" attribute.
		ElementInfo element = getStyle().getElementParent();
		return element.hasAttr("FillColor")
				? StyleUtils.getColorProperty(null, element, "FillColor")
				: StyleUtils.getDefaultFillColor();
	}

	/**
	 * Rewinds the row cursor. currentCell is created only once and only when there are values,
	 * sized by getRowCount or, when that is 0, by the first header row's cell count. It returns
	 * whether any row exists.
	 */
	@Override
	public boolean moveToFirstRow() {
		this.currentIndex = 0;
		if (this.currentCell == null && this.cellCount > 0) {
			if (getRowCount() > 0) {
				this.currentCell = new Row(getRowCount());
			} else {
				this.currentCell = new Row(this.rowHeaders == null ? 0
						: this.rowHeaders.getRow(this.currentIndex)
							.getCellCount());
			}
		}
		syncCurrentCell();
		return this.cellCount > 0;
	}

	@Override
	public Row getCellValueSet(int index) {
		// Null headers or a negative index give null.
		return this.rowHeaders == null || index < 0 || index > this.cellCount
				? null
				: this.rowHeaders.getRow(index);
	}

	/**
	 * Reads the value at the row and value cursors; valueStyles must be non-null, so a definition
	 * without "gvs" must not reach this call.
	 */
	@Override
	public Cell getValueCell() {
		return this.valueStyles.getCell(this.currentIndex,
				this.currentColumn);
	}

	@Override
	public int getDataColumnCount() {
		return this.colHeaders != null ? this.colHeaders.getMaxColumnCount(false) : 0;
	}

	@Override
	public SparseBooleanArray getMarkedCells() {
		return this.markedCells;
	}

	@Override
	public Map<String, Integer> getIndexMap() {
		// Grids with no dimension ids map their names to 0. For an unnamed grid, element x gets id
		// x when one exists.
		Map<String, Integer> list = new HashMap<>();
		Integer zero = 0;
		if (this.rowList != null) {
			for (int i = 0; i < this.rowList.getGridCount(); i++) {
				Grid item = this.rowList.getGrid(i);
				ArrayList<Integer> indexes = item.getDimIds();
				if (item.getName().equals("")) {
					int repeat = item.getElementCount();
					for (int x = 0; x < repeat; x++) {
						CellData field = item.getElement(x);
						if (x < indexes.size()) {
							list.put(field.getName(), indexes.get(x));
						} else {
							list.put(field.getName(), zero);
						}
					}
				} else {
					Integer index = indexes.size() > 0 ? indexes.get(0)
							: zero;
					list.put(item.getName(), index);
				}
			}
		}
		if (this.colList != null) {
			for (int i = 0; i < this.colList.getGridCount(); i++) {
				Grid item = this.colList.getGrid(i);
				ArrayList<Integer> indexes = item.getDimIds();
				if (item.getName().equals("")) {
					int repeat = item.getElementCount();
					for (int x = 0; x < repeat; x++) {
						CellData field = item.getElement(x);
						if (x < indexes.size()) {
							list.put(field.getName(), indexes.get(x));
						} else {
							list.put(field.getName(), zero);
						}
					}
				} else {
					Integer index = indexes.size() > 0 ? indexes.get(0)
							: zero;
					list.put(item.getName(), index);
				}
			}
		}
		return list;
	}

	@Override
	public boolean isRowHeaderMerged() {
		return this.rowHeaders != null && this.rowHeaders.isMerge();
	}

	@Override
	public boolean isOutlineMode() {
		return this.outlineMode;
	}

	/**
	 * Rounds to the nearest pixel for non-negative heights: 24.5 gives 25 and 24.4 gives 24.
	 */
	@Override
	public int getRowHeight() {
		return (int) (this.rowHeight + 0.5D);
	}

	@Override
	public boolean isLockRowHeaders() {
		return this.rowHeaders != null && this.rowHeaders.isLock();
	}

	@Override
	public int getRowTc() {
		return this.rowTc;
	}

	@Override
	public int getRowGridCount() {
		return this.rowList == null ? 0 : this.rowList.getGridCount();
	}

	/**
	 * Runs the superclass parse first. A null object marks the visualization invalid and leaves
	 * the other fields as they were.
	 */
	@Override
	public void parseJson(JSONObject jsonObj) {
		super.parseJson(jsonObj);
		if (jsonObj == null) {
			this.enabled = false;
			return;
		}
		this.enabled = !jsonObj.has("eg");
		this.eg = jsonObj.optString("eg");
		this.wid = jsonObj.optInt("wid");
		this.sid = jsonObj.optInt("sid");
		this.isReport = jsonObj.optBoolean("isReport");
		// With "children" present, grid data is read from the first child, while the other keys
		// still come from the outer object.
		JSONObject vis = jsonObj;
		if (jsonObj.has("children")) {
			JSONArray arr = jsonObj.optJSONArray("children");
			vis = arr.optJSONObject(0);
		}
		this.visName = jsonObj.optString("visName");
		JSONObject xtabStyles = jsonObj.optJSONObject("xtabStyles");
		// A style block supplied here makes the lazy load through the content node unnecessary.
		if (xtabStyles != null) {
			this.xtabData = CssStyle.create(xtabStyles);
		}
		this.viewport = jsonObj.optJSONObject("vp");
		this.infoWindow = jsonObj.optJSONObject("infoWindow");
		this.thresholds = jsonObj.optJSONArray("th");
		// Grid fields are parsed only for a valid, non-heat-map definition, so in other cases they
		// keep their reset values.
		if (this.enabled && isNotHeatMap(this.visName)) {
			parseVisualization(vis);
		}
		this.dcv = jsonObj.optJSONObject("dcv");
		this.outlineMode = jsonObj.optBoolean("outlineMode");
		// Only the value 1 counts as empty; a missing key reads as 0.
		this.visEmpty = (jsonObj.optInt("visEmpty", 0) == 1) ? true : false;
	}

	@Override
	public boolean isLockColumnHeaders() {
		return this.colHeaders != null && this.colHeaders.isLock();
	}

	/**
	 * The property is read as a long and cast to int.
	 */
	@Override
	public int getGridFormatProperty(String rule, String name) {
		if (this.xtabData == null) {
			ensureStyleLoaded();
		}
		try {
			// The rule name is built from this grid's key. A missing rule or property yields 0.
			JSONObject style = getStyleObject(
					"r-cssDefault_" + this.key, rule);
			return style == null ? 0 : (int) style.getLong(name);
		} catch (JSONException e) {
			return 0;
		}
	}

	/**
	 * With no cached color and no style object, the result is 0; optInt also gives 0 when the
	 * property is missing.
	 */
	@Override
	public int getSelectorColor() {
		if (this.sc != -1) {
			return this.sc;
		}
		if (this.xtabData == null) {
			ensureStyleLoaded();
		}
		JSONObject style = this.xtabData == null ? null
				: this.xtabData.getStyleObject("sc_" + this.key);
		return style == null ? 0 : style.optInt("SelectorSelectionColor");
	}

	public String getEg() {
		return this.eg;
	}

	@Override
	public Row getCurrentRow() {
		return this.currentCell;
	}

	@Override
	public int getHeaderDepth() {
		return this.colHeaders == null ? 0 : this.colHeaders.getRowCount();
	}

	@Override
	public int getFormatCount() {
		return this.names == null ? 0 : this.names.length;
	}

	@Override
	public int getColStyleCount() {
		return this.wsCount;
	}

	/**
	 * Advances the cursor before checking it, so after a false return currentIndex has reached
	 * cellCount and currentCell is no longer synced.
	 */
	@Override
	public boolean moveToNextRow() {
		this.currentIndex++;
		if (this.currentIndex < this.cellCount) {
			syncCurrentCell();
			return true;
		}
		return false;
	}

	@Override
	public int getColumnScenario() {
		return this.columnScenario;
	}

	@Override
	public boolean hasMetricHeader() {
		return this.rowHeaders == null ? false : this.rowHeaders.isLastMetricUnit();
	}

	/**
	 * A value position out of range is logged through AppLog.ignore and returned as null.
	 */
	@Override
	public Cell getCell(int index, int row) {
		try {
			return this.valueStyles.getCell(index, row);
		} catch (IndexOutOfBoundsException e) {
			AppLog.ignore(e);
			return null;
		}
	}

	@Override
	public String getResponseJson() {
		return this.tag;
	}

	/**
	 * Reset must come before parsing, so keys absent from the new JSON do not keep values from an
	 * earlier load.
	 */
	@Override
	public void load(JSONObject json) {
		resetState();
		parseJson(json);
	}

	@Override
	public boolean isValid() {
		return this.enabled;
	}

	@Override
	public int getRowScenario() {
		return this.rowScenario;
	}

	@Override
	public Grid getColumnGrid(int index) {
		return this.colList == null ? null : this.colList.getGrid(index);
	}

	@Override
	public int getHeaderColumnWidth(int index) {
		if (index < this.rowHeaders.getColumnCount()) {
			return this.rowHeaders.getColumnWidth(index);
		} else {
			return 0;
		}
	}

	public JSONArray getDcvArray(String key) {
		return (this.dcv != null) ? this.dcv.optJSONArray(key) : null;
	}

	@Override
	public boolean isRowHeaderVisible() {
		return this.rowHeaders == null ? false : this.rowHeaders.isShow();
	}

	/**
	 * Reads the property as a long; a missing style or property falls back to the default for key,
	 * parsed as an int.
	 */
	@Override
	public long getFormatNumber(int index, String type, int key) {
		if (this.xtabData == null) {
			ensureStyleLoaded();
		}
		try {
			JSONObject style = getStyleObject(this.names[index], type);
			if (style == null) {
				return Integer.parseInt(StyleTables.getDefaultValue(key));
			}
			return style.getLong(StyleTables.getPropertyName(key));
		} catch (JSONException e) {
			return Integer.parseInt(StyleTables.getDefaultValue(key));
		}
	}

	@Override
	public boolean hasFormatProperty(String name) {
		return getStyle().getElementParent().hasAttr(name);
	}

	@Override
	public Row getHeaderRow(int index) {
		return this.colHeaders == null ? null
				: this.colHeaders.getRow(index);
	}

	/**
	 * Advances before comparing, so the loop stops once currentColumn reaches wsCount.
	 */
	@Override
	public boolean moveToNextValue() {
		this.currentColumn++;
		return this.currentColumn < this.wsCount;
	}

	@Override
	public boolean isShowHeaders() {
		return isRowHeaderVisible() || isColumnHeaderVisible();
	}

	@Override
	public boolean hasTotals() {
		return this.show;
	}

	@Override
	public boolean isShowSubtotals() {
		return this.rec;
	}

	@Override
	public boolean hasAggregates() {
		return this.co;
	}

	/**
	 * True only when there is more than one column grid.
	 */
	@Override
	public boolean hasNestedHeaders() {
		return getColumnGridCount() > 1;
	}

	@Override
	public boolean hasSelection() {
		return this.selection != null;
	}

	public boolean isRemoveExtraColumn() {
		return this.afc;
	}

	@Override
	public int getFooterHeight() {
		return this.lhv;
	}

	/**
	 * For example, rowTc 45 and rowBc 20 give (45 + 19) / 20 = 3 pages, and rowBc 0 gives 1.
	 */
	@Override
	public int getPageCount() {
		// One page when the window size is unknown; otherwise the row total split into windows.
		return this.rowBc > 0 ? (this.rowTc + this.rowBc - 1) / this.rowBc : 1;
	}

	@Override
	public boolean hasMinimumRowHeight() {
		return this.afw;
	}

	/**
	 * Report definitions give 1, and all others give 0.
	 */
	@Override
	public int getViewMode() {
		return this.isReport ? 1 : 0;
	}
}
