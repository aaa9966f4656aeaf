/*
 * Plain mutable record of one crosstab cell, filled by GridRowModel and read by the grid views and
 * controller. The constructor seeds text, rawText and displayName with the same string. Later
 * edits go to text and submitted values go to rawText, so the two may differ. Kind, styleType and
 * the flags bits are tested through the small predicates below. Header ranges accumulate in call
 * order through addRange.
 */
package app.grid;

import android.text.TextPaint;
import android.util.Pair;

import app.report.FlagSet;

import java.util.ArrayList;

/**
 * One cell of the crosstab as GridRowModel lays it out: its place and span in the grid, its kind
 * (0 header, 1 attribute, 2 metric value, 3 placeholder), its text and format, and the keys the
 * grid controller uses for drilling, sorting and selecting.
 */
public class CellData {
    public int kind;
    public int row;
    public int column;
    public int rowSpan;
    public int columnSpan;
    // extra columns folded into this cell by grouping
    public int colSpan;
    public int depth;
    public int flags;
    // 0 text, 1 image (the text is its address), 2 icon, 3 html, 4 check box
    public int styleType;
    public int columnDepth;
    public int rowDepth;
    public int unitIndex;

    public String text;
    public String rawText;
    public String valueText;
    public String emptyText;
    public String label;
    public String displayName;
    public String imageUrl;
    public int textAlign;
    public FlagSet format;
    public boolean wrapped;
    public boolean merged;

    public CellDecoration decoration;
    public TextPaint paint;
    public Integer textColor;

    public int width;
    public int height;
    public int maxValue;

    public String elementId;
    public String attributeId;
    public String metricId;
    public String formId;
    public String templateUnitId = "";
    public String columnKey;
    /**
     * Index fields start at -1 for unset; isGroupable relies on groupId staying negative until a
     * group is assigned.
     */
    public int elementIndex = -1;
    public int formIndex = -1;
    public int primaryIndex = -1;
    public int secondaryIndex = -1;
    public int groupId = -1;
    public int spanState;
    public int contentType;
    public boolean renderAsImage;
    public boolean editable;
    public boolean readOnly;
    public boolean dirty;
    public boolean edited;

    /**
     * Ordered header ranges added by addRange. getHeaderPath returns this live list, so a caller
     * that changes it changes the cell.
     */
    private final ArrayList<Pair<Integer, Integer>> headerPath = new ArrayList<>();

    public CellData(int kind, int row, int column, int rowSpan, int columnSpan, int depth, String text, int flags,
            int styleType, String imageUrl, int columnDepth, int rowDepth, int unitIndex) {
        this.kind = kind;
        this.row = row;
        this.column = column;
        this.rowSpan = rowSpan;
        this.columnSpan = columnSpan;
        this.depth = depth;
        this.text = text;
        this.rawText = text;
        this.flags = flags;
        this.styleType = styleType;
        this.imageUrl = imageUrl;
        this.columnDepth = columnDepth;
        this.rowDepth = rowDepth;
        this.unitIndex = unitIndex;
        this.displayName = text;
    }

    public boolean isAttributeCell() {
        return kind == 1;
    }

    public boolean isMetricCell() {
        return kind == 2;
    }

    public boolean isPlainStyled() {
        return styleType == 0;
    }

    public boolean isPlainText() {
        return styleType == 1;
    }

    public boolean isHtmlCell() {
        return styleType == 3;
    }

    /**
     * The address of an image cell, else its text.
     */
    public String getPlainText() {
        // An image cell keeps its address in imageUrl, so imageUrl wins over text whenever it is
        // set.
        return imageUrl != null ? imageUrl : text;
    }

    public String getHtml() {
        return text;
    }

    public boolean isBold() {
        // Bold and italic come only from the decoration, and are false when there is none.
        return decoration != null && decoration.bold;
    }

    public boolean isItalic() {
        return decoration != null && decoration.italic;
    }

    public boolean isWrapped() {
        // A cell wraps when its own flag is set or its format asks for wrapping; a missing
        // decoration counts as no format wrap.
        return wrapped || (decoration != null && decoration.textWrap);
    }

    /**
     * Whether the cell has links (the cell view underlines such a cell and opens its link on a
     * tap): the same question as hasLinks.
     */
    public boolean hasBorderFor(boolean includeDefault) {
        return hasLinks(includeDefault);
    }

    // flag bits: 1 default link (the drill), 2 editable, 4 expanded, 8 sortable, 16 summary
    public boolean hasLinks(boolean includeDefault) {
        // Example: flags 5 (bits 1 and 4) makes hasLinks(true) and isExpanded both true;
        // hasLinks(false) is always false, whatever the flags.
        return includeDefault && (flags & 1) != 0;
    }

    public boolean isExpanded() {
        return (flags & 4) != 0;
    }

    public boolean isSummary() {
        return (flags & 16) != 0;
    }

    /**
     * Attribute cells of one group can be folded into one cell.
     */
    public boolean isGroupable() {
        // Only attribute cells (kind 1) can be grouped, and only once groupId is set to 0 or more.
        return kind == 1 && groupId >= 0;
    }

    public int getIndent() {
        return depth;
    }

    public int getRowDepth() {
        return rowDepth;
    }

    public int getColumnDepth() {
        return columnDepth;
    }

    public String getSortKey() {
        return templateUnitId;
    }

    public String getSortSubKey() {
        return formId;
    }

    public void addRange(Pair<Integer, Integer> range) {
        headerPath.add(range);
    }

    public ArrayList<Pair<Integer, Integer>> getHeaderPath() {
        return headerPath;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setEditedValue(String value) {
        // Changes only the shown text; rawText keeps the last submitted value until
        // setSubmittedValue is called.
        text = value;
    }

    public void setSubmittedValue(String value) {
        rawText = value;
    }
}
