/*
 * Drives a group-by selection panel over a report document view. It reads the view's export items
 * into one GroupbyItem per header, lets a GroupbyPanel change them, and sends the changes out as
 * manipulations or render requests. Three lists (currentItems, previousItems and
 * lastSelectedItems) are indexed by unit position and kept in step by setItemAt and
 * syncSelections. renderSelectionDialog clones documentView into workingModel. applyManipulation
 * and moveSelection send requests on that clone and set the manipulating flag and
 * pendingRequestId; the callback classes clear them when the response arrives. onObjectUpdated
 * turns the current selection into a queued ChangeGroupByManipulation unless the serialized
 * selection equals lastSelectionState.
 */
package com.ralrerix.android.ui.controller;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralrerix.android.network.ResponseCallback;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.GroupbyPanel;
import com.ralrerix.android.ui.view.Highlightable;

import app.core.ChartNode;
import app.core.ExportItem;
import app.core.ExportSet;
import app.core.NodeProperties;
import app.core.ReportDocumentView;
import app.core.ReportNode;
import app.core.SectionNode;
import app.core.SectionType;
import executor.UiExecutor;
import app.report.CellData;
import app.task2.ChangeGroupByManipulation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Acts as the Commander.ObjectUpdateListener for group-by changes; runWithoutInfoWindow also calls
 * onObjectUpdated directly after a parameter-driven selection.
 */
public class GroupbySelectionController extends BaseElement implements Commander.ObjectUpdateListener {

	/**
	 * One selectable element of a unit. key is the element value written into selection strings,
	 * name is the display text, index is the absolute element index, and type is the cell scale.
	 * An empty key with index and type -1 is the placeholder used for missing units.
	 */
	public static class GroupbyItem {
		public String key;
		public String name;
		public int index;
		public int type;

		public GroupbyItem(String key, String name, int index, int type) {
			this.key = key;
			this.name = name;
			this.index = index;
			this.type = type;
		}

		/**
		 * True for the synthetic entry that resolveItem creates with type 14 and the name (All).
		 */
		public boolean isAllItem() {
			return this.type == 14;
		}

		/**
		 * Equality ignores type, so two items that differ only in scale are equal; hashCode uses
		 * the same three fields to stay consistent.
		 */
		@Override
		public boolean equals(Object obj) {

			if (obj == null || !(obj instanceof GroupbyItem)) {
				return false;
			}
			GroupbyItem item = (GroupbyItem) obj;
			if (!this.key.equals(item.key) || !this.name.equals(item.name) || this.index != item.index) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {

			return Objects.hash(key, name, index);
		}
	}

	/**
	 * Inner base class for request callbacks; because it is non-static, subclasses in other files
	 * construct it through controller.super(), which binds it to the enclosing controller.
	 */
	public class EmptyResponseListener implements ResponseCallback {
		@Override
		public void returnResponse(String response, boolean success) {
			throw null;
		}

		/**
		 * Progress reports are ignored.
		 */
		@Override
		public void onProgress(int percent) {

		}

	}

    /**
     * For each non-null item, appends the key name of the header at the same position, optionally
     * the definition name, then the item key, all joined by 0x1F. Items and headers are paired by
     * position, so items must not outnumber headers. Example: keys k1 and k2 under key names A and
     * B with externalKey false give A|k1|B|k2, with | standing for 0x1F. Returns null when either
     * list is null or empty.
     */
    private static String buildSelectionString(ReportDocumentView model, ArrayList<GroupbyItem> items,
                                               boolean externalKey) {
        StringBuffer buffer = new StringBuffer();
        List<ExportItem> headers = model == null ? null : model.getViewItems();
        if (items == null || items.size() == 0 || headers == null || headers.size() == 0) {
            return null;
        }
        for (int i = 0; i < items.size(); i++) {
            GroupbyItem item = items.get(i);
            if (item == null) {
                continue;
            }
            ExportSet set = headers.get(i).getExportSet();
            buffer.append(set.getExportDefinition().getKeyName());
            if (externalKey) {
                buffer.append("\u001f");
                buffer.append(set.getExportDefinition().getName());
            }
            buffer.append("\u001f");
            buffer.append(item.key);
            // No separator follows the last item.
            if (i + 1 < items.size()) {
                buffer.append("\u001f");
            }
        }
        return buffer.toString();
    }

    /**
     * Builds one item per header from its export set's current unit, using the set's end index as
     * the item index. A header with no unit still yields a placeholder, so positions keep lining
     * up with headers. Returns null, not an empty list, when the model or its headers are missing.
     */
    public static ArrayList<GroupbyItem> buildItems(ReportDocumentView model) {
        ArrayList<GroupbyItem> items = null;
        List<ExportItem> headers = model == null ? null : model.getViewItems();
        if (headers != null && headers.size() > 0) {
            items = new ArrayList<>(headers.size());
            for (ExportItem header : headers) {
                ExportSet set = header.getExportSet();
                CellData unit = set.getExportUnit();
                int index = set.getEndIndex();
                GroupbyItem nItem = unit == null ? new GroupbyItem("", "", -1, -1) :
                        new GroupbyItem(unit.getValue(), unit.getName(), index, unit.getScale());
                items.add(nItem);
            }
        }
        return items;
    }

