/*
 * One keyed, serializable export entry. It writes itself into JSON at a position, reads itself
 * back, and names its owning ExportSet.
 */
package app.core;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public interface ExportItem extends Serializable {
    public void writeItem(JSONObject obj, int pos);
    public ExportSet getExportSet();
    public String getKey();
    public void readJson(JSONObject obj) throws JSONException;
}
