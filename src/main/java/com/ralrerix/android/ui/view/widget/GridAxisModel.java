/*
 * Wraps one or more ReportDocument units as a single grid axis and answers header-cell,
 * header-grid, count and scroll questions about it. When singleUnit is false, a global row or
 * index is mapped to a unit by dividing by unitSize, and row lookups also take the remainder as
 * the local row. When singleUnit is true, every lookup goes to the first unit. Most column-side
 * lookups read only the first unit. Both constructors run initialize, which reads header
 * visibility and padding from the first unit, and scrollTo keeps the last requested index in
 * currentIndex.
 */
package com.ralrerix.android.ui.view.widget;

import app.core.ReportDocument;
import app.report.HeaderCell;
import app.report.CellData;
import app.report.Grid;
import app.report.ValueSelector;
import app.report.XtabVisualization;

import java.util.ArrayList;

public class GridAxisModel {
    /**
     * Rows per unit when several units are present. It is the divisor for index-to-unit mapping,
     * so it must be nonzero whenever singleUnit is false.
     */
    private int unitSize;
    public ArrayList<ReportDocument> units = new ArrayList<ReportDocument>();
    public boolean showRowHeaders;
    public boolean showColHeaders;
    public boolean hasPadding;
    private boolean singleUnit;
    private int currentIndex;;
    
    /**
     * Starts the list with this one unit. The other constructor keeps the caller's list itself as
     * units.
     */
    public GridAxisModel(ReportDocument unit, boolean single, int unitSize) {
        units.add(unit);
        this.singleUnit = single;
        this.unitSize = unitSize;
        initialize();
    }

    public GridAxisModel(ArrayList<ReportDocument> units, boolean single, int unitSize) {
        this.units = units;
        this.singleUnit = single;
        this.unitSize = unitSize;
        initialize();
    }

    private void initialize() {
        ReportDocument unit = units.get(0);
        // A null first unit leaves both header flags and hasPadding false and currentIndex at 0.
        if (unit == null) {
            return;
        }
        this.currentIndex = -1;
        this.showRowHeaders = unit.isRowHeaderVisible();
        this.showColHeaders = unit.isColumnHeaderVisible();
        // Must run after both header flags are assigned, because isPaddingNeeded reads those
        // fields rather than the unit.
        this.hasPadding = isPaddingNeeded(unit);
    }

    private boolean isPaddingNeeded(ReportDocument unit) {
        // padding is only needed when both row and col headers are showing
        // and the unit is not loaded yet
        if (!showRowHeaders) {
            return false;
        }
        if (!showColHeaders) {
            return false;
        }
        if (unit.isLoaded()) {
            return false;
        }
        return true;
    }
    
    
    public enum AxisType {
        EnumAxisTypeRow,
        EnumAxisTypeCol,
    }

    /**
     * Reads the grid index of the header cell at position 0 for the given offset. The row axis
     * goes through getCellAt with row 0, so it reads the first unit, and the column axis goes
     * through the first unit's header row. Callers use the result as a slot into header grids and
     * value-selector lists.
     */
    public int getAxisSize(AxisType axisType, int offset) {
        int width = 0;
        if (axisType == AxisType.EnumAxisTypeRow) {
            HeaderCell unitData = getCellAt(0, offset);
            width = unitData.getGridIndex();
        } else {
            HeaderCell unitData = getCell(0, offset);
            width = unitData.getGridIndex();
        }
        return width;
    }

    public HeaderCell getCell(int index, int offset) {
        return units.get(0).getHeaderRow(offset).getCell(index);
    }

    public int getRowCount() {
        return units.get(0).getRowCount();
    }

    /**
     * Resolves a column header cell to its element: the cell's grid index picks the column grid,
     * and the cell's element index picks the element within it.
     */
    public CellData getCellData(int index, int offset) {
        HeaderCell unitData = getCell(index, offset);
        Grid headerData = getColumnHeaderData(index, offset);
        return headerData.getElement(unitData.getElementIndex());
    }

    public Grid getColumnHeaderData(int index, int offset) {
        int wslot = getAxisSize(AxisType.EnumAxisTypeCol, offset);
        return getHeaderData(index, wslot);
    }

