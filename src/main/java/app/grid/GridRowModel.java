/*
 * Turns a ReportDocument into rows of CellData for a grid view, keeping its own row cursor in step
 * with the document's row and value cursors. The constructor runs loadState, which reads header
 * visibility, builds one CellDecoration and one TextPaint per document format index, and derives
 * compactLayout and headerCount. nextRow returns header rows from buildPagedRows while rowIndex is
 * below the frozen-row count, and data rows from buildRows after that. moveToNextRow advances both
 * cursors and close rewinds them. When the controller shows check boxes, every built row gets a
 * leading corner cell and all column ids shift by one.
 */
package app.grid;

import app.core.ReportDocument;
import app.routing.BorderDrawable;
import app.report.ActionItem;
import app.report.Cell;
import app.report.HeaderCell;
import app.report.Grid;
import app.report.ReportLink;
import app.report.Row;
import app.report.ValueSelector;
import app.data.FontManager;
import app.data.StyleUtils;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Pair;
import android.util.SparseBooleanArray;

import com.ralrerix.android.ui.controller.GridController;
import com.ralrerix.android.ui.controller.VisualizationController;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Holds mutable cursor state (rowIndex, repeatIndex, pendingRepeats), so one instance serves one
 * pass over the rows at a time; close resets rowIndex and the document cursors but leaves
 * repeatIndex and pendingRepeats as they are.
 */
public class GridRowModel {
    public GridController controller;
    public ReportDocument reportData;

    /**
     * Copied from isRowHeaderVisible; gates the leading row-grid cells in buildPagedRows and makes
     * getFrozenColumnCount zero when false.
     */
    private boolean hasRowTemplate;

    /**
     * Copied from isColumnHeaderVisible; when false getFrozenRowCount is zero and buildPagedRows
     * returns null.
     */
    private boolean hasColumnTemplate;

    public boolean lockedRows;
    public boolean lockedColumns;
    public boolean hasTotals;
    public boolean hasAggregates;
    private boolean compactLayout;

    /**
     * Frozen column count cached at load time, check box column included; getColumnWidth subtracts
     * that column back out.
     */
    private int headerCount;
    /**
     * Position of the row nextRow builds next, counting frozen header rows first, so data row n is
     * built at rowIndex equal to the frozen count plus n.
     */
    private int rowIndex;
    /**
     * Added to rowIndex for the row coordinate of data cells; the constructor sets it after
     * loadState, which zeroes it.
     */
    private int offset;
    private int dataCount;
    private int lastPageIndex;
    /**
     * Number of header rows so far that fell inside a multi-row span in buildPagedRows; subtracted
     * from rowIndex to choose which column grid to read.
     */
    private int pendingRepeats;
    /**
     * Position inside the current span of a repeated or column-grid header cell; passed as that
     * cell's row offset and wrapped to 0 when it reaches the span.
     */
    private int repeatIndex;

    /**
     * Indexed by document format index, in parallel with paints; applyFormat reads both at the
     * same index.
     */
    public ArrayList<CellDecoration> formats;
    public ArrayList<TextPaint> paints;
    /**
     * Lazily built by getHiddenColumns and kept for the life of the instance.
     */
    private Set<Integer> mergedRows;

    /**
     * Delegates with a row offset of 0.
     */
    public GridRowModel(ReportDocument reportData, GridController controller) {
        this(reportData, 0, controller);
    }

    /**
     * Order matters: the two header flags must be set before shouldUseCompactLayout and
     * getFrozenRowCount read them, and formats must exist before buildPaints sizes its list from
     * them.
     */
    private void loadState() {
        if (reportData == null)
            return;
        rowIndex = 0;
        dataCount = -1;
        lastPageIndex = -1;
        pendingRepeats = 0;
        repeatIndex = 0;
        offset = 0;
        hasRowTemplate = reportData.isRowHeaderVisible();
        hasColumnTemplate = reportData.isColumnHeaderVisible();
        lockedRows = reportData.isLockColumnHeaders();
        lockedColumns = reportData.isLockRowHeaders();
        hasTotals = reportData.hasTotals();
        hasAggregates = reportData.hasAggregates();
        // Must come before headerCount, because getFrozenColumnCount calls hasVisibleRows, which
        // reads compactLayout.
        compactLayout = shouldUseCompactLayout();
        headerCount = getFrozenColumnCount();
        buildFormats();
        buildPaints();

    }

    /**
     * Needs both headers visible and at least one column grid; past that, the layout is compact
     * when there are no row grids but header rows remain beyond an optional metric header, and
     * otherwise exactly when headers are not nested.
     */
    private boolean shouldUseCompactLayout() {
        if (!hasRowTemplate)
            return false;
        if (!hasColumnTemplate)
            return false;
        if (getColumnGridCount() == 0)
            return false;
        // Example: no row grids, two frozen rows and a metric header give 2 - 1 = 1 > 0, so
        // compact without checking nesting.
        if (getRowCount() == 0 && getFrozenRowCount() - (reportData.hasMetricHeader() ? 1 : 0) > 0) return true;
        else return !reportData.hasNestedHeaders();
    }

