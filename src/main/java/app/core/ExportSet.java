/*
 * A serializable set of export cells with a definition binding and a count. It has a current index
 * with start and end indices, moved by setExportIndex, and isAtStart and isAtEnd check the
 * position.
 */
package app.core;

import app.report.CellData;
import app.report.ReportBinding;

import java.io.Serializable;
import java.util.List;

public interface ExportSet extends Serializable {
    public List<CellData> getExportUnits();
    public ReportBinding getExportDefinition();
    public int getExportCount();
    public CellData getExportUnit();
    public int getStartIndex();
    public int getEndIndex();
    public int getIndex();
    public void setExportIndex(int index);
    public boolean isAtStart();
    public boolean isAtEnd();
}