    /**
     * Static form used by getSelectionText: rebuilds items from the model and serializes them,
     * giving null when there are none.
     */
    public static String buildSelectionText(ReportDocumentView model, boolean externalKey) {
        ArrayList<GroupbyItem> items = GroupbySelectionController.buildItems(model);
        return items != null && items.size() > 0 ?
                buildSelectionString(model, items, externalKey) : null;
    }


    /**
     * Serializes currentItems against the given model's headers as key/item-key pairs, skipping
     * units whose item or export set is null; externalKey picks the definition key name over the
     * header key. It returns an empty string rather than null for a null model, which
     * onObjectUpdated needs because it calls equals on the result.
     */
    private String buildCurrentSelectionString(ReportDocumentView model, boolean externalKey) {
        StringBuffer buffer = new StringBuffer();
        List<ExportItem> headers = model == null ? null : model.getViewItems();
        int length = headers != null ? headers.size() : 0;
        for (int i = 0; i < length; i++) {
            ExportSet set = headers.get(i).getExportSet();
            // currentItems must be at least as long as the header list, since it is read by header
            // position.
            if (currentItems.get(i) == null || set == null) {
                continue;
            }
            String key = externalKey ? set.getExportDefinition().getKeyName() : headers.get(i).getKey();
            buffer.append(key);
            buffer.append("\u001f"); //unit reportKey seperator
            buffer.append(currentItems.get(i).key);
            if (i < length - 1) {
                buffer.append("\u001f");
            }
        }
        return buffer.toString();
    }

    /**
     * Builds the selection for a request that changes unit index. Units up to and including index
     * keep their current item. Each later unit is re-resolved and written back with setItemAt, so
     * the string and currentItems agree afterwards. Reads workingModel, so it is only called after
     * renderSelectionDialog has cloned the model.
     */
    private String buildFilteredSelectionString(int index) {
        StringBuilder builder = new StringBuilder();
        List<ExportItem> headers = workingModel.getViewItems();
        for (int i = 0; headers != null && i < headers.size(); i++) {
            builder.append(headers.get(i).getExportSet().getExportDefinition().getKeyName());
            builder.append("\u001f"); //unit reportKey seperator
            GroupbyItem item = null;
            // resolveItem decides, from how the preceding unit's key moved between previousItems
            // and currentItems, whether this later unit keeps its item.
            if (i > index) {
                item = resolveItem(i);
                setItemAt(i, item);
            } else {
                item = currentItems.get(i);
            }
            builder.append(item.key);
            if (i < headers.size() - 1) {
                builder.append("\u001f");
            }
        }
        return builder.toString();
    }

    private boolean hasParams(HashMap<String, String> params) {
        return params != null && params.size() != 0;
    }

    /**
     * Collects each header's definition name in header order. loadModel stores the result once in
     * unitKeys, whose size sets getUnitCount and the length of the history lists.
     */
    public ArrayList<String> buildUnitKeys() {
        ArrayList<String> keys = new ArrayList<String>();
        List<ExportItem> headers = documentView == null ? null : documentView.getViewItems();
        if (headers != null && headers.size() > 0) {
            for (ExportItem header : headers) {
                keys.add(header.getExportSet().getExportDefinition().getName());
            }
        }
        return keys;
    }

    /**
     * Chooses the item for unit index based on how unit index-1 changed between previousItems and
     * currentItems. The current item is kept when the earlier unit is unchanged or moved between
     * two non-empty, non-all keys. A move to the all key yields a new (All) item of type 14. Any
     * other move, such as from the all key to a specific key, restores lastSelectedItems[index] if
     * its key is non-empty. Example: an earlier unit going from the all key to k1 returns the
     * remembered item for index.
     */
    private GroupbyItem resolveItem(int index) {
        GroupbyItem nItem = null;
	    // Must match the key that syncSelections and setItemAt keep out of lastSelectedItems.
	    String preKey, currentKey, allKey = "u;";		
            if (index > 0) {
                preKey = previousItems.get(index - 1).key;
                currentKey = currentItems.get(index - 1).key;
                if (currentKey.equals(preKey)) {
                    nItem = currentItems.get(index);
                } else if (preKey.length() > 0 && !preKey.equals(allKey) && currentKey.length() > 0 && !currentKey.equals(allKey)) {
                    nItem = currentItems.get(index);
                } else if (currentKey.equals(allKey)) {
                    nItem = new GroupbyItem(allKey, "(All)", 0, 14);
                } else // resolve it directly from the cache
                {
                    if (lastSelectedItems.get(index).key.length() > 0) {
                        nItem = lastSelectedItems.get(index);
                    } else {
                        nItem = null;
                    }
                }
            }
        // Also covers index 0, where no branch runs, so unit 0 always keeps its current item.
        if (nItem == null || nItem.key.length() == 0) {
                nItem = currentItems.get(index);
            }
        return nItem;
    }