    /**
     * For each format index, reads properties by section name and numeric key, converts colours to
     * opaque, and scales paddings from dp to px with the viewer's metrics.
     */
    private void buildFormats() {
        formats = new ArrayList<>();
        VisualizationController metrics = controller.getViewer();
        final int count = reportData.getFormatCount();
        for (int i = 0; i < count; i++) {
            final CellDecoration df = new CellDecoration();
            formats.add(i, df);
            final int bgColor = (int) reportData.getFormatNumber(i, "FormattingPatterns", 4);
            df.fillColor = StyleUtils.convertOpaqueColor(bgColor);
            int fillMode = (int) reportData.getFormatNumber(i, "FormattingPatterns", 3);
            // Fill modes outside 0..2 collapse to 0; mode 1 is given alpha 0 and every other mode
            // alpha 1.
            if (fillMode < 0 || fillMode > 2)
                fillMode = 0;
            df.alpha = (fillMode == 1) ? 0f : 1f;
            df.fillType = fillMode;
            df.frameColor = StyleUtils.convertOpaqueColor((int) reportData.getFormatNumber(i, "FormattingPatterns", 28));
            df.frameWidth = (int) reportData.getFormatNumber(i, "FormattingPatterns", 27);
            df.frameStyle = (int) reportData.getFormatNumber(i, "FormattingPatterns", 29);
            df.frameMode = (int) reportData.getFormatNumber(i, "FormattingPatterns", 30);

            final int textColor = (int) reportData.getFormatNumber(i, "FormattingFont", 17);
            df.fontColor = StyleUtils.convertOpaqueColor(textColor);
            df.fontSize = (int) reportData.getFormatNumber(i, "FormattingFont", 22);
            df.bold = reportData.getFormatFlag(i, "FormattingFont", 23);
            df.italic = reportData.getFormatFlag(i, "FormattingFont", 24);
            df.underline = reportData.getFormatFlag(i, "FormattingFont", 25);
            df.strikethrough = reportData.getFormatFlag(i, "FormattingFont", 26);
            df.fontFamily = reportData.getFormatText(i, "FormattingFont", 21);
            // Each of the four slots gets its own border style, border colour and padding key, so
            // slot i of the three arrays always describes the same side.
            df.borderStyles = new int[4];
            df.borderStyles[0] = (int) reportData.getFormatNumber(i, "FormattingBorder", 10);
            df.borderColors = new int[4];
            df.borderColors[0] = StyleUtils.convertOpaqueColor((int) reportData.getFormatNumber(i, "FormattingBorder", 14));
            df.paddings = new int[4];
            df.paddings[0] = StyleUtils.dpToPxScaledRounded(reportData.getFormatNumber(i, "FormattingPadding", 37), metrics);

            df.borderStyles[1] = (int) reportData.getFormatNumber(i, "FormattingBorder", 12);
            df.borderColors[1] = StyleUtils.convertOpaqueColor((int) reportData.getFormatNumber(i, "FormattingBorder", 16));
            df.paddings[1] = StyleUtils.dpToPxScaledRounded(reportData.getFormatNumber(i, "FormattingPadding", 39), metrics);

            df.borderStyles[2] = (int) reportData.getFormatNumber(i, "FormattingBorder", 11);
            df.borderColors[2] = StyleUtils.convertOpaqueColor((int) reportData.getFormatNumber(i, "FormattingBorder", 15));
            df.paddings[2] = StyleUtils.dpToPxScaledRounded(reportData.getFormatNumber(i, "FormattingPadding", 38), metrics);

            df.borderStyles[3] = (int) reportData.getFormatNumber(i, "FormattingBorder", 9);
            df.borderColors[3] = StyleUtils.convertOpaqueColor((int) reportData.getFormatNumber(i, "FormattingBorder", 13));
            df.paddings[3] = StyleUtils.dpToPxScaledRounded(reportData.getFormatNumber(i, "FormattingPadding", 36), metrics);
            df.textWrap = reportData.getFormatFlag(i, "FormattingAlignment", 47);

            // Alignment codes 1, 2 and 3 map to 0, 1 and 2; any other code falls back to 1, the
            // same as code 2.
            switch ((int) reportData.getFormatNumber(i, "FormattingAlignment", 0)) {
                case 1:
                    df.horizontalAlign = 0;
                    break;
                case 2:
                    df.horizontalAlign = 1;
                    break;
                case 3:
                    df.horizontalAlign = 2;
                    break;
                default:
                    df.horizontalAlign = 1;
                    break;
            }

            // Codes 7 and 3 both give 1, code 4 gives 2, and every other code gives 0.
            switch ((int) reportData.getFormatNumber(i, "FormattingAlignment", 42)) {
                case 7:
                    df.verticalAlign = 1;
                    break;
                case 3:
                    df.verticalAlign = 1;
                    break;
                case 4:
                    df.verticalAlign = 2;
                    break;
                default:
                    df.verticalAlign = 0;
                    break;
            }


            // An angle of 90 gives 1, -90 gives 2, and 0 or any other angle gives 0.
            switch ((int) reportData.getFormatNumber(i, "FormattingAlignment", 1)) {
                case 90:
                    df.rotation = 1;
                    break;
                case 0:
                    df.rotation = 0;
                    break;
                case -90:
                    df.rotation = 2;
                    break;
                default:
                    df.rotation = 0;
                    break;
            }
        }
    }

    /**
     * Static and driven only by the passed document: sets the fill from FillStyle and the gradient
     * properties, then borders. When Border3DWeight is present, all four widths take that weight
     * in px with the 3D colours and width override on; otherwise per-side raw styles and colours
     * are used with the override off.
     */
    public static void applyFillAndBorders(BorderDrawable bd, ReportDocument rd) {
        final int fillType = rd.getFormatProperty("FillStyle");
        final int topColor = rd.getFillColor();
        final int bottomColor = StyleUtils.convertOpaqueColor(rd.getFormatProperty("GradientColor"));

        final int angle = rd.getFormatProperty("GradientAngle");
        final int offsetX = rd.getFormatProperty("GradientXOffset");
        final int offsetY = rd.getFormatProperty("GradientYOffset");
        bd.createInnerDrawable(fillType, topColor, bottomColor, angle, offsetX, offsetY);

        final boolean use3D = rd.hasFormatProperty("Border3DWeight");
        bd.setOverrideWidths(use3D);
        // Cleared in both branches, before either sets widths or styles.
        bd.setFixedWidths(false);

        if (use3D) {
            final int width = StyleUtils.dpToPxRounded(rd.getFormatProperty("Border3DWeight"), null);
            bd.setWidths(width, width, width, width);
            final int leftColor = StyleUtils.convertOpaqueColor(rd.getFormatProperty("Border3DLeftColor"));
            final int topColor3D = StyleUtils.convertOpaqueColor(rd.getFormatProperty("Border3DTopColor"));
            final int rightColor = StyleUtils.convertOpaqueColor(rd.getFormatProperty("Border3DRightColor"));
            final int bottomColor3D = StyleUtils.convertOpaqueColor(rd.getFormatProperty("Border3DBottomColor"));
            bd.setColors(leftColor, topColor3D, rightColor, bottomColor3D);
        } else {
            bd.setRawStyles(rd.getFormatProperty("LeftStyle"), rd.getFormatProperty("TopStyle"), rd.getFormatProperty("RightStyle"), rd.getFormatProperty("BottomStyle"));
            bd.setColors(StyleUtils.convertOpaqueColor(rd.getFormatProperty("LeftColor")), StyleUtils.convertOpaqueColor(rd.getFormatProperty("TopColor")), StyleUtils.convertOpaqueColor(rd.getFormatProperty("RightColor")), StyleUtils.convertOpaqueColor(rd.getFormatProperty("BottomColor")));
        }
    }


