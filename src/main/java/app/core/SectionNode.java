/*
 * A report node for a section that loads from JSON, refreshes, lists chart children and exposes a
 * ReportDocumentView. It keeps a map of InfoWindowNode units that can be added, checked by id,
 * found by id and position, or cleared.
 */
package app.core;

import app.report.CssStyle;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public interface SectionNode extends Serializable, ReportNode {
    public void loadJson(JSONObject obj);
    public void refresh();
    public List<ChartNode> getChildUnits();
    public ReportDocumentView getView();
    public boolean isActive();
    public CssStyle getFieldInfo(String id);
    public void addUnit(InfoWindowNode unit);
    public boolean hasUnit(String id);
    public HashMap<String, InfoWindowNode> getUnitsMap();
    public InfoWindowNode getUnitByName(String id, int pos);
    public void clearUnits();
}