    /**
     * Looks up parameter e among the export units of targetUnit and returns a new item for the
     * first unit whose value equals it. Its index is the start index plus the list position, so a
     * match at position 2 in a set starting at 10 gets index 12. Returns null when params, the
     * header, the key or a match is missing, which makes renderSelectionDialog open the panel
     * instead.
     */
    private GroupbyItem resolveItemFromParams(int targetUnit, HashMap<String, String> params) {
        if (params != null) {
            GroupbyItem nItem = null;
            List<ExportItem> headers = documentView == null ? null : documentView.getViewItems();
            if (headers != null && headers.size() != 0 && targetUnit >= 0 && targetUnit < headers.size()) {
                String key = params != null && params.containsKey("e") ? params.get("e") : "";
                if (key != null && !key.isEmpty()) {
                    ExportSet set = headers.get(targetUnit).getExportSet();
                    List<CellData> units = set != null ? set.getExportUnits() : null;
                    if (units != null && units.size() != 0) {
                        int i = 0;
                        for (; i < units.size(); i++) {
                            CellData unit = units.get(i);
                            if (unit.getValue().equals(key)) {
                                nItem = new GroupbyItem(unit.getValue(), unit.getName(),
                                        getStartIndex(targetUnit) + i, unit.getScale());
                                break;
                            }
                        }//for
                    } //if

                }
            }// if 
            return nItem;
        }
        return null;
    }