    /**
     * Builds one anti-aliased TextPaint per format at the same index, so it must run after
     * buildFormats. Bold and italic combine as style bits, for example both set give BOLD |
     * ITALIC.
     */
    private void buildPaints() {
        paints = new ArrayList<>();
        final int count = formats.size();
        for (int i = 0; i < count; i++) {
            final TextPaint tp = new TextPaint();
            paints.add(i, tp);
            tp.setAntiAlias(true);
            final CellDecoration df = formats.get(i);
            tp.setColor(df.fontColor);
            tp.setStrikeThruText(df.strikethrough);
            // Font size is converted from points to px using the viewer's scale.
            tp.setTextSize(StyleUtils.ptToPxScaled(df.fontSize, controller.getViewer()));
            int style = (df.bold ? Typeface.BOLD : 0) | (df.italic ? Typeface.ITALIC : 0);
            // The family name is resolved through FontManager with the commander's context, then
            // the style bits are applied on top.
            tp.setTypeface(Typeface.create(FontManager.getTypeface(controller.getCommander().getContext(), df.fontFamily), style));
            tp.setUnderlineText(df.underline);
        }

    }

    /**
     * Shares the cached decoration and paint by reference; when the cell carries its own
     * textColor, the paint is copied first so the shared paint for that format keeps its colour
     * for other cells. formatId must be a valid index into both lists.
     */
    private void applyFormat(CellData cd, int formatId) {
        cd.decoration = formats.get(formatId);
        cd.paint = paints.get(formatId);
        if (cd.textColor != null) {
            cd.paint = new TextPaint(cd.paint);
            cd.paint.setColor(cd.textColor);
        }
    }

    /**
     * Copies id, folder id, dpt type and offset from the grid onto the cell.
     */
    private void copyGridInfo(CellData cd, Grid r) {
        cd.text = r.getId();
        cd.valueText = r.getFolderId();
        cd.textAlign = r.getDptType();
        cd.format = r.offset;
    }

    /**
     * Used only with check boxes: the first cell is the corner from addHeaderRow and the second is
     * the first real cell. The corner takes that cell's format with paddings of 1, and becomes
     * kind 3 when the row has merges. The list needs at least two cells.
     */
    private void adjustPair(ArrayList<CellData> rowCells, boolean hasMerges) {
        CellData template = rowCells.get(0);
        CellData metrics = rowCells.get(1);
        if (hasMerges)
            template.kind = 3;
        copyFormatFrom(template, metrics);
    }

    /**
     * Marks the cells of the row that can be joined with the preceding cell of the same group.
     */
    private BitSet findGroupedCells(Row row) {
        final int numcell = row.getCellCount();
        final BitSet grouped = new BitSet(numcell);
        final ReportDocument reportData = this.reportData;
        // Outside outline mode every bit stays clear, so buildRows never joins cells by the
        // grouped test.
        if (reportData != null && reportData.isOutlineMode()) {
            int groupKey = -1;
            int groupStart = 0;
            boolean inGroup = true;
            for (int cellnum = 0; cellnum < numcell; cellnum++) {
                final HeaderCell cell = row.getCell(cellnum);
                if (cell == null)
                    continue;
                final Grid r = this.reportData.getRowGrid(cell.getGridIndex());
                if (r == null)
                    continue;
                // A change of dpt type starts a new group with inGroup true.
                if (groupKey != r.getDptType()) {
                    groupKey = r.getDptType();
                    inGroup = true;
                    groupStart = cellnum;
                }
                final int type = cell.getType();
                // Types 4, 5 and 7 clear the bits from the group start up to this cell and leave
                // this and later cells ungrouped until the dpt type changes. Example: types 0, 0,
                // 4 with dpt A, A, B give bits {0, 1}; types 0, 4, 0 all with A clear everything.
                if (type == 4 || type == 5 || type == 7) {
                    for (; groupStart < cellnum; groupStart++)
                        grouped.set(groupStart, false);
                    inGroup = false;
                    groupStart = cellnum;
                }
                grouped.set(cellnum, inGroup);
            }
        }
        return grouped;
    }

    /**
     * Clones the decoration, shares the paint, then sets all four paddings to 1 on the clone.
     */
    private void copyFormatFrom(CellData target, CellData source) {
        target.decoration = source.decoration.clone();
        target.paint = source.paint;
        target.decoration.paddings[0] = 1;
        target.decoration.paddings[1] = 1;
        target.decoration.paddings[2] = 1;
        target.decoration.paddings[3] = 1;
    }

    /**
     * Builds the check-box corner: paged header rows use kind 0 at rowIndex, data rows use kind 1
     * at rowIndex + offset; text is blanked either way.
     */
    private void addHeaderRow(boolean paged, ArrayList<CellData> rowCells) {
        final CellData emptyCorner;
        if (paged) {
            emptyCorner = new CellData(0, rowIndex, 0, 1, 1, rowIndex, null, -1, -1, null, -1, -1, -1);
        } else {
            emptyCorner = new CellData(1, rowIndex + offset, 0, 1, 1, 0, null, -1, -1, "", -1, -1, -1);
        }
        emptyCorner.text = "";
        rowCells.add(emptyCorner);
    }