    /**
     * Only offset selects the grid; index has no effect on the result.
     */
    public Grid getHeaderData(int index, int offset) {
        return units.get(0).getColumnGrid(offset);
    }

    /**
     * Sums column counts over all units, so three units with 4, 4 and 2 columns give 10. With
     * singleUnit set, only the first unit counts.
     */
    public int getTotalSize() {
        ReportDocument unit = units.get(0);
        if (singleUnit) {
            return unit.getColumnCount();
        }
        int count = 0;
        int size = units.size();
        count += unit.getColumnCount();
        for (int i = 1; i < size; i++) {
            count += units.get(i).getColumnCount();
        }
        return count;
    }

    public ReportDocument getUnit(int index) {
        int target = 0;
        if (!singleUnit) {
            target = index / unitSize;
        }
        return units.get(target);
    }

    /**
     * With unitSize 50, row 120 maps to unit 2 and local row 20. The target unit is cast to
     * XtabVisualization, so every unit reached here must be one.
     */
    public HeaderCell getCellAt(int row, int offset) {
        int target = 0;
        if (!singleUnit) {
            target = row / unitSize;
            row = row % unitSize;
        }
        XtabVisualization xtabView = (XtabVisualization)units.get(target);
        return xtabView.getGridData().getRow(row).getCell(offset);
    }

    public int getColumnDepth() {
        ReportDocument unit = units.get(0);
        return unit.getColumnGrid(0).getDptType();
    }

    /**
     * Row-side counterpart of getCellData: the row cell's grid index picks a row grid from the
     * same unit, and its element index picks the element.
     */
    public CellData getCellLabelData(int row, int offset) {
        HeaderCell cellData = getCellAt(row, offset);
        Grid headerData = getRowHeaderData(row, offset);
        return headerData.getElement(cellData.getElementIndex());
    }

    public Grid getRowHeaderData(int row, int offset) {
        int wslot = getAxisSize(AxisType.EnumAxisTypeRow, offset);
        return getHeaderAt(row, wslot);
    }

    public Grid getHeaderAt(int row, int offset) {
        int target = 0;
        if (!singleUnit) {
            target = row / unitSize;
        }
        return units.get(target).getRowGrid(offset);
    }

    /**
     * Returns the same value as getRowCount. GridInfoHelper adds it to the axis slot when indexing
     * column-side value selectors.
     */
    public int getOffset() {
        return units.get(0).getRowCount();
    }

    public ArrayList<ValueSelector> getAxisItems(AxisType axisType, int index) {
        int target = 0;
        if (axisType == AxisType.EnumAxisTypeRow && !singleUnit) {
            target = index / unitSize;
        }
        return units.get(target).getUnitList();
    }

    public String getIdentifier() {
        XtabVisualization xtabView = (XtabVisualization)units.get(0);
        return xtabView.getKey();
    }

    /**
     * The first unit's row count plus the total columns across all units. scrollTo checks against
     * this bound.
     */
    public int getSpan() {
        return getTotalSize() + getRowCount();
    }

    public boolean isEmpty() {
        return getColumnDepth() == 0 && getRowCount() == 0;
    }

    public boolean isCollapsed() {
        return units.get(0).isOutlineMode();
    }

    /**
     * Scrolls to the position right after the rows, returns true while
     * that position is still within the span.
     */
    public boolean advance() {
        return scrollTo(getRowCount());
    }

    /**
     * Remembers index, resets the target unit to its first row, and for indices at or past the row
     * count moves that unit to index minus the row count. With singleUnit, 10 rows and 5 columns
     * give a span of 15: scrollTo(12) sets the unit index to 2 and returns true, while
     * scrollTo(15) returns false.
     */
    public boolean scrollTo(int index) {
        currentIndex = index;
        int target = 0;
        if (!singleUnit) {
            target = index / unitSize;
        }
        ReportDocument unit = units.get(target);
        unit.moveToFirstRow();
        if (currentIndex >= getRowCount()) {
            unit.setCurrentIndex(currentIndex - getRowCount());
        }
        return currentIndex < getSpan();
    }
}
