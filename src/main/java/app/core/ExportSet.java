package app.core;

import app.report.CellData;
import app.report.ReportBinding;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable settings and units for one export run.
 */
public interface ExportSet extends Serializable {
    public List<CellData> getExportUnits();
    public ReportBinding getExportDefinition();
    public int getExportCount();
    public boolean isExportAll();
    /**
     * The count is writable; the other export settings are read-only here.
     */
    public void setExportCount(int count);
    public CellData getExportUnit();
    public int getExportIndex();
    public int getExportOffset();
    public int getExportLimit();
    public boolean isExportEnabled();
}