    public int getPageCount() {
        return reportData.getPageCount();
    }

    public Grid getDataRow(int idx) {
        if (reportData == null)
            return null;
        return reportData.getRowGrid(idx);
    }

    public int getRowCount() {
        if (reportData == null)
            return 0;
        return reportData.getRowGridCount();
    }


    /**
     * The document's -1 means transparent and is returned as 0; any other colour is forced opaque.
     */
    public int getBackgroundColor() {
        int colorWithAlpha = reportData.getSelectorColor();
        if (colorWithAlpha == -1) //transparent
            return 0;
        return StyleUtils.convertOpaqueColor(colorWithAlpha);
    }

    public JSONObject getSelectionState() {
        return reportData.getSelection();
    }

    public Map<String, ValueSelector> getSelectors() {
        return reportData.getUnitMap();
    }


    /**
     * Document grid row count plus the frozen header rows above it.
     */
    public int getTotalRowCount() {
        if (reportData == null)
            return 0;
        return reportData.getGridRowCount() + getFrozenRowCount();
    }

    public int getRowOffset() {
        return reportData.getWindowStart();
    }

    public boolean hasSelection() {
        return reportData.hasSelection();
    }

    /**
     * True only in compact layout with aggregates and both row and column grids; buildRows and
     * getTrailingCells then widen the last cell by one column.
     */
    public boolean needsAggregateRow() {
        return reportData.hasAggregates() && compactLayout && reportData.getRowGridCount() > 0 && (reportData.getColumnGridCount() > 0);
    }

    /**
     * Uses the same empty-rows test as shouldUseCompactLayout, so it can be true with
     * compactLayout false.
     */
    public boolean hasVisibleRows() {
        return (compactLayout && (reportData.getRowGridCount() > 0 || reportData.getColumnGridCount() > 0))
                || (getRowCount() == 0 && getFrozenRowCount() - (reportData.hasMetricHeader() ? 1 : 0) > 0);

    }

    /**
     * Header rows are not document rows, so the document's row cursor moves only once rowIndex
     * passes the frozen count. With two frozen rows, going from 1 to 2 leaves the document on its
     * first row for the first data row, and going from 2 to 3 moves it to the second.
     */
    public boolean moveToNextRow() {
        rowIndex++;
        reportData.moveToFirstValue();
        if (rowIndex > getFrozenRowCount()) {
            reportData.moveToNextRow();
        }
        return rowIndex < getRowLimit();
    }

    public int getColumnSpan() {
        return reportData.getDataColumnCount();
    }

    public boolean hasHeaderRows() {
        return reportData.isColumnHeaderVisible();
    }

    public boolean isFrozenColumnLayout() {
        return reportData.isRowHeaderVisible();
    }

    /**
     * Uses fill type 1 with zero colours and offsets, then per-side styles and opaque colours from
     * the grid's FormattingBorder properties.
     */
    public void applyInnerBorder(BorderDrawable bd) {
        bd.createInnerDrawable(1, 0, 0, 0, 0, 0);
        bd.setRawStyles(reportData.getGridFormatProperty("FormattingBorder", "LeftStyle"), reportData.getGridFormatProperty("FormattingBorder", "TopStyle"), reportData.getGridFormatProperty("FormattingBorder", "RightStyle"), reportData.getGridFormatProperty("FormattingBorder", "BottomStyle"));
        bd.setColors(StyleUtils.convertOpaqueColor(reportData.getGridFormatProperty("FormattingBorder", "LeftColor")), StyleUtils.convertOpaqueColor(reportData.getGridFormatProperty("FormattingBorder", "TopColor")), StyleUtils.convertOpaqueColor(reportData.getGridFormatProperty("FormattingBorder", "RightColor")), StyleUtils.convertOpaqueColor(reportData.getGridFormatProperty("FormattingBorder", "BottomColor")));
    }

    public void applyOuterBorder(BorderDrawable bd) {
        applyFillAndBorders(bd, reportData);
    }

    public int getPageSize() {
        return reportData.getWindowSize();
    }

    public int getFooterHeight() {
        return reportData.getFooterHeight();
    }

    /**
     * Rewinds the local index and both document cursors; returns whether there is any row to
     * build.
     */
    public boolean close() {
        rowIndex = 0;
        reportData.moveToFirstValue();
        reportData.moveToFirstRow();
        return rowIndex < getRowLimit();
    }

