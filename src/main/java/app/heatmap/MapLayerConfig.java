/*
 * Turns a report's grid data and a store of short-keyed settings into what a map layer draws:
 * which grid columns hold the location, the list of LatLng points, bubble sizes and colours, and
 * assorted switches. The constructor calls init(), which resets cached state and runs
 * indexColumns() to find the group, latitude, longitude and highlight fields. getLatLngs() then
 * collects points lazily from the grid rows, recording row-to-point mappings in both directions.
 * computeBubbleValues() reads those mappings, so it must follow point collection and precede
 * getBubbleSizeFor(). Most settings getters read the store once and cache the answer in a field.
 */
package app.heatmap;

import app.core.ReportDocument;
import app.core.ReportNode;
import app.logging.AppLog;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import app.report.Cell;
import app.report.Grid;
import app.report.Row;
import com.ralrerix.android.R;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import com.google.android.gms.maps.model.LatLng;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapLayerConfig {
    ReportDocument dataSource;
    /**
     * Position of each field within its row grid's field ids, set by indexColumns(); in alternate
     * format they stay 0.
     */
    private int groupRow = 0, latRow = 0, lngRow = 0, highlightRow = 0;
    private int selectedIndex = 0;
    /**
     * Per-column extremes and smallest bubble size, indexed by element of the first column grid;
     * filled by computeBubbleValues() and read by getBubbleSizeFor().
     */
    private float[] maxByColumn;
    private float[] minByColumn;
    private int[] sizeByColumn;
    private Context context;
    private Locale locale;
    private NumberFormat numberFormat;
    private Integer columnCount;
    /**
     * Holds the same values toScaleSize() returns, indexed by the choice number 0 to 6.
     */
    static final int[] SCALE_SIZES = new int[]{-1, 16, 14, 12, 10, 5, 1};
    private String[] columnNames;
    private String namePrefix;
    protected String styleName;
    protected MarkerIcon groupType;
    protected String groupField;
    protected String primaryTextField;
    protected String selectedTextField;
    protected String atField;
    protected String layerType;
    protected String latField;
    protected String lngField;
    protected Boolean dynamicLabels;
    protected Boolean atEnabled;
    protected Boolean grouped;
    protected Boolean overlayEnabled;
    protected Boolean alternateFormat;
    protected OverlayType pointType;
    protected OverlayType previousPointType;
    protected MapProvider baseMapType;
    protected Boolean typeControlEnabled;
    protected Boolean visibleOnly;
    protected Boolean pinZoomEnabled;
    protected Boolean clusteringEnabled;
    protected Integer dataVersion;
    private Integer bubbleSize;
    /**
     * Collected points; indexByRow maps grid row to point index and rowByIndex the reverse, since
     * rows whose coordinates fail to parse leave gaps.
     */
    private List<LatLng> points;
    /**
     * Threshold table built by getOrderValue(); null means not yet built.
     */
    private SparseIntArray orderByIndex;
    private SparseIntArray indexByRow, rowByIndex;
    /**
     * Row grid indices of the group, latitude, longitude and highlight fields, or -1 when
     * indexColumns() found none.
     */
    private int groupIndex = -1, latIndex = -1, lngIndex = -1, highlightIndex = -1;
    PropertyStore store;

    public MapLayerConfig(Context context, ReportNode testSource, PropertyStore store, Locale locale, String namePrefix) {
        this.context = context;
        this.dataSource = (ReportDocument) testSource;
        this.store = store;
        this.locale = locale;
        this.numberFormat = NumberFormat.getInstance(locale);
        this.namePrefix = namePrefix;
        init();
    }

    /**
     * Collects one data row's cells across every element of the first column grid; returns null
     * when there is no column grid.
     */
    private List<Cell> rowCells(int row) {
        if (dataSource.getColumnGridCount() == 0) return null;
        int count = dataSource.getColumnGrid(0).getElementCount();
        List<Cell> cells = new ArrayList<>(count);

        for (int col = 0; col < count; col++) {
            cells.add(dataSource.getCell(row, col));
        }
        return cells;
    }

    private int getMinBubbleSize() {
        return 4;
    }

    /**
     * NONE marks the overlay, point and base map types as unresolved, so getOverlayType() and
     * getBaseMapType() read the store again. Size tables, column names and boolean settings keep
     * their cached values.
     */
    private void resetState() {
        this.points = new ArrayList<>();
        this.rowByIndex = new SparseIntArray();
        this.indexByRow = new SparseIntArray();
        this.pointType = previousPointType = OverlayType.NONE;
        this.baseMapType = MapProvider.NONE;
        this.groupType = MarkerIcon.NONE;
    }

    /**
     * A three-digit form is doubled first, so "abc" becomes "aabbcc". Values beyond int range,
     * such as eight digits starting above 7, throw NumberFormatException.
     */
    private int parseHexColor(String color) throws NumberFormatException {
        // Short form such as "abc" expands to "aabbcc"
        if (color.length() == 3) {
            char[] chars = color.toCharArray();
            color = "" + chars[0] + chars[0] + chars[1] + chars[1] + chars[2] + chars[2];
        }
        return Integer.parseInt(color, 16);
    }

    /**
     * Finds which row grid, and which field inside it, carries each field named by the settings.
     * In alternate format each row grid counts as one field, matched by its id. Otherwise only the
     * row grid whose id equals getGroupField() is searched, field by field. Grouped layers look
     * for the primary text field, ungrouped ones for longitude or latitude, and a later match
     * overwrites an earlier one.
     */
    private void indexColumns() {
        for (int index = 0, designRow = 0, n = dataSource.getRowGridCount(); index < n; index++) {
            String currentGrouping = dataSource.getRowGrid(index).getId();

            if (isAlternateFormat()) {
                if (isGroupedByRow()) {
                    if (currentGrouping.equals(getPrimaryTextField())) {
                        groupIndex = index;
                        groupRow = designRow;
                    }
                } else {
                    if (currentGrouping.equals(getLngField())) {
                        lngIndex = index;
                        lngRow = designRow;
                    } else if (currentGrouping.equals(getLatField())) {
                        latIndex = index;
                        latRow = designRow;
                    }
                }

                // The highlight field is matched against getAtField() here but against
                // getSelectedTextField() in the other format.
                if (currentGrouping.equals(getAtField())) {
                    highlightIndex = index;
                    highlightRow = designRow;
                }
            } else {
                if (getGroupField().equals(currentGrouping)) {
                    // designRow is reused as the field count of the matching grid, bounding the
                    // inner loop.
                    designRow = dataSource.getRowGrid(index).getFieldIds().length;
                    for (int row = 0; row < designRow; row++) {
                        String value = dataSource.getRowGrid(index).getFieldIds()[row];

                        if (isGroupedByRow()) {
                            if (value.equals(getPrimaryTextField())) {
                                groupIndex = index;
                                groupRow = row;
                            }
                        } else {
                            if (value.equals(getLngField())) {
                                lngIndex = index;
                                lngRow = row;
                            } else if (value.equals(getLatField())) {
                                latIndex = index;
                                latRow = row;
                            }
                        }

                        if (value.equals(getSelectedTextField())) {
                            highlightIndex = index;
                            highlightRow = row;
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a scale choice 1 to 6 to a zoom level, for example 3 to 12; anything else gives -1.
     */
    private int toScaleSize(int select) {
        int result;
        switch (select) {
            case 1:
                result = 16;
                break;
            case 2:
                result = 14;
                break;
            case 3:
                result = 12;
                break;
            case 4:
                result = 10;
                break;
            case 5:
                result = 5;
                break;
            case 6:
                result = 1;
                break;
            default:
                result = -1;
                break;
        }
        return result;
    }
    /**
     * Reads one LatLng per grid row from separate latitude and longitude fields. Each cell holds
     * an element index into its row grid, and that element's name is the number text, parsed with
     * the locale's NumberFormat so the decimal separator follows the locale.
     */
    private void collectMarkerPoints() {
        double lat, lng;

        if (numberFormat == null) {
            numberFormat = NumberFormat.getInstance(Locale.US);
        }

        // Both fields must have been found by indexColumns(); otherwise no points are added.
        if (latIndex == -1 || lngIndex == -1) return;

        Grid latSchema = dataSource.getRowGrid(latIndex);
        if (latSchema == null) return;

        int count = latSchema.getFieldIds().length;
        int rows = dataSource.getGridRowCount();
        int pointIndex = 0;
        int latitude, longitude;

        // In alternate format a field's column is the start of its grid; otherwise the field's
        // position inside the grid is added.
        if (isAlternateFormat()) {
            latitude = getColumnOffset(latIndex);
            longitude = getColumnOffset(lngIndex);
        } else {
            latitude = getGlobalColumn(latRow, latIndex);
            longitude = getGlobalColumn(lngRow, lngIndex);
        }

        for (int row = -1; ++row < rows; ) {
            Row currentRow = dataSource.getGridData().getRow(row);

            int latValueIndex = currentRow.getCell(latitude).getElementIndex();
            int lngValueIndex = currentRow.getCell(longitude).getElementIndex();

            // A row whose latitude or longitude fails to parse gets no point, so point numbers
            // stay dense while rows may skip. Example: rows 0 and 2 parse and row 1 fails, giving
            // indexByRow {0→0, 2→1} and rowByIndex {0→0, 1→2}.
            try {
                lat = numberFormat.parse(dataSource.getRowGrid(latIndex).getElement(latValueIndex).getName()).doubleValue();
            } catch (Exception ignore) {
                continue;
            }
            try {
                lng = numberFormat.parse(dataSource.getRowGrid(lngIndex).getElement(lngValueIndex).getName()).doubleValue();
            } catch (Exception ignore) {
                continue;
            }
            points.add(new LatLng(lat, lng));
            // Rows and point indices both rise, so each append adds a key above all existing ones.
            indexByRow.append(row, pointIndex);
            rowByIndex.append(pointIndex, row);
            pointIndex++;
        }
    }

    /**
     * Reads points when one grouping field holds the location as POINT(lon lat) text;
     * parseCoordinate() picks each half before the locale-aware parse, and unparsable rows are
     * skipped as in collectMarkerPoints().
     */
    private void collectLatLngPoints() {
        double lat, lng;

        if (numberFormat == null) {
            numberFormat = NumberFormat.getInstance(Locale.US);
        }

        if (groupIndex == -1 || groupRow == -1) return;

        int rows = dataSource.getGridRowCount(), pointIndex = 0;
        for (int row = -1; ++row < rows; ) {
            Row currentRow = dataSource.getGridData().getRow(row);
            int valueIndex;

            if (isAlternateFormat()) {
                valueIndex = currentRow.getCell(getColumnOffset(groupIndex)).getElementIndex();
            } else {
                valueIndex = currentRow.getCell(getGlobalColumn(groupRow, groupIndex)).getElementIndex();
            }
            try {
                lat = numberFormat.parse(parseCoordinate("lat", dataSource.getRowGrid(groupIndex).getElement(valueIndex).getName())).doubleValue();
            } catch (Exception ignore) {
                continue;
            }
            try {
                lng = numberFormat.parse(parseCoordinate("lon", dataSource.getRowGrid(groupIndex).getElement(valueIndex).getName())).doubleValue();
            } catch (Exception ignore) {
                continue;
            }
            points.add(new LatLng(lat, lng));
            indexByRow.append(row, pointIndex);
            rowByIndex.append(pointIndex, row);
            pointIndex++;
        }
    }

    private int fallbackSize() {
        return 3;
    }
    private Boolean isFixedSizing() {
        return store.get("mss").equals("0");
    }
    /**
     * Source 0 reads the name of an element in the given row grid; any other source gives an empty
     * string.
     */
    private String valueAt(int source, int column, int rowIndex) {
        if (source == 0) {
            return dataSource.getRowGrid(column).getElement(rowIndex).getName();
        }
        return "";
    }


    // Reads one coordinate out of a "POINT(lon lat)" text
    private String parseCoordinate(String which, String currField) {
        // After the POINT( prefix and closing parenthesis are removed, the text splits on
        // whitespace with longitude first. Example: "POINT(13.4 52.5)" gives "13.4" for "lon" and
        // "52.5" for "lat"; any value other than "lat" picks the first part.
        int index = "lat".equals(which) ? 1 : 0;
        return currField.replaceAll("POINT\\s*\\(|\\)", "").split("\\s")[index];
    }

    /**
     * Converts a row grid index into the flat column of its first field by summing the field
     * counts of all earlier grids. Example: grids with 2 and 3 fields put grid 2 at column 5.
     * Index 0, or an index above the grid count, gives 0.
     */
    private int getColumnOffset(int mapColumnIndex) {
        if (mapColumnIndex == 0) return mapColumnIndex;
        int fieldIndex, columnIndex = 0;

        if (mapColumnIndex > dataSource.getRowGridCount()) return 0;

        for (fieldIndex = 0; fieldIndex < mapColumnIndex; fieldIndex++) {
            Grid schema = dataSource.getRowGrid(fieldIndex);
            if (schema != null && schema.getFieldIds() != null) {
                columnIndex += schema.getFieldIds().length;
            }
        }

        return columnIndex;
    }

    /**
     * Example: with a first grid of 2 fields, field 1 of grid 1 is column 3.
     */
    private int getGlobalColumn(int nestedColumnIndex, int mapColumnIndex) {
        return getColumnOffset(mapColumnIndex) + nestedColumnIndex;
    }

    public int getMarkerPosition(int row) {
        // SparseIntArray returns 0 for a row with no point, the same as the first point's index.
        return indexByRow.get(row);
    }

    public SparseIntArray getRowIndexes() {
        return rowByIndex;
    }

    /**
     * Scales the selected metric's value between the column's smallest and largest bubble through
     * a square root, and clamps the result between the minimum size and getBubbleSize().
     */
    public int getBubbleSizeFor(Cell cell) {
        if (cell == null) return getMinBubbleSize();

        try {
            final int selectedIndex = getSelectedIndex();
            float value = Float.parseFloat(cell.getText());
            // Requires computeBubbleValues() to have run, and the selected index to be below the column
            // count; neither condition is caught here.
            final float max = maxByColumn[selectedIndex], min = minByColumn[selectedIndex];
            final int size = sizeByColumn[selectedIndex];

            // Negative values keep their magnitude only under fixed sizing, matching
            // computeBubbleValues(), which ranks absolute values; otherwise they get the fallback size.
            if (value < 0) {
                if (isFixedSizing()) {
                    value = Math.abs(value);
                } else {
                    return fallbackSize();
                }
            }
            // Example: min 25, max 100, column size 10, bubble size 20 and value 64 give sqrt(39 /
            // 75) ≈ 0.72, so 10 + 10 × 0.72 = 17. Equal min and max give the full bubble size.
            if (max > min) {
                float radius = (float) Math.sqrt((value - min) / (max - min));
                int result = (int) (size + ((getBubbleSize() - size) * radius));
                return Math.min(getBubbleSize(), Math.max(result, getMinBubbleSize()));
            }

            return getBubbleSize();
        } catch (NumberFormatException ignore) {
        }
        return getMinBubbleSize();
    }

    public String getStyleName() {
        if (styleName == null) {
            styleName = store.get("mstyl");
        }
        return styleName;
    }

    /**
     * The stored "mbs" value is divided by four and raised to at least 4, so "60" gives 15 and
     * "10" gives 4; a missing or non-numeric value gives 12. The result is cached.
     */
    public int getBubbleSize() {
        if (bubbleSize == null) {
            try {
                bubbleSize = Integer.valueOf(store.get("mbs")) / 2 / 2;
                if (bubbleSize < getMinBubbleSize())
                    bubbleSize = getMinBubbleSize();
            } catch (Exception e) {
                bubbleSize = 12;
            }
        }
        return bubbleSize;
    }

    /**
     * Estimates kilobytes of marker bitmaps. Bubbles are squares of side density × (bubble size +
     * 4) × 2 pixels, costing side² / 46656 × 100 per row; plain markers cost 3 per row and other
     * types nothing. Example: density 2 and bubble size 12 give side 64, about 8.8 per row.
     */
    public double estimateMemoryCost(float width, float height) {
        int rowCount = dataSource.getGridRowCount();
        OverlayType type = getOverlayType();
        double memory = 0;
        if (type == OverlayType.BUBBLE) {
            float markerSize = context.getResources().getDisplayMetrics().density * (getBubbleSize() + 4) * 2.0F;
            float markerKb = markerSize * markerSize / 46656.0F * 200f / 2f * rowCount;
            memory += markerKb;
        } else if (type == OverlayType.MARKER) {
            memory += 3 * rowCount;
        }

        Log.i("MemoryGovernor", "Map estimated memory for markers:" + memory + "KB");
        return memory;
    }

    public int getMapTypeCount() {
        // Counted once from the first column grid and kept for the object's life, since init()
        // does not clear it; any failure yields 0.
        if (columnCount == null) {
            try {
                columnCount = dataSource.getColumnGrid(0).getElementCount();
            } catch (Exception e) {
                columnCount = 0;
            }
        }
        return columnCount;
    }

    public String getColumnName(int index) {
        Grid columns = dataSource.getColumnGrid(0);
        return columns.getElement(index).getName();
    }

    public String[] getMapTypeNames() {
        if (columnNames != null)
            return columnNames;

        int n = getMapTypeCount();
        columnNames = new String[n];
        for (int i = 0; i < n; i++) {
            columnNames[i] = getColumnName(i);
        }
        return columnNames;
    }

    /**
     * Falls back to "fpt" when "pt" is empty.
     */
    public String getPrimaryTextField() {
        if (primaryTextField == null) {
            primaryTextField = store.get("pt");
            if (primaryTextField.equals("")) {
                primaryTextField = store.get("fpt");
            }
        }
        return primaryTextField;
    }

    /**
     * Returns the row's cell in the selected metric column; the selected index must be below the
     * number of cells.
     */
    public Cell getIconCell(int rowPosition) {
        List<Cell> cells = rowCells(rowPosition);
        if (cells == null || cells.size() <= 0) {
            return null;
        }
        final int selectedItem = getSelectedIndex();
        return cells.get(selectedItem);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Builds a table once from the report's thresholds: each entry's "n" string, stripped of '#',
     * parsed as hex. Entries that fail to read or parse store the defaultValue of the call that
     * built the table. A missing or empty threshold list builds nothing, so each call returns its
     * default and tries again. A negative index gives the default; an index past the table gives
     * 0.
     */
    public int getOrderValue(int orderIndex, int defaultValue) {
        if (orderByIndex == null) {
            JSONArray orderSchema = dataSource.getThresholds();
            if (orderSchema == null || orderSchema.length() == 0) {
                return defaultValue;
            }
            orderByIndex = new SparseIntArray(orderSchema.length());
            for (int i = 0; i < orderSchema.length(); i++) {
                int order;
                try {
                    JSONObject tuple = orderSchema.getJSONObject(i);
                    order = parseHexColor(tuple.getString("n").replace("#", ""));
                } catch (NumberFormatException e) {
                    order = defaultValue;
                } catch (JSONException e) {
                    AppLog.ignore(e);
                    order = defaultValue;
                }
                orderByIndex.put(i, order);
            }
        }
        return orderIndex >= 0 ? orderByIndex.get(orderIndex) : defaultValue;
    }

    /**
     * Colour comes from the cell's threshold index when "at" is on, size from getBubbleSizeFor().
     * A null cell keeps size 4 and the built-in colour; a null builder falls back to the standard
     * marker.
     */
    public BitmapDescriptor getBubbleIcon(Cell selectedCell, boolean isRowSelected) {
        IconBuilder icon = IconBuilder.create(context);
        int size = 4;
        int color = 0x8FFE766A;
        if (selectedCell != null) {
            if (isAtEnabled()) {
                color = this.getOrderValue(selectedCell.getOrderIndex(), color);
            }
            size = getBubbleSizeFor(selectedCell);
        }
        if (icon != null) {
            icon.setSize(size);
            icon.setColor(color);
            icon.setSelected(isRowSelected);
            return icon.build(this.getBubbleSize());
        } else {
            return BitmapDescriptorFactory.defaultMarker();
        }
    }

    /**
     * Creates empty point maps and unresolved types, then locates the location and highlight
     * fields; points are gathered later, on the first getLatLngs().
     */
    public void init() {
        resetState();
        indexColumns();
    }

    public boolean isLocateOnLoadEnabled() {
        // Needs both the "sclb" setting, on by default, and "ascl" equal to "1".
        return isLocationEnabled() && store.get("ascl").equals("1");
    }

    public void resetOrder() {
        orderByIndex = null;
    }

    /**
     * Records the previous type, then picks in order: a non-empty "gtp" value, AREA when "sa" is
     * "1", a non-empty "mtp" value, else MARKER. Any failure, such as non-numeric text, also gives
     * MARKER.
     */
    public OverlayType resolvePointType() {
        try {
            previousPointType = pointType;
            String pointTypeString = store.get("gtp");
            if (pointTypeString == null || pointTypeString.isEmpty()) {
                if (store.get("sa").equals("1")) {
                    pointType = OverlayType.AREA;
                } else if ((pointTypeString = store.get("mtp")) != null && pointTypeString.length() > 0) {
                    pointType = OverlayType.fromValue(Integer.valueOf(pointTypeString));
                } else {
                    pointType = OverlayType.MARKER;
                }
            } else {
                pointType = OverlayType.fromValue(Integer.valueOf(pointTypeString));
            }
        } catch (Exception e) {
            pointType = OverlayType.MARKER;
        }
        return pointType;
    }

    public List<LatLng> clearData() {
        // Clearing the cached points makes getLatLngs() collect them again.
        if (points != null) points.clear();
        if (indexByRow != null) indexByRow.clear();
        if (rowByIndex != null) rowByIndex.clear();
        // getLatLngs() refills the same points list object, so a list a caller already holds sees
        // the new points.
        return getLatLngs();
    }

    /**
     * Chooses the column that getBubbleSizeFor(), getIconCell() and the size tables index; it is
     * not range-checked.
     */
    public void setSelectedMetricIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public boolean isLocationEnabled() {
        // Read from "sclb": unset or empty means on, otherwise only "1" or "true" mean on.
        if (clusteringEnabled == null) {
            String pref = store.get("sclb");
            if (pref == null || pref.length() <= 0)
                clusteringEnabled = true;
            else {
                clusteringEnabled = pref.equals("1") || pref.equals("true");
            }
        }
        return clusteringEnabled;
    }


    /**
     * For each metric column, finds the largest and smallest absolute value over the rows that
     * yielded points, then sets the smallest bubble to getBubbleSize() × sqrt(min / max), floored
     * at 4. Example: min 25, max 100 and bubble size 20 give 10. The arrays are created once and
     * never reset, so later calls can only widen each range. Without collected points rowByIndex
     * is empty and every column keeps its starting values.
     */
    public void computeBubbleValues() {
        if (maxByColumn == null) {
            maxByColumn  = new float[getMapTypeCount()];
            for (int i = 0; i < getMapTypeCount(); i++) {
                maxByColumn[i] = 0;
            }
        }
        if (minByColumn == null) {
            minByColumn = new float[getMapTypeCount()];
            for (int i = 0; i < getMapTypeCount(); i++) {
                minByColumn[i] = Float.MAX_VALUE;
            }
        }
        if (sizeByColumn == null) {
            sizeByColumn = new int[getMapTypeCount()];
            for (int i = 0; i < getMapTypeCount(); i++) {
                sizeByColumn[i] = getMinBubbleSize();
            }
        }
        final int size = rowByIndex.size();
        for (int i = 0; i < getMapTypeCount(); i++) {
            for (int j = 0; j < size; j++) {
                // j is a point index; rowByIndex turns it into the grid row to read.
                int index = rowByIndex.get(j);
                try {
                    Cell selectedCell = dataSource.getCell(index, i);
                    float value = Math.abs(Float.parseFloat(selectedCell.getText()));
                    maxByColumn[i] = Math.max(value, maxByColumn[i]);
                    minByColumn[i] = Math.min(value, minByColumn[i]);
                } catch (NumberFormatException ignore) {}
            }
        }
        for (int i = 0; i < getMapTypeCount(); i++) {
            final float max = maxByColumn[i];
            float min = minByColumn[i];
            int minSize = getMinBubbleSize();
            // A column with no parsed value keeps max 0, so its size stays at the minimum.
            if (max > 0) {
                minSize = (int) (getBubbleSize() * Math.sqrt(min / max));
                if (minSize < getMinBubbleSize()) minSize = getMinBubbleSize();
            }
            sizeByColumn[i] = minSize;
        }
    }

    public boolean isAutoSelectEnabled() {
        if (overlayEnabled == null) {
            try {
                // A missing "oiwbd" value surfaces as NullPointerException and counts as off.
                overlayEnabled = store.get("oiwbd").equals("1");
            } catch (NullPointerException e) {
                overlayEnabled = false;
            }
        }
        return overlayEnabled;
    }

    public boolean isMapTypeSelectionEnabled(Context context) {
        // An empty "mt" setting falls back to a string resource, and to true when that cannot be
        // read; the context argument is used, not the field.
        if (typeControlEnabled == null) {
            String pref = store.get("mt");
            if (pref != null && pref.length() > 0)
                typeControlEnabled = store.get("mt").equals("1");
            else {
                boolean defaultValue;
                try {
                    Resources res = context.getResources();
                    defaultValue = res.getString(R.string.mapTypeControlDefault).equals("true");
                } catch (Exception e) {
                    defaultValue = true;
                }
                typeControlEnabled = defaultValue;
            }
        }
        return typeControlEnabled;
    }

    public boolean isRegionSelectionEnabled(Context context) {
        // Resolved like isMapTypeSelectionEnabled(), from "mvo" and its own resource.
        if (visibleOnly == null) {
            String pref = store.get("mvo");
            if (pref != null && pref.length() > 0)
                visibleOnly = pref.equals("1");
            else {
                boolean defaultValue;
                try {
                    Resources res = context.getResources();
                    defaultValue = res.getString(R.string.mapVisibleOnlyDefault).equals("true");
                } catch (Exception e) {
                    defaultValue = true;
                }
                visibleOnly = defaultValue;
            }
        }
        return visibleOnly;
    }

    public boolean hasIconAttribute() {
        if (pinZoomEnabled == null) {
            try {
                pinZoomEnabled = store.get("bpz").equals("1");
            } catch (NullPointerException e) {
                pinZoomEnabled = false;
            }
        }
        return pinZoomEnabled;
    }

    public MapProvider getBaseMapType() {
        // NONE means not yet resolved; "bmt" is read through MapProvider.fromValue, and any
        // failure gives the fallback provider.
        if (baseMapType == MapProvider.NONE) {
            try {
                baseMapType = MapProvider.fromValue(Integer.valueOf(store.get("bmt")));
            } catch (Exception e) {
                baseMapType = MapProvider.GOOGLE;
            }
        }
        return baseMapType;
    }

    /**
     * Reports whether a data column carries only location fields and can be hidden; a column that
     * is also the highlight column stays visible, and in the nested format the field position must
     * match too. Example: ungrouped, latIndex 1, latRow 0 and highlight at column 1 row 2 give
     * true for (1, 0) and false for (1, 2).
     */
    public boolean isColumnHidden(int dataColumn, int currHighlightRow) {
        if (isAlternateFormat()) {
            if (isGroupedByRow()) {
                if (dataColumn == groupIndex && dataColumn != highlightIndex) return true;
            } else {
                if ((dataColumn == latIndex || dataColumn == lngIndex) && dataColumn != highlightIndex)
                    return true;
            }
        } else {
            if (isGroupedByRow()) {
                if (
                        dataColumn == groupIndex && currHighlightRow == groupRow &&
                                (currHighlightRow != highlightRow || dataColumn != highlightIndex)
                )
                    return true;
            } else if (
                    (dataColumn == latIndex && currHighlightRow == latRow || dataColumn == lngIndex && currHighlightRow == lngRow) &&
                            (currHighlightRow != highlightRow || dataColumn != highlightIndex)
            )
                return true;
        }
        return false;
    }

    public String getSelectedTextField() {
        // Falls back to "fpt" when "satf" is empty.
        if (selectedTextField == null) {
            selectedTextField = store.get("satf");
            if (selectedTextField.equals("")) {
                selectedTextField = store.get("fpt");
            }
        }
        return selectedTextField;
    }

    public boolean isAlternateFormat() {
        if (alternateFormat == null) {
            // Alternate format is on when "af" is "0".
            alternateFormat = store.get("af").equals("0");
        }
        return alternateFormat;
    }

    public String getAtField() {
        if (atField == null) {
            atField = store.get("atf");
        }
        return atField;
    }

    public boolean isMarkerLike() {
        // getOverlayType() turns DENSITY into MARKER only when it resolves the type itself, so
        // DENSITY can still appear here after a direct resolvePointType() call.
        OverlayType type = getOverlayType();

        return type == OverlayType.MARKER || type == OverlayType.BUBBLE || type == OverlayType.DENSITY || type == OverlayType.PATH;
    }

    public boolean isDynamicLabels() {
        if (dynamicLabels == null) {
            dynamicLabels = store.get("dl").equals("1");
        }

        return dynamicLabels;
    }

    public String getLabel(int currIndex) {
        // The cell's element index names an element of the highlight row grid. In alternate format
        // highlightRow is 0, so the column equals the grid's start. Meaningful only when
        // hasTargetUnit() is true.
        int cellValueIndex = dataSource.getGridData().getRow(currIndex).getCell(getGlobalColumn(highlightRow, highlightIndex)).getElementIndex();
        return valueAt(0, highlightIndex, cellValueIndex);
    }

    public boolean isGroupedByRow() {
        if (grouped == null) {
            try {
                grouped = store.get("gr").equals("1");
            } catch (NullPointerException ignore) {
                grouped = false;
            }
        }
        return grouped;
    }

    public String getDisplayValue(int sourceIndex, int dataColumn, int index) {
        // Source 0 treats index as an element of the row grid; any other source treats it as a
        // grid row and reads that cell's value.
        if (sourceIndex == 0) {
            return dataSource.getRowGrid(dataColumn).getElement(index).getName();
        }
        return dataSource.getCell(index, dataColumn).getValue();
    }

    public boolean isAtEnabled() {
        if (atEnabled == null) {
            atEnabled = store.get("at").equals("1");
        }

        return atEnabled;
    }

    public String getGroupField() {
        if (groupField == null) {
            try {
                groupField = store.get("ga");
            } catch (Exception ignore) {
                groupField = "";
            }
        }
        return groupField;
    }

    public String getDefaultIconUrl() {
        // Relative style names get namePrefix in front, so "pin.png" becomes namePrefix +
        // "pin.png"; empty names and those starting with "http" or "ftp" are returned as they are.
        String style = getStyleName();
        return !style.startsWith("http") && !style.startsWith("ftp") && !style.equals("") ? namePrefix + style : style;
    }

    public OverlayType getOverlayType() {
        // Resolves on first use, mapping DENSITY to MARKER; the value then stays cached until
        // resetState() sets NONE again.
        if (pointType == OverlayType.NONE) {
            if ((pointType = resolvePointType()) == OverlayType.DENSITY)
                pointType = OverlayType.MARKER;
        }
        return pointType;
    }

    public int getRowForIndex(int index) {
        // A point index with no row gives 0.
        return rowByIndex.get(index);
    }

    public int getLocationZoom() {
        // Returns -1 when locating on load is off; otherwise the "scll" choice through
        // toScaleSize(), or 14 when unset. Non-numeric text throws NumberFormatException from
        // Integer.valueOf.
        if (!isLocateOnLoadEnabled()) {
            return -1;
        }

        String label = store.get("scll");

        if (!TextUtils.isEmpty(label)) {
            return toScaleSize(Integer.valueOf(label));
        } else {
            return 14;
        }
    }

    public int getHighlightRow() {
        return highlightRow;
    }

    public int getHighlightIndex() {
        return highlightIndex;
    }

    public boolean hasTargetUnit() {
        return highlightIndex != -1;
    }

    /**
     * The unit that holds the location: the grouping unit, or the latitude unit.
     */
    public int getDefaultUnitIndex() {
        return isGroupedByRow() ? groupIndex : latIndex;
    }

    public String getLatField() {
        // Prefers "flat", then "lat" when that is null or empty.
        if (latField == null) {
            latField = store.get("flat");
            if (latField == null || latField.isEmpty()) {
                latField = store.get("lat");
            }
        }
        return latField;
    }

    public List<LatLng> getLatLngs() {
        // A non-empty list is returned as cached; otherwise grouped layers read POINT text and
        // marker-like layers read separate latitude and longitude fields. Other layers, or data
        // with no parsable rows, get the empty list, and the next call tries again.
        if (points != null && points.size() > 0)
            return points;

        if (isGroupedByRow()) {
            collectLatLngPoints();
        } else if (isMarkerLike()) {
            collectMarkerPoints();
        }
        return points;
    }

    public String getLayerType() {
        if (layerType == null) {
            try {
                layerType = store.get("lyt");
            } catch (Exception e) {
                layerType = null;
            }
        }
        return layerType;
    }

    public String getLngField() {
        // Prefers "flong", then "lng" when that is null or empty.
        if (lngField == null) {
            lngField = store.get("flong");

            if (lngField == null || lngField.isEmpty()) {
                lngField = store.get("lng");
            }
        }
        return lngField;
    }

    public int getMapType() {
        // One base map type counts as 0; otherwise "dv" is read, with 0 on failure. The value is
        // then remapped so 1 gives 2 and every other value gives 1, and cached.
        if (dataVersion == null) {
            try {
                if (getBaseMapType() == MapProvider.ESRI) {
                    dataVersion = 0;
                } else {
                    dataVersion = Integer.valueOf(store.get("dv"));
                }
            } catch (Exception e) {
                dataVersion = 0;
            }
            if (dataVersion == 1)
                dataVersion = 2;
            else if (dataVersion == 0)
                dataVersion = 1;
            else
                dataVersion = 1;
        }

        return dataVersion;
    }
}