    /**
     * Returns the position of the first header whose definition key name equals parameter a.
     * Returns -1 when the parameter is absent or empty, when there are no headers, or when nothing
     * matches.
     */
    private int findIndexFromParams(HashMap<String, String> params) {
        if (params != null) {
            String reportKey = params != null && params.containsKey("a") ?
                    params.get("a") : "";
            if (reportKey != null && !reportKey.isEmpty()) {
                List<ExportItem> headers = documentView == null ? null : documentView.getViewItems();
                if (headers == null || headers.size() == 0) {
                    return -1;
                }
                for (int i = 0; i < headers.size(); i++) {

                    ExportSet set = headers.get(i).getExportSet();
                    if (set != null && (set.getExportDefinition().getKeyName().equals(reportKey))) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Reads the stored documentView, not workingModel, and always includes definition names.
     */
    public String getSelectionText() {
        ReportDocumentView model = documentView;
        return model != null ? buildSelectionText(model, true) : null;
    }

    /**
     * Loads currentItems lazily; can still return null when the model has no headers.
     */
    public ArrayList<GroupbyItem> getCurrentItems() {
        if (currentItems == null) {
            currentItems = loadItems();
        }
        return currentItems;
    }

    /**
     * Builds a fresh list on each call; hasItemsChanged compares it with currentItems.
     */
    public ArrayList<GroupbyItem> loadItems() {
        return buildItems(documentView);
    }

    /**
     * Searches the model children of targetParent for a matching key: child units for a
     * CachedPanelController, children for a FlexibleLayoutPage. Any other controller type, or no
     * match, gives null. renderSection passes the result to buildDocumentAsync.
     */
    public ReportNode findPanelByKey(GroupController targetParent, String key) {
        if (targetParent instanceof CachedPanelController) {
            List<ChartNode> children = ((SectionNode) targetParent.getElement()).getChildUnits();
            if (children != null && children.size() > 0) {
                int size = children.size();
                for (int i = 0; i < size; i++) {
                    ChartNode prompt = children.get(i);
                    if (prompt.getKey().equals(key)) {
                        return prompt;
                    }
                }

            }// if 
        } else if (targetParent instanceof FlexibleLayoutPage) {
            List<ReportNode> children = ((ChartNode) targetParent.getElement()).getChildren();
            if (children != null && children.size() > 0) {
                int size = children.size();
                for (int i = 0; i < size; i++) {
                    ReportNode prompt = children.get(i);
                    if (prompt.getKey().equals(key)) {
                        return prompt;
                    }
                }
            }// if
        }
        return null;
    }

    /**
     * Linear search over controller children by element key; returns the first match or null.
     */
    public ViewController findSectionByKey(GroupController targetParent, String key) {
        List<ViewController> children = targetParent.getAllChildren();
        if (children != null && children.size() > 0) {
            int size = children.size();
            for (int i = 0; i < size; i++) {
                ViewController child = children.get(i);
                if (child.getElement().getKey().equals(key)) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first child whose element style has the given section type, or null.
     */
    public ViewController findSectionByType(GroupController targetParent, SectionType targetType) {
        List<ViewController> children = targetParent.getAllChildren();
        if (children != null && children.size() > 0) {
            int size = children.size();
            for (int i = 0; i < size; i++) {
                ViewController child = children.get(i);
                if (child.getElement().getStyle().getElementType() == targetType) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Reads from workingModel. Until renderSelectionDialog has cloned the model, this and the
     * index and boundary helpers built on it return their defaults: null, -1, 0 rows, or boundary
     * true.
     */
    public ExportSet getReportUnit(int position) {
        return workingModel != null && workingModel.getViewItem(position) != null ?
                workingModel.getViewItem(position).getExportSet() : null;
    }

    /**
     * Maps a panel row to an element. When the set is not at the start, row 0 is a boundary row,
     * so the remaining rows shift down by one. Boundary rows at either end return null. Example:
     * with more elements before the loaded range, row 3 reads export unit 2 and gets index start +
     * 2.
     */
    public GroupbyItem getItemAt(int groupIndex, int position) {
        if (!isBoundaryItem(groupIndex, position)) {

            ExportSet unit = getReportUnit(groupIndex);
            List<CellData> children = null;

            if (!isStartBoundary(groupIndex)) {
                position--;
            }
            // A position past the loaded units also gives null.
            if (unit != null && (children = unit.getExportUnits()) != null && position < children.size()) {
                CellData child = children.get(position);
                return new GroupbyItem(child.getValue(), child.getName(),
                        getStartIndex(groupIndex) + position, child.getScale());
            }
        }
        return null;
    }

    /**
     * Returns the display name, using the same row shift as getItemAt.
     */
    public String getAttributeName(int targetUnit, int position) {
        ExportSet unit = getReportUnit(targetUnit);
        if (unit != null) {
            List<CellData> children = unit.getExportUnits();
            if (!isStartBoundary(targetUnit)) {
                position--;
            }
            if (children != null && position < children.size()) {
                CellData child = children.get(position);
                return child.getName();
            }
        }
        return null;
    }

    public GroupbyPanel getOverlayView() {
        return overlayView;
    }

    public void setOverlayView(GroupbyPanel overlayView) {
        this.overlayView = overlayView;
    }


    /**
     * unitKeys is created in loadModel; these accessors expect it to be set.
     */
    public int getUnitCount() {
        return unitKeys.size();
    }

    public ArrayList<String> getUnitKeys() {
        return unitKeys;
    }

    public String getUnitKey(int targetIndex) {
        return unitKeys.get(targetIndex);
    }

    /**
     * Reads currentItems by unit position; null when no items are loaded or the slot is null.
     */
    public String getItemName(int position) {
        return currentItems != null && currentItems.get(position) != null ?
                currentItems.get(position).name : null;
    }

    public GroupbyItem getItem(int position) {
        return currentItems == null ? null : currentItems.get(position);
    }

    /**
     * Row count for a unit in the panel: the loaded export count plus one row for each side that
     * is not at a boundary. Example: 20 loaded elements with more on both sides give 22 rows.
     */
    public int getItemCountOfUnit(int position) {
        ExportSet unitReport = getReportUnit(position);
        int count = unitReport == null ? 0 : unitReport.getExportCount();
        if (!isStartBoundary(position)) {
            count++;
        }
        if (!isEndBoundary(position)) {
            count++;
        }
        return count;
    }

    /**
     * Span of the loaded range (end minus start), plus one when a leading boundary row exists.
     * Example: start 10, end 15, not at the start gives 6. Returns -1 without a model.
     */
    public int getIndexOffset(int position) {
        ExportSet unitReport = getReportUnit(position);
        int offset = unitReport == null ? -1 : unitReport.getEndIndex() - unitReport.getStartIndex();
        if (!isStartBoundary(position)) {
            offset++;
        }
        return offset;
    }

    public int getStartIndex(int position) {
        ExportSet unitReport = getReportUnit(position);
        return unitReport == null ? -1 : unitReport.getStartIndex();
    }

    /**
     * A missing set counts as a boundary, so no extra rows are added for it.
     */
    public boolean isStartBoundary(int position) {
        ExportSet unitReport = getReportUnit(position);
        return unitReport == null ? true : unitReport.isAtStart();
    }

    public boolean isEndBoundary(int position) {
        ExportSet unitReport = getReportUnit(position);
        return unitReport == null ? true : unitReport.isAtEnd();
    }

    /**
     * True for the leading row when more elements precede the loaded range, or for the trailing
     * row when more follow; these rows carry no element.
     */
    public boolean isBoundaryItem(int groupIndex, int position) {
        return (!isStartBoundary(groupIndex) && position == 0) || (!isEndBoundary(groupIndex)
                && position == getItemCountOfUnit(groupIndex) - 1);
    }

    /**
     * loadModel must run first, because checkGroupbyAttributes reads documentView.
     */
    GroupbySelectionController(Commander commander, ReportNode model) {
		super(commander, model);
		// loadModel also creates unitKeys and the history lists, which later methods index without
		// null checks.
		loadModel();
		checkGroupbyAttributes();
	}

	GroupbyPanel overlayView;

	/**
	 * Definition name per unit, fixed after the first successful loadModel.
	 */
	ArrayList<String> unitKeys;
	/**
	 * Selected item per unit, indexed like the model headers; replaced by hasItemsChanged and by
	 * ManipulationCallback.
	 */
	ArrayList<GroupbyItem> currentItems;
	/**
	 * Item each unit held before its last setItemAt or syncSelections; resolveItem compares it
	 * with currentItems.
	 */
	ArrayList<GroupbyItem> previousItems;
	/**
	 * Last item per unit whose key was not the all key, starting as placeholders; resolveItem
	 * restores from it.
	 */
	ArrayList<GroupbyItem> lastSelectedItems;

	/**
	 * Selection string last sent by onObjectUpdated; an equal string suppresses a new
	 * manipulation.
	 */
	String lastSelectionState = "";
	/**
	 * Live model; renderSelectionDialog clones it into workingModel.
	 */
	private ReportDocumentView documentView;
	/**
	 * Clone that requests and panel reads use; cleared and dropped by releaseModel.
	 */
	private ReportDocumentView workingModel;

    /**
     * Read and written only through synchronized accessors; true while a request is outstanding,
     * which makes applyManipulation and moveSelection return early.
     */
    boolean manipulating = false;
    /**
     * Handle returned by renderView or renderItem; cancelPendingRequest and the callbacks reset
     * it.
     */
    String pendingRequestId = null;

    /**
     * Retries loadModel while documentView is still null and reports whether a model is now
     * available.
     */
    public boolean ensureModelLoaded() {
        if (documentView == null) {
            loadModel();
        }
        return documentView != null;
    }

    /**
     * Prefers the element itself when it is a ReportDocumentView; otherwise it looks up the
     * section named by the root document's key name. It then creates unitKeys and the two history
     * lists only if they are still null. The history lists are filled with placeholders so the set
     * calls in setItemAt and syncSelections have slots to replace.
     */
    private void loadModel() {
        if (getElement() != null && getElement() instanceof ReportDocumentView) {
            documentView = (ReportDocumentView) getElement();

        } else {
            NodeProperties properties = getCommander().getRootController().getDocumentModel();
            String key = properties.getKeyName();
            documentView = properties.getData().getSectionByName(key).getView();
        }
        if (documentView != null) {
            unitKeys = unitKeys != null ? unitKeys : new ArrayList<>(buildUnitKeys());
            if (lastSelectedItems == null) {
                lastSelectedItems = new ArrayList<>(unitKeys.size());

                for (int i = 0; i < unitKeys.size(); i++) {
                    lastSelectedItems.add(new GroupbyItem("", "", -1, -1));
                }
            }

            if (previousItems == null) {
                previousItems = new ArrayList<>(unitKeys.size());
                for (int i = 0; i < unitKeys.size(); i++) {
                    previousItems.add(new GroupbyItem("", "", -1, -1));
                }
            }
        }
    }

    /**
     * Drops the clone. If a request was in flight, it also cancels the request, hides the blocking
     * overlay and resets the manipulating flag.
     */
    public void releaseModel() {
        if (workingModel != null) {
            workingModel.clear();
            workingModel = null;

            if (isManipulating()) {
                cancelPendingRequest();
                DocumentViewerActivity activity = getCommander().getActivity();
                if (Commander.isOverlayShowing(activity)) {
                    Commander.hideOverlay(activity);
                }
                setManipulating(false);
            }
        }
    }

    private boolean isManipulating() {
        synchronized (this) {
            return manipulating;
        }
    }

    private void setManipulating(boolean manipulating) {
        synchronized (this) {
            this.manipulating = manipulating;
        }
    }

    // Used by the response callbacks, which live outside this class.
    static ReportDocumentView accessWorkingModel(GroupbySelectionController controller) {
        return controller.workingModel;
    }

    static void accessSyncSelections(GroupbySelectionController controller) {
        controller.syncSelections();
    }

    static void accessSetManipulating(GroupbySelectionController controller, boolean manipulating) {
        controller.setManipulating(manipulating);
    }

    /**
     * Cancels through the application's HTTP transport and forgets the id, so a second call does
     * nothing.
     */
    private void cancelPendingRequest() {
        if (pendingRequestId != null) {
            getMstrApplication().getHttpTransport().cancelRequest(pendingRequestId);
            pendingRequestId = null;
        }
    }

    /**
     * Element-wise equality in which two null entries match. The loop breaks at the first
     * mismatch, so i equals l only when every pair matched. Two null lists count as the same; one
     * null list does not.
     */
    private boolean sameItems(ArrayList<GroupbyItem> a, ArrayList<GroupbyItem> b) {
        if (a == null && b == null) return true;
        if (a == null || b == null || a.size() != b.size()) return false;

        int i, l = a.size();
        for (i = 0; i < l; ++i) {
            GroupbyItem u = a.get(i), v = b.get(i);
            // Skips pairs that are both null; otherwise u must be non-null and equal to v.
            if ((u != null || v != null) && (u == null || !u.equals(v))) {
                break;
            }
        }
        return i == l;
    }

    /**
     * Ignores the incoming document and serializes currentItems against workingModel, with groupby
     * choosing definition key names over header keys. When the string differs from
     * lastSelectionState, it begins a state update and queues a partial ChangeGroupByManipulation
     * on the clone. The matching endUpdate call sits in renderSection's listener at stage 100.
     */
    @Override
    public void onObjectUpdated(ReportDocumentView document, String resetCatalog, boolean groupby, HashMap<String, Object> params) {
        ReportDocumentView work = workingModel;

        String currentState = buildCurrentSelectionString(work, groupby);
        if (currentState.equals(lastSelectionState)) {
            return;
        }

        getState().beginUpdate();
        ChangeGroupByManipulation manipulation = new ChangeGroupByManipulation(work, currentState,
            groupby, params, this, null);
        // the server answers a page-by change with the layout's new data, which patches the model
        manipulation.setPartial(true);
        getCommander().enqueueManipulation(manipulation);
        // Recorded after queuing, so a repeated call with the same selection returns early.
        lastSelectionState = currentState;
    }

    /**
     * Always passes force false to the base class and refreshes the overlay layout; it then runs
     * the action itself only when force was requested.
     */
    @Override
    public void runAfterLayout(Runnable action, boolean force) {
        super.runAfterLayout(action, false);
        if (getOverlayView() != null) {
            getOverlayView().updateLayout();
        }
        if (action != null && force) {
            action.run();
        }
    }

    /**
     * Works on a clone, so panel edits do not touch documentView until a manipulation is applied. When
     * params resolve to an item, it is applied directly and no panel is shown. When they do not
     * resolve, the panel opens at the target unit.
     */
    public void renderSelectionDialog(boolean animating, boolean showHint,
                                      HashMap<String, String> params) {
        if (documentView != null) {
            workingModel = documentView.clone();
        } else {
            return;
        }
        // If the panel is already visible, the new clone is kept but nothing else happens.
        if (isOverlayShowing()) {
            return;
        }

        // Resets the flag so applyManipulation and moveSelection accept requests in this session.
        setManipulating(false);
        // hasItemsChanged also replaces currentItems; on a change, syncSelections copies them into
        // the history lists.
        if (hasItemsChanged()) {
            syncSelections();
        }

        // Creates the panel once and reuses it, refreshing its adapters on later opens.
        if (getOverlayView() == null) {
            setOverlayView(new GroupbyPanel((DocumentViewerActivity) getActivity(), this));
        }else{
            getOverlayView().refreshAdapters();
        }

        // The activity's content FrameLayout hosts the overlay.
        FrameLayout viewGroup = (FrameLayout) getActivity().getWindow().findViewById(android.R.id.content);

        if (hasParams(params)) {
            int targetIndex = findIndexFromParams(params);
            // A parameter a that names no unit does nothing here: neither the direct apply nor the
            // panel runs.
            if (targetIndex >= 0) {
                GroupbyItem resolvedItem = resolveItemFromParams(targetIndex, params);
                if (resolvedItem != null) {
                    setItemAt(targetIndex, resolvedItem);
                    runWithoutInfoWindow();
                } else {
                    getOverlayView().show(viewGroup, animating, showHint, targetIndex);
                }
            }
        } else {
            getOverlayView().show(viewGroup, animating, showHint, -1);
        }
        // Seeds the baseline on first open from documentView with definition key names, so
        // onObjectUpdated can detect an unchanged selection.
        if (lastSelectionState == null || lastSelectionState.length() == 0) {
            lastSelectionState = buildCurrentSelectionString(documentView, true);
        }
    }

	/**
	 * Opens the panel animated and without a hint.
	 */
	public void showWithParams(HashMap<String, String> params) {
        renderSelectionDialog(true, false, params);
    }

	/**
	 * Hides the panel if it is showing; otherwise does nothing.
	 */
	public void updateOverlay(final boolean animating) {
        if (isOverlayShowing()) {
            getOverlayView().hide(false, animating);
        }
    }

	public boolean isOverlayShowing() {
		return getOverlayView() != null ? getOverlayView().isVisible() : false;
	}

	/**
	 * Sends the current selection through onObjectUpdated with groupby true and a
	 * DISABLE_INFO_WINDOW_POPING flag in params.
	 */
	public void runWithoutInfoWindow() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DISABLE_INFO_WINDOW_POPING", Boolean.TRUE);
        onObjectUpdated(null, null, true, params);
    }

	/**
	 * Cancels any outstanding request and hides the panel before the base layout runs.
	 */
	@Override
	public void prepareLayout() {
        cancelPendingRequest();
        if (isOverlayShowing()) {
            updateOverlay(false);
        }
        super.prepareLayout();
    }

	/**
	 * currentItems is replaced by a fresh build whether or not anything changed.
	 */
	public boolean hasItemsChanged() {
        ArrayList<GroupbyItem> result = loadItems();
        boolean eq = sameItems(currentItems, result);
        currentItems = result;
        return !eq;
    }

	/**
	 * Copies every current item into previousItems, and every non-null item without the all key
	 * into lastSelectedItems. Both history lists must be at least as long as currentItems.
	 */
	private void syncSelections() {

		for (int i = 0; currentItems != null && i < currentItems.size(); i++) {
			GroupbyItem item = currentItems.get(i);
			previousItems.set(i, item);
			if (item != null && !item.key.equals("u;")) {
				lastSelectedItems.set(i, item);
			}
		}
	}

	/**
	 * Records the unit count as tracking data once per document name and key; it is skipped when
	 * already present or when there are no units.
	 */
	private void checkGroupbyAttributes() {
		int groupbyCount = documentView != null && documentView.getViewItems() != null ? documentView.getViewItems().size() : 0;
		if (getCommander() != null && groupbyCount > 0) {
			if (!getCommander().containsTrackData(documentView.getName(), documentView.getKey(), "Groupby", null,
					"Number Of Groupby Attribute")) {
				Commander.addTrackData(documentView.getName(), documentView.getKey(), "Groupby", null,
						"Number Of Groupby Attribute", groupbyCount, false);
			}
		}
	}

    /**
     * Finds the group-by section under targetTarget, clears its children and selection, detaches
     * its view from its parent, and returns its element key for renderSection. Returns null when
     * there is no such section. The cast requires that section's controller to be a
     * FlexibleLayoutPage.
     */
    public String prepareSectionKey(GroupController targetTarget) {
        String targetKey = null;
        ViewController targetSection;
        targetSection = findSectionByType(targetTarget, SectionType.DssRWSectionGroupBySection);
        if (targetSection != null) {
            FlexibleLayoutPage container = (FlexibleLayoutPage) targetSection;
            container.clearChildren();
            container.clearSelection();

            Highlightable view = targetSection.getLayoutView();
            if (view != null && view instanceof View) {
                View selectionView = (View) view;
                ViewGroup parent = (ViewGroup) selectionView.getParent();
                parent.removeView(selectionView);
            }
            targetKey = targetSection.getElement().getKey();
        }
        return targetKey;
    }

    /**
     * Rebuilds the panel with the given key asynchronously in a new DocumentViewerController. At
     * stage 100 the listener moves the footers back to the end. It then either clears the updating
     * flag or releases the section found by targetKey, and ends the state update. Every stage,
     * including 100, is also forwarded to renderAction.
     */
    public void renderSection(final GroupController targetTarget, final String targetKey,
                              final ViewController.ControllerVisitor renderAction) {

        DocumentViewerController.RenderPhaseListener listener = new DocumentViewerController.RenderPhaseListener() {
            @Override
            public void onDocumentRenderPhase(int stage) {
                if (stage == 100) {
                    relayoutFooters(targetTarget);

                    if (getState().isUpdating()) {
                        getState().setUpdating(false);
                    } else {
                        ViewController targetSection = findSectionByKey(targetTarget, targetKey);
                        targetSection.release();
                    }
                    getState().endUpdate();
                }
                if (renderAction != null) {
                    renderAction.applyAt(stage, targetTarget);
                }
            }
        };

        DocumentViewerController docCtrl = new DocumentViewerController(getCommander());
        docCtrl.setSectionContainer(targetTarget);
        docCtrl.setInteractive(true);
        docCtrl.setRenderListener(listener);
        ReportNode targetPanel = findPanelByKey(targetTarget, targetKey);
        docCtrl.buildDocumentAsync(targetPanel);
    }

	/**
	 * Moves the report and page footers, or the group-by footer in a FlexibleLayoutPage, to the
	 * end of both the controller child list and the view parent, so they follow the newly rendered
	 * section. Removing and then re-adding is what moves an existing entry to the end.
	 */
	private void relayoutFooters(GroupController targetTarget) {
		if (targetTarget instanceof CachedPanelController) {

			ViewController rFooter =
					findSectionByType(targetTarget, SectionType.DssRWSectionReportFooter);
			ViewController pFooter =
					findSectionByType(targetTarget, SectionType.DssRWSectionPageFooter);
			List<ViewController> primaryChildren = targetTarget.getAllChildren();
			if (primaryChildren != null) {
				if (rFooter != null) {
					primaryChildren.remove(rFooter);
					primaryChildren.add(rFooter);

					rFooter.release();
					Highlightable hl = rFooter.getLayoutView();
					if (hl != null && hl instanceof View) {
						View rView = (View) hl;
						ViewGroup parent = (ViewGroup) rView.getParent();
						parent.removeView(rView);
						parent.addView(rView);
					}
				}
				if (pFooter != null) {
					primaryChildren.remove(pFooter);
					primaryChildren.add(pFooter);
					pFooter.release();
					Highlightable hl = pFooter.getLayoutView();
					if (hl != null && hl instanceof View) {
						View pView = (View) hl;
						ViewGroup parent = (ViewGroup) pView.getParent();
						parent.removeView(pView);
						parent.addView(pView);
					}

				}
			}// if

		} else if (targetTarget instanceof FlexibleLayoutPage) {
			ViewController gFooter =
					findSectionByType(targetTarget, SectionType.DssRWSectionGroupByFooter);
			List<ViewController> secondaryChildren = targetTarget.getAllChildren();
			if (secondaryChildren != null) {
				if (gFooter != null) {
					secondaryChildren.remove(gFooter);
					secondaryChildren.add(gFooter);
					gFooter.release();
					Highlightable hl = gFooter.getLayoutView();
					if (hl != null && hl instanceof View) {
						View pView = (View) hl;
						ViewGroup parent = (ViewGroup) pView.getParent();
						parent.removeView(pView);
						parent.addView(pView);
					}
				}
			}// if
		}
	}

    /**
     * Returns silently for a null target. Otherwise it clears the old section, begins a layout on
     * the state and starts the async render.
     */
    public void renderSectionWithCallback(GroupController targetTarget, ViewController.ControllerVisitor renderAction) {
        String targetKey = null;
        if (targetTarget == null) {
            return;
        }
        targetKey = prepareSectionKey(targetTarget);
        getState().beginLayout();

        renderSection(targetTarget, targetKey, renderAction);
    }

    /**
     * Moves the old item into previousItems, and into lastSelectedItems unless it is null or the
     * all key, then stores the new item; resolveItem relies on this history. Example: replacing k1
     * with the all item leaves previous k1 and last-selected k1.
     */
    public void setItemAt(int position, GroupbyItem item) {
        GroupbyItem prevItem = currentItems.get(position);
        previousItems.set(position, prevItem);
        if (prevItem != null && !prevItem.key.equals("u;")) {
            lastSelectedItems.set(position, prevItem);
        }
        currentItems.set(position, item);
    }

    /**
     * For any unit except the last, fixes the unit's export index to the chosen item and builds a
     * selection in which later units are re-resolved. It then shows the blocking overlay and asks
     * workingModel to render, and ManipulationCallback finishes the work. For the last unit no
     * request is sent and renderAction runs on the UI executor. Returns early without a clone, or
     * for earlier units while a request is pending.
     */
    public void applyManipulation(final int groupIndex, final Runnable renderAction) {
        if (workingModel == null) return;

        final DocumentViewerActivity activity = getCommander().getActivity();
        if (groupIndex < getUnitCount() - 1) {
            if (isManipulating()) {
                return;
            }
            ExportSet unit = workingModel.getViewItems().get(groupIndex).getExportSet();
            // The chosen item's absolute index is written into the clone's set before the request.
            unit.setExportIndex(currentItems.get(groupIndex).index);
            String elementId = unit.getExportDefinition().getKeyName() + "\u001f" + currentItems.get(groupIndex).key;
            String rawSelection = buildFilteredSelectionString(groupIndex);

            ManipulationCallback ticket = new ManipulationCallback(this, renderAction, activity);
            Commander.setOverlayForDisableType(activity, Commander.DisableType.EnumDisableTypeExecuteManipulation);
            // The flag is set before the request starts, so a second call returns early until the
            // callback clears it.
            setManipulating(true);
            pendingRequestId = workingModel.renderView(activity, rawSelection, elementId, ticket);
        } else {
            if (renderAction != null) {
                                UiExecutor.execute(renderAction);
            }
        }
    }

    /**
     * Acts only when the activity is a DocumentViewerActivity.
     */
    public void refreshActivity() {
        if (getActivity() != null && getActivity() instanceof DocumentViewerActivity) {
            ((DocumentViewerActivity) getActivity()).hideActionBarIfNeeded();
        }
    }

    public boolean isDocumentPanelOpen() {
        return getActivity() != null && getActivity() instanceof DocumentViewerActivity ?
                ((DocumentViewerActivity) getActivity()).isDocumentVisible() : false;
    }

    /**
     * Opens the panel when it is hidden, passing animated as the showHint argument, and hides it
     * when it is shown.
     */
    public void refreshOverlay(boolean animated) {
        if (!isOverlayShowing()) {
            renderSelectionDialog(false, animated, null);
        } else {
            updateOverlay(animated);
        }
    }

    /**
     * Requests the element just before the loaded range (start - 1) or just after it (end + 1);
     * for example, start 10 moving left asks for 9. Does nothing at a boundary in that direction,
     * for a negative index, without a clone, or while a request runs. The selection string uses
     * key names without definition names, and MoveSelectionCallback clears the flag.
     */
    public void moveSelection(final int groupIndex, boolean moveLeft, final Runnable renderAction) {

        if (!isManipulating() && workingModel != null) {

            List<ExportItem> headers = workingModel.getViewItems();
            ExportSet unit = getReportUnit(groupIndex);
            int selectedIndex = -1;

            if (unit == null || headers == null || groupIndex < 0 || groupIndex > headers.size()) {
                return;
            }
            String elementId = headers.get(groupIndex).getKey();
            final DocumentViewerActivity activity = getCommander().getActivity();

            selectedIndex = moveLeft ? unit.getStartIndex() - 1 : unit.getEndIndex() + 1;
            if (isStartBoundary(groupIndex) && moveLeft
                    || isEndBoundary(groupIndex) && !moveLeft
                    || selectedIndex < 0) {
                return;
            }

            String key = unit.getExportDefinition().getKeyName() + "\u001f" + currentItems.get(groupIndex).key;
            String selectionString = buildSelectionString(workingModel, currentItems, false);

            MoveSelectionCallback ticket = new MoveSelectionCallback(this, renderAction, activity);
            Commander.setOverlayForDisableType(activity, Commander.DisableType.EnumDisableTypeExecuteManipulation);
            setManipulating(true);
            pendingRequestId = workingModel.renderItem(activity, elementId, selectedIndex, selectionString, key, ticket);
            Log.d("GroupbySelectionDialog", "get Index of " + selectedIndex);
        }
    }
}