    /**
     * Builds one data row from the document's current row: an optional corner, the header cells
     * with joining, the value cells from the value cursor, then the corner fix. baseRow is the
     * data-row position, rowIndex minus frozen rows plus offset.
     */
    public ArrayList<CellData> buildRows() {
        final int baseRow = rowIndex - getFrozenRowCount() + offset;
        final ArrayList<CellData> rowCells = new ArrayList<>();
        int columnId;
        if (controller.hasCheckBoxes()) {
            addHeaderRow(false, rowCells);
            columnId = 1;
        } else {
            columnId = 0;
        }
        final Row row = reportData.getCurrentRow();
        final int numcell = row.getCellCount();
        // When true, the last header cell, or a merged cell whose span reaches it, grows by one
        // column to cover the aggregate column.
        final boolean vt = needsAggregateRow();
        final int totalColumns = getTotalColumnCount();
        final BitSet grouped = findGroupedCells(row);
        boolean hasMerges = false;
        CellData previous = null;
        for (int cellnum = 0; cellnum < numcell; cellnum++) {
            final HeaderCell cell = row.getCell(cellnum);
            if (cell == null)
                continue;
            final Grid r = reportData.getRowGrid(cell.getGridIndex());
            int span = cell.getColumnSpan();
            final boolean merged = cell.getMergeFlag() == 1;
            final int lastSpannedCell = cellnum + span - 1;
            final int lastCell = numcell - 1;
            if (vt && (cellnum == lastCell || lastSpannedCell == lastCell && merged))
                ++span;
            // A span that would run past the total column count is reset to 1.
            if (lastSpannedCell >= totalColumns)
                span = 1;
            // The previous cell absorbs this one when it is not a summary and the dpt type
            // differs, or when the type matches and the grouped bit is set. The span is added to
            // both colSpan and columnId, so later column ids stay aligned with the grid.
            if (previous != null && previous.isGroupable()) {
                if (!previous.isSummary() && cell.getDptType() != previous.textAlign) {
                    previous.colSpan += span;
                    columnId += span;
                    continue;
                }
                if (cell.getDptType() == previous.textAlign && grouped.get(cellnum)) {
                    previous.colSpan += span;
                    columnId += span;
                    final app.report.CellData element = r.getElement(cell.getElementIndex());
                    final String elementName = element == null ? null : element.getName();
                    // Example: previous "East" with span 1 absorbs a grouped cell named "North"
                    // with span 1, giving colSpan 2 and displayName "East | North".
                    if (elementName != null && !elementName.trim().isEmpty() && !previous.isSummary())
                        previous.displayName = previous.displayName + " | " + elementName;
                    continue;
                }
            }
            // A cell with no row grid becomes a blank kind 3 cell, skipped entirely when rows are
            // not visible and the cell is not a placeholder.
            if (r == null) {
                if (!hasVisibleRows() && !cell.offset.isPlaceholder())
                    continue;
                previous = new CellData(3, rowIndex + offset, columnId, cell.getRowSpan(), span, baseRow - cell.getRowDepth(), "", 0, cell.getType(), null, cell.getColumnDepth(), cell.getRowDepth(), cell.getValueIndex());
                previous.text = "";
                previous.valueText = "";
                previous.textAlign = cell.getDptType();
                previous.dirty = cell.isDirty();
            } else {
                final int eid = cell.getElementIndex();
                // Description is empty for placeholders and cells with no element; flag bit 4 is
                // then cleared, the same rule the value cells use.
                final String description = (eid != -1 && !cell.offset.isPlaceholder()) ? r.getElement(eid).getName() : "";
                final String imageurl = eid == -1 ? "" : r.getElement(eid).getImageUrl();
                final int flags = (description != null && !description.isEmpty()) ? cell.getFlags() : cell.getFlags() & ~4;
                previous = new CellData(1, rowIndex + offset, columnId, cell.getRowSpan(), span, baseRow - cell.getRowDepth(), description, flags, cell.getType(), imageurl, cell.getColumnDepth(), cell.getRowDepth(), cell.getValueIndex());
                previous.dirty = cell.isDirty();
                previous.text = r.getId();
                // Prefers the field id at the cell's folder index and falls back to the grid's
                // folder id when the index is out of range.
                if (r.getFieldIds().length > cell.getFolderIndex())
                    previous.valueText = r.getFieldIds()[cell.getFolderIndex()];
                else
                    previous.valueText = r.getFolderId();
                // the keys the grid controller sorts and drills by: the unit, its form and the element
                previous.templateUnitId = r.getId();
                previous.formId = previous.valueText;
                previous.elementId = eid == -1 ? null : r.getElement(eid).getValue();
                previous.emptyText = eid == -1 ? "" : r.getElement(eid).getEmptyText();
                previous.wrapped = cell.isWrapped();
                previous.label = eid == -1 ? "" : r.getElement(eid).getRawValue();
                previous.primaryIndex = cell.getPrimaryIndex();
                previous.secondaryIndex = cell.getSecondaryIndex();
                previous.textAlign = cell.getDptType();
                previous.format = cell.offset;
                if (merged) {
                    previous.merged = true;
                    hasMerges = true;
                }
            }
            // Each header cell records its parent row and parent index as its range.
            previous.addRange(new Pair<>(cell.getParentRow(), cell.getParentIndex()));
            applyFormat(previous, cell.getFormatIndex());
            rowCells.add(previous);
            columnId += span;
        }

        // In outline mode every cell so far except the last, corner included, takes the last
        // cell's decoration object by reference; value cells are added afterwards and keep their
        // own.
        if (reportData.isOutlineMode()) {
            for (int i = 0; i < rowCells.size() - 1; i++)
                rowCells.get(i).decoration = rowCells.get(rowCells.size() - 1).decoration;
        }

        // A false return skips the block for rows without values; otherwise the do-while visits
        // every value until moveToNextValue returns false.
        if (reportData.moveToFirstValue()) {
            // Colours are taken by position from the first column grid's elements; value i gets
            // colour i when one exists and is non-null, and applyFormat then copies the paint for
            // it.
            final List<Integer> colors = new ArrayList<>();
            if (reportData.getColumnGridCount() > 0) {
                final Grid columnHeader = reportData.getColumnGrid(0);
                for (int i = 0; i < columnHeader.getElementCount(); i++)
                    colors.add(columnHeader.getElement(i).getColor());
            }
            int valueIndex = 0;
            do {
                final Cell value = reportData.getValueCell();
                final String text = value.getValue();
                final int flags = (text != null && !text.isEmpty()) ? value.getFlags() : value.getFlags() & ~4;
                CellData c = new CellData(2, rowIndex + offset, columnId, 1, 1, 0, text, flags, value.getType(), null, -1, -1, value.getValueIndex());
                c.wrapped = value.isWrapped();
                c.label = value.getRawValue();
                if (valueIndex < colors.size() && colors.get(valueIndex) != null)
                    c.setTextColor(colors.get(valueIndex));
                valueIndex++;
                // If any header cell in the row merged, every value cell is marked merged as well.
                if (hasMerges)
                    c.merged = true;
                // Two ranges per value, the row range first and then the column range.
                c.addRange(new Pair<>(value.getRowRangeStart(), value.getRowRangeEnd()));
                c.addRange(new Pair<>(value.getColumnRangeStart(), value.getColumnRangeEnd()));
                applyFormat(c, value.getFormatIndex());
                rowCells.add(c);
                columnId++;
            } while (reportData.moveToNextValue());
        }

        if (controller.hasCheckBoxes()) {
            adjustPair(rowCells, hasMerges);
        }

        return rowCells;
    }

