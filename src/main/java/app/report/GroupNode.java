/*
 * Parses a grid group from JSON into row elements, column cells, a numeric range and selected
 * indexes, and exposes them through the GridNode getters under other names (getWeight returns max,
 * getRatio returns min). parseJson must run before setColumns, setHeaders or getColumns, because
 * it creates the lists they use. It also registers the node's key with the owning ReportDocument
 * as a selected element. Visibility depends on the field definition: either a set info-window
 * target or a matching node found through the definition's tokens.
 */
package app.report;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.List;

import app.core.ElementNode;
import app.core.GridNode;
import app.core.InfoWindowSettings;
import app.core.TextNode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a group of selectable elements in a report grid.
 */
class GroupNode extends WidgetNode implements GridNode {

    private double min;
    private double max;
    private int queryType;
    private int count;
    private List<CellData> elements;
    private List<CellData> cells;
    private int fieldType;
    private int format;
    private String formId;
    private List<Integer> selectedIndexes;
    private String objectId;
    private boolean hasOverview;
    private String cubeId;
    private int calculationFlag;

    /**
     * Looks up each token of the field definition in the repository for this page and lets the
     * first node with element index 8 decide through isAutoPlacement; with no match or no tokens,
     * the result is false.
     */
    private boolean hasChartSelection() {
        List<String> fieldKeys = ((ReportField) definition).getTextLines();
        if (fieldKeys != null) {
            int size = fieldKeys.size();
            for (int i = 0; i < size; i++) {
                String key = fieldKeys.get(i);
                ElementNode node = repository.findNode(key, pageId);
                if (node != null && node.getElementIndex() == 8) {
                    return ((InfoWindowSettings) node)
                            .isAutoPlacement();
                }
            }
        }
        return false;
    }

    /**
     * Reuses the given list when there is one and clears it first; entries that are not JSON
     * objects are skipped, and each object becomes a SearchSuggestion.
     */
    private List<CellData> parseGroups(List<CellData> existing, String arrayName,
            JSONObject object) {
        if (existing == null) {
            existing = new ArrayList<>();
        }
        existing.clear();
        JSONArray items = object.optJSONArray(arrayName);
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                if (items.optJSONObject(i) != null) {
                    SearchSuggestion group = new SearchSuggestion();
                    group.parseJson(items.optJSONObject(i));
                    existing.add(group);
                }
            }
        }
        return existing;
    }

    /**
     * Keeps only object entries that carry "idx"; for example, [{"idx":2},{},{"idx":5}] gives [2,
     * 5].
     */
    private List<Integer> parseIndexes(List<Integer> existing, String arrayName,
            JSONObject object) {
        if (existing == null) {
            existing = new ArrayList<>();
        }
        existing.clear();
        JSONArray items = object.optJSONArray(arrayName);
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject dpTarget = items.optJSONObject(i);
                if (dpTarget != null && dpTarget.has("idx")) {
                    existing.add(dpTarget.optInt("idx"));
                }
            }
        }
        return existing;
    }

    @Override
    public String getGridTitle() {
        return formId;
    }

    @Override
    public void setColumns(List<CellData> columns) {
        cells.clear();
        cells.addAll(columns);
    }

    @Override
    public int getRowSpan() {
        return calculationFlag;
    }

    @Override
    public int getColSpan() {
        return fieldType;
    }

    @Override
    public String getGridName() {
        return objectId;
    }

    @Override
    public void setHeaders(String[] indices) {
        // Clears first, so a null or empty array leaves no selection; null or empty entries are
        // skipped, and Integer.valueOf throws NumberFormatException on a non-numeric entry after
        // earlier entries have been added.
        selectedIndexes.clear();
        if (indices == null || indices.length == 0) {
            return;
        }
        for (int i = 0; i < indices.length; i++) {
            if (indices[i] != null && indices[i].length() != 0) {
                selectedIndexes.add(Integer.valueOf(indices[i]));
            }
        }
    }

    @Override
    public String getFooter() {
        return cubeId;
    }

    @Override
    public List<CellData> getColumns() {
        return cells;
    }

    @Override
    public double getWeight() {
        return max;
    }

    @Override
    public double getRatio() {
        return min;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public int getIndexValue() {
        return format;
    }

    @Override
    void parseJson(JSONObject object) {
        super.parseJson(object);
        min = object.optDouble("min");
        max = object.optDouble("max");
        count = object.optInt("cnt");
        objectId = object.optString("objID");
        queryType = object.optInt("qt");
        // Stored inverted: "nov" set to true means no overview.
        hasOverview = !object.optBoolean("nov");
        elements = parseGroups(elements, "elms", object);
        // "ces" takes precedence over "cs"; with neither key, a new empty list replaces the old
        // one instead of clearing it.
        if (object.has("ces")) {
            cells = parseGroups(cells, "ces", object);
        } else if (object.has("cs")) {
            cells = parseGroups(cells, "cs", object);
        } else {
            cells = parseGroups(null, "cs", object);
        }
        selectedIndexes = parseIndexes(selectedIndexes,
                "selectedIndexs", object);
        fieldType = object.optInt("ft");
        // Defaults to -1 when "f" is absent, unlike the other ints, which default to 0.
        format = object.optInt("f", -1);
        formId = object.optString("formId", "");
        // A form id of "0" is treated the same as no form id.
        if (formId.equals("0")) {
            formId = "";
        }
        cubeId = object.optString("cubeId", "");
        calculationFlag = object.optInt("calF", 0);
        ((ReportDocument) dataset).addSelectedElement(key);
    }

    @Override
    public int getSpan() {
        return queryType;
    }

    @Override
    public List<CellData> getRows() {
        return elements;
    }

    @Override
    public boolean isGridVisible() {
        // For a ReportField, getTextFont returns the info-window target, which parsing turns into
        // null when it is empty.
        return ((TextNode) definition).getTextFont() != null || hasChartSelection();
    }

    @Override
    public int[] getSizes() {
        // Before parseJson the list is null, so an empty array is returned; otherwise Ints.toArray
        // copies the list into a new array.
        if (selectedIndexes == null) {
            return new int[0];
        }
        return Ints.toArray(selectedIndexes);
    }

}
