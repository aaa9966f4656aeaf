/*
 * A view over ExportItem entries, rendered whole or item by item into Strings through the viewer
 * activity and an EmptyResponseListener.
 */
package app.core;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.GroupbySelectionController.EmptyResponseListener;

import java.io.Serializable;
import java.util.List;

public interface ReportDocumentView extends Serializable, ReportNode {
    public String renderView(DocumentViewerActivity activity, String unitId, String unitName, EmptyResponseListener listener);
    public ExportItem getViewItem(int pos);
    public void clear();
    /**
     * Redeclared public with a covariant return, so callers get a ReportDocumentView without a
     * cast or Object.clone's protected access.
     */
    public ReportDocumentView clone();
    public String renderItem(DocumentViewerActivity activity, String unitId, int pos, String unitName, String unitType, EmptyResponseListener listener);
    public List<ExportItem> getViewItems();
    public int getViewCount();
    public boolean isRendered();
}