    /**
     * Header rows come first, then data rows, switching at the frozen row count.
     */
    public ArrayList<CellData> nextRow() {
        if (rowIndex < getFrozenRowCount())
            return buildPagedRows();
        else return buildRows();
    }

    /**
     * Data columns plus frozen columns, the latter including the check box column.
     */
    public int getTotalColumnCount() {
       return reportData == null ? 0 : getColumnHeaderCount() + getFrozenColumnCount();
    }

    public int getColumnHeaderCount() {
        if (reportData == null)
            return 0;
        return reportData.getDataColumnCount();
    }

    /**
     * Zero when column headers are hidden; otherwise the header depth, raised to 1 when the depth
     * is 0 but rows exist.
     */
    public int getFrozenRowCount() {
        if (reportData == null)
            return 0;
        if (hasColumnTemplate) {
            final int depth = reportData.getHeaderDepth();
            return depth == 0 && reportData.getRowCount() > 0 ? 1 : depth;
        }
        return 0;
    }

    public int getColumnGridCount() {
        if (reportData == null)
            return 0;
        return reportData.getColumnGridCount();
    }

    /**
     * Column ids below the frozen count minus the check box column use header widths; the rest map
     * to data columns. Example: headerCount 3 with check boxes gives sc 2, so columnId 4 reads
     * data column 2.
     */
    public int getColumnWidth(int columnId) {
        int sc = headerCount - (controller.hasCheckBoxes() ? 1 : 0);
        if (columnId < sc) {
            return reportData.getHeaderColumnWidth(columnId);
        } else {
            return reportData.getDataColumnWidth(columnId - sc);
        }
    }

    /**
     * Walks the row grids, adding every column position spanned by a grid that merges up after one
     * that merges down. Example: spans 2, 1, 3 where the second merges up under a first that
     * merges down give {2}. Built once and cached.
     */
    public Set<Integer> getHiddenColumns() {
        if (mergedRows == null) {
            mergedRows = new HashSet<>();
            int rowIndex = 0;
            Grid prev = null;
            for (int i = 0; i < getRowCount(); i++) {
                Grid r = getDataRow(i);
                if (r.offset.mergesUp() && prev != null && prev.offset.mergesDown())
                    for (int x = 0; x < r.getColumnSpan(); x++)
                        mergedRows.add(rowIndex + x);
                rowIndex += r.getColumnSpan();
                prev = r;
            }
        }
        return mergedRows;

    }

    public Map<String, Integer> getDefaultLinkIndices() {
        return reportData.getIndexMap();
    }

    public Map<String, ArrayList<ActionItem>> getDrillPaths() {
        return reportData.getUnitsByName();
    }

    /**
     * Builds the header row at rowIndex: row-grid cells on the left, then an optional repeated or
     * column-grid cell, then the column header cells for that row.
     */
    public ArrayList<CellData> buildPagedRows() {
        if (reportData == null)
            return null;
        if (!hasColumnTemplate)
            return null;
        final ArrayList<CellData> rowCells = new ArrayList<>();
        int columnId = 0;

        if (controller.hasCheckBoxes()) {
            addHeaderRow(true, rowCells);
            columnId++;
        }

        if (hasRowTemplate) {
            final int totalGridCount = getRowCount();
            final int dataRowCount = getColumnGridCount();
            int pagedRow = rowIndex;
            final boolean repeats;
            int repeatCount;
            int renderedGridCount;
            // Compact layout renders all row grids. With both headers merged, the last is dropped
            // when column grids exist. A metric header with one column grid renders all and
            // suppresses the extra cell. Otherwise the trailing run of grids that share the last
            // grid's id is counted as repeats.
            if (compactLayout) {
                repeatCount = 1;
                renderedGridCount = totalGridCount;
                repeats = false;
            } else if (reportData.isRowHeaderMerged() && reportData.isColumnHeaderMerged()) {
                renderedGridCount = dataRowCount > 0 ? totalGridCount - 1 : totalGridCount;
                repeatCount = 1;
                repeats = false;
            } else if (reportData.hasMetricHeader() && dataRowCount == 1) {
                repeatCount = 1;
                renderedGridCount = totalGridCount;
                pagedRow = -1;
                repeats = false;
            } else {
                renderedGridCount = totalGridCount - 1;
                repeatCount = 1;
                if (totalGridCount >= 2) {
                    // Example: ids A, B, C, C start at 3 rendered and 1 repeat; C matches, giving
                    // 2 and 2, then B stops the loop, so A and B are rendered and the two Cs
                    // repeat.
                    final Grid templateRow = reportData.getRowGrid(totalGridCount - 1);
                    for (int i = totalGridCount - 2; i >= 0; i--) {
                        final Grid current = reportData.getRowGrid(i);
                        if (!templateRow.getId().equals(current.getId()))
                            break;
                        renderedGridCount--;
                        ++repeatCount;
                    }
                }
                // Rows before the last column-grid row take the column-grid branch; from that row
                // on, or when there are no column grids, the trailing grids repeat instead.
                if (rowIndex < dataRowCount - 1 && dataRowCount != 0 || totalGridCount <= 0) {
                    repeats = false;
                } else {
                    repeats = true;
                    pagedRow = -1;
                }
            }
            for (int gridId = 0; gridId < renderedGridCount; gridId++) {
                final Grid r = reportData.getRowGrid(gridId);
                final CellData cd = new CellData(0, rowIndex, columnId, r.getRowSpan(), r.getColumnSpan(), rowIndex, r.getName(), r.getFlags(), r.getType(), null, -1, -1, -1);

                copyGridInfo(cd, r);
                applyFormat(cd, r.getFormatIndex());
                rowCells.add(cd);
                columnId += r.getColumnSpan();
            }
            // Each repeated cell uses repeatIndex as its row offset; the index grows and
            // pendingRepeats counts up while inside the span, and resets to 0 at its end.
            if (repeats) {
                for (int i = 0; i < repeatCount; i++) {
                    final Grid r = reportData.getRowGrid(totalGridCount - repeatCount + i);
                    final CellData cd = new CellData(0, rowIndex, columnId, r.getRowSpan(), r.getColumnSpan(), repeatIndex, r.getName(), r.getFlags(), r.getType(), null, -1, -1, -1);
                    copyGridInfo(cd, r);
                    applyFormat(cd, r.getFormatIndex());
                    rowCells.add(cd);
                    columnId += r.getColumnSpan();

                    if (++repeatIndex < r.getRowSpan())
                        pendingRepeats++;
                    else
                        repeatIndex = 0;
                }
            } else if (pagedRow != -1) {
                // Subtracting pendingRepeats keeps a spanning grid on the same index. Example:
                // column grid 0 with row span 2 is read at rowIndex 0 and again at rowIndex 1 with
                // repeatIndex 1, and rowIndex 2 reads grid 1.
                final int dataRowIndex = rowIndex - pendingRepeats;
                if (dataRowIndex < dataRowCount) {
                    final Grid gridData = reportData.getColumnGrid(dataRowIndex);
                    final CellData cd = new CellData(0, rowIndex, columnId, gridData.getRowSpan(), gridData.getColumnSpan(), repeatIndex, gridData.getName(), gridData.getFlags(), gridData.getType(), null, -1, -1, -1);
                    cd.text = gridData.getId();
                    cd.valueText = gridData.getFolderId();
                    applyFormat(cd, gridData.getFormatIndex());
                    rowCells.add(cd);
                    columnId += gridData.getColumnSpan();
                    if (++repeatIndex < gridData.getRowSpan())
                        pendingRepeats++;
                    else
                        repeatIndex = 0;
                }
            }

        }
        // Element lookups check the index against the element count, and an out-of-range index
        // gives empty strings.
        if (getColumnGridCount() > 0) {
            final Row rd = reportData.getHeaderRow(rowIndex);
            final int numcell = rd.getCellCount();

            for (int cellnum = 0; cellnum < numcell; cellnum++) {
                final HeaderCell cd = rd.getCell(cellnum);
                final Grid columnHeader = reportData.getColumnGrid(cd.getGridIndex());
                if (columnHeader == null)
                    continue;
                int eid = cd.getElementIndex();
                int totalattr = columnHeader.getElementCount();
                String description = ((eid == -1 || eid >= totalattr) ? "" : columnHeader.getElement(eid).getName());
                String imageurl = ((eid == -1 || eid >= totalattr) ? "" : columnHeader.getElement(eid).getImageUrl());
                int flags = (description != null && !description.isEmpty()) ? cd.getFlags() : cd.getFlags() & ~4;
                CellData c = new CellData(1, rowIndex, columnId, cd.getRowSpan(), cd.getColumnSpan(), 0, description, flags, cd.getType(), imageurl, cd.getColumnDepth(), cd.getRowDepth(), cd.getValueIndex());
                c.text = columnHeader.getId();
                if (columnHeader.getFieldIds().length > cd.getFolderIndex())
                    c.valueText = columnHeader.getFieldIds()[cd.getFolderIndex()];
                else
                    c.valueText = columnHeader.getFolderId();
                c.dirty = cd.isDirty();
                c.emptyText = (eid == -1 || eid >= totalattr) ? "" : columnHeader.getElement(eid).getEmptyText();
                c.merged = cd.getMergeFlag() == 1;
                c.wrapped = cd.isWrapped();
                c.label = (eid == -1 || eid >= totalattr) ? "" : columnHeader.getElement(eid).getRawValue();
                applyFormat(c, cd.getFormatIndex());
                rowCells.add(c);
                columnId += cd.getColumnSpan();
                c.addRange(new Pair<>(cd.getParentRow(), cd.getParentIndex()));
            }
        } else if (reportData.getColStyleCount() > 0 && getColumnHeaderCount() > 0) {
            final Row rd = reportData.getHeaderRow(rowIndex);
            final int numcell = rd.getCellCount();
            int spanAccu = 0;
            for (int cellnum = 0; cellnum < numcell; cellnum++) {
                final HeaderCell cd = rd.getCell(cellnum);
                if (cd == null)
                    continue;
                final int span = cellnum == numcell - 1 && getColumnGridCount() == 0 ? getColumnHeaderCount() - spanAccu : cd.getColumnSpan();
                CellData c = new CellData(3, rowIndex + offset, columnId, cd.getRowSpan(), span, rowIndex - cd.getRowDepth(), "", 0, cd.getType(), null, cd.getColumnDepth(), cd.getRowDepth(), cd.getValueIndex());
                c.text = "";
                c.valueText = "";
                c.dirty = cd.isDirty();
                applyFormat(c, cd.getFormatIndex());
                rowCells.add(c);
                columnId += cd.getColumnSpan();
                spanAccu += cd.getColumnSpan();
                c.addRange(new Pair<>(cd.getParentRow(), cd.getParentIndex()));
            }
        }

        // Passes false, so the corner of a header row never becomes kind 3.
        if (controller.hasCheckBoxes()) {
            adjustPair(rowCells, false);
        }

        return rowCells;
    }

    /**
     * Walks every header row, tracking the column position in each, and keeps the cells whose span
     * covers columnIndex. Example: spans 2 and 3 with columnIndex 3 keep the second cell, which
     * covers 2 to 4. Flags are not masked and valueText is always the folder id.
     */
    public ArrayList<CellData> getColumnHeader(int columnIndex) {
        ArrayList<CellData> rowCells = new ArrayList<>();
        int sc = getColumnHeaderRowCount();
        if (getColumnGridCount() > 0) {
            for (int ri = 0; ri < sc; ri++) {
                int currentColumn = 0;
                Row rd = reportData.getHeaderRow(ri);
                final int numcell = rd.getCellCount();
                for (int cellnum = 0; cellnum < numcell; cellnum++) {
                    final HeaderCell cd = rd.getCell(cellnum);
                    final Grid columnHeader = reportData.getColumnGrid(cd.getGridIndex());
                    if (columnHeader == null)
                        continue;
                    int eid = cd.getElementIndex();

                    int totalattr = columnHeader.getElementCount();
                    String description = ((eid == -1 || eid >= totalattr) ? "" : columnHeader.getElement(eid).getName());
                    String imageurl = ((eid == -1 || eid >= totalattr) ? "" : columnHeader.getElement(eid).getImageUrl());

                    CellData c = new CellData(1, ri, currentColumn, cd.getRowSpan(), cd.getColumnSpan(), 0, description, cd.getFlags(), cd.getType(), imageurl, cd.getColumnDepth(), cd.getRowDepth(), cd.getValueIndex());
                    c.text = columnHeader.getId();
                    c.dirty = cd.isDirty();
                    c.valueText = columnHeader.getFolderId();
                    c.emptyText = ((eid == -1 || eid >= totalattr) ? "" : columnHeader.getElement(eid).getEmptyText());
                    c.merged = cd.getMergeFlag() == 1;
                    c.wrapped = cd.isWrapped();
                    applyFormat(c, cd.getFormatIndex());
                    if (currentColumn <= columnIndex && currentColumn + cd.getColumnSpan() > columnIndex)
                        rowCells.add(c);
                    currentColumn += cd.getColumnSpan();
                }
            }
        }
        return rowCells;
    }

    /**
     * Header depth, raised to 1 when it is 0 but frozen columns exist.
     */
    public int getColumnHeaderRowCount() {
        if (reportData == null)
            return 0;
        final int result = reportData.getHeaderDepth();
        return result == 0 && getFrozenColumnCount() > 0 ? 1 : result;
    }

    /**
     * Builds the totals row the same way as data header cells, but without joining, value cells or
     * a corner; the last cell widens when needsAggregateRow is true.
     */
    public ArrayList<CellData> getTrailingCells() {
        final int baseRow = rowIndex - getFrozenRowCount() + offset;
        final ArrayList<CellData> rowCells = new ArrayList<>();
        int columnId = 0;
        final Row row = reportData.getTotalRow();
        final int numcell = row.getCellCount();
        final boolean vt = needsAggregateRow();
        for (int cellnum = 0; cellnum < numcell; cellnum++) {
            final HeaderCell cell = row.getCell(cellnum);
            if (cell == null)
                continue;
            final Grid r = reportData.getRowGrid(cell.getGridIndex());
            int span = cell.getColumnSpan();
            if (vt && cellnum == numcell - 1)
                ++span;

            if (r == null) {
                CellData c = new CellData(3, rowIndex + offset, columnId, cell.getRowSpan(), span, baseRow - cell.getRowDepth(), "", 0, cell.getType(), null, cell.getColumnDepth(), cell.getRowDepth(), cell.getValueIndex());
                c.dirty = cell.isDirty();
                c.text = "";
                c.valueText = "";
                applyFormat(c, cell.getFormatIndex());
                rowCells.add(c);
                columnId += span;
            } else {
                int eid = cell.getElementIndex();
                String description = eid == -1 ? "" : r.getElement(eid).getName();
                String imageurl = eid == -1 ? "" : r.getElement(eid).getImageUrl();
                CellData c = new CellData(1, rowIndex + offset, columnId, cell.getRowSpan(), span, baseRow - cell.getRowDepth(), description, cell.getFlags(), cell.getType(), imageurl, cell.getColumnDepth(), cell.getRowDepth(), cell.getValueIndex());
                c.dirty = cell.isDirty();
                c.text = r.getId();
                c.valueText = r.getFolderId();
                c.emptyText = eid == -1 ? "" : r.getElement(eid).getEmptyText();
                c.wrapped = cell.isWrapped();
                if (cell.getMergeFlag() == 1)
                    c.merged = true;
                applyFormat(c, cell.getFormatIndex());
                rowCells.add(c);
                columnId += span;
            }
        }

        return rowCells;
    }




    public int getTrailingRowCount() {
        if (reportData == null)
            return 0;
        return reportData.getRowCount();
    }

    public Map<String, ArrayList<ReportLink>> getLinks() {
        return reportData.getGroupUnits();
    }

    public SparseBooleanArray getSelectionFlags() {
        return reportData.getMarkedCells();
    }

    /**
     * Upper bound for rowIndex checked by moveToNextRow and close: frozen rows plus the document's
     * column count.
     */
    public int getRowLimit() {
       return reportData == null ? 0 : getColumnCount() + getFrozenRowCount();
    }

    public int getColumnCount() {
        if (reportData == null)
            return 0;
        return reportData.getColumnCount();
    }

    public boolean isValid() {
        return reportData != null && reportData.isValid();
    }

    public int getRowHeight() {
        return reportData.getRowHeight();
    }

    public int getHorizontalSizing() {
        return reportData.getWidthMode();
    }

    public int getVerticalSizing() {
        return reportData.getHeightMode();
    }

    public int getRowHeightMode() {
        return reportData.getRowScenario();
    }

    public int getColumnWidthMode() {
        return reportData.getColumnScenario();
    }

    public int getGridMode() {
        return reportData.getViewMode();
    }

    /**
     * Zero when row headers are hidden; otherwise the row count, one less when hasVisibleRows is
     * false, plus one for check boxes. Example: 3 rows, not visible, with check boxes gives 3.
     */
    public int getFrozenColumnCount() {
        if (reportData == null)
            return 0;
        return hasRowTemplate ? reportData.getRowCount() + (hasVisibleRows() ? 0 : -1) + (controller.hasCheckBoxes() ? 1 : 0) : 0;
    }

    /**
     * offset is assigned after loadState because loadState zeroes it; with null data, formats and
     * paints stay null.
     */
    public GridRowModel(ReportDocument data, int offset, GridController controller) {
        this.reportData = data;
        this.controller = controller;
        if (data != null)
            loadState();
        this.offset = offset;

    }
}
